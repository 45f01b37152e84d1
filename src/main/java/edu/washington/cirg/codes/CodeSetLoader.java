package edu.washington.cirg.codes;

import edu.washington.cirg.CIRGException;

import java.util.Map;

/**
 * The outer key is the system name and the inner map is code to value.
 */
public interface CodeSetLoader {

    /**
     * Load Code Set Map, returns a map of Code Sets keyed by code set name
     * 
     * @return
     */
    public abstract Map<String, Map<String, String>> loadMap() throws CIRGException;

    public abstract float getVersion();

    public abstract String getName();

}
