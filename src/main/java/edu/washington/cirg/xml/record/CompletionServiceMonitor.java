package edu.washington.cirg.xml.record;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TODO figure out a way to set this up to monitor multiple CS instances
 */
public class CompletionServiceMonitor implements Runnable {
  
  private static Log log = LogFactory.getLog(CompletionServiceMonitor.class);
  private CompletionService<XMLRecord> cs;
  private ExecutorService executor;
  private XMLRecordFileResult result;
  private XMLRecordFileManager manager;
  private List<Throwable> exceptions;
  
  /**
   * Creates a new monitor bound to the supplied manager instance.
   * 
   * @param manager Manager running with this instance. 
   */
  public CompletionServiceMonitor(XMLRecordFileManager manager) {
    if(log.isDebugEnabled()) {
      log.debug("Creating new CompletionServiceMonitor [" + this + "]");
    }
    this.manager = manager;
    this.cs = manager.getCompletionService();
    this.executor = manager.getExecutorService();
    this.result = new XMLRecordFileResult();
    this.exceptions = new ArrayList<Throwable>();
  }
  
  /**
   * Gets the result object holding the state of the manager. 
   * NOTE This result is not marked done until this thread is 
   * completed.
   * @return XMLRecordFileResult
   */
  public XMLRecordFileResult getResult() {
    return result;
  }
  
  public List<Throwable> getExceptions() {
    return exceptions;
  }
  
  /**
   * Every 100 ms this drains the completed futures, then stops once the manager has finished
   * parsing and its work queue is empty.
   */
  public void run() {

    if(log.isDebugEnabled()) {
      log.debug("Starting new CompletionServiceMonitor thread [" + this + "]");
    }

    Future<XMLRecord> future;
    boolean done = false;
    int i = 0;
    
    try {
      
      while(!done) {
        // Avoid busy spinning
        Thread.sleep(100);
        
        try {
          // The execution service is using it's Callable method while the 
          // CompletionService stores the result of the returned XMLRecords
          while((future = cs.poll()) != null) {
            // Block until we can get a value
            i++;
            // Futures returned by poll are already complete, so get returns at once or throws
            // ExecutionException. i is incremented before get, so failed records are counted too.
            future.get();
          }
          // Finished once parsing is complete and no work is left in the queue
          if(manager.doneParsing() && manager.workQueueIsEmpty()) {
            done = true;
          }
        }
        catch(ExecutionException ee) {
          Throwable t = ee.getCause();
          while(t.getCause() != null) {
            t = t.getCause();
          }
          String key = t.toString();
          int startIndex = 0;
          // Cuts the " ForeignPk = ..." suffix so that failures group by message instead of by
          // record. Example: "...InvalidRecordException: Bad date ForeignPk = 42" becomes
          // "...InvalidRecordException: Bad date". A missing suffix keeps the whole string.
          int stopIndex = key.lastIndexOf(" ForeignPk");
          if(stopIndex <= 0) {
            stopIndex = key.length();
          }
          key = key.substring(startIndex,stopIndex);          
          result.getCounterSet(Constants.COUNTER_SET_ERROR_RECORDS).getCounterSet(key).getCounter("Total").increment();
          
          log.error(ee);
          // The ExecutionException itself is stored, not its root cause.
          exceptions.add(ee);
        }
      }
    }
    catch(InterruptedException ie) {
      log.error(ie);
    }
    finally {
      // by definition if we are here we can flip the result flag for processing is complete
      result.setDone();
      // Counts every completed future, whether it succeeded or failed.
      log.info("CSM has verified " + i + " records");
    }
    
    if(log.isDebugEnabled()) {
      log.debug("CSM thread terminating");
    }
  }
}
