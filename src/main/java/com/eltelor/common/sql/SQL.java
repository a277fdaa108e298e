package com.eltelor.common.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SQL
{
	/** Asks on the console for a JDBC URL, user and password, and returns them in that order. */
	public static String[] promptConnectionArgs() throws IOException
	{
		BufferedReader stdIn = new BufferedReader(new InputStreamReader(System.in));
		String[] args = new String[3];
		System.out.print("JDBC URL: ");
		args[0] = stdIn.readLine();
		System.out.print("User: ");
		args[1] = stdIn.readLine();
		System.out.print("Password: ");
		args[2] = stdIn.readLine();
		return args;
	}
}
