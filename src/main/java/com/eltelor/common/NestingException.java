package com.eltelor.common;

import java.io.PrintWriter;

/**
 * An exception that carries the exception which caused it; cause() ends a chain with a
 * NullException instead of null.
 */
public class NestingException extends Exception
{
	public NestingException(String message)
	{
		super(message);
	}

	public NestingException(String message, Exception cause)
	{
		super(message, cause);
	}

	public Exception cause()
	{
		return (getCause() == null)? new NullException() : (Exception)getCause();
	}

	public String primaryMessage()
	{
		return getMessage();
	}

	/** Prints this exception's own stack trace, without its cause. */
	public void primaryPst(PrintWriter writer)
	{
		writer.println(this);
		StackTraceElement[] trace = getStackTrace();
		for (int i = 0; i < trace.length; i++)
			writer.println("\tat " + trace[i]);
	}
}
