/*
 * Times how long WorkerThread objects, each built with the count argument and its index, take from
 * the first start until all have been joined, and prints the elapsed milliseconds.
 */
package com.eltelor.apelonserver.util.socket;

public class MtSyncCost
{
	public static void main(String[] args)
	{
		try
		{
			if (args.length!=2)
			{
				// A wrong argument count prints usage, and parse errors are caught and printed.
				System.out.println("Usage java MtCounter <count> <numThreads>");
			}
			else
			{
				int count=Integer.parseInt(args[0]);
				int numThreads=Integer.parseInt(args[1]);
				
				WorkerThread[] worker=new WorkerThread[numThreads];
				for (int i=0; i<numThreads; i++)
				{
					worker[i]=new WorkerThread(count, i);
				}

				long start=System.currentTimeMillis();
				for (int i=0; i<numThreads;i++)
				{
					worker[i].start();
				}

				for (int i=0; i<numThreads;i++)
				{
					worker[i].join();
				}
				long end=System.currentTimeMillis();
				System.out.println("Execution time : " +(end-start));
			}
		}
		catch (Exception e)
		{
			System.err.println(e);
		}
	}
}
