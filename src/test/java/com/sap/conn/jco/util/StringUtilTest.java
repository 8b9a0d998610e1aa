/*
 * Tests two helpers. rightTrim drops trailing spaces only: tabs and leading blanks stay, null
 * passes through, an unchanged string comes back as the same instance, and a StringBuilder is
 * shortened in place. stringLength must equal the length of the decimal text, the minus sign
 * included, for each integral type.
 */
package com.sap.conn.jco.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void rightTrimRemovesTrailingBlanksOnly() {
		assertEquals("ab", StringUtil.rightTrim("ab  "));
		assertEquals(" a\t", StringUtil.rightTrim(" a\t"));
		assertEquals("", StringUtil.rightTrim("   "));
		// The cast picks the String overload for null.
		assertNull(StringUtil.rightTrim((String) null));
		String s = "ab";
		assertSame(s, StringUtil.rightTrim(s));

		StringBuilder sb = new StringBuilder("ab  ");
		assertEquals("ab", StringUtil.rightTrim(sb));
		// The builder itself is shortened, not only the returned value.
		assertEquals(2, sb.length());
		sb = new StringBuilder("  ");
		assertEquals("", StringUtil.rightTrim(sb));
		assertEquals(0, sb.length());
	}

	@Test
	public void stringLengthMatchesDecimalText() {
		// every power of ten, one below it and their negatives, plus the extremes of each type
		for (long p = 1; p > 0 && p <= 1000000000000000000L; p *= 10) {
			// The loop ends after 10^18, because multiplying by ten again overflows to a negative
			// value, which p > 0 rejects.
			for (long x : new long[] {p, p - 1, -p, 1 - p}) {
				assertEquals(String.valueOf(x), String.valueOf(x).length(), StringUtil.stringLength(x));
				// Each narrower overload is tried only when the cast keeps the value, e.g. 99999
				// fits int but not short.
				if (x == (int) x)
					assertEquals(String.valueOf(x), String.valueOf(x).length(), StringUtil.stringLength((int) x));
				if (x == (short) x)
					assertEquals(String.valueOf(x), String.valueOf(x).length(), StringUtil.stringLength((short) x));
				if (x == (byte) x)
					assertEquals(String.valueOf(x), String.valueOf(x).length(), StringUtil.stringLength((byte) x));
				// char is unsigned, so negative values fail this check and are skipped.
				if (x == (char) x)
					assertEquals(String.valueOf(x), String.valueOf(x).length(), StringUtil.stringLength((char) x));
			}
		}
		// The minimums carry the sign, e.g. Long.MIN_VALUE has 19 digits plus the minus, giving
		// 20.
		assertEquals(20, StringUtil.stringLength(Long.MIN_VALUE));
		assertEquals(19, StringUtil.stringLength(Long.MAX_VALUE));
		assertEquals(11, StringUtil.stringLength(Integer.MIN_VALUE));
		assertEquals(10, StringUtil.stringLength(Integer.MAX_VALUE));
		assertEquals(6, StringUtil.stringLength(Short.MIN_VALUE));
		assertEquals(4, StringUtil.stringLength(Byte.MIN_VALUE));
		assertEquals(3, StringUtil.stringLength(Byte.MAX_VALUE));
		assertEquals(5, StringUtil.stringLength(Character.MAX_VALUE));
	}
}
