/*
 * Holds the application's settings in one Properties table filled from XML property resources, and
 * derives a few typed fields from it. The constructor loads the default resource. Each later
 * loadProperties call merges another resource over the same table, so repeated keys replace
 * earlier values. It then recomputes the code set, timer flag, parser class and thread count from
 * the merged table.
 */
package edu.washington.cirg.xml.record.app;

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

public class ManagerConfiguration
{

	private static Log log = LogFactory.getLog(ManagerConfiguration.class);
	
	private static final String DEFAULT_PROPS_FILE = "defaultProperties.xml";
	public CodeSet CODESET = null;

	public boolean USE_TIMERS = false;
	
	private String SAX_PARSER_CLASS;
	private int NUM_THREADS = 1;
	
	private final Properties properties;
	
	public ManagerConfiguration() throws CIRGConfigurationException
	{
		if (log.isDebugEnabled()) log.debug("Creating new ManagerConfiguration object [" + this + "]");
		properties = new Properties();
		loadProperties(DEFAULT_PROPS_FILE);
	}
	
	/**
	 * The name is looked up through the thread's context class loader, so it must be a classpath
	 * resource name, not a file system path; a missing resource raises the configuration
	 * exception.
	 */
	public void loadProperties(String filename) throws CIRGConfigurationException
	{
		try
		{
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			log.info("Loading " + filename);
			InputStream is = cl.getResourceAsStream(filename);
			if (is == null) throw new CIRGConfigurationException("Unable to load " + filename);
			properties.loadFromXML(is);
		}
		catch (InvalidPropertiesFormatException e)
		{
			throw new CIRGConfigurationException(e);
		}
		catch (IOException e)
		{
			throw new CIRGConfigurationException(e);
		}
		
		if (this.getProperty("CodeSetFileName") != null)
		{
			try
			{
				CODESET = CodeSetFactory.newInstance().getCodeSet(CodeSetFactory.Loader.CSV, this.getProperty("CodeSetFileName"));
			}
			catch (CIRGException e)
			{
				//A code set that cannot be loaded is a critical error
				throw new CIRGConfigurationException(e);
			}
		}
		
		// Boolean.valueOf gives false for a missing key or any text other than a case-insensitive
		// true.
		USE_TIMERS = Boolean.valueOf(getProperty("UseTimers"));
		
		SAX_PARSER_CLASS = this.getProperty("org.xml.sax.parser");
		// Integer.parseInt throws NumberFormatException when the key is absent or not a number,
		// and that unchecked exception escapes instead of CIRGConfigurationException.
		NUM_THREADS = Integer.parseInt(this.getProperty("NumberWorkerThreads"));
		
	}
	
	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}
	
	public Properties getProperties()
	{
		return properties;
	}
	
	public int getNumThreads()
	{
		return NUM_THREADS;
	}
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

}
