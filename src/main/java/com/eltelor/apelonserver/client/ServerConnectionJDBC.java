/*
 * Forwards each query string, and a ping sent as the query PING, to the RemoteServerJDBC given at
 * construction.
 */
package com.eltelor.apelonserver.client;

import com.eltelor.apelonserver.server.RemoteServerJDBC;
import com.eltelor.common.log4j.Categories;

/**
 * An in-process connection to a RemoteServerJDBC.
 */
public class ServerConnectionJDBC implements ServerConnection
{
	private RemoteServerJDBC server;

	public ServerConnectionJDBC(RemoteServerJDBC server)
	{
		this.server = server;
	}

	public String executeQuery(String query)
	{
		return server.executeQueryRemote(query);
	}

	public String ping()
	{
		return server.executeQueryRemote("PING");
	}

	public void close()
	{
		// Closing shuts that server down, and any exception from it is logged rather than thrown,
		// so close itself never throws.
		try
		{
			server.shutdown();
		}
		catch (Exception e)
		{
			Categories.dataClient().error("Exception: ", e);
		}
	}
}
