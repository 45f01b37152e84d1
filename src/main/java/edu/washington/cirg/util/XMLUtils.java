package edu.washington.cirg.util;

import com.sun.msv.verifier.ErrorInfo;
import com.sun.msv.verifier.ValidityViolation;
import com.sun.msv.verifier.jarv.TheFactoryImpl;

import edu.washington.cirg.CIRGException;
import edu.washington.cirg.xml.SAXErrorHandler;

import java.io.IOException;
import java.io.InputStream;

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
 * 
 * XMLUtils class. Provides utilities for validating XML DOM4j Documents against
 * an ISO Relax XML Schema.
 * 
 */
public class XMLUtils {

	private static Log log = LogFactory.getLog(XMLUtils.class);

	private XMLUtils() {
		// prevent instantiation
	}

	/**
	 * Validates an XML DOM4j Document against an ISORelax XML Schema loaded from the classpath
	 * @param schemaResourceName the location of the ISO Relax Schema to validate the XML document against.
	 * @param xmlDocument The DOM4j Document to validate.
	 * @throws CIRGException
	 */
	public static void validate(String schemaResourceName, Document xmlDocument)
			throws CIRGException {
		
		// Compiles the schema on every call. For repeated validation, compile once with
		// getISORelaxSchema and use the Schema overload.
		Schema isoRelaxSchema = getISORelaxSchema(schemaResourceName);
		validate(isoRelaxSchema, xmlDocument);
		
	}
	
	/**
	 * Validates an XML DOM4j Document against an already compiled ISORelax XML Schema.
	 * Validity violations are logged, not thrown.
	 */
	public static void validate(Schema isoRelaxSchema, Document xmlDocument)
		throws CIRGException {
		
		try {
			Verifier verifier = isoRelaxSchema.newVerifier();
			// Errors reported during verification go to SAXErrorHandler.
			verifier.setErrorHandler(new SAXErrorHandler());

			VerifierHandler v = verifier.getVerifierHandler();

			// Streams the dom4j tree as SAX events into the verifier, so the document is checked
			// without being serialised to text.
			SAXWriter saxWriter = new SAXWriter(v);
			saxWriter.write(xmlDocument);

		} catch (VerifierConfigurationException vce) {
			log.error(vce);
			throw new CIRGException(vce);
		} catch (ValidityViolation vv) {

			// A ValidityViolation is only logged, so the method returns normally for an invalid
			// document. Only configuration and other SAX failures raise CIRGException. ErrorInfo
			// kinds not listed below log nothing.
			ErrorInfo ei = vv.getErrorInfo();

			if (ei instanceof ErrorInfo.BadText) {
				log.error("Bad text string");
			} else if (ei instanceof ErrorInfo.BadTagName) {
				log.error("Illegal tag name");
			} else if (ei instanceof ErrorInfo.BadAttribute) {
				log.error("Bad attribute name");
			} else if (ei instanceof ErrorInfo.ElementErrorInfo) {
				log.error("Element error");
			} else if (ei instanceof ErrorInfo.IncompleteContentModel) {
				log.error("incomplete content model");
			} else if (ei instanceof ErrorInfo.MissingAttribute) {
				log.error("Missing attribute");
			}
		} catch (SAXException sax) {
			log.error(sax);
			throw new CIRGException(sax);
		}
	}
	
	public static Schema getISORelaxSchema(String isoRelaxSchemaLocation) throws CIRGException {
		// A new factory is created on each call.
		VerifierFactory factory = new TheFactoryImpl();
		Schema schema = null;

		try {
			
			// The schema is loaded through the context class loader. A missing resource raises
			// CIRGException directly, since none of the catch clauses below match it.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			InputStream in = cl.getResourceAsStream(isoRelaxSchemaLocation);

			if(in == null) {
				throw new CIRGException("Unable to load file "
						+ isoRelaxSchemaLocation
						+ " it can't be located on classpath");
			}

			// Parse or read errors while compiling are logged and rethrown as CIRGException. The
			// stream is closed either way.
			try (in) {
				schema = factory.compileSchema(in);
			}

		} catch (VerifierConfigurationException vce) {
			log.error(vce);
			throw new CIRGException(vce);
		} catch (SAXException sax) {
			log.error(sax);
			throw new CIRGException(sax);
		} catch (IOException ioe) {
			log.error(ioe);
			throw new CIRGException(ioe);
		}
		
		return schema;
	}
} // class XMLUtils
