/*
 * Parses an XML classpath resource with dom4j into a map of code maps. The root element's version
 * and name attributes become the loader's version and name. Each child element becomes a map keyed
 * by its name attribute, and that child's own children supply the name and value pairs. getVersion
 * and getName report what the last loadMap call read, which is why CodeSet calls them after
 * loadMap.
 */
package edu.washington.cirg.codes;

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

public class DOMCodeSetLoader implements CodeSetLoader {

    private static Log log = LogFactory.getLog(DOMCodeSetLoader.class);

    public static final String CODE_SETS_ROOT_ELEMENT = "codesets";
    public static final String CODE_SET_ELEMENT = "codeset";
    public static final String CODE_ELEMENT = "code";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String VALUE_ATTRIBUTE = "value";
    public static final String VERSION_ATTRIBUTE = "version";

    private String codeFileName;

    private float version;

    private String name;

    public DOMCodeSetLoader(String inCodeFileName) {
        codeFileName = inCodeFileName;
    }

    /* (non-Javadoc)
     * @see edu.washington.cirg.codes.CodeSetLoader#getVersion()
     */
    public float getVersion() {
        return version;
    }

    /* (non-Javadoc)
     * @see edu.washington.cirg.codes.CodeSetLoader#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * Resolves the file through the context class loader. A null name or a missing resource throws
     * IllegalArgumentException. A parse failure is logged and wrapped in CIRGException, and the
     * stream is closed in both cases.
     */
    private Document getDocument(String inFileName) throws CIRGException {
        Document inDoc = null;

        ClassLoader myClassLoader = Thread.currentThread().getContextClassLoader();
        if (inFileName == null) {
            String error = "Unable to load file, filename argument was null";
            log.error(error);
            throw new IllegalArgumentException(error);
        }
        InputStream inputStream = myClassLoader.getResourceAsStream(inFileName);
        if (inputStream == null) {
            throw new IllegalArgumentException(
                    "Unable to load file " + inFileName + " it can't be located on classpath");
        }
        SAXReader reader = new SAXReader();
        try {
            inDoc = reader.read(inputStream);
        } catch (DocumentException e) {
            log.error(e);
            throw new CIRGException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ioe) {
                log.error(ioe);
            }
        }
        return inDoc;
    }

    /* (non-Javadoc)
     * @see edu.washington.cirg.codes.CodeSetLoader#loadMap()
     */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, String>> loadMap() throws CIRGException {

        Document inDoc = getDocument(codeFileName);
        // The result map is new on each call, so a reload shares no entries with earlier results.
        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

        Element root = inDoc.getRootElement();

        String sVersion = root.attributeValue(VERSION_ATTRIBUTE);
        // A missing or non-numeric version is only logged, and version keeps its previous value.
        try {
            this.version = Float.parseFloat(sVersion);
        } catch (NumberFormatException | NullPointerException nfe) {
            log.warn("Bad version number found " + sVersion);
        }
        // name is null when the root has no name attribute.
        this.name = root.attributeValue(NAME_ATTRIBUTE);

        // System Sets
        for (Iterator<Element> sys = root.elements().iterator(); sys.hasNext();) {
            Element child = sys.next();
            // Children not named codeset (case ignored) are only logged and are still processed as
            // code sets.
            if (!child.getName().equalsIgnoreCase(CODE_SET_ELEMENT)) {
                log.error("Unexpected element");
            }

            // For each system create a map
            Map<String, String> codeMap = new HashMap<String, String>();

            // When two code sets share a name, only the later map is kept. A missing name
            // attribute gives a null key, which HashMap accepts.
            String name = child.attributeValue(NAME_ATTRIBUTE);
            // Add the map against the system name
            map.put(name, codeMap);

            for (Iterator<Element> codes = child.elements().iterator(); codes.hasNext();) {

                Element subChild = codes.next();
                // Every grandchild element counts as a code, whatever its tag. A missing value
                // attribute stores null, which CodeSet.exists then reports as absent.
                codeMap.put(subChild.attributeValue(NAME_ATTRIBUTE), subChild.attributeValue(VALUE_ATTRIBUTE));
            }
        }

        return map;
    }

}
