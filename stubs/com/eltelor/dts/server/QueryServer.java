package com.eltelor.dts.server;

import com.eltelor.common.xml.XML;

import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Document;

/**
 * STAND-IN for the application query server that the sample config and TestFrame name; the
 * real one is a separate product and is not part of this project. It answers only ping: with
 * db="true" it also checks its database (a file server: that its file exists).
 */
public class QueryServer extends com.eltelor.apelonserver.server.QueryServer
{
	protected void init()
	{
		try
		{
			setDtd(QueryServer.class, "dts.dtd");
		}
		catch (Exception e)
		{
			log("Cannot load the DTD", e);
		}
	}

	protected boolean isOpen()
	{
		try
		{
			return file != null || (conn != null && !conn.isClosed());
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public String ping(Document doc)
	{
		boolean db = "true".equals(doc.getDocumentElement().getAttribute("db"));
		String answer = (db && !checkStore())? "Ping failed" : "Ping succeeded";
		return XML.createProlog("result", "result.dtd", false) + "<result>" + answer + "</result>";
	}

	private boolean checkStore()
	{
		if (file != null)
			return file.exists();
		try
		{
			Statement st = conn.createStatement();
			st.executeQuery("SELECT 1").close();
			st.close();
			return true;
		}
		catch (Exception e)
		{
			log("Database check failed", e);
			return false;
		}
	}
}
