/*
 * A NestingException built from a message and the exception that caused it.
 */
package com.eltelor.apelonserver.client;

import com.eltelor.common.NestingException;

public class EltelorException extends NestingException
{
	public EltelorException(String message, Exception cause)
	{
		super(message, cause);
	}
}
