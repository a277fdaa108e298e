/*
 * Times count calls of either an unsynchronized instance increment, when the second argument is t,
 * or a static synchronized increment, and prints the elapsed milliseconds.
 */
package com.eltelor.apelonserver.util.socket;

public class SyncCost
{
	public boolean b=false;
	private long counter;
	private static long sharedCounter;

	public SyncCost(boolean b)
	{
		this.b=b;
	}

	public static void main(String[] args)
	{
		// Missing arguments or a non-numeric count throw out of main uncaught.
		int count=Integer.parseInt(args[0]);

		SyncCost sc;
		if (args[1].equals("t"))
			sc=new SyncCost(true);
		else
			sc=new SyncCost(false);

		long start=System.currentTimeMillis();

		for (int i=0; i<count; i++)
		{
			if (sc.b)
				sc.bumpCounter();
			else
			{
				bumpSharedCounter();
			}
		}
		long end=System.currentTimeMillis();
		System.out.println("Runtime: " + (end-start));
	}

	public void bumpCounter()
	{
		counter++;
	}
	
	public static synchronized void bumpSharedCounter()
	{
		sharedCounter++;
	}
}
