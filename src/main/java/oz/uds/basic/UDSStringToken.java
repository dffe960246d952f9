package oz.uds.basic;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Splits the text that user data stores read: a line into fields at a separator string, where
 * empty fields are kept so that every value stays under its column.
 */
public final class UDSStringToken {

	private UDSStringToken() {
	}

	/**
	 * The pieces of src between occurrences of delim ("a,,b" gives "a", "", "b"); each piece is
	 * trimmed when trim is set. An empty src gives no pieces.
	 */
	public static String[] split(String delim, String src, boolean trim) {
		// A src that is only a delimiter is not empty, so it gives two empty pieces.
		if (src == null || src.length() == 0)
			return new String[0];
		Vector v = new Vector();
		int from = 0;
		int at;
		// An empty delim would match at every position, so it is never searched, and src then
		// stays one piece.
		while (delim.length() > 0 && (at = src.indexOf(delim, from)) >= 0) {
			v.addElement(piece(src.substring(from, at), trim));
			from = at + delim.length();
		}
		// The text after the last delimiter is always added, so "a," gives "a" and "".
		v.addElement(piece(src.substring(from), trim));
		String[] ret = new String[v.size()];
		v.copyInto(ret);
		return ret;
	}

	/** Each remaining line of rows, split as by split(delim, line, trim). */
	public static String[][] tokenData(StringTokenizer rows, String delim, boolean trim) {
		Vector v = new Vector();
		while (rows.hasMoreTokens()) {
			String line = rows.nextToken();
			// Blank lines give no row at all, not a row with one empty field.
			if (line.trim().length() == 0)
				continue;
			v.addElement(split(delim, line, trim));
		}
		String[][] ret = new String[v.size()][];
		v.copyInto(ret);
		return ret;
	}

	private static String piece(String s, boolean trim) {
		return trim ? s.trim() : s;
	}
}
