package edu.washington.cirg.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registry of named CounterSets. Sets are created under this manager's lock, so concurrent callers
 * share one set per name.
 */
public class CounterManager {

	private static Log log = LogFactory.getLog(CounterManager.class);

	/**
	 * Map containing the Counters
	 */
	private final ConcurrentMap<String, CounterSet> counters = new ConcurrentHashMap<String, CounterSet>();

	public CounterManager() {

	}

	/**
	 * 
	 * Returns the current CounterSet objects. Caller must retrieve values,
	 * etc.
	 * 
	 * @return List of current CounterSet objects
	 */
	public List<CounterSet> getCounterSets() {

		// Builds a new list of the sets present during iteration. Sets added later are not in it.
		List<CounterSet> counterSets = new ArrayList<CounterSet>();

		Iterator<String> counterSetNames = counters.keySet().iterator();

		while (counterSetNames.hasNext()) {
			counterSets.add(counters.get(counterSetNames.next()));
		}

		return counterSets;
	} // getCounterSets()

	/**
	 * Creates a counter set with the given units
	 * 
	 * @param counterSetName
	 * @return the counter set that was created
	 */
	public synchronized CounterSet createCounterSet(String counterSetName, String countUnit,
			String incUnit) {
		CounterSet cs = new CounterSet(counterSetName, countUnit, incUnit);
		// Replaces any existing set with the same name, discarding its counters.
		counters.put(counterSetName, cs);
		return cs;
	}

	/**
	 * Creates a counter set with default units.
	 * 
	 * @param counterSetName
	 * @return the counter set that was created
	 */
	public CounterSet createCounterSet(String counterSetName) {
		// Null units mean counters created through this set get null units unless given their own.
		return createCounterSet(counterSetName, null, null);
	}

	public synchronized CounterSet getCounterSet(String sCounterSetName) {
		CounterSet csCounters = counters.get(sCounterSetName);

		// An unknown name creates and registers an empty set, so this never returns null.
		if (csCounters == null) {
			csCounters = createCounterSet(sCounterSetName);
		}

		return csCounters;
	} // getCounterSet()

	/**
	 * 
	 * Increment the counter.
	 * 
	 * @param sCounterSetName
	 *            Name of the counter set
	 * @param sCounterName
	 *            Name of the specific counter
	 * 
	 * @return counter's current value
	 */
	public long incrementCounter(String sCounterSetName, String sCounterName) {
		return incrementCounter(sCounterSetName, sCounterName, 1);
	}

	/**
	 * 
	 * Increment the counter.
	 * 
	 * @param sCounterSetName
	 *            Name of the counter set
	 * @param sCounterName
	 *            Name of the specific counter
	 * @param increment
	 *            How much to increment the counter by.
	 * @return counter's current value
	 */
	public synchronized long incrementCounter(String sCounterSetName, String sCounterName,
			long increment) {

		CounterSet cs = counters.get(sCounterSetName);
		Counter count = null;

		/* If this counter set is new, have to create it */
		if (cs == null) {
			cs = createCounterSet(sCounterSetName);
		} else {
			// getCounter already creates a missing counter. So count is null below only when the
			// set was just created.
			count = cs.getCounter(sCounterName);
		}

		/* If this is a new counter */
		if (count == null) {
			count = cs.createCounter(sCounterName);
		}

		count.add(increment);

		// Returns the running total, not the number of increments. For example, incrementing by 2
		// and then by 3 returns 5.
		return count.getValue();
	} // incrementCounter()

	/**
	 * Live view of the registered set names, backed by the map.
	 */
	public Set<String> keySet() {
		return counters.keySet();
	}
} // class CounterManager
