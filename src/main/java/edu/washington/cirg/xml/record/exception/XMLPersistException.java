/*
 * A checked exception apart from XMLRecordException, so handlers that catch that type do not catch
 * this one.
 */
package edu.washington.cirg.xml.record.exception;

public class XMLPersistException extends Exception{

    public XMLPersistException() {
    }
    
    public XMLPersistException(String message) {
        super(message);
    }

    public XMLPersistException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMLPersistException(Throwable cause) {
        super(cause);
    }
}
