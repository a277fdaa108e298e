/*
 * Checks LruCache eviction and ObjPooler's check-out and check-in rules through Pool. Pool records
 * every object it creates or shuts down, and the test can switch its validate answer.
 * checkOutLater starts a checkOut on another thread and waits 200 ms, so a test can assert the
 * caller is still blocked on a full pool before it frees a slot.
 */
package com.eltelor.apelonserver.util;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelor.apelonserver.util.cache.LruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(20)
class PoolAndCacheTest
{
	@Test
	void lruCacheEvictsTheLeastRecentlyUsed()
	{
		LruCache c = new LruCache(2);
		c.putItem("a", "A");
		c.putItem("b", "B");
		assertEquals("A", c.getItem("a"));
		// Capacity 2: reading a made b the least recently used, so adding c evicts b; reading a
		// again then makes d evict c.
		c.putItem("c", "C");
		assertNull(c.getItem("b"));
		assertEquals("A", c.getItem("a"));
		c.putItem("d", "D");
		assertNull(c.getItem("c"));
		assertEquals("A", c.getItem("a"));
		assertEquals("D", c.getItem("d"));
		// a key already cached keeps its value
		c.putItem("d", "other");
		assertEquals("D", c.getItem("d"));
		assertEquals(2, c.getSize());

		// A capacity of zero keeps nothing, so a read straight after a put returns null.
		LruCache none = new LruCache(0);
		none.putItem("a", "A");
		assertNull(none.getItem("a"));
	}

	static class Pool extends ObjPooler
	{
		List created = new ArrayList(), shut = new ArrayList();
		boolean valid = true;
		public Object create() { Object o = new Object(); created.add(o); return o; }
		public boolean validate(Object o) { return valid; }
		public void shutDown(Object o) { shut.add(o); }
		/**
		 * Sets the protected max_no_objs, the pool's limit on objects.
		 */
		public void setMaxPoolSize(int m) { max_no_objs = m; }
	}

	static CompletableFuture checkOutLater(Pool p) throws Exception
	{
		CompletableFuture waiter = CompletableFuture.supplyAsync(() -> {
			try { return p.checkOut(); } catch (Exception e) { throw new RuntimeException(e); }
		});
		// The pause gives the async task time to reach checkOut and block.
		Thread.sleep(200);
		return waiter;
	}

	@Test
	void checkOutWaitsForCheckInAndReuses() throws Exception
	{
		Pool p = new Pool();
		p.setMaxPoolSize(1);
		Object first = p.checkOut();
		CompletableFuture waiter = checkOutLater(p);
		assertFalse(waiter.isDone());
		p.checkIn(first);
		// The waiting caller receives the very object checked in, and only one object was ever
		// created.
		assertSame(first, waiter.get(5, TimeUnit.SECONDS));
		assertEquals(1, p.created.size());
		assertEquals(1, p.getActiveObjectsCount());
	}

	@Test
	void invalidAndRemovedObjectsAreShutDownAndReplaced() throws Exception
	{
		Pool p = new Pool();
		p.setMaxPoolSize(1);
		Object first = p.checkOut();
		p.checkIn(first);
		p.valid = false;
		// With validate false, the checked-in object is refused at checkOut, shut down and
		// replaced by a new one.
		Object second = p.checkOut();
		assertNotSame(first, second);
		assertEquals(List.of(first), p.shut);
		// a caller waiting on the full pool gets a new object in the slot that remove frees
		CompletableFuture waiter = checkOutLater(p);
		assertFalse(waiter.isDone());
		p.remove(second);
		assertNotSame(second, waiter.get(5, TimeUnit.SECONDS));
		// Three objects were created (first, second and the one the waiter got), and two were shut
		// down (first, then second on remove).
		assertEquals(3, p.created.size());
		assertEquals(1, p.getActiveObjectsCount());
		assertEquals(2, p.shut.size());
	}
}
