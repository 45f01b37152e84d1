package edu.washington.cirg.xml.record;

import edu.washington.cirg.xml.record.exception.XMLRecordException;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses provide getRecord and isParent. Only instances made through newInstance have a JAXB
 * context. One built directly has a null unmarshaller.
 */
public abstract class AbstractXMLRecordFactory {
  private static Log log = LogFactory.getLog(AbstractXMLRecordFactory.class);
  private JAXBContext jaxbContext;
  private Unmarshaller unmarshaller;
  
  /**
   * Main factory method: returns an XML record from the supplied element name and XML.
   * @param elementName Name of the root element
   * @param xml XML representation of the object
   * @return An XML record based on the supplied xml
   * @throws XMLRecordException 
   */
  abstract public XMLRecord getRecord( String elementName, String xml ) throws XMLRecordException;
  
  /**
   * Test if the supplied elementName is the root element name for the records.
   * @param elementName Element name to test
   * @return True if the supplied element name is being handled by this factory
   */
  abstract public boolean isParent( String elementName );
  
  /**
   * Gets an unmarshaller loaded for the supplied JaxbPackageRoot
   * @return An unmarshaller loaded for the supplied JaxbPackageRoot
   */
  public Unmarshaller getUnmarshaller() {
    // Null unless this instance was created through newInstance.
    return unmarshaller;
  }
 
  /**
   * Creates an instance of the specified factory class initialized with the 
   * supplied JAXB package root.
   * @param className Name of the <code>AbstractXMLRecordFactory</code> implementing class
   * @param jaxbPackageRoot JAXB package root 
   * @return new <code>AbstractXMLRecordFactory</code> Object
   * @throws XMLRecordException 
   * @throws IllegalArgumentException If either of the supplied argunments is <code>null</code>
   */
  public static AbstractXMLRecordFactory newInstance(String className, String jaxbPackageRoot) 
      throws XMLRecordException {
    Object o = null;
    if(className == null) {
      throw new IllegalArgumentException("argument className cannot be null");
    }
    if(jaxbPackageRoot == null) {
      throw new IllegalArgumentException("argument jaxbContextPackageRoot cannot be null");
    }
    try {
      // The class needs an accessible no-argument constructor for newInstance to work.
      o = Class.forName(className).newInstance();
    } catch (ClassNotFoundException e) {
      throw new XMLRecordException(e);
    } catch (SecurityException e) {
      throw new XMLRecordException(e);
    } catch (IllegalArgumentException e) {
      throw new XMLRecordException(e);
    } catch (IllegalAccessException e) {
      throw new XMLRecordException(e);
    } catch (InstantiationException e) {
      throw new XMLRecordException(e);
    }
    // The type is checked only after construction, so the constructor of a class of the wrong type
    // still runs.
    if(o instanceof AbstractXMLRecordFactory) {
      AbstractXMLRecordFactory factory = (AbstractXMLRecordFactory)o;
      // The JAXB context is built after construction, so subclass constructors cannot use the
      // unmarshaller.
      factory.setJaxbContext(jaxbPackageRoot);
      return factory;
    } else {
      throw new XMLRecordException("Class [ " + className + " ] is not an instance of XMLRecordFactory");
    }
  }
  
  /**
   * Returns a JAXB unmarshalled object from the supplied text
   * @param xml 
   * @return An Object representing the unmarshalled XML
   * @throws XMLRecordException 
   */
  public Object unmarshal(String xml) throws XMLRecordException {
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Namespace awareness is needed because JAXB binds elements by namespace URI.
      spf.setNamespaceAware(true);
      // External entities and external DTDs are not loaded. A parser that does not support one of
      // these features fails here, and the failure is wrapped as XMLRecordException.
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      XMLReader reader = spf.newSAXParser().getXMLReader();
      // A null xml throws NullPointerException from StringReader.
      return unmarshaller.unmarshal(new SAXSource(reader, new InputSource(new StringReader(xml))));
    } catch (JAXBException e) {
      throw new XMLRecordException(e);
    } catch (ParserConfigurationException e) {
      throw new XMLRecordException(e);
    } catch (SAXException e) {
      throw new XMLRecordException(e);
    }
  }
  
  /** Constructor for subclasses; instances are created through newInstance */
  protected AbstractXMLRecordFactory() {
    // do nothing
  }
  
  /**
   * Initializes a new JAXB context and unmarshaller for the supplied JAXB package root
   * @param jaxbPackageRoot jaxb package root for the records used in this instance
   * @throws XMLRecordException 
   */
  private void setJaxbContext(String jaxbPackageRoot) throws XMLRecordException {
    try {
      // The context path may list several packages separated by colons. The concrete subclass's
      // class loader is used to find the bound classes.
      jaxbContext = JAXBContext.newInstance(jaxbPackageRoot, getClass().getClassLoader());
      unmarshaller = jaxbContext.createUnmarshaller();
    } catch (JAXBException e) {
      throw new XMLRecordException(e);
    }
  } 
}
