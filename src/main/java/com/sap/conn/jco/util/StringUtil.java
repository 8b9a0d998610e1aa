package com.sap.conn.jco.util;

/**
 * <code>com.sap.conn.jco.util.StringUtil</code> is a helper class for
 * handling strings.
 *
 */
public class StringUtil {

	/**
	 * An empty string.
	 */
	static public final String EMPTY_STRING = "";

	/**
	 * Zero-length arrays have no elements to change, so one shared instance serves every caller.
	 */
	public static final String[] EMPTY_STRING_1DARRAY = new String[0];

	public static final String[][] EMPTY_STRING_2DARRAY = new String[0][0];

	/**
	 * Removes trailing blanks from an ABAP fixed-length string.
	 *
	 * @param s The given string.
	 * @return The string without any trailing blanks.
	 */
	static public String rightTrim(String s) {
		// Null in, null out; an empty string is returned as given.
		if (s == null) {
			return null;
		}
		int len = s.length();
		if (--len < 0) {
			return s;
		}
		// No trailing blank returns the same instance without copying.
		if (s.charAt(len) != ' ') {
			return s;
		}
		// Afterwards len is the index of the last non-blank, or -1 for all blanks; e.g. "ab  "
		// gives len 1 and substring(0, 2) = "ab". Only ' ' is trimmed, tabs stay.
		while (--len >= 0) {
			if (s.charAt(len) != ' ') {
				break;
			}
		}
		return (
				len >= 0) ? s.substring(
				0,
				len + 1) : StringUtil.EMPTY_STRING;
	}

	/**
	 * Removes trailing blanks from an ABAP fixed-length string stored in a
	 * StringBuilder.
	 * This method changes the length of the StringBuilder character sequence to
	 * the length of the new string.
	 *
	 * @param sb The string as a StringBuilder.
	 * @return The content of the StringBuilder without any trailing blanks.
	 */
	static public String rightTrim(StringBuilder sb) {
		if (sb == null) {
			return null;
		}
		int len = sb.length();
		// An empty builder yields the shared empty string instead of a new one.
		if (--len < 0) {
			return StringUtil.EMPTY_STRING;
		}
		if (sb.charAt(len) != ' ') {
			return sb.toString();
		}
		while (--len >= 0) {
			if (sb.charAt(len) != ' ') {
				break;
			}
		}
		// Truncates the caller's builder in place; for all blanks len is -1, so its length becomes
		// 0.
		sb.setLength(len + 1);
		return (len >= 0) ? sb.toString() : StringUtil.EMPTY_STRING;
	}

	/**
	 * Calculates the length of a number in its <code>String</code>
	 * representation.
	 *
	 * @param x the number
	 * @return The number of characters making up the string representation of
	 * the number.
	 */
	static public int stringLength(byte x) {
		// The minus sign counts as a character, so negatives need one more than their digits; e.g.
		// -128 is 4.
		if (x >= 0) {
			if (x < 10) {
				return 1;
			}
			if (x < 100) {
				return 2;
			}
			return 3;
		} else {
			if (x > -10) {
				return 2;
			}
			if (x > -100) {
				return 3;
			}
			return 4;
		}
	}

	/**
	 * Calculates the length of a number in its <code>String</code>
	 * representation.
	 *
	 * @param x the number
	 * @return The number of characters making up the string representation of
	 * the number.
	 */
	static public int stringLength(char x) {
		// char is unsigned, 0 to 65535, so at most 5 digits and never a sign.
		if (x < 10) {
			return 1;
		}
		if (x < 1000) {
			if (x < 100) {
				return 2;
			}
			return 3;
		}
		if (x < 10000) {
			return 4;
		}
		return 5;
	}

	/**
	 * Calculates the length of a number in its <code>String</code>
	 * representation.
	 *
	 * @param x the number
	 * @return The number of characters making up the string representation of
	 * the number.
	 */
	static public int stringLength(int x) {
		// Checks are nested so each call needs only a few comparisons instead of testing every
		// power of ten. Integer.MIN_VALUE, -2147483648, gives 11.
		if (x >= 0) {
			if (x < 100) {
				if (x < 10) {
					return 1;
				}
				return 2;
			} else if (x < 1000000) {
				if (x < 10000) {
					if (x < 1000) {
						return 3;
					}
					return 4;
				}
				if (x < 100000) {
					return 5;
				}
				return 6;
			} else if (x < 100000000) {
				if (x < 10000000) {
					return 7;
				}
				return 8;
			} else if (x < 1000000000) {
				return 9;
			}
			return 10;
		} else {
			if (x > -100) {
				if (x > -10) {
					return 2;
				}
				return 3;
			} else if (x > -1000000) {
				if (x > -10000) {
					if (x > -1000) {
						return 4;
					}
					return 5;
				}
				if (x > -100000) {
					return 6;
				}
				return 7;
			} else if (x > -100000000) {
				if (x > -10000000) {
					return 8;
				}
				return 9;
			} else if (x > -1000000000) {
				return 10;
			}
			return 11;
		}
	}

	/**
	 * Calculates the length of a number in its <code>String</code>
	 * representation.
	 *
	 * @param x the number
	 * @return The number of characters making up the string representation of
	 * the number.
	 */
	static public int stringLength(long x) {
		// Long.MAX_VALUE has 19 digits, so 19 is the top result; Long.MIN_VALUE gives 20 with its
		// sign.
		if (x >= 0) {
			if (x < 10000) {
				if (x < 100) {
					if (x < 10) {
						return 1;
					}
					return 2;
				}
				if (x < 1000) {
					return 3;
				}
				return 4;
			} else if (x < 1000000000000L) {
				if (x < 100000000) {
					if (x < 1000000) {
						if (x < 100000) {
							return 5;
						}
						return 6;
					}
					if (x < 10000000) {
						return 7;
					}
					return 8;
				}
				if (x < 10000000000L) {
					if (x < 1000000000) {
						return 9;
					}
					return 10;
				}
				if (x < 100000000000L) {
					return 11;
				} else {
					return 12;
				}
			} else if (x < 10000000000000000L) {
				if (x < 100000000000000L) {
					if (x < 10000000000000L) {
						return 13;
					}
					return 14;
				}
				if (x < 1000000000000000L) {
					return 15;
				}
				return 16;
			} else if (x < 1000000000000000000L) {
				if (x < 100000000000000000L) {
					return 17;
				}
				return 18;
			}
			return 19;
		} else {
			if (x > -10000) {
				if (x > -100) {
					if (x > -10) {
						return 2;
					}
					return 3;
				}
				if (x > -1000) {
					return 4;
				}
				return 5;
			} else if (x > -1000000000000L) {
				if (x > -100000000) {
					if (x > -1000000) {
						if (x > -100000) {
							return 6;
						}
						return 7;
					}
					if (x > -10000000) {
						return 8;
					}
					return 9;
				}
				if (x > -10000000000L) {
					if (x > -1000000000) {
						return 10;
					}
					return 11;
				}
				if (x > -100000000000L) {
					return 12;
				} else {
					return 13;
				}
			} else if (x > -10000000000000000L) {
				if (x > -100000000000000L) {
					if (x > -10000000000000L) {
						return 14;
					}
					return 15;
				}
				if (x > -1000000000000000L) {
					return 16;
				}
				return 17;
			} else if (x > -1000000000000000000L) {
				if (x > -100000000000000000L) {
					return 18;
				}
				return 19;
			}
			return 20;
		}
	}

	/**
	 * Calculates the length of a number in its <code>String</code>
	 * representation.
	 *
	 * @param x the number
	 * @return The number of characters making up the string representation of
	 * the number.
	 */
	static public int stringLength(short x) {
		// short spans -32768 to 32767, so at most 5 digits, 6 with the sign.
		if (x >= 0) {
			if (x < 10) {
				return 1;
			}
			if (x < 1000) {
				if (x < 100) {
					return 2;
				}
				return 3;
			}
			if (x < 10000) {
				return 4;
			}
			return 5;
		} else {
			if (x > -10) {
				return 2;
			}
			if (x > -1000) {
				if (x > -100) {
					return 3;
				}
				return 4;
			}
			if (x > -10000) {
				return 5;
			}
			return 6;
		}
	}

}
