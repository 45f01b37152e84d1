package edu.washington.cirg.util;

/**
 * Element and attribute names used by the code set XML files.
 */
public class Constants {

	/**
	 * Root element of the codes.xml file. Lists the available code sets.
	 */
	public static final String CODE_SETS_ROOT_ELEMENT = "codesets";

	/**
	 * Element encompassing a code set
	 */
	public static final String CODE_SET_ELEMENT = "codeset";

	/**
	 * Element encompassing a individual code (name / value)
	 */
	public static final String CODE_ELEMENT = "code";

	/**
	 * Name of the "name" attribute.
	 */
	public static final String NAME_ATTRIBUTE = "name";

	/**
	 * Name of the "value" attribute
	 */
	public static final String VALUE_ATTRIBUTE = "value";

	/**
	 * Name of the "version" attribute
	 */
	public static final String VERSION_ATTRIBUTE = "version";
	
	/**
	 * Holds only constants, so the private constructor stops instantiation.
	 */
	private Constants() {} 
} // class Constants
