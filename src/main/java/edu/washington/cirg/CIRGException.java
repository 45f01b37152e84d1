/*
 * Checked base exception for this code. Its constructors forward an optional message and cause to
 * Exception unchanged, and the code set loaders wrap read and parse failures in it.
 */
package edu.washington.cirg;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The generic exception thrown by CIRG code.
 *
 */
public class CIRGException extends Exception {

    private static final long serialVersionUID = 3979268053622076980L;

    private static Log log = LogFactory.getLog(CIRGException.class);

    public CIRGException() {
        super();
    }

    public CIRGException(String message) {
        super(message);
    }

    public CIRGException(String message, Throwable cause) {
        super(message, cause);
    }

    public CIRGException(Throwable cause) {
        super(cause);
    }
}
