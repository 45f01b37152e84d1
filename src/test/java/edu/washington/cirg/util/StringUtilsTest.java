/*
 * Checks StringUtils.join for several fields, one field and none, and checks byteArrayToHexStr.
 */
package edu.washington.cirg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class StringUtilsTest {

	@Test
	public void joinPutsTheDelimiterBetweenFields() {
		assertEquals("alpha,beta,gamma", StringUtils.join(new String[] {"alpha", "beta", "gamma"}, ","));
		assertEquals("alpha", StringUtils.join(new String[] {"alpha"}, ","));
		assertEquals("", StringUtils.join(new String[0], ","));
	}

	@Test
	public void hexStringHasTwoDigitsAByte() {
		// The bytes 0, 10, -1 and 20 become "00", "0A", "FF" and "14": two upper-case digits per
		// byte, zero-padded, with -1 read as unsigned 255.
		assertEquals("000AFF14", StringUtils.byteArrayToHexStr(new byte[] {0, 10, (byte) 255, 20}));
	}
}
