/*
 * Signals a record that fails its checks; the worker marks it Error and rethrows it without
 * logging. It can carry an optional foreign key.
 */
package edu.washington.cirg.xml.record.exception;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InvalidRecordException extends XMLRecordException {

    private static Log log = LogFactory.getLog(InvalidRecordException.class);
    
    private String foreignPk;
    
    //Optional; also included in the message for logging
    public String getForeignPk()
    {return foreignPk;}

    public InvalidRecordException() {
    }
    
    public InvalidRecordException(String message) {
        super(message);
    }

    public InvalidRecordException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidRecordException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Message "bad" with key "42" gives "bad ForeignPk = 42"; the other constructors leave
     * foreignPk null.
     */
    public InvalidRecordException(String message, String foreignPk) {
        super(message + " ForeignPk = " + foreignPk);
        this.foreignPk = foreignPk;
    }
    
}
