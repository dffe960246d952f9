package oz.server;

import java.util.Properties;

/**
 * Gives access to one ConfigFile; the protocol and version arguments are ignored.
 */
public class ConfigAccessor {

	protected static final String REPORT_FILE_EXT = ".xml";
	protected ConfigFile configure;

	protected ConfigAccessor() throws ServerException {
	}

	/**
	 * Must be called before any get or set, or those calls fail on a null file.
	 */
	protected void setConfigureObj(ConfigFile obj) {
		this.configure = obj;
	}

	/**
	 * This method retrieve a set of properties(configurations).
	 * @param protocol not used.
	 * @param version not used.
	 */
	public Properties get(String protocol, String version) throws ServerException {
		return this.configure.getProperties();
	}

	/**
	 * This method retrieve a configuration value.
	 * @param protocol not used.
	 * @param version not used.
	 */
	public String get(String protocol, String version, String key) throws ServerException {
		return this.configure.getProperty(key);
	}

	/**
	 * This method checks, sets and stores the given configuration values.
	 * @param protocol not used.
	 * @param version not used.
	 * @param prop properties whose values replace the previous ones.
	 * @throws ServerException if prop is null, a value check fails or the file can't be saved.
	 */
	public synchronized String[] set(String protocol, String version, Properties prop) throws ServerException {
		return this.configure.applyProperties(prop);
	}

	/**
	 * The file is stored right after the value is checked and set.
	 */
	public synchronized String[] set(String protocol, String version, String key, String value) throws ServerException {
		return this.configure.setProperty(key, value);
	}

	protected String addExt(String name) {
		int pos = name.length() - REPORT_FILE_EXT.length();
		// Only a trailing ".xml" counts, matched with case, e.g. "a.xml" is kept and "a.XML"
		// becomes "a.XML.xml".
		if (pos >= 0 && name.lastIndexOf(REPORT_FILE_EXT) == pos) {
			return name;
		}
		else {
			return name + REPORT_FILE_EXT;
		}
	}

	protected String removeExt(String name) {
		int pos = name.length() - REPORT_FILE_EXT.length();
		// "report.xml" becomes "report"; a name with ".xml" elsewhere is returned unchanged.
		if (pos >= 0 && name.lastIndexOf(REPORT_FILE_EXT) == pos) {
			return name.substring(0, pos);
		}
		else {
			return name;
		}
	}
}
