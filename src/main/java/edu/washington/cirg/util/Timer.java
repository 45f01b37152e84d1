package edu.washington.cirg.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accumulates elapsed nanoseconds over one or more start/stop runs.
 */
public class Timer {

	private static Log log = LogFactory.getLog(Timer.class);

	/**
	 * How long the timer has run for
	 */
	private long elapsed;

	/**
	 * Start time for the timer
	 */
	private long start;
	private boolean isRunning = false;

	/**
	 * Initialize the timer's start and elapsed times. Timer is not running.
	 */
	public Timer() {
		elapsed = 0;
		start = 0;
	} // ctor

	/**
	 * Fields default to 0, so with startNow false this matches Timer().
	 */
	public Timer(boolean startNow) {
		if (startNow) {
			start();
		}
	}

	/**
	 * 
	 * Starts the timer.
	 * 
	 * @return A Timer object, for method chaining
	 */
	public Timer start() {
		// Calling start while running discards the current run's time, because only stop adds to
		// elapsed.
		start = System.nanoTime();
		isRunning = true;

		return this;
	} // start()

	/**
	 * Stop the timer and add the run time to the elapsed time
	 * 
	 * @return A Timer object, for method chaining
	 */
	public Timer stop() {
		// Stopping a timer that is not running does nothing.
		if (isRunning) {

			/* Calculate the elapsed time */
			elapsed += (System.nanoTime() - start);

			/* Mark the timer as stopped */
			isRunning = false;
		}

		return this;
	} // stop()

	/**
	 * @return The elapsed time in nanoseconds
	 */
	public long getElapsedNano() {
		// Excludes any run still in progress.
		return elapsed;
	} // getElapsedNano()
	
	/**
	 * @return The elapsed time in milliseconds
	 */
	public long getElapsedMillis() {
		// Truncates, so 1999999 ns gives 1 ms.
		return (elapsed / 1000000);
	}

	/**
	 * @return The elapsed time in milliseconds
	 */
	public long getElapsedTime() {
		return getElapsedMillis();
	} // getElapsedTime()
} // class Timer
