/*
 * Signals a rejected record and can carry a foreign key value, which the two-string constructor
 * also appends to the message. CompletionServiceMonitor cuts error text at the last " ForeignPk",
 * so records that fail the same way are counted under one key.
 */
package edu.washington.cirg.xml.record;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InvalidRecordException extends XMLRecordException {
  private static Log log=LogFactory.getLog( InvalidRecordException.class );
  
  private String foreignPk;
  
  /**
   * This is null unless the two-string constructor was used.
   */
  public String getForeignPk() {
    return foreignPk;
  }
  
  /**
   * @see java.lang.Exception#Exception()
   */
  public InvalidRecordException() {
    super();
  }
  
  /**
   * @see java.lang.Exception#Exception(String message)
   */
  public InvalidRecordException(String message) {
    super(message);
  }
  
  /**
   * @see java.lang.Exception#Exception(String message, Throwable cause)
   */
  public InvalidRecordException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * @see java.lang.Exception#Exception(Throwable cause)
   */
  public InvalidRecordException(Throwable cause) {
    super(cause);
  }
  
  /**
   * Example: message "bad" with foreignPk "42" gives the message "bad ForeignPk = 42".
   */
  public InvalidRecordException(String message, String foreignPk) {
    super(message + " ForeignPk = " + foreignPk);
    this.foreignPk=foreignPk;
  }
}
