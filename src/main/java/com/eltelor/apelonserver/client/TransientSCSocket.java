/*
 * Each query gets a socket of its own: executeQuery connects to the stored host and port, sends
 * one length-prefixed string and reads one back through ServerConnectionSocket.exchange, then
 * closes.
 */
package com.eltelor.apelonserver.client;

import com.eltelor.common.xml.XMLException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A connection that opens a new socket for each query.
 */
public class TransientSCSocket implements ServerConnection
{
	private String host;
	private int port;

	public TransientSCSocket(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public String executeQuery(String query) throws XMLException
	{
		try
		{
			Socket socket = new Socket(host, port);
			// The finally closes the socket whether the exchange returns or throws.
			try
			{
				return ServerConnectionSocket.exchange(new DataInputStream(socket.getInputStream()),
						new DataOutputStream(socket.getOutputStream()), query);
			}
			finally
			{
				socket.close();
			}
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

	/**
	 * No socket stays open between queries, so close has nothing to do.
	 */
	public void close()
	{
	}
}
