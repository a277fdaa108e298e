/*
 * Helpers for building and checking XML. createProlog and the tag helpers write markup as text,
 * and getDTD loads a DTD resource as a string. parse hands that string to a DOM parser whose
 * entity resolver returns it for every entity lookup, so the document's SYSTEM id never leads to a
 * file being opened.
 */
package com.eltelor.common.xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XML helpers: prologs and tags, DTD resources, and DOM parsing validated against a given DTD.
 */
public class XML
{
	public static String createProlog(String root, String systemId, boolean withEncoding)
	{
		// For example, createProlog("ping", "ping.dtd", false) gives <?xml version="1.0"
		// ?><!DOCTYPE ping SYSTEM "ping.dtd">.
		String decl = withEncoding? "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" : "<?xml version=\"1.0\" ?>";
		return decl + "<!DOCTYPE " + root + " SYSTEM \"" + systemId + "\">";
	}

	public static void asStartTag(StringBuffer sb, String name)
	{
		sb.append('<').append(name).append('>');
	}

	public static void asEndTag(StringBuffer sb, String name)
	{
		sb.append("</").append(name).append('>');
	}

	public static void asEmptyTag(StringBuffer sb, String name)
	{
		sb.append('<').append(name).append("/>");
	}

	/** Returns the text of the DTD resource file beside the class. */
	public static String getDTD(Class c, String file) throws XMLException
	{
		InputStream in = c.getResourceAsStream(file);
		if (in == null)
			throw new XMLException("DTD " + file + " not found beside " + c.getName());
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads in 4096-byte chunks until read returns -1 at the end of the stream. The bytes
			// are decoded as UTF-8 only after all of them have arrived, so a character split
			// across two chunks stays whole.
			for (int n = in.read(buf); n > 0; n = in.read(buf))
				bytes.write(buf, 0, n);
			in.close();
			return bytes.toString("UTF-8");
		}
		catch (Exception e)
		{
			throw new XMLException("Cannot read DTD " + file, e);
		}
	}

	/** Throws an XMLException when the DTD text is broken. */
	public static void testDTD(String dtd, boolean validating) throws XMLException
	{
		// The probe reaches the DTD only through the resolver, so a syntax error in the DTD comes
		// back from parse as a fatal error. Because strict is false, validity errors in the probe
		// document itself are ignored.
		String probe = createProlog("dtdTest", "test.dtd", false) + "<dtdTest/>";
		parse(dtd, probe, validating, false);
	}

	/** Parses xml validated against dtd, whatever SYSTEM id the document names. */
	public static Document parseStrictly(String dtd, String xml) throws XMLException
	{
		return parse(dtd, xml, true, true);
	}

	public static Document parseStrictly(Class c, String dtdFile, String xml) throws XMLException
	{
		return parseStrictly(getDTD(c, dtdFile), xml);
	}

	private static Document parse(final String dtd, String xml, boolean validating,
	                              final boolean strict) throws XMLException
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(validating);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId)
				{
					// Each call builds a new reader on the same text, since a reader can be
					// consumed only once.
					return new InputSource(new StringReader(dtd));
				}
			});
			db.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {}
				public void error(SAXParseException e) throws SAXException
				{
					// Validity errors end the parse only when strict is set. Otherwise a document
					// that breaks the DTD still parses, while fatalError always ends it.
					if (strict)
						throw e;
				}
				public void fatalError(SAXParseException e) throws SAXException
				{
					throw e;
				}
			});
			return db.parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e)
		{
			// Every failure, parser setup included, is wrapped with the parser's message and kept
			// as the cause.
			throw new XMLException("XML parse error: " + e.getMessage(), e);
		}
	}

	/** The query type of a document is its root element's tag name. */
	public static String getQueryType(Document doc)
	{
		return doc.getDocumentElement().getTagName();
	}

	public static boolean tagNameEquals(Element elem, String name)
	{
		return elem.getTagName().equals(name);
	}

	public static void assertTagName(Element elem, String name) throws XMLException
	{
		// The message names both tags, for example "Expected element ping but found query".
		if (!tagNameEquals(elem, name))
			throw new XMLException("Expected element " + name + " but found " + elem.getTagName());
	}
}
