package edu.washington.cirg.codes;

import edu.washington.cirg.CIRGException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds system name to (code to value) maps. The loader fills them once and addCode can extend
 * them later.
 */
public class CodeSet {

    private static Log log = LogFactory.getLog(CodeSet.class);

    private String sFileName;

    private Map<String, Map<String, String>> mCodes;

    private CodeSetLoader loader;

    private float version;

    private String codeSetName;

    /**
     * The file is loaded right away and loader errors propagate. Version and name are then taken
     * from the loader, which reads them while loading.
     */
    public CodeSet(String csName, CodeSetLoader loader) throws CIRGException {
        sFileName = csName;
        this.loader = loader;
        mCodes = loader.loadMap();
        version = loader.getVersion();
        codeSetName = loader.getName();
    }

    /**
     * Set the version of this code set.
     * 
     * @param inVersion
     */
    public void setVersion(float inVersion) {
        version = inVersion;
    }

    public void setCodeSetName(String inCodeSetName) {
        codeSetName = inCodeSetName;
    }

    /**
     * returns the filename this code set is loaded from
     * 
     * @return
     */
    public String getFileName() {
        return sFileName;
    }

    /**
     * Does a value exist for the given system & code
     * 
     * @param system
     * @param code
     * @return
     */
    public boolean exists(String system, String code) {
        Map<String, String> map = mCodes.get(system);
        if (map == null)
            return false;
        else {
            // A code stored with a null value counts as absent.
            if (map.get(code) == null)
                return false;
            else
                return true;
        }
    }

    /**
     * Get the value for a given system & code
     * 
     * @param system
     * @param code
     * @return The value assigned to the system & code combination
     */
    public String getValue(String system, String code) {
        Map<String, String> map = mCodes.get(system);
        // Returns null both for an unknown system and for an unknown code.
        if (map == null)
            return null;
        else {
            return map.get(code);
        }
    }

    /**
     * Add a new code
     * 
     * @param system
     * @param code
     * @param value
     */
    public void addCode(String system, String code, String value) {
        // Creates the system's map on first use. An existing code's value is overwritten.
        Map<String, String> map = mCodes.get(system);
        if (map == null) {
            map = new HashMap<String, String>();
            mCodes.put(system, map);
        }
        map.put(code, value);
    }

    /**
     * Iterator over the codes in a system
     * 
     * @param system
     * @return
     */
    public Iterator<String> iterator(String system) {
        // Returns null rather than an empty iterator when the system is unknown.
        Map<String, String> map = mCodes.get(system);
        if (map == null)
            return null;
        else
            return map.keySet().iterator();
    }

    /**
     * Iterator to iterate over the systems in a Code Set
     * 
     * @return
     */
    public Iterator<String> iterator() {
        // Iterates the live key set, so removing through the iterator removes the system. Order is
        // unspecified.
        return mCodes.keySet().iterator();
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        String lineSep = System.getProperty("line.separator");
        Set<String> systems = mCodes.keySet();
        buff.append(lineSep);
        // Prints "null" when neither the loader nor setCodeSetName gave a name.
        buff.append(codeSetName);
        buff.append(" Code Sets......");
        buff.append(lineSep);
        for (String system : systems) {
            buff.append(system);
            buff.append(":");
            buff.append(lineSep);
            Map<String, String> codeSet = mCodes.get(system);
            if (codeSet != null) {
                Set<String> codes = codeSet.keySet();
                for (String code : codes) {
                    buff.append("\t");
                    buff.append(code);
                    buff.append("=");
                    buff.append(codeSet.get(code));
                    buff.append(lineSep);
                }
                buff.append(lineSep);
            }
        }
        return buff.toString();
    }

    public float getVersion() {
        return version;
    }

    public String getCodeSetName() {
        return codeSetName;
    }

}
