/*
 * Checks TestQueryServer's rules for when an exception counts as a lost connection: by SQL vendor
 * code, by SQL state when the vendor code is 0, or by the immediate cause of a wrapping exception.
 * Codes can be added and removed, and one test runs a query on a server initialised without a
 * cache.
 */
package com.eltelor.apelonserver.server;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelor.common.xml.XML;
import com.eltelor.common.xml.XMLException;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class QueryServerRulesTest
{
	/**
	 * Each call uses a new server, so no earlier verdict can carry over.
	 */
	boolean bad(Exception e)
	{
		return new TestQueryServer().isBadConnectionException(e);
	}

	@Test
	void badConnectionCodesByVendorCodeOrSqlState()
	{
		assertTrue(bad(new SQLException("oracle", null, 17002)));
		assertTrue(bad(new SQLException("db2", null, -30081)));
		assertTrue(bad(new SQLException("mssql", "08S01", 0)));
		// the SQL state counts only when the vendor code is 0
		assertFalse(bad(new SQLException("other", "08S01", 5)));
		assertFalse(bad(new SQLException("syntax", "42000", 0)));
		// A message-only SQLException has a null state and vendor code 0, and does not count.
		assertFalse(bad(new SQLException("none")));
	}

	@Test
	void badConnectionCodesInWrappedCauses()
	{
		assertTrue(bad(new InvocationTargetException(new SQLException("x", null, 17002))));
		assertTrue(bad(new XMLException("x", new SQLException("x", "08S01", 0))));
		// only the immediate cause is looked at
		assertFalse(bad(new XMLException("x", new XMLException("y", new SQLException("x", null, 17002)))));
	}

	@Test
	void aServerWithNoCacheSetRunsQueries() throws Exception
	{
		TestQueryServer qs = new TestQueryServer();
		qs.init();
		// createProlog builds the declaration and doctype for the echo root, and the answer is the
		// text attribute's value.
		assertEquals("hi", qs.execute(XML.createProlog("echo", "test.dtd", false) + "<echo text=\"hi\"/>"));
	}

	@Test
	void addedAndRemovedCodes()
	{
		TestQueryServer qs = new TestQueryServer();
		// Codes are added and removed as strings; after adding 99, vendor code 99 matches.
		qs.addBadConnnectionErrorCode("99");
		qs.removeBadConnnectionErrorCode("17002");
		assertFalse(qs.isBadConnectionException(new SQLException("x", null, 17002)));
		assertTrue(qs.isBadConnectionException(new SQLException("x", null, 99)));
		// once bad, always bad
		assertTrue(qs.isBadConnectionException(new RuntimeException()));
	}
}
