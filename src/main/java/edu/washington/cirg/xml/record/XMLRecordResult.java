package edu.washington.cirg.xml.record;

import edu.washington.cirg.util.CounterManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Counter structure for results.
 * 
 */
public class XMLRecordResult extends CounterManager {

    private static Log log = LogFactory.getLog (XMLRecordResult.class);

    /**
     * Set only through setDone, with no method to clear it, so once done this instance stays done.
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
     */
    public void setDone () {
        this.done = true;

    }

    public boolean isDone () {
        return done;
    }
}
