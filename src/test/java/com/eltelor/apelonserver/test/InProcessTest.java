/*
 * Runs the servers and TestFrame inside one JVM: a JDBC server on an in-memory H2 database, a
 * file-backed server, and TestFrame driven by arguments plus lines fed on standard input. pingDb
 * sends the same database ping through any ServerConnection, so each kind of connection gets the
 * same check. driver swaps System.in only while TestFrame's constructor runs, so TestFrame must
 * read its prompts while it is being built. The socket test starts a server from a config written
 * into the temp directory and shuts it down in finally.
 */
package com.eltelor.apelonserver.test;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelor.apelonserver.Servers;
import com.eltelor.apelonserver.client.BasicQuery;
import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apelonserver.client.ServerConnectionJDBC;
import com.eltelor.apelonserver.client.TransientSCSocket;
import com.eltelor.apelonserver.server.RemoteServerFile;
import com.eltelor.apelonserver.server.RemoteServerJDBC;
import com.eltelor.apelonserver.server.RemoteServerSocket;
import com.eltelor.common.xml.XML;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class InProcessTest
{
	@TempDir File dir;
	/**
	 * With db="true" the query server also checks its store, so the answer says whether the
	 * database or file can be reached.
	 */
	static final String PING_DB = XML.createProlog("ping", "ping.dtd", false) + "<ping db=\"true\"/>";

	/**
	 * An anonymous BasicQuery whose getServerConnection returns the given connection, so
	 * ping(true) goes through that connection whatever its kind.
	 */
	static String pingDb(final ServerConnection c) throws Exception
	{
		return new BasicQuery() {
			protected ServerConnection getServerConnection() { return c; }
		}.ping(true);
	}

	@Test
	void jdbcServerAnswersInProcess() throws Exception
	{
		RemoteServerJDBC rs = new RemoteServerJDBC("jdbc:h2:mem:inproc", "sa", "");
		rs.setQueryServer(Class.forName("com.eltelor.dts.server.QueryServer"));
		ServerConnectionJDBC c = new ServerConnectionJDBC(rs);
		// The plain ping is expected to start with two three-letter words and a space.
		assertTrue(c.ping().matches("\\w{3} \\w{3} .*"));
		assertTrue(pingDb(c).contains("Ping succeeded"));
		c.close();
	}

	@Test
	void fileServerCreatesOrRefusesItsFileAndPingsIt() throws Exception
	{
		File f = new File(dir, "store.txt");
		// With create set to false a missing file makes the constructor throw, and the file is not
		// made.
		assertThrows(Exception.class, () -> new RemoteServerFile(f.getPath(), false));
		assertFalse(f.exists());
		RemoteServerFile rs = new RemoteServerFile(f.getPath(), true);
		assertTrue(f.exists());
		assertEquals("Filename: " + f.getPath(), rs.toString());
		rs.setQueryServer(Class.forName("com.eltelor.dts.server.QueryServer"));
		assertTrue(rs.executeQueryRemote(PING_DB).contains("Ping succeeded"));
		f.delete();
		// Deleting the file after setup turns the db ping into a failure, because the query server
		// checks that its file exists.
		assertTrue(rs.executeQueryRemote(PING_DB).contains("Ping failed"));
		rs.shutdown();
	}

	static class Driver extends TestFrame
	{
		Driver(String... args) { super(args); }
	}

	/**
	 * System.in is restored in finally, so a constructor that throws does not leave the typed
	 * input in place for later tests.
	 */
	Driver driver(String[] typed, String... args)
	{
		InputStream stdin = System.in;
		System.setIn(Servers.typed(typed));
		try
		{
			return new Driver(args);
		}
		finally
		{
			System.setIn(stdin);
		}
	}

	@Test
	void testFrameLocalOpensAJdbcConnection() throws Exception
	{
		// The typed lines give a JDBC URL, a user and an empty password for the local connection.
		Driver d = driver(new String[] {"jdbc:h2:mem:frame", "sa", ""},
			"-type", "local", "-qs", "com.eltelor.dts.server.QueryServer");
		assertTrue(d.srvr_conn instanceof ServerConnectionJDBC);
		assertTrue(pingDb(d.srvr_conn).contains("Ping succeeded"));
		d.srvr_conn.close();
	}

	@Test
	void testFrameSocketUsesTheRunningServer() throws Exception
	{
		File config = Servers.config(dir, "authentication=\"false\"", Servers.h2Server("frame2"));
		RemoteServerSocket svr = Servers.start(config);
		try
		{
			// For the socket type the typed lines give the host and the port read back from the
			// config.
			Driver d = driver(new String[] {"localhost", String.valueOf(Servers.port(config))}, "-type", "socket");
			assertTrue(d.srvr_conn instanceof TransientSCSocket);
			assertTrue(d.srvr_conn.ping().matches("\\w{3} \\w{3} .*"));
			assertTrue(pingDb(d.srvr_conn).contains("Ping succeeded"));
			// one socket for each query: none stays open
			Thread.sleep(100);
			assertEquals(0, svr.getClientConnectionsSize());
		}
		finally
		{
			svr.shutdown();
		}
	}

	@Test
	void testFrameArguments() throws Exception
	{
		File out = new File(dir, "report.xml");
		Driver d = driver(new String[] {"jdbc:h2:mem:frame3", "sa", ""},
			"-tests", "a.One", "b.Two", "-out", out.getPath(), "-type", "local");
		// Tests named after -tests come back reversed: a.One then b.Two gives [b.Two, a.One].
		assertEquals(java.util.List.of("b.Two", "a.One"), d.tests_to_run);
		// Opening -out writes the prolog and the opening TestResult tag at once; line separators
		// are turned into \n so the check holds on any platform.
		assertEquals("<?xml version=\"1.0\"?>\n<!DOCTYPE test_result SYSTEM \"test_result.dtd\" >\n<TestResult>\n",
			Files.readString(out.toPath()).replace(System.lineSeparator(), "\n"));
		assertTrue(d.srvr_conn instanceof ServerConnectionJDBC);
		d.srvr_conn.close();

		// a report file that cannot be opened leaves out_xml null and the parsing goes on
		Driver noOut = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> driver(
			new String[] {"jdbc:h2:mem:frame4", "sa", ""}, "-out", new File(dir, "no/such.xml").getPath(), "-type", "local"));
		// The second half of this test is bounded by assertTimeoutPreemptively, so a driver that
		// blocks fails the test instead of hanging it.
		assertNull(noOut.out_xml);
		assertTrue(pingDb(noOut.srvr_conn).contains("Ping succeeded"));
		noOut.srvr_conn.close();

		// an argument that names no option is skipped
		Driver stray = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> driver(
			new String[] {"jdbc:h2:mem:frame5", "sa", ""}, "-verbose", "-type", "local", "extra"));
		assertTrue(pingDb(stray.srvr_conn).contains("Ping succeeded"));
		stray.srvr_conn.close();

		// Usage runs in a child JVM because it ends its process; it gets one empty line on stdin,
		// which is then closed so no read can block, and it must exit with status 1 after printing
		// the usage line.
		Process p = Servers.java(Usage.class.getName());
		p.getOutputStream().write('\n');
		p.getOutputStream().close();
		assertEquals(1, p.waitFor());
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("Usage: [-type connection_type]"));
	}

	/** Starts a TestFrame with no arguments. */
	public static class Usage extends TestFrame
	{
		Usage(String[] args) { super(args); }
		/**
		 * Entry point that Servers.java starts in the child process.
		 */
		public static void main(String[] args) { new Usage(args); }
	}
}
