/*
 * Runs queries through ServerConnectionSocket to one RemoteServerSocket shared by the whole class.
 * Its default pool reads file A with a cache of 5, and its TestQueryServer pool, chosen by the
 * HEADER prefix, reads file B with no cache and one connection. Before each test both files are
 * rewritten so a ping with db="true" succeeds, and deleting a file makes the next uncached ping
 * fail. send passes each answer through assertNotError, so server-side errors surface as
 * EltelorException with the marshalled exception as cause. The cache matches on query text, so
 * tests vary the spacing in attributes to avoid answers cached by earlier tests.
 */
package com.eltelor.apelonserver.server;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelor.apelonserver.EltelorHeader;
import com.eltelor.apelonserver.ErrorMarshaller;
import com.eltelor.apelonserver.ProxyException;
import com.eltelor.apelonserver.ProxyNestingException;
import com.eltelor.apelonserver.Servers;
import com.eltelor.apelonserver.client.BasicQuery;
import com.eltelor.apelonserver.client.EltelorException;
import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apelonserver.client.ServerConnectionSocket;
import com.eltelor.common.xml.XML;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Queries through ServerConnectionSocket to a RemoteServerSocket whose default pool is the
 * stand-in over file A (cached), and whose TST:001 pool is TestQueryServer over file B (uncached).
 */
@Timeout(60)
class SocketServerTest
{
	@TempDir static File dir;
	static File fileA, fileB;
	static RemoteServerSocket svr;
	static int port;
	static ServerConnectionSocket conn;
	ErrorMarshaller em = new ErrorMarshaller();

	@BeforeAll
	static void start() throws Exception
	{
		// Registers HEADER for TestQueryServer before the server starts, so queries with that
		// prefix reach its pool.
		EltelorHeader.putHeader(TestQueryServer.class.getName(), TestQueryServer.HEADER);
		fileA = new File(dir, "a.txt");
		fileB = new File(dir, "b.txt");
		File config = Servers.config(dir, "authentication=\"false\"",
			Servers.fileServer("com.eltelor.dts.server.QueryServer", fileA, 5)
			+ Servers.fileServer(TestQueryServer.class.getName(), fileB, 0));
		svr = Servers.start(config);
		port = Servers.port(config);
		conn = new ServerConnectionSocket("localhost", port);
	}

	@AfterAll
	static void stop() throws Exception
	{
		conn.close();
		svr.shutdown();
	}

	@BeforeEach
	void files() throws Exception
	{
		Files.writeString(fileA.toPath(), "a");
		Files.writeString(fileB.toPath(), "b");
	}

	/**
	 * Builds a prolog that names query.dtd, followed by an empty element; for example, root ping
	 * with attrs db="true" gives the prolog and then <ping db="true"/>.
	 */
	static String query(String root, String attrs)
	{
		return XML.createProlog(root, "query.dtd", false) + "<" + root + " " + attrs + "/>";
	}

	String send(String query) throws Exception
	{
		String answer = conn.executeQuery(query);
		em.assertNotError(answer);
		return answer;
	}

	@Test
	void pingAnswersServerDate() throws Exception
	{
		String answer = conn.ping();
		assertTrue(answer.matches("\\w{3} \\w{3} .*\\d{4}"), answer);
	}

	@Test
	void basicQueryPingChecksTheFileOnlyWhenAsked() throws Exception
	{
		BasicQuery q = new BasicQuery() {
			protected ServerConnection getServerConnection() { return conn; }
		};
		assertTrue(q.ping(true).contains("Ping succeeded"));
		fileA.delete();
		// a new text, so that the cache does not answer
		assertTrue(send(query("ping", "db=\"true\"  ")).contains("Ping failed"));
		// Without the database check, the ping succeeds even though file A is gone.
		assertTrue(q.ping(false).contains("Ping succeeded"));
	}

	@Test
	void headerRoutesToItsPoolAndPlainXmlToTheDefault() throws Exception
	{
		fileB.delete();
		String q = query("ping", "db=\"true\"");
		// With the header, the query goes to the pool over the deleted file B and fails; without
		// it, the default pool over A succeeds.
		assertTrue(send("<" + TestQueryServer.HEADER + q).contains("Ping failed"));
		assertTrue(send(q).contains("Ping succeeded"));
		// echo is known only to TestQueryServer
		assertEquals("x", conn.executeQuery("<" + TestQueryServer.HEADER + query("echo", "text=\"x\"")));
		// The default pool does not accept echo, so the answer is an error document and send
		// throws.
		assertThrows(EltelorException.class, () -> send(query("echo", "text=\"x\"")));
		// an unregistered header goes to the default pool, which cannot parse it
		assertThrows(EltelorException.class, () -> send("<ZZZ:001" + q));
	}

	@Test
	void unknownTypeAndBrokenDtdComeBackAsErrorDocuments() throws Exception
	{
		EltelorException e = assertThrows(EltelorException.class,
			() -> send("<" + TestQueryServer.HEADER + query("unknown", "")));
		// The unknown type comes back as an XMLException whose cause is a NoSuchMethodException.
		ProxyNestingException xml = (ProxyNestingException)e.cause();
		assertEquals("com.eltelor.common.xml.XMLException", xml.name());
		assertEquals("Unrecognized query type: unknown", xml.primaryMessage());
		assertEquals("java.lang.NoSuchMethodException", ((ProxyException)xml.cause()).name());

		// The value maybe breaks query.dtd, so parsing fails with a SAXParseException wrapped in
		// an XMLException.
		e = assertThrows(EltelorException.class, () -> send(query("ping", "db=\"maybe\"")));
		xml = (ProxyNestingException)e.cause();
		assertEquals("com.eltelor.common.xml.XMLException", xml.name());
		assertEquals("org.xml.sax.SAXParseException", ((ProxyException)xml.cause()).name());
	}

	@Test
	void cacheAnswersRepeatsOnlyWhenSized() throws Exception
	{
		String q = query("ping", "db=\"true\"   ");
		assertTrue(send(q).contains("Ping succeeded"));
		fileA.delete();
		// The repeat is answered from pool A's cache of 5, so the deleted file goes unnoticed.
		assertTrue(send(q).contains("Ping succeeded"));

		String viaB = "<" + TestQueryServer.HEADER + q;
		assertTrue(send(viaB).contains("Ping succeeded"));
		fileB.delete();
		// Pool B has a cache size of 0, so the repeat reads the file again and fails.
		assertTrue(send(viaB).contains("Ping failed"));
	}

	@Test
	void badConnectionDropsTheQueryServer() throws Exception
	{
		String ping = "<" + TestQueryServer.HEADER + query("ping", "");
		send(ping);
		// created counts TestQueryServer instances, so an unchanged count means the pool kept its
		// server.
		int before = TestQueryServer.created.get();
		EltelorException e = assertThrows(EltelorException.class,
			() -> send("<" + TestQueryServer.HEADER + query("fail", "code=\"1\"")));
		// Code 1 is not on the bad-connection list, so the error comes back but the server stays
		// in the pool.
		assertEquals("connection lost", ((ProxyNestingException)e.cause()).cause().getMessage());
		send(ping);
		assertEquals(before, TestQueryServer.created.get());

		assertThrows(EltelorException.class,
			() -> send("<" + TestQueryServer.HEADER + query("fail", "code=\"17002\"")));
		send(ping);
		// 17002 is on the default bad-connection list, so the server is dropped and the next ping
		// builds a new one.
		assertEquals(before + 1, TestQueryServer.created.get());
	}

	@Test
	void clientsBeyondThePoolWaitAndGetTheirOwnAnswers() throws Exception
	{
		// Six clients exceed pool B's single connection, so all but one must wait, and each must
		// still get its own echo back.
		ExecutorService clients = Executors.newFixedThreadPool(6);
		List answers = new ArrayList();
		for (int i = 0; i < 6; i++)
		{
			final String text = "client" + i;
			answers.add(clients.submit((Callable<String>)() -> {
				ServerConnectionSocket c = new ServerConnectionSocket("localhost", port);
				try
				{
					return c.executeQuery("<" + TestQueryServer.HEADER + query("echo", "text=\"" + text + "\""));
				}
				finally
				{
					c.close();
				}
			}));
		}
		for (int i = 0; i < 6; i++)
			assertEquals("client" + i, ((Future)answers.get(i)).get());
		clients.shutdown();
	}
}
