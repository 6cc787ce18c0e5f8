package com.torsavio.syncml.sdk.utils;

/**
 * Helper class for encoding strings according to TAF specification
 * <ul>
 * <li> % is translated to %25
 * <li> & is translated to %26
 * <li> ; is translated to %3B
 * <li> space is translated to %20
 * <li> all other characters are left as they are
 * </ul>
 */
public final class TAFHelper {

	private TAFHelper() {}

	/**
	 * Escapes '%', '&amp;', ';' and space in the given string; all other characters
	 * are copied unchanged.
	 * 
	 * @param str
	 *            string to be escaped
	 * @return escaped string
	 */
	public static String encode(String str) {
		// A null str throws NullPointerException on str.length().
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
			// '%' is escaped too, so an input that already contains "%26" cannot be confused with
			// an escaped '&'. "a b&c" becomes "a%20b%26c".
			case '%':
				// escape % according to TAF spec
				result.append("%25");
				break;
			case '&':
				// escape & according to TAF spec
				result.append("%26");
				break;
			case ' ':
				// escape 'space' according to TAF spec
				result.append("%20");
				break;
			case ';':
				// escape ; according to TAF spec
				result.append("%3B");
				break;
			default:
				result.append(ch);
				break;
			}
		}
		return result.toString();
	}
}
