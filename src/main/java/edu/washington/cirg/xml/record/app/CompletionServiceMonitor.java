package edu.washington.cirg.xml.record.app;

import edu.washington.cirg.xml.record.XMLRecord;
import edu.washington.cirg.xml.record.XMLRecordResult;

import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drains finished worker futures and tallies failures by root cause. It runs until the manager
 * reports that parsing is done and the work queue is empty.
 */
public class CompletionServiceMonitor implements Runnable
{
	
	private static Log log = LogFactory.getLog(CompletionServiceMonitor.class);
	
	private CompletionService<XMLRecord> completionService;
	private ExecutorService executor;
	private XMLRecordResult result;
	private XMLRecordFileManager manager;
	
	/**
	 * Creates a new CompletionServiceMonitor from a provided executor context.
	 *
	 * @param ctx The context that should be monitored
	 */
	public CompletionServiceMonitor(XMLRecordFileManager ctx)
	{
		
		if (log.isDebugEnabled()) log.debug("Creating new CompletionServiceMonitor [" + this + "]");
		
		this.manager = ctx;
		this.completionService = ctx.getCompletionService();
		this.executor = ctx.getExecutorService();
		// Workers and the manager report into this same object through getXMLRecordResult().
		this.result = new XMLRecordResult();
	}
	
	public XMLRecordResult getResult()
	{
		return result;
	}

	/**
	 * Main run method for this thread.
	 */
	public void run()
	{
		if (log.isDebugEnabled()) log.debug("Starting new CompletionServiceMonitor thread [" + this + "]");
		
		// A reference to the Future<XMLRecord> task returned
		// from the completionService.poll() method
		Future<XMLRecord> f = null;
		
		//Initialize the control variable for the run loop, the control
		//variable should be set to true when the manager thread is 
		//done parsing the file.
		boolean done = false;

		int numrecords = 0;

		try
		{
			//Continue polling until the manager is done parsing the input file
			while (!done)
			{
				
				//Put the thread to sleep at the beginning of the event loop
				//to avoid a tight polling loop.
				Thread.sleep(100);
				
				//Begin the event loop
				try
				{
					//Handle all processed records
					while ((f = completionService.poll()) != null)
					{
						// Counted before get(), so futures that fail are included in the verified
						// total.
						numrecords ++;
						//process the record
						f.get();
					}

					//Check to see if we can exit the processing loop. These two
					//conditions tend to lag behind each other so the check ensures
					//that all the records have been processed.
					if (manager.doneParsing() && manager.workQueueIsEmpty())
					{
						done = true;
					}
				}
				catch (ExecutionException ee)
				{
					//The processing thread failed, count the failure by its root cause
					Throwable cause = ee.getCause();
					while (cause.getCause() != null) cause = cause.getCause();
					// The key is the root cause text cut before the last " ForeignPk". For example
					// "E: bad ForeignPk 7" becomes "E: bad". If the marker is absent or at index
					// 0, the whole text is kept.
					String key = cause.toString();
					int startIndex = 0;
					int stopIndex = key.lastIndexOf(" ForeignPk");
					if (stopIndex <= 0)
						stopIndex = key.length();
					key = key.substring(startIndex,stopIndex);
					this.result.getCounterSet("Invalid Record Counts").getCounterSet(key).getCounter("Total").increment();
					
					// A failure does not end the loop. Futures still pending are drained on the
					// next pass.
					log.error(ee);
				}
				
			}
		}
		catch (InterruptedException ie)
		{
			//The thread was interrupted, log the error and exit the method
			log.error(ie);
		}
		finally
		{
			//Set the finished status of the result object, this will allow
			//the main thread to exit so that the application can be terminated
			result.setDone();
			// Runs on interruption too, so setDone() is always reached and cleanup() is not left
			// waiting on isDone().
			log.info("CSM has verified " + numrecords + " records");
		}
		
		if (log.isDebugEnabled()) log.debug("CSM thread terminating");
	}

}
