package com.eltelor.common.log4j;

import org.apache.log4j.Category;

/**
 * The log4j categories that the server and its clients log through.
 */
public class Categories
{
	public static Category dataServer()
	{
		return Category.getInstance("dataServer");
	}

	public static Category dataClient()
	{
		return Category.getInstance("dataClient");
	}

	public static Category dataIo()
	{
		return Category.getInstance("dataIo");
	}
}
