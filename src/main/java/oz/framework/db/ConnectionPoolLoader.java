/*
 * Builds a ConnectionPoolInfo for one pool alias from a properties file in which every setting is
 * stored under the name "alias.setting". loadConnectionPoolInfo reads flags, SQL strings and
 * charsets as text and parses the numeric settings, logging bad values and substituting fixed
 * fallbacks. It then assembles an item map from the vendor's item names, a "props" string and
 * explicit user and password entries. That map feeds VendorUtil, which produces the connection
 * properties and fills in the vendor's driver, URL and key formats. Every value is read through
 * getProperty, which can also take a value from an "_encrypted" entry.
 */
package oz.framework.db;

import com.ralreto.log4oz.OZLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oz.framework.log.OZLogManager;
import oz.server.OrderedProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class ConnectionPoolLoader {
	/**
	 * A non-numeric value for a numeric setting never aborts the load; it is logged and replaced
	 * by a fixed value. For example, alias "db1" with db1.maxconns=abc yields maxConns 5 plus an
	 * error log entry.
	 */
	public static ConnectionPoolInfo loadConnectionPoolInfo(String vendorName,
			String alias, OrderedProperties connfile, Vendor vendor)
			throws IllegalArgumentException {
		OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
				+ ".server.ConnectionPool-" + alias);
		ConnectionPoolInfo pool = new ConnectionPoolInfo();
		pool.setVendor(vendorName);
		pool.setAlias(alias);
		// Boolean settings are true only when the trimmed value equals "true" ignoring case, so a
		// missing entry or any other text gives false.
		pool.setDoConnectionCheck(getProperty(alias, connfile,
				"doConnectionCheck", "false").equalsIgnoreCase("true"));
		// These text settings become the empty string when absent.
		pool.setAutoCommit(getProperty(alias, connfile, "doAutoCommit", ""));
		pool.setTestQueryString(getProperty(alias, connfile, "testQueryString",
				""));
		pool.setInitSqls(getProperty(alias, connfile, "initSqls", ""));
		pool.setCloseSqls(getProperty(alias, connfile, "closeSqls", ""));
		pool.setSessionQuery(getProperty(alias, connfile, "sessionQuery", ""));
		pool.setEncodeCharSet(getProperty(alias, connfile, "encodecharset", ""));
		pool.setDecodeCharSet(getProperty(alias, connfile, "decodecharset", ""));

		// An explicit fetchrow of "0" counts as unset, so fetchsize is consulted next. With
		// fetchrow absent and fetchsize=50 the result is 50, and with both absent it is 0.
		String fr = getProperty(alias, connfile, "fetchrow", "0");
		if ("0".equals(fr))
			fr = getProperty(alias, connfile, "fetchsize", "0");
		try {
			pool.setFetchRow(Integer.valueOf(fr));
		} catch (NumberFormatException e) {
			cat.error("Invalid fetch row '" + fr + "'");
			// A non-numeric fetch row becomes 5, whereas a missing one becomes 0.
			pool.setFetchRow(5);
		}

		String mc = getProperty(alias, connfile, "maxconns", "5");
		try {
			pool.setMaxConns(Integer.valueOf(mc));
		} catch (NumberFormatException e) {
			cat.error("Invalid maxconns value '" + mc + "'");
			pool.setMaxConns(5);
		}

		String ic = getProperty(alias, connfile, "initconns", "0");
		try {
			pool.setInitConns(Integer.valueOf(ic));
		} catch (NumberFormatException e) {
			cat.error("Invalid initconns value '" + ic + "'");
			pool.setInitConns(0);
		}

		String st = getProperty(alias, connfile, "timeout", "5");
		try {
			pool.setTimeout(Integer.valueOf(st));
		} catch (NumberFormatException e) {
			cat.error("Invalid logintimeout value '" + st + "'");
			pool.setTimeout(5);
		}

		// Both connection-check times default to 0 and also fall back to 0 when unparsable.
		String minTime = getProperty(alias, connfile,
				"doConnectionCheckMinTime", "0");
		try {
			pool.setDoConnectionCheckMinTime(Integer.valueOf(minTime));
		} catch (NumberFormatException e2) {
			cat.error("Invalid doConnectionCheckMinTime value '" + minTime
					+ "'");
			pool.setDoConnectionCheckMinTime(0);
		}

		String maxTime = getProperty(alias, connfile,
				"doConnectionCheckMaxTime", "0");
		try {
			pool.setDoConnectionCheckMaxTime(Integer.valueOf(maxTime));
		} catch (NumberFormatException e2) {
			cat.error("Invalid doConnectionCheckMaxTime value '" + maxTime
					+ "'");
			pool.setDoConnectionCheckMaxTime(0);
		}

		String qt = getProperty(alias, connfile, "querytimeout", "0");
		try {
			pool.setQueryTimeout(Integer.valueOf(qt));
		} catch (NumberFormatException e) {
			cat.error("Invalid querytimeout '" + qt + "'");
			pool.setQueryTimeout(0);
		}

		pool.setIgnoreQueryError(getProperty(alias, connfile,
				"ignoreQueryError", "false").equalsIgnoreCase("true"));

		// user and password are preset to empty so the map holds both keys even if nothing else
		// sets them; later puts only overwrite and never remove.
		HashMap m = new HashMap();
		m.put("user", ""); //$NON-NLS-1$
		m.put("password", ""); //$NON-NLS-1$

		// Each item name the vendor defines is read as "alias.name" with an empty default, so the
		// map gets one entry per vendor item even when the file lacks it.
		Set keys = vendor.getItems().keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			String value = getProperty(alias, connfile, key, "");
			m.put(key, value);
		}
		try {
			// The order sets precedence: "props" pairs overwrite vendor item values, and non-empty
			// user or password entries overwrite both. For example, props "user=a;port=1" with
			// db1.user=b leaves user=b and port=1. If anything in this block throws, the map keeps
			// whatever was put so far and loading continues.
			parseProperties(getProperty(alias, connfile, "props", ""), m);
			String user = getProperty(alias, connfile, "user", ""); //$NON-NLS-1$
			String password = getProperty(alias, connfile, "password", ""); //$NON-NLS-1$

			if (user != null && user.length() > 0)
				m.put("user", user); //$NON-NLS-1$
			if (password != null && password.length() > 0)
				m.put("password", password); //$NON-NLS-1$
		} catch (Exception e) {
		}

		pool.setItems(m);
		// The connection properties come from the vendor's item definitions combined with the
		// final map.
		pool.setProperties(VendorUtil.makeProperties(vendor.getItems(), m));

		String driverFormat = vendor.getDriverFormat();
		String urlFormat = vendor.getURLFormat();
		String keyFormat = vendor.getKeyFormat();
		// The driver, URL and key strings are filled from the same map, so they follow the
		// precedence above.
		pool.setDriver(VendorUtil.replaceKey(driverFormat, m));
		pool.setURL(VendorUtil.replaceKey(urlFormat, m));
		pool.setKey(VendorUtil.replaceKey(keyFormat, m));
		cat.info("Loading properties is done."); //$NON-NLS-1$
		return pool;
	}

	/**
	 * Parses "key=value" pairs separated by ';' into the given map.
	 */
	private static void parseProperties(String props, Map m) {
		// Null or empty input leaves the map untouched.
		if (props == null || props.length() == 0)
			return;
		// StringTokenizer skips empty segments, so doubled or trailing ';' separators add nothing.
		StringTokenizer st = new StringTokenizer(props, ";"); //$NON-NLS-1$
		String key = null;
		String value = null;
		String token = null;
		int l;
		while (st.hasMoreElements()) {
			token = (String) st.nextElement();
			// The token is split at its first '=', so a value may itself contain '='. Tokens
			// without '=' are ignored, keys and values are not trimmed, and a repeated key keeps
			// its later value. For example, "a=1;b;c=x=y" puts a->"1" and c->"x=y" and drops b.
			l = token.indexOf("="); //$NON-NLS-1$
			if (l == -1)
				continue;
			key = token.substring(0, l);
			value = token.substring(l + 1);
			m.put(key, value);
		}
	}

	/**
	 * Reads "alias.key"; falls back to the encrypted "alias.key_encrypted"
	 * entry, and finally to the trimmed default.
	 */
	public static String getProperty(String alias, OrderedProperties connfile,
			String key, String def) {
		OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()
				+ ".server.ConnectionPool-" + alias); //$NON-NLS-1$
		// A plain entry always wins over an encrypted one, and its value is trimmed.
		String plainProperty = connfile.get(alias + "." + key);
		if (plainProperty == null) {
			String prop = connfile.get(alias + "." + key + "_encrypted");
			if (prop != null) {
				// The array from Auth.denc is accepted only when its first element equals the
				// alias; its second element, trimmed, is then the value. Otherwise an error is
				// logged and the default is used.
				String[] props = Auth.denc(prop);
				if (props[0] != null && props[0].equals(alias))
					return props[1].trim();
				cat.error("encryped property '" + alias + "." + key
						+ "' has illigal value!");
				// A null default becomes "", so this method never returns null along its default
				// paths.
				return def != null ? def.trim() : "";
			} else
				return def != null ? def.trim() : "";
		} else
			return plainProperty.trim();
	}

}
