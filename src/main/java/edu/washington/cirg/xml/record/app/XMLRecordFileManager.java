/*
 * Runs the record pipeline: main opens the input files, loads configuration, builds the manager
 * and feeds each file through one SAX reader whose content handler is given this manager. The
 * manager owns what the other parts share: a bounded work queue that workers take records from, a
 * completion service over the thread pool, and a monitor thread that polls that service and owns
 * the result counters. Calls go init, then parse per stream, then shutdown, then log. Shutdown
 * drains the pool and then waits for the monitor, which stops only once doneParsing is true and
 * the queue is empty.
 */
package edu.washington.cirg.xml.record.app;

import edu.washington.cirg.CIRGConfigurationException;
import edu.washington.cirg.util.Counter;
import edu.washington.cirg.util.CounterSet;
import edu.washington.cirg.util.Timer;
import edu.washington.cirg.xml.SAXErrorHandler;
import edu.washington.cirg.xml.record.XMLRecord;
import edu.washington.cirg.xml.record.exception.XMLRecordException;
import edu.washington.cirg.xml.record.XMLRecordResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class coordinates records processing.
 *
 */
public class XMLRecordFileManager
{
	
	private static Log log = LogFactory.getLog(XMLRecordFileManager.class);
	
	private static final String DEFAULT_PROPERTIES_FILE = "defaultProps.xml";
	
	private final ExecutorService threadpool;
	private final BlockingQueue<XMLRecord> queue;
	private final CompletionService<XMLRecord> ecs;
	private final CompletionServiceMonitor csm;
	private final boolean USE_TIMERS;
	private final XMLReader reader;
	
	private ManagerConfiguration configuration;
	
	private Timer totalTime;
	private int numThreads;
	private Thread csmThread;
	/**
	 * Volatile so that a write from another thread becomes visible to the monitor thread's polling
	 * loop.
	 */
	private volatile boolean doneParsing = false;
	
	/**
	 * Executes the XML Record parser with the specified properties file and input file, 
	 * this function will accept multiple files for parsing.
	 * 
	 * @param args The list of arguments to this command line method
	 */
	public static void main(String[] args)
	{
		// Needs a properties resource name and at least one input file; fewer arguments exit with
		// status 1.
		if (args.length < 2)
		{
			log.fatal("Usage: java XMLRecordFileManager propsFile filepath [filepath...]");
			System.exit(1);
		}
		
		String propsFile = args[0];
		
		List<InputStream> streams = new ArrayList<InputStream>();
		try
		{
			// Every file is opened before any configuration or threads exist, so a bad path fails
			// with FileNotFoundException and status 1 before work starts.
			for (int i = 1; i < args.length; i++)
			{
				File f = new File(args[i]);
				streams.add(new FileInputStream(f));
			}
			
			ManagerConfiguration cfg = new ManagerConfiguration();
			// The first argument is merged over the defaults the constructor already loaded and is
			// resolved as a classpath resource.
			cfg.loadProperties(propsFile);
			XMLRecordFileManager manager = new XMLRecordFileManager(cfg);
			manager.init();
			
			for (InputStream is : streams)
			{
				manager.parse(is);
			}
			
			manager.shutdown();
			manager.log(System.out);
			
			
		}
		catch (FileNotFoundException e)
		{
			log.fatal(e, e);
			System.exit(1);
		}
		catch (XMLRecordException e)
		{
			log.fatal(e, e);
			System.exit(1);
		}
		catch (CIRGConfigurationException e)
		{
			log.fatal(e, e);
			System.exit(1);
		}
		catch (Throwable t)
		{
			log.fatal("Caught unexpected runtime exception");
			log.fatal(t, t);
			System.exit(1);
		}
		
		// Every caught failure above exits with status 1; reaching here after the report exits
		// with 0.
		System.exit(0);
	}
	
	public ManagerConfiguration getManagerConfiguration()
	{
		return configuration;
	}
	
	public boolean doneParsing()
	{
		return doneParsing;
	}
	
	/**
	 * Sets the flag (something in another thread should have called this method)
	 * signalling that we can stop processing the queue once its empty.
	 */
	public void doneParsing(boolean doneParsing)
	{
		this.doneParsing = doneParsing;
	}
	
	public boolean workQueueIsEmpty()
	{
		return queue.isEmpty();
	}
	
	public ExecutorService getExecutorService()
	{
		return this.threadpool;
	}
	
	/**
	 * Constructor that allows users to provide their own ThreadPool.
	 * 
	 * @param configuration The configuration object that determines how this manager 
	 * should behave.
	 * @param threadpool The threadpool to use for processing the work queue
	 * @throws CIRGConfigurationException 
	 */
	public XMLRecordFileManager(ManagerConfiguration configuration, ExecutorService threadpool) throws CIRGConfigurationException
	{
		if (log.isDebugEnabled()) log.debug("Creating new manager object [" + this + "]");
		
		this.configuration = configuration;
		
		this.threadpool = threadpool;
		// Parsed straight from the property rather than taken from getNumThreads; the queue holds
		// at most twice the thread count, e.g. 4 threads give 8 slots, and a count of 0 makes
		// ArrayBlockingQueue throw IllegalArgumentException.
		this.numThreads = Integer.parseInt(configuration.getProperty("NumberWorkerThreads"));
		this.queue = new ArrayBlockingQueue<XMLRecord>(numThreads * 2);
		this.ecs = new ExecutorCompletionService<XMLRecord>(threadpool);
		// Must come after ecs and threadpool are assigned, because the monitor's constructor
		// copies both through this manager's getters; it also creates the result object that
		// getXMLRecordResult hands to workers.
		this.csm = new CompletionServiceMonitor(this);
		
		try
		{
			reader = XMLReaderFactory.createXMLReader(configuration.getProperty("org.xml.sax.parser"));
			// Each feature is applied only if the chosen parser knows it, turning off external
			// general and parameter entities and external DTD loading.
			setFeatureIfSupported(reader, "http://javax.xml.XMLConstants/feature/secure-processing", true);
			setFeatureIfSupported(reader, "http://xml.org/sax/features/external-general-entities", false);
			setFeatureIfSupported(reader, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeatureIfSupported(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Any entity the parser still requests resolves to empty content, so no external
			// resource is read while parsing.
			reader.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			// The handler receives this manager and so can reach its work queue, completion
			// service and doneParsing flag.
			reader.setContentHandler(new XMLRecordSAXFileHandler(this));
		} 
		catch (SAXException e)
		{
			//A reader that cannot be created is a critical configuration failure
			throw new CIRGConfigurationException(e);
		}
		catch (XMLRecordException e)
		{
			//This is also a critical failure in the current design
			throw new CIRGConfigurationException(e);
		}
		
		reader.setErrorHandler(new SAXErrorHandler());
		
		USE_TIMERS = configuration.USE_TIMERS;
	}
	
	/**
	 * Unrecognized or unsupported features are logged at debug level and ignored, so a reader
	 * lacking one can still be used.
	 */
	private static void setFeatureIfSupported(XMLReader r, String name, boolean value)
	{
		try
		{
			r.setFeature(name, value);
		}
		catch (SAXNotRecognizedException e)
		{
			if (log.isDebugEnabled()) log.debug("Parser does not recognize feature " + name);
		}
		catch (SAXNotSupportedException e)
		{
			if (log.isDebugEnabled()) log.debug("Parser does not support feature " + name);
		}
	}
	
	/**
	 * Constructor that uses the default threadpool provided by the Executors class.
	 *
	 * @param configuration The configuration object that determines how this manager 
	 * should behave.
	 * @throws CIRGConfigurationException 
	 */
	public XMLRecordFileManager(ManagerConfiguration configuration) throws CIRGConfigurationException
	{
		// Builds a fixed pool sized by NumberWorkerThreads; a value below 1 makes
		// newFixedThreadPool throw IllegalArgumentException before the main constructor runs.
		this(configuration, Executors.newFixedThreadPool(Integer.parseInt(configuration.getProperty("NumberWorkerThreads"))));
	}
	
	public void init()
	{
		csmThread = new Thread(csm);
		csmThread.start();
		
		// The total timer starts here, and cleanup stops it, so init must run before shutdown or
		// totalTime is still null.
		totalTime = new Timer(true);
		
		// The three counter sets that workers, the monitor, log and cleanup look up by name are
		// created only here and only when UseTimers is true.
		if (USE_TIMERS)
		{
			XMLRecordResult result = csm.getResult();
			result.createCounterSet("Record Counts", "records", "file");
			result.createCounterSet("Invalid Record Counts", "records", "file");
			CounterSet cs = result.createCounterSet("Timers", "ms", "record");
			
			cs.createCounter("Parse time");
			cs.createCounter("Persistence time");
			cs.createCounter("Synchronization time");
			cs.createCounter("Validation time");
			cs.createCounter("Total elapsed time", "ms", "total");
		}
	}
	
	public void log(PrintStream ps)
	{
		final boolean AUTOFLUSH = true;
		// Both wrappers autoflush, so each report line is written out as soon as it is printed.
		this.log(new PrintWriter(new PrintStream(ps,AUTOFLUSH),AUTOFLUSH));
	}
	
	public void log(PrintWriter pw)
	{
		XMLRecordResult result = csm.getResult();
		
		CounterSet counts = result.getCounterSet("Record Counts");
		// Keys are record class simple names, or unknown when a worker failed before taking a
		// record, and inner counters are named by status, so a line reads like Record type [ Foo ]
		// -- Ok:3;Error:1 in the set's key order.
		Set<String> keys = counts.getCounterSets().keySet();
		pw.println("Record Count Report......");
		for (String key : keys)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("\tRecord type [ ");
			sb.append(key);
			sb.append(" ] -- ");
			
			CounterSet cs = counts.getCounterSet(key);
			
			Set<String> counterNames = cs.getCounters().keySet();
			int i = 0;
			for (String counterName : counterNames)
			{
				if (i != 0)
					sb.append(";");
				sb.append(counterName);
				
				Counter c = cs.getCounter(counterName);
				sb.append(":");
				sb.append(c.getValue());
				
				i++;
			}
			
			pw.println(sb.toString());
		}
		if (keys.isEmpty()) pw.println("\tNo records found in file!");
		
		
		// Keys here are the root-cause texts the monitor records when a worker task fails, each
		// holding a single Total counter.
		CounterSet errorCounts = result.getCounterSet("Invalid Record Counts");
		keys = errorCounts.getCounterSets().keySet();
		pw.println("\nInvalid Record Report......");
		for (String key : keys)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("\tError [ ");
			sb.append(key);
			sb.append(" ] -- ");
			
			CounterSet cs = errorCounts.getCounterSet(key);
			
			Set<String> counterNames = cs.getCounters().keySet();
			int i = 0;
			for (String counterName : counterNames)
			{
				if (i != 0)
					sb.append(";");
				sb.append(counterName);
				
				Counter c = cs.getCounter(counterName);
				sb.append(":");
				sb.append(c.getValue());
				
				i++;
			}
			
			pw.println(sb.toString());
		}
		if (keys.isEmpty()) pw.println("\tNo invalid records found");
		
		
		if (USE_TIMERS)
		{

			CounterSet timers = result.getCounterSet("Timers");
			keys = timers.getCounters().keySet();

			pw.println("\nTimer Report......");
			for(String s : keys)
			{
				StringBuilder sb = new StringBuilder();
				
				sb.append("\tTimer [ ");
				sb.append(s);
				sb.append(" ] -- ");
				
				Counter c = timers.getCounter(s);
				
				sb.append("Total:");
				sb.append(c.getValue());
				sb.append(c.getCountUnit());
				
				// Average, minimum and maximum are printed only for timers with more than one
				// increment; a single sample shows just its total.
				if (c.getNumIncrements() > 1)
				{
					sb.append(";Average:");
					sb.append(c.getAverage());
					sb.append(c.getCountUnit());
					sb.append("/");
					sb.append(c.getIncrementUnit());
					
					sb.append(";Min:");
					long min = c.getSmallestIncrement();
					// If the smallest increment still holds Long.MAX_VALUE, the largest increment
					// is printed as the minimum instead.
					if (min == Long.MAX_VALUE) min = c.getLargestIncrement();
					sb.append(min);
					sb.append(c.getCountUnit());
					sb.append("/");
					sb.append(c.getIncrementUnit());
					
					sb.append(";Max:");
					sb.append(c.getLargestIncrement());
					sb.append(c.getCountUnit());
					sb.append("/");
					sb.append(c.getIncrementUnit());
				}
				
				pw.println(sb.toString());
			}

			if (keys.isEmpty()) pw.println("\tNo timers were initialized");
		}
	}
	
	public void cleanup()
	{
		try
		{
			//Block until the CompletionServiceMonitor has verified that
			//all of the records were inserted properly
			while (!csm.getResult().isDone())
			{
				// Checks every 100 ms until the monitor's finally block marks the result done; an
				// interrupt is logged and the elapsed time is still recorded.
				Thread.sleep(100);
			}
		}
		catch (InterruptedException ie)
		{
			log.error(ie);
		}
		
		totalTime.stop();
		// The whole run's wall time, from init to here, is added as a single increment.
		csm.getResult().getCounterSet("Timers").getCounter("Total elapsed time").add(totalTime.getElapsedTime());
	}
	
	public void shutdown()
	{
		log.info("Shutting down thread pool");
		//Shutdown the ThreadPool
		threadpool.shutdown();
		
		try
		{
			//Ensure that the shutdown completed
			while (!threadpool.awaitTermination(1000, TimeUnit.MILLISECONDS))
			{
				log.info("Waiting for executor to terminate");
			}
			
			//Wait for the monitor to finish and record the total elapsed time
			this.cleanup();
		}
		catch (InterruptedException ie)
		{
			log.error(ie);
		}
		log.info("Shutdown of thread pool successful");
	}
	
	public void parse(InputStream file) throws XMLRecordException
	{
		try
		{
			// The bytes are passed, so the parser decodes them in the encoding the XML declaration names.
			InputSource is = new InputSource(file);
			// SAX parsing runs on the calling thread with the same reader and handler on every
			// call, so main's files are parsed strictly one after another.
			reader.parse(is);
		}
		catch (SAXException e)
		{
			throw new XMLRecordException(e);
		}
		catch (FileNotFoundException e)
		{
			throw new XMLRecordException(e);
		}
		catch (IOException e)
		{
			throw new XMLRecordException(e);
		}
		catch (RuntimeException e)
		{
			// Runtime failures from the parser or handler are wrapped too, so callers see only
			// XMLRecordException.
			throw new XMLRecordException(e);
		}
	}
	
	public CompletionService<XMLRecord> getCompletionService()
	{
		return ecs;
	}
	
	public BlockingQueue<XMLRecord> getWorkQueue()
	{
		return queue;
	}
	
	public XMLRecordResult getXMLRecordResult()
	{
		// Workers add counts and timings to this same object the monitor owns, so it is shared
		// across the pool and monitor threads.
		return csm.getResult();
	}

}
