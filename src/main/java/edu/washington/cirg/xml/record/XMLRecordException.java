package edu.washington.cirg.xml.record;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic exception wrapper for XMLRecord issues.
 * <p>
 *
 */
public class XMLRecordException extends Exception {

    private static Log log = LogFactory.getLog (XMLRecordException.class);

    /**
     * Does not record the thrown exception
     */
    public XMLRecordException () {
        super ();
    }

    public XMLRecordException (String message) {
        super (message);
    }

    public XMLRecordException (String message, Throwable cause) {
        super (message, cause);
    }

    /**
     * Per Throwable, the message becomes the cause's toString, or null when the cause is null.
     */
    public XMLRecordException (Throwable cause) {
        super (cause);
    }
}
