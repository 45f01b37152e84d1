package edu.washington.cirg.xml;

import com.sun.msv.verifier.ErrorInfo;
import com.sun.msv.verifier.ValidityViolation;
import com.sun.msv.verifier.jarv.TheFactoryImpl;

import edu.washington.cirg.CIRGException;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.io.SAXWriter;
import org.iso_relax.verifier.Schema;
import org.iso_relax.verifier.Verifier;
import org.iso_relax.verifier.VerifierConfigurationException;
import org.iso_relax.verifier.VerifierFactory;
import org.iso_relax.verifier.VerifierHandler;
import org.xml.sax.SAXException;

/**
 * Collection of common XML processing utilities
 * 
 * Methods to access/manipulate XML.
 * This class has knowledge of the DOM, SAX, JAXB libs.
 * 
 * Common data validation functionality
 * 
 */
public class XMLUtils {
  
  private static Log log = LogFactory.getLog(XMLUtils.class);
  
  /** Prevent class instantiation */
  private XMLUtils() { }
  
  /**
   * Common codes control character encoding.
   * 
   * Currently this methods works on the following table only.
   * 
   * String to Encode | Encoding 
   * ------------------+---------
   * &                | &amp;
   * <                | &lt;
   * >                | &gt;
   * 
   * @param toEncode String to encode
   * @return XML encoding a string containing control characters
   */
  public static String encode(String toEncode) {
    // "&" must be replaced first. Otherwise the "&" inside "&lt;" and "&gt;" would be escaped
    // again, giving "&amp;lt;". Quotes pass through unchanged. A null argument throws
    // NullPointerException.
    return toEncode.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">","&gt;");
  }
  
  /**
   * Return an XML formatted date String 
   * 
   * The date will be of the following format: <code> 2008-01-03T12:03:23 </code>
   * @param c The date to format
   * @return An XML formatted date String
   */
  public static String getXMLDate(Calendar c) {
    Date d = c.getTime();
    // A new formatter is made per call because SimpleDateFormat cannot be shared across threads.
    // It uses the JVM default time zone, not the zone of c, and writes no offset. HH is the
    // 24-hour clock.
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    return formatter.format(d);
  }
  
  /**
   * Validates a <code>Document</code> object against the supplied schema.
   *  
   * @param schemaPath 
   *          Parameter specifies the name of the ISORelax schema on the classpath.
   * @param dom4jDoc
   *          Parameter supplies a dom4j object to be validated.
   * @throws CIRGException     
   *           If the document is invalid, the schema cannot be loaded or some other unrecoverable error.                          
   */
  public static void validate ( String schemaPath, Document dom4jDoc ) throws CIRGException {
    // The schema is compiled on every call. To validate many documents, compile once with
    // getISORelaxSchema and use the Schema overload.
    validate(getISORelaxSchema(schemaPath), dom4jDoc);
  }
  
  /**
   * Validates a <code>Document</code> object against the supplied schema.
   *  
   * @param schema Parameter specifies an ISORelax schema.
   * @param dom4jDoc Parameter supply a Dom4J object to be validated.
   * @throws CIRGException     
   *           If the document is invalid or some other unrecoverable error occurs.                          
   */
  public static void validate ( Schema schema, Document dom4jDoc ) throws CIRGException {
    
    try {
      // Setup the verifier framework
      Verifier verifier = schema.newVerifier();
      VerifierHandler handler = verifier.getVerifierHandler();
      
      // Send the serialized Document through the verifier handler
      SAXWriter w = new SAXWriter(handler);
      // The handler throws ValidityViolation at the first violation, so only the first problem is
      // reported.
      w.write(dom4jDoc);
      
    } catch (VerifierConfigurationException e) {
      log.error( e );
      throw new CIRGException( e );
    } catch (ValidityViolation v) {
      // Log the kind of violation before rethrowing
      ErrorInfo errorInfo = v.getErrorInfo();
      // ValidityViolation is caught before SAXException because it is a subclass. In the other
      // order, this block would never run.
      if( errorInfo instanceof ErrorInfo.BadText ) {
        log.error( "Bad text string" );
      } else if( errorInfo instanceof ErrorInfo.BadTagName ) {
        log.error( "Illegal tag name" );
      } else if( errorInfo instanceof ErrorInfo.BadAttribute ) {
        log.error( "Bad attribute name" );
      } else if( errorInfo instanceof ErrorInfo.ElementErrorInfo ) {
        log.error( "Element error" );
      } else if( errorInfo instanceof ErrorInfo.IncompleteContentModel ) {
        log.error( "incomplete content model" );
      } else if( errorInfo instanceof ErrorInfo.MissingAttribute ) {
        log.error( "Missing attribute" );
      }
      throw new CIRGException( v );
    } catch (SAXException e) {
      log.error( e );
      throw new CIRGException( e );
    }
  }
  
  /**
   * Compiles an ISORelax schema loaded from the classpath
   * @param schemaPath Classpath location of the schema
   * @return The compiled ISORelax schema
   * @throws CIRGException 
   */
  public static Schema getISORelaxSchema(String schemaPath) throws CIRGException {
    VerifierFactory factory = new TheFactoryImpl();
    InputStream is = null;
    
    try {
      is = Thread.currentThread().getContextClassLoader().getResourceAsStream(schemaPath);
      if(is == null) {
        throw new CIRGException("Unable to load file " + schemaPath + " it can't be located on classpath");
      }
      return factory.compileSchema(is);
    } catch (VerifierConfigurationException e) {
      log.error(e);
      throw new CIRGException(e);
    } catch (SAXException e) {
      log.error(e);
      throw new CIRGException(e);
    } catch (IOException e) {
      log.error(e);
      throw new CIRGException(e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          log.error(e);
        }
      }
    }
  }
}
