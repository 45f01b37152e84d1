package edu.washington.cirg.xml.record;

import edu.washington.cirg.util.Timer;
import edu.washington.cirg.xml.record.exception.InvalidRecordException;
import edu.washington.cirg.xml.record.exception.XMLRecordException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each call handles one record taken from the shared work queue. It tallies that record's outcome
 * under "Record Counts" in the manager's result.
 */
public class XMLRecordWorker implements Callable<XMLRecord>
{
	
	private static Log log = LogFactory.getLog(XMLRecordWorker.class);
	
	private final boolean PERSIST;
	private final boolean USE_TIMERS;

	private BlockingQueue<XMLRecord> queue;
	
	private XMLRecordFileResult result;
	private XMLRecordFileManager manager;
	
	public XMLRecordWorker(XMLRecordFileManager ctx)
	{
		if (log.isDebugEnabled()) log.debug("Creating new worker [" + this + "]");
		this.manager = ctx;
		this.queue = ctx.getWorkQueue();
		this.result = ctx.getXMLRecordResult();
		USE_TIMERS = ctx.getManagerConfiguration().USE_TIMERS;
		// A missing "PersistRecords" property gives false, so records are persisted only when it
		// is set to "true" in any letter case.
		PERSIST = Boolean.valueOf(ctx.getManagerConfiguration().getProperty("PersistRecords"));
	}
	
	/**
	 * Blocks on the work queue until a record is available, then validates it against
	 * the configured code set, synchronizes it with its database record and, if enabled,
	 * persists it.
	 *
	 * @return An XMLRecord containing synchronized data
	 * @throws XMLRecordException If an unexpected runtime error (other than a 
	 * InvalidRecordException) occurs during processing
	 */
	public XMLRecord call() throws XMLRecordException
	{
		
		if (log.isDebugEnabled()) log.debug("Starting worker thread [" + this + "]");
		
		XMLRecord newRecord = null;
		
		try
		{
			Timer t = null;
			
			//Pull the next record from the working queue to process
			newRecord = queue.take();
			
			//Start the timer
			if (USE_TIMERS) t = new Timer(true);
			
			//Validate the record against the code set
			newRecord.validate(manager.getManagerConfiguration().CODESET);
			
			//Record the elapsed time
			if (USE_TIMERS) this.result.getCounterSet("Timers").getCounter("Validation time").add(t.stop().getElapsedTime());
			
			//Start a new timer
			if (USE_TIMERS) t = new Timer(true);
			
			//Synchronize the memory record with the database
			newRecord.synchronize(newRecord.getDbRecord());
			
			//Record the elapsed time
			if (USE_TIMERS) this.result.getCounterSet("Timers").getCounter("Synchronization time").add(t.stop().getElapsedTime());
			
			//Send it off for persistence
			if (PERSIST)
			{
				if (USE_TIMERS) t = new Timer(true);
				newRecord.persist();
				
				if (USE_TIMERS)
				{
					this.result.getCounterSet("Timers").getCounter("Persistence time").add(t.stop().getElapsedTime());
					
					//Log progress every 10000 persisted records
					int n = this.result.getCounterSet("Timers").getCounter("Persistence time").getNumIncrements(); 
					if (n % 10000 == 0) log.info(n + " records processed");
				}
			}

			//Count the successful completion
			setStatus(newRecord, XMLRecord.Status.Ok);
			
			//Return the new record
			return newRecord;
			
		} 
		catch (ExceptionInInitializerError eiie)
		{
			// newRecord is still null if take() itself failed, and setStatus then counts it under
			// "unknown".
			setStatus(newRecord, XMLRecord.Status.Error);
			
			log.error(eiie);
			throw new XMLRecordException(eiie);
		}
		catch (InvalidRecordException ire)
		{
			// Rethrown as is and not logged here. The monitor counts it by root cause when the
			// future fails.
			setStatus(newRecord, XMLRecord.Status.Error);
			
			throw ire;
		}
		catch (Throwable re)
		{
			// Throwable includes an interrupted take(), so every failure is counted as Error
			// before it is wrapped.
			setStatus(newRecord, XMLRecord.Status.Error);
			
			log.error(re, re);
			throw new XMLRecordException(re);
		}
	}
	
	/**
	 * A null record sets no status and is counted under the key "unknown".
	 */
	private void setStatus(XMLRecord record, XMLRecord.Status s)
	{
		String key = null;
		if (record == null)
			key = "unknown";
		else
		{
			key = record.getClass().getSimpleName();
			record.setStatus(s);
		}
		
		// "Record Counts" is created by the manager's init() only when timers are enabled.
		this.result.getCounterSet("Record Counts").getCounterSet(key).getCounter(s.toString()).increment();
	}
	
}
