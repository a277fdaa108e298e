/*
 * Base for a test runner: the constructor parses command-line options into the connection type,
 * test class names, an optional XML report file and the query server class name, then builds
 * srvr_conn from them. A local connection prompts for database arguments and wraps a JDBC-backed
 * RemoteServerJDBC that uses the named query server class. A socket connection instead prompts for
 * host and port on standard input. The parsed values sit in protected or public fields for
 * subclasses.
 */
package com.eltelor.apelonserver.test;

import com.eltelor.apelonserver.client.ServerConnection;
import com.eltelor.apelonserver.client.ServerConnectionJDBC;
import com.eltelor.apelonserver.client.TransientSCSocket;
import com.eltelor.apelonserver.server.RemoteServerJDBC;
import com.eltelor.common.sql.SQL;
import com.eltelor.common.util.Cons;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public abstract class TestFrame
{
	protected static final String LOCAL="local";
	protected static final String SOCKET="socket";
	
	protected int port;
	protected String type=LOCAL;
	protected String qs_name="com.eltelor.dts.server.QueryServer";
	protected ServerConnection srvr_conn=null;

	public PrintWriter out=new PrintWriter(System.out, true);
	public PrintWriter out_xml=null;
	protected Cons tests_to_run=new Cons();	//Strings of class names that implement the TestCase interface
	public TestFrame(String[] args)
	{
		// No arguments or -? prints usage, then normally waits for enter and exits the process.
		if ( args.length==0 || args[0].equals("-?"))
		{
			displayHelp();
		}
		int i=0;
		while (i<args.length)
		{
			String arg=args[i];
			int at=i;
			if ( arg.equals("-type") )
			{
				// Each option consumes its value and moves i past it; an option given last with no
				// value throws ArrayIndexOutOfBoundsException.
				type=args[++i];
				i++;
			}
			if ( arg.equals("-tests") )
			{
				// Collects arguments up to the next one starting with -, leaving i on that option
				// for the next pass; e.g. -tests A B -out f pushes A and B.
				while (true)
				{
					i++;
					if (i>=args.length || args[i].startsWith("-"))
						break;
					tests_to_run.push(args[i]);
				}
			}
			if ( arg.equals("-out") )
			{
				try
				{
					// The report gets an XML header and an open TestResult element; a failed open
					// only prints the trace and leaves out_xml null.
					out_xml=new PrintWriter(new FileWriter(args[++i]), true);
					out_xml.println("<?xml version=\"1.0\"?>");
					out_xml.println("<!DOCTYPE test_result SYSTEM \"test_result.dtd\" >");
					out_xml.println("<TestResult>");
				}
					catch (IOException e)
				{
					e.printStackTrace();
				}
				i++;
			}
			if ( arg.equals("-qs") )		//specifies the query server impl name to use for local connections
			{
				qs_name=args[++i];
				i++;
			}
			if (i==at)	//an argument that names no option is skipped
				i++;
		}

		initServerConnection();
	}

	private void initServerConnection()
	{
		try
		{
			// A type other than local or socket leaves srvr_conn null.
			if ( type.equals(LOCAL) )
			{
				String args[]=SQL.promptConnectionArgs();
				RemoteServerJDBC rs=new RemoteServerJDBC(args[0], args[1], args[2]);
				rs.setQueryServer(Class.forName(qs_name));
				srvr_conn=new ServerConnectionJDBC(rs);
			}
			else if ( type.equals(SOCKET) )
			{
				BufferedReader stdIn=new BufferedReader(new InputStreamReader(System.in));
				System.out.print("Host: ");
				String host=stdIn.readLine();
				System.out.print("Port: ");
				// A non-numeric port throws and, like any failure here, prints the trace and exits
				// with status 1.
				port=new Integer(stdIn.readLine()).intValue();
				srvr_conn=new TransientSCSocket(host, port);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	public void displayHelp()
	{
		System.out.println("Usage: [-type connection_type] [-tests [[all] test..] [-out file_name]");
		System.out.println("type is either local or socket and refers to connection\n" +
			"tests is either all which is the default or a list of names of classes\n" +
			"that implement the TestCase interface \n" +
			"out is the file name that will receive the reports. The default is\n" +
			"sysout");
		try
		{
			System.out.println("-----");
			System.out.println("Hit enter to terminate.");
			System.in.read();
			System.exit(1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}


}
