package com.eltelor.common.xml;

import com.eltelor.common.log4j.Categories;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML property file, where each element's attributes are its properties:
 * <pre>
 * &lt;EltelorServer port="2000" log="log4j.xml"&gt;
 *   &lt;queryServer qs="class name" ...&gt;
 *     &lt;connection url="..." user="..." password=""/&gt;
 *   &lt;/queryServer&gt;
 * &lt;/EltelorServer&gt;
 * </pre>
 */
public class XMLPropertyHandler
{
	private Document doc;
	private List multiProps = new ArrayList();
	// the element that each Properties object of multiProps was read from
	private List elements = new ArrayList();
	private List propsList = new ArrayList();

	public XMLPropertyHandler(String file)
	{
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
			Element root = doc.getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				Vector server = new Vector();
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
				{
					if (c.getNodeType() == Node.ELEMENT_NODE)
						server.addElement(read((Element)c));
				}
				server.addElement(read((Element)n));
				multiProps.add(server);
			}
			multiProps.add(read(root));
		}
		catch (Exception e)
		{
			Categories.dataServer().error("Cannot read property file " + file, e);
		}
	}

	private Properties read(Element e)
	{
		Properties p = new Properties();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			p.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		elements.add(e);
		propsList.add(p);
		return p;
	}

	/**
	 * One entry for each query server, a Vector of its connections' Properties followed by its
	 * own, then the Properties of the server itself.
	 */
	public List getMultiProps()
	{
		return multiProps;
	}

	/**
	 * Writes the properties, as they stand now, back in the structure they were read in.
	 * @param rootTag the root element's name; null keeps the one read
	 * @param comment written as a comment at the top unless null
	 */
	public void saveProperties(String file, String rootTag, String comment) throws Exception
	{
		for (int i = 0; i < elements.size(); i++)
		{
			Element e = (Element)elements.get(i);
			Properties p = (Properties)propsList.get(i);
			while (e.getAttributes().getLength() > 0)
				e.removeAttribute(e.getAttributes().item(0).getNodeName());
			for (Iterator keys = new TreeSet(p.keySet()).iterator(); keys.hasNext();)
			{
				String key = (String)keys.next();
				e.setAttribute(key, p.getProperty(key));
			}
		}
		if (rootTag != null)
			doc.renameNode(doc.getDocumentElement(), null, rootTag);
		if (comment != null)
			doc.insertBefore(doc.createComment(comment), doc.getDocumentElement());
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "no");
		t.transform(new DOMSource(doc), new StreamResult(new File(file)));
	}

	/** The values of every element's attributes, in document order, as an argument array. */
	public String[] getPropsAsStrings()
	{
		List values = new ArrayList();
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
		{
			NamedNodeMap attrs = all.item(i).getAttributes();
			for (int k = 0; k < attrs.getLength(); k++)
				values.add(attrs.item(k).getNodeValue());
		}
		return (String[])values.toArray(new String[values.size()]);
	}
}
