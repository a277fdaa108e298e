/*
 * Serializes a DOM Document by walking its top-level nodes in order and recursing into each
 * element. Attribute values and text go through XmlUtilities.escape, while comments and processing
 * instructions are written unescaped. setFormattedOutput changes only the layout, and toString
 * reads that flag each time it runs.
 */
package com.eltelor.common.dom;

import com.eltelor.common.xml.XmlUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM Document's nodes as XML text, without an XML declaration.
 */
public class XMLWriter
{
	private Document doc;
	private boolean formatted = false;

	public XMLWriter(Document doc)
	{
		this.doc = doc;
	}

	/** With true, each element starts on a line of its own, indented, and blank text is left out. */
	public void setFormattedOutput(boolean formatted)
	{
		this.formatted = formatted;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
			write(sb, n, 0);
		return sb.toString();
	}

	private void write(StringBuffer sb, Node n, int depth)
	{
		// Node types outside the four cases, such as CDATA sections or the doctype, add nothing to
		// the output.
		switch (n.getNodeType())
		{
			case Node.ELEMENT_NODE:
				indent(sb, depth);
				sb.append('<').append(n.getNodeName());
				NamedNodeMap attrs = n.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++)
					sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"")
					  .append(XmlUtilities.escape(attrs.item(i).getNodeValue())).append('"');
				// Only an element with no children at all becomes an empty tag such as <a/>; one
				// holding even an empty text node gets separate start and end tags.
				if (!n.hasChildNodes())
				{
					sb.append("/>");
					break;
				}
				sb.append('>');
				boolean elementChild = false;
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
				{
					elementChild |= c.getNodeType() == Node.ELEMENT_NODE;
					write(sb, c, depth + 1);
				}
				// The end tag goes on its own indented line only when some child is an element, so
				// <b>text</b> stays on one line.
				if (elementChild)
					indent(sb, depth);
				sb.append("</").append(n.getNodeName()).append('>');
				break;
			case Node.TEXT_NODE:
				// In formatted mode whitespace-only text is dropped because indent supplies the
				// layout; unformatted output keeps all text.
				if (!formatted || n.getNodeValue().trim().length() > 0)
					sb.append(XmlUtilities.escape(n.getNodeValue()));
				break;
			case Node.COMMENT_NODE:
				sb.append("<!--").append(n.getNodeValue()).append("-->");
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				sb.append("<?").append(n.getNodeName()).append(' ').append(n.getNodeValue()).append("?>");
				break;
		}
	}

	private void indent(StringBuffer sb, int depth)
	{
		if (!formatted)
			return;
		// The length check keeps the output from starting with a line break before the first
		// element.
		if (sb.length() > 0)
			sb.append(System.getProperty("line.separator"));
		for (int i = 0; i < depth; i++)
			sb.append("  ");
	}
}
