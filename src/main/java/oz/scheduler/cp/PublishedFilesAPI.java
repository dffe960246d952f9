package oz.scheduler.cp;

import com.ralreto.log4oz.OZLog;

import java.io.FileNotFoundException;
import java.io.IOException;

import oz.framework.log.OZLogManager;
import oz.scheduler.FileInfo;
import oz.scheduler.FileUtils;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSCHEDULERVER;

/**
 * Published File API implementation class.
 * 
 */
public class PublishedFilesAPI {
	private static OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".PublishedFilesAPI");
	/**
	 * Every operation resolves its path against PropertiesManager.getRepositoryRootDir(), so
	 * callers always pass paths relative to that root.
	 */
	private FileUtils repository = new FileUtils();
	
	/**
	 * Rejects a path relative to the repository root that refers to a parent directory.
	 * @param path path relative to the repository root
	 * @throws IOException if the path contains a parent directory segment
	 */
	private static void checkRelativePath(String path) throws IOException {
		// A null path passes unchecked and is handed to the repository as is.
		if (path == null) return;
		// Splits on both '/' and '\' so a ".." segment is caught whichever separator the client
		// uses, e.g. "a\..\b" or "a/../b".
		for (String part : path.split("[/\\\\]")) {
			if (part.equals("..")) {
				throw new IOException("Invalid path : " + path);
			}
		}
	}
	
	/**
	 * get File List
	 * @param serverInfo server basic information
	 * @param directory directory
	 * @return file info array
	 * @throws SchedulerException remote scheduler error
	 */
	public FileInfo[] getFileList(ServerInfo serverInfo, String directory) throws SchedulerException {
		try {
			// Checked before any filesystem call, so a rejected path fails with the same error
			// code as a listing failure.
			checkRelativePath(directory);
			FileInfo[] files = repository.listFiles(PropertiesManager.getRepositoryRootDir(), directory);
			logger.info("[Directory : " + directory + "] Published file list is returned.");
			return files;
		} catch (IOException e) {
			String message = "[Directory : " + directory + "] Can't get a published file list. ";
			logger.error(message, e);
			// All I/O failures, including the path check, become 20420001 with the cause's message
			// appended.
			throw new SchedulerException(20420001, message + e.getMessage());
		}
	}
	
	/**
	 * remove a directory
	 * @param serverInfo server basic information
	 * @param directory directory
	 * @param recursivlyRemove force flag
	 * @throws SchedulerException remote scheduler error
	 */
	public void removeDirectory(ServerInfo serverInfo, String directory, boolean recursivlyRemove) throws SchedulerException {
		try {
			checkRelativePath(directory);
			repository.removeDirectory(PropertiesManager.getRepositoryRootDir(), directory, recursivlyRemove);
			logger.info("[Directory : " + directory + "] Directory is removed.");
		} catch (IOException e) {
			String message = "[Directory : " + directory + ", force : " + recursivlyRemove + "] Can't remove a directory. ";
			logger.error(message, e);
			// Removal errors use 20421002; creation uses 20421001.
			throw new SchedulerException(20421002, message + e.getMessage());
		}
	}

	/**
	 * create a directory
	 * @param serverInfo server basic information
	 * @param directory directory
	 * @throws SchedulerException remote scheduler error
	 */
	public void createDirectory(ServerInfo serverInfo, String directory) throws SchedulerException {
		try {
			checkRelativePath(directory);
			repository.createDirectory(PropertiesManager.getRepositoryRootDir(), directory);
			logger.info("[Directory : " + directory + "] Directory is created.");
		} catch (IOException e) {
			String message = "[Directory : " + directory + "] Can't create a directory. ";
			logger.error(message, e);
			throw new SchedulerException(20421001, message + e.getMessage());
		}
	}

	/**
	 * read a file bytes
	 * @param serverInfo server basic information
	 * @param file file name
	 * @return file of byte
	 * @throws SchedulerException remote scheduler error
	 */
	public byte[] getFile(ServerInfo serverInfo, String file) throws SchedulerException {
		try {
			checkRelativePath(file);
			byte[] bytes  = repository.readBytes(PropertiesManager.getRepositoryRootDir(), file);
			logger.info("[File : " + file + "] Published file is returned.");
			return bytes;
		} catch (FileNotFoundException e) {
			String message = "[File : " + file + "] Can't get a published file. The file is not found. ";
			logger.error(message, e);
			throw new SchedulerException(20420004, message + e.getMessage());
		} catch (IOException e) {
			String message = "[File : " + file + "] Can't get a published file. ";
			logger.error(message, e);
			throw new SchedulerException(20420002, message + e.getMessage());
		}
	}

	/**
	 * remove a files
	 * @param serverInfo server basic information
	 * @param directory directory
	 * @param files file name array
	 * @throws SchedulerException remote scheduler error
	 */
	public void removeFiles(ServerInfo serverInfo, String directory, String[] files) throws SchedulerException {
		try {
			checkRelativePath(directory);
			// Every file name is checked, not just the directory, since a name like "../x" could
			// otherwise leave the directory.
			if (files != null) {
				for (String name : files) {
					checkRelativePath(name);
				}
			}
			repository.removeFiles(PropertiesManager.getRepositoryRootDir(), directory, files);
			// files is dereferenced here even though the check above allows null.
			logger.info("[Directory : " + directory + ", File[" + files.length + "]] Published files are removed.");
		} catch (IOException e) {
			String message = "[Directory : " + directory + ", File[" + files.length + "]] Can't remove a published file. ";
			logger.error(message, e);
			throw new SchedulerException(20420003, message + e.getMessage());
		}
	}
}
