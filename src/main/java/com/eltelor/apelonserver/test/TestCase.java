/*
 * A runnable test that receives an error writer and a server connection.
 */
package com.eltelor.apelonserver.test;

import com.eltelor.apelonserver.client.ServerConnection;

import java.io.PrintWriter;

public interface TestCase extends Runnable
{
	public void setErrorReporter(PrintWriter out);
	public void setConnection(ServerConnection sc);
}
