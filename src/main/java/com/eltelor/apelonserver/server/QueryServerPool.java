package com.eltelor.apelonserver.server;

import com.eltelor.apelonserver.util.ObjPooler;
import com.eltelor.apelonserver.util.cache.LruCache;
import com.eltelor.common.log4j.Categories;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A pool of query servers of one class, each with its own cache and connection.
 */
public class QueryServerPool extends ObjPooler
{
	private Class queryServer;
	private String[] connectionArgs;
	// each entry holds the url, user and password of one connection
	private List connectionList;
	private RemoteServerType connectionType = RemoteServerType.JDBC_SERVER;
	private int maxCacheSize = 0;
	private String[] applicationArgs;
	private Properties properties = new Properties();

	public void setQueryServer(Class queryServer)
	{
		this.queryServer = queryServer;
	}

	/** For JDBC: url, user, password; for a file server: the file name. */
	public void setConnectionArgs(String[] connectionArgs)
	{
		this.connectionArgs = connectionArgs;
		this.connectionList = null;
	}

	/** Properties with the url, user and password of each connection a query server keeps. */
	public void setConnectionArgs(List connectionArgs)
	{
		this.connectionList = connectionArgs;
		this.connectionArgs = null;
	}

	public void setConnectionType(RemoteServerType connectionType)
	{
		this.connectionType = connectionType;
	}

	public void setMaxPoolSize(int m)
	{
		max_no_objs = m;
	}

	public void setMaxCacheSize(int max)
	{
		maxCacheSize = max;
	}

	public void setApplicationArgs(String[] args)
	{
		applicationArgs = args;
	}

	public void setQueryServerProperty(Map p)
	{
		properties = new Properties();
		properties.putAll(p);
	}

	public Object create() throws Exception
	{
		QueryServer qs = (QueryServer)queryServer.newInstance();
		qs.setCache(new LruCache(maxCacheSize), maxCacheSize);
		if (connectionList != null)
		{
			List conns = new ArrayList();
			for (Iterator it = connectionList.iterator(); it.hasNext();)
			{
				Properties p = (Properties)it.next();
				conns.add(DriverManager.getConnection(p.getProperty("url"),
						p.getProperty("user"), p.getProperty("password")));
			}
			qs.setConnections(conns);
			if (conns.size() > 0)
				qs.setConnection((Connection)conns.get(0));
		}
		else if (connectionType == RemoteServerType.FILE_SERVER)
			qs.setFile(new File(connectionArgs[0]));
		else if (connectionArgs != null)
			qs.setConnection(DriverManager.getConnection(connectionArgs[0], connectionArgs[1], connectionArgs[2]));
		qs.setApplicationArgs(applicationArgs);
		qs.setProperties(properties);
		qs.init();
		return qs;
	}

	public boolean validate(Object o)
	{
		QueryServer qs = (QueryServer)o;
		return qs.isOpen() && qs.isValidConnection();
	}

	public void shutDown(Object o)
	{
		QueryServer qs = (QueryServer)o;
		try
		{
			if (qs.conns != null)
			{
				for (Iterator it = qs.conns.iterator(); it.hasNext();)
					((Connection)it.next()).close();
			}
			else if (qs.conn != null)
				qs.conn.close();
		}
		catch (Exception e)
		{
			Categories.dataServer().error("Cannot close the connection of " + qs, e);
		}
	}

	/**
	 * Runs the query on a query server of this pool; one whose exception flags a bad connection
	 * is dropped from the pool.
	 */
	public String executeQuery(String query) throws Exception
	{
		QueryServer qs = (QueryServer)checkOut();
		try
		{
			String result = qs.execute(query);
			checkIn(qs);
			return result;
		}
		catch (Exception e)
		{
			if (qs.isBadConnectionException(e))
				remove(qs);
			else
				checkIn(qs);
			throw e;
		}
	}
}
