package com.eltelor.apelonserver.client;

import com.eltelor.apelonserver.EltelorHeader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * A ServerConnectionSocket that first sends its credentials: the user name padded to
 * USERNAME_LENGTH, then the MD5 digest of the password. The server answers whether it accepts.
 */
public class ServerConnectionSecureSocket extends ServerConnectionSocket
{
	public ServerConnectionSecureSocket(String host, int port, String username, String password)
		throws IOException, EltelorException
	{
		super(host, port);
		if (!sendCredentials(in, out, username, password))
		{
			close();
			throw new EltelorException("The server refused user " + username,
					new IOException("Authentication failed"));
		}
	}

	/** Sends the credentials and returns whether the server accepts them. */
	public static boolean sendCredentials(DataInputStream in, DataOutputStream out, String username,
		String password) throws IOException
	{
		writeString(out, padUserName(username));
		out.write(digest(password));
		out.flush();
		return in.readBoolean();
	}

	/** The user name cut or padded with PAD_CHARACTER to USERNAME_LENGTH characters. */
	public static String padUserName(String username)
	{
		StringBuffer sb = new StringBuffer(String.valueOf(username));
		sb.setLength(Math.min(sb.length(), EltelorHeader.USERNAME_LENGTH));
		while (sb.length() < EltelorHeader.USERNAME_LENGTH)
			sb.append(EltelorHeader.PAD_CHARACTER);
		return sb.toString();
	}

	/** The MD5 digest of the password's first PASSWORD_LENGTH characters. */
	public static byte[] digest(String password) throws IOException
	{
		String p = String.valueOf(password);
		if (p.length() > EltelorHeader.PASSWORD_LENGTH)
			p = p.substring(0, EltelorHeader.PASSWORD_LENGTH);
		try
		{
			return MessageDigest.getInstance(EltelorHeader.DIGEST_ALGORITHM).digest(p.getBytes("UTF-8"));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e.getMessage());
		}
	}
}
