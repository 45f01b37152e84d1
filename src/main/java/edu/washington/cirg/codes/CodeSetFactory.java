/*
 * Hands out one shared factory that builds CodeSet objects, choosing the XML (DOM) or CSV loader
 * from the Loader value. The CodeSet constructor loads the file at once, so load errors propagate
 * out of getCodeSet.
 */
package edu.washington.cirg.codes;

import edu.washington.cirg.CIRGException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CodeSetFactory {

    private static Log log = LogFactory.getLog(CodeSetFactory.class);

    public static enum Loader {
        XML, CSV
    };

    private static CodeSetFactory instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CodeSetFactory newInstance() {
        if (instance == null) {
            instance = new CodeSetFactory();
        }
        return instance;
    }

    private CodeSetFactory() {

    }

    public CodeSet getCodeSet(Loader inLoader, String inFileName) throws CIRGException {
        CodeSet codeSet = null;
        // A null inLoader throws NullPointerException at the switch.
        switch (inLoader) {
            case XML:
                codeSet = new CodeSet(inFileName, new DOMCodeSetLoader(inFileName));
                break;
            case CSV:
                codeSet = new CodeSet(inFileName, new CSVCodeSetLoader(inFileName));
                break;
        }
        return codeSet;
    }

}
