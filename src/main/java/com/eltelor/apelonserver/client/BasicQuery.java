package com.eltelor.apelonserver.client;

import com.eltelor.common.log4j.Categories;
import com.eltelor.common.xml.XML;
import com.eltelor.common.xml.XMLException;

/**
 * Base of the clients that send queries through a ServerConnection.
 */
public abstract class BasicQuery
{
	/** The DTD of the result documents. */
	protected String dtd;

	protected abstract ServerConnection getServerConnection();

	public void setDtdFile(Class dtdClass, String dtdFile)
	{
		try
		{
			dtd = XML.getDTD(dtdClass, dtdFile);
		}
		catch (XMLException e)
		{
			Categories.dataClient().error("XMLException: ", e);
		}
	}

	/**
	 * Asks the query server for a ping, checking its database too when db is true.
	 * @return the raw answer
	 */
	public String ping(boolean db) throws XMLException
	{
		String query = XML.createProlog("ping", "ping.dtd", false) + "<ping db=\"" + db + "\"/>";
		return getServerConnection().executeQuery(query);
	}
}
