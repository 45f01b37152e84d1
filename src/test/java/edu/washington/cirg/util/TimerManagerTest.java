/*
 * Tests that a Timer started by its constructor accumulates time across start and stop. It also
 * tests that TimerManager freezes a stopped timer and ignores an unknown name.
 */
package edu.washington.cirg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class TimerManagerTest {

	@Test
	public void runsAddUp() throws Exception {
		Timer timer = new Timer(true);
		Thread.sleep(20);
		long first = timer.stop().getElapsedNano();
		// A second stop without a start leaves the elapsed time unchanged.
		assertEquals(first, timer.stop().getElapsedNano());
		timer.start();
		Thread.sleep(20);
		timer.stop();
		assertTrue(timer.getElapsedNano() > first);
		// The two 20 ms sleeps add up, so the total is at least 40 ms.
		assertTrue(timer.getElapsedMillis() >= 40);
	}

	@Test
	public void managerStopsItsTimersAndIgnoresUnknownNames() throws Exception {
		TimerManager manager = new TimerManager();
		manager.createAndStartTimer("parse");
		Thread.sleep(5);
		manager.stop("parse");
		manager.stop("unknown");
		long elapsed = manager.getTimer("parse").getElapsedNano();
		assertTrue(elapsed > 0);
		Thread.sleep(5);
		// After stop, the timer no longer advances.
		assertEquals(elapsed, manager.getTimer("parse").getElapsedNano());
		// Stopping "unknown" did not create a timer.
		assertEquals(1, manager.keySet().size());
	}
}
