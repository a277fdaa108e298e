package com.eltelor.apelonserver.util;

import com.eltelor.apelonserver.server.Timer;
import com.eltelor.common.log4j.Categories;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Pool of reusable objects; each object is stored as its own key in in_use or avail and moves
 * between them on checkOut and checkIn.
 */
public abstract class ObjPooler
{
	protected int max_no_objs=0;
	private HashMap in_use=new HashMap();
	private HashMap avail=new HashMap();
	
	//timer for blocking time
	private Timer stw=new Timer();
	/**
	 * Sum of Timer readings spent blocked in checkOut, shared by every pool.
	 */
	public static long time_waiting=0;
		
	/**
	 *  Create a object of the pool's object type
	 */
	public abstract Object create() throws Exception;
	public abstract boolean validate(Object o);
	public abstract void shutDown(Object o);
	public abstract void setMaxPoolSize(int m);

	
	public int getActiveObjectsCount()
	{
		return in_use.size();
	}	
	
	/**
	 * Moves the object to avail and wakes one caller waiting in checkOut; null is ignored.
	 */
	public synchronized void checkIn(Object o)
	{
		if (o!=null)
		{
			in_use.remove(o);
			avail.put(o,o);
			notify();
		}
	}


	/**
	 * Drops the object from whichever map holds it and shuts it down; the == test matches only
	 * that exact instance. Wakes one caller waiting in checkOut, since a slot is free again.
	 */
	protected synchronized void remove(Object o)
	{
		if (o==null)
			return;
			
		if (avail.containsKey(o))
		{
			Iterator itavail=avail.keySet().iterator();
			while (itavail.hasNext())
			{
				if (itavail.next()==o)
				{
					Categories.dataServer().info("###### Removing "+o+" from available list ");
					itavail.remove();
					shutDown(o);
				}
			}		
		}
		else if (in_use.containsKey(o))
		{
			Iterator itinuse=in_use.keySet().iterator();
			while (itinuse.hasNext())
			{
				if (itinuse.next()==o)
				{
					Categories.dataServer().info("###### Removing "+o+" from in_use list ");
					itinuse.remove();
					shutDown(o);
				}
			}		
		}
		notify();
	}
	

	/**
	 * Reuses a valid available object, else creates one while under max_no_objs, else blocks until
	 * a checkIn or remove and starts over.
	 */
	public synchronized Object checkOut() throws Exception
	{
		Object tmp;

		if ( avail.size()>0 )
		{
			Iterator itavail=avail.keySet().iterator();
			while (itavail.hasNext())
			{
				tmp=itavail.next();
				// Objects failing validate are shut down and discarded, so this loop may empty
				// avail.
				if (validate(tmp))
				{
					itavail.remove();
					in_use.put(tmp,tmp);
					Categories.dataServer().debug("Reusing query server "+tmp+"[ qs in_use = "+in_use.size()+" ], [ qs avail = "+avail.size()+"]");
					return tmp;
				}
				else	//underlying connection is broken
				{
					Categories.dataServer().debug("Removing closed query server ["+tmp+"]");
					itavail.remove();
					shutDown(tmp);
				}
			}	
		}
		
		// Only in-use objects count against the limit; with max_no_objs at 0 nothing is created
		// and callers wait for checkIn.
		if ( in_use.size()<max_no_objs ) 
		{
			tmp=create();
			in_use.put(tmp,tmp);		
			Categories.dataServer().debug("Creating new query server "+tmp+"[ qs in_use = "+in_use.size()+" ], [ qs avail = "+avail.size()+"]");
			return tmp;
		}
			
		while (avail.size() == 0 && in_use.size() >= max_no_objs)
		{
			Categories.dataServer().debug("All query server busy. Will wait till next one is available..");
			
			stw.start();
			wait();
			stw.stop();
			synchronized(ObjPooler.class)
			{
				time_waiting += stw.read();
			}
		}
		// Starting over re-validates, since the object just checked in may fail validate, or
		// creates one in the slot a remove freed.
		return (checkOut());
	}

	public synchronized void shutDown()
	{
		System.out.println("shutting down all the dbs");
		Categories.dataServer().info("shutting down all the dbs");
		for (Iterator itavail=avail.keySet().iterator() ; itavail.hasNext() ;) 
		{
			Categories.dataServer().info("shutting down a db server");
			System.out.println("shutting down a db server");
			shutDown( itavail.next() );
		}
		for (Iterator itinuse=in_use.keySet().iterator() ; itinuse.hasNext() ;) 
		{
			Categories.dataServer().info("shutting down a db server");
			System.out.println("shuting down a db server");
			shutDown( itinuse.next() );
		}
		
	}
}
