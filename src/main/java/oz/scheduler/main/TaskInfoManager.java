/*
 * Keeps an in-memory list of scheduled tasks for each server and applies group operations to a
 * directory tree of task files. loadTaskInfos reads one directory per server into a Vector whose
 * element 0 is the ServerInfo and whose later elements are TaskInfo objects loaded from .ozs
 * files; these vectors are held in the static taskVectors. createGroup, moveGroup, renameGroup and
 * removeGroup work on subdirectories under the server's root directory, and they call moveTask,
 * copyTask or removeTask so the in-memory entries follow the files. Directory-changing operations
 * synchronize on lock, each per-task change synchronizes on taskVectors, and isWithinDirectory
 * keeps the resolved paths inside the server root. A separate taskTable, keyed by task file name,
 * answers run-duration queries.
 */
package oz.scheduler.main;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.group.GroupInfo;
import oz.scheduler.group.GroupInfoList;
import oz.scheduler.result.FormResultSaveThread;
import oz.scheduler.task.TaskConfigWriter;
import oz.scheduler.task.TaskDefinition;
import oz.scheduler.task.TaskInfo;
import oz.util.PathUtils;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSCHEDULERVER;

/**
 * 스케줄링된 작업들과 관련하여 작업 리스트를 관리해주는 Manager 클래스
 * 
 * TaskConfigWriter 클래스에 의해 파일에서 읽혀진 스케줄링된 작업 정보(TaskInfo) 리스트를 관리해주고
 * Hashtable을 이용해서 작업에 대한 스케줄링 관련 정보(스케줄링 시간등..)를 제공
 */
public class TaskInfoManager {
	private static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".TaskInfoManager");
	/**
	 * Each element is a Vector with the ServerInfo at index 0 and TaskInfo entries from index 1.
	 * Searches therefore start at 1. Readers and writers synchronize on this vector.
	 */
	private static Vector taskVectors = new Vector();
	private static TaskInfoManager instance;
	/**
	 * A zero-length array used only as a monitor for the group and batch task operations. It is an
	 * instance field, so it is shared only because getInstance hands out one instance.
	 */
	private final Object[] lock = new Object[0];
	/**
	 * Unlike illegalPathChars, this set leaves out '/', so a group name can be a path such as
	 * "/a/b".
	 */
	public static String illegalGroupChars = "\\:*?\u201c<>|";
	public static String illegalPathChars = "\\/:*?\u201c<>|";
	/**
	 * Filled by register and unregister, and read by getRunDuration. It is separate from
	 * taskVectors.
	 */
	private static Hashtable taskTable = new Hashtable();
	
	private TaskInfoManager() {}
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static TaskInfoManager getInstance() {
		if (instance == null) {
			instance = new TaskInfoManager();
		}
		return instance;
	}

	/**
	 * TaskInfo Object를 등록한다.
	 * @param taskInfo TaskInfo
	 */	
	public static void register(TaskInfo taskInfo) {
		// A second TaskInfo with the same task file name replaces the earlier entry.
		taskTable.put(taskInfo.getTaskFileName(), taskInfo);
	}
	
	/**
	 * 해당 Task ID 에 해당하는 Task의 구동시간을 얻는다.
	 * @param taskId String
	 * @return long(milisec)
	 */	
	public static long getRunDuration(String taskId) {
		long duration = 0L;
		if(taskTable.containsKey(taskId)) {
			TaskInfo taskInfo = (TaskInfo)taskTable.get(taskId);
			long scheduledTime = taskInfo.getScheduledTime();
			// A lastExecuted of 0 means the task has not finished a run yet, so the time is
			// measured up to now. For example, scheduled 1000 with lastExecuted 0 at now 5000
			// gives 4000, and scheduled 1000 with lastExecuted 3000 gives 2000. An unknown id
			// keeps the value 0.
			duration = (taskInfo.getLastExecuted() == 0 ? System.currentTimeMillis() : taskInfo.getLastExecuted()) - scheduledTime ;
			
		}
		return duration;
	}
	
	/**
	 * Task가 삭제되는 시점에서 Hashtable에서 해당 TaskInfo Object를 삭제한다
	 * @param taskInfo TaskInfo
	 */
	public static void unregister(TaskInfo taskInfo) {
		// The key is the task file name, so any TaskInfo with the same file name removes the
		// entry.
		taskTable.remove(taskInfo.getTaskFileName());
	}
	
	/**
	 * Returns the shared vector itself. Callers that walk or change it must synchronize on it, as
	 * listTasks and moveTask do.
	 */
	public static Vector getTaskVectors() {
		return taskVectors;
	}

	/**
	 * 저장되어있는 각 서버권의 스케줄링 작업 파일 리스트를 읽어들여 메모리에 로딩시키는 작업수행한다	 
	 * @exception Exception
	 */	
	public void loadTaskInfos(String path) throws Exception {
		// The returned instance is discarded. The call only obtains the writer singleton before
		// fromDirectoryName and loadTaskFiles use it.
		TaskConfigWriter.getInstance();
		// start counts the .ozs files found and end counts those that loaded. Both are reset for
		// each server directory and logged as end/start.
		Range range = new Range(this);

		File fileDir = new File(path);
		String[] filelist = fileDir.list();
		// for I/O Error
		if(filelist == null) {
			log.fatal("In loading a file list in '" + path + "', I/O Error occured.");
			log.fatal("!!!!! OZScheduler is terminated by force !!!!!");
			log.release();
			System.exit(1); //I/O Error Exit
		}
			
		File tempFile = null;
		Vector tempVector = null;
		ServerInfo serverInfo = null;
		String filePath = path + "/";
		for(int i = 0; i < filelist.length; i++){
			tempFile = new File(filePath + filelist[i]);
			// Only subdirectories are read, and each one's name must decode to a ServerInfo. Plain
			// files at this level are ignored.
			if(tempFile.isDirectory()) {
				// 디렉토리 이름에서 ServerInfo를 얻지 못하면 다음 디렉토리로 넘어간다.
				try {
					serverInfo = TaskConfigWriter.fromDirectoryName(filelist[i]);
				} catch(SchedulerException se) {
					log.error(se.getMessage() + " A file list in next directory will be loaded.");
					continue;
				}
				tempVector = new Vector();
				// The ServerInfo must be element 0. findTaskVector matches on it, and task lookups
				// skip it.
				tempVector.addElement(serverInfo);
				range.start = 0;
				range.end = 0;
				loadTaskFiles(serverInfo, tempFile, tempVector, range);
				// The vector is added even when no task file in the directory loaded.
				taskVectors.addElement(tempVector);
				// For example, 5 .ozs files with 4 that parse gives "Total 4/5".
				log.info("Total " + range.end + "/" + range.start + " file(s) are succefully loaded in '" + filelist[i] +"'...");
			}
		}
	}

	/**
	 * 해당 디렉토리 아래 위치해 있는 스케줄링 작업 정보 파일(.ozs)들을 읽어들여서 
	 * tempVector 에 넣어주는 작업을 수행
	 */	
	public void loadTaskFiles(ServerInfo serverInfo, File tempFile, Vector tempVector, Range range) {
		// Walks the tree depth-first and adds every task file found in any subdirectory to the
		// same server vector.
		TaskConfigWriter taskConfigWriter = TaskConfigWriter.getInstance();
		String[] list = tempFile.list();
		String path = tempFile.getPath() + '/';
		for(int i = 0; i < list.length; i++) {
			File curFile = new File(tempFile.getPath(), list[i]);
			if(curFile.isDirectory()){
				loadTaskFiles(serverInfo, curFile, tempVector, range);
			} else {
				String fileName = curFile.getName();
				// Takes the text after the last dot, so "a.b.OZS" gives "OZS", which matches
				// because the comparison ignores case. A name with no dot yields the whole name.
				String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
				if(extension.equalsIgnoreCase("ozs")) {
					// task file read
					range.start++;
					try {
						TaskInfo taskInfo = taskConfigWriter.loadFromText(serverInfo, path + fileName);
						// The ServerInfo from the directory name is set on each loaded task, so
						// all entries in one vector refer to the same server.
						taskInfo.setServerInfo(serverInfo);
						tempVector.addElement(taskInfo);
						range.end++;
						log.info(curFile.getName() + " file is successfully loaded...");
					} catch(SchedulerException se) {
						log.error("File[" + fileName + "] : " + se);
					}
				}
			}
		}
	}
	/**
	 * 스케줄링 작업 고유의 그룹을 생성하는 작업을 수행한다
	 */	
	public void createGroup(ServerInfo serverInfo, String parentGroupName, String groupName) throws SchedulerException {		
		File groupDir = null;
		// The server root directory is created if missing before the name is checked, so the root
		// exists even when the group name is rejected.
		String rootPath = TaskConfigWriter.toDirectoryName(serverInfo);
		//Make New Root Directory
		groupDir = new File(PropertiesManager.getTaskInfoDir(), rootPath);
		if(!(groupDir.exists())) {
			if(groupDir.mkdir())
				log.info("[Dir Name : " + rootPath + "] New directory is created.");
		}
		// The name is forced to start with '/', so "a" becomes "/a" before normalizing.
		String finalGroupName = (groupName.startsWith("/") ? groupName:"/" + groupName);
		finalGroupName = PathNormalizer.normalize(finalGroupName);
		if(StringUtil2.containsAny(illegalGroupChars, finalGroupName)) {
			throw new SchedulerException(20601001, "Group names can not contain \\, /, :, *, ?, “, <, >, |  characters.");
		}
		synchronized(lock) {
			// parentGroupName is appended to the root path as given, so the new directory ends up
			// as root + parent + name. mkdir makes only the last level, so the parent group must
			// already exist.
			File dirToMake = new File(PropertiesManager.getTaskInfoDir() + "/" + rootPath + parentGroupName + "/", finalGroupName);
			// Canonical resolution catches names such as "/../x" that normalize or resolve outside
			// the server root.
			if (!isWithinDirectory(groupDir, dirToMake)) {
				throw new SchedulerException(20601001, "Invalid group name.");
			}
			if (!dirToMake.exists()) {
				if(dirToMake.mkdir())
					log.info("[Dir Name : " + finalGroupName + "] New directory is created.");
				else
					throw new SchedulerException(20601001, "Failed to create the directory.");
			} else {
				throw new SchedulerException(20601001, "Directory already exists.");
			}
			// Wakes one thread waiting on lock, if there is one, before the monitor is released.
			lock.notify();
		}
	}	
	/**
	 * 스케줄링 작업 고유의 그룹에 대해 위치를 옮기는 작업수행
 	 * @param serverInfo ServerInfo
 	 * @param previousGroupName String
 	 * @param currentGroupName String
 	 * @exception SchedulerException
 	 */	
	public void moveGroup(ServerInfo serverInfo, String previousGroupName, String currentGroupName) throws SchedulerException {	
		//A directory to move that is the same as anywhere.
		if (previousGroupName.equalsIgnoreCase(currentGroupName)) {
			throw new SchedulerException(20101000, previousGroupName +" group to change the location to the same place.");
		}
		if (PathUtils.getParentPath(previousGroupName).equalsIgnoreCase(currentGroupName)) {
			throw new SchedulerException(20101000, previousGroupName+" parent group can not be moved.");
		}
		if (PathUtils.getParentPath(currentGroupName).equalsIgnoreCase(previousGroupName)) {
			throw new SchedulerException(20101000, previousGroupName+" child group can not be moved.");
		}
		StringBuffer errorMsg = new StringBuffer();
		String rootPath = TaskConfigWriter.toDirectoryName(serverInfo);
		synchronized(lock) {
			String finalGroupName = (currentGroupName.startsWith("/") ? currentGroupName:"/" + currentGroupName);
			finalGroupName = PathNormalizer.normalize(finalGroupName);
			if(StringUtil2.containsAny(illegalGroupChars, finalGroupName)) {
				throw new SchedulerException(20601001, "Group names can not contain \\, /, :, *, ?, “, <, >, |  characters.");
			}
			File currentGroupFile = new File(PropertiesManager.getTaskInfoDir() + "/" + rootPath, finalGroupName);
			File groupRoot = new File(PropertiesManager.getTaskInfoDir() + "/" + rootPath);
			// Both the new and the old group must resolve inside the server root.
			if (!isWithinDirectory(groupRoot, currentGroupFile) || !isWithinDirectory(groupRoot, new File(groupRoot, previousGroupName))) {
				throw new SchedulerException(20101000, "Invalid group name.");
			}
			// Rejects moving a group into its own subtree, for example "/a" to "/a/b/c", which the
			// parent-only checks above cannot see.
			if (isWithinDirectory(new File(groupRoot, previousGroupName), currentGroupFile)) {
				throw new SchedulerException(20101000, previousGroupName+" child group can not be moved.");
			}
			if (!currentGroupFile.exists()) {
				// mkdirs creates any missing intermediate groups. An existing target is refused,
				// so a move never merges into an existing group.
				if(currentGroupFile.mkdirs())
					log.info("[Dir Name : " + finalGroupName + "] New directory is created.");
				else
					throw new SchedulerException(20601001, "Failed to create the directory.");
			} else {
				throw new SchedulerException(20601001, "Directory already exists.");
			}
			
			File previousGroupFile = new File(PropertiesManager.getTaskInfoDir() + "/" + rootPath, previousGroupName);
			if (!previousGroupFile.exists()) {				
				throw new SchedulerException(20101003, "There is no source directory.");
			}
			
			// copyGroupTree moves each task file and its in-memory entry into the mirrored
			// subdirectories. deleteDirectory then removes what is left of the source tree.
			copyGroupTree(serverInfo, previousGroupFile, currentGroupFile, errorMsg);
			deleteDirectory(previousGroupFile, serverInfo, errorMsg);	
			lock.notify();
		}
		// Every appended message ends with "\r\n", so any recorded failure makes the length at
		// least 2. The exception is thrown after the lock is released, with all messages joined.
		if(errorMsg.toString().length() >1) {
			throw new SchedulerException(20101000, errorMsg.toString());
		}
		
		
	}
	/**
	 * 특정 디렉토리에 속한 리포트들의 위치를 변경하는 작업을 수행한다
	 * @param serverInfo ServerInfo
	 * @param currentGroupName String
	 * @param taskList String[]
	 * @exception SchedulerException
	 */	
	public String[] moveTasks(ServerInfo serverInfo, String currentGroupName, String[] taskList) throws SchedulerException {		
		// Every task in the list is tried even if an earlier one fails. The failures are reported
		// together at the end, and the same array is returned unchanged.
		StringBuffer errorMsg = new StringBuffer();
		synchronized(lock) {
			for(int i = 0; i < taskList.length; i++) {
				moveTask(serverInfo, currentGroupName, taskList[i], errorMsg);
			}
			lock.notify();
		}
		if(errorMsg.toString().length() >1) {
			throw new SchedulerException(20101000, errorMsg.toString());
		}
		
		return taskList;
	}	
 	/**
	 * 특정 디렉토리에 속한 리포트들을 복사하는 작업을 수행한다
	 * @param serverInfo ServerInfo
	 * @param newGroupName String
	 * @param taskList String[]
	 * @exception SchedulerException
	 */	
	public String[] copyTasks(ServerInfo serverInfo, String newGroupName, String[] taskList) throws SchedulerException {	
		// Works like moveTasks but copies: each task gets a new file name in newGroupName, and the
		// originals stay in place.
		StringBuffer errorMsg = new StringBuffer();
		synchronized(lock) {
			for(int i = 0; i < taskList.length; i++) {
				copyTask(serverInfo, newGroupName, taskList[i], errorMsg);
			}
			lock.notify();
		}
		if(errorMsg.toString().length() >1) {
			throw new SchedulerException(20101000, errorMsg.toString());
		}
		return taskList;
	}
	/**
	 * 해당 작업에 대한 그룹을 삭제하는 작업을 수행한다
	 * @param serverInfo ServerInfo
	 * @param currentGroupName String
	 */		
	public void removeGroup(ServerInfo serverInfo, String currentGroupName) {
		synchronized(lock) {
			String rootPath = TaskConfigWriter.toDirectoryName(serverInfo);
			StringBuffer errorMsg = new StringBuffer();
			// The group is deleted only if it resolves inside the server root. Otherwise only an
			// error is logged.
			File groupRoot = new File(PropertiesManager.getTaskInfoDir() + "/" + rootPath);
			File groupFile = new File(groupRoot, currentGroupName);
			if (isWithinDirectory(groupRoot, groupFile)) {
				deleteDirectory(groupFile, serverInfo, errorMsg);
			} else {
				log.error("[Group Name : " + currentGroupName + "] Invalid group name.");
			}
			lock.notify();
		}
	}
	/**
	 * 해당 task를 특정 그룹으로 이동시킨다
	 * @param serverInfo ServerInfo
	 * @param currentGroupName String
	 * @param fileName String
	 * @return boolean
	 * @exception SchedulerException
	 */	
	private boolean moveTask(ServerInfo serverInfo, String currentGroupName, String fileName, StringBuffer errorMsg) throws SchedulerException {		
		boolean isMoved = true;
		String rootPath = TaskConfigWriter.toDirectoryName(serverInfo);
		TaskConfigWriter taskConfigWriter = TaskConfigWriter.getInstance();
		String source = PropertiesManager.getTaskInfoDir() + '/' + rootPath + '/';
		String errorOperate = "[Task ID : " + fileName + "] Can't modify scheduled task.";

		// Holding taskVectors keeps the lookup, the file rewrite and the re-insert from
		// interleaving with other readers or writers of the list.
		synchronized (taskVectors) {
			Vector tempVector = findTaskVector(taskVectors, serverInfo);
			// The search starts at index 1 to skip the ServerInfo. It matches the stored entry
			// against a probe TaskInfo built from the file name.
			int index = tempVector.indexOf(TaskInfo.taskInfoFromFile(fileName), 1);
			if (index == -1) {
				log.error(errorOperate + " Scheduled task is not exist. ");			
				errorMsg.append(errorOperate + " Scheduled task is not exist. ");
				errorMsg.append("\r\n");
				return false;
			}
			TaskInfo taskInfo = (TaskInfo)tempVector.elementAt(index);
			final String originalCategory = taskInfo.getTaskGroup();
			// The destination file path must resolve inside the server root.
			if (!isWithinDirectory(new File(source), new File(source + currentGroupName + "/" + fileName))) {
				log.error(errorOperate + " Invalid group name.");
				errorMsg.append(errorOperate + " Invalid group name.");
				errorMsg.append("\r\n");
				return false;
			}
			
			// A running task (status 'R') is not moved.
			if (taskInfo.getStatus() == 'R') {
				log.error(errorOperate + " Task is runnning.");
				errorMsg.append(errorOperate + " Task is runnning.");
				errorMsg.append("\r\n");
				return false;
			}
			// For a type other than 0, the task's properties are rewritten with the new task_group
			// into the destination file. Type 0 is handled below.
			if(taskInfo.getType() != 0) {				
				
				BufferedOutputStream out = null;
				try {
					taskInfo.getUdeProperties().put("task_group", currentGroupName);
					// The put above changes the task's own property set, so the in-memory entry
					// carries the new group even before the write.
					byte[] prestoreTask = taskConfigWriter.serialize(taskInfo.getUdeProperties(), taskInfo.getExtraProperties());
					out = new BufferedOutputStream(new FileOutputStream(source + currentGroupName + "/" + fileName));
					out.write(prestoreTask);
				} catch (IOException ioe) {
					log.error(errorOperate + "I/O error occured. ", ioe);
					errorMsg.append(errorOperate + "I/O error occured. "+ioe.getMessage());
					errorMsg.append("\r\n");
					return false;
				} catch(Exception e) {
					log.error(e.getMessage(),e);
					errorMsg.append(e.getMessage());
					errorMsg.append("\r\n");
					return false;
				}finally {
					closeQuietly(out);
				}	
				
				File file = new File(source + originalCategory + "/" + fileName);
				// The old file is deleted only when the new path is not the same as or inside it.
				// This keeps the file that was just written when source and destination are the
				// same.
				if(file.exists() && !isWithinDirectory(file, new File(source + currentGroupName + "/" + fileName)))
					file.delete();
			} else {
				// For type 0, which the messages call "immediately", no file is written at the
				// destination and the existing task file is deleted.
				if (!taskInfo.deleteTaskFile()) {
					log.error(errorOperate + "Because launch type was changed to 'immediately', tried to delete scheduled task file, but failed.");					
					errorMsg.append(errorOperate + "Because launch type was changed to 'immediately', tried to delete scheduled task file, but failed.");
					errorMsg.append("\r\n");
					return false;
				} else {
					log.info("[File name : " + source + "/" + originalCategory + "/" + fileName + "] Because launch type was changed to 'immediately', scheduled task file was deleted.");
				}
			}
			// The entry is removed and appended again at the end, so moved tasks change their
			// order in the list.
			tempVector.removeElementAt(index);
			taskInfo.setTaskFullFileName(source + currentGroupName + "/" + fileName);
			taskInfo.setTaskGroup(currentGroupName);
			// Sets the ServerInfo from element 0, so the entry refers to the same object as the
			// rest of its vector.
			taskInfo.setServerInfo((ServerInfo)tempVector.elementAt(0));
			tempVector.addElement(taskInfo);
			log.info("[Task ID : " + fileName + "] Schedling information is removed and newly created.");
			taskVectors.notify();			
		}
		return isMoved;
	}
	private int getSerialIndex(){
		return PropertiesManager.getSerialIndex();
	}
	
	/**
	 * Builds a task file name from the joined report names, a millisecond timestamp and a serial
	 * number, for example joined + "_" + 15 timestamp digits + "_7.ozs".
	 */
	private String createFileName(String[] reportPaths){
		String prefix = "";
		String dateString = new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
		String serial = getSerialIndex() + "";
		String postfix = "_" + dateString + "_" + serial + ".ozs";

		StringBuffer fileName = new StringBuffer();
		fileName.append(FormResultSaveThread.joinNames(reportPaths));

		// 파일 이름은 200자를 넘지 않도록 자른다
		if((prefix + fileName.toString() + postfix).length() > 200) {
			int i = 200 - prefix.length() - postfix.length();
			fileName = new StringBuffer(fileName.substring(0,i) + "~");
		}
		return prefix + fileName.toString() + postfix;
	}
	/**
	 * 해당 task를 특정 그룹으로 복사한다
	 * @param serverInfo ServerInfo
	 * @param currentGroupName String
	 * @param fileName String
	 * @exception SchedulerException
	 */	
	private void copyTask(ServerInfo serverInfo, String currentGroupName, String fileName, StringBuffer errorMsg) throws SchedulerException {		
		String rootPath = TaskConfigWriter.toDirectoryName(serverInfo);
		TaskConfigWriter taskConfigWriter = TaskConfigWriter.getInstance();
		String source = PropertiesManager.getTaskInfoDir() + '/' + rootPath + '/';

		String originalCategory = "", originalRpt = "";
		String errorOperate = "[Task ID : " + fileName + "] Can't copy scheduled task.";

		// The lookup, the write and the reload of the copy all happen while taskVectors is held.
		synchronized (taskVectors) {
			Vector tempVector = findTaskVector(taskVectors, serverInfo);
			int index = tempVector.indexOf(TaskInfo.taskInfoFromFile(fileName), 1);
			if (index == -1) {
				log.error(errorOperate + " Scheduled task is not exist. ");			
				errorMsg.append(errorOperate + " Scheduled task is not exist. ");
				errorMsg.append("\r\n");
				return;
			}
			TaskInfo taskInfo = (TaskInfo)tempVector.elementAt(index);
			originalCategory = taskInfo.getTaskGroup();

			// A type-0 task is not copied. Its file is deleted, and the success message is still
			// appended to errorMsg, so copyTasks will throw an exception that carries it.
			if(taskInfo.getType() == 0) {
				if (!taskInfo.deleteTaskFile()) {
					log.error(errorOperate + "Because launch type was changed to 'immediately', tried to delete scheduled task file, but failed.");					
					errorMsg.append(errorOperate + "Because launch type was changed to 'immediately', tried to delete scheduled task file, but failed.");
					errorMsg.append("\r\n");
					return;
				} else {
					log.info("[File name : " + source + "/" + originalCategory + "/" + fileName + "] Because launch type was changed to 'immediately', scheduled task file was deleted.");
					errorMsg.append("[File name : " + source + "/" + originalCategory + "/" + fileName + "] Because launch type was changed to 'immediately', scheduled task file was deleted.");
					errorMsg.append("\r\n");
					return;
				}
			}
		
			
			SortProperties result = taskInfo.getUdeProperties();			
			
			String task_type = null;
			StringTokenizer token = null;

			task_type = result.getProperty("task_type");
			// For task_type "SDM" the name comes from the work directory of the TaskDefinition.
			// Otherwise it comes from the report names. In both cases parts are split on ';'.
			if (task_type != null && task_type.equalsIgnoreCase("SDM")){
				token = new StringTokenizer(((TaskDefinition)taskInfo).getWorkDir(), ";");
			} else  {				
				token = new StringTokenizer(taskInfo.getReportName(), ";");
			}

			int i = 0;
			String[] temp = new String[token.countTokens()];
			while (token.hasMoreTokens()) {
				temp[i] = token.nextToken();
				i++;
			}
			// Here the destination group directory is checked against the server root, not the
			// destination file.
			if (!isWithinDirectory(new File(source), new File(source + currentGroupName))) {
				log.error(errorOperate + " Invalid group name.");
				errorMsg.append(errorOperate + " Invalid group name.");
				errorMsg.append("\r\n");
				return;
			}
			String name = createFileName(temp);
			// From here on, fileName holds the newly generated name, so the write, the reload and
			// the log all use the copy's name.
			fileName = name;			
				
			BufferedOutputStream out = null;
			try {
				// The property set is cloned so that setting task_group affects only the copy and
				// not the source task.
				SortProperties copied = (SortProperties)result.clone();
				copied.put("task_group", currentGroupName);
				byte[] prestoreTask = taskConfigWriter.serialize(copied, taskInfo.getExtraProperties());
				out = new BufferedOutputStream(new FileOutputStream(source + currentGroupName + "/" + fileName));
				out.write(prestoreTask);
			} catch (IOException ioe) {
				log.error(errorOperate + "I/O error occured. ", ioe);
				errorMsg.append(errorOperate + "I/O error occured. "+ioe.getMessage());
				errorMsg.append("\r\n");
				return;
			} catch(Exception e) {
				log.error(e.getMessage(),e);
				errorMsg.append(e.getMessage());
				errorMsg.append("\r\n");
				return;
			}finally {
				closeQuietly(out);
			}			
			
			// The copy is read back from the file just written, so the new entry matches what is
			// on disk. A SchedulerException from this read propagates to the caller.
			TaskInfo copiedTaskInfo = taskConfigWriter.loadFromText(serverInfo, source + currentGroupName + "/" + fileName);
			copiedTaskInfo.setServerInfo((ServerInfo)tempVector.elementAt(0));
			tempVector.addElement(copiedTaskInfo);
			log.info("[Task ID : " + fileName + "] Schedling information is copyed.");
			taskVectors.notify();
		}
	}
	/**
	 * 해당 task를 삭제하는 작업
	 * @param requestedServerInfo ServerInfo
	 * @param fileName String
	 * @return boolean
	 */		
	private boolean removeTask(ServerInfo requestedServerInfo, String fileName, StringBuffer errorMsg) {	
		boolean isRemoved = true;
		String errStr = "[Task ID : " + fileName + "] Can't remove scheduled task. ";
		// The in-memory entry is removed only after its task file is deleted. A running task, or a
		// file that cannot be deleted, leaves the entry in place.
		synchronized (taskVectors) {
			Vector tempVector = findTaskVector(taskVectors, requestedServerInfo);
			int index = tempVector.indexOf(TaskInfo.taskInfoFromFile(fileName), 1);
			if (index == -1) {
				log.error(errStr + "Scheduled task is not exist.");				
				errorMsg.append(errStr + "Scheduled task is not exist.");
				errorMsg.append("\r\n");
				return false;
			}
			TaskInfo deletingTaskInfo = (TaskInfo)tempVector.elementAt(index);
			
			String errorOperate = errStr;
			char authority = 'A';
			if ((requestedServerInfo.getID().equals(deletingTaskInfo.getUserName()) || (authority == 'A') || deletingTaskInfo.getUserName().equals(""))) {
				if (deletingTaskInfo.getStatus() == 'R') {
					log.error(errorOperate + "Task is runnning.");					
					errorMsg.append(errorOperate + "Task is runnning.");
					errorMsg.append("\r\n");
					return false;
				}
				if(log.isDebugEnabled())
					log.debug("[Task ID : " + fileName + "] TaskInfo Object is deleted.");
				if (!deletingTaskInfo.deleteTaskFile()) {
					log.error(errorOperate + "Can't delete scheduled task file.");					
					errorMsg.append(errorOperate + "Can't delete scheduled task file.");
					errorMsg.append("\r\n");
					return false;
				}
				tempVector.removeElementAt(index);
				log.info("[Task ID : " + fileName + "] By user's request, Task is deleted.");
			} else {
				String errorMsg2 = "[User ID : " + requestedServerInfo.getID()+ "] Can't access scheduled task. User has no authority.";
				log.error(errorMsg2);
				errorMsg.append(errorMsg2);
				errorMsg.append("\r\n");
				return false;
			}
		}
		return isRemoved;
	}
	

	/**
	 * 해당 그룹에 속한 Task를 전부 나열한다
	 * @param serverInfo ServerInfo
	 * @param taskGroup String
	 * @return ScheduledTask[]
	 * @exception SchedulerException
	 */		
	public ScheduledTask[] listTasks(ServerInfo serverInfo, String taskGroup) throws SchedulerException {
		if(taskGroup == null) throw new SchedulerException(20101000, "ERROR : groupName ID is null.");
		
		char choiceType = 'A';
		Vector resultVector = new Vector();
		Vector taskvectors = getTaskVectors();
		int count = 0;
		synchronized(taskvectors) {
			Vector innerVector = findTaskVector(taskvectors, serverInfo);
			for (int i = 1; i < innerVector.size(); i++) {
				TaskInfo taskInfo = (TaskInfo)innerVector.elementAt(i);

				if ((choiceType == 'A') || (serverInfo.getID().equals(taskInfo.getUserName())) || (taskInfo.getUserName().equals(""))) {
					if(taskInfo.getTaskGroup().equalsIgnoreCase(taskGroup)) {
						ScheduledTask task = new ScheduledTask();
						task.taskID = taskInfo.getTaskFileName();				
						task.categoryName = taskInfo.getCategoryName();
						task.reportName = taskInfo.getReportName();
						task.schedulingType = taskInfo.getType();
						task.schedulingTypeStr = taskInfo.getTypeName();
						task.nextRunTimeStr = taskInfo.getNextRunFormatted();
						task.lastRunTimeStr = taskInfo.getStatusText();
						task.status = taskInfo.getStatus();
						task.taskName = taskInfo.getTaskName();
						task.taskGroupName = taskInfo.getTaskGroup();
						resultVector.addElement(task);
						count++;
					}
				}
			}
		}

		// count is increased only next to addElement, so it equals resultVector.size() and the
		// array is filled exactly.
		ScheduledTask[] tasks = new ScheduledTask[count];
		resultVector.copyInto(tasks);
		log.info(resultVector.size() + " scheduled task(s) are returned.");
		return tasks;
	}	
	
	/**
	 * 해당 그룹에 대한 정보를 제공한다.
	 * @param serverInfo ServerInfo
	 * @param groupName String
	 * @return GroupInfo
	 * @exception SchedulerException
	 */
	public GroupInfo getGroupInfo(ServerInfo serverInfo, String groupName) throws SchedulerException {
		if (groupName == null || "".equals(groupName)) {
			String strTemp = "ERROR : GroupName : " + groupName;
			throw new SchedulerException(20101000, strTemp);
		}
		String rootPath = PropertiesManager.getTaskInfoDir() + "/" + TaskConfigWriter.toDirectoryName(serverInfo);
		File groupFile = new File(rootPath, groupName);
		
		GroupInfo result = null;
		if (groupFile.exists() && isWithinDirectory(new File(rootPath), groupFile)) {
			result = new GroupInfo();
			// For "/" the group file is the root itself, so both the group name and the parent
			// name come back as "/".
			result.setGroupName(getRelativeGroupName(serverInfo, groupFile));
			result.setParentGroupName(getRelativeGroupName(serverInfo, groupFile.getParentFile()));
		} else {
			String rootPathName = TaskConfigWriter.toDirectoryName(serverInfo);
			File dir = new File(PropertiesManager.getTaskInfoDir(), rootPathName);
			if(!(dir.exists())) {
				if(dir.mkdir())
					log.info("[Dir Name : " + rootPathName + "] New directory is created.");
			}
		}
		return result;
	}
	

	/**
	 * 해당 그룹에 대한 그룹리스트를 얻는다
	 * @param serverInfo ServerInfo
	 * @param groupName String
	 * @param includeSubDirectory boolean
	 * @return GroupInfoList
	 * @exception SchedulerException
	 */
	public GroupInfoList listGroups(ServerInfo serverInfo, String groupName, boolean includeSubDirectory) throws SchedulerException {
		if (groupName == null || "".equals(groupName)) {
			String strTemp = "ERROR : GroupName : " + groupName;
			throw new SchedulerException(20101000, strTemp);
		}
		String rootPath = PropertiesManager.getTaskInfoDir() + "/" + TaskConfigWriter.toDirectoryName(serverInfo);
		File groupFile = new File(rootPath, groupName);
		
		GroupInfoList result = null;
		GroupInfo parentGroup = null;
		// 루트 그룹이면 서버권 디렉토리가 없을 때 만들어 둔다
		if(groupName.equals("/")) {
			// Called only for its side effect: it creates the server root directory if missing, so
			// the existence check below succeeds for "/" on a new server.
			getGroupInfo(serverInfo, groupName);
		}
		if (groupFile.exists() && isWithinDirectory(new File(rootPath), groupFile)) {
			result = new GroupInfoList();
			collectGroups(serverInfo, result, parentGroup, groupFile, false);
			File[] file = groupFile.listFiles();
			for (int i = 0; i < file.length; i++) {
				collectGroups(serverInfo, result, parentGroup, file[i], includeSubDirectory);
			}
		} else {
			String strTemp = "ERROR : Category file is not exists :" + groupName;
			throw new SchedulerException(20101000, strTemp);
		}
		return result;
	}
		
	
	private void copyDirectory(ServerInfo serverInfo, File sourceDir
			, StringBuffer errorMsg, String relatedDirectoryName) {
		String rootPathNameTemp = TaskConfigWriter.toDirectoryName(serverInfo) + "Temp";
		File destDir = new File(PropertiesManager.getTaskInfoDir(), rootPathNameTemp + File.separator + relatedDirectoryName);
		File[] file = sourceDir.listFiles();
		if (file == null) {
			return;
		}
		for (int i = 0; i < file.length; i++) {
			if(file[i].isFile()) {
				File dest = new File(destDir.getAbsolutePath(), file[i].getName());
				// A failed copy is recorded and the remaining entries are still copied.
				if(!StreamUtil.copyFile(file[i], dest)) {
					errorMsg.append("[Task ID : " + file[i].getName() + "] Can't copy scheduled task.");
					errorMsg.append("\r\n");
				}
			} else {
				String subDirectoryName = relatedDirectoryName + File.separator + file[i].getName();
				File destDirGroupFile = new File(PropertiesManager.getTaskInfoDir(), rootPathNameTemp + File.separator + subDirectoryName);
				if (!destDirGroupFile.exists() && !destDirGroupFile.mkdir()) {
					log.info("[Dir Name : " + file[i].getName() + "] Failed to create the directory.");
					errorMsg.append("[Dir Name : " + file[i].getName() + "] Failed to create the directory.");
					errorMsg.append("\r\n");
				}
				//recursive
				copyDirectory(serverInfo, file[i], errorMsg, subDirectoryName);
			}
		}
	}


	/**
	 * Recreates each subdirectory under the destination and moves every file into it through
	 * moveTask, so the in-memory entries follow.
	 */
	private void copyGroupTree(ServerInfo serverInfo, File sourceGroupFile, File destGroupFile, StringBuffer errorMsg) throws SchedulerException {		
		String rootPathName = TaskConfigWriter.toDirectoryName(serverInfo);
		String[] itemList = sourceGroupFile.list();
		if(itemList==null) return;		
		File file =null;
		File destFile = null;
		for(int i = 0; i < itemList.length; i++) {
			file = new File(sourceGroupFile.getPath(), itemList[i]);
			if(file.isDirectory()){
				destFile = new File(destGroupFile, file.getName());
				if(!destFile.exists()) destFile.mkdir();				
				copyGroupTree(serverInfo, file, destFile, errorMsg);
			} else {				
				// The group name is the part of the destination path after the first occurrence of
				// the root directory name. For example, "<taskDir>/<root>/x/y" gives "/x/y".
				moveTask(serverInfo, PathNormalizer.normalize(destGroupFile.getPath().substring(destGroupFile.getPath().indexOf(rootPathName) + rootPathName.length())), file.getName(), errorMsg);				
			}
		}		
	}
	
	/**
	 * Same walk as copyGroupTree, but only .ozs files are handled, through copyTask, which gives
	 * each copy a new file name.
	 */
	private void copyTaskFiles(ServerInfo serverInfo, File sourceGroupFile, File destGroupFile, StringBuffer errorMsg) throws SchedulerException {		
		String rootPathName = TaskConfigWriter.toDirectoryName(serverInfo);
		String[] itemList = sourceGroupFile.list();
		if(itemList==null) return;
		File file =null;
		File destFile = null;
		for(int i = 0; i < itemList.length; i++) {
			file = new File(sourceGroupFile.getPath(), itemList[i]);
			if(file.isDirectory()){
				destFile = new File(destGroupFile, file.getName());
				if(!destFile.exists()) {
					if(destFile.mkdir())
						log.info("[Dir Name : " + file.getName() + "] New directory is created.");
				}
				copyTaskFiles(serverInfo, file, destFile, errorMsg);
			} else {
				String fileName = file.getName();
				String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
				if(extension.equalsIgnoreCase("ozs")) {
					copyTask(serverInfo, PathNormalizer.normalize(destGroupFile.getPath().substring(destGroupFile.getPath().indexOf(rootPathName) + rootPathName.length())), file.getName(), errorMsg);				
				}
			}
		}		
	}
	
	/**
	 * Tries "/name", then "/name(2)", "/name(3)" and so on, creating the first that does not
	 * exist. For example, if "/reports" exists, "/reports(2)" is created. A serialNo of 1 adds no
	 * suffix.
	 */
	private File createUniqueGroupDir(String rootPathName, String dirName, int serialNo) throws SchedulerException {
		String finalGroupName = dirName;
		finalGroupName = (finalGroupName.startsWith("/") ? finalGroupName : "/" + finalGroupName);
		if (serialNo > 1) {
			finalGroupName = finalGroupName + "(" + serialNo + ")";
		}
		finalGroupName = PathNormalizer.normalize(finalGroupName);
		if (StringUtil2.containsAny(illegalGroupChars, finalGroupName)) {
			throw new SchedulerException(20601001, "Group names can not contain \\, /, :, *, ?, “, <, >, |  characters.");
		}		
		File rootGroupFile = new File(PropertiesManager.getTaskInfoDir() + "/" + rootPathName, finalGroupName);
		if (!isWithinDirectory(new File(PropertiesManager.getTaskInfoDir() + "/" + rootPathName), rootGroupFile)) {
			throw new SchedulerException(20601001, "Invalid group name.");
		}
		
		if (rootGroupFile.exists()) {
			rootGroupFile = createUniqueGroupDir(rootPathName, dirName, ++serialNo);
		} else {
			if (rootGroupFile.mkdirs()) {
				log.info("[Dir Name : " + finalGroupName + "] New directory is created.");
			} else {
				throw new SchedulerException(20601001, "Failed to create the directory.");
			}
		}
		return rootGroupFile;
	}


	/**
	 * 해당 그룹의 이름을 수정하는 작업을 수행한다
	 * @param previousGroupName previous GroupName
	 * @param currentGroupName  current GroupName
	 */	
	public void renameGroup(ServerInfo serverInfo, String previousGroupName, String currentGroupName) throws SchedulerException {
		if (previousGroupName.equalsIgnoreCase(currentGroupName)) {
			throw new SchedulerException(20101000, previousGroupName + " group to change the location to the same place.");
		}
		StringBuffer errorMsg = new StringBuffer();
		String rootPathName = TaskConfigWriter.toDirectoryName(serverInfo);
		
		synchronized(lock) {			
			File previousGroupFile = new File(PropertiesManager.getTaskInfoDir() + "/" + rootPathName, previousGroupName);
			
			if (!previousGroupFile.exists()) {				
				throw new SchedulerException(20101003, "There is no source directory.");
			}
			String postfix = System.currentTimeMillis()+"";
			File destDirGroupFile = new File(PropertiesManager.getTaskInfoDir(), rootPathName + "Temp" + File.separator + postfix + File.separator + previousGroupName);
			File groupRoot = new File(PropertiesManager.getTaskInfoDir() + "/" + rootPathName);
			// The old group must lie inside the server root without being the root itself, and the
			// temporary target must stay inside its timestamped temporary directory.
			if (!isWithinDirectory(groupRoot, previousGroupFile) || isWithinDirectory(previousGroupFile, groupRoot)
					|| !isWithinDirectory(new File(PropertiesManager.getTaskInfoDir(), rootPathName + "Temp" + File.separator + postfix), destDirGroupFile)) {
				throw new SchedulerException(20101000, "Invalid group name.");
			}
			destDirGroupFile.mkdirs();

			copyDirectory(serverInfo, previousGroupFile, errorMsg, postfix + File.separator + previousGroupName);

			File currentRootGroupFile = createUniqueGroupDir(rootPathName, currentGroupName, 1);

			copyTaskFiles(serverInfo, destDirGroupFile, currentRootGroupFile, errorMsg);
			
			// For a top-level group such as "/a", two steps up go from "<root>Temp/<millis>/a" to
			// "<root>Temp". The contents of that directory are deleted, and then the directory
			// itself.
			destDirGroupFile = destDirGroupFile.getParentFile();
			destDirGroupFile = destDirGroupFile.getParentFile();

			deleteRecursively(destDirGroupFile.getAbsolutePath());

			destDirGroupFile.delete();
			lock.notify();
		}
		if(errorMsg.toString().length() >1) {
			throw new SchedulerException(20101000, errorMsg.toString());
		}
	}
	

	private void deleteRecursively(String parent){
		// If the directory is missing, listFiles returns null, and the resulting exception is
		// caught below.
		File[] files = new File(parent).listFiles();
		try{
			if(files.length > 0){
				for(int i = 0 ; i < files.length; i++){
					if(files[i].isFile()){
						files[i].delete();
					} else {
						deleteRecursively(files[i].getPath());
					}
					// Each directory is emptied by the recursive call before its own delete,
					// because a non-empty directory cannot be deleted.
					files[i].delete();
				}
			}
			// All files and directories removed
		} catch (Exception e){
			System.err.println(System.err);
		}
	}
	
	/**
	 * Only directories become GroupInfo entries, and plain files are skipped. The parent name is
	 * worked out from the path, not from the parent argument.
	 */
	private void collectGroups(ServerInfo serverInfo, GroupInfoList groupList, GroupInfo parent, File file, boolean includeSubDirectory) {
		if (file.isDirectory()) {
			GroupInfo group = new GroupInfo();
			group.setGroupName(getRelativeGroupName(serverInfo, file));
			group.setParentGroupName(getRelativeGroupName(serverInfo, file.getParentFile()));
			groupList.add(group);
			if (includeSubDirectory) {
				File[] list = file.listFiles();
				for (int i = 0; i < list.length; i++)
					collectGroups(serverInfo, groupList, group, list[i], includeSubDirectory);
			}
		}
		return;
	}
	/**
	 * Compares canonical paths, which resolves ".." and links. The added separator makes "/base2"
	 * fail a check against "/base", while "/base" itself passes.
	 */
	private static boolean isWithinDirectory(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	private final void closeQuietly(OutputStream out) {
		try { if (out != null) out.close(); }
		catch( IOException e ) {}
	}
	/**
	 * Matches a server by equals on element 0. An unknown server gets a new vector holding only
	 * that ServerInfo, so callers never receive null. Callers hold the taskVectors monitor while
	 * this runs.
	 */
	private final Vector findTaskVector(Vector totalVector, ServerInfo serverInfo) {
		Vector tvector;
		for(int i = 0; i < totalVector.size(); i++){
			tvector = (Vector)totalVector.elementAt(i);
			if(serverInfo.equals(tvector.elementAt(0))){
				return tvector;
			}
		}
		serverInfo.setDirName(TaskConfigWriter.toDirectoryName(serverInfo));
		tvector = new Vector();
		tvector.addElement(serverInfo);
		totalVector.addElement(tvector);
		return tvector;
	}
	
	/**
	 * Deletes depth-first. Each file that is deleted also has its task entry removed by file name.
	 * The final delete fails, and false is returned, if anything in the directory could not be
	 * removed. A missing path returns false at once.
	 */
	private boolean deleteDirectory(File path, ServerInfo serverInfo, StringBuffer errorMsg) {
		if(!path.exists()) {
			return false;
		}		 
		File file[] = path.listFiles();
		for (int i = 0; i < file.length; i++) {
			if(file[i].isDirectory()) {
				 deleteDirectory(file[i], serverInfo, errorMsg);
			}else {
				if(file[i].delete()){
					removeTask(serverInfo, file[i].getName(), errorMsg);
				}
			}
		}
		return path.delete();
	}
	
	
	
	/**
	 * For example, base "/d/R" (length 4) and file "/d/R/x/y" give "x/y". A path no longer than
	 * the base plus one character, or a relative part equal to the root directory name, gives "/".
	 */
	public final String getRelativeGroupName(ServerInfo serverInfo, File file) {
		String baseTopName = TaskConfigWriter.toDirectoryName(serverInfo);
		String baseDirectoryName = new File(PropertiesManager.getTaskInfoDir(), baseTopName).getAbsolutePath();
		if(baseDirectoryName == null) {
			return "/";
		}
		baseDirectoryName =  PathNormalizer.normalize(baseDirectoryName);
		String fullPathString = PathNormalizer.normalize(file.getAbsolutePath());
		if(baseDirectoryName.length() + 1 >= fullPathString.length()) {
			return "/";
		}
		String relativePath = fullPathString.substring(baseDirectoryName.length() + 1);
		String groupName = "";
		if(relativePath == null || "".equals(relativePath))
			groupName = "/";
		else
			groupName = PathNormalizer.normalize(relativePath);
		if(groupName.equalsIgnoreCase(baseTopName))
			groupName = "/";
		return groupName;
	}	
	
}
