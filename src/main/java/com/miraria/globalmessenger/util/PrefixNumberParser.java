package com.miraria.globalmessenger.util;

/**
 * Splits a number string into its first three characters and the rest,
 * each parsed as an integer (leading zeros dropped). Returns an empty
 * string when a part cannot be parsed.
 */
public class PrefixNumberParser {

	/**
	 * Drops the first three characters, so "007123" gives "123" and "0000" gives "0". Input
	 * shorter than three characters, non-numeric input or null gives "".
	 */
	public static String parseSuffix(String prefixNumber) {
		try {
			return "" + Integer.parseInt(prefixNumber.substring(3));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * "007123" gives "7". Input shorter than three characters, a non-numeric prefix or null gives
	 * "".
	 */
	public static String parsePrefix(String prefixNumber) {
		try {
			return "" + Integer.parseInt(prefixNumber.substring(0, 3));
		} catch (Exception e) {
			return "";
		}
	}

}
