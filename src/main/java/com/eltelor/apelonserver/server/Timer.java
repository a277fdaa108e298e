package com.eltelor.apelonserver.server;

/**
 * A stopwatch: read gives the milliseconds between the last start and stop.
 */
public class Timer
{
	private long start = 0;
	private long stop = 0;

	public void start()
	{
		start = System.currentTimeMillis();
	}

	public void stop()
	{
		stop = System.currentTimeMillis();
	}

	public long read()
	{
		return stop - start;
	}
}
