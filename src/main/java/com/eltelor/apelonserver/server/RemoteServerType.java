package com.eltelor.apelonserver.server;

/**
 * The kinds of connection a query server pool gives its query servers.
 */
public final class RemoteServerType
{
	public static final RemoteServerType FILE_SERVER = new RemoteServerType("file");
	public static final RemoteServerType JDBC_SERVER = new RemoteServerType("jdbc");

	private String name;

	private RemoteServerType(String name)
	{
		this.name = name;
	}

	/** The type named in a config file: "file" or "jdbc". */
	public static RemoteServerType forName(String name)
	{
		return FILE_SERVER.name.equals(name)? FILE_SERVER : JDBC_SERVER;
	}

	public String toString()
	{
		return name;
	}
}
