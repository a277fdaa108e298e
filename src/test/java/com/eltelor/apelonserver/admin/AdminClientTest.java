/*
 * Runs AdminClient against a RemoteServerSocket over an in-memory H2 pool. System.out is captured
 * and System.in is replaced by lines typed one at a time. Each test writes a new config on a free
 * port pair: the query port, and the admin listener at port + 1. stop restores the standard
 * streams and shuts the server down if the test started one. Tests that need exit codes or a real
 * process shutdown launch a separate JVM through Servers.java.
 */
package com.eltelor.apelonserver.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelor.apelonserver.Servers;
import com.eltelor.apelonserver.server.RemoteServerSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * AdminClient's own methods against a RemoteServerSocket over H2, answering the console prompts.
 */
@Timeout(60)
class AdminClientTest
{
	@TempDir File dir;
	File config;
	int port;
	RemoteServerSocket svr;
	PrintStream stdout = System.out;
	InputStream stdin = System.in;
	ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeEach
	void start() throws Exception
	{
		config = Servers.config(dir, "authentication=\"false\"", Servers.h2Server("admin"));
		port = Servers.port(config);
		// Autoflush makes each printed line reach out at once, so the assertions read complete
		// output.
		System.setOut(new PrintStream(out, true));
	}

	@AfterEach
	void stop() throws Exception
	{
		System.setOut(stdout);
		System.setIn(stdin);
		if (svr != null)
			svr.shutdown();
	}

	/**
	 * Queues the answers for the console prompts and then runs the whole command-line flow,
	 * returning what mainTest reports.
	 */
	boolean mainTest(String[] typed, String... args)
	{
		System.setIn(Servers.typed(typed));
		return AdminClient.mainTest(args);
	}

	/**
	 * Puts host and port in front of the switches; for example, port 4000 and the switch -pingDb
	 * give localhost, 4000, -pingDb.
	 */
	String[] args(String... switches)
	{
		String[] a = new String[switches.length + 2];
		a[0] = "localhost";
		a[1] = String.valueOf(port);
		System.arraycopy(switches, 0, a, 2, switches.length);
		return a;
	}

	@Test
	void hostAndPortAlonePingAndShowTheRealCounts() throws Exception
	{
		svr = Servers.start(config);
		// The single typed no answers the first console question; with no switches, every ping and
		// status line is printed.
		assertTrue(mainTest(new String[] {"no"}, args()));
		String s = out.toString();
		assertTrue(s.matches("(?s).*Ping Server: \\w{3} \\w{3} .*"), s);
		assertTrue(s.matches("(?s).*Ping Application: [^\n]*Ping succeeded.*"), s);
		assertTrue(s.matches("(?s).*Ping Database: [^\n]*Ping succeeded.*"), s);
		// AdminClient's own query connection is the one client, on one busy thread
		assertTrue(s.contains("Active thread count is 1\n"), s);
		// No database connection is expected to be in use at the moment the status is taken.
		assertTrue(s.contains("Active database connection count is 0\n"), s);
		assertTrue(s.contains("Current number of threads 30\n"), s);
		assertTrue(s.contains("Client connection size is 1\n"), s);
	}

	@Test
	void eachSwitchAloneShowsItsLine() throws Exception
	{
		svr = Servers.start(config);
		// Each pair is a switch and a text that only that switch's display prints; the -pingDb
		// line is spelled with a lower-case d, unlike the line printed for -pingAll.
		String[][] cases = {
			{"-pingServer", "Ping Server: "}, {"-pingApp", "Ping Application: "},
			{"-pingDb", "Ping database: "}, {"-pingAll", "Ping Database: "},
			{"-allStatus", "Client connection size is 1"}, {"-activeThread", "Active thread count is 1"},
			{"-activeDbConn", "Active database connection count is 0"},
			{"-currThread", "Waiting for work count is 30"}, {"-clientConn", "Client connection size is 1"}};
		for (String[] c : cases)
		{
			out.reset();
			System.setIn(Servers.typed("no"));
			AdminClient ac = new AdminClient(args(c[0]));
			ac.initAdminClient();
			// Ping switches go through displayPingTest and status switches go through
			// displayStatusTest, and each must report true.
			assertTrue(c[0].startsWith("-ping")? ac.displayPingTest() : ac.displayStatusTest());
			ac.close();
			assertTrue(out.toString().contains(c[1]), c[0] + ": " + out);
			// the server drops the closed client before the next one counts
			for (int i = 0; i < 50 && svr.getClientConnectionsSize() > 0; i++)
				Thread.sleep(20);
		}
	}

	@Test
	void unknownSwitchesPromptForWhatToDo() throws Exception
	{
		svr = Servers.start(config);
		// After the first no, the typed lines answer the ping:, getStatus: and shutdown server:
		// prompts in turn, so only the server ping and the client count are shown and no shutdown
		// happens.
		assertTrue(mainTest(new String[] {"no", "-pingServer", "-clientConn", "no"}, args("-bogus")));
		String s = out.toString();
		assertTrue(s.contains("ping: getStatus: shutdown server: "), s);
		assertTrue(s.contains("Ping Server: "), s);
		assertTrue(s.contains("Client connection size is 1"), s);
		assertFalse(s.contains("Ping Application"), s);
	}

	@Test
	void shutdownAsksThenEndsTheServerProcess() throws Exception
	{
		// The server runs in its own JVM so that shutdown can end that process and its exit code
		// can be checked.
		Process server = Servers.java(RemoteServerSocket.class.getName(), config.getPath());
		try
		{
			// Waits until the admin listener at port + 1 accepts connections before any command is
			// sent.
			Servers.awaitPort(port + 1);
			// The first no answers the opening question and the second refuses the shutdown, so
			// the server process must still be alive.
			assertTrue(mainTest(new String[] {"no", "no"}, args("-pingServer", "-clientConn", "-shutdown")));
			assertTrue(out.toString().contains("Do you still want to shut down?"));
			assertTrue(out.toString().contains("servers keep running!"));
			assertTrue(server.isAlive());

			// answers piped all at once reach each question
			out.reset();
			System.setIn(new java.io.ByteArrayInputStream("no\nno\n".getBytes()));
			assertTrue(AdminClient.mainTest(args("-pingServer", "-clientConn", "-shutdown")));
			assertTrue(out.toString().contains("servers keep running!"), out.toString());

			out.reset();
			// -noprompt skips the confirmation, so only the opening question needs an answer and
			// the server process ends with status 0.
			assertTrue(mainTest(new String[] {"no"}, args("-pingServer", "-clientConn", "-shutdown", "-noprompt")));
			assertTrue(out.toString().contains("shutdown server successful"), out.toString());
			assertTrue(server.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
			String log = new String(server.getInputStream().readAllBytes());
			assertFalse(log.contains("ERROR"), log);
			// Binding both ports again shows that the ended server released them; a port still
			// held would make this throw.
			new ServerSocket(port).close();
			new ServerSocket(port + 1).close();
		}
		finally
		{
			// Runs after a failing assertion too, so a failed test does not leave the server JVM
			// running.
			server.destroyForcibly();
		}
	}

	@Test
	void usageThenEnterEndsWithStatusOne() throws Exception
	{
		// Both the help switch and a host with no port print usage and wait for Enter; the newline
		// written next ends that wait.
		for (String[] a : new String[][] {{"-?"}, {"localhost"}})
		{
			Process p = Servers.java(AdminClient.class.getName(), a[0]);
			p.getOutputStream().write('\n');
			p.getOutputStream().close();
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(1, p.exitValue());
			String s = new String(p.getInputStream().readAllBytes());
			assertTrue(s.contains("Usage: host port") && s.contains("Hit enter to terminate."), s);
		}
	}

	@Test
	void noServerIsAnIoError() throws Exception
	{
		// No server is started in this test, so nothing listens on the port and the socket cannot
		// be opened.
		AdminClient ac = new AdminClient("localhost", port);
		assertThrows(IOException.class, () -> ac.initAdminClient());
		assertTrue(out.toString().contains("IO error creating socket"));
	}
}
