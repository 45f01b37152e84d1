package edu.washington.cirg.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tracks a running total plus the number, largest and smallest of its increments, with optional
 * unit labels.
 */
public class Counter {

	private static Log log = LogFactory.getLog(Counter.class);

	/**
	 * Name of the counter
	 */
	private String name;

	/**
	 * Running total for this counter
	 */
	private AtomicLong total = new AtomicLong(0L);

	/**
	 * Number of increments
	 */
	private AtomicInteger numIncrements = new AtomicInteger(0);

	/**
	 * Largest increment
	 */
	private AtomicLong largestIncrement = new AtomicLong(0L);

	/**
	 * Smallest increment
	 */
	private AtomicLong smallestIncrement = new AtomicLong(Long.MAX_VALUE);

	/**
	 * Unit for the count
	 */
	private String countUnit = "";

	/**
	 * Unit for the increment
	 */
	private String incrementUnit = "";

	public Counter(String name) {
		this.name = name;
	} // ctor

	public Counter(String name, String countUnit, String incrementUnit) {
		this(name);
		this.countUnit = countUnit;
		this.incrementUnit = incrementUnit;
	}

	/**
	 * Adds an increment to the counter.
	 * 
	 * @return the number of increments so far
	 */
	public synchronized long add(long increment) {

		/*
		 * Add the increment to the running total
		 */
		total.addAndGet(increment);

		/* Check if this is a new higest or smallest */
		if (increment > largestIncrement.longValue()) {
			largestIncrement.set(increment);
		}
		if (increment < smallestIncrement.longValue()) {
			smallestIncrement.set(increment);
		}

		// Returns the number of increments, not the total. For example, add(5) then add(3) returns
		// 2.
		return numIncrements.incrementAndGet();
	}

	public long increment() {
		return add(1L);
	} // increment()

	public float getAverage() {

		if (numIncrements.intValue() > 0) {
			// Float division, so a total of 7 over 2 increments gives 3.5.
			return (float) total.longValue() / numIncrements.intValue();
		}

		return 0;
	} // getAverage()

	/**
	 * Starts at Long.MAX_VALUE, which is returned until the first add.
	 */
	public long getSmallestIncrement() {
		return smallestIncrement.longValue();
	}

	/**
	 * Starts at 0, so if every increment is negative this stays 0.
	 */
	public long getLargestIncrement() {
		return largestIncrement.longValue();
	}

	public long getValue() {
		return total.get();
	}

	public int getNumIncrements() {
		return numIncrements.intValue();
	}

	public String getCountUnit() {
		return countUnit;
	}

	public String getIncrementUnit() {
		return incrementUnit;
	}
} // class Counter
