/*
 * Reads XML streams with a SAX parser whose XMLRecordSAXFileHandler receives this manager. Through
 * the manager the handler reaches the bounded work queue, the completion service over the worker
 * pool, and the CompletionServiceMonitor that owns the XMLRecordFileResult counters. Calls must
 * come in this order: construct, init (starts the monitor thread and creates the counter sets),
 * parse for each stream, shutdown, then log to print the report. shutdown drains the pool, waits
 * for the result to be marked done and records the total time. The doneParsing flag and the queue
 * are the state shared between the parsing thread and the other threads.
 */
package edu.washington.cirg.xml.record;

import edu.washington.cirg.CIRGConfigurationException;
import edu.washington.cirg.util.Counter;
import edu.washington.cirg.util.CounterSet;
import edu.washington.cirg.util.Timer;
import edu.washington.cirg.xml.SAXErrorHandler;
import edu.washington.cirg.xml.record.exception.XMLRecordException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class manages the main workflow of every XML file parse, including:
 * <ul>
 * <li>Creating and managing the ExecutorService</li>
 * <li>Intializing the work queue</li>
 * <li>Initializing the SAX parser</li>
 * <li>Tracking counters</li>
 * </ul>
 * <p>
 *
 */
public class XMLRecordFileManager {

    private static Log log = LogFactory.getLog (XMLRecordFileManager.class);

    private static final String DEFAULT_PROPERTIES_FILE = "defaultProps.xml";

    /**
     * Either supplied by the caller or, with the one-argument constructor, a fixed pool sized by
     * NumberWorkerThreads; the completion service submits its tasks into it.
     */
    private final ExecutorService threadpool;

    /**
     * Queue where SAX thread puts XMLRecords as they are converted with JAXB
     */
    private final BlockingQueue<XMLRecord> queue;

    /**
     * Defines a threadpool that accepts the XMLRecord objects for evaluation
     */
    private final CompletionService<XMLRecord> ecs;

    /**
     * Defines a thread for checking for successfully completed threads
     */
    private final CompletionServiceMonitor csm;

    /**
     * true if detailed timer information should be tracked
     */
    private final boolean USE_TIMERS;

    /**
     * The SAX parser that manages parsing of the XML file, and submission to the XMLRecordSAXFileHandler
     */
    private final XMLReader reader;

    private ManagerConfiguration configuration;

    /**
     * Tracks total run time
     */
    private Timer totalTime;

    /**
     * Number of worker threads for converting the parsed XML into domain object records
     */
    private int numThreads;

    /**
     * Thread that runs the CompletionServiceMonitor
     */
    private Thread csmThread;

    /**
     * False all while the file is still being parsed and submitted to the work queue. Used with workQueueIsEmpty()
     */
    private volatile boolean doneParsing = false;

    /**
     * Expects the properties file first and one or more XML paths after it. Every file is opened
     * before the configuration is loaded, so a missing file exits with status 1 before any
     * parsing. Ending with System.exit also stops the monitor thread started by init, which
     * inherits non-daemon status from the main thread.
     */
    public static void main (String[] args) {

        if (args.length < 2) {
            log.fatal ("Usage: java XMLRecordFileManager propsFile filepath [filepath...]");
            System.exit (1);
        }

        String propsFile = args[0];
        List<InputStream> xmlFiles = new ArrayList<InputStream> ();

        try {
            for (int i = 1; i < args.length; i++) {
                File f = new File (args[i]);
                xmlFiles.add (new FileInputStream (f));
            }

            ManagerConfiguration conf = new ManagerConfiguration ();
            conf.loadProperties (propsFile);
            XMLRecordFileManager manager = new XMLRecordFileManager (conf);
            manager.init ();

            // All streams go through the same manager, so the final report counts every file
            // together.
            for (InputStream is : xmlFiles) {
                manager.parse (is);
            }

            manager.shutdown ();
            manager.log (System.out);

        } catch (FileNotFoundException e) {
            log.fatal (e, e);
            System.exit (1);
        } catch (XMLRecordException e) {
            log.fatal (e, e);
            System.exit (1);
        } catch (CIRGConfigurationException e) {
            log.fatal (e, e);
            System.exit (1);
        } catch (Throwable t) {
            log.fatal ("Caught unexpected runtime exception");
            log.fatal (t, t);
            System.exit (1);
        }

        System.exit (0);
    }

    public ManagerConfiguration getManagerConfiguration () {
        return configuration;
    }

    public boolean doneParsing () {
        return doneParsing;
    }

    /**
     * The parsing side sets this while other threads read it, which is why the field is volatile.
     */
    public void doneParsing (boolean doneParsing) {
        this.doneParsing = doneParsing;
    }

    /**
     * @return true if the work queue is empty
     */
    public boolean workQueueIsEmpty () {
        // Other threads fill and drain the queue, so the answer is only a momentary view,
        // meaningful mainly together with doneParsing.
        return queue.isEmpty ();
    }

    public ExecutorService getExecutorService () {
        return threadpool;
    }

    public XMLRecordFileManager (ManagerConfiguration conf, ExecutorService threadpool) throws CIRGConfigurationException {
        if (log.isDebugEnabled ()) {
            log.debug ("Creating new manager object [" + this + "]");
        }

        this.configuration = conf;
        this.threadpool = threadpool;

        // NumberWorkerThreads must be a positive integer: parseInt throws otherwise, and
        // ArrayBlockingQueue rejects a capacity of zero. With 4 workers the queue holds 8 records,
        // so a producer that uses put waits once 8 records are pending.
        this.numThreads = Integer.parseInt (conf.getProperty ("NumberWorkerThreads"));

        // twice the number of worker threads
        this.queue = new ArrayBlockingQueue<XMLRecord> (this.numThreads * 2);
        this.ecs = new ExecutorCompletionService<XMLRecord> (threadpool);
        // The monitor keeps a reference to this manager, and its result object is what init, log,
        // cleanup and getXMLRecordResult all read.
        this.csm = new CompletionServiceMonitor (this);

        try {
            // The org.xml.sax.parser property names the parser implementation. Failures to create
            // the reader or the handler both surface as CIRGConfigurationException.
            this.reader = XMLReaderFactory.createXMLReader (conf.getProperty ("org.xml.sax.parser"));
            // do not resolve external entities
            reader.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);

            reader.setContentHandler (new XMLRecordSAXFileHandler (this));
        } catch (SAXException e) {
            throw new CIRGConfigurationException (e);
        } catch (XMLRecordException e) {
            throw new CIRGConfigurationException (e);
        }

        reader.setErrorHandler (new SAXErrorHandler ());

        // Controls whether init creates the counter sets and whether log prints the timer report.
        this.USE_TIMERS = conf.USE_TIMERS;
    }

    public XMLRecordFileManager (ManagerConfiguration conf) throws CIRGConfigurationException {
        // The pool size and, inside the other constructor, the queue bound both come from
        // NumberWorkerThreads.
        this (conf, Executors.newFixedThreadPool (Integer.parseInt (conf.getProperty ("NumberWorkerThreads"))));
    }

    /**
     * Must be called before parse
     */
    public void init () {
        // The monitor thread starts only here, not in the constructor, so nothing runs in the
        // background until init is called.
        this.csmThread = new Thread (csm);
        csmThread.start ();

        // cleanup stops this timer, so init must run before shutdown.
        this.totalTime = new Timer (true);

        // The counter sets are created only when USE_TIMERS is true, and log and cleanup look them
        // up by these same names.
        if (USE_TIMERS) {
            XMLRecordFileResult res = csm.getResult ();
            res.createCounterSet ("Record Counts", "records", "file");
            res.createCounterSet ("Invalid Record Counts", "records", "file");

            CounterSet timers = res.createCounterSet ("Timers", "ms", "record");
            timers.createCounter ("Parse time");
            timers.createCounter ("Persistence time");
            timers.createCounter ("Synchronization time");
            timers.createCounter ("Validation time");

            // Gets a per-total unit instead of per-record, because cleanup adds a single value to
            // it: the elapsed time of the whole run.
            timers.createCounter ("Total elapsed time", "ms", "total");
        }
    }

    public void log (PrintStream pStream) {
        // Wraps the stream in an autoflushing PrintStream and PrintWriter so each println reaches
        // the output at once.
        log (new PrintWriter (new PrintStream (pStream, true), true));
    }

    /**
     * Print a summary of this status to the given PrintWriter
     */
    public void log (PrintWriter out) {
        // Record Counts holds one nested counter set per record type. Each type becomes one line
        // listing its counters as name:value joined by semicolons; for example, counters a=3 and
        // b=5 give "a:3;b:5". The invalid report uses the same layout, keyed by error.
        XMLRecordFileResult res = csm.getResult ();

        // output valid records
        CounterSet validRecordCounters = res.getCounterSet ("Record Counts");
        Set<String> recordTypes = validRecordCounters.getCounterSets ().keySet ();
        out.println ("Record Count Report......");
        for (String recordType : recordTypes) {
            StringBuilder sb = new StringBuilder ();
            sb.append ("\tRecord type [ " + recordType + " ] -- ");
            CounterSet recordCounterSet = validRecordCounters.getCounterSet (recordType);
            Set<String> recordCounters = recordCounterSet.getCounters ().keySet ();
            int i = 0;
            for (String recordCounter : recordCounters) {
                // i counts the counters already written, so a semicolon goes before every counter
                // except the first.
                if (i != 0) {
                    sb.append (";");
                }
                sb.append (recordCounter);
                Counter c = recordCounterSet.getCounter (recordCounter);
                sb.append (":" + c.getValue ());
                i++;
            }

            out.println (sb.toString ());
        }
        if (recordTypes.isEmpty ()) {
            out.println ("\tNo records found in file!");
        }

        // output invalid records
        CounterSet invalidRecordCounters = res.getCounterSet ("Invalid Record Counts");
        Set<String> invalidRecordTypes = invalidRecordCounters.getCounterSets ().keySet ();
        out.println ("\nInvalid Record Report......");
        for (String invalidType : invalidRecordTypes) {
            StringBuilder sb = new StringBuilder ();
            sb.append ("\tError [ " + invalidType + " ] -- ");
            CounterSet invalidCounterSet = invalidRecordCounters.getCounterSet (invalidType);
            Set<String> invalidCounters = invalidCounterSet.getCounters ().keySet ();
            int i = 0;
            for (String invalidCounter : invalidCounters) {
                if (i != 0) {
                    sb.append (";");
                }
                sb.append (invalidCounter);
                Counter c = invalidCounterSet.getCounter (invalidCounter);
                sb.append (":" + c.getValue ());
                i++;
            }

            out.println (sb.toString ());
        }
        if (invalidRecordTypes.isEmpty ()) {
            out.println ("\tNo invalid records found");
        }

        // output timers, if applicable
        if (USE_TIMERS) {
            CounterSet timers = res.getCounterSet ("Timers");
            Set<String> timerNames = timers.getCounters ().keySet ();
            out.println ("\nTimer Report......");
            for (String timerName : timerNames) {
                StringBuilder sb = new StringBuilder ();
                sb.append ("\tTimer [ " + timerName + " ] -- ");
                Counter c = timers.getCounter (timerName);

                // Total ms recorded
                sb.append ("Total:" + c.getValue () + c.getCountUnit ());

                // Average, Min and Max are printed only for counters incremented more than once.
                // For example, increments of 40 and 60 ms print Min:40ms/record and
                // Max:60ms/record.
                if (c.getNumIncrements () > 1) {
                    // Average ms / record
                    sb.append (";Average:" + c.getAverage () + c.getCountUnit () + "/" + c.getIncrementUnit ());

                    long min = c.getSmallestIncrement ();
                    // Long.MAX_VALUE means the smallest increment was never updated, so the
                    // largest increment is reported as the minimum instead.
                    if (min == Long.MAX_VALUE) {
                        min = c.getLargestIncrement ();
                    }
                    // Min ms / record
                    sb.append (";Min:" + min + c.getCountUnit () + "/" + c.getIncrementUnit ());

                    // Max ms / record
                    sb.append (";Max:" + c.getLargestIncrement () + c.getCountUnit () + "/" + c.getIncrementUnit ());
                }

                out.println (sb.toString ());
            }
            if (timerNames.isEmpty ()) {
                out.println ("\tNo timers were initialized");
            }
        }
    }

    public void cleanup () {
        try {
            // Polls every 100 ms until the result is marked done. An interrupt ends the wait
            // early, but the elapsed time is still recorded.
            while (!csm.getResult ().isDone ()) {
                Thread.sleep (100);
            }
        } catch (InterruptedException e) {
            log.error (e);
        }

        totalTime.stop ();
        // Adds the whole run's elapsed time once, after all work has finished, to the counter
        // created with the total unit.
        csm.getResult ().getCounterSet ("Timers").getCounter ("Total elapsed time")
                .add (totalTime.getElapsedTime ());
    }

    public void shutdown () {
        log.info ("Shutting down thread pool");
        // Lets tasks already submitted finish but accepts no new ones, so the completion service,
        // which submits into this pool, can take no further records.
        threadpool.shutdown ();

        try {
            // Waits in one-second slices, logging each time, until every task has finished; only
            // then does cleanup run. An interrupt skips cleanup, so the total elapsed time is not
            // recorded.
            while (!threadpool.awaitTermination (1000, TimeUnit.MILLISECONDS)) {
                log.info ("Waiting for executor to terminate");
            }
            cleanup ();
        } catch (InterruptedException e) {
            log.error (e);
        }
        log.info ("Shutdown of thread pool successful");
    }

    /**
     * Parse an InputStream
     * 
     * @throws XMLRecordException
     *             if an exception occurs during parsing
     */
    public void parse (InputStream inputStream) throws XMLRecordException {
        try {
            // The parser gets bytes, so it decodes them in the encoding the XML declaration names.
            InputSource inputSource = new InputSource (inputStream);

            // Runs synchronously on the calling thread: the handler's callbacks fire during this
            // call, and it returns once the whole stream has been read.
            reader.parse (inputSource);

        } catch (SAXException e) {
            throw new XMLRecordException (e);
        } catch (FileNotFoundException e) {
            throw new XMLRecordException (e);
        } catch (IOException e) {
            throw new XMLRecordException (e);
        } catch (RuntimeException e) {
            // Runtime exceptions from the handler are wrapped as well, so any parse failure
            // reaches the caller as one checked type.
            throw new XMLRecordException (e);
        }

    }

    public CompletionService<XMLRecord> getCompletionService () {
        return ecs;
    }

    /**
     * The threadpool checks the work queue for objects to execute
     * 
     * @return the work queue for this parse
     */
    public BlockingQueue<XMLRecord> getWorkQueue () {
        return queue;
    }

    public XMLRecordFileResult getXMLRecordResult () {
        return csm.getResult ();
    }

    public CompletionServiceMonitor getCompletionServiceMonitor () {
        return csm;
    }
}
