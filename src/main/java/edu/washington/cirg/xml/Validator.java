/*
 * Validates an XML stream with a schema-validating dom4j SAX reader and collects recoverable parse
 * errors. isValid builds the reader, attaches an ErrorLogger that appends into this instance's
 * errors list, parses the stream, and reports valid only when that list stayed empty. The list is
 * shared by reference, so getErrors shows exactly what the logger captured. The error cap set at
 * construction lets the logger end the parse early by throwing. Interceptor is a SAX filter that
 * turns verifier violations into messages naming the line, the element and, for bad text, the
 * buffered content.
 */
package edu.washington.cirg.xml;

import com.sun.msv.verifier.ErrorInfo;
import com.sun.msv.verifier.ValidityViolation;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.XMLFilterImpl;

public class Validator {

  /** Validator logger */
  private static Log log = LogFactory.getLog(Validator.class);

  /**
   * Usage method
   * @param args command line arguments
   */
  public static void main(String[] args) {
    // With no argument this throws before the try, so the failure is not logged like the others
    // below.
    String qualifiedFileName = args[ 0 ];
    try {
      // Passing -1 sets no error cap, so the whole file is parsed and every recoverable error is
      // logged.
      boolean valid = new Validator(new FileInputStream( qualifiedFileName ), -1).isValid();
      if ( ! valid ) {
        log.error( "Document is not valid" );
      } else {
        log.info( "Document is valid" );
      } 
    } catch ( Throwable t ) {
      log.error( t );
    }
  }
  
  private InputStream is;
  /**
   * The same list instance is handed to every ErrorLogger that isValid creates and is never
   * cleared, so a second isValid call also counts the errors from the first.
   */
  private List<SAXParseException> errors;
  /** maximum number or errors to capture in the list */
  private int maxNumberOfErrors = -1;
  
  /**
   * A maxNumberOfErrors of -1 collects errors without limit; see ErrorLogger.error for how other
   * values stop parsing.
   */
  public Validator( InputStream is, int maxNumberOfErrors ) {
    this.is = is;
    this.errors = new ArrayList<SAXParseException>();
    this.maxNumberOfErrors = maxNumberOfErrors;
  }
  
  public Validator( InputStream is ) {
    this( is, -1 );
  }
  
  public List getErrors() {
    return errors;
  }
  
  public boolean isValid() throws DocumentException, SAXException {
    SAXReader xmlReader = new SAXReader();
    xmlReader.setErrorHandler( new ErrorLogger(errors, maxNumberOfErrors)  );
    // Schema validation is switched on, while external general and parameter entities are not
    // resolved, so the parse loads no entity content from outside the stream.
    xmlReader.setFeature( "http://apache.org/xml/features/validation/schema", true);
    xmlReader.setFeature( "http://xml.org/sax/features/external-general-entities", false);
    xmlReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false);
    xmlReader.setMergeAdjacentText(false);
    xmlReader.setValidation(true);
    // Recoverable errors go to the ErrorLogger instead of ending the parse; once the cap is hit,
    // its SAXException ends the read with an exception rather than a false return.
    xmlReader.read( is );

    // Only entries in errors decide the result; fatalError and warning add nothing to the list.
    if ( errors.size() == 0 ) {
      return true;
    }
    return false;
  }
  
  /**
   * ErrorLogger error handler for Xerces
   * Exposes an API to <code>Validator</code> to load error lists
   * of <code>SAXParseException</code>s. A <code>SAXException</code> is
   * only thrown once the maximum number of errors has been reached.
   */
  public static class ErrorLogger implements ErrorHandler {
    private static Log log = LogFactory.getLog(ErrorLogger.class);
    private List errors;
    /** maximum number or errors to capture in the list */
    private int maxNumberOfErrors;
    
    /**
     * The errors list is written through, not copied, so additions show up in the Validator's own
     * list.
     */
    ErrorLogger(List errors, int maxNumberOfErrors) {
      this.errors = errors;
      this.maxNumberOfErrors = maxNumberOfErrors;
    }
    
    public void error(SAXParseException error) throws SAXException {
      log.error("Error parsing XML: (" + error.getLineNumber() + ") " + error.getMessage());
      errors.add(error);
      // Example with a cap of 3: the third error is added, size 3 >= 3 throws, and the list keeps
      // 3 entries. A cap of 0 or below -1 also throws on the first error, because size 1 is
      // already >= the cap.
      if ( maxNumberOfErrors != -1 && errors.size() >= maxNumberOfErrors ) {
        throw new SAXException( "Maximum number of errors exceeded, stopping parsing" );
      }
    }
    
    /**
     * Only logs; a fatal error is not put in errors, so isValid's count does not include it.
     */
    public void fatalError( SAXParseException error ) {
      log.fatal( error );
    }
    
    public void warning( SAXParseException e ) {
      log.warn( "Warning parsing XML: (" + e.getLineNumber() + ") " + e.getMessage() );
    }
  }
  
  /** 
   * Hooks into the parsing life cycle to report validation errors
   * with the line number and element they occurred in.
   */
  private static class Interceptor extends XMLFilterImpl {
    /**
     * Holds character data received since the last end tag; it is read only when building BadText
     * messages.
     */
    private StringBuffer buffer = new StringBuffer();
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String ns, String localname, String qName, Attributes attributes) throws SAXException {
      StringBuffer sb;
      
      ErrorInfo errorInfo = null;
      try {
        // Violations thrown by the downstream handler are caught here; any other SAXException
        // passes through unchanged.
        super.startElement(ns,localname,qName,attributes);
      }
      catch( ValidityViolation v ) {
        errorInfo = v.getErrorInfo();
        int lineNumber = v.getLineNumber();
        sb = new StringBuffer();
        sb.append( "Validation error, line [ ");
        sb.append( lineNumber );
        sb.append( " ] within element <" );
        sb.append( qName );
        sb.append( ">" );

        // If errorInfo matches none of these kinds, or is null, the message ends after the element
        // name.
        if( errorInfo instanceof ErrorInfo.BadText ) {
          sb.append( " file value=" );
          sb.append( buffer.toString().trim() );
          sb.append( ": Illegal content value" );
        } else if( errorInfo instanceof ErrorInfo.BadTagName ) {
          sb.append( ": Illegal tag name" );
        } else if( errorInfo instanceof ErrorInfo.BadAttribute ) {
          sb.append( ": Bad attribute name" );
        } else if( errorInfo instanceof ErrorInfo.ElementErrorInfo ) {
          sb.append( ": Element error" );
        } else if( errorInfo instanceof ErrorInfo.IncompleteContentModel ) {
          sb.append( ": Incomplete content model" );
        } else if( errorInfo instanceof ErrorInfo.MissingAttribute ) {
          sb.append( ": Missing attribute" );
        }
        
        log.error(sb.toString());
        // The violation's own message is appended after " | " and its stack trace is copied, but
        // the violation is not set as the cause.
        SAXException se = new SAXException(sb.toString() + " | " + v.getMessage() );
        se.setStackTrace(v.getStackTrace());
        throw se;
      }
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String ns, String name, String qName) throws SAXException {
      ErrorInfo errorInfo = null;
      int lineNumber;
      StringBuffer sb;
  
      try {
        super.endElement(ns,name,qName);
      }
      catch(ValidityViolation v) {
        errorInfo = v.getErrorInfo();
        lineNumber = v.getLineNumber();
  
        sb = new StringBuffer();
        sb.append( "Validation error, line [ ");
        sb.append( lineNumber );
        sb.append( " ] within element <" );
        sb.append( qName );
        sb.append( ">" );
  
        if(errorInfo instanceof ErrorInfo.BadText) {
          sb.append( " file value=" );
          sb.append( buffer.toString().trim() );
          sb.append( ": Illegal content value" );
        } else if(errorInfo instanceof ErrorInfo.BadTagName) {
          sb.append( ": Illegal tag name" );
        } else if(errorInfo instanceof ErrorInfo.BadAttribute) {
          sb.append( ": Bad attribute name" );
        } else if(errorInfo instanceof ErrorInfo.ElementErrorInfo) {
          sb.append( ": Element error" );
        } else if(errorInfo instanceof ErrorInfo.IncompleteContentModel) {
          sb.append( ": Incomplete content model" );
        } else if(errorInfo instanceof ErrorInfo.MissingAttribute) {
          sb.append( ": Missing attribute" );
        }
        
        log.error(sb.toString());
        SAXException se = new SAXException(sb.toString() + " | " + v.getMessage() );
        se.setStackTrace(v.getStackTrace());
        throw se;
      }
      finally {
        // Runs on success and on failure, so a BadText report only covers text received since the
        // previous end tag.
        buffer = new StringBuffer();
      }
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
      super.characters(ch,start,length);
      // Text is buffered only after the downstream handler accepts it; a throw from super skips
      // the append.
      buffer.append(ch, start, length);
    }
  }
}
