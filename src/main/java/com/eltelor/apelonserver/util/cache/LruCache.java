package com.eltelor.apelonserver.util.cache;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Fixed-size cache: the hashtable finds items, and a doubly linked list orders them with the most
 * recently used at top.
 */
public class LruCache
{
	private Hashtable cache_items=new Hashtable();  //map caches item (keys and vals)
	private int size=0;								//size of the cache
	private int count=0;							//current number of items in cache

	//priority order lru queue and its bounds
	private LruItem top=null;			 
	private LruItem bot=null;

	public synchronized void flush()
	{
		cache_items.clear();
		count=0; top=null; bot=null;
	}
	public LruCache(int size) { this.size=size; }
	public synchronized void putItem(Object key, Object item)
	{
		if (size>0)				//size 0 indicates there is no cache
		{
			// An existing key keeps its old value and position; putting it again does not refresh
			// it.
			if ( cache_items.get(key)==null )
			{
				LruItem i=new LruItem(key, item);
				cache(i);
				cache_items.put(key, i);	//associate the items with their key
			}
		}
	}


	public synchronized Object getItem(Object key)
	{
		Object ret_val=null;
		LruItem i=(LruItem)cache_items.get(key);
		if (i!=null)
		{
			remove(i);		//unlink from the lru queue
			pushTop(i);		//move to lru top so it can be referenced again sometime soon
			ret_val=i.item();
		}
		return ret_val;
	}

	//unlink item from the lru queue
	private void remove(LruItem i)
	{
		LruItem prev=i.prev;
		LruItem next=i.next;
	
		if (prev!=null)
			prev.next=next;
		else 							//i is at the top of the queue
			top=next;
		if (next!=null)
			next.prev=i.prev;
		else
			bot=prev;
		i.prev=null;		//remove next really not necessary since the references will be out anyways
	}

	//put a cache item on the top of the lru queue
	private void pushTop(LruItem i)
	{
		if ( top==null )		//top and bottom point to the same thing
			top=i;
		else					//lru queue not empty
		{
			top.prev=i;
			i.next=top;
			top=i;
		}
		if (bot==null)					//bump the bot marker if needed
			bot=top;
	}
	
	/**
	 * Evicts the least recently used item from both the list and the table.
	 */
	private void popBottom()
	{
		if (bot!=null)
		{
			LruItem next=bot.prev;
			LruItem toremove=bot;
			bot=next;
			if (bot!=null)
				bot.next=null;	//just to make sure there is no garbage in there
			else				//the queue held a single item
				top=null;
			toremove.prev=null;

			cache_items.remove(toremove.key());
		}
	}

	private void cache(LruItem i)
	{
		// count stops at size; once full, each insert evicts first, e.g. size 2 holding A and B,
		// with A read last, evicts B when C is put.
		if (count<size)
		{
			pushTop(i);
			count++;
		}
		else						//the queue is of size count
		{
			popBottom();
			pushTop(i);
		}
	}

	/**
	 * Order follows the hashtable, not recency.
	 */
	public synchronized Object[] elements()
	{
		Object[] objs=new Object[cache_items.size()];
		Enumeration e=cache_items.elements();
		int counter=0;
		while (e.hasMoreElements())
			objs[counter++]=((LruItem)e.nextElement()).item();
		return objs;	
	}

	public synchronized int getSize()
	{
		return cache_items.size();
	}
}
