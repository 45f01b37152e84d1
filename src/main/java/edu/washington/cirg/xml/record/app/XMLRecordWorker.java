/*
 * Each worker is a one-shot task: call takes one record off the shared work queue, blocking until
 * one arrives, then validates it against the configured code set, synchronizes it with its
 * database record, and persists it if PersistRecords is set. The SAX handler puts one record and
 * submits one worker each time, so each call consumes one record. Outcomes and stage timings go
 * into the manager's shared result, counted under the record's simple class name. Any failure
 * marks the record Error and ends in an XMLRecordException.
 */
package edu.washington.cirg.xml.record.app;

import edu.washington.cirg.util.Timer;
import edu.washington.cirg.xml.record.exception.InvalidRecordException;
import edu.washington.cirg.xml.record.XMLRecord;
import edu.washington.cirg.xml.record.exception.XMLRecordException;
import edu.washington.cirg.xml.record.XMLRecordResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes one record from the work queue, validates, synchronizes and
 * optionally persists it, and counts the outcome.
 */
public class XMLRecordWorker implements Callable<XMLRecord>
{
	
    private static Log log = LogFactory.getLog(XMLRecordWorker.class);
    
    private final boolean PERSIST;
    private final boolean USE_TIMERS;
    
    private BlockingQueue<XMLRecord> queue;
    private XMLRecordResult result;
    private XMLRecordFileManager manager;

	public XMLRecordWorker(XMLRecordFileManager manager)
	{
            
            if (log.isDebugEnabled())
                log.debug("Creating new worker [" + this + "]");
            
        	this.manager                    = manager;
		this.queue                      = manager.getWorkQueue();
		this.result                     = manager.getXMLRecordResult();
               
        	this.USE_TIMERS                 = manager.getManagerConfiguration().USE_TIMERS;
                // Boolean.valueOf is true only for "true" in any letter case, so a missing or null
                // property leaves persistence off.
                this.PERSIST                    = Boolean.valueOf(manager.getManagerConfiguration().getProperty("PersistRecords"));
	}

	public XMLRecord call() throws XMLRecordException 
	{
            XMLRecord record = null;
            
            if (log.isDebugEnabled())
                log.debug("Starting worker thread [" + this + "]");
            
            try      
            {
                // The timer is created only when USE_TIMERS is set, and every later use is guarded
                // by the same flag, so it stays null otherwise.
                Timer timer = null;

                //Block until we get a record
                record = queue.take();

                /* VALIDATE */
                if (USE_TIMERS)
                    timer = new Timer(true);

                record.validate(manager.getManagerConfiguration().CODESET);

                if (USE_TIMERS)
                    result.getCounterSet("Timers").getCounter("Validation time").add(timer.stop().getElapsedTime());

                /* SYNCHRONIZE */
                if (USE_TIMERS)
                    timer = new Timer(true);

                // The record is synchronized against its own database record.
                record.synchronize(record.getDbRecord());
                
                if (USE_TIMERS)
                    result.getCounterSet("Timers").getCounter("Synchronization time").add(timer.stop().getElapsedTime());

                /* PERSIST */
                if (PERSIST)
                {
                    if (USE_TIMERS)
                        timer = new Timer(true);

                    record.persist();

                    if (USE_TIMERS)
                    {
                        result.getCounterSet("Timers").getCounter("Persistence time")
                                .add(timer.stop().getElapsedTime());

                        // The number of persistence timings also counts persisted records, so
                        // progress is logged at 10000, 20000 and so on, but only when both timers
                        // and persistence are on.
                        int numIncrements = result.getCounterSet("Timers").getCounter("Persistence time")
                                .getNumIncrements();

                        if (numIncrements % 10000 == 0)
                            log.info(numIncrements + " records processed");
                    }
                }

                /* SUCCESS */
                setStatus(record, XMLRecord.Status.Ok); 
                return record;
            }
            catch (ExceptionInInitializerError e) {
               setStatus(record, XMLRecord.Status.Error);
               log.error(e);
               throw new XMLRecordException(e);
            }
            catch (InvalidRecordException e)
            {
                setStatus(record, XMLRecord.Status.Error); 
                throw e;
            }
            catch (Throwable e)
            {
                    setStatus(record,XMLRecord.Status.Error);
                    log.error(e,e);
                    throw new XMLRecordException(e);
            }
	}
    
    /**
     * A null record gets no status and is counted under "unknown"; the counter name is the
     * status's string form.
     */
    private void setStatus (XMLRecord record, XMLRecord.Status status)
	{
		String className;

        		if (record == null)
        			className = "unknown";
        		else
        		{
        			className = record.getClass().getSimpleName();
        			record.setStatus(status);
        		}
        	
        		result.getCounterSet("Record Counts").getCounterSet(className).getCounter(status.toString()).increment();
	}
}
