/*
 * Builds and holds one shared OZRepositoryAdapterManager, created on first request from the
 * repository configuration. Initialisation runs in a fixed order: load the properties, init the
 * manager, normalise DELETE_TEMP_DIRECTORY, optionally empty the temp directory, then open the
 * repository. release closes the repository and drops the instance, and reloadRepository chains
 * release with a fresh getInstance. The static manager field is guarded by the class lock in the
 * two synchronized methods.
 */
package oz.framework.repositoryex.adapter;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.server.DefaultSettings;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ServerException;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 
 * Repostory Adapter들에 대한 factory class
 * 
 */
public class OZRepositoryAdapterFactory {
	/**
	 * Null until the first successful getInstance, and again after release or a failed load.
	 */
	private static OZRepositoryAdapterManager manager = null;

	protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Repository" + ".factory");

	private static String configFileName;

	/**
	 * Any exception during setup resets manager to null and is rethrown as ServerException
	 * 10601000, so the next call retries the whole load.
	 */
	public static synchronized OZRepositoryAdapterManager getInstance() throws ServerException {
		try {
			if (manager != null)
				return manager;
			manager = new OZRepositoryAdapterManager();
			SortProperties properties = loadProperties();
			manager.init(properties);

			// A missing or empty value becomes "false", and only a case-insensitive "true" enables
			// deletion; for example "TRUE" is stored back as "true" and "yes" as "false".
			String deleteTempDirectoryStr = properties.getProperty("DELETE_TEMP_DIRECTORY");
			if (StringUtil2.isNullOrEmpty(deleteTempDirectoryStr))
				deleteTempDirectoryStr = "false";
			boolean deleteTempDirectory = deleteTempDirectoryStr.equalsIgnoreCase("true");
			properties.setProperty("DELETE_TEMP_DIRECTORY", deleteTempDirectory + "");
			manager.getOZRepository().setProperty(properties);

			if (deleteTempDirectory) {
				// Errors while emptying the directory, including runtime ones, are swallowed so
				// startup continues.
				File tempDirectory = new File(OZRepositoryAdapterManager.getTempDirectory());
				if (tempDirectory.exists()) {
					try {
						deleteDirectoryContents(tempDirectory);
					} catch (Exception e) {
					}
				}
			}

			// Opened only after the temp directory has been cleared.
			manager.getOZRepository().openRepository();
			manager.setClassName();
		} catch (Exception e) {
			manager = null;
			throw new ServerException(10601000, null, "Repository Manager Loading error : " + e.getMessage(), null);
		}
		return manager;
	}

	/*******************************************************************************************************
	 * @doc deletes every file in the directory and its subdirectories; the directories themselves are kept.
	 ******************************************************************************************************/
	private static void deleteDirectoryContents(File directory) {

		// listFiles returns null for an unreadable path, and the resulting exception reaches the
		// caller. Failed deletes are ignored.
		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteDirectoryContents(files[i]);
			} else {
				files[i].delete();
			}
		}
	}

	/**
	 * Errors are logged, not rethrown, so release still clears the reference.
	 */
	private static void closeRepository() {
		try {
			if (null != manager) {
				manager.getOZRepository().closeRepository();
			}
		} catch (Exception e) {
			cat.error("Failed to close pository during restarting.", e);
		}
	}

	/**
	 * 
	 * getInstance()를 통해 manager를 불러오면 해당 instance를 release하는 method임<br>
	 * OZRepositoryAdapterManager에 Adapter를 nullify하면서 Adapter가 close하지 않았다면 외부로 부터 close도 호출
	 * 
	 */
	public static synchronized void release() {
		// Synchronized like getInstance; the repository is closed before the reference is
		// dropped.
		closeRepository();

		manager = null;
	}

	/**
	 * Repository reload, release후에 getinstance를 호출하면서 설정값을 다시 가져온다.<br>
	 * Repository instance를 교체할 때 사용한다
	 * 
	 * @throws ServerException
	 */
	public static OZRepositoryAdapterManager reloadRepository() throws ServerException {
		// release and getInstance each take the class lock separately, so another thread's
		// getInstance can run between them; this call then returns that thread's manager.
		release();

		return getInstance();
	}

	private static SortProperties loadProperties() throws OZRepositoryException {
		// In bare stand-alone mode the shared DefaultSettings.defaults object is used directly, so
		// the later setProperty call writes into it.
		configFileName = PathProperties.getInstance().getRepositoryConfiguerFileName();
		SortProperties properties = new SortProperties();
		try {
			if (OZServer.isBareStandAlone)
				properties = DefaultSettings.defaults;
			else
				properties.load(new FileInputStream(configFileName));
		} catch (FileNotFoundException e) {
			// Distinct codes separate a missing configuration file from one that cannot be read.
			throw new OZRepositoryException(10610001, "Failed find the properties file; " + e.getMessage());
		} catch (IOException e) {
			throw new OZRepositoryException(10610002, "Failed read the properties file; " + e.getMessage());
		}

		return properties;
	}
}
