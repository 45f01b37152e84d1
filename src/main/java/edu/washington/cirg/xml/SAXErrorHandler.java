package edu.washington.cirg.xml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler for SAX parsers and verifiers: warnings are logged and the parse goes on,
 * errors and fatal errors are logged and rethrown, so they end the parse.
 */
public class SAXErrorHandler implements ErrorHandler {
  private static Log log = LogFactory.getLog(SAXErrorHandler.class);

  public void warning(SAXParseException e) {
    log.warn("Warning parsing XML: (" + e.getLineNumber() + ") " + e.getMessage());
  }

  public void error(SAXParseException e) throws SAXException {
    log.error("Error parsing XML: (" + e.getLineNumber() + ") " + e.getMessage());
    throw e;
  }

  public void fatalError(SAXParseException e) throws SAXException {
    log.fatal("Fatal error parsing XML: (" + e.getLineNumber() + ") " + e.getMessage());
    throw e;
  }
}
