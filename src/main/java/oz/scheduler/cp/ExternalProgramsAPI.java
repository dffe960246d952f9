/*
 * Carries out file and directory operations inside the configured external program directory. Each
 * method hands PropertiesManager.getExternalProgramDir() and the caller's relative path to a
 * FileUtils instance and logs an info line on success. On an IOException it logs the error and
 * rethrows it wrapped in a SchedulerException. The wrapper carries code 20501007, except that
 * getFile and putFile use 20501004 for FileNotFoundException and createDirectory passes no code.
 */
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

public class ExternalProgramsAPI {

	/**
	 * One logger for the whole class, named from the product log version plus the class name.
	 */
	private static OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION
			+ ".ExternalProgramsAPI");
	/**
	 * The base directory is read from PropertiesManager on every call rather than kept here, so a
	 * changed setting applies to the next call.
	 */
	private FileUtils fileUtils = new FileUtils();
	 
	public FileInfo[] getFileList(ServerInfo server,String remoteDir) throws SchedulerException {

		FileInfo files[] = null;

		try {
			files = fileUtils.listFiles(PropertiesManager.getExternalProgramDir(),remoteDir);
			logger.info("[Directory : " + remoteDir + "] External program list is returned.");
		} catch (IOException e) {
			String msg = "[Directory : " + remoteDir + "] Can't get an external program list. ";
			logger.error(msg, e);
			// The IOException is kept as the cause so the caller can see the original failure
			// behind the numeric code.
			throw new SchedulerException(20501007,msg, e);
		}

		return files;
	}

	public void removeDirectory(ServerInfo server,String dir, boolean isForceRun) throws SchedulerException {
		try {
			// isForceRun is passed to FileUtils and echoed in the error message; its effect is
			// decided there.
			fileUtils.removeDirectory(PropertiesManager.getExternalProgramDir(),dir, isForceRun);
			logger.info("[Directory : " + dir + "] Directory is removed.");
		} catch (IOException e) {
			String msg = "[Directory : " + dir + ", force : " + isForceRun + "] Can't remove a directory. ";
			logger.error(msg, e);
			throw new SchedulerException(20501007,msg, e);
		}
	}

	public void createDirectory(ServerInfo server,String remoteDir) throws SchedulerException {
		try {
			fileUtils.createDirectory(PropertiesManager.getExternalProgramDir(),remoteDir);
			logger.info("[Directory : " + remoteDir + "] Directory is created.");
		} catch (IOException e) {
			String msg = "[Directory : " + remoteDir + "] Can't create a directory. ";
			logger.error(msg, e);
			// This wrapper gets only the message and cause, so no numeric code is supplied for a
			// failed directory creation.
			throw new SchedulerException(msg, e);
		}
	}

	public byte[] getFile(ServerInfo server,String remoteDir) throws SchedulerException {

		byte buffer[] = null;

		try {
			buffer = fileUtils.readBytes(PropertiesManager.getExternalProgramDir(),remoteDir);
			logger.info("[File : " + remoteDir + "] External program file is returned.");
		} catch (FileNotFoundException e) {
			String msg = "[File : " + remoteDir + "] Can't get an external program file. The file is not found. ";
			logger.error(msg, e);
			throw new SchedulerException(20501004, msg, e);
		} catch (IOException e) {
			String msg = "[File : " + remoteDir + "] Can't get an external program file. ";
			logger.error(msg, e);
			throw new SchedulerException(20501007, msg, e);
		}

		return buffer;
	}

	public void removeFiles(ServerInfo server,String remoteDir, String files[]) throws SchedulerException {
		try {
			fileUtils.removeFiles(PropertiesManager.getExternalProgramDir(),remoteDir, files);
			// The log records how many names were given, not which ones.
			logger.info("[Directory : " + remoteDir + ", File[" + files.length + "]] External program files are removed.");
		} catch (IOException e) {
			String msg = "[Directory : " + remoteDir + ", File[" + files.length + "]] Can't remove an external program file. ";
			logger.error(msg, e);
			throw new SchedulerException(20501007, msg, e);
		}

	}

	public void putFile(ServerInfo server,String remoteFile, byte[] buffer) throws SchedulerException {
		try {
			fileUtils.writeBytes(PropertiesManager.getExternalProgramDir(),remoteFile,buffer);
			logger.info("[File : " + remoteFile + "] External program file is uploaded.");
		} catch (FileNotFoundException e) {
			String msg = "[File : " + remoteFile + "] Can't write an external program file. The file can't be opened. ";
			logger.error(msg, e);
			throw new SchedulerException(20501004,msg, e);
		} catch (IOException e) {
			String msg = "[File : " + remoteFile + "] Can't write an external program file. ";
			logger.error(msg, e);
			throw new SchedulerException(20501007, msg, e);
		}
	}
}
