package edu.washington.cirg.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registry of named timers in a concurrent map.
 */
public class TimerManager {

	private static Log log = LogFactory.getLog(TimerManager.class);

	private final ConcurrentMap<String, Timer> timers = new ConcurrentHashMap<String, Timer>();

	/**
	 * Empty constructor
	 */
	public TimerManager() {

	} // ctor

	public void addTimer(String timerName, Timer timer) {
		// Replaces any timer with the same name.
		timers.put(timerName, timer);
	}

	public Timer getTimer(String timerName) {
		// Returns null for an unknown name.
		return timers.get(timerName);
	}

	/**
	 * 
	 * Creates a new timer and starts it.
	 * 
	 * @param sTimerName
	 */
	public void createAndStartTimer(String sTimerName) {

		Timer tTimer = new Timer();

		// Registers the timer before starting it. Any existing timer with this name is replaced
		// and its elapsed time lost.
		timers.put(sTimerName, tTimer);
		tTimer.start();
	} // createAndStartTimer()

	public void stop(String sTimerName) {

		// An unknown name is ignored.
		Timer tTimer = timers.get(sTimerName);

		/* Stop the timer */
		if (tTimer != null) {
			tTimer.stop();
		}
	} // stop()

	/**
	 * Returns all of the timer names.
	 * 
	 * @return Set containing the timer names
	 */
	public Set<String> keySet() {
		return timers.keySet();
	} // keySet
} // class TimerManager
