package edu.washington.cirg.xml.record;

import edu.washington.cirg.CIRGConfigurationException;
import edu.washington.cirg.CIRGException;
import edu.washington.cirg.codes.CodeSet;
import edu.washington.cirg.codes.CodeSetFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores the properties and methods common to the XMLRecordFileManager class.
 * 
 * @see XMLRecordFileManager
 */
public class ManagerConfiguration {
  /** ManagerConfiguration logger */
  private static Log log=LogFactory.getLog( ManagerConfiguration.class );
  
  /** Default location for the properties file */
  private static final String DEFAULT_PROPS_FILE = "defaultProperties.xml";
  
  /** Access Code Code Set */
  public CodeSet CODESET = null;
  /** Whether processing will be timed */
  public boolean USE_TIMERS = false;
  // TODO need to find this at runtime and force the parser explicitly somehow
  /**Parser class name */
  private String SAX_PARSER_CLASS;
  /** Number of worker threads to execute */
  private int NUM_THREADS = 1;
  /** Properties file object for the ManagerConfiguration */
  private final Properties properties;
  
  /** Constructs the ManagerConfiguration object */
  public ManagerConfiguration() throws CIRGConfigurationException {
    if ( log.isDebugEnabled() ) {
      log.debug( "Creating new ManagerConfiguration object [" + this + "]" );
    }
    this.properties = new Properties();
    // The defaults are loaded from the classpath root. If they are missing or unreadable,
    // construction fails.
    loadProperties( DEFAULT_PROPS_FILE );
  }
  
  /**
   * Loads the supplied XML file containing the manager configuration values.
   * @param filename XML file containing the manager configuration values.
   * @throws CIRGConfigurationException 
   */
  public void loadProperties( String filename ) throws CIRGConfigurationException {
    // This can be called again to overlay another file. Keys in the new file replace old values,
    // all other keys remain, and the derived fields are recomputed from the merged set.
    try {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      log.info( "Loading " + filename );
      InputStream fstream = loader.getResourceAsStream( filename );
      if ( fstream == null ) {
        throw new CIRGConfigurationException( "Unable to load " + filename );
      }
      // loadFromXML closes the stream when it returns.
      properties.loadFromXML( fstream );
    }
    catch ( InvalidPropertiesFormatException e ) {
      throw new CIRGConfigurationException( e );
    }
    catch ( IOException e ) {
      throw new CIRGConfigurationException( e );
    }
    
    // The code set is reloaded only when the key is present. Otherwise CODESET keeps its previous
    // value, which is null at first.
    if(getProperty( Constants.PROP_CODE_SET_FILE_NAME ) != null) {
      try {
        CODESET = CodeSetFactory.newInstance().
            getCodeSet( CodeSetFactory.Loader.CSV, getProperty( Constants.PROP_CODE_SET_FILE_NAME ) );
      } catch (CIRGException e) {
        throw new CIRGConfigurationException(e);
      }
    }
    // A missing value yields false. Only "true", in any case, enables timers.
    USE_TIMERS = Boolean.valueOf( getProperty( Constants.USE_TIMERS_KEY ) ).booleanValue();
    SAX_PARSER_CLASS = getProperty( Constants.SAX_PARSER_CLASS_KEY );
    // Throws NumberFormatException if the merged properties lack a numeric thread count.
    NUM_THREADS = Integer.parseInt( getProperty( Constants.NUM_THREADS_KEY ) );
  }
  
  /**
   * Gets the value of the supplied property.
   * @param key Property key for the required property
   * @return The value of the supplied property
   */
  public String getProperty(String key) {
    return properties.getProperty(key);
  }
  
  /**
   * Gets a reference to this object's property object
   * @return A reference to this object's property object
   */
  public Properties getProperties() {
    // This is the live object. Changes made through it or through setProperty do not update
    // USE_TIMERS or NUM_THREADS until loadProperties runs again.
    return properties;
  }
  
  /**
   * Gets the NUM_THREADS Property
   * @return The NUM_THREADS Property
   */
  public int getNumThreads() {
    return NUM_THREADS;
  }
  
  /**
   * Sets the supplied property
   * @param key Key to set
   * @param value Value to set
   */
  public void setProperty(String key, String value) {
    properties.setProperty(key, value);
  }
}
