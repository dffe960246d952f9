/*
 * Loads three on/off settings, for ozserver, web service and data service default type, from a
 * properties file or from built-in defaults, and exposes them through static getters. The first
 * getInstance call builds the singleton and loads the settings into static fields; later calls
 * return it and ignore their path. Each flag starts as true and changes only when loadSettings
 * runs.
 */
package oz.framework.ws;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import oz.Helper;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.ServerException;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class WebServiceManager {

	private static final OZLog logger = OZLogManager
	.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".WebServiceManager");

	private String configPath = null;

	private static boolean ozserverEnabled = true;

	private static boolean webServiceEnabled = true;
	
	/**
	 * The built-in defaults leave this key out, so it keeps the loadSettings default of true
	 * unless a file sets it.
	 */
	private static boolean dataServiceDefaultType = true;

	private static WebServiceManager instance = null;

	/**
	 * The path matters only on the first call or after reset. synchronized keeps concurrent first
	 * calls from building two instances.
	 */
	public static synchronized WebServiceManager getInstance(String path) throws ServerException {

		if (instance == null) {

			instance = new WebServiceManager(path);
		}

		return instance;
	}

	private WebServiceManager(String path) throws ServerException {

		SortProperties properties = null;

		// In bare stand-alone mode the path is ignored entirely and configPath stays null.
		if (OZServer.isBareStandAlone)
		{
			properties = loadDefaultProperties();
		}
		else
		{
			File file = new File(path);
			configPath = path;

			if (file.exists())
			{
				properties = loadProperties(path);
			}
			else
			{
				logger.debug("can't find " + path);
				properties = loadDefaultProperties();
			}
		}

		loadSettings(properties);

	}

	/**
	 * Clears only the cached instance. The static flags keep their values until the next
	 * getInstance builds a new manager and reloads them.
	 */
	public void reset() {

		instance = null; 
	}

	private void loadSettings(SortProperties properties) {

		String value = properties.getProperty("enable_ozserver", "true");

		try {
			
			// Boolean.valueOf yields true only for "true" in any case, so a value such as yes sets
			// the flag to false.
			ozserverEnabled = Boolean.valueOf(value);
		}
		catch (Exception e) {
			
			ozserverEnabled = true;
		}

		value = properties.getProperty("enable_webservice", "true");

		try {
			
			webServiceEnabled = Boolean.valueOf(value);
		}
		catch (Exception e) {
			
			webServiceEnabled = true;
		}
		
		value = properties.getProperty("dataservice_defaultType", "true");

		try {
			
			dataServiceDefaultType = Boolean.valueOf(value);
		}
		catch (Exception e) {
			
			dataServiceDefaultType = true;
		}
	}

	private SortProperties loadProperties(String filePath)
	throws ServerException {

		FileInputStream in = null;

		try {
			System.out.println(" use '" + filePath + "' as log.properites");

			SortProperties properties = new SortProperties();
			in = new FileInputStream(filePath);
			properties.load(in);

			return properties;
		}
		catch (IOException e) {
			File f = new File(".");
			// The message records the working directory, against which a relative path is
			// resolved.
			String errorMessage = "oz currnet path: " +  f.getAbsolutePath() + " [File Name : " + filePath + "] I/O Error. Fail to read this configuration file.";
			logger.error(Helper.msg(17001000, errorMessage), e);
			throw new ServerException(17001000, "OZSERVICE", errorMessage, e);
		}
		finally {
			// The stream is closed whether loading succeeded or failed; a failure to close is
			// ignored.
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException e) {
				/* ignore */
			}
		}
	}

	private SortProperties loadDefaultProperties() throws ServerException {

		try {
			logger.debug("loading default properties");

			StringBuffer values = new StringBuffer();

			values.append("enable_ozserver=true").append("\n");
			values.append("enable_webservice=true");

			// The defaults are parsed by the same properties loader as a real file, so
			// loadSettings reads them the same way.
			BufferedReader defaultBuffer = new BufferedReader(new StringReader(
					values.toString()));

			SortProperties properties = new SortProperties();
			properties.load(defaultBuffer);

			return properties;
		}
		catch (IOException e) {
			throw new ServerException(17001000, "OZSERVICE",
			"fail to read properties");
		}
	}

	public static boolean isOzserverEnabled() {

		return ozserverEnabled;
	}

	public static boolean isWebServiceEnabled() {

		return webServiceEnabled;
	}

	public static boolean isDataServiceDefaultType() {

		return dataServiceDefaultType;
	}

}
