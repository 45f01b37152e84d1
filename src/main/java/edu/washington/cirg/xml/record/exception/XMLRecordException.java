/*
 * Checked base exception for record handling: the worker wraps its failures in it, the factory
 * throws it, and InvalidRecordException extends it.
 */
package edu.washington.cirg.xml.record.exception;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLRecordException extends Exception {

    private static Log log = LogFactory.getLog(XMLRecordException.class);
    
    
    public XMLRecordException() {
    }
    
    public XMLRecordException(String message) {
        super(message);
    }

    public XMLRecordException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMLRecordException(Throwable cause) {
        super(cause);
    }
    
}
