/*
 * FIFO queue whose dequeue blocks until an element arrives, with two ways to stop. close discards
 * pending elements and wakes every waiter, while enqueueLast marks the final element so the queue
 * closes itself once that element is taken. Time spent blocked is added to the static
 * BOQ_time_in_wait.
 */
package com.eltelor.apelonserver.util.socket;

import com.eltelor.apelonserver.server.Timer;
import com.eltelor.common.log4j.Categories;
import com.eltelor.common.util.LinkedList;

/**
 * A simple blocking object queue.
 */
/*
*Modified to incoporate time measurements
*/
public class BlockingObjectQueue
{
	private LinkedList elements = new LinkedList();
	private boolean nomore = false;
	private boolean closed = false;

	//timer for blocking time
	private Timer stw=new Timer();
	public static int BOQ_time_in_wait=0;
	private int cnt=0;	

	public int size()
	{
		return elements.size();
	}

	public final synchronized void enqueue(Object element) throws Closed
	{
		if (closed || nomore)
			throw new Closed(this);
		elements.addLast(element);
		notify();
	}

	public final synchronized void enqueueLast(Object element) throws Closed
	{
		enqueue(element);
		nomore = true;
	}

	public synchronized final Object dequeue() throws InterruptedException, Closed
	{
		Object element;
		if (closed)
			throw new Closed(this);
		try
		{
			while (true)
			{
				if (elements.size()>0)
				{
					element = elements.removeFirst();
					// Taking the last element after enqueueLast closes the queue, so later dequeue
					// calls throw Closed.
					if (elements.size() == 0 && nomore)
						close();
					break;
				}
				else
				{
					stw.start();
					wait();
					stw.stop();
					BOQ_time_in_wait += stw.read();
				}
				if (closed)
					throw new Closed(this);
			}
			return element;
		}
		catch (Exception e)
		{
			// A Closed thrown inside the loop after close wakes this thread, or an interrupt, ends
			// here as null; only the check before the try reaches the caller.
			return null;
		}
	}

	public final boolean is_empty()
	{
		return elements.size() <= 0;
	}

	public synchronized void close()
	{
		closed = true;
		elements = new LinkedList();
		Categories.dataServer().info("notifying everyone watch out");
		notifyAll();
	}

	public static class Closed extends RuntimeException
	{
		private Closed(BlockingObjectQueue q)
		{
			super("Object Queue closed");
		}
	}
}
