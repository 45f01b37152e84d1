package edu.washington.cirg.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Named group of counters and nested counter sets. Units set here become the defaults for counters
 * created without explicit units. Both maps are plain HashMaps, read and filled under this set's
 * lock, so concurrent callers share one counter or set per name.
 */
public class CounterSet {

	private static Log log = LogFactory.getLog(CounterSet.class);

	/**
	 * Name of this counter group
	 */
	private String name;

	/**
	 * Map containing the counters for this counter group
	 */
	private Map<String, Counter> counters;

	/**
	 * Map containing the sub-counters for this counter group
	 */
	private Map<String, CounterSet> counterSets;

	/**
	 * CounterSet level count unit. The individual counter's countUnit will take
	 * precedence over this if set.
	 */
	private String countUnit;

	/**
	 * CounterSet level increment unit. The individual counter's incrementUnit
	 * will take precedence over this if set.
	 */
	private String incrementUnit;

	public CounterSet(String name, String countUnit, String incUnit) {
		this(name);
		this.countUnit = countUnit;
		this.incrementUnit = incUnit;
	}

	/**
	 * Units stay null, so counters created through this set's defaults get null units.
	 */
	public CounterSet(String name) {
		this.name = name;
		counters = new HashMap<String, Counter>();
		counterSets = new HashMap<String, CounterSet>();
	} // ctor

	public synchronized CounterSet createCounterSet(String counterSetName) {
		CounterSet csCounterSet = new CounterSet(counterSetName);
		// Replaces any nested set with the same name, discarding its counters.
		counterSets.put(counterSetName, csCounterSet);
		return csCounterSet;
	}

	public synchronized CounterSet getCounterSet(String sCounterSetName) {
		CounterSet csCounters = counterSets.get(sCounterSetName);

		// A missing nested set is created empty and without units, so this never returns null.
		if (csCounters == null) {
			csCounters = createCounterSet(sCounterSetName);
		}

		return csCounters;
	} // getCounterSet()

	public String getName() {
		return name;
	} // getName()

	public Map<String, Counter> getCounters() {
		// Returns the field itself, so changes through it affect this set.
		return counters;
	} // getCounters()

	public Map<String, CounterSet> getCounterSets() {
		return counterSets;
	}

	/**
	 * 
	 * Creates a new counter in the CounterSet using default units for the
	 * counter set.
	 * 
	 * @param counterName
	 * @return the Counter that was created
	 */
	public Counter createCounter(String counterName) {
		// Passes this set's units, which may be null.
		return createCounter(counterName, countUnit, incrementUnit);
	}

	/**
	 * Creates a new counter in this CounterSet with the given count and
	 * increment units.
	 * 
	 * @param counterName
	 * @param countUnit
	 * @param incrementUnit
	 * @return The counter that was created
	 */
	public synchronized Counter createCounter(String counterName, String countUnit,
			String incrementUnit) {
		Counter c = new Counter(counterName, countUnit, incrementUnit);
		// Replaces any counter with the same name, so its totals restart from zero.
		counters.put(counterName, c);
		return c;
	}

	/**
	 * Retrieves a counter from the CounterSet. If the Counter doesn't exist, it
	 * will be created.
	 * 
	 * @param counterName
	 * @return The requested Counter object
	 */
	public synchronized Counter getCounter(String counterName) {
		Counter c = counters.get(counterName);

		// A missing counter is created with this set's units, so this never returns null.
		if (c == null) {
			c = createCounter(counterName);
		}

		return c;
	} // getCounter()
} // class CounterSet
