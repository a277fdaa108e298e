/*
 * Drives AdminClient's configuration-editing calls against a RemoteServerSocket started on a copy
 * of config/server.xml, with its port 2000 replaced by a free port pair. Two clients, first and
 * second, connect before each test, so the tests can watch the single edit lock pass between them.
 * stop releases both locks, closes both clients and shuts the server down. Saved edits are checked
 * by reading the file back with XMLPropertyHandler and by starting a second server on the same
 * file.
 */
package com.eltelor.apelonserver.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelor.apelonserver.Servers;
import com.eltelor.apelonserver.client.ServerConnectionSocket;
import com.eltelor.apelonserver.server.RemoteServerSocket;
import com.eltelor.common.xml.XML;
import com.eltelor.common.xml.XMLPropertyHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * AdminClient's editing API against a server started on a copy of the sample config.
 */
@Timeout(60)
class AdminConfigTest
{
	static final String QS = "com.eltelor.dts.server.QueryServer";
	@TempDir File dir;
	File config;
	int port;
	RemoteServerSocket svr;
	AdminClient first, second;

	@BeforeEach
	void start() throws Exception
	{
		port = Servers.freePortPair();
		config = new File(dir, "server.xml");
		Files.writeString(config.toPath(), Files.readString(new File("config/server.xml").toPath())
			.replace("port=\"2000\"", "port=\"" + port + "\""));
		svr = Servers.start(config);
		first = client();
		second = client();
	}

	/**
	 * Uses the initAdminClient overload that takes an explicit ServerConnectionSocket on the query
	 * port.
	 */
	AdminClient client() throws Exception
	{
		AdminClient ac = new AdminClient("localhost", port);
		ac.initAdminClient(new ServerConnectionSocket("localhost", port));
		return ac;
	}

	@AfterEach
	void stop() throws Exception
	{
		// Called for both clients, whether or not either of them holds the lock.
		first.stopEditConfig();
		second.stopEditConfig();
		first.close();
		second.close();
		svr.shutdown();
	}

	@Test
	void editLockIsHeldUntilStopOrDisconnect() throws Exception
	{
		assertTrue(first.editConfig());
		// Only one client may edit at a time, so second is refused while first holds the lock.
		assertFalse(second.editConfig());
		first.stopEditConfig();
		// The StringBuffer overload can carry a refusal message; here the lock is granted and the
		// buffer is not needed.
		assertTrue(second.editConfig(new StringBuffer()));
		assertFalse(first.editConfig());
		// the client that stopped editing frees nobody's lock when it leaves
		first.close();
		first = client();
		// Gives the server time to handle the closed client and the new one before the lock is
		// requested.
		Thread.sleep(200);
		assertFalse(first.editConfig());
		second.close();
		// Closing the holder frees the lock, but the server notices the disconnect a little later,
		// so the request is retried for about a second: 50 tries, 20 ms apart.
		boolean granted = false;
		for (int i = 0; i < 50 && !granted; i++)
		{
			Thread.sleep(20);
			granted = first.editConfig();
		}
		assertTrue(granted);
	}

	@Test
	void editConfigExplainsAMissingAnswer() throws Exception
	{
		// a server that closes at once, as the query port does to a line it cannot read
		try (java.net.ServerSocket mute = new java.net.ServerSocket(0))
		{
			new Thread(() -> { try { mute.accept().close(); } catch (Exception e) {} }).start();
			// The admin port is taken as the given port plus one, so passing the mute socket's
			// port minus one points the edit request at the mute socket.
			AdminClient ac = new AdminClient("localhost", mute.getLocalPort() - 1);
			ac.initAdminClient(new ServerConnectionSocket("localhost", port));
			StringBuffer msg = new StringBuffer();
			// The mute socket closes without answering, so editConfig fails and the message names
			// the port it tried.
			assertFalse(ac.editConfig(msg));
			assertTrue(msg.toString().contains("Please make sure to connect to port " + mute.getLocalPort()), msg.toString());
		}
	}

	@Test
	void serverListAndProperties() throws Exception
	{
		// a config command before the edit command is answered, and the connection goes on
		assertNotNull(assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> first.getServerList()));
		assertTrue(first.editConfig());
		// The list is the root tag, then the query server's class name, then its first connection
		// as the class name plus -connection-0, separated by spaces.
		assertEquals("EltelorServer " + QS + " " + QS + "-connection-0", first.getServerList());
		assertEquals(String.valueOf(port), first.getServerProp("EltelorServer", "port"));
		assertEquals("sa", first.getServerProp(QS + "-connection-0", "user"));
		// An unknown key comes back as an empty string.
		assertEquals("", first.getServerProp(QS, "nokey"));
		assertTrue(first.setServerProp(QS, "cacheSize", "7"));
		assertEquals("7", first.getServerProp(QS, "cacheSize"));
	}

	@Test
	void savedPropertiesAreReadAtTheNextStart() throws Exception
	{
		int newPort = Servers.freePortPair();
		assertTrue(first.editConfig());
		assertTrue(first.setServerProp("EltelorServer", "port", String.valueOf(newPort)));
		assertTrue(first.setServerProp(QS + "-connection-0", "url", "jdbc:h2:mem:saved"));
		assertTrue(first.saveServerProp());

		// The root's Properties sit at index 1 because the sample config has one query server,
		// whose Vector is entry 0.
		Properties server = (Properties)new XMLPropertyHandler(config.getPath()).getMultiProps().get(1);
		assertEquals(String.valueOf(newPort), server.getProperty("port"));
		// The old server still holds the old port, so a second server can bind only if it reads
		// the new port from the saved file.
		RemoteServerSocket restarted = Servers.start(config);
		try
		{
			ServerConnectionSocket c = new ServerConnectionSocket("localhost", newPort);
			// The anonymous subclass supplies the connection that ping uses, so the ping goes to
			// the restarted server.
			assertTrue(new AdminClient("localhost", newPort) {
				protected com.eltelor.apelonserver.client.ServerConnection getServerConnection() { return c; }
			}.ping(true).contains("Ping succeeded"));
			c.close();
		}
		finally
		{
			restarted.shutdown();
		}
	}

	@Test
	void logConfigIsLoadedEditedAndSavedValid() throws Exception
	{
		File log = new File(dir, "log.xml");
		// The bundled log4j.xml is copied, so the edit writes a temporary file and leaves the
		// resource unchanged.
		Files.copy(getClass().getResourceAsStream("/log4j.xml"), log.toPath());
		assertTrue(first.editConfig());
		assertTrue(first.getLogConfigAsXML().contains("<priority value=\"info\"/>"));
		assertTrue(first.setServerProp("EltelorServer", "log", log.getPath()));
		String xml = first.getLogConfigAsXML();
		// Raises the priority from info to debug in the text and saves it to the file that the log
		// property now names.
		assertTrue(first.saveLogConfig(xml.replace("value=\"info\"", "value=\"debug\"")));

		String saved = Files.readString(log.toPath());
		assertTrue(saved.contains("<priority value=\"debug\"/>"), saved);
		// Parsing against log4j.dtd shows the saved file still conforms; saveLogConfig then
		// refuses text that is not well-formed.
		XML.parseStrictly(org.apache.log4j.xml.DOMConfigurator.class, "log4j.dtd", saved);
		assertFalse(first.saveLogConfig("<log4j:configuration"));
	}

	@Test
	void checksQueriesTypeStatusAndPings() throws Exception
	{
		// the server's config handler starts with the first edit
		assertTrue(first.editConfig());
		// The log4j.xml name and the server's own config path are both reported as present, and a
		// missing file is not.
		assertTrue(first.checkLogConfigFile("log4j.xml"));
		assertTrue(first.checkLogConfigFile(config.getPath()));
		assertFalse(first.checkLogConfigFile("missing.xml"));
		assertTrue(first.getQueryServerType());
		String status = first.findAllStatus();
		// With first and second both connected, both counts read 2, against 1 for the single
		// client in AdminClientTest.
		assertTrue(status.contains("Active thread count is 2\n") && status.contains("Client connection size is 2\n"), status);
		String pings = first.findPingAll();
		// The answer is exactly three lines, for the server, the application and the database.
		assertTrue(pings.matches("Ping Server: .*\nPing Application: .*Ping succeeded.*\nPing Database: .*Ping succeeded.*\n"), pings);
	}
}
