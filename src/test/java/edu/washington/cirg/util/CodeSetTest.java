/*
 * Tests two classes that load from XML classpath resources. CodeSet looks up and adds codes and
 * throws CIRGException when its resource is missing. Properties reads and changes a property and
 * throws IllegalArgumentException when its resource is missing.
 */
package edu.washington.cirg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.washington.cirg.CIRGException;

import org.junit.jupiter.api.Test;

public class CodeSetTest {

	@Test
	public void codesComeFromTheXmlResource() throws Exception {
		CodeSet codeSet = new CodeSet("codes/codeset.xml");
		assertTrue(codeSet.exists("A"));
		assertEquals("Alpha", codeSet.getValue("A"));
		assertFalse(codeSet.exists("B"));
		// put adds a code after loading, and getValue sees it at once.
		codeSet.put("B", "Beta");
		assertEquals("Beta", codeSet.getValue("B"));
		assertThrows(CIRGException.class, () -> new CodeSet("codes/missing.xml"));
	}

	@Test
	public void propertiesComeFromTheXmlResource() {
		Properties props = new Properties("example/pipeline.xml");
		assertEquals("entries", props.getProperty("RootElementName"));
		// setProperty replaces the value loaded from the resource.
		props.setProperty("RootElementName", "records");
		assertEquals("records", props.getProperty("RootElementName"));
		assertThrows(IllegalArgumentException.class, () -> new Properties("codes/missing.xml"));
	}
}
