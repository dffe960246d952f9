/*
 * Holds one configuration file's key/value pairs in an OZProperties object and gives concrete
 * configuration classes a shared path to load, read, update and save them. A subclass calls
 * loadProperties with the file path; the file is read, and any read failure is handed to the
 * subclass's firstSetValue instead of being thrown. Updates through applyProperties or setProperty
 * go through the subclass's checkNset and then storeProperties writes the whole set back to the
 * same path. loadProperties must therefore run before any store, because it is what sets fileName.
 * The logger and module name are static, so the most recently constructed instance sets them for
 * every instance.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import oz.Helper;
import oz.helper.OZProperties;
import oz.util.archive.PathNormalizer;

/**
 * Base class for configuration files kept in an OZProperties object.
 */
public abstract class ConfigFile {
	protected static OZLog logger;
	private static String moduleName;

	protected OZProperties prop;
	protected String fileName;

	/**
	 * Every construction overwrites the static module name and logger; the property set stays
	 * empty until loadProperties runs.
	 */
	protected ConfigFile(String moduleName, OZLog logger) {
		ConfigFile.moduleName = moduleName;
		this.prop = new OZProperties();
		ConfigFile.logger = logger;
	}

	protected final void loadProperties(String path) throws ServerException {
		this.fileName = path;

		// A load failure is kept rather than thrown so that firstSetValue always runs and can
		// decide how to react to a missing or unreadable file.
		IOException ioe = null;
		try {
			this.prop.load(this.fileName);
		}
		catch (IOException e) {
			ioe = e;
		}
		firstSetValue(ioe);
	}

	/**
	 * Returns the live property object itself, so changes made by a caller bypass checkNset and
	 * are not saved until the next store.
	 */
	public Properties getProperties() {
		return this.prop;
	}

	public String getProperty(String key) {
		return this.prop.getProperty(key);
	}

	/**
	 * Checks and sets the given values, then stores the file. Returns the result of checkNset.
	 */
	public String[] applyProperties(Properties prop) throws ServerException {
		if (prop == null) {
			String errLog = "Properties object is null.";
			logger.error(errLog);
			throw new ServerException(errLog);
		}

		// Values are checked and set in memory before storing, so if storing fails they are
		// already in effect, which is what the error text in storeProperties reports.
		String[] changed = checkNset(prop, false);
		storeProperties();

		return changed;
	}

	public String[] setProperty(String key, String value) throws ServerException {
		// The single pair is wrapped in a temporary Properties so it takes the same checkNset
		// path; Properties.put throws NullPointerException for a null key or value.
		Properties tmpProp = new Properties();
		tmpProp.put(key, value);

		String[] changed = checkNset(tmpProp, false);
		storeProperties();

		return changed;
	}

	protected void storeProperties() throws ServerException {
		IOException ioe = null;
		try {
			this.prop.store(this.fileName);
		}
		catch (IOException e) {
			ioe = e;
		}

		if (ioe != null) {
			String errLog = "[File name : " + this.fileName + "] Can't save configuration file. I/O error occured. But input values were reflected. ";
			logger.error(Helper.msg(10160001, errLog), ioe);
			throw new ServerException(10160001, moduleName, errLog, ioe);
		}
	}

	protected abstract void firstSetValue(Exception e) throws ServerException;

	protected abstract String[] checkNset(Properties prop, boolean isForceSet) throws ServerException;

	protected final String makeErrorMsg(String key, String invalidValue, String defalutValue) {
		return "[Key : " + key + ", Value : " + invalidValue + "] Value is invalid. Default value(" + defalutValue + ") will be used.";
	}

	protected final String makeErrorMsg(String key, String invalidValue) {
		return "[Key : " + key + ", Value : " + invalidValue + "] Value is invalid.";
	}

	protected final String makeSettingMsg(String key, String value) {
		return "Config Updated : " + key + " = " + value;
	}

	/**
	 * Replaces only the first %OZ_HOME% marker, or, if there is none, the first $OZ_HOME$, with
	 * the home directory; 9 is the length of either marker. E.g. "%OZ_HOME%/repo" with home dir
	 * "/opt/oz" becomes "/opt/oz/repo", and a string with neither marker is returned as is.
	 */
	protected final String replaceOZHOME(String configOZHOME) {
		String replacedStr = null;
		int startIndex = -1;

		if ((startIndex = configOZHOME.indexOf("%OZ_HOME%")) != -1) {
			replacedStr = configOZHOME.substring(0, startIndex) + PathProperties.getInstance().getHomeDir() + configOZHOME.substring(startIndex + 9);
		}
		else if ((startIndex = configOZHOME.indexOf("$OZ_HOME$")) != -1) {
			replacedStr = configOZHOME.substring(0, startIndex) + PathProperties.getInstance().getHomeDir() + configOZHOME.substring(startIndex + 9);
		}
		else {
			// going to return whole string here
			replacedStr = configOZHOME;
		}

		return replacedStr;
	}

	/**
	 * It won't make a directory if the directory already exist.
	 */
	protected final void makeDir(String key, String dir) throws ServerException {
		// The path is normalized first. An existing path that is not a directory fails with
		// 10160002, and mkdirs also creates missing parents, failing with 10160003 when it returns
		// false.
		File dirFile = new File(PathNormalizer.normalize(dir));

		if (dirFile.exists()) {
			if (dirFile.isDirectory() == false) {
				String errLog = makeErrorMsg(key, dir) + " It is already exist, but is not a directory.";
				logger.error(Helper.msg(10160002, errLog));
				throw new ServerException(10160002, moduleName, errLog);
			}
		}
		else {
			if (dirFile.mkdirs() == false) {
				String errLog = "Can't create a directory '" + dir + "'";
				logger.error(Helper.msg(10160003, errLog));
				throw new ServerException(10160003, moduleName, errLog);
			}
		}
	}
}
