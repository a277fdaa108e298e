/*
 * Writes log, trace and debug messages to three PrintWriters that start on standard output with
 * autoflush, and each category prints only while its enabled flag is set, all flags starting off.
 * Log and trace lines get a space and the current date appended, the log and trace writers can be
 * pointed at files, and close shuts only the log writer.
 */
package com.eltelor.apelonserver.admin;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class ReporterImpl implements Reporter
{
	private PrintWriter log_out = new PrintWriter(System.out, true);
	private PrintWriter trace_out = new PrintWriter(System.out, true);
	private PrintWriter debug_out = new PrintWriter(System.out, true);
	private boolean debug_enabled = false;
	private boolean log_enabled = false;
	private boolean trace_enabled = false;

	public ReporterImpl()
	{
	}

	public void log(Exception e)
	{
		if (log_enabled == true)
		{
			StringBuffer buf = new StringBuffer( e.getClass().getName());
			buf.append(" ");
			buf.append(e.getMessage());
			buf.append(" ");
			buf.append(new Date().toString());
			log_out.println(buf.toString());
		}
	}

	public void log(String s)
	{
		if (log_enabled == true)
		{
			// String.valueOf turns a null message into the text "null" instead of throwing.
			StringBuffer buf = new StringBuffer(String.valueOf(s));
			buf.append(" ");
			buf.append(new Date().toString());
			log_out.println(buf.toString());
		}
	}

	public void trace(String s)
	{
		if (trace_enabled == true)
		{
			StringBuffer buf = new StringBuffer(String.valueOf(s));
			buf.append(" ");
			buf.append(new Date().toString());
			trace_out.println(buf.toString());
		}
	}

	public void debug(String s)
	{
		if (debug_enabled == true)
		{
			debug_out.println(s);
			// While debug_out is still on standard output, each debug message appears there twice.
			System.out.println(s );
		}
	}

	public void setLogFile(String s)
	{
		System.out.println( "setting log file to " + s );
		try
		{
			// If opening the file fails, the stack trace is printed and the previous writer stays
			// in use.
			log_out = new PrintWriter( new FileOutputStream( s ), true);
		}
		catch(Exception ee ) { ee.printStackTrace();}
	}

	public void setLogEnabled(boolean b )
	{
		log_enabled = b;
	}

	public void setTraceFile(String s)
	{
		try
		{
			this.trace_out = new PrintWriter( new FileOutputStream(s), true );
		}catch(Exception e){ e.printStackTrace();}
	}

	public void setDebugEnabled(boolean b)
	{
		this.debug_enabled = b;
	}

	public void setTraceEnabled(boolean b)
	{
		this.trace_enabled = b;
	}

	public void close()
	{
		if (debug_enabled == true )
		{
		}
		if (log_enabled == true )
		{
			System.out.println( "closing lof file!!!!!!!!!!!!!!" );
			// The log writer is closed only when logging is enabled; the trace and debug writers
			// stay open.
			log_out.close();
		}
	}


}
