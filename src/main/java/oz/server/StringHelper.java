/*
 * Small string helpers reached through a lazily created shared instance: a case-insensitive
 * true/false test and a literal, non-regex substring replacement.
 */
package oz.server;

public class StringHelper {
	private static StringHelper instance = null;

	private StringHelper() {

	}

	public static StringHelper getInstance() {
		if (instance == null) {
			instance = new StringHelper();
		}
		return instance;
	}

	/**
	 * Returns true only for "true" or "false" in any letter case, and false for null.
	 */
	public boolean isBooleanString(String value) {
		if (value == null)
			return false;
		if (!(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
			return false;
		}
		return true;
	}

	/**
	 * Replaces left to right without overlap. For example, replaceAll("aaa","aa","b") finds index
	 * 0, resumes at 2, finds nothing more, and returns "ba".
	 */
	public String replaceAll(String source, String pattern, String replace) {
		char[] pBytes = source.toCharArray();
		StringBuffer result = new StringBuffer();
		int start = 0;
		int end = 0;
		char[] rBytes = pattern.toCharArray();
		while ((end = indexOf(pBytes, rBytes, start)) >= 0) {
			result.append(new String(pBytes, start, end - start));
			result.append(replace);
			start = end + rBytes.length;
		}

		if (end < 0) {

		}

		result.append(new String(pBytes, start, pBytes.length - start));
		return new String(result.toString());
	}

	/**
	 * A naive scan: on the first mismatching character it moves start on by one. It returns -1
	 * once start passes the source length minus the pattern length.
	 */
	private int indexOf(char[] pBytes, char[] rBytes, int start) {
		while (start <= pBytes.length - rBytes.length) {
			int k = 0;
			for (; k < rBytes.length; k++) {
				if (pBytes[k + start] != rBytes[k]) {
					start++;
					break;
				}
			}
			if (k == rBytes.length) {
				return start;
			}
		}
		return -1;
	}
}
