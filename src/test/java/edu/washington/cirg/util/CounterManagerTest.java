/*
 * Tests CounterManager, CounterSet and Counter. Increments return the running total and feed
 * statistics for each counter, and units given to a set pass to the counters it creates. The last
 * test checks that eight threads creating and bumping the same set and counter names lose no
 * counts.
 */
package edu.washington.cirg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class CounterManagerTest {

	@Test
	public void incrementsAddUpWithTheirStatistics() {
		CounterManager manager = new CounterManager();
		assertEquals(1, manager.incrementCounter("records", "read"));
		// incrementCounter returns the new total: 1 + 4 = 5, then 5 + 2 = 7.
		assertEquals(5, manager.incrementCounter("records", "read", 4));
		assertEquals(7, manager.incrementCounter("records", "read", 2));

		Counter read = manager.getCounterSet("records").getCounter("read");
		// The three increments of 1, 4 and 2 give a smallest of 1, a largest of 4 and an average
		// of 7/3.
		assertEquals(3, read.getNumIncrements());
		assertEquals(1, read.getSmallestIncrement());
		assertEquals(4, read.getLargestIncrement());
		assertEquals(7f / 3, read.getAverage());
		// Counters created through incrementCounter have no count unit.
		assertNull(read.getCountUnit());
		assertTrue(manager.keySet().contains("records"));
	}

	@Test
	public void setUnitsGoToItsCounters() {
		CounterSet timers = new CounterManager().createCounterSet("Timers", "ms", "record");
		Counter parse = timers.getCounter("Parse time");
		assertEquals("ms", parse.getCountUnit());
		assertEquals("record", parse.getIncrementUnit());
		// Units passed to createCounter take the place of the set's: "total" rather than "record".
		assertEquals("total", timers.createCounter("Total", "ms", "total").getIncrementUnit());
	}

	@Test
	public void countsFromManyThreadsAddUp() throws Exception {
		// The pipeline's workers count this way, each first use of a name creating its set or counter
		CounterManager manager = new CounterManager();
		ExecutorService threads = Executors.newFixedThreadPool(8);
		// The latch holds all eight workers until every one is submitted, so they race on the same
		// names.
		CountDownLatch start = new CountDownLatch(1);
		for (int t = 0; t < 8; t++) {
			// Because the lambda returns null it is a Callable, which may throw the
			// InterruptedException of await.
			threads.submit(() -> {
				start.await();
				for (int i = 0; i < 20000; i++) {
					// Every worker uses the same 20000 names "type0" to "type19999", so each set
					// is created by whichever thread comes first and the others must get that same
					// set.
					manager.getCounterSet("Record Counts").getCounterSet("type" + i).getCounter("Ok").increment();
				}
				return null;
			});
		}
		start.countDown();
		threads.shutdown();
		// awaitTermination returns false on timeout, which fails the test instead of hanging it.
		assertTrue(threads.awaitTermination(1, TimeUnit.MINUTES));

		long total = 0;
		for (CounterSet type : manager.getCounterSet("Record Counts").getCounterSets().values()) {
			total += type.getCounter("Ok").getValue();
		}
		// 8 threads × 20000 increments = 160000, summed over all the type sets.
		assertEquals(8 * 20000, total);
	}
}
