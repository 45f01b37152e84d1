package edu.washington.cirg.xml.record.app;

import edu.washington.cirg.util.Timer;
import edu.washington.cirg.xml.XMLUtils;
import edu.washington.cirg.xml.record.AbstractXMLRecordFactory;
import edu.washington.cirg.xml.record.XMLRecord;
import edu.washington.cirg.xml.record.exception.XMLRecordException;
import edu.washington.cirg.xml.record.XMLRecordResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the raw XML of each record, turns it into an
 * XMLRecord through the configured factory and submits it to the work queue.
 */
public class XMLRecordSAXFileHandler extends DefaultHandler{

    private static Log log = LogFactory.getLog(XMLRecordSAXFileHandler.class);
    
    private final String SCHEMA_LOCATION;
    private final String NAMESPACE;
    private final String XML_RECORD_FACTORY_CLASS;
    private final String JAXB_PACKAGE_ROOT;
    private final String ROOT_ELEMENT_NAME;
    private final boolean NAMESPACE_SUPPORT;
    private final boolean USE_TIMERS;
    
    private final CompletionService<XMLRecord> executor;
    private final BlockingQueue<XMLRecord> queue;
    private final XMLRecordFileManager manager;
    
    private XMLRecordResult result;
    private Timer parseTimer;
    private Timer submissionTimer;
    private Timer jaxbTimer;
    
    private AbstractXMLRecordFactory factory;
    private StringBuilder buf;
    private boolean inParent = false;


    /**
     * Constructor.
     * 
     * Reads the configuration from the manager and creates the record factory.
     * 
     * @param manager
     * @throws XMLRecordException
     */
    public XMLRecordSAXFileHandler(XMLRecordFileManager manager) throws XMLRecordException {
    	
    	if (log.isDebugEnabled())
    		log.debug("Creating new SAXFileHandler[" + this + "]");
    	
        this.executor                   = manager.getCompletionService();
        this.queue                      = manager.getWorkQueue();
    
        SCHEMA_LOCATION                 = manager.getManagerConfiguration().getProperty("SchemaLocation");
        NAMESPACE                       = manager.getManagerConfiguration().getProperty("Namespace");
        XML_RECORD_FACTORY_CLASS        = manager.getManagerConfiguration().getProperty("XmlRecordFactoryClass");
        JAXB_PACKAGE_ROOT               = manager.getManagerConfiguration().getProperty("JaxbPackageRoot");
    	ROOT_ELEMENT_NAME               = manager.getManagerConfiguration().getProperty("RootElementName");
    	USE_TIMERS                      = manager.getManagerConfiguration().USE_TIMERS;
        factory                         = AbstractXMLRecordFactory.newInstance(XML_RECORD_FACTORY_CLASS, JAXB_PACKAGE_ROOT);
        this.manager                    = manager;
        
    	// Namespace attributes are written only when both values are non-null and non-empty; with
    	// either one missing, records are built without them.
    	if (NAMESPACE != null && SCHEMA_LOCATION != null && !NAMESPACE.equals("") && !SCHEMA_LOCATION.equals(""))
    		NAMESPACE_SUPPORT =true;
    	else
    		NAMESPACE_SUPPORT = false;
    }



    @Override
    public void startDocument() throws SAXException {

    	result                          = manager.getXMLRecordResult();
    	// A file parsed after another is not done until its own end
    	manager.doneParsing(false);
    	
    	if (USE_TIMERS)
    	{
    		parseTimer                  = new Timer(true); //true is autostart
    		submissionTimer             = new Timer(false);
    		jaxbTimer                   = new Timer(false);
    	}
    }

    @Override
    public void startElement(String uri, String localName, String elementName,
            Attributes attributes) throws SAXException {

        // The parent check comes before inParent, so a parent-named element inside an open record
        // starts a fresh buffer and drops the partial one.
        if (factory.isParent(elementName))
        {

        	//Start a new record string buffer.
        	buf = new StringBuilder();
        	
        	inParent = true;
            buf.append("<"); 
            buf.append(elementName); //Name of the record
            // The record element gets only these namespace attributes; its own SAX attributes are
            // not copied into the buffer.
            if (NAMESPACE_SUPPORT)
            {
            	//Set proper namespace info
	            buf.append(" xsi:schemaLocation=\"");
	            buf.append(NAMESPACE);
				buf.append(" ");
				buf.append(SCHEMA_LOCATION);
				buf.append("\" xmlns=\"");
				buf.append(NAMESPACE);
				buf.append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
            }

            buf.append(">");
            
        }
        else if (inParent)
            //if we're in a parent, no matter what element we are in we'll keep adding to the buffer
        {
            buf.append("<"); 
            buf.append(elementName);
           
            //Make sure to also add attributes
            for (int i = 0; i < attributes.getLength(); i++)
            {
                String qName = attributes.getQName(i); //the attribute name
                String value = XMLUtils.encode(attributes.getValue(i)).replace("\"", "&quot;"); //the attribute's value, encoded again
                buf.append(" "); 
                buf.append(qName);
                buf.append(" = \"");
                buf.append(value);
                buf.append("\"");
            }
            buf.append(">");
        }
        
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (inParent)
        {
            // SAX hands over text with entities already resolved, so it is encoded again before
            // going back into XML. One text run may arrive in several chunks, and each is encoded
            // and appended.
            String encoded = XMLUtils.encode(new String(ch, start, length));
            
            buf.append(encoded);
        }
    }
    

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        
        // Whitespace needs no encoding and is kept as-is so the rebuilt record keeps its layout.
        if (inParent)
            buf.append(ch, start, length);
        
    }
    
    
    @Override
    public void endElement(String uri, String localName,
            String elementName) throws SAXException {


        if (factory.isParent(elementName))
        {
            buf.append("</");
            buf.append(elementName);
            buf.append(">");
            
            // The closing tag must be in the buffer before processing, because the factory reads
            // the whole buffer as one document.
            processRecord(elementName);
        }
        else if (inParent)
        {
            buf.append("</");
            buf.append(elementName);
            buf.append(">");
        }
        else if (!elementName.equals(ROOT_ELEMENT_NAME))
        	log.warn("Unknown record type [ " + elementName + " ] found");

    }

    @Override
    public void endDocument() {
    	
    	if (log.isDebugEnabled())
    		log.debug("End of document reached.  Done parsing.");
   	
    	if (USE_TIMERS)
    	{
	    	// jaxbTimer is not stopped here because processRecord already stops it after each
	    	// record.
	    	parseTimer.stop();
	    	submissionTimer.stop();
	    	
	    	result.getCounterSet("Timers").getCounter("Parse time").add(parseTimer.getElapsedTime());
	    	result.getCounterSet("Timers").getCounter("Work queue submission time").add(submissionTimer.getElapsedTime());
	    	result.getCounterSet("Timers").getCounter("JAXB time").add(jaxbTimer.getElapsedTime());
    	}
    	
    	// This tells the manager that no more records will be queued.
    	manager.doneParsing(true);
    }
    
    /**
     * Creates an XMLRecord from the raw XML collected in the buffer, via a factory,
     * and submits it to the execution service
     * 
     * @param recordName name of the record element
     */
    private void processRecord(String recordName) throws SAXException
    {

        XMLRecord record        = null;
        String className        = null;
	    	
	// A factory failure is counted and logged but not rethrown, so parsing goes on with the next
	// record.
	try
	{
            if (USE_TIMERS) //Start JAXB timer for this record
                jaxbTimer.start();

            record = factory.getRecord(recordName, buf.toString());
            if (record != null)
                className = record.getClass().getSimpleName();

            if (record == null || className == null)
            {className = "unknown";}//just in case something weird happens
    		
	}
	catch (XMLRecordException e){
		className = "unknown"; //a record the factory rejects has no class either
		log.error(e);
		log.error(buf.toString());
	   	result.getCounterSet("Record Counts").getCounterSet(className).getCounter(XMLRecord.Status.Error.toString()).increment();
	   	result.getCounterSet("Invalid Record Counts").getCounterSet("Parse error").getCounter("Total").increment();
	}
        finally
        {
            if (USE_TIMERS) //Stop JAXB timer for this record
                jaxbTimer.stop();
            
            //Count every record, whether or not it could be parsed
            result.getCounterSet("Record Counts").getCounterSet(className).getCounter("Total records").increment();
            
            //Clear the buffer for the next record
            buf = null;
        
            // Resetting inParent keeps text and tags between records out of the buffer, which is
            // null until the next record starts.
            inParent = false;
        }

        // The parse timer is paused while the record is submitted, so time spent blocked on a full
        // queue counts as submission time, not parse time. It restarts at the end of this method.
        if (USE_TIMERS)
            parseTimer.stop();
    	
    	if (record != null)
    	{
    		try {
                    if (USE_TIMERS)
                        submissionTimer.start();
                    
                    // put blocks while the queue is full, which slows the parser down to the pace
                    // of the workers.
                    queue.put(record);//block if full
                    
                    // One worker is started for each queued record. A worker takes whichever
                    // record is at the head of the queue, not necessarily this one, but the number
                    // of takes matches the number of puts.
                    executor.submit(new XMLRecordWorker(manager));
                    
                    if (USE_TIMERS)
                        submissionTimer.stop();
                    } 
                    catch (InterruptedException e) {
                            log.error(e);
                            // Wrapping the interruption in a SAXException stops the whole parse.
                            throw new SAXException(e);
                    }
    	}
    	else
    	{
            // No worker is submitted for a null record, which keeps workers and queued records
            // one-to-one.
            log.error("Null XMLRecord object, cannot submit");
    	}
    	
    	if (USE_TIMERS)
    		parseTimer.start();
    	
    }

}
