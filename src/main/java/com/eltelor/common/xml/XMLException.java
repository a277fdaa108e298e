/*
 * A NestingException for XML and server-communication failures, with or without a cause.
 */
package com.eltelor.common.xml;

import com.eltelor.common.NestingException;

public class XMLException extends NestingException
{
	public XMLException(String message)
	{
		super(message);
	}

	public XMLException(String message, Exception cause)
	{
		super(message, cause);
	}
}
