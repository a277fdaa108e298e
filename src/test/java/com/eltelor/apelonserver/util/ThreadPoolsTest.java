/*
 * Exercises ThreadPool, BlockingObjectQueue and ManagedThreadPool with tasks that wait on one
 * shared latch. While every task is parked, the test reads the pool's busy-thread and queued-work
 * counts, then releases all the tasks together. await polls a condition every 10 ms for up to 200
 * tries, about two seconds, and fails if it is still false. Throwing tasks are mixed in to show
 * that workers keep serving.
 */
package com.eltelor.apelonserver.util;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelor.apelonserver.util.socket.BlockingObjectQueue;
import com.eltelor.apelonserver.util.socket.ManagedThreadPool;
import com.eltelor.apelonserver.util.socket.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class ThreadPoolsTest
{
	static void await(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(done.getAsBoolean());
	}

	/**
	 * An interrupt is swallowed, so the task still counts itself as run.
	 */
	static Runnable blocked(CountDownLatch release, AtomicInteger ran)
	{
		return () -> {
			try { release.await(); } catch (InterruptedException e) {}
			ran.incrementAndGet();
		};
	}

	@Test
	void threadPoolGrowsToItsMaximumAndRefusesWorkOnceClosed() throws Exception
	{
		// Five blocking tasks 50 ms apart: the pool grows to three workers and the last two tasks
		// wait in its queue.
		ThreadPool tp = new ThreadPool(1, 3);
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger ran = new AtomicInteger();
		for (int i = 0; i < 5; i++)
		{
			tp.execute(blocked(release, ran));
			Thread.sleep(50);
		}
		assertEquals(3, tp.activeCount());
		assertEquals(2, tp.waitingWorkCount());
		release.countDown();
		await(() -> ran.get() == 5);
		// a task that throws leaves its worker serving the queue
		for (int i = 0; i < 5; i++)
			tp.execute(() -> { throw new IllegalStateException("task fails"); });
		// This counting task still runs after five throwing tasks, so the workers outlived their
		// failures.
		tp.execute(ran::incrementAndGet);
		await(() -> ran.get() == 6);
		tp.close();
		assertThrows(ThreadPool.Closed.class, () -> tp.execute(() -> {}));
		// After close the workers finish and the active count falls to zero.
		await(() -> tp.activeCount() == 0);
	}

	@Test
	void blockingQueueHandsOutInOrderAndClosesAfterTheLast() throws Exception
	{
		BlockingObjectQueue q = new BlockingObjectQueue();
		// The consumer starts before anything is queued, so each dequeue blocks until an enqueue
		// arrives; items come out in the order they went in.
		CompletableFuture taken = CompletableFuture.supplyAsync(() -> {
			List got = new ArrayList();
			try
			{
				for (int i = 0; i < 3; i++)
					got.add(q.dequeue());
			}
			catch (InterruptedException e) {}
			return got;
		});
		Thread.sleep(100);
		q.enqueue("a");
		q.enqueue("b");
		q.enqueue("c");
		assertEquals(List.of("a", "b", "c"), taken.get(5, TimeUnit.SECONDS));

		q.enqueue("d");
		// enqueueLast adds e and closes the queue to later enqueues; items already queued can
		// still be taken, and a dequeue on the empty closed queue throws Closed instead of
		// blocking.
		q.enqueueLast("e");
		assertThrows(BlockingObjectQueue.Closed.class, () -> q.enqueue("f"));
		assertEquals("d", q.dequeue());
		assertEquals("e", q.dequeue());
		assertThrows(BlockingObjectQueue.Closed.class, () -> q.dequeue());
	}

	@Test
	void managedPoolGrowsByMinFreeUpToMaxAndTrimsIdleThreads() throws Exception
	{
		int sleep = ManagedThreadPool.MONITOR_SLEEP;
		// MONITOR_SLEEP is a shared static, shortened so trimming happens within await's window
		// and restored in finally for other tests.
		ManagedThreadPool.MONITOR_SLEEP = 50;
		ManagedThreadPool mp = new ManagedThreadPool();
		mp.setMinFreeThreads(2);
		mp.setMaxThreads(4);
		mp.setMaxFreeThreads(1);
		try
		{
			assertThrows(IllegalStateException.class, () -> mp.execute(() -> {}));
			mp.start();
			// start creates the two free threads that setMinFreeThreads asks for.
			assertEquals(2, mp.currentThreadCount());
			CountDownLatch release = new CountDownLatch(1);
			AtomicInteger ran = new AtomicInteger();
			for (int i = 0; i < 3; i++)
				mp.execute(blocked(release, ran));
			// Three busy threads plus two free ones would need five, so growth stops at the
			// maximum of four.
			assertEquals(4, mp.currentThreadCount());
			assertEquals(3, mp.activeCount());
			// The fourth task takes the last thread, so the fifth execute below blocks until the
			// latch lets a thread free.
			mp.execute(blocked(release, ran));
			// at max, a fifth task waits for a free thread
			CompletableFuture fifth = CompletableFuture.runAsync(() -> mp.execute(blocked(release, ran)));
			Thread.sleep(200);
			assertFalse(fifth.isDone());
			release.countDown();
			fifth.get(5, TimeUnit.SECONDS);
			await(() -> ran.get() == 5 && mp.activeCount() == 0);
			// Once all are idle, the monitor trims threads down to one, the maxFreeThreads limit.
			await(() -> mp.currentThreadCount() == 1);

			// a worker whose task throws is replaced, so the pool does not run dry
			for (int i = 0; i < 3; i++)
			{
				mp.execute(() -> { throw new IllegalStateException("task fails"); });
				Thread.sleep(50);
			}
			mp.execute(ran::incrementAndGet);
			await(() -> ran.get() == 6);

			mp.shutdown();
			// shutdown leaves no threads, and execute then throws, as it did before start.
			assertEquals(0, mp.currentThreadCount());
			assertThrows(IllegalStateException.class, () -> mp.execute(() -> {}));
		}
		finally
		{
			ManagedThreadPool.MONITOR_SLEEP = sleep;
		}
	}
}
