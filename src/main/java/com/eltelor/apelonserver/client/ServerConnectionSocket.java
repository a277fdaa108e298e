package com.eltelor.apelonserver.client;

import com.eltelor.common.log4j.Categories;
import com.eltelor.common.xml.XMLException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A connection that keeps one socket open for many queries. Each string crosses the socket as
 * its length in bytes (4 bytes), then its UTF-8 bytes; each query gets one answer.
 */
public class ServerConnectionSocket implements ServerConnection
{
	private Socket socket;
	protected DataInputStream in;
	protected DataOutputStream out;

	public ServerConnectionSocket(String host, int port) throws IOException
	{
		socket = new Socket(host, port);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	public synchronized String executeQuery(String query) throws XMLException
	{
		try
		{
			return exchange(in, out, query);
		}
		catch (IOException e)
		{
			throw new XMLException("Cannot reach the server", e);
		}
	}

	public String ping() throws XMLException
	{
		return executeQuery("PING");
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			Categories.dataClient().error("IOException: ", e);
		}
	}

	static String exchange(DataInputStream in, DataOutputStream out, String query) throws IOException
	{
		writeString(out, query);
		return readString(in);
	}

	public static void writeString(DataOutputStream out, String s) throws IOException
	{
		byte[] bytes = s.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
		out.flush();
	}

	/** Throws EOFException when the stream ends before a string starts. */
	public static String readString(DataInputStream in) throws IOException
	{
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
