/*
 * Tests xml.XMLUtils. validate accepts a valid document and throws CIRGException for an invalid
 * one, a missing schema resource also throws CIRGException, encode escapes markup, and getXMLDate
 * formats a Calendar.
 */
package edu.washington.cirg.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import edu.washington.cirg.CIRGException;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;

public class XMLUtilsTest {

  /**
   * Reads a document from the validator/ resources through the context class loader.
   */
  static Document read(String name) throws Exception {
    return new SAXReader().read(Thread.currentThread().getContextClassLoader().getResource("validator/" + name));
  }

  @Test
  public void validateAcceptsAValidDocument() throws Exception {
    XMLUtils.validate("validator/note.xsd", read("valid.xml"));
  }

  @Test
  public void validateThrowsForAnInvalidDocument() throws Exception {
    Document invalid = read("invalid.xml");
    assertThrows(CIRGException.class, () -> XMLUtils.validate("validator/note.xsd", invalid));
  }

  @Test
  public void missingSchemaResourceThrows() {
    // A schema resource that is not on the classpath is reported as CIRGException.
    assertThrows(CIRGException.class, () -> XMLUtils.getISORelaxSchema("validator/missing.xsd"));
  }

  @Test
  public void encodeEscapesMarkup() {
    // Existing entities are escaped again ("&amp;" becomes "&amp;amp;"), while double quotes are
    // left as they are.
    assertEquals("a &lt;b&gt; &amp;amp; \"c\"", XMLUtils.encode("a <b> &amp; \"c\""));
  }

  @Test
  public void xmlDateUsesTheTwentyFourHourClock() {
    // Calendar months count from zero, so JANUARY is month 0, and hour 15 must print as 15, not
    // 03.
    Calendar c = new GregorianCalendar(2008, Calendar.JANUARY, 3, 15, 3, 23);
    // The output has no fraction of a second and no time zone.
    assertEquals("2008-01-03T15:03:23", XMLUtils.getXMLDate(c));
  }
}
