package com.eltelor.apelonserver.server;

/**
 * A RemoteServer whose query servers run over one JDBC database.
 */
public class RemoteServerJDBC extends RemoteServer
{
	public RemoteServerJDBC(String url, String user, String password)
	{
		setConnectionArgs(new String[] {url, user, password});
		setConnectionType(RemoteServerType.JDBC_SERVER);
		setDbMaxPoolSize(1);
		fStringRep = "URL: " + url;
	}
}
