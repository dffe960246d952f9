/*
 * Gives client code one entry point for scheduler operations by forwarding each call to one of
 * three helper objects. Published-file calls go to a PublishedFilesAPI, program-file calls go to
 * an ExternalProgramsAPI, and task, scheduler, export, print, login and log calls go to an
 * OutterProcAPI. The forwarders add no logic, so their results and SchedulerExceptions are exactly
 * those of the helper. The two static methods define how a Properties object travels over the OZ
 * data streams: an int count followed by that many key and value string pairs, and readProperties
 * expects exactly what writeProperties wrote.
 */
package oz.scheduler.cp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.LogRecord;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.FileInfo;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.util.SortProperties;

public class ClientManager {

	private static ClientManager instance = null;
	/**
	 * Each ClientManager builds its own three helpers when it is constructed; no helper is shared
	 * between instances through these fields.
	 */
	private ExternalProgramsAPI externalPrograms = new ExternalProgramsAPI();
	private OutterProcAPI outterProc = new OutterProcAPI();
	private PublishedFilesAPI publishedFiles = new PublishedFilesAPI();

	public static ClientManager getInstance() {
		if (instance == null)
			return new ClientManager();
		else
			return instance;
	}

	//PublishedFiles
	public FileInfo[] getFileList(ServerInfo server, String remoteDir) throws SchedulerException {
		// Published-file operations: each one forwards its arguments unchanged and returns or
		// throws whatever PublishedFilesAPI does.
		return publishedFiles.getFileList(server, remoteDir);
	}

	public void removeDirectory(ServerInfo server, String remoteFile, boolean isForceRun) throws SchedulerException {
		publishedFiles.removeDirectory(server, remoteFile, isForceRun);
	}

	public void createDirectory(ServerInfo server, String remoteDir) throws SchedulerException {
		publishedFiles.createDirectory(server, remoteDir);
	}

	public byte[] getFile(ServerInfo server, String remoteFile) throws SchedulerException {
		return publishedFiles.getFile(server, remoteFile);
	}

	public void removeFiles(ServerInfo server, String remoteDir, String files[]) throws SchedulerException {
		publishedFiles.removeFiles(server, remoteDir, files);
	}

	//ExternalProgramsAPI
	public FileInfo[] getProgramFileList(ServerInfo server, String remoteDir) throws SchedulerException {
		// Program-file operations go to ExternalProgramsAPI, which resolves each path under the
		// configured external program directory.
		return externalPrograms.getFileList(server, remoteDir);
	}

	public void removeProgramDirectory(ServerInfo server, String remoteDir, boolean isForceRun) throws SchedulerException {
		externalPrograms.removeDirectory(server, remoteDir, isForceRun);
	}

	public void createProgramDirectory(ServerInfo server, String remoteDir) throws SchedulerException {
		externalPrograms.createDirectory(server, remoteDir);
	}

	public byte[] getProgramFile(ServerInfo server, String remoteDir) throws SchedulerException {
		return externalPrograms.getFile(server, remoteDir);
	}

	public void removeProgramFiles(ServerInfo server, String programDir, String files[]) throws SchedulerException {
		externalPrograms.removeFiles(server, programDir, files);
	}

	public void putProgramFile(ServerInfo server, String remoteFile, byte buf[]) throws SchedulerException {
		externalPrograms.putFile(server, remoteFile, buf);
	}

	//OutterProcAPI

	public String setTaskInfo(ServerInfo server, SortProperties taskInfo, SortProperties paramInfo) throws SchedulerException {
		// From here on, every call forwards to OutterProcAPI with its arguments unchanged.
		return outterProc.setTaskInfo(server, taskInfo, paramInfo);
	}

	public SortProperties[] getTaskInfo(ServerInfo server, String taskfile) throws SchedulerException {
		return outterProc.getTaskInfo(server, taskfile);
	}

	public ScheduledTask[] getTaskInfoList(ServerInfo server) throws SchedulerException {
		return outterProc.getTaskInfoList(server);
	}

	public TaskResult[] getTaskResultList(ServerInfo server, String fromDate, String toDate, String language) throws SchedulerException {
		return outterProc.getTaskResultList(server, fromDate, toDate, language);
	}

	public byte[] getTaskInfoFile(ServerInfo server, String taskfile) throws SchedulerException {
		return outterProc.getTaskInfoFile(server, taskfile);
	}

	public void removeTaskInfo(ServerInfo server, String taskfile) throws SchedulerException {
		outterProc.removeTaskInfo(server, taskfile);
	}

	public void stopScheduler(ServerInfo server, boolean isForceRun) throws SchedulerException {
		outterProc.stopScheduler(server, isForceRun);
	}

	public void restartScheduler(ServerInfo server) throws SchedulerException {
		outterProc.restartScheduler(server);
	}

	public SortProperties getSchedulerConfig(ServerInfo server) throws SchedulerException {
		return outterProc.getSchedulerConfig(server);
	}

	public void setSchedulerConfig(ServerInfo server, SortProperties prop) throws SchedulerException {
		outterProc.setSchedulerConfig(server, prop);
	}

	public void setTaskPause(ServerInfo server, String taskfile) throws SchedulerException {
		outterProc.setTaskPause(server, taskfile);
	}

	public void setTaskResume(ServerInfo server, String taskfile) throws SchedulerException {
		outterProc.setTaskResume(server, taskfile);
	}

	public boolean makePDF(ServerInfo server, SortProperties commProp, SortProperties pdfProp) throws SchedulerException {
		return outterProc.makePDF(server, commProp, pdfProp);
	}

	public DirectExportResult export(ServerInfo server, SortProperties commProp, SortProperties pdfProp , boolean isParallel) throws SchedulerException {
		return outterProc.export(server, commProp, pdfProp , isParallel);
	}
	
	public DirectPrintResult print(ServerInfo server, SortProperties commProp, SortProperties printProp) throws SchedulerException{
		return outterProc.print(server, commProp, printProp);
	}
	
	public Hashtable exortByteArray(ServerInfo server, SortProperties commProp, SortProperties printProp, boolean isParallel) throws SchedulerException{
		// exortByteArray keeps the helper's method name as it stands and returns the helper's
		// Hashtable unchanged.
		return outterProc.exortByteArray(server, commProp, printProp , isParallel);
	}
	
	public boolean loginToServer(ServerInfo server) throws SchedulerException {
		// loginToServer maps onto the helper's login method, so its boolean comes straight from
		// there.
		return outterProc.login(server);
	}

	/**
	 * The log methods take no ServerInfo and pass none to the helper.
	 */
	public SortProperties getLogConfiguration() throws SchedulerException {
		return outterProc.getLogConfiguration();
	}

	public byte[] getLogFile(String fileName) throws SchedulerException {
		return outterProc.getLogFile(fileName);
	}

	public LogRecord getRecentLogs(long startOffset, int readCount, boolean chkIp) throws SchedulerException {
		return outterProc.getRecentLogs(startOffset, readCount, chkIp);
	}

	public LogRecord getMonRecentLogs(long startOffset, int readCount, boolean chkIp) throws SchedulerException {
		return outterProc.getMonRecentLogs(startOffset, readCount, chkIp);
	}

	public String[] getLogFileNames() throws SchedulerException {
		return outterProc.getLogFileNames();
	}

	public String[] getMonLogFileNames() throws SchedulerException {
		// The helper's method is spelled getMonlogFileNames, with a lower-case l.
		return outterProc.getMonlogFileNames();
	}

	public void setLogConfiguration(SortProperties props) throws SchedulerException {
		outterProc.setLogConfiguration(props);
	}

	public InputStream getLogFileStream() throws SchedulerException {
		return outterProc.getLogFileStream();
	}

	public static void writeProperties(OZDataOutputStream out,Properties prop) throws IOException{
		
		// propertyNames also lists keys found only in the default Properties, so inherited entries
		// are sent as well.
		Enumeration emKey = prop.propertyNames();
		// Keys are collected first so their count can be written before any pair; the reader needs
		// that count to know how many pairs follow.
		Vector key = new Vector();
		
		while(emKey.hasMoreElements()){
			key.add((String)emKey.nextElement());
		}
		
		out.writeInt(key.size());
		
		for(int i = 0 ; i < key.size();i++){
			out.writeString((String)key.elementAt(i));
			// The empty-string default keeps a null from reaching writeString. Example: {a=1, b=2}
			// writes 2, then a, 1, b, 2, in whatever order propertyNames yields the keys.
			out.writeString(prop.getProperty((String)key.elementAt(i),""));
		}
	}
	
	public static Properties readProperties(OZDataInputStream in) throws IOException{
		
		// The leading int is the pair count; zero or a negative count yields an empty Properties.
		int i = in.readInt();
		
		Properties prop = new Properties();
		
		for(int j = 0 ; j < i;j++){
			// Java evaluates arguments left to right, so the first readString is the key and the
			// second is its value; a repeated key keeps the last value read.
			prop.setProperty(in.readString(), in.readString());
		}
		
		return prop;
	}
	
}
