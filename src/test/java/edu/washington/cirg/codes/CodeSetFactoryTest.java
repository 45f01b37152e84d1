/*
 * Loads code sets through CodeSetFactory, one from a CSV resource and one from an XML resource,
 * and checks value lookup, membership, iteration and the name and version metadata. It also checks
 * that a code can be added after loading.
 */
package edu.washington.cirg.codes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

public class CodeSetFactoryTest {

    /**
     * Collects one system's codes into a sorted set, so comparisons ignore iteration order. It is
     * used only on known systems, because iterator returns null for an unknown one.
     */
    private static Set<String> codes(CodeSet codeSet, String system) {
        Set<String> codes = new TreeSet<String>();
        for (Iterator<String> it = codeSet.iterator(system); it.hasNext();) {
            codes.add(it.next());
        }
        return codes;
    }

    @Test
    public void csvLinesMergeIntoMaps() throws Exception {
        CodeSet codeSet = CodeSetFactory.newInstance().getCodeSet(CodeSetFactory.Loader.CSV, "codes/codes.csv");
        assertEquals("Male", codeSet.getValue("sex", "M"));
        // The expected value here is the code itself.
        assertEquals("F", codeSet.getValue("sex", "F"));
        assertEquals(Set.of("F", "M", "U"), codes(codeSet, "sex"));
        // The code "Seattle, WA" contains a comma, so the CSV loader must keep it inside one
        // field.
        assertEquals("SEA", codeSet.getValue("city", "Seattle, WA"));
        assertFalse(codeSet.exists("sex", "X"));
        assertFalse(codeSet.exists("none", "M"));
        // An unknown system gives null rather than an empty iterator.
        assertNull(codeSet.iterator("none"));
        // A CSV code set carries no name, and its version is -1.0.
        assertNull(codeSet.getCodeSetName());
        assertEquals(-1.0f, codeSet.getVersion());
    }

    @Test
    public void xmlCodeSetKeepsItsNameAndVersion() throws Exception {
        CodeSet codeSet = CodeSetFactory.newInstance().getCodeSet(CodeSetFactory.Loader.XML, "codes/codes.xml");
        assertEquals("Demo codes", codeSet.getCodeSetName());
        assertEquals(1.5f, codeSet.getVersion());
        // toString starts with the platform line separator, followed by the name and a dotted
        // heading.
        assertTrue(codeSet.toString().startsWith(System.lineSeparator() + "Demo codes Code Sets......"));
        assertTrue(codeSet.exists("sex", "F"));
        assertEquals("Female", codeSet.getValue("sex", "F"));
        assertFalse(codeSet.exists("sex", "U"));
        // Without an argument, iterator walks the system names rather than codes.
        assertEquals("sex", codeSet.iterator().next());

        // addCode can create a system the resource did not define.
        codeSet.addCode("race", "W", "White");
        assertTrue(codeSet.exists("race", "W"));
    }
}
