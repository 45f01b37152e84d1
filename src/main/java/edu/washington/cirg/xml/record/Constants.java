package edu.washington.cirg.xml.record;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds property keys and counter names shared by the record-processing classes.
 */
public class Constants {
  private static Log log = LogFactory.getLog(Constants.class); 
  
  /** Prevent class instantiation */
  private Constants() { }

  // if not using the schema validation attribute, the parser class MUST be set
  /** Name of the SAX parser property */
  public static final String SAX_PARSER_CLASS_KEY = "org.xml.sax.parser";
  /** Name of the property that stores number of worker threads */
  public static final String NUM_THREADS_KEY = "NumberWorkerThreads";
  /** Indicates if timing will be done by the Manager object */
  public static final String USE_TIMERS_KEY = "UseTimers";  
  /** Indicates if persisting records of successfully validated objects */
  public static final String PERSIST_RECORDS_KEY = "PersistRecords";
  /** Schema Location property value. */
  public static final String PROP_SCHEMA_LOCATION = "SchemaLocation";
  /** Namespace property value. */
  public static final String PROP_NAMESPACE = "Namespace";
  /** XMLRecordFactory full class name */
  public static final String PROP_XML_RECORD_FACTORY_CLASS = "XmlRecordFactoryClass";
  /** The name of the root element for these records */
  public static final String PROP_ROOT_ELEMENT_NAME = "RootElementName";
  /** Access Code Code Set property value */
  public static final String PROP_CODE_SET_FILE_NAME = "CodeSetFileName";
  /** JAXB package root property value */
  public static final String PROP_JAXB_PACKAGE_ROOT = "JaxbPackageRoot";
  /*
   * Common Counter names for the core Manager class
   * Subclass implementations will add additional counters
   * when this pattern is followed elements can be easily
   * retrieved from an XMLRecordResult
   * result.getCounterSet(key).getCounterSet(key).getCounter(key)
   */
  public static final String COUNTER_TOTAL_TIME = "Total elapsed time";
  /**
   * These strings are used as keys when looking up counters, so changing the text changes the
   * lookup.
   */
  public static final String COUNTER_PARSE_TIME = "Parse time";
  public static final String COUNTER_VALIDATION_TIME = "Validation time";
  public static final String COUNTER_SUBMIT_TIME = "Work queue submission time";
  public static final String COUNTER_SYNCHRONIZE_TIME = "Synchronization time";
  
  public static final String COUNTER_PERSIST_TIME = "Persistence time";
  public static final String COUNTER_JAXB_TIME = "JAXB time";
  
  /**
   * CompletionServiceMonitor groups failed records under COUNTER_SET_ERROR_RECORDS, keyed by the
   * root-cause message.
   */
  public static final String COUNTER_SET_RECORDS = "Record Counts";
  public static final String COUNTER_SET_ERROR_RECORDS = "Invalid Record Counts";
  public static final String COUNTER_SET_TIMERS = "Timers";
  
  public static final String COUNTER_RECORDS_TOTAL = "Total records";
  
  /*
   * Counter UNITS other than counted records
   */
  public static final String COUNT_UNIT_RECORDS = "records";
  /**
   * Timer counters are measured in milliseconds.
   */
  public static final String COUNT_UNIT_TIME = "ms";
  
  /**
   * Names for the scope a counter increment applies to.
   */
  public static final String INCREMENT_UNIT_TOTAL = "total";
  public static final String INCREMENT_UNIT_FILE = "file";
  public static final String INCREMENT_UNIT_RECORD = "record";
}
