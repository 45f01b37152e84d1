/*
 * Reads a classpath resource of comma-separated lines into a map of named code maps. The first
 * field names a map, the second is a code, and the third is its value, or the code again when
 * there is no third field. Commas inside quotes stay in the field, and the quote characters are
 * dropped. The file carries no version or name, and loadMap rereads it on each call into a fresh
 * map.
 */
package edu.washington.cirg.codes;

import edu.washington.cirg.CIRGException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSVCodeSetLoader implements CodeSetLoader {

    private static Log log = LogFactory.getLog(CSVCodeSetLoader.class);

    private String codeFileName;

    /* (non-Javadoc)
     * @see edu.washington.cirg.codes.CodeSetLoader#getVersion()
     */
    public float getVersion() {
        // A CodeSet built from this loader therefore holds version -1 until setVersion is called.
        return -1.0f;
    }

    /* (non-Javadoc)
     * @see edu.washington.cirg.codes.CodeSetLoader#getName()
     */
    public String getName() {
        return null;
    }

    public CSVCodeSetLoader(String inCodeFileName) {
        codeFileName = inCodeFileName;
    }

    /* (non-Javadoc)
     * @see edu.washington.cirg.codes.CodeSetLoader#loadMap()
     */
    public Map<String, Map<String, String>> loadMap() throws CIRGException {

        Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

        // The file name is resolved by the context class loader, so it is a classpath path rather
        // than a filesystem path.
        ClassLoader myClassLoader = Thread.currentThread().getContextClassLoader();
        if (codeFileName == null) {
            String error = "Unable to load file, filename argument was null";
            log.error(error);
            throw new IllegalArgumentException(error);
        }
        InputStream inputStream = myClassLoader.getResourceAsStream(codeFileName);
        // A missing resource surfaces as IllegalArgumentException, not CIRGException, so callers
        // that catch only CIRGException will not see it.
        if (inputStream == null) {
            throw new IllegalArgumentException(
                    "Unable to load file " + codeFileName + " it can't be located on classpath");
        }
        // InputStreamReader without a charset decodes with the platform default encoding.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;
        try {
            while ((line = br.readLine()) != null) {
                // A blank line holds no code and is skipped.
                if (line.trim().length() == 0) {
                    continue;
                }
                char[] inputChars = line.toCharArray();
                List<String> parsedElements = new ArrayList<String>();
                // Each quote toggles inString, and a comma splits fields only while inString is
                // false. Example: a,"b,c",d yields the fields a, then b,c, then d.
                boolean inString = false;
                StringBuffer field = new StringBuffer();
                for (char c : inputChars) {
                    if (c == '\"') {
                        if (!inString) {
                            inString = true;
                        } else {
                            inString = false;
                        }
                    } else if (c == ',') {
                        if (inString) {
                            field.append(c);
                        } else {
                            parsedElements.add(field.toString());
                            field = new StringBuffer();
                        }
                    } else {
                        field.append(c);
                    }
                }
                // A trailing empty field is not added. So "sys,code," gives two fields, and the
                // value falls back to the code.
                if (field.length() > 0) {
                    parsedElements.add(field.toString());
                }
                // Every other line needs at least two fields. A line with no comma throws
                // IndexOutOfBoundsException.
                String mapName = parsedElements.get(0);
                String code = parsedElements.get(1);
                String value;
                // Fields beyond the third are ignored.
                if (parsedElements.size() >= 3) {
                    value = parsedElements.get(2);
                } else {
                    value = parsedElements.get(1);
                }
                // When a map name and code repeat, the value from the later line wins, because put
                // overwrites.
                Map<String, String> module = map.get(mapName);
                if (module == null) {
                    module = new HashMap<String, String>();
                    module.put(code, value);
                    map.put(mapName, module);
                } else {
                    module.put(code, value);
                }
            }
        } catch (IOException e) {
            // Read failures are logged and then wrapped in CIRGException.
            log.error(e);
            throw new CIRGException(e);
        } finally {
            try {
                // inputStream is closed before br, so closing br afterwards closes the same stream
                // a second time.
                inputStream.close();
                br.close();
                br = null;
                inputStream = null;
            } catch (IOException ioe) {
                // Not much we can do now
                log.error(ioe);
            }
        }
        return map;
    }

}
