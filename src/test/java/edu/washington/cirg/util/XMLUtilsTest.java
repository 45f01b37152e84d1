/*
 * Checks that util.XMLUtils.validate returns without throwing for a document that breaks note.xsd
 * and for one that meets it.
 */
package edu.washington.cirg.util;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;

public class XMLUtilsTest {

	private static Document read(String name) throws Exception {
		// Documents are read from the validator/ resources through the context class loader.
		return new SAXReader().read(Thread.currentThread().getContextClassLoader().getResource("validator/" + name));
	}

	@Test
	public void validateLogsViolationsAndReturns() throws Exception {
		XMLUtils.validate("validator/note.xsd", read("invalid.xml"));
		XMLUtils.validate("validator/note.xsd", read("valid.xml"));
	}
}
