package com.eltelor.common;

/**
 * Stands for the missing cause at the end of a NestingException chain.
 */
public class NullException extends Exception
{
	public NullException()
	{
		super();
	}
}
