/*
 * Starts one server for the whole class, with authentication on for the single account admin /
 * secret, over an in-memory H2 pool. One test logs in through AdminClient's console prompts. The
 * other checks that wrong credentials, unauthenticated query connections and raw admin-port
 * commands are refused, while the server goes on serving a correct login.
 */
package com.eltelor.apelonserver.client;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelor.apelonserver.Servers;
import com.eltelor.apelonserver.admin.AdminClient;
import com.eltelor.apelonserver.server.RemoteServerSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server whose config turns authentication on for the account admin / secret.
 */
@Timeout(60)
class AuthenticationTest
{
	@TempDir static File dir;
	static RemoteServerSocket svr;
	static int port;

	@BeforeAll
	static void start() throws Exception
	{
		File config = Servers.config(dir, "authentication=\"true\" username=\"admin\" password=\"secret\"",
			Servers.h2Server("auth"));
		port = Servers.port(config);
		svr = Servers.start(config);
	}

	@AfterAll
	static void stop() throws Exception
	{
		svr.shutdown();
	}

	@Test
	void configuredAccountIsAccepted() throws Exception
	{
		PrintStream stdout = System.out;
		InputStream stdin = System.in;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		// yes answers the first question, which leads to the username and password prompts that
		// take the next two lines.
		System.setIn(Servers.typed("yes", "admin", "secret"));
		try
		{
			assertTrue(AdminClient.mainTest(new String[] {"localhost", String.valueOf(port), "-pingAll", "-clientConn"}));
		}
		finally
		{
			System.setOut(stdout);
			System.setIn(stdin);
		}
		String s = out.toString();
		// The prompts print without newlines, so the two appear side by side.
		assertTrue(s.contains("DTS Username: Password: "), s);
		assertTrue(s.matches("(?s).*Ping Database: [^\n]*Ping succeeded.*"), s);
		assertTrue(s.contains("Client connection size is 1"), s);
	}

	@Test
	void wrongCredentialsAndPlainClientsAreRefused() throws Exception
	{
		assertThrows(EltelorException.class,
			() -> new ServerConnectionSecureSocket("localhost", port, "admin", "wrong"));
		assertThrows(EltelorException.class,
			() -> new ServerConnectionSecureSocket("localhost", port, "nobody", "secret"));
		ServerConnectionSocket plain = new ServerConnectionSocket("localhost", port);
		// A connection that never authenticates gets no usable ping answer and fails with
		// XMLException.
		assertThrows(com.eltelor.common.xml.XMLException.class, () -> plain.ping());
		plain.close();
		// the admin port asks for the same account: a plain command is refused, not answered
		try (java.net.Socket admin = new java.net.Socket("localhost", port + 1))
		{
			admin.setSoTimeout(5000);
			admin.getOutputStream().write("getclientssize\n".getBytes());
			// readAllBytes reads until the server closes, so the refusal must be a single zero
			// byte followed by close; the 5 second timeout limits the wait.
			assertArrayEquals(new byte[] {0}, admin.getInputStream().readAllBytes());
		}
		// the server goes on serving others
		ServerConnectionSecureSocket ok = new ServerConnectionSecureSocket("localhost", port, "admin", "secret");
		// A correct login still gets a normal ping answer after the refusals.
		assertTrue(ok.ping().matches("\\w{3} \\w{3} .*"));
		ok.close();
	}
}
