package edu.washington.cirg.util;

import edu.washington.cirg.CIRGException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Name-to-value map loaded once from an XML resource. Each child of the root element supplies one
 * pair from its name and value attributes.
 */
public class CodeSet {
	
	private static Log log = LogFactory.getLog(CodeSet.class);
	
	/**
	 * String containing the name of the file this code set was loaded from
	 */
	private String sFileName;

	/**
	 * Map containing the code name/value pairs
	 */
	private Map<String, String> mCodes;
	
	/**
	 * Failing to find, read or parse the file surfaces as CIRGException, so a constructed CodeSet
	 * always has a loaded map.
	 */
	public CodeSet(String fileName) throws CIRGException {
		this.sFileName = fileName;
		
		try {
			mCodes = loadMap();
		} catch (DocumentException de) {
			log.error(de);
			throw new CIRGException(de);
		} catch (IllegalArgumentException iae) {
			log.error(iae);
			throw new CIRGException(iae);
		}
	} // ctor
	
	/**
	 * Returns whether a code name exists in the code set
	 * @param codeName The code name to check for 
	 * @return Whether <code>codeName</code> exists
	 */
	public boolean exists(String codeName) {
		// A name mapped to a null value, such as an element with no value attribute, counts as
		// absent here.
		if(mCodes.get(codeName) != null) {
			return true;
		}
		
		return false;
	} // exists()
	
	/**
	 * Returns the value for a given code.
	 * @param codeName The code name to retrieve
	 * @return Code's value
	 */
	public String getValue(String codeName) {
		return mCodes.get(codeName);
	} // getValue()
	
	/**
	 * Sets a code and value wihout doing any validation
	 * @param name Name of the code
	 * @param value Value for the code
	 */
	public void put(String name, String value) {
		// Adds or overwrites an entry in memory only. The file is not changed.
		mCodes.put(name, value);
	} 
	
	@SuppressWarnings("unchecked")
	private Map<String, String> loadMap() throws DocumentException, IllegalArgumentException {
		ClassLoader cl;
		InputStream in;

		/* Load the code set file */
		cl = Thread.currentThread().getContextClassLoader();

		// The name is resolved by the context class loader, so it is a classpath resource path,
		// not a file system path.
		if (sFileName != null) {
			in = cl.getResourceAsStream(sFileName);
		} else {
			log.error("Unable to load file, filename argument was null");
			throw new IllegalArgumentException("Unable to load file, filename argument was null");
		}

		/* Check to make sure we got something */
		if (in == null) {
			throw new IllegalArgumentException("Unable to load file " + sFileName
					+ " it can't be located on classpath");
		}

		/* Parse the file */
		Map<String, String> codeMap = new HashMap<String, String>();
		SAXReader xmlReader = new SAXReader(); 
		Document xmlDocument = null;
		
		try {
			xmlDocument = xmlReader.read(in);
		} catch (DocumentException de) {
			log.error(de);
			throw de;
		} finally {
			try {
				in.close();
			} catch (IOException ioe) {
				log.error(ioe);
			}
		}
		
		// Retrieve the root element from the XML document
		Element rootElement = xmlDocument.getRootElement();
		
		// Every child of the root is read, whatever its tag. A duplicate name keeps the last
		// value, and a missing attribute is stored as null.
		for (Iterator<Element> codeElement = rootElement.elementIterator(); codeElement.hasNext();) {
			Element code = codeElement.next();
			codeMap.put(code.attributeValue(Constants.NAME_ATTRIBUTE), code.attributeValue(Constants.VALUE_ATTRIBUTE));
		}

		return codeMap;
	}
}
