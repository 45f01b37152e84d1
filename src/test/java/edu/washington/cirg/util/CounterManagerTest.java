package edu.washington.cirg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class CounterManagerTest {

	@Test
	public void incrementsAddUpWithTheirStatistics() {
		CounterManager manager = new CounterManager();
		assertEquals(1, manager.incrementCounter("records", "read"));
		assertEquals(5, manager.incrementCounter("records", "read", 4));
		assertEquals(7, manager.incrementCounter("records", "read", 2));

		Counter read = manager.getCounterSet("records").getCounter("read");
		assertEquals(3, read.getNumIncrements());
		assertEquals(1, read.getSmallestIncrement());
		assertEquals(4, read.getLargestIncrement());
		assertEquals(7f / 3, read.getAverage());
		assertNull(read.getCountUnit());
		assertTrue(manager.keySet().contains("records"));
	}

	@Test
	public void setUnitsGoToItsCounters() {
		CounterSet timers = new CounterManager().createCounterSet("Timers", "ms", "record");
		Counter parse = timers.getCounter("Parse time");
		assertEquals("ms", parse.getCountUnit());
		assertEquals("record", parse.getIncrementUnit());
		assertEquals("total", timers.createCounter("Total", "ms", "total").getIncrementUnit());
	}
}
