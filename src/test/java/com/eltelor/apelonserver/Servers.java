package com.eltelor.apelonserver;

import com.eltelor.apelonserver.server.RemoteServerSocket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Test helper: writes server configs, starts servers on free local ports, and feeds the console.
 */
public class Servers
{
	/** A free port whose next port is free too. */
	public static int freePortPair() throws IOException
	{
		for (int i = 0; i < 50; i++)
		{
			int port;
			try (ServerSocket s = new ServerSocket(0))
			{
				port = s.getLocalPort();
			}
			try (ServerSocket s2 = new ServerSocket(port + 1))
			{
				return port;
			}
			catch (IOException busy) {}
		}
		throw new IOException("no free port pair");
	}

	/** Writes a config on a free port pair; queryServers is the XML of its queryServer elements. */
	public static File config(File dir, String serverAttrs, String queryServers) throws IOException
	{
		File f = new File(dir, "server.xml");
		Files.writeString(f.toPath(), "<?xml version=\"1.0\"?>\n<EltelorServer port=\"" + freePortPair()
			+ "\" log=\"log4j.xml\" " + serverAttrs + ">\n" + queryServers + "\n</EltelorServer>\n");
		return f;
	}

	public static String fileServer(String qs, File file, int cacheSize)
	{
		return "<queryServer qs=\"" + qs + "\" type=\"file\" poolSize=\"1\" cacheSize=\"" + cacheSize
			+ "\"><connection file=\"" + file.getPath() + "\"/></queryServer>";
	}

	public static String h2Server(String db)
	{
		return "<queryServer qs=\"com.eltelor.dts.server.QueryServer\" type=\"jdbc\" poolSize=\"2\" cacheSize=\"0\">"
			+ "<connection url=\"jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1\" user=\"sa\" password=\"\"/></queryServer>";
	}

	public static int port(File config) throws IOException
	{
		String s = Files.readString(config.toPath());
		int i = s.indexOf("port=\"") + 6;
		return Integer.parseInt(s.substring(i, s.indexOf('"', i)));
	}

	/** Starts the server program's listener in a thread of its own. */
	public static RemoteServerSocket start(File config) throws Exception
	{
		final RemoteServerSocket svr = new RemoteServerSocket(config.getPath(), new String[0]);
		Thread t = new Thread(svr::serve);
		t.setDaemon(true);
		t.start();
		return svr;
	}

	/** Starts a class's main in a JVM of its own, on this JVM's class path. */
	public static Process java(String... args) throws IOException
	{
		java.util.List cmd = new java.util.ArrayList(java.util.List.of(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(java.util.List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Waits until something listens on the port. */
	public static void awaitPort(int port) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			try (java.net.Socket s = new java.net.Socket("localhost", port))
			{
				return;
			}
			catch (IOException notYet)
			{
				Thread.sleep(100);
			}
		}
		throw new IOException("nothing listens on " + port);
	}

	/** A console that hands out one line for each read, as a person typing does. */
	public static InputStream typed(String... lines)
	{
		final byte[] all = (String.join("\n", lines) + "\n").getBytes();
		return new InputStream() {
			int pos = 0;
			public int read()
			{
				return pos < all.length ? all[pos++] : -1;
			}
			public int read(byte[] b, int off, int len)
			{
				if (pos >= all.length)
					return -1;
				int n = 0;
				while (n < len && pos < all.length)
				{
					b[off + n++] = all[pos];
					if (all[pos++] == '\n')
						break;
				}
				return n;
			}
		};
	}
}
