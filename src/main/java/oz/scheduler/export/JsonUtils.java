/*
 * Turns JSON text into SortProperties and writes decoded report documents into the SVG viewer
 * repository. JSON arrays are read as flat key, value, key, value lists. buildChildProperties
 * pairs each document with its config array by index, writes the document through writeOzdFile and
 * prefixes the keys of every later document with child<i>. writeOzdFile checks that the uid folder
 * lies inside the repository before it creates that folder.
 */
package oz.scheduler.export;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSCHEDULERVER;

public class JsonUtils {
	private static final OZLog logger
	= OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".JSONUtils");
	public static SortProperties parseArrayProperties(String jsonString, String key) throws ParseException {
		SortProperties prop = new SortProperties();
		HashMap jsonObject = JsonUtils.parseJsonObject(jsonString);
		JSONArray configFiles = (JSONArray)jsonObject.get(key);
		// Reads element i as the key and i+1 as the value; an array of odd length throws
		// IndexOutOfBoundsException on the last key.
		for (int i = 0; i < configFiles.size(); i+=2) {
			prop.setProperty(configFiles.get(i).toString(), configFiles.get(i+1).toString());
		}
		return prop;
	}
	private static String childPrefix = "child";
	private static String openFileKey = "connection.openfile";
	private static String openFileSuffix = "." + openFileKey;
	private static String childCountKey = "viewer.childcount";
	
	/**
	 * docs and fileConfigs are read with the same index. With two docs, doc 0 sets
	 * connection.openfile and its plain keys, and doc 1 sets child1.connection.openfile and keys
	 * of the form child1.<key>.
	 */
	public static SortProperties buildChildProperties(
		String[] docs, String[] fileConfigs, 
		String uid) throws SchedulerException, ParseException {
		SortProperties prop = new SortProperties();
		for (int i = 0; i < docs.length; i++) {
			if(i == 0) {
				prop.setProperty(openFileKey, writeOzdFile(uid, docs[i], i));
			} else {
				prop.setProperty(childPrefix + i + openFileSuffix, 
					writeOzdFile(uid, docs[i], i));
			}
			JSONArray config = JsonUtils.parseJsonArray(fileConfigs[i]);
			for(int tokenCount = 0 ; tokenCount < config.size(); tokenCount+=2) {
				if(i == 0) {
					prop.setProperty(
						config.get(tokenCount).toString(), 
						config.get(tokenCount + 1).toString());
					
				} else {
					prop.setProperty(
						childPrefix + i + "." + config.get(tokenCount).toString(), 
						config.get(tokenCount + 1).toString());
				}
			}
		}
		// Counts child documents only: two docs give 1, and an empty array gives -1.
		prop.setProperty(childCountKey, (docs.length-1) + ""); 
		return prop;
	}
	static String fileUrlPrefix = "file://";
	private static String openFileBase = "openfile";
	private static String ozdExtension = ".ozd";
	
	private static String writeOzdFile(String uid, String context, int docCount) throws SchedulerException {
		String base = PropertiesManager.getSVGViewerRepositoryPath();
		String path = base 
				+ File.separator + uid;
		// This check runs before ensureDirectory, so a uid such as ../x fails before any folder is
		// made.
		ensureInsideRepository(base, path);
		ensureDirectory(path);
		path = path + File.separator + openFileBase + docCount + ozdExtension;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			byte[] b = Base64.decode(context);
			fos.write(b);
			fos.flush();
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SchedulerException("ozd file write error : " + e.getMessage());
		} finally {
			try {
				if(fos != null) {
					fos.close(); fos = null ;
				}
			} catch (Exception se) {}
		} // end try...catch
		return fileUrlPrefix + path ;
	}

	/**
	 * Compares canonical paths, so .. segments are resolved first. With root /repo, /repo/abc
	 * passes and /repo/../etc fails.
	 */
	private static void ensureInsideRepository(String base, String path) throws SchedulerException {
		try {
			String root = new File(base + File.separator).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as /repo2 from matching /repo.
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			if (!target.equals(root) && !target.startsWith(prefix))
				throw new SchedulerException(path + ": invalid path");
		} catch (IOException e) {
			throw new SchedulerException(path + ": invalid path");
		}
	}

	private static void ensureDirectory(String path) throws SchedulerException {
		if(path == null)
			return ;
		File dir = null ;
		// A leading double backslash is kept, and only the rest of the path is normalized.
		if (path.substring(0, 2).equalsIgnoreCase("\\\\"))
			dir = new File("\\\\" + PathNormalizer.normalize(path.substring(2)));
		else 
			dir = new File(PathNormalizer.normalize(path));
		if (!dir.exists()) {
			// Tries up to ten times and stops once mkdirs succeeds or the folder exists, because
			// mkdirs returns false when the folder is already there.
			for (int count = 0 ; count < 10 ; count++) {
				if (dir.mkdirs())
					break ;
				else if(dir.exists())
					break ;
			}
		}
		if (!dir.exists() && !dir.mkdirs() && !dir.exists())
			throw new SchedulerException(path + ": Can't make directory");
	}
	
	public static HashMap parseJsonObject(String jsonString) throws ParseException {
		JSONParser jparser = new JSONParser();
		return (HashMap)jparser.parse(jsonString);
	}
	
	/**
	 * Copies top-level entries as key to value.toString() and sets global.processorid when
	 * processorId is non-empty. Any exception, such as text that is not an object, is swallowed,
	 * and the entries copied so far are returned.
	 */
	public static SortProperties parseJsonProperties(String jsonString, String processorId) {
		SortProperties prop = new SortProperties();
		try {
			JSONParser jparser = new JSONParser();
			HashMap jsonObj = (HashMap)jparser.parse(jsonString);
			Set keys = jsonObj.keySet();
			for (Object key : keys) {
				prop.setProperty((String)key, jsonObj.get(key).toString());
			}
			keys = null;
			if (!StringUtil2.isNullOrEmpty(processorId))
				prop.setProperty("global.processorid", processorId);
		} catch (Exception e) {
			
		}
		return prop;
	}
	/**
	 * Does the same copy from a map that is already parsed. A null value stops the copy silently.
	 */
	public static SortProperties mapToProperties(HashMap jsonObj, String processorId) {
		SortProperties prop = new SortProperties();
		try {
			Set keys = jsonObj.keySet();
			for (Object key : keys) {
				prop.setProperty((String)key, jsonObj.get(key).toString());
			}
			keys = null;
			if (!StringUtil2.isNullOrEmpty(processorId))
				prop.setProperty("global.processorid", processorId);
		} catch (Exception e) {
			
		}
		return prop;
	}

	/**
	 * Throws ClassCastException when the text is valid JSON but not an array.
	 */
	public static JSONArray parseJsonArray(String jsonString) throws ParseException {
			JSONParser jparser = new JSONParser();
			return (JSONArray)jparser.parse(jsonString);
		}
}
