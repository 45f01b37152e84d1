package edu.washington.cirg.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringUtils {

	private static Log log = LogFactory.getLog(StringUtils.class);

	private StringUtils() {
		// prevent instantiation
	}

	/**
	 * 
	 * Create a string from an array of Java Strings, with a separator such as a
	 * comma. For instance if you have an array of {"alpha", "beta", "gamma"
	 * } and you apply a comma as the separator ",". The output joined string is
	 * "alpha,beta,gamma".
	 * 
	 * @param s
	 *            Array of Strings to join
	 * @param delimiter
	 *            the separator to use between fields.
	 * 
	 * @return the joined string.
	 */
	public static String join(String s[], String delimiter) {

		StringBuffer sb = new StringBuffer();

		// A null array throws NullPointerException, and an empty array gives "". A single element
		// {"a"} gives "a" with no delimiter.
		int length = s.length;
		for (int i = 0; i < length; i++) {
			sb.append(s[i]);
			if (i < length - 1) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	} // join()

	/**
	 * Create a portable hex string from a byte array.
	 * 
	 * This method creates a portable hex string representation of an array of
	 * bytes. This is especially useful when creating comparison keys for two or
	 * more values.
	 * 
	 * For example, if you have two ints x = 20 and y = 129 you would want to
	 * create keys such that x < y even though cast as strings, x > y lexically.
	 * By creating keys such as x => {0,0,0,14} and y => {0,0,0,81} they will
	 * work out correctly.
	 * 
	 * @param bytes
	 *            The byte array to convert.
	 * 
	 * @return a string containing the hex representation
	 */
	public static String byteArrayToHexStr(byte[] bytes) {

		String sBuffer = "";
		String sTemp = "";
		int num = 0;

		for (int i = 0; i < bytes.length; i++) {

			/* Convert the byte to a hex string */
			num = (bytes[i] & 0xff);

			sTemp = Integer.toHexString(num);

			// Pads to two digits so every byte takes exactly two characters, for example 10 gives
			// "0A". The result length is always twice the byte count.
			if (sTemp.length() == 1) {
				sTemp = "0" + sTemp;
			}

			sBuffer += sTemp;
		} // for

		return sBuffer.toUpperCase();
	} // byteArrayToHexStr()
} // class StringUtils
