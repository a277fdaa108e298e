package com.eltelor.apelonserver.client;

import com.eltelor.common.xml.XMLException;

/**
 * A client's connection to a server that answers queries.
 */
public interface ServerConnection
{
	/** Returns the raw result text of the query. */
	public String executeQuery(String query) throws XMLException;

	/** The server-level ping, answered with the server's date. */
	public String ping() throws XMLException;

	public void close();
}
