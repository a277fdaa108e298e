/*
 * Converts a server-side Throwable into an XML error document and parses such a document back into
 * an exception on the client. On the marshal path, createProxy first turns the throwable chain
 * into ProxyException, ProxyNestingException or NullException objects. appendProxyExc then writes
 * them recursively, placing each cause inside its enclosing nestingException element. On the
 * client path, assertNotError checks the SYSTEM identifier of the document, and unmarshalError
 * rebuilds the proxy tree from the DOM. Both paths take element names and the DTD identifier from
 * the small protected methods at the end, so a subclass that overrides them changes the vocabulary
 * on both sides at once.
 */
package com.eltelor.apelonserver;

import com.eltelor.apelonserver.client.EltelorException;
import com.eltelor.common.NestingException;
import com.eltelor.common.NullException;
import com.eltelor.common.log4j.Categories;
import com.eltelor.common.xml.XML;
import com.eltelor.common.xml.XMLException;
import com.eltelor.common.xml.XmlUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Error marshaller/unmarshaller.
 */
public class ErrorMarshaller {
		
	/** Convert throwable error/exception to an XML string. */
	public String marshal(Throwable t) 
	{	
		// The original throwable is logged with its real stack trace before it is replaced by
		// proxies; a null t fails here with a NullPointerException.
		Categories.dataServer().error(t.getMessage(), t);
		StringBuffer xml  = new StringBuffer();
		// After conversion the rest of marshalling only has to handle the three proxy kinds, which
		// removes the need to know the throwable's real classes.
		Exception proxy = createProxy(t);
		
		// The prolog's root element is chosen to match the first element that appendProxyExc will
		// write for this proxy.
		if (isNestingProxy(proxy))
			xml.append(XML.createProlog(nestingExcElem(), errorDtdUri(), false));
		else 
			xml.append(XML.createProlog(exceptionElem(), errorDtdUri(), false));
		appendProxyExc(xml, proxy);
		return xml.toString(); 	
	}
	
	/** Format and append the proxy exception to the string buffer. */
	protected void appendProxyExc(StringBuffer xml, Exception ex)
	{
		if (isNestingProxy(ex)) {
			appNestProxExc(xml, ex);	
			return;
		}
		
		// A NullException is written as a bare empty element, with no name, message, stack trace
		// or time.
		if (ex instanceof com.eltelor.common.NullException) {
			XML.asEmptyTag(xml, nullExceptElem());
			return;	
		}
	
		// Safe to cast because, at this point, createProxy can only have produced a
		// ProxyException.
		ProxyException pex = (ProxyException)ex;
		XML.asStartTag(xml, exceptionElem());
		// Children are written in the order name, message, stackTrace, stringRep, time;
		// unmarshalError matches them by name, so it does not depend on this order.
		appendElement(xml, nameElem(), pex.name());
		appendElement(xml, messageElem(), ex.getMessage());
		appendElement(xml, stackTraceElem(), pex.stackTrace());
		appendStringRep(xml, ex);
		appendTime(xml);
		XML.asEndTag(xml, exceptionElem());	
	}

	protected void appNestProxExc(StringBuffer xml, Exception e)
	{
		ProxyNestingException pne = (ProxyNestingException)e;
		XML.asStartTag(xml, nestingExcElem());
		appendElement(xml, nameElem(), pne.name());
		appendElement(xml, primMessageElem(), pne.primaryMessage());
		appendElement(xml, primStackTrElem(), pne.primaryStackTrace());
		appendStringRep(xml, pne);
		appendTime(xml);
		// The cause is written inside this element after the time element, so a chain A→B→C
		// becomes three nested elements, which unmarshNestExc reads back recursively.
		appendProxyExc(xml, pne.cause());
		XML.asEndTag(xml, nestingExcElem());
	}
			
	/** Create a proxy exception. Create a proxy NestingException if it is 
	* nesting, and a simple proxy exception otherwise.
    */ 	
	protected Exception createProxy(Throwable t)
	{
	    // Nesting is tested first, so a chain is kept as nested proxies; a NullException is passed
	    // through unchanged and is written later as its own empty element.
	    if (isNesting(t))
	    	return createNestingProxy(t);
	    if (t instanceof NullException)
	    	return (NullException)t;
	     	
	    String name		= t.getClass().getName();	
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		t.printStackTrace(pWriter);
		String pStack = sWriter.toString();
		pWriter.close();
		String message = t.getMessage();
		String sRep	= t.toString();
		// Concatenating with "" turns a null message or string form into the text "null", so the
		// proxy always holds non-null strings.
		return new ProxyException(name, message + "", pStack, sRep + "");
	}

	protected ProxyNestingException createNestingProxy(Throwable t)
	{
		String name		= t.getClass().getName();
		String primMsg	= primaryMessage(t);
		
		StringWriter sWriter = new StringWriter();
		PrintWriter pWriter = new PrintWriter(sWriter);
		printPrimStackTr(t, pWriter);
		String primStack = sWriter.toString();
		pWriter.close();
		
		String sRep 	= t.toString();
		// Recursion ends at the first throwable in the chain that isNesting rejects, and that
		// throwable becomes a plain ProxyException or NullException.
		Exception cause = createProxy(nestedThrowable(t));					
		return new ProxyNestingException(name, primMsg + "", primStack, sRep + "", cause);
	}
	
	private void appendElement(StringBuffer results, String eName, String eValue) {
	    XML.asStartTag(results, eName);
	    // Values are XML-escaped, so characters such as < or & in messages and stack traces do not
	    // break the document.
	    results.append(XmlUtilities.escape(eValue));
	    XML.asEndTag(results, eName);
	}
	
	
	protected void appendTime(StringBuffer results)
	{	
		appendElement(results, "time", (new Date()).toString());
	}
	
	protected void appendStringRep(StringBuffer results, Exception ex)
	{
		appendElement (results, stringRepElem(), ex.toString());
	}
	
	/** Returns true if the exception is nesting. Return true for 
	* com.eltelor.common.NestingException, SQLException which has a 
	* next exception, InvocationTargetException.
	*/ 
	protected boolean isNesting(Throwable e) 
	{
		  // An SQLException counts as nesting only when it has a next exception; a lone
		  // SQLException is marshalled as a plain exception.
		  boolean sqlNst =
		  		(e instanceof SQLException)? 
		  		((SQLException)e).getNextException() != null: false;
		  boolean invNst = e instanceof InvocationTargetException;  		
		  return e instanceof com.eltelor.common.NestingException || sqlNst || invNst; 
	}
	
	protected boolean isNestingProxy(Throwable e)
	{
		return e instanceof ProxyNestingException;
	}
	
	/* Return message of the primary/most specific exception. */
	protected String primaryMessage(Throwable t)
	{
		return (t instanceof NestingException)? 
				((NestingException)t).primaryMessage() : t.getMessage();
	}
	
	/** Print stack trace of the primary/most specific exception. */
	protected void printPrimStackTr(Throwable t, PrintWriter pWriter)
	{
		if (t instanceof NestingException)
			((NestingException)t).primaryPst(pWriter);
		else
			t.printStackTrace(pWriter);
	}
	
	/** Return the next chain throwable object. */
	protected Throwable nestedThrowable(Throwable t)
	{
		if (t instanceof NestingException) 
			return ((NestingException)t).cause();
		if (t instanceof SQLException)
			return ((SQLException)t).getNextException();
		if (t instanceof InvocationTargetException)
			return ((InvocationTargetException)t).getTargetException();
		
		// Callers reach this method only after isNesting returned true, so for those callers this
		// throw is never hit.
		throw new IllegalArgumentException("Exception is not nesting: " + t);
	}
	
	/** 
	* Determine if the input XML string is an error message, and 
	* throw an EltelorException if it is. Nop otherwise.
	* @param xml An entire xml string, starting with the '<?xml .....' thing.	
	*/
	public void assertNotError(String xml) throws EltelorException
	{
		// Reads the text between the first two double quotes after the first "SYSTEM" token. For
		// example, <!DOCTYPE exception SYSTEM "error.dtd"> yields "error.dtd", which marks the
		// document as an error; any other identifier makes the method return normally.
		int systemIx = xml.indexOf("SYSTEM");
		if (systemIx < 0) 
			throw new EltelorException(parseMsg(), new XMLException("SYSTEM token not found and was expected"));
		int qtIdx1 = xml.indexOf("\"", systemIx);
		if (qtIdx1 < 0) 
			throw new EltelorException(parseMsg(), new XMLException("\" token not found and was expected")); 
		int qtIdx2 = xml.indexOf("\"", qtIdx1 + 1);
		if (qtIdx2 < 0) 
			throw new EltelorException(parseMsg(), new XMLException("Second \" token not found and was expected"));
		
		String sysAtr = xml.substring(qtIdx1 + 1, qtIdx2);
		if (!sysAtr.equals(errorDtdUri()))
			return;
		
		Exception error;
		try {
			error = unmarshalError(xml);
		} 
		catch (XMLException ex) {
			throw new EltelorException(parseMsg(), ex);
		}
		// The rebuilt proxy is logged on the client category and becomes the cause of the
		// EltelorException that is thrown, so callers see the server's name, message and stack
		// trace text.
		Categories.dataClient().error("Server-side error", error);
		throw new EltelorException("Server-side error", error);	
	}
	
	/** Unmarshal the xml string to an Exception.
	* @param xml An entire document, starting with the '<?xml .....' thing.
	* @exception XMLException Thrown if an error occurred during parsing,
	*/
	public Exception unmarshalError(String xml) throws XMLException
	{
        Document doc = null;
        // Any parse failure is rewrapped as an XMLException with parseMsg.
        try {
		    doc = XML.parseStrictly(ErrorMarshaller.class, errorDtdUri(), xml);
        }
        catch(Exception ex){
            throw new XMLException(parseMsg(), ex);
        }
		// A null document is reported as a separate XMLException, distinct from a parse failure.
		if (doc == null)
			throw new XMLException("Server returned a non-xml result"); 
		
		return unmarshalError(doc.getDocumentElement());
	}
	
	/** Create an exception (or nesting exception) from Document. */	
	protected Exception unmarshalError(Element elem) throws XMLException
	{
		// Any root element not named exception is handed to unmarshNestExc, which rejects tags
		// other than nestingException through XML.assertTagName.
		if (!XML.tagNameEquals(elem, exceptionElem()))
			return unmarshNestExc(elem);
		NodeList children = elem.getChildNodes();
		String message = "", name = "",
				stackTrace = "", stringRep = "";
				
				
		// Only the first child node of each element is read; children with other names, such as
		// time or whitespace text nodes, are skipped.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// an empty element, such as an empty message, holds no text node: its value is ""
			Node valueNode = child.hasChildNodes() ? child.getFirstChild()
					: elem.getOwnerDocument().createTextNode("");
			String childName = children.item(i).getNodeName();
			
			if (childName.equals(messageElem()))
				message = valueNode.getNodeValue();
			else if (childName.equals(nameElem()))
				name = valueNode.getNodeValue();
			else if (childName.equals(stackTraceElem()))
				stackTrace = valueNode.getNodeValue();
			else if (childName.equals(stringRepElem()))
				stringRep = valueNode.getNodeValue();
		}
		// The time element is not kept, so a rebuilt proxy carries only the name, message, stack
		// trace and string form.
		return new ProxyException(name, message, stackTrace, stringRep);
	}	
	
	protected Exception unmarshNestExc(Element elem) throws XMLException
	{
		XML.assertTagName(elem, nestingExcElem()); 
		NodeList children = elem.getChildNodes();
		String primMsg	= "", name = "";
		String primStack = "", sRep = "";
		Exception cause = null;
		
		// A nested exception, nestingException or nullException child becomes the cause; if
		// several appear, the last one wins, and if none appears the cause stays null.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			Node valueNode = child.hasChildNodes() ? child.getFirstChild()
					: elem.getOwnerDocument().createTextNode("");
			String childName = children.item(i).getNodeName();
			
			if (childName.equals(primMessageElem())) 
				primMsg = valueNode.getNodeValue();
			else if (childName.equals(nameElem()))
				name = valueNode.getNodeValue();
			else if (childName.equals(primStackTrElem()))
				primStack = valueNode.getNodeValue();
			else if (childName.equals(stringRepElem()))
				sRep = valueNode.getNodeValue();
			else if ( childName.equals(exceptionElem()) || 
					  childName.equals(nestingExcElem())) {
				// Recurses through the Element overload, which itself decides between a plain and
				// a nesting exception for this child.
				cause = unmarshalError((Element)children.item(i));
			} 
			else if (childName.equals(nullExceptElem()))
				cause = new NullException();
		}
		return new ProxyNestingException(name, primMsg, primStack, sRep, cause);	
	}
	
	/**
	 * Marshal and unmarshal both take their names from these methods, so an override must keep the
	 * two directions consistent with each other and with the DTD named by errorDtdUri.
	 */
	protected String parseMsg() 	{ return "Error parsing result document"; 	}
	protected String errorDtdUri()  { return "error.dtd"; 						}
	protected String exceptionElem(){ return "exception"; 						}
	protected String messageElem() 	{ return "message";   						}
	protected String nameElem()   	{ return "name";      						}
	protected String stackTraceElem(){ return "stackTrace"; 					}
	protected String stringRepElem() { return "stringRep"; 			            }
	protected String nestingExcElem(){ return "nestingException"; 				}
	protected String primMessageElem(){ return "primaryMessage";				}
	protected String primStackTrElem(){return "primaryStackTrace";				}
	protected String nullExceptElem()  {return "nullException"; 				}
}
