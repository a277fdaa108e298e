package com.eltelor.apelonserver.util.socket;

/**
 * A pool of <code>Worker</code>s used to execute <code>Runnable</code>
 * tasks.
 * @see Runnable
 */
public class ThreadPool extends java.lang.ThreadGroup
{
    /**
     * Task queue shared by all workers; closing it ends every worker blocked in dequeue.
     */
    private final BlockingObjectQueue pool = new BlockingObjectQueue();
    private int  maximum_size;
    private int current_size;
    private boolean closed = false;
    private static  int group_number = 0;
    private static int thread_id = 0;
    private int queue_cnt_wait=0;

    public ThreadPool(int pool_size, int max_pool_size)
    {
		super("ThreadPool" + group_number++);
		if (max_pool_size > 0)
			this.maximum_size = max_pool_size;
		else
			this.maximum_size = Integer.MAX_VALUE;
		// Starts min(pool_size, max) workers; a max_pool_size of 0 or less means no upper limit.
		current_size = Math.min(pool_size, maximum_size);
	
		int size_iterator = 0;
		while (size_iterator++ < current_size)
			(new Worker(this)).start();
    }

    public ThreadPool()
    {
		super("ThreadPool" + group_number++);
		// With maximum_size 0, execute never starts a worker, so queued tasks are not run.
		maximum_size=0;	//turns off threads in the tp
    }

    /**
     * Dispatches a <code>Runnable</code> task to be executed by
     * this <code>ThreadPool</code>'s first available <code>Worker</code>.
     * The method will create more threads (workers) if there is no avilable
     * thread and if there are enough (maximum size was not reached yet).
     * @param target the <code>Runnable</code> task to be executed
     */
    public synchronized void execute(Runnable target) throws Closed
    {
		if (closed)
		{
			throw new Closed(this);
		}
		// * important... if the task queue is growing and we are under the
		// * maximum number of threads (workers) then we should allocate a
		// * new worker.
		if (current_size < maximum_size)
		{ 
			// queue_cnt_wait counts workers blocked in dequeue; a new worker starts only when none
			// is waiting for a task.
			synchronized(pool) 
			{ 
				if (queue_cnt_wait==0)
				{
					current_size++;
					(new Worker(this)).start(); 
				}
			}
		}

		pool.enqueue(target);
    }

    /**
     * Stops the execution of this <code>ThreadPool</code>'s
     * <code>Worker</code> threads.
     */
    public synchronized void close()
    {
		closed = true;
		// Waiting workers wake, see closed and return; a running task is not interrupted.
		pool.close();
    }

    /**
     * Returns the number of <code>Runnable</code>s waiting in the queue
     * @return number of <code>Runnable</code>s waiting for dispatch to
     * an available <code>Worker</code>.
     */
    public int waitingWorkCount()
    {
    return pool.size();
    }
    
    public static class Closed extends RuntimeException
    {
    	Closed(ThreadPool pool)
    	{
    		super("Sorry folks, the Pool is closed");
    	}
    }

   private static class Worker extends java.lang.Thread
	{
	private final ThreadPool owner;

	public Worker(ThreadPool pool)
	{
		super(pool, "my-thread " + thread_id++);
		this.owner = pool;
		System.out.println("new worker");
	}

	/**
	 * A Worker thread grabs a <code>Runnable</code> pending task from its
	 * <code>ThreadPool</code> and executes it by invoking  the
	 * <code>Runnable</code>'s <code>run()<code> method.
	 * @see Runnable#run()
	 */
	public void run()
	{
		for ( ; ; )
		{
			try
			{
				if (owner.closed)
				{
					//the thread pool is closed.  We've to die
					return;
				}
				else
					{
					synchronized(owner.pool)
					{
						owner.queue_cnt_wait++;
					}
					// Returns null if the queue closes during the wait; the loop then sees
					// owner.closed and exits.
					Runnable r = (Runnable) owner.pool.dequeue();
					synchronized(owner.pool)
					{
						owner.queue_cnt_wait--;
					}

					if (r != null)
					{
						// a task that throws does not end its worker
						try
						{
							r.run();
						}
						catch (RuntimeException x)
						{
							x.printStackTrace();
						}
						}
						else
						System.out.println("method returned with null");
				}
			}
			catch (BlockingObjectQueue.Closed x)
			{
				//the object queue was closed
				System.out.println("okay blocking queue closed");
				return;
			}
			catch ( InterruptedException e )
			{
				return;
			}
        }

	}
  }

   /**
    * Demo: sends 500 short tasks, one about every millisecond, to a pool of 1 to 20 threads, then
    * closes it on enter.
    */
   public static class Test
    {
	private static ThreadPool pool = new ThreadPool(1, 20);
	public static void main(String []args)
	{
		Test t = new Test();
		for (int cnt = 0; cnt < 500; cnt++)
		{
			t.send("foo -- "+cnt);
			try {Thread.currentThread().sleep(1);}
			catch (InterruptedException x){}
		}

		try {System.in.read(); pool.close(); System.in.read();}
		catch (Exception x){x.printStackTrace();}

		try {System.in.read();}
		catch (Exception x){x.printStackTrace();}

	}

	private void send(String str)
	{
		final String s = str;
		try
		{
			pool.execute(new Runnable()
						 {public void run()
						  {System.out.println("Starting " +s );
						   try {Thread.currentThread().sleep(1);}
						   catch (InterruptedException x){}
						   System.out.println("Stopping " +s); }});

		}  catch (Exception e){}
	}

   }



}
