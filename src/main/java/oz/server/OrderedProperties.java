package oz.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Key/value store that keeps its entries in insertion order.
 */
public class OrderedProperties implements Cloneable {
	/**
	 * Parallel vectors: the value for keys[i] is values[i], so both must always grow together.
	 */
	private java.util.Vector keys = new java.util.Vector();
	private java.util.Vector values = new java.util.Vector();

	public OrderedProperties() {
		super();
	}

	/**
	 * Synchronized clone method. Implementing Cloneable method.
	 */
	public synchronized Object clone() throws CloneNotSupportedException {
		// The vectors are cloned so the copy can be changed without touching this one; the stored
		// keys and values are shared.
		OrderedProperties obj = (OrderedProperties) super.clone();
		obj.keys = (Vector) keys.clone();
		obj.values = (Vector) values.clone();
		return obj;
	}

	/**
	 * Synchronized get(Object arg) method. Returns null if the key is null or not found.
	 */
	public synchronized Object get(Object arg) {
		if (arg == null) {
			return null;
		}

		int index = keys.indexOf(arg);

		// The size check guards against the two vectors getting out of step.
		if (index >= 0 && index <= values.size() - 1) {
			return values.elementAt(index);
		} else {
			return null;
		}
	}

	/**
	 * Synchronized put method. (WARNING!!! : returns the previous value, or the value list when the key is new)
	 */
	public synchronized Object put(Object key, Object value) {
		if (key == null) {
			return null;
		}

		int index = keys.indexOf(key);

		// An existing key keeps its position; only its value is replaced.
		if (index > -1 && index < values.size()) {
			Object ret = values.elementAt(index);
			values.setElementAt(value, index);

			return ret;
		}

		keys.addElement(key);
		values.addElement(value);

		// A new key returns the internal value vector, not null, so callers can't test the result
		// for "was new".
		return values;
	}

	/**
	 * Returns the live key vector without locking; changes to it break the pairing with values.
	 */
	public Vector getKeys() {
		return keys;
	}

	/**
	 * Synchronized put method. (WARNING!!! : returns the previous value, or the value list when the key is new)
	 */
	public synchronized Object put(String key, String value) {
		return put((Object) key, (Object) value);
	}

	/**
	 * Synchronized get method. Returns null if the value is not a String.
	 */
	public synchronized String get(String key) {
		Object obj = get((Object) key);

		// A value stored through put(Object, Object) that is not a String reads as null here.
		return (obj instanceof String) ? (String) obj : null;
	}

	/**
	 * Synchronized load method.
	 */
	public synchronized void load(InputStream inputStream) throws IOException {
		load(new BufferedReader(new InputStreamReader(inputStream)));
	}

	/**
	 * Synchronized load method. Lines starting with '#' are skipped.
	 */
	public synchronized void load(BufferedReader bufferedInput) throws IOException {
		String line = null;
		String key = null;
		String value = null;

		while ((line = bufferedInput.readLine()) != null) {
			// Empty lines and lines starting with '#' are skipped; a '#' after leading spaces is
			// not.
			if (line.length() > 0 && line.charAt(0) != '#') {
				// Join continuation lines
				while (endsWithBackslash(line) == true) {
					String tmpLine = bufferedInput.readLine();

					if (tmpLine == null) {
						// A backslash on the last line of the input just drops the backslash.
						tmpLine = new String("");
					}

					// Leading whitespace of the continuation line is skipped
					int start = 0;
					while (start < tmpLine.length() && " \t\r\n\f".indexOf(tmpLine.charAt(start)) != -1) {
						start++;
					}

					// The trailing backslash is removed and the continuation is appended, e.g.
					// "a=1\" then "  2" gives "a=12".
					line = new String(line.substring(0, line.length() - 1) + tmpLine.substring(start));
				}

				// The whole line is taken as the key if the line does not have the character '='
				int seperator = line.indexOf("=");

				key = "";
				value = "";

				// A line without '=' becomes a key with an empty value.
				if (seperator < 0) {
					key = line.trim();
				}
				else {
					key = line.substring(0, seperator).trim();
				}

				// A line starting with '=' gives an empty key and an empty value.
				if (seperator > 0) {
					if (seperator < line.length()) {
						value = line.substring(seperator + 1).trim();
					}
				}

				// A repeated key keeps its first position but takes the last value.
				put(key, value);
			}
		}
	}

	/**
	 * An odd run of trailing backslashes means continuation; "a\\" ends with an escaped backslash
	 * and does not continue.
	 */
	private boolean endsWithBackslash(String aLine) {
		int backslashCount = 0;

		for (int i = aLine.length() - 1; i >= 0; i--) {
			if (aLine.charAt(i) == '\\') {
				backslashCount++;
			}
			else {
				break;
			}
		}

		if (backslashCount % 2 == 1) {
			return true;
		}

		return false;
	}

}
