/*
 * Signals a configuration problem as a subtype of CIRGException, so handlers for the general
 * exception also catch it. Its four constructors pass the message and cause straight to the
 * parent.
 */
package edu.washington.cirg;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* An exception thrown when a CIRG configuration problem occurs.
* 
*/
public class CIRGConfigurationException extends CIRGException {

    private static Log log = LogFactory.getLog(CIRGConfigurationException.class);

    public CIRGConfigurationException() {
        super();
    }

    public CIRGConfigurationException(String message) {
        super(message);
    }

    public CIRGConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CIRGConfigurationException(Throwable cause) {
        super(cause);
    }
}
