package edu.washington.cirg.xml.record;

import edu.washington.cirg.util.CounterManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counter structure
 * 
 */
public class XMLRecordFileResult extends CounterManager {

    private static Log log = LogFactory.getLog (XMLRecordFileResult.class);

    /**
     * Set only through setDone and never cleared here. Once done, cleanup's wait loop ends at once
     * for any later use of the same instance.
     */
    private volatile boolean done = false;

    private String site;

    public void setSite (String site) {
        this.site = site;
    }

    public String getSite () {
        return site;
    }

    /**
     * Set that indicates the file has been successfully parsed through all SAX parsing and JAXB conversion steps.
     * <p>
     * {@link XMLRecordFileManager#cleanup()} waits for this before finishing.
     */
    public void setDone () {
        this.done = true;

    }

    public boolean isDone () {
        return done;
    }
}
