package com.eltelor.apelonserver.server;

import com.eltelor.apelonserver.EltelorHeader;
import com.eltelor.apelonserver.admin.AdminServer;
import com.eltelor.apelonserver.client.ServerConnectionSecureSocket;
import com.eltelor.apelonserver.client.ServerConnectionSocket;
import com.eltelor.apelonserver.util.socket.ManagedThreadPool;
import com.eltelor.common.log4j.Categories;
import com.eltelor.common.xml.XMLPropertyHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * The server program: serves queries on its port and answers administration commands on the
 * port after it. Usage: RemoteServerSocket configFile [application args...]
 */
public class RemoteServerSocket extends RemoteServer
{
	private ServerSocket listener;
	private ManagedThreadPool threads = new ManagedThreadPool();
	private Vector clients = new Vector();
	private AdminServer admin;
	private Properties serverProps;
	private volatile boolean shutDown = false;

	/**
	 * Reads the XML property file, registers its query servers, and opens the query port and the
	 * admin port.
	 */
	public RemoteServerSocket(String configFile, String[] applicationArgs) throws Exception
	{
		List multiProps = new XMLPropertyHandler(configFile).getMultiProps();
		serverProps = (Properties)multiProps.get(multiProps.size() - 1);
		String log = serverProps.getProperty("log");
		if (log != null)
			configureLog(log);
		for (int i = 0; i < multiProps.size() - 1; i++)
		{
			Vector entry = (Vector)multiProps.get(i);
			Properties qsProps = (Properties)entry.lastElement();
			List connections = entry.subList(0, entry.size() - 1);
			String qs = qsProps.getProperty("qs");
			RemoteServerType type = RemoteServerType.forName(qsProps.getProperty("type"));
			int poolSize = Integer.parseInt(qsProps.getProperty("poolSize", "1"));
			int cacheSize = Integer.parseInt(qsProps.getProperty("cacheSize", "0"));
			QueryServerPool pool;
			if (i == 0)
			{
				// the first query server also serves the default pool
				setQueryServer(Class.forName(qs));
				setConnectionType(type);
				setDbMaxPoolSize(poolSize);
				setMaxCacheSize(cacheSize);
				pool = svr_pool;
			}
			else
			{
				String header = EltelorHeader.getHeader(qs);
				if (header == null)
				{
					Categories.dataServer().error("No header is known for query server " + qs);
					continue;
				}
				QueryServerPool registered = getQueryServerPool(header);
				setQueryServer(header, qs, connections, poolSize, cacheSize, type);
				pool = getQueryServerPool(header);
				// a duplicate header keeps the pool registered first
				if (pool == registered)
					continue;
			}
			if (type == RemoteServerType.FILE_SERVER)
				pool.setConnectionArgs(new String[] {((Properties)connections.get(0)).getProperty("file")});
			else
				pool.setConnectionArgs(connections);
			pool.setApplicationArgs(applicationArgs);
			pool.setQueryServerProperty(qsProps);
		}
		int port = Integer.parseInt(serverProps.getProperty("port"));
		listener = new ServerSocket(port);
		admin = new AdminServer(this);
		admin.initPort(port + 1);
		admin.setLogConfigFile(log);
		admin.setServerPropFile(configFile);
		Categories.dataServer().info("RemoteServerSocket running on port[" + port + "]");
	}

	/** Loads the log4j XML configuration from a file, or else from the classpath. */
	static void configureLog(String log)
	{
		URL url = RemoteServerSocket.class.getResource("/" + log);
		if (new File(log).exists() || url == null)
			DOMConfigurator.configure(log);
		else
			DOMConfigurator.configure(url);
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.out.println("Usage: RemoteServerSocket configFile [application args...]");
			System.exit(1);
		}
		RemoteServerSocket svr = new RemoteServerSocket(args[0],
				Arrays.copyOfRange(args, 1, args.length));
		svr.serve();
	}

	/** Starts the admin server and accepts clients until shutdown. */
	public void serve()
	{
		threads.start();
		admin.start();
		while (!shutDown)
		{
			try
			{
				threads.execute(new ClientHandler(listener.accept()));
			}
			catch (Exception e)
			{
				if (!shutDown)
					Categories.dataServer().error("Exception: accepting a client", e);
			}
		}
	}

	/**
	 * Routes a query: one whose characters 1..7 name a registered header other than the XML
	 * header goes, less its first QUERY_HEADER_LEN characters, to that header's pool; any other
	 * goes to executeQuery.
	 */
	String route(String query)
	{
		if (query.length() >= EltelorHeader.QUERY_HEADER_LEN)
		{
			String header = query.substring(1, EltelorHeader.QUERY_HEADER_LEN);
			QueryServerPool pool = getQueryServerPool(header);
			if (pool != null && !header.equals(EltelorHeader.XML_HEADER))
			{
				try
				{
					return pool.executeQuery(query.substring(EltelorHeader.QUERY_HEADER_LEN));
				}
				catch (Exception ex)
				{
					Categories.dataIo().error("Exception: [Error somewhere in server pool execute]", ex);
					return errorMarshaller().marshal(ex);
				}
			}
		}
		return executeQuery(query);
	}

	/**
	 * When the server's properties turn authentication on, checks the credentials that a client
	 * of the query port or of the admin port sends first.
	 */
	public boolean accepts(Socket socket) throws IOException
	{
		return !"true".equals(serverProps.getProperty(EltelorHeader.AUTHENTICATION_TAG))
			|| authenticate(new DataInputStream(socket.getInputStream()),
				new DataOutputStream(socket.getOutputStream()));
	}

	/** Checks the credentials a client sends first against the one account configured. */
	private boolean authenticate(DataInputStream in, DataOutputStream out) throws IOException
	{
		boolean accepted = false;
		int length = in.readInt();
		// a padded user name takes at most three UTF-8 bytes a character
		if (length > 0 && length <= EltelorHeader.USERNAME_LENGTH * 3)
		{
			byte[] name = new byte[length];
			in.readFully(name);
			String username = new String(name, "UTF-8");
			if (username.length() == EltelorHeader.USERNAME_LENGTH)
			{
				byte[] digest = new byte[EltelorHeader.MD5_HASH_LENGTH];
				in.readFully(digest);
				accepted = username.equals(
						ServerConnectionSecureSocket.padUserName(serverProps.getProperty("username")))
					&& Arrays.equals(digest,
						ServerConnectionSecureSocket.digest(serverProps.getProperty("password")));
			}
		}
		out.writeBoolean(accepted);
		out.flush();
		return accepted;
	}

	private class ClientHandler implements Runnable
	{
		private Socket socket;

		ClientHandler(Socket socket)
		{
			this.socket = socket;
		}

		public void run()
		{
			clients.add(socket);
			try
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				if (!accepts(socket))
				{
					Categories.dataServer().info("Refused a client from " + socket.getInetAddress());
					return;
				}
				while (true)
					ServerConnectionSocket.writeString(out, route(ServerConnectionSocket.readString(in)));
			}
			catch (EOFException e)
			{
				Categories.dataServer().debug("Client closed the connection");
			}
			catch (IOException e)
			{
				if (!shutDown)
					Categories.dataServer().error("IOException: client connection", e);
			}
			finally
			{
				clients.remove(socket);
				try
				{
					socket.close();
				}
				catch (IOException e) {}
			}
		}
	}

	public int getActiveThreadCount()
	{
		return threads.activeCount();
	}

	public int getCurrThreadCount()
	{
		return threads.currentThreadCount();
	}

	/** The query servers in use in all pools; the default pool stands under several headers. */
	public int getActiveDbConnCount()
	{
		IdentityHashMap pools = new IdentityHashMap();
		for (Enumeration e = serverPoolTable.elements(); e.hasMoreElements();)
			pools.put(e.nextElement(), null);
		int count = 0;
		for (Iterator it = pools.keySet().iterator(); it.hasNext();)
			count += ((QueryServerPool)it.next()).getActiveObjectsCount();
		return count;
	}

	public int getClientConnectionsSize()
	{
		return clients.size();
	}

	/** Stops the listener, the client connections, the threads and the query server pools. */
	public void shutdown() throws Exception
	{
		shutDown = true;
		listener.close();
		Object[] open = clients.toArray();
		for (int i = 0; i < open.length; i++)
			((Socket)open[i]).close();
		threads.shutdown();
		super.shutdown();
	}
}
