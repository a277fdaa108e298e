package com.eltelor.apelonserver.util.socket;

import com.eltelor.common.log4j.Categories;

import java.util.ArrayList;

/* This ManagedThreadPool controls a pool of threads.
*/
public class ManagedThreadPool
{
	//default controls
	public static int MAX_THREADS=1000;
	/**
	 * Milliseconds between monitor passes that trim idle threads.
	 */
	public static int MONITOR_SLEEP=1000;
	/**
	 * Threads opened at start and added per growth step; idle threads beyond MAX_FREE_THREADS are
	 * terminated by the monitor.
	 */
	public static int MIN_FREE_THREADS=30;
	public static int MAX_FREE_THREADS=60;
	
	//data
	protected ArrayList pool;
	protected MonitorRunnable monitor;
	
	//threads
	protected int max=MAX_THREADS;
	protected int min_free=MIN_FREE_THREADS;
	protected int max_free=MAX_FREE_THREADS;
	/**
	 * curr counts threads owned, curr_active those running a task; idle workers are the entries of
	 * pool.
	 */
	protected int curr=0;
	protected int curr_active=0;
	protected boolean close_pool=false;
	
	public ManagedThreadPool()
	{
		super();
		min_free=MIN_FREE_THREADS;
	}
	
	public int currentThreadCount()
	{
		return curr;
	}
	
	public int activeCount()
	{
		return curr_active;
	}
	
	/**
	 * Must run before execute, which rejects calls while curr is 0.
	 */
	public synchronized void start()
	{
		//open all the appropriate number of threads
		openThreads(min_free);
		
		//create a monitor so that we can keep our threads active
		monitor=new MonitorRunnable(this);
		
	}
	
	public void setMaxThreads(int max)
	{
		this.max=max;
	}
	
	public int getMaxThreads()
	{
		return max;
	}
	
	public void setMinFreeThreads(int min_free)
	{
		this.min_free=min_free;
	}
	
	public int getMinFreeThreads()
	{
		return min_free;
	}
	
	public void setMaxFreeThreads(int max_free)
	{
		this.max_free=max_free;
	}
	
	public int getMaxFreeThreads()
	{
		return max_free;
	}
	
	//Assume we are working with a single queue like in the AWT Event loop
	public void execute(Runnable r)
	{
		ControlRunnable worker;
		if (null==r)
			throw new NullPointerException();
		// Checked before taking the lock, again under it, and again after any wait below.
		if (0==curr || close_pool)
			throw new IllegalStateException();
		synchronized(this)
		{
			if (0==curr || close_pool)
				throw new IllegalStateException();
			/* Wait for an available ControlRunnable.
			 * If necessaryGet its worker thread set, increase the number of
			 * active worker threads and get the newest ControlRunnable
			 * which should be availabl now */
			if ( curr_active==curr )
			{
				// At max, blocks until returnController, notifyThreadEnd or shutdown notifies.
				if ( curr>=max )
				{
					/* allready at max of threads
					 */
					do
					{
						try {wait();}
						catch(InterruptedException e)
						{
							//this is not something we can recover from
							Categories.dataServer().debug("ManagedThreadPool.execute: Unexpected exception", e);
						}
					}
					while( curr_active==curr&& 0 != curr&&!close_pool);	//not abel to perform the available thread
					//if thread count is zero or the pool is closed then throw Illegal State
					if (0==curr||close_pool)
						throw new IllegalStateException();
				}
				else
				{
					// Grows by min_free threads, capped at max by openThreads; e.g. curr 30 and
					// min_free 30 opens 30 more, reaching 60.
					openThreads(curr+min_free);
				}
			}
			// Takes the idle worker at the end of the list, the one returned most recently.
			worker=(ControlRunnable)pool.get(pool.size()-1);
			pool.remove(pool.size()-1);

			/* Now we have a runable worker thread. Indicate that it will be used*/
			curr_active++;
		}
		
		/* Ask the worker to execute the desired runnable...*/
		worker.execute(r);
	}
	
	/**
	 * Only idle workers are terminated here; busy ones are terminated by returnController once
	 * their task ends, because close_pool is set.
	 */
	public synchronized void shutdown()
	{

		/* pool is alreay closed */
		if ( close_pool )
			return;
		close_pool=true;
		
		monitor.terminate();
		monitor=null;
		
		/* Terminate all free controllers */
		for( int i=0; i<curr-curr_active; i++)
		{
			try
			{
				((ControlRunnable)pool.get(i)).terminate();
			}
			catch(Throwable t)
			{
				log("Ignored exception while shutting down thread pool ");
			}
		}
		curr=0;
		curr_active=0;

		pool=null;
		notifyAll();
	}
	
	/**
	 * Called by the monitor every MONITOR_SLEEP; e.g. 80 idle with max_free 60 terminates 20 from
	 * the end of the list.
	 */
	protected synchronized void checkSpareControllers()
	{
		log("Harvesting spare threads");
		if ( close_pool )
			return;
		if ( (curr-curr_active)>max_free)
		{
			int toFree=curr-curr_active-max_free;
			for (int i=0, freeIndex=this.pool.size()-1; i<toFree; i++)
			{
				ControlRunnable r=(ControlRunnable)this.pool.get(this.pool.size()-1);
				this.pool.remove(freeIndex--);
				r.terminate();
				curr--;
			}
		}
	}
	
	/**
	 * Called by a worker after its task; after shutdown the worker is terminated instead of
	 * rejoining the list.
	 */
	protected synchronized void returnController(ControlRunnable r)
	{
		//what do we do after we recieve a single return
		if (0==curr||close_pool)
		{
			r.terminate();	//shut down the controller later
			return;
		}
		curr_active--;
		pool.add(r);
		notify();
	}

	/**
	 * A worker whose task threw leaves for good, so both counts drop, and a new idle worker takes
	 * its place unless the pool is shut down.
	 */
	protected synchronized void notifyThreadEnd(ControlRunnable r)
	{
		this.curr_active--;
		this.curr--;
		if (!close_pool)
			openThreads(curr+1);
		
		notify();
	}
	
	//protected by poolThread lock
	protected void openThreads(int totalThreads)
	{
		log("expanding thread pool!!!!!!!! "+totalThreads);
		if ( totalThreads>max )
			totalThreads=max;
		
		// A fresh list is made whenever no threads exist, including after shutdown set pool to
		// null.
		if ( 0==this.curr)
			this.pool=new ArrayList(totalThreads);
			
		for ( int i= this.curr; i<totalThreads; i++)
		{
			pool.add(new ControlRunnable(this));
		}
		this.curr=totalThreads;
	}
	
	void log(String s)
	{
		Categories.dataServer().debug(s);
	}
	
	//It should be controlled by the thread pool as should the monitor
	class ControlRunnable implements Runnable
	{
		ManagedThreadPool pool;
		Thread t;
		Runnable worker=null;
		boolean shouldTerminate=false;
		boolean shouldRun=false;
		
		ControlRunnable(ManagedThreadPool p)
		{
			this.pool=p;
			t=new Thread(this);
			t.start();
		}
		
		/**
		 * Waits for execute or terminate, runs the task, then hands itself back to the pool.
		 */
		public void run()
		{
			while(true)
			{
				// wait for work
				try
				{
					synchronized(this)
					{
						if ( !shouldRun && !shouldTerminate )
						{
							// A single wait with no loop; a wake without work finds neither flag
							// set below and loops again.
							wait();
						}
					}
					if ( null==worker )
					{
						pool.log("No Currently no worker ???");
					}
					
					if (shouldTerminate)
					{
						pool.log("This was told to terminate");
						break;
					}
					
					try
					{
						if ( shouldRun )
							{
							worker.run();
							pool.log("Okay I'm going to run");
							}
					}
					catch (Throwable t2)
					{
						pool.log("Caught exception executing "+worker.toString()+" terminating thread");
						shouldTerminate=true;
						shouldRun=false;
						// The thread ends after a failing task; with shouldRun cleared, the
						// finally block does not return it to the pool.
						pool.notifyThreadEnd(this);
					}
					finally
					{
						// get under cover... I am not responsible
						// the thread should have died !!!
						
						if ( shouldRun )
						{
							shouldRun=false;
							pool.returnController(this);
						}
					}
					if(shouldTerminate)
						break;
				}
				catch(InterruptedException e)
				{
					pool.log("Unexpected exception "+e.getMessage());
					
				}
			}
		}
		
		public synchronized void execute(Runnable r)
		{
			if (null==r)
				throw new NullPointerException("No Runnable");
			worker=r;
			shouldRun=true;
			notify();
		}
		
		public synchronized void terminate()
		{
			shouldTerminate=true;
			notify();
		}
		
	}
	
	class MonitorRunnable implements Runnable
	{
	ManagedThreadPool p;
	Thread t;
	boolean shouldTerminate=false;
	MonitorRunnable(ManagedThreadPool p)
	{
		this.p=p;
		(t=new Thread(this)).start();
	}
	
	public void run()
	{
	while(true)
	{
		try
		{
			synchronized(this)
			{
				// Wakes early only when terminate notifies.
				wait(MONITOR_SLEEP);
			}
			if ( shouldTerminate )
				break;
			p.checkSpareControllers();
		}
		catch(Throwable t2)
		{
			p.log("Unexpected exception");
		}
		}
	}
	
	public synchronized void terminate()
	{
		shouldTerminate=true;
		notify();
	}
	}
	
}
