package com.eltelor.apelonserver.server;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;

/**
 * Test helper: the stand-in with more query types (echo, fail, and unknown, which it does not
 * handle); tests register it under the header TST:001.
 */
public class TestQueryServer extends com.eltelor.dts.server.QueryServer
{
	public static final String HEADER = "TST:001";
	public static final AtomicInteger created = new AtomicInteger();

	protected void init()
	{
		created.incrementAndGet();
		try
		{
			setDtd(TestQueryServer.class, "test.dtd");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public String echo(Document doc) throws InterruptedException
	{
		Thread.sleep(30);
		return doc.getDocumentElement().getAttribute("text");
	}

	public String fail(Document doc) throws SQLException
	{
		throw new SQLException("connection lost", null, Integer.parseInt(doc.getDocumentElement().getAttribute("code")));
	}
}
