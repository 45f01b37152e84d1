/*
 * Tests Validator on files. A valid document reports no errors, and an invalid one collects its
 * SAXParseExceptions with line numbers. Given a limit of 2, isValid throws DocumentException
 * caused by a SAXException once the limit is reached.
 */
package edu.washington.cirg.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.List;

import org.dom4j.DocumentException;
import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ValidatorTest {

  /**
   * The paths are relative to the working directory, so these tests expect to run from the project
   * root.
   */
  private static final String DIR = "src/test/resources/validator/";

  @Test
  public void validDocumentHasNoErrors() throws Exception {
    Validator v = new Validator(new FileInputStream(DIR + "valid.xml"));
    assertTrue(v.isValid());
    assertTrue(v.getErrors().isEmpty());
  }

  @Test
  public void schemaErrorsAreCollectedWithTheirLines() throws Exception {
    Validator v = new Validator(new FileInputStream(DIR + "invalid.xml"));
    assertFalse(v.isValid());
    List<?> errors = v.getErrors();
    // invalid.xml yields four errors when no limit is given.
    assertEquals(4, errors.size());
    assertEquals(3, ((SAXParseException) errors.get(0)).getLineNumber());
    assertEquals(5, ((SAXParseException) errors.get(3)).getLineNumber());
  }

  @Test
  public void errorLimitStopsTheParse() throws Exception {
    Validator v = new Validator(new FileInputStream(DIR + "invalid.xml"), 2);
    // Reaching the limit makes isValid throw rather than return false.
    DocumentException e = assertThrows(DocumentException.class, v::isValid);
    assertInstanceOf(SAXException.class, e.getCause());
    // Only the errors collected before the parse stopped are kept.
    assertEquals(2, v.getErrors().size());
  }
}
