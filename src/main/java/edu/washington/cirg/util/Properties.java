package edu.washington.cirg.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper over java.util.Properties, loaded from an XML properties resource on the context class
 * path.
 */
public class Properties {

	private static Log log = LogFactory.getLog(Properties.class);

	private java.util.Properties props;
	private String filepath;

	public Properties(String filepath) {
		ClassLoader cl;
		InputStream in;

		this.props = new java.util.Properties();
		this.filepath = filepath;

		/* Load the properties file */
		cl = Thread.currentThread().getContextClassLoader();

		if (filepath != null) {
			in = cl.getResourceAsStream(filepath);
		} else {
			log.error("Unable to load file, filepath argument was null");
			throw new IllegalArgumentException(
					"Unable to load file, filepath argument was null");
		}

		/* Check to make sure we got something */
		if (in == null) {
			throw new IllegalArgumentException("Unable to load file " + filepath
					+ " it can't be located on classpath");
		}

		/* Parse the file */
		try (in) {
			// Expects the java.util.Properties XML format. A malformed file or read error becomes
			// IllegalArgumentException, so construction either loads fully or fails. The stream
			// is closed either way.
			props.loadFromXML(in);
		} catch (InvalidPropertiesFormatException e) {
			throw new IllegalArgumentException(e);
		} catch (IOException ioe) {
			throw new IllegalArgumentException(ioe);
		}
	}

	public String getProperty(String propertyKey) {
		// Returns null for an unknown key.
		return props.getProperty(propertyKey);
	}

	public void setProperty(String key, String value) {
		// Changes stay in memory and are not written back to the file.
		props.setProperty(key, value);
	}
}
