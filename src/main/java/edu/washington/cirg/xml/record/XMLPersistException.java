package edu.washington.cirg.xml.record;

/**
 * A checked exception whose constructors all pass straight through to Exception.
 */
public class XMLPersistException extends Exception {
  
  /**
   * @see java.lang.Exception#Exception()
   */
  public XMLPersistException() {
    super();
  }

  /**
   * @see java.lang.Exception#Exception(String message)
   */
  public XMLPersistException(String message) {
    super(message);
  }

  /**
   * @see java.lang.Exception#Exception(String message, Throwable cause)
   */
  public XMLPersistException(String message, Throwable cause) {
    super(message,cause);
  }

  /**
   * @see java.lang.Exception#Exception(Throwable cause)
   */
  public XMLPersistException(Throwable cause) {
    super(cause);
  }
  
}
