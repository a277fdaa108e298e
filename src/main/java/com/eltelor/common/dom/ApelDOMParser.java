/*
 * Builds a DOM Document from SAX1 events. startDocument makes an empty Document and makes it the
 * current node, startElement appends an element under the current node and descends into it, and
 * endElement climbs back to the parent. getDocument returns the tree once the parse has ended. As
 * the error handler too, it stops the parse on validity errors as well as fatal ones.
 */
package com.eltelor.common.dom;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A SAX1 handler that builds a DOM Document from the events of a parse.
 */
public class ApelDOMParser implements DocumentHandler, ErrorHandler
{
	private Document doc;
	private Node current;

	public static ApelDOMParser getInstance()
	{
		return new ApelDOMParser();
	}

	public Document getDocument()
	{
		return doc;
	}

	public void setDocumentLocator(Locator locator) {}

	public void startDocument() throws SAXException
	{
		try
		{
			// Each parse gets a fresh Document, so reusing the handler replaces the earlier result
			// instead of adding to it.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			current = doc;
		}
		catch (Exception e)
		{
			throw new SAXException(e);
		}
	}

	public void endDocument() {}

	public void startElement(String name, AttributeList atts)
	{
		Element e = doc.createElement(name);
		for (int i = 0; i < atts.getLength(); i++)
			e.setAttribute(atts.getName(i), atts.getValue(i));
		current.appendChild(e);
		current = e;
	}

	public void endElement(String name)
	{
		current = current.getParentNode();
	}

	public void characters(char[] ch, int start, int length)
	{
		// Text outside the root element is dropped, because a DOM Document node cannot hold text
		// children.
		if (current != doc)
			current.appendChild(doc.createTextNode(new String(ch, start, length)));
	}

	/**
	 * Whitespace the parser reports as ignorable never reaches the tree.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) {}

	public void processingInstruction(String target, String data)
	{
		current.appendChild(doc.createProcessingInstruction(target, data));
	}

	/**
	 * Warnings are dropped, while error and fatalError both rethrow and end the parse.
	 */
	public void warning(SAXParseException e) {}

	public void error(SAXParseException e) throws SAXException
	{
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException
	{
		throw e;
	}
}
