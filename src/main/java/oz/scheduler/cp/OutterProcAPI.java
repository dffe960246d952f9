/*
 * Exposes the scheduler server's operations to a remote client: framework-server login, log
 * configuration and log file access, creating, editing, listing, pausing, resuming and removing
 * scheduled tasks, direct export and print runs, reading the task result log, and stopping or
 * restarting the scheduler. Task state is shared through the vector from
 * TaskInfoManager.getTaskVectors(): one inner vector per user, whose element 0 is that user's
 * ServerInfo and whose elements 1..n are TaskInfo objects. Every method that touches it locks the
 * outer vector and then finds or creates the user's slot via getUserTaskVector. Direct export and
 * print first turn UDE properties into a TaskInfo through TaskConfigWriter and give it a path from
 * buildTaskInfoPath. They then wait for the idle-time flag to clear, stamp the idle time, and hand
 * the TaskInfo to a TaskExporter. Incremental log reads return a LogRecord whose timestamp and
 * count the client sends back on its next call.
 */
package oz.scheduler.cp;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberInputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkSchedulerAPI;
import oz.framework.log.LogRecord;
import oz.framework.log.OZLogManager;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.main.LogConfigurator2;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.TaskInfoManager;
import oz.scheduler.result.PeriodicCheckThread;
import oz.scheduler.result.TaskExporter;
import oz.scheduler.result.FormResultSaveThread;
import oz.scheduler.result.TaskRunner;
import oz.scheduler.task.ReportConfig2;
import oz.scheduler.task.TaskConfigWriter;
import oz.scheduler.task.TaskDefinition;
import oz.scheduler.task.TaskInfo;
import oz.scheduler.udl.impl.OZRequestTargetImpl;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

public class OutterProcAPI {
	/**
	 * Logger for this class's own messages; the log being served to clients is located through the
	 * log configuration instead.
	 */
	private static OZLog 			log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".OutterProcAPI");
	/**
	 * Separate monitor logger; setTaskInfo writes one memory and queue line per saved task here
	 * when LogConfigurator2.pointFlags is 1, 3, 5 or 7.
	 */
	private static OZLog 		monitorLog 	= OZLogManager.getLogger("scheduler_monitor");
	
	/**
	 * serial number를 가져옴
	 */
	private int getSerialIndex() {
		// The value is appended to every generated task file name in buildTaskInfoPath, after the
		// formatted time.
		return PropertiesManager.getSerialIndex();
	}
	
	/**
	 * Builds a framework client in daemon mode (IP and port) or HTTP mode (URL), as ServerInfo
	 * says, and returns the login result; any OZCPException becomes a SchedulerException.
	 */
	public boolean login(ServerInfo serverInfo) throws SchedulerException{
		try {
			OZFrameworkSchedulerAPI uas = null;
			
			if ( serverInfo.getIsDaemon() ){
				//daemon mode
				uas = new OZFrameworkSchedulerAPI(serverInfo.getIP(), serverInfo.getPortNo()
						, serverInfo.getID(), serverInfo.getPWD(), false);
			} else {
				//http mode
				uas = new OZFrameworkSchedulerAPI(serverInfo.getURL(), serverInfo.getID(), serverInfo.getPWD(), false);
			}
			
			// Called before loginToServer; its return value is discarded.
			uas.getUSL("","/",null);
			
			boolean suc = uas.loginToServer();
			
			if(suc){
				// Mutates the caller's ServerInfo, so the user type is visible to whoever holds
				// that object after a successful login.
				serverInfo.setUserType('A');
			}
			return suc;
		} catch (OZCPException e){
			throw new SchedulerException(20603001, e.getMessage());
		}
	}
	
	/**
	 * Returned object is the one listLogFiles and listMonitorLogFiles read the appender paths
	 * from, so changes by a caller are seen there.
	 */
	public SortProperties getLogConfiguration() throws SchedulerException{
		
		return PropertiesManager.getLogConfiguration();		
		
	}
	
	/**
	 * 
	 * @param logFileName : 요청받은 로그파일명 
	 */
	public byte[] getLogFile(String logFileName) throws SchedulerException {
		
		// The requested file is resolved inside the directory of the current appender file, then
		// read whole into memory.
		log.info("Receive request to download log");
		
		InputStream is = null;
		try {
			// Position of the last '/' in the appender path; substring(0, idx+1) keeps the
			// directory with its trailing slash, and with no '/' idx is -1 and the prefix is
			// empty.
			int idx = PropertiesManager.getLogAppenderFileName().lastIndexOf('/');
			// 로그 디렉토리 밖으로 나가지 않도록 파일명만 사용
			// without a name, the current log file
			String safeName = new File(logFileName == null ? PropertiesManager.getLogAppenderFileName() : logFileName).getName();
			// Example: appender "logs/sched.log" and request "../x.log"; getName gives "x.log", so
			// the result is "logs/x.log".
			String strFileName = PropertiesManager.getLogAppenderFileName().substring(0,idx+1)+safeName;
			
			if(strFileName == null)
				return (new String("There isn't log file")).getBytes();
			
			File f =new File(strFileName);
			// Buffer sized from the file length cast to int; a missing file surfaces as
			// FileNotFoundException from the stream below, which becomes a SchedulerException.
			byte[] bs = new byte[(int) f.length()];
			
			is = new BufferedInputStream(new FileInputStream(f));
			// One read call into the buffer; the bytes read are returned as the file content.
			is.read(bs, 0, bs.length);
			
			return bs;
			
		} catch (IOException ioe) {
			throw new SchedulerException(20301004, ioe.getMessage());
		} finally {
			// Closed in finally so the handle is released on both the success and the error path;
			// a close failure is ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ie) {				}
			}
		}
	}
	
	/*
	 * writeTimestamp : 이전 요청의 로그 시간 (-1이면 최초 요청)
	 * readStartPos : 첫 파일에서 읽기 시작할 offset
	 * realTime : true-실시간로그 전송, false-로그파일 요청
	 */
 	public final LogRecord getRecentLogs(long writeTimestamp, int readStartPos, boolean realTime) throws SchedulerException {
		// writeTimestamp and readStartPos come from the LogRecord the client got on its previous
		// call.
		if(realTime)	//실시간로그 전송시
			log.debug("Real-time log request[" + writeTimestamp + "," + readStartPos + "]");
 		// Filled with the resume point (timestamp and byte count) plus the data to send.
 		LogRecord logRecord = new LogRecord();
 		
 		// Candidate files are those accepted by PrefixFileFilter for the current log name and
 		// writeTimestamp; an empty result is an error rather than an empty record.
 		File few[] = listLogFiles(writeTimestamp);
 		// 로그 파일이 없으면 exception 발생
 		if (0 == few.length) {
 			String message = "There is no log file.";
 			log.error(message);
 			throw new SchedulerException(20301004, message);
 		}
 		// 수정 시간 오름차순으로 소팅
 		sortFilesByTime(few, true);
 		
 		// Handshake case: the newest file's lastModified and length are returned as the resume
 		// point with no log content, so the next call starts at the current end of that file.
 		if (-1 == writeTimestamp && -1 == readStartPos) {
 			// writeTimestamp & readStartPos 를 
 			// -1로 설정하고 요청했을 경우만
 			File f = few[few.length -1];
 			logRecord.setTimestamp(f.lastModified());
 			logRecord.setCount((int)f.length());
 			
 			// real-time로그보기 전송의 경우만 message설정
 			if(realTime) {
 				logRecord.setData("Starting real-time log transfer.\n".getBytes());
 			} else {
 				logRecord.setData(new byte[0]);
 			}
 			
			return logRecord;
 		}
 		
		// Each file is copied oldest first; count and timestamp are overwritten per file, so after
		// the loop they hold the position reached in the newest file. Example: files A then B with
		// readStartPos 100; A yields 50 bytes, so count 150; B is read from 0 and yields 300, so
		// count 300 with B's timestamp.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 과거 로그 부터 처리시작
		for (int i = 0; i < few.length; i++) {
			// offset 설정
 			logRecord.setCount(copyFileFromOffset(few[i], baos, readStartPos) + readStartPos);
			logRecord.setTimestamp(few[i].lastModified());
			// 시작 offset은 무조껀 맨처음 파일만..
			readStartPos = 0;
		}
			
		// All files' bytes are concatenated in time order into one payload.
		logRecord.setData(baos.toByteArray());
		
		if(realTime) {
			log.debug("Sending real-time log.[time:"+logRecord.getTimestamp()+", offset:"+logRecord.getCount()+", size:"+logRecord.getData().length+"]");
		}
		
 		return logRecord;
 	}
	
	/**
	 * Same resume protocol as getRecentLogs but over the monitor log files; the handshake size
	 * comes from reading the file whole, and the start message is sent whether realTime is set or
	 * not.
	 */
	public final LogRecord getMonRecentLogs(long writeTimestamp, int readStartPos, boolean realTime) throws SchedulerException {
		if(realTime)	//실시간로그 전송시
			log.debug("Real-time log request[" + writeTimestamp + "," + readStartPos + "]");
 		LogRecord logRecord = new LogRecord();
 		
 		File few[] = listMonitorLogFiles(writeTimestamp);
 		// 로그 파일이 없으면 exception 발생
 		if (0 == few.length) {
 			String message = "There is no log file.";
 			log.error(message);
 			throw new SchedulerException(20301004, message);
 		}
 		// 수정 시간 오름차순으로 소팅
 		sortFilesByTime(few, true);
 		
 		if (-1 == writeTimestamp && -1 == readStartPos) {
 			// writeTimestamp & readStartPos 를 
 			// -1로 설정하고 요청했을 경우만
 			File f = few[few.length -1];
 			logRecord.setTimestamp(f.lastModified());
			// Size found by reading every byte rather than from File.length().
			logRecord.setCount(countFileBytes(f));
			logRecord.setData("Starting real-time monitor log transfer.\n".getBytes());
 			return logRecord;
 		}
 		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 과거 로그 부터 처리시작
		for (int i = 0; i < few.length; i++) {
			// offset 설정
 			logRecord.setCount(copyLinesFromOffset(few[i], baos, readStartPos) + readStartPos);
			logRecord.setTimestamp(few[i].lastModified());
			// 시작 offset은 무조껀 맨처음 파일만..
			readStartPos = 0;
		}
			
		logRecord.setData(baos.toByteArray());
		
		if(realTime) {
			log.debug("Sending real-time log.[time:"+logRecord.getTimestamp()+", offset:"+logRecord.getCount()+", size:"+logRecord.getData().length+"]");
		}
		
 		return logRecord;
 	}
 	
 	/**
 	 * 파일을 lastModified 기준으로 정렬 (bubble sort)
 	 */
 	private final File[] sortFilesByTime(File fileNames[], boolean isAsc) {
 		if (null == fileNames) {
 			throw new IllegalArgumentException("argument must not be null");
 		}
 		// 파일의 개수가 2개 보다 작으면 더이상 후처리가 불필요
 		if (fileNames.length < 2) return fileNames;
 		
 		for (int i = 0; i < fileNames.length -1; i++) {
 			for (int j = 0; j < fileNames.length -1 -i; j++) {
 				File fileDef1 = fileNames[j];
 				File fileDef2 = fileNames[j+1];
 				// isAsc puts the oldest first; otherwise the newest comes first.
 				if (true == isAsc) {
	 				if (fileDef1.lastModified() > fileDef2.lastModified()) {
	 					fileNames[j] 	= fileDef2;
	 					fileNames[j+1] = fileDef1;
	 				}
 				} else {
	 				if (fileDef1.lastModified() < fileDef2.lastModified()) {
	 					fileNames[j]	= fileDef2;
	 					fileNames[j+1]	= fileDef1;
	 				}
 				}
 			}
 		}
 		return fileNames;
 	}
 	
 	/** 로그 파일을 offset부터 출력 스트림으로 복사하고 복사한 바이트 수를 리턴
 	 */
 	private final int copyFileFromOffset(File file, OutputStream baos, long readStartPos) {
		BufferedInputStream 	bis = null;	
 		int returnval = 0;
 		try {
			bis = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e1) {
			// A file that vanished between listing and opening counts as 0 bytes copied instead of
			// failing the request.
			return returnval;
		}
 		
	 	byte[] by = new byte[2048];
	 	int len = -1;
	 	try {
	 		bis.skip(readStartPos);
	 		while((len = bis.read(by)) > 0) {
	 			
	 			baos.write(by, 0, len);
	 			returnval += len;
	 		}
	 	} catch (IOException e) {
	 		// On a read error the bytes already written stay in the stream and their count is
	 		// returned.
	 		return returnval;
	 	} finally{
	 		try {
				if (bis != null) bis.close();
			} catch (IOException ignore) {
			}
	 	}
	 	return returnval;
 	}
 	
 	/**
 	 * Same copy loop as copyFileFromOffset with an extra LineNumberInputStream layer; skip still
 	 * discards bytes from the buffered byte stream.
 	 */
 	private final int copyLinesFromOffset(File file, OutputStream baos, long readLineCount) {
		BufferedInputStream 	bis = null;	
		int returnval = 0;
		try
		{
		bis = new BufferedInputStream(new LineNumberInputStream(new FileInputStream(file)));
		} catch (FileNotFoundException e1) {
			return returnval;
		}
 		
	 	byte[] by = new byte[2048];
	 	int len = -1;
	 	try {
	 		bis.skip(readLineCount);
	 		while((len = bis.read(by)) > 0) {
	 			
	 			baos.write(by, 0, len);
	 			returnval += len;
	 		}
	 	} catch (IOException e) {
	 		return returnval;
	 	} finally{
	 		try {
				if (bis != null) bis.close();
			} catch (IOException ignore) {
			}
	 	}
	 	return returnval;
 	}
 	
 	// 파일 전체를 읽어 바이트 수를 리턴
 	private int countFileBytes(File file) {
		BufferedInputStream 	bis = null;	
		int returnval = 0;
		try
		{
		bis = new BufferedInputStream(new LineNumberInputStream(new FileInputStream(file)));
		} catch (FileNotFoundException e1) {
			return returnval;
		}
 		
	 	byte[] by = new byte[2048];
	 	int len = -1;
	 	try {
	 		while((len = bis.read(by)) > 0) {
	 			returnval += len;
	 		}
	 	} catch (IOException e) {
	 		return returnval;
	 	} finally{
	 		try {
				if (bis != null) bis.close();
			} catch (IOException ignore) {
			}
	 	}
	 	return returnval;
 	}
 	
 	/**
 	 * Timestamp 0 passed to the filter; names are returned in directory listing order, unsorted.
 	 */
 	public String[] getLogFileNames() throws SchedulerException {
 		File []files = listLogFiles(0);
 		String[] fileNames = new String[files.length];
 		for (int i = 0; i < fileNames.length; i++) {
 			fileNames[i] = files[i].getName();
 		}
 		log.debug("Getting log file list.");
 		
 		return fileNames;
 	}
 	
 	/**
 	 * Monitor-log counterpart of getLogFileNames.
 	 */
 	public String[] getMonlogFileNames() throws SchedulerException {
 		File []files = listMonitorLogFiles(0);
 		String[] fileNames = new String[files.length];
 		for (int i = 0; i < fileNames.length; i++) {
 			fileNames[i] = files[i].getName();
 		}
 		log.debug("Getting monitor log file list.");
 		
 		return fileNames;
 	}
 	/**
 	 * Lists files in the directory of the ROLLING_FILE.File appender that PrefixFileFilter accepts
 	 * for that file's name and the given timestamp.
 	 */
 	@SuppressWarnings("unchecked")
 	private File[] listLogFiles(long writeTimestamp) throws SchedulerException {
 		// Precondition: the log configuration must define ROLLING_FILE.File.
 		String link = getLogConfiguration().getProperty("ROLLING_FILE.File");		
 		int idx = Math.max(link.lastIndexOf("/"), link.lastIndexOf("\\"));
 		File nowf = new File(link);
 		// The directory is taken from the parent of the configured path.
 		File dir = new File(nowf.getParent());
	
 		File files[] = dir.listFiles(new PrefixFileFilter(this, nowf.getName(), writeTimestamp));
 		// listFiles returns null when the directory is missing or cannot be read; an empty array
 		// lets callers treat that as no files.
 		if (null == files) {
 			files = new File[0];
 		}
 		return files;
 	}
 	
 	/**
 	 * Same as listLogFiles but driven by the MONITOR.File appender path.
 	 */
 	@SuppressWarnings("unchecked")
 	private File[] listMonitorLogFiles(long writeTimestamp) throws SchedulerException {
 		String link = getLogConfiguration().getProperty("MONITOR.File");		
 		int idx = Math.max(link.lastIndexOf("/"), link.lastIndexOf("\\"));
 		File nowf = new File(link);
 		File dir = new File(nowf.getParent());

 		File files[] = dir.listFiles(new PrefixFileFilter(this, nowf.getName(), writeTimestamp));
 		if (null == files) {
 			files = new File[0];
 		}
 		return files;
 	}
 	
	/**
	 * 로그 파일을 Server에서 Client로 전송
	 */
	public  InputStream getLogFileStream() throws SchedulerException {
		
		// Returns an open stream over the current appender file instead of a byte array.
		log.info("Receive request to download log");
		
		InputStream is = null;
		try{
			String strFileName =null;
			strFileName = PropertiesManager.getLogAppenderFileName();
			// With no configured appender file the client gets a stream of an explanatory message
			// instead of an error.
			if(strFileName == null) return new ByteArrayInputStream((new String("There isn't log file")).getBytes());
			
			File f = new File(strFileName);
			int fileSize = (int) f.length();
			
			is = new FileInputStream(f);
			
			return is;
		} catch (IOException ioe) {
			if (is != null) { 
				try { is.close(); }catch(IOException ie){}
			}
			throw new SchedulerException(20301004, ioe.getMessage());
		}
	}
	/**
	 * SortProperties 로 부터 int 형 정보를 안전하게 얻을수 있다. 
	 * 숫자가 아니면 defaultValue를 리턴
	 * @param properties
	 * @param key
	 * @param defaultValue
	 */
	private int getIntProperty(SortProperties properties, String key, int defaultValue) {
		// Any failure in parsing, including a null value for an absent key, leaves the default.
		int rc = defaultValue;
		String s = properties.getProperty(key);
		try {
			// Example: "250" gives 250; "abc" or a missing key gives defaultValue.
			rc = Integer.parseInt(s);
		}catch(Exception e){
		}catch(Throwable th){			
		}
		return rc;
	}
	
	/**
	 * 로그 설정을 저장( 해당 설정파일을 저장한다. )
	 * @param properties
	 * @throws SchedulerException 
	 */
	@SuppressWarnings("unchecked")
	public void setLogConfiguration(SortProperties properties) throws SchedulerException {
		
		// All keys are checked before anything is written, so a bad MaxBackupIndex value aborts
		// without saving.
		try {
			// propertyNames() is cast to a Vector of key strings.
			for (String key : (Vector<String>) properties.propertyNames()) {


				// Each key ending in MaxBackupIndex must parse as an int; otherwise a
				// SchedulerException without error code is thrown.
				if (key.endsWith("MaxBackupIndex")) {
					try {
						Integer.parseInt(properties.getProperty(key));
					} catch(NumberFormatException nfe) {
						throw new SchedulerException(nfe.getMessage());
					}
					
				}
				
				// MaxHistory is clamped into 0..1000 and written back: 5000 becomes 1000, -3
				// becomes 0, and a non-number becomes 0.
				if (key.endsWith("ROLLING_FILE.MaxHistory")) {
					int max_backup = getIntProperty(properties, "ROLLING_FILE.MaxHistory", 0);
					if (max_backup > 1000) max_backup = 1000;
					if (max_backup < 0) max_backup = 0;
					
					properties.setProperty("ROLLING_FILE.MaxHistory", max_backup+"");
				}
				
			}
	
			String strFileName = PropertiesManager.getLogCfgFileName(); 
			// The whole property set, with the clamped value, is written to the log configuration
			// file.
			properties.save(new FileOutputStream(strFileName), "");
		}
		catch (IOException ioe) {
			throw new SchedulerException(20301005, ioe.getMessage());
		}
	}

	/**
	 * Builds baseDir/dirName/ followed by the joined report-name tokens, "_", the formatted time,
	 * "_", the serial index and ".ozs".
	 */
	private String buildTaskInfoPath(String baseDir, String dirName, String[] tokenList) {
		
		String filename = baseDir + "/"+ dirName +"/";
		SimpleDateFormat df = new SimpleDateFormat("");
		String curTime = df.format(new Date());
		String tail =  "_" + curTime + "_" + getSerialIndex()+"";
		// Tokens come from the report name split on ';' by the callers.
		String token = FormResultSaveThread.joinNames(tokenList);
		if ((filename + token + tail).length() > 200) {  // 전체 경로가 200자를 넘으면 이름 부분을 자른다
			// Example: a 50-char directory part and a 10-char tail give maxLen 140, so the token
			// is cut to 140 chars plus "~".
			int maxLen = 200 - filename.length() - tail.length();
			token = token.substring(0, maxLen) + "~";
		}
		
		// task files carry the .ozs extension: loadTaskFiles reloads only those
		filename += token + tail + ".ozs";
		return filename;
	}
	
	/**
	 * OZClient에서 Task 정보를 저장할때 호출
	 * @param serverInfo 사용자정보
	 * @param properties scheduling 관련 ude properties 
	 * @param extraProperties ude 부가 정보 properties 
	 * @return 생성 또는 수정된 task의 ID
	 * @throws SchedulerException		실패시
	 */
	public String setTaskInfo(ServerInfo serverInfo, SortProperties properties, SortProperties extraProperties) throws SchedulerException {
		// Set by exactly one of the new or edit branches below; any other cfg.type throws first.
		TaskInfo taskInfo = null;
		//Export format의 타입을 설정하고 확장자를 강제지정하지 않았을 경우, 자동으로 설정해준다.
		if ((extraProperties.getProperty("export.format", "").indexOf("") >= 0)) {
			String fileName = extraProperties.getProperty("hdm.filename", "").toLowerCase();
			String extension = extraProperties.getProperty("hdm.extension", "");
			if (!fileName.endsWith(".csv") && !fileName.endsWith(".txt")
					&& !fileName.endsWith("") && !fileName.endsWith("")
					&& !fileName.endsWith("") && extension.length() > 3) {
				extraProperties.setProperty("hdm.filename", fileName + "." + extension);
			}
		}
		
		// shell 요청인 경우 기존 task 존재 여부로 new/edit 를 결정한다.
		if ("true".equalsIgnoreCase(properties.getProperty("cfg.shell"))) {
			Vector taskVectors = TaskInfoManager.getTaskVectors();
			String taskFileName = properties.getProperty("cfg.task_id");
			
			synchronized (taskVectors) {
				Vector userTaskVector = getUserTaskVector(taskVectors, serverInfo);
				// Search starts at index 1 because element 0 of a user vector is the ServerInfo;
				// matching relies on TaskInfo equality against the object from TaskInfo.fromFile.
				int removeIndex = userTaskVector.indexOf(TaskInfo.fromFile(taskFileName), 1);
				if (removeIndex == -1) {
					properties.put("cfg.type", "new");
				} else {
					properties.put("cfg.type", "edit");
				}
			}
		}
		
		
		
		String configType = null;
		// cfg.type is mandatory; by this point shell requests have it set above.
		if ((configType = properties.getProperty("cfg.type")) == null) {
			log.error("'cfg.type' field is not found.");
			throw new SchedulerException(20101001, "'cfg.type' field is not found.");
		}
		// Records export map, config type and, at the end, the task ID; it is passed to
		// PropertiesManager.setTraceUDL only when the save succeeded.
		OZRequestTargetImpl oZRequestTarget = new OZRequestTargetImpl();
		oZRequestTarget.setExportMap(extraProperties);
		if (configType.equalsIgnoreCase("new")) {	//new scheduled task
			oZRequestTarget.setConfigType("new");
			taskInfo = createScheduledTask(serverInfo, properties, extraProperties);
		} else if	(configType.equalsIgnoreCase("edit")) {
			//edit scheduled task
			oZRequestTarget.setConfigType("edit");
			taskInfo = updateScheduledTask(serverInfo, properties, extraProperties);
		} else {
			log.error("The value of 'cfg.type' field is not either 'new' or 'edit'.");
			throw new SchedulerException(20101001, "The value of 'cfg.type' field is not either 'new' or 'edit'.");
		}
		
		int flag = LogConfigurator2.pointFlags;
		// Memory and queue figures are written only for these flag values.
		if (flag == 1 || flag == 3  || flag == 5 || flag == 7 ) {
		     	monitorLog.info(buildMemoryLogLine(taskInfo.getTaskFileName(),"REQ", getTaskCount(), getNextTaskIndex()));
		}
			
		//Task Schedule Option이 설정된 경우 Task를 바로 수행한다.
		if (StringUtil2.parseIntOrDefault(taskInfo.getUdeProperties().getProperty("taskwait_timeout"), 0) > 0 && 
				configType.equalsIgnoreCase("new") && taskInfo.getType() == 0) {
			// Scheduled time set to now before the runner is started.
			taskInfo.setScheduledTime(System.currentTimeMillis());
			TaskRunner tr = new TaskRunner(log, taskInfo);
			tr.start();
		}
		oZRequestTarget.setTaskID(taskInfo.getTaskFileName());
		PropertiesManager.setTraceUDL(oZRequestTarget);
		// The returned ID is the task's file name, which later calls pass back as taskID.
		return taskInfo.getTaskFileName();
	}
	
	private int getNextTaskIndex() {
		// Position the next task would take: tasks in the scheduler queue, plus the waiter queue
		// length, plus one.
		return OZScheduler.queue.taskCount() + PeriodicCheckThread.waiter.queueLength() + 1;
	}
	
	private int getTaskCount() {
		// Count reported as the total in the monitor line.
		return PeriodicCheckThread.waiter.inUse();
	}
	
	/**
	 * makePDF
	 * @return	실패시 SchedulerException
	 */
	public boolean makePDF(ServerInfo serverInfo, SortProperties properties, SortProperties extraProperties) throws SchedulerException {
		TaskConfigWriter cw = TaskConfigWriter.getInstance();
		TaskExporter _te;	
			
		// UDE + UDE부가정보 -> TaskInfo  객체 변환 
		TaskInfo taskInfo;
		String msg = "Can't load Taskinfo. ";
		try {
		    taskInfo = cw.loadFromProperties(serverInfo, properties, extraProperties);
			taskInfo.setServerInfo(serverInfo);
		} catch (SchedulerException e) {
			log.error(msg, e);
			// Rewrapped with the message only, so the original error code is not carried over.
			throw new SchedulerException(e.getMessage());
		} 
		
		_te = new TaskExporter();
		
		switch (taskInfo.getMode()) {
			case 1:
				throw new SchedulerException("not supported yet..");
			
			default:
				// idle time이 활성화된 동안 대기
				while (PropertiesManager.getIdleTimeActive()) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {}
				}
				
				PropertiesManager.setIdleTime(System.currentTimeMillis());
								
				//시작시, 해당 객체에 threadLabel setting해준다. - taskfilename
				_te.setThreadLabel(taskInfo.getTaskFileName());
				
				//TaskInfo  객체 OZ 보고서 실행후 결과 리턴 
				return _te.exportPdf((TaskDefinition)taskInfo, properties, extraProperties);
		}
	}
	
	/**
	 * 동기 직접요청을 수행하고 결과를 리턴한다.
	 * @param properties	실행 파라미터
	 * @param extraProperties	익스포트 파라미터
	 * @param exportAsMultifile	multi file 익스포트 여부
	 * @throws SchedulerException
	 */
	public DirectExportResult export(ServerInfo serverInfo, SortProperties properties, SortProperties extraProperties, boolean exportAsMultifile) throws SchedulerException {
		TaskConfigWriter cw = TaskConfigWriter.getInstance();
			
		// UDE + UDE부가정보 -> TaskInfo  객체 변환 
		TaskInfo taskInfo;
		String msg = "Can't load Taskinfo. ";
		
		//1. Export format의 타입을 설정하고 확장자를 강제지정하지 않았을 경우, 자동으로 설정해준다.
		if ((extraProperties.getProperty("export.format", "").indexOf("") >= 0)) {
			String fileName = extraProperties.getProperty("hdm.filename", "").toLowerCase();
			String extension = extraProperties.getProperty("hdm.extension", "");
			if (!fileName.endsWith(".csv") && !fileName.endsWith(".txt")
					&& !fileName.endsWith("") && !fileName.endsWith("")
					&& !fileName.endsWith("") && extension.length() > 3) {
				extraProperties.setProperty("hdm.filename", fileName + "." + extension);
			}
		}
		
		//2. task_type이 AViewerTag 또는 viewerTag가 아니면 viewerTag로 설정
		try {
			// task_type is rewritten in the caller's properties object before conversion.
			String requestType = properties.getProperty("task_type");
			if((requestType==null || !requestType.equalsIgnoreCase("AViewerTag"))
					&& (requestType==null || !requestType.equalsIgnoreCase("viewerTag"))) 
				properties.setProperty("task_type", "viewerTag");

			
			taskInfo = cw.loadFromProperties(serverInfo, properties, extraProperties);
			taskInfo.setServerInfo(serverInfo);
			
			// Report name split on ';' to form the file-name tokens; "a.ozr;b.ozr" gives ["a.ozr",
			// "b.ozr"].
			StringTokenizer st = new StringTokenizer(taskInfo.getReportName(), ";");
			String[] tokenList = new String[st.countTokens()];
			int idx = 0;
			while(st.hasMoreTokens()) {
				tokenList[idx++] = st.nextToken();
			}
			String taskDir = TaskConfigWriter.toDirectoryName(serverInfo);
			// The path lies directly under the user's directory, with no task group level.
			taskInfo.setTaskFullFileName(buildTaskInfoPath(PropertiesManager.getTaskInfoDir(), taskDir, tokenList));
		} catch (SchedulerException e) {
			log.error(msg, e);
			throw new SchedulerException(e.getMessage());
		}		
		
		// idle time이 활성화된 동안 대기
		while (PropertiesManager.getIdleTimeActive()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		
		TaskExporter _te = new TaskExporter(taskInfo);
		// The exporter is built with the prepared TaskInfo and the multi-file choice decides the
		// result layout.
		return _te.exportDirect(exportAsMultifile);
	}

	/**print호출 */
	public DirectPrintResult print(ServerInfo serverInfo, SortProperties properties, SortProperties extraProperties) throws SchedulerException {
		TaskConfigWriter cw = TaskConfigWriter.getInstance();
		TaskExporter _te;
			
		// UDE + UDE부가정보 -> TaskInfo  객체 변환 
		TaskInfo taskInfo;
		String msg = "Can't load Taskinfo. ";
		try {
			String requestType = properties.getProperty("task_type");
			// Unlike export, AViewerTag is replaced too; only viewerTag is kept as is.
			if((requestType==null || !requestType.equalsIgnoreCase("viewerTag"))) 
				properties.setProperty("task_type", "viewerTag");
			
			// export.format 항목은 모두 비운다.
			Vector vExportFormat = extraProperties.propertyNames();
			int len = vExportFormat.size();
			String key = null;
			for (int lp=0; lp<len; lp++) {
				key = (String)vExportFormat.get(lp);
				if (key.indexOf("export.format") != -1)
					extraProperties.setProperty(key, "");
			}			
			
		    taskInfo = cw.loadFromProperties(serverInfo, properties, extraProperties);			
			
			taskInfo.setServerInfo(serverInfo);
			
			StringTokenizer st = new StringTokenizer(taskInfo.getReportName(), ";");
			String[] tokenList = new String[st.countTokens()];
			int idx = 0;
			while(st.hasMoreTokens()) {
				tokenList[idx++] = st.nextToken();
			}
			String taskDir = TaskConfigWriter.toDirectoryName(serverInfo);
			taskInfo.setTaskFullFileName(buildTaskInfoPath(PropertiesManager.getTaskInfoDir(), taskDir, tokenList));
			
		} catch (SchedulerException e) {
			log.error(msg, e);
			throw new SchedulerException(e.getMessage());
		}
		
		
		while (PropertiesManager.getIdleTimeActive()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		
		// The TaskInfo is cast to ReportConfig2 for the print exporter.
		_te = new TaskExporter((ReportConfig2)taskInfo);
		return _te.printDirect();
	}	
		
	/**
	 * exportByteArray
	 * @exception SchedulerException Invalid UDE info
	 */
	public Hashtable exortByteArray(ServerInfo serverInfo, SortProperties properties, SortProperties extraProperties, boolean exportAsMultifile) throws SchedulerException {	
		TaskConfigWriter cw = TaskConfigWriter.getInstance();		

		// UDE + UDE부가정보 -> TaskInfo  객체 변환 
		TaskInfo taskInfo;
		String msg = "Can't load Taskinfo. ";
		
		//Export format의 타입을 설정하고 확장자를 강제지정하지 않았을 경우, 자동으로 설정해준다.
		if ((extraProperties.getProperty("export.format", "").indexOf("") >= 0)) {
			String fileName = extraProperties.getProperty("hdm.filename", "").toLowerCase();
			String extension = extraProperties.getProperty("hdm.extension", "");
			if (!fileName.endsWith(".csv") && !fileName.endsWith(".txt")
					&& !fileName.endsWith("") && !fileName.endsWith("")
					&& !fileName.endsWith("") && extension.length() > 3) {
				extraProperties.setProperty("hdm.filename", fileName + "." + extension);
			}
		}
		
		// task_type이 AViewerTag 또는 viewerTag가 아니면 viewerTag로 설정
		try {
			String requestType = properties.getProperty("task_type");
			if((requestType==null || !requestType.equalsIgnoreCase("AViewerTag"))
					&& (requestType==null || !requestType.equalsIgnoreCase("viewerTag"))) 
				properties.setProperty("task_type", "viewerTag");

			
			taskInfo = cw.loadFromProperties(serverInfo, properties, extraProperties);
			taskInfo.setServerInfo(serverInfo);
			
			StringTokenizer st = new StringTokenizer(taskInfo.getReportName(), ";");
			String[] tokenList = new String[st.countTokens()];
			int idx = 0;
			while(st.hasMoreTokens()) {
				tokenList[idx++] = st.nextToken();
			}
			String taskDir = TaskConfigWriter.toDirectoryName(serverInfo);
			taskInfo.setTaskFullFileName(buildTaskInfoPath(PropertiesManager.getTaskInfoDir(), taskDir, tokenList));
		} catch (SchedulerException e) {
			log.error(msg, e);
			throw new SchedulerException(e.getMessage());
		}		
		
		// idle time이 활성화된 동안 대기
		while (PropertiesManager.getIdleTimeActive()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {}
		}
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		
		// exportAsMultifile is passed through to exportForBytes.
		return new TaskExporter(taskInfo).exportForBytes(exportAsMultifile);
	}	
	
	/**
	 * Task정보를 변경하고 Task를 예약한다. <br>
	 * @param serverInfo 사용자정보 
	 * @param properties Task정보를 포함하는 UDE properties. ("cfg.task_id"항목이 필수 지정)
	 * @param extraProperties UDE의 부가 정보를 포함하는 properties.
	 * @return 변경된 TaskInfo
	 * @exception SchedulerException 예약내용과 형식상 문제(기타 IO exception)가 있을 경우
	 */
	private TaskInfo updateScheduledTask(ServerInfo serverInfo, SortProperties properties, SortProperties extraProperties)	throws SchedulerException {
		String taskID = properties.getProperty("cfg.task_id");
		String msgPrefix = "[Task ID : "+taskID+"] Can't modify scheduled task. ";
		// Defaults to "" so the report-name check below applies when task_type is absent.
		String requestType = properties.getProperty("task_type", "");

		
		TaskConfigWriter cw = TaskConfigWriter.getInstance();
		
		// UDE + UDE부가정보 -> TaskInfo  객체 변환 
		TaskInfo taskInfo = cw.loadFromProperties(serverInfo, properties, extraProperties);
		String dirName = TaskConfigWriter.toDirectoryName(serverInfo);
		
		//step.1 scheduled task directory가 있는지 조사하고 만약 없다면 그것을 만든다
		File file = new File(PropertiesManager.getTaskInfoDir(), dirName + taskInfo.getTaskGroupName());
		
		if (!file.exists()) {
			// Group-name characters are checked only when the directory has to be created.
			if (StringUtil2.containsAny(TaskInfoManager.illegalGroupChars, taskInfo.getTaskGroupName())) {
				throw new SchedulerException(20601001, "Group names can not contain '\\, /, :, *, ?, \u201c, <, >, |'  characters.");
			}
			
			if(file.mkdirs() == false){
				throw new SchedulerException(20601001, "Failed to create the directory.");
			} else {
				log.info("[Dir Name : "+taskInfo.getTaskGroupName()+"] New directory is created.");			
			}
		}
		if (StringUtil2.containsAny(TaskInfoManager.illegalPathChars, taskInfo.getTaskName())) {
			throw new SchedulerException(20601001, "Task name can not contain '\\, /, :, *, ?, \u201c, <, >, |'  characters.");
		}
		// The path keeps the existing task ID as its file name, so an edit overwrites the same
		// file.
		String fullFileName = PropertiesManager.getTaskInfoDir() + '/' + dirName + taskInfo.getTaskGroupName() + '/' + taskID;
		taskInfo.setTaskFullFileName(fullFileName);
		String nextTaskID = "";
		
		// TaskSchedular에서 Task리스트를 가져온다.
		Vector taskVectors = TaskInfoManager.getTaskVectors();
		// All lookups and the replacement happen under one lock so no other request sees the task
		// missing in between.
		synchronized (taskVectors) {
			
			Vector userTaskVector = getUserTaskVector(taskVectors, serverInfo);
			
			// TaskID가 같은 TaskInfo가 있는지 확인 
			int removeIndex = userTaskVector.indexOf(TaskInfo.fromFile(taskID), 1);
			if (removeIndex == -1) {
				String errMsg = msgPrefix+"Scheduled task is not exist. ";
				log.error(errMsg);
				throw new SchedulerException(20101002, errMsg);
			}
			
			TaskInfo prevTaskInfo = (TaskInfo)userTaskVector.elementAt(removeIndex);
			// The previous status is put into the properties before they are serialized, so the
			// rewritten file records it.
			properties.put("task_state", prevTaskInfo.getStatus()+"");
			//task가 실행이 되고있을 경우, 수정시도하면 종료시킴
			if (prevTaskInfo.getStatus() == 'R' ) {
				String errMsg = msgPrefix+"Task is runnning.";
				log.error(errMsg);
				throw new SchedulerException(20101003, errMsg);
			}
			
			//viewerTag / NONE 이 아닌 경우라면 리포트명이 같아야 한다.
			if (!"viewerTag".equalsIgnoreCase(requestType) 
					&& !"NONE".equalsIgnoreCase(requestType) && !taskInfo.getReportName().equals(prevTaskInfo.getReportName())) {
				String errMsg = msgPrefix+ " Report name should have been same.";
				log.error(errMsg);
				throw new SchedulerException(20101004, errMsg);
			}
			
			// 즉시 실행으로 바뀐 경우 기존 예약 파일을 삭제한다.
			if(taskInfo.getType() == 0 ) {
				// The file at fullFileName is removed; if deletion fails the in-memory task is
				// left unchanged.
				if (!taskInfo.deleteTaskFile()) {
					String errMsg = msgPrefix + "Because launch type was changed to 'immediately', tried to delete scheduled task file, but failed.";
					log.error(errMsg);
					throw new SchedulerException(20101005, errMsg);
				}
				log.info("[File name : "+fullFileName+"] Because launch type was changed to 'immediately', scheduled task file was deleted.");
			} else {
				// scheduled task를 파일로 저장한다.
				BufferedOutputStream bos = null;
				try {
					// Serialized from the request properties, including the task_state entry put
					// above.
					byte[] bs = cw.serialize(properties, extraProperties);
					bos = new BufferedOutputStream(new FileOutputStream(fullFileName));
					bos.write(bs);
				}catch(IOException ioe){
					String errMsg = msgPrefix+"I/O error occured. ";
					log.error(errMsg, ioe);
					throw new SchedulerException(20101006, errMsg+ioe.getMessage());
				}catch(Exception e){
					log.error(e.getMessage(), e);			
					throw new SchedulerException(20101000, e.getMessage());
				}
				finally {
					// Closed in finally whether the write succeeded or threw.
					closeStream(bos);
				}
			}
			
			// 이전 task의 상태를 이어받는다.
			taskInfo.setStatusText(prevTaskInfo.getStatusText());
			taskInfo.setStatus(prevTaskInfo.getStatus());
			
			//step.2 기존 taskinfo를 메모리에서 삭제한다.
			userTaskVector.removeElementAt(removeIndex);
			
			// The new TaskInfo gets the ServerInfo stored at element 0 rather than the request's
			// object.
			taskInfo.setServerInfo((ServerInfo)userTaskVector.elementAt(0));
			
			//step.3 메모리에 자신의 TaskInfo객체를 추가한다.		
			userTaskVector.addElement(taskInfo);
			log.info("[Task ID : "+taskID+"] Schedling information is removed and newly created.");
			// Object.notify wakes one thread waiting on taskVectors, if any, after the change.
			taskVectors.notify();
		}
		return taskInfo;
	}

	/**
	 * Ensures the user and group directories exist, validates names, picks a file name, writes the
	 * file for non-immediate tasks, and registers the task in memory under the vector lock.
	 */
	private TaskInfo createScheduledTask(ServerInfo serverInfo, SortProperties properties, SortProperties extraProperties)	throws SchedulerException {
		String msgPrefix = "Can't create scheduled task. ";
		TaskConfigWriter cw = TaskConfigWriter.getInstance();

		// UDE + UDE부가정보 -> TaskInfo  객체 변환 
		TaskInfo taskInfo = cw.loadFromProperties(serverInfo, properties, extraProperties);
		String dirName = TaskConfigWriter.toDirectoryName(serverInfo);
		
		// Schedular Dir이 있는지 조사하고 만약 없다면 그것을 만든다
		File file = new File(PropertiesManager.getTaskInfoDir(), dirName);
		// A failed mkdir here is not reported; the group mkdirs below also creates missing
		// parents.
		if (!file.exists()) {
			if (file.mkdir()) 
				log.info("[Dir Name : "+dirName+"] New directory is created.");
		}
		
		//taskGroup 조사 및 생성
		file = new File(PropertiesManager.getTaskInfoDir(), dirName + taskInfo.getTaskGroupName());
		
		// Group-name characters are checked only when the group directory has to be created.
		if (!file.exists()) {
			if (StringUtil2.containsAny(TaskInfoManager.illegalGroupChars, taskInfo.getTaskGroupName())) {
				throw new SchedulerException(20601001, "Group names can not contain '\\, /, :, *, ?, \u201c, <, >, |'  characters.");
			}
			if(file.mkdirs() == false){
				throw new SchedulerException(20601001, "Failed to create the directory.");
			} else {
				log.info("[Dir Name : "+taskInfo.getTaskGroupName() + "] New directory is created.");
			}				
		}
		// Task names are always checked, whether or not the directory existed.
		if (StringUtil2.containsAny(TaskInfoManager.illegalPathChars, taskInfo.getTaskName())) {
			throw new SchedulerException(20601001, "Task name can not contain '\\, /, :, *, ?, \u201c, <, >, |'  characters.");
		}
		
		// 쉘에서 들어온 요청인 경우 기존의 taskid로 세팅 되도록 한다.
		String fileName;
		// Shell requests keep their given cfg.task_id as the file name instead of a generated one.
		if ("true".equalsIgnoreCase(properties.getProperty("cfg.shell"))) {
			fileName = PropertiesManager.getTaskInfoDir() + '/' + dirName + taskInfo.getTaskGroupName() + '/' + properties.getProperty("cfg.task_id");
		} else {
		
		    // Temp파일명 새로 생성
			StringTokenizer token;
			String requestType = properties.getProperty("task_type");
			if (requestType!=null && (requestType.equalsIgnoreCase(""))) {
				token = new StringTokenizer(((TaskDefinition)taskInfo).getWorkDir(), ";");
			} else {
				token = new StringTokenizer(taskInfo.getReportName(), ";");
			}
			
			String[] tokenList = new String[token.countTokens()];
			int idx = 0;
			while(token.hasMoreTokens()) {
				tokenList[idx++] = token.nextToken();
			}
			// Generated name goes into the group directory, so its tokens are limited to the
			// 200-char total in buildTaskInfoPath.
			fileName =  buildTaskInfoPath(PropertiesManager.getTaskInfoDir(), dirName + taskInfo.getTaskGroupName(),tokenList); 
		}
		taskInfo.setTaskFullFileName(fileName);
		
		// scheduled task를 파일로 저장한다.
		if (taskInfo.getType() != 0) {  // 즉시 실행 task는 파일로 저장하지 않는다
			BufferedOutputStream bos = null;
			try {
				byte[] bs = cw.serialize(properties, extraProperties);
				// Writes the serialized request properties; an existing file with the same name is
				// overwritten.
				bos = new BufferedOutputStream(new FileOutputStream(fileName));
				bos.write(bs);
			}catch(IOException ioe){
				String errMsg =msgPrefix + "I/O error occured. ";
				log.error(errMsg, ioe);
				throw new SchedulerException(20101005, errMsg+ioe.getMessage());
			}catch(Exception e){
				throw new SchedulerException(20101000, e.getMessage());
			}
			finally {
				closeStream(bos);
			}
		}
		
		// A missing or non-numeric taskwait_timeout counts as 0.
		int waittimeout = StringUtil2.parseIntOrDefault(taskInfo.getUdeProperties().getProperty("taskwait_timeout"), 0);
		
		Vector taskVectors = TaskInfoManager.getTaskVectors();
		synchronized (taskVectors) {
			Vector userTaskVector = getUserTaskVector(taskVectors, serverInfo);
			// Vector의 [0]은 ServerInfo, [1]~[n]은 스케쥴링되어 있는 Task
			taskInfo.setServerInfo((ServerInfo)userTaskVector.elementAt(0));
			// An immediate task with a wait timeout goes to TaskInfoManager.register and not into
			// the user vector; every other task joins the user vector.
			if (waittimeout > 0 && taskInfo.getType() == 0) {
				TaskInfoManager.register(taskInfo);
			} else {
				userTaskVector.addElement(taskInfo);
			}
			log.info("[Task ID : "+taskInfo.getTaskFileName()+"] Scheduled task is newly created.");
			// Wakes one thread waiting on taskVectors once the new task is in place.
			taskVectors.notify();
		}
		return taskInfo;
	}

	/**
	 * 예약테스크 목록을 가지고 온다. 
	 * @param serverInfo 사용자정보
	 * @return 예약되어 있는 Task의 목록
	 */
	public ScheduledTask[] getTaskInfoList(ServerInfo serverInfo) {
		int userType = 65;
		Vector vtmp = new Vector();
		Vector taskVectors = TaskInfoManager.getTaskVectors();
		ScheduledTask curTask;
		int tot = 0;
		
		synchronized (taskVectors) {
			Vector userTaskVector = getUserTaskVector(taskVectors, serverInfo);
			
			// Starts at 1 to skip the ServerInfo at element 0.
			for (int i = 1; i < userTaskVector.size(); i++) {
				TaskInfo  taskInfo = (TaskInfo)userTaskVector.elementAt(i);
				
				// 관리자가 아니면 자신이 등록했거나 소유자가 없는 task만 포함
				if (userType != 65 && !serverInfo.getID().equals(taskInfo.getUserName()) && !taskInfo.getUserName().equals("")) {
					continue;
				} 
				
		        curTask = new ScheduledTask();
		        curTask.taskID 			= taskInfo.getTaskFileName();
		        curTask.categoryName 	= taskInfo.getCategoryName();
		        curTask.reportName		= taskInfo.getReportName();
		        curTask.schedulingType 		= taskInfo.getType();
		        curTask.schedulingTypeStr 	= taskInfo.getTypeName();
		        curTask.nextRunTimeStr 	= taskInfo.getNextRunFormatted();
		        // The last-run field is filled from the task's status text.
		        curTask.lastRunTimeStr	= taskInfo.getStatusText();
		        curTask.status			= taskInfo.getStatus();
		        // Tree 출력을 위한 항목
		        curTask.taskName		= taskInfo.getTaskName();
		        curTask.taskGroupName	= taskInfo.getTaskGroupName();
		        
				vtmp.addElement(curTask);
				tot++;
			}
		}
		// tot equals vtmp.size(), so the array is filled exactly by copyInto.
		ScheduledTask[] taskInfoList = new ScheduledTask[tot];
		vtmp.copyInto(taskInfoList);
				
		log.info(vtmp.size() + " scheduled task(s) are returned.");
		return taskInfoList;
	}

	/**
	 * 예약 테스크 정보를 가지고 온다.
	 * @param taskID taskID
	 * @return Task 상세정보를 담고있는 SortProperties
	 * @exception SchedulerException 예약테스크에 읽을 수 없을 경우 
	 */
	public SortProperties[] getTaskInfo(ServerInfo serverInfo, String taskID) throws SchedulerException {
		String msgPrefix = "[Task ID : "+taskID+"] Can't return scheduled task. ";

		Vector taskVectors = TaskInfoManager.getTaskVectors();
		TaskInfo taskInfo;
		SortProperties sp_ude = null;
		SortProperties sp_udeinfo = null;
		synchronized (taskVectors) {
			Vector userTaskVector = getUserTaskVector(taskVectors, serverInfo);
			
			// Search from index 1 skips the ServerInfo element.
			int removeIndex = userTaskVector.indexOf(TaskInfo.fromFile(taskID), 1);
			if (removeIndex == -1) {
				String errMsg = msgPrefix+"Scheduled task is not exist. ";
				log.error(errMsg);
				throw new SchedulerException(20101002, errMsg);
			}
			taskInfo = (TaskInfo)userTaskVector.elementAt(removeIndex);
			
			// 사용자 권한 확인
			if (!serverInfo.getID().equals(taskInfo.getUserName()) && 65 != 65 && !taskInfo.getUserName().equals("")) {
				String errMsg = "[User ID : "+serverInfo.getID()+"] Can't access scheduled task. User has no authority.";
				log.error(errMsg);
				throw new SchedulerException(20101012, errMsg);
			}
			
			sp_ude = new SortProperties();
			sp_udeinfo = new SortProperties();
			// The file is read while the vector lock is held, so an edit cannot rewrite it in the
			// middle of the read.
			TaskConfigWriter.getInstance().loadProperties(sp_ude, sp_udeinfo,  taskInfo.getTaskFullFileName());
			log.info("[Task ID : "+taskID+"] Scheduled task is returned.");
		}

		return new SortProperties[]{sp_ude, sp_udeinfo};
	}
	
	/**
	 * 예약되어 있는 테스크 정보를 삭제한다.
	 * @param taskID taskfile이름
	 * @exception SchedulerException File delete실패시
	 */
	public void removeTaskInfo(ServerInfo serverInfo, String taskID) throws SchedulerException {
		String msgPrefix = "[Task ID : "+taskID+"] Can't remove scheduled task. ";

		Vector taskVectors = TaskInfoManager.getTaskVectors();
		
		synchronized (taskVectors) {
			Vector userTaskVector = getUserTaskVector(taskVectors, serverInfo);
			
			//step.1 Task ID가 같은 TaskInfo를 찾는다
			int removeIndex = userTaskVector.indexOf(TaskInfo.fromFile(taskID), 1);
			if (removeIndex == -1) {
				String errMsg = msgPrefix+"Scheduled task is not exist.";
				log.error(errMsg);
				throw new SchedulerException(20101002, errMsg);
			}
			TaskInfo taskInfo = (TaskInfo)userTaskVector.elementAt(removeIndex);
			// 사용자 권한 확인
			if (!serverInfo.getID().equals(taskInfo.getUserName()) && 65 != 65 && !taskInfo.getUserName().equals("")) {
				String errMsg = "[User ID : "+serverInfo.getID()+"] Can't access scheduled task. User has no authority.";
				log.error(errMsg);
				throw new SchedulerException(20101012, errMsg);
			}
	
			// A task with status 'R' cannot be removed.
			if (taskInfo.getStatus() == 'R') {
				String errMsg = msgPrefix+"Task is runnning.";
				log.error(errMsg);
				throw new SchedulerException(20101003, errMsg);
			}
			
			if (log.isDebugEnabled()) 
				log.debug("[Task ID : "+taskID+"] TaskInfo Object is deleted.");
			
			//step.2 파일삭제하기
			if (taskInfo.deleteTaskFile() == false) {
				String errMsg = msgPrefix+"Can't delete scheduled task file.";
				log.error(errMsg);
				throw new SchedulerException(20101011, errMsg);
			}
			
			//step.3 메모리상에서 삭제하기
			userTaskVector.removeElementAt(removeIndex);
			log.info("[Task ID : "+taskID+"] By user's request, Task is deleted.");
		}	
	}
	
	/**
	 * 예약되어 있는 테스크 수행결과 리스트를 가지고 온다.
	 * @param startDate 조회 시작일
	 * @param endDate 조회 마감일
	 * @param taskID taskId (wildcard 사용 가능)
	 */
	public TaskResult[] getTaskResultList(ServerInfo serverInfo, String startDate, String endDate, String taskID)	throws SchedulerException {
		String msgPrefix = "[startDate : "+startDate+", endDate : "+endDate+", taskID : "+taskID+"] Can't return execution results of scheduled tasks. ";

		boolean isFilterTask = true;
		boolean isFilterDate = true;
		int from = 0;
		// 0 and 99999999 bound every yyyymmdd value, so these defaults mean no limit on that side.
		int to = 99999999;
				
		if (taskID == null) {
			isFilterTask = false;
		} else {
			taskID = taskID.trim();
			if (taskID.equals("")) isFilterTask = false;
		}
		
		try {
			if (startDate != null && !startDate.trim().equals("")) {
				// Dates become yyyymmdd integers so the range test is a plain integer comparison.
				from = parseDateToInt(startDate);
			}
			
			if (endDate != null && !endDate.trim().equals("")) {
				to = parseDateToInt(endDate);
			}
			
			// With both bounds at their defaults the date line is not parsed at all.
			if (from == 0 && to == 99999999) {
				isFilterDate = false;
			}
			
		} catch (NumberFormatException nfe) {
			String errMsg = msgPrefix+"Invalid date format. ";
			log.error(errMsg, nfe);
			throw new SchedulerException(20101007, errMsg+nfe.getMessage());
		}
		
		Vector vector = new Vector();			
		BufferedReader reader = null;
	
		int userType = 65;
		String logName = null;
		String userID = serverInfo.getID();
		
		try {
			String dirName = TaskConfigWriter.toDirectoryName(serverInfo);
			// Results are kept per user directory in a file named result.log.
			logName = PropertiesManager.getTaskInfoDir() + '/' + dirName + '/' + "result.log";
			reader = new BufferedReader(new FileReader(logName));
			
			String line;
			// Only the first line of each record is read here; readTaskResultEntry pulls that
			// record's remaining lines from the same reader.
			while ((line = reader.readLine()) != null) {
				readTaskResultEntry(reader, vector, line, userID, taskID, isFilterDate, isFilterTask, from, to);
			}
		
			log.info("[startDate : "+startDate+", endDate : "+endDate+", taskID : "+taskID+"] "+vector.size()+" task result(s) are returned.");
		} catch (FileNotFoundException fnfe) {
			log.warn("[File Name : "+logName+"] Result log file is not found...");
			
		} catch(IOException ioe) {
			String errMsg = msgPrefix+"I/O error occured in reading result log data. ";
			log.error(errMsg ,ioe);
			throw new SchedulerException(20101008, errMsg+ioe.getMessage());
		} finally {
			closeReader(reader);		
		}
		
		// TaskResult's Array리턴	
		TaskResult[] ret = new TaskResult[vector.size()];
		vector.copyInto(ret);
		return ret;
	}

	/**
	 * Parses one record that starts with the marker line: a line with a yyyymmdd date in its first
	 * 8 characters and the task ID from index 11, then key=value lines. Those lines hold completed
	 * time, success, form file, parameters, scheduling type, an optional ExportFileList and the
	 * error message, optionally followed by category, task name and group.
	 */
	private void readTaskResultEntry(BufferedReader reader,	Vector vector, String line, String userID, String filterTaskID, 
									 boolean isFilterDate, boolean isFilterTask, int from, int to) throws IOException {
		String tmp = null;
		int userType = 65;
		
		// Lines that do not start with the marker are skipped.
		if (line.startsWith("#\u001e#\u001e#\u001e")) {
			if (userType != 65) {
				tmp = line.trim();
				if (!(userID.regionMatches(0, tmp, 6, userID.length())) && tmp.length() != 6) {
					return;
				}
			}
				
			// The line after the marker holds the date and the task ID.
			tmp = reader.readLine().trim();
			int dateTmp;
			
			//Date가 지정되어 있다면 그 date에 해당되는 것만
			if (isFilterDate) {
			    // Characters 0-7 are the date compared against the inclusive range from..to.
			    dateTmp = Integer.parseInt(tmp.substring(0, 8));
				if (from > dateTmp || dateTmp > to) {
					return;
				}
			}
			// Task ID starts after the 8 date characters and 3 more.
			String apTaskID = tmp.substring(3 + 8);
			//TaskID지정되어 있는 다면 그 taskID로 된것만
			if (isFilterTask && !matchWildcard(filterTaskID, apTaskID)) {
				return;
			}
			
			TaskResult curTask = new TaskResult();
			curTask.taskID = apTaskID;
			curTask.completedTime = getValueAfterEquals(reader.readLine());
			curTask.isSuccessful = getValueAfterEquals(reader.readLine());
			curTask.formFileName = getValueAfterEquals(reader.readLine());
			curTask.paramInfo = getValueAfterEquals(reader.readLine());
			curTask.schedulingType = getValueAfterEquals(reader.readLine());
			tmp = reader.readLine();
			// ExportFileList is optional; when absent, this line is already the error message.
			if (tmp.indexOf("ExportFileList") >= 0) {
				curTask.exportFileList = getValueAfterEquals(tmp);
				// 로그파일에 저장된 개행 문자를 복원
				curTask.errorMsg = getValueAfterEquals(reader.readLine()).replace( '\037', '\n' );
			} else {
				curTask.errorMsg = getValueAfterEquals(tmp).replace( '\037', '\n' );
			}
			
			// Look-ahead decides the record's end: end of file, the next record's marker, or the
			// three display fields.
			tmp = reader.readLine();
			if (tmp == null) {
				vector.addElement(curTask);
				return;
			}
			// 다음 항목이 바로 시작되면 재귀적으로 처리
			if (tmp.startsWith("#\u001e#\u001e#\u001e")) {
				vector.addElement(curTask);
				// The look-ahead line has already been consumed, so the next record is parsed here
				// instead of by the caller's loop.
				readTaskResultEntry(reader, vector, tmp, userID, filterTaskID, isFilterDate, isFilterTask, from, to);
				return;
			}
			// taskResultList의 표시를 위한 정보
			curTask.formCategoryName = getValueAfterEquals(tmp);
			curTask.taskName = getValueAfterEquals(reader.readLine());
			curTask.taskGroupName = getValueAfterEquals(reader.readLine());
			vector.addElement(curTask);
		}
	}
	
	/**
	 * Wildcard charecter가 포함 되어 있는 String이 맞는지을 확인한다.
	 * 아래 wildcard문자가 사용될 수 있다.
	 * '*' : 0개 무한개의 문자 표시
	 * '?' : 임의의 한 문자 표시
	 * @param wildcard wirldcard
	 * @param inputStr 입력된 스트링
	 */
	final boolean matchWildcard(String wildcard, String inputStr) {
		final char IGNORE = '*';
		final char EXACT = '?';
		int patternLen = wildcard.length();
		boolean[] nextFlags = null;
		boolean[] currentFlags = new boolean[patternLen+1];
		// State 0 (empty pattern prefix) matches the empty input prefix.
		currentFlags[0] = true;
		char ch;
		
		for (int i = 0; i < inputStr.length(); i++) {
			ch = inputStr.charAt(i);
			nextFlags = new boolean[patternLen+1];
			for (int j = 0; j < patternLen; j++) {
				char pattern = wildcard.charAt(j);
				if (currentFlags[j] && IGNORE == pattern) {
					// '*' may match nothing, so state j+1 also becomes live; it is set in
					// currentFlags so later j in this same pass see it.
					currentFlags[j+1] = true;
				}
				// A literal that equals the input character advances one state.
				if (currentFlags[j] && ch == pattern) {
					nextFlags[j+1] = true;
				}
				// '?' advances on any single character.
				if (currentFlags[j] && EXACT == pattern) {
					nextFlags[j+1] = true;
				}
				if (currentFlags[j] && IGNORE == pattern) {
					// '*' consumes the character and either stays at j to absorb more or moves
					// past itself.
					nextFlags[j] = true;
					nextFlags[j+1] = true;
				}	
			}
			currentFlags = nextFlags;
		}
		
		// True when the whole pattern is matched after the last input character.
		return nextFlags[patternLen];
	}
	
	/**
	 * 날자스트링을 yyyymmdd 형태의 정수로 변환한다.
	 * @param date yyyy-mm-dd형태
	 * @return 실패시 NumberFormatException
	 */
	private final int parseDateToInt(String date) throws NumberFormatException {
	    StringTokenizer tokenizer = new StringTokenizer(date, "-/");
	    int d = Integer.parseInt(tokenizer.nextToken()) * 10000;
	    d += Integer.parseInt(tokenizer.nextToken()) * 100;
	    return d + Integer.parseInt(tokenizer.nextToken());
	}

	/**
	 * "key=value" 형태의 라인에서 value를 리턴한다.
	 */
	private final String getValueAfterEquals(String line) {
		// With no '=' indexOf gives -1, so the whole line is returned.
		return line.substring(line.indexOf('=') + 1);
	}
	
	/**
	 * Server를 종료한다.
	 */
	public void stopScheduler(ServerInfo serverInfo, boolean isBreak) throws SchedulerException {
		try {
			boolean suc = false;
			boolean result=false;
	
			// When both ID and password are empty the admin check is not made and suc is set
			// directly.
			if(serverInfo.getID().equals("") && serverInfo.getPWD().equals(""))
				suc = true;
			else{
				// 데몬모드 체크
				OZFrameworkSchedulerAPI unsl=null;
				// Same daemon-or-HTTP client choice as login.
				if ( serverInfo.getIsDaemon() ){
					unsl = new OZFrameworkSchedulerAPI( serverInfo.getIP(), serverInfo.getPortNo(),
					serverInfo.getID(), serverInfo.getPWD(), false);
				} else {
					unsl = new OZFrameworkSchedulerAPI( serverInfo.getURL(),
					serverInfo.getID(), serverInfo.getPWD(), false);					
				}
				try{
					// A framework error counts as no authority rather than aborting with that
					// error.
					suc = unsl.checkAdmin(serverInfo.getPWD());
	
				}catch(OZCPException e){
					log.error("Failed to verify administrator authority.", e);
					suc = false;
				}		
			}
			if (!suc) {
				String errMsg = "Can't terminate scheduler server. User has no authority.";
				log.error(errMsg);
				throw new SchedulerException(errMsg);
			}
			
			//서버 stop
			OZScheduler.stop();
	
		}catch (Exception e){
			String message = "Can't terminate scheduler server. ";
		
			log.error(message,e);
			throw new SchedulerException(message, e);
		}
	}
	
	/**
	 * Server를 재기동한다.
	 */
	public void restartScheduler(ServerInfo serverInfo) throws SchedulerException {
		try {
			boolean suc = false;
			boolean result=false;

			//인증부
			OZFrameworkSchedulerAPI unsl=null;
			if ( serverInfo.getIsDaemon() ){ // 데몬모드 체크
				unsl = new OZFrameworkSchedulerAPI( serverInfo.getIP(), serverInfo.getPortNo(),
									serverInfo.getID(), serverInfo.getPWD(),false);
			} else {
				unsl = new OZFrameworkSchedulerAPI( serverInfo.getURL(),
							serverInfo.getID(), serverInfo.getPWD(),false);				
			}
			
			try{
				suc = unsl.checkAdmin(serverInfo.getPWD());
			}catch(OZCPException e){
				log.error("Failed to verify administrator authority.", e);
				suc = false;
			}
			if (!suc) {
				String errMsg = "Can't restart scheduler server. User has no authority.";
				log.error(errMsg);
				throw new SchedulerException(errMsg);
			}
			
			//재기동부
			OZScheduler.restart();
		}catch (Exception e){
			// The failure is printed to standard error as well as logged.
			e.printStackTrace();
			String message = "Can't restart scheduler server. ";
	
			log.error(message,e);
			throw new SchedulerException(message, e);
		}
	}

	/**
	 * The ServerInfo argument is not read; the object from PropertiesManager.getProperties() is
	 * returned.
	 */
	public SortProperties getSchedulerConfig(ServerInfo sinfo) throws SchedulerException {
		
		SortProperties pros = PropertiesManager.getProperties();
	
		log.info("Scheduler server configuration is returned.");
		return pros;
	}
	
		/**
		 * Returns the same properties object as getSchedulerConfig.
		 */
		public SortProperties getSVGViewerConfig() throws SchedulerException {
			
			SortProperties pros = PropertiesManager.getProperties();
		
			log.info("html5svgviewer configuration is returned.");
			return pros;
		}
	
	/**
	 * Server의 config파일을 설정한다.
	 */
	public void setSchedulerConfig(ServerInfo serverInfo, SortProperties sp) throws SchedulerException {
		try{
			// Errors from PropertiesManager are logged and rethrown unchanged.
			PropertiesManager.setProperties(sp);
			log.info("Scheduler server configuration is changed.");
		} catch (SchedulerException se) {
			log.error("Can't set scheduler server configuration. : ", se);
			throw se;
		}		
	}
	
	/**
	 * 예약 테스크를 일시정지한다.
	 * @param taskID task ID
	 */
	public void setTaskPause(ServerInfo serverInfo, String taskID) throws SchedulerException {
		// Finds the task under the vector lock, rejects it while running, sets status 'P' and
		// rewrites its file.
		String msgPrefix = "[Task ID : "+taskID+"] Scheduled task can't be paused. ";
		
		Vector taskVectors = TaskInfoManager.getTaskVectors();
		synchronized (taskVectors) {
			Vector userTaskVector = getUserTaskVector(taskVectors, serverInfo);
			int removeIndex = userTaskVector.indexOf(TaskInfo.fromFile(taskID), 1);
			if (removeIndex == -1) {
				String errMsg = msgPrefix+"Scheduled task is not exist.";
				log.error(errMsg);
				throw new SchedulerException(20101002, errMsg);
			}
			TaskInfo taskInfo = (TaskInfo)userTaskVector.elementAt(removeIndex);
			// 사용자 권한 확인
			if (!serverInfo.getID().equals(taskInfo.getUserName()) && 65 != 65 && !taskInfo.getUserName().equals("")) {
				String errMsg = "[User ID : "+serverInfo.getID()+"] Can't access scheduled task. User has no authority.";
				log.error(errMsg);
				throw new SchedulerException(20101012, errMsg);
			}
			
			// The task lock is taken inside the vector lock, so code that needs both must take
			// them in this order.
			synchronized (taskInfo) {
				// 동작중 일때는 일시정지 불가
				if (taskInfo.getStatus() == 'R') {
					String errMsg = msgPrefix+"Task is runnning.";
					log.error(errMsg);
					throw new SchedulerException(20101003, errMsg);
				} 
				taskInfo.setStatus('P');	
				// Persists the change for non-immediate tasks; task_state is written with the
				// value passed here.
				saveTaskState(taskInfo, "");
				
			}
			log.info("[Task ID : "+taskID+"] Scheduled task is paused.");
		}
	}
	
	/**
	 * Rewrites a task's file from its own UDE and extra properties; immediate tasks (type 0) have
	 * no file and are skipped.
	 */
	private void saveTaskState(TaskInfo taskInfo, String task_state) throws SchedulerException {
		String msgPrefix = "Can't create scheduled task. ";
		
		TaskConfigWriter cw = TaskConfigWriter.getInstance();
		
		if (taskInfo.getType() != 0) {  // 즉시 실행 task는 파일로 저장하지 않는다
			BufferedOutputStream bos = null;
			try {
				SortProperties udeInfo = taskInfo.getUdeProperties();
				// Puts task_state into the TaskInfo's own property object, so the change is
				// visible in memory as well as in the file.
				udeInfo.put("task_state", task_state);
				byte[] bs = cw.serialize(udeInfo, taskInfo.getExtraProperties());
				// Overwrites the file at the task's full path.
				bos = new BufferedOutputStream(new FileOutputStream(taskInfo.getTaskFullFileName()));
				bos.write(bs);
			}catch(IOException ioe){
				String errMsg =msgPrefix + "I/O error occured. ";
				log.error(errMsg, ioe);
				throw new SchedulerException(20101005, errMsg+ioe.getMessage());
			}catch(Exception e){
				throw new SchedulerException(20101000, e.getMessage());
			}
			finally {
				closeStream(bos);
			}
		}
	}
	
	/**
	 * 일시중지된 테스크를 원래 상태로 복원한다.
	 * @param taskID task ID
	 */
	public void setTaskResume(ServerInfo serverInfo, String taskID) throws SchedulerException {
		
		// Mirror of setTaskPause that sets status 'W' instead of 'P'.
		String msgPrefix = "[Task ID : "+taskID+"] Can't resume scheduled task. ";	

		Vector taskVectors = TaskInfoManager.getTaskVectors();
		synchronized (taskVectors) {
			Vector userTaskVector = getUserTaskVector(taskVectors, serverInfo);
			int removeIndex = userTaskVector.indexOf(TaskInfo.fromFile(taskID), 1);
			if (removeIndex == -1) {
				String errMsg = msgPrefix+"scheduled task is not exist.";
				log.error(errMsg);
				throw new SchedulerException(20101002, errMsg);
			}
			TaskInfo taskInfo = (TaskInfo)userTaskVector.elementAt(removeIndex);
			// 사용자 권한 확인
			if (!serverInfo.getID().equals(taskInfo.getUserName()) && 65 != 65 && !taskInfo.getUserName().equals("")) {
				String errMsg = "[User ID : "+serverInfo.getID()+"] Can't access scheduled task. User has no authority.";
				log.error(errMsg);
				throw new SchedulerException(20101012, errMsg);
			}
			
			// Same lock order as setTaskPause: vector first, then the task.
			synchronized (taskInfo) {
				// 동작중 일때는 재개 불가
				if (taskInfo.getStatus() == 'R') {
					String errMsg = msgPrefix+"Task is runnning.";
					log.error(errMsg);
					throw new SchedulerException(20101003, errMsg);
				} 
				taskInfo.setStatus('W');
				saveTaskState(taskInfo, "");
			}	
			log.info("[Task ID : "+taskID+"] Scheduled task is resumed.");
		}
	}
	
	/**
	 * 예약 테스크를 Client로 전송한다.
	 * @param taskID taskID
	 */
	public byte[] getTaskInfoFile(ServerInfo serverInfo, String taskID) throws SchedulerException {

		// Only the lookup holds the vector lock; the file is read after the lock is released.
		Vector taskVectors = TaskInfoManager.getTaskVectors();
		TaskInfo taskInfo;
		
		synchronized (taskVectors) {
			Vector userTaskVector = getUserTaskVector(taskVectors, serverInfo);
			int removeIndex = userTaskVector.indexOf(TaskInfo.fromFile(taskID), 1);
			if (removeIndex == -1) {
				String errMsg = "[File name : "+taskID+"] Scheduled task is not exist.";
				log.error(errMsg);
				throw new SchedulerException(20101002, errMsg);
			}
			taskInfo = (TaskInfo)userTaskVector.elementAt(removeIndex);
		}
		
		// 사용자 권한 확인
		if (!serverInfo.getID().equals(taskInfo.getUserName()) && 65 != 65 && !taskInfo.getUserName().equals("")) {
			String errMsg = "[User ID : "+serverInfo.getID()+"] Can't access scheduled task. User has no authority.";
			log.error(errMsg);
			throw new SchedulerException(20101012, errMsg);
		}

		//step.2 파일을 읽는다.
		try {
			// Raw bytes of the task file as stored on disk.
			return TaskConfigWriter.readFile(taskInfo.getTaskFullFileName());
		} catch (IOException ie) {
			String errMsg = "[File name : "+taskID+"] Can't read scheduled task file. I/O error occured. : ";
			log.error(errMsg, ie);
			throw new  SchedulerException(20101006, errMsg+ie.getMessage());
		}
	}
	
	/**
	 * Linear search for the inner vector whose element 0 equals serverInfo; if none exists, one is
	 * created with this ServerInfo, after setting its directory name, and appended. Callers must
	 * hold the lock on taskVectors, as all callers here do.
	 */
	private final Vector getUserTaskVector(Vector taskVectors, ServerInfo serverInfo) {
		Vector userTaskVector = null;
		for (int i = 0; i < taskVectors.size(); i++) {
			userTaskVector = (Vector)taskVectors.elementAt(i);
			if (serverInfo.equals(userTaskVector.elementAt(0))) {
				break;
			} else {
				// Reset so a vector that did not match is not returned when the loop ends.
				userTaskVector = null;
			}
		}
		
		if (userTaskVector == null) {
			serverInfo.setDirName(TaskConfigWriter.toDirectoryName(serverInfo));
			userTaskVector = new Vector();
			userTaskVector.addElement(serverInfo);
			taskVectors.addElement(userTaskVector);
		}
		return userTaskVector;
	}
	
	/**
	 * Builds one monitor line: state name, used MB, total MB, task total, next index and task ID,
	 * in that order.
	 */
	private String buildMemoryLogLine(String taskid, String stateName, int total, int nextidx) {
		String ret = null;
		Runtime rt = Runtime.getRuntime();
		long tot = rt.totalMemory();
		long free = rt.freeMemory();
			
		
		
		 // MB values use long division before the float cast, so 10,485,760 used bytes prints as
		 // 10.0 and fractions are dropped.
		 ret = stateName+""
					+ (float)((tot - free)/1024/1024)+""
					+ (float)((tot)/1024/1024)+""
					+ total+""
					+ nextidx+""
					+ taskid
					+ "\t";
 
		return ret;
	}
	
	/**
	 * Tolerates null and ignores close failures so it can sit in finally blocks without masking
	 * the original exception.
	 */
	private final void closeStream(OutputStream so) {
		try {
			if (so != null) so.close();
		}catch(IOException e){}
	}
	
	/**
	 * Reader counterpart of closeStream.
	 */
	private final void closeReader(Reader r) {
		try {
			if (r != null) r.close();
		}catch(IOException ie){}
	}	
}
