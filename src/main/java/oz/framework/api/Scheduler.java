/*
 * Client-side facade that forwards scheduler work (creating, editing, pausing and querying tasks,
 * exports, prints, holiday calendars and configuration) to an OutterAPI, and file downloads to a
 * PublishAPI, both built for the same server. Instances come either from an explicit host and port
 * or from a static pool shared by every instance, which addScheduler fills and nextScheduler draws
 * from. Most methods only delegate, and exceptions from the remote APIs reach the caller
 * unchanged, except in nextScheduler, which swallows them.
 */
package oz.framework.api;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import oz.framework.scheduler.SchedulerException2;
import oz.framework.scheduler.SchedulerInfo;
import oz.framework.scheduler.SchedulerList;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.cp.client.OutterAPI;
import oz.scheduler.cp.client.PublishAPI;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;
import oz.util.SortProperties;

public class Scheduler {
	/**
	 * Static, so one list is shared by every Scheduler in the JVM; addScheduler writes to it and
	 * nextScheduler reads from it.
	 */
	private static final SchedulerList pool = new SchedulerList(new ArrayList());
	private OutterAPI scheduler;
	private PublishAPI publish;

	/**
	 * Always registers the entry with an empty string as its first value; only host and port come
	 * from the caller.
	 */
	public static void addScheduler(String host, int port) {
		pool.addSchedulerEntry("", host, port);
	}

	/**
	 * Wraps whatever entry the shared pool hands out next in a new Scheduler. If the pool throws
	 * SchedulerException2 the error is dropped and null is returned, so callers must check for
	 * null.
	 */
	public static Scheduler nextScheduler() {
		try {
			SchedulerInfo info = pool.nextScheduler();
			return new Scheduler(info);
		} catch (SchedulerException2 e) {
		}
		return null;
	}

	/**
	 * A SchedulerException from either API constructor aborts creation.
	 */
	public Scheduler(String host, int port) throws SchedulerException {
		this.scheduler = new OutterAPI(host, port);
		this.publish = new PublishAPI(host, port);
	}

	/**
	 * Called only from nextScheduler, so pool-backed instances are built from a SchedulerInfo
	 * rather than a host and port.
	 */
	private Scheduler(SchedulerInfo schedulerInfo) {
		this.scheduler = new OutterAPI(schedulerInfo);
		this.publish = new PublishAPI(schedulerInfo);
	}

	public void stop(ServerInfo serverInfo, boolean WAIT) throws SchedulerException {
		scheduler.stopScheduler(serverInfo, WAIT);
	}

	public void removeTask(ServerInfo serverInfo, String taskId) throws SchedulerException {
		scheduler.removeTaskInfo(serverInfo, taskId);
	}

	/**
	 * The argument order changes here: taskId goes last to getTaskResultList, after the date
	 * range.
	 */
	public TaskResult[] getTaskResult(ServerInfo serverInfo, String taskId, String fromDate, String toDate)
			throws SchedulerException {
		return scheduler.getTaskResultList(serverInfo, fromDate, toDate, taskId);
	}

	/**
	 * Reads the content named by localFile from the server through PublishAPI and writes it to a
	 * local file at the path remoteFile, overwriting any existing file. It returns that File;
	 * errors are printed and then rethrown.
	 */
	public File getFile(ServerInfo serverInfo, String localFile, String remoteFile) throws SchedulerException,
			IOException {
		BufferedOutputStream bos = null;
		try {
			File f = new File(remoteFile);
			// The file is opened before the remote read, so if publish.getFile throws, an empty
			// file is left at remoteFile.
			bos = new BufferedOutputStream(new FileOutputStream(f));

			bos.write(publish.getFile(serverInfo, localFile));
			bos.flush();
			bos.close();
			return f;
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closes the stream on every path, including when the remote read or the write throws;
			// any exception from this close is discarded.
			try {
				if (bos != null)
					bos.close();
			} catch (Exception ex) {
			}
		}
	}

	public SortProperties getConfiguration(ServerInfo serverInfo) throws SchedulerException {
		return scheduler.getSchedulerConfig(serverInfo);
	}

	public String createTask(ServerInfo serverInfo, SortProperties taskInfo, SortProperties dataInfo)
			throws SchedulerException {
		return scheduler.setTaskInfo(serverInfo, taskInfo, dataInfo);
	}

	public SortProperties[] getTaskProperties(ServerInfo serverInfo, String taskId) throws SchedulerException {
		return scheduler.getTaskInfo(serverInfo, taskId);
	}

	/**
	 * Rejects a null or empty taskId before touching taskInfo. It then marks the caller's taskInfo
	 * as an edit by setting cfg.type to edit and cfg.task_id to the id, and sends it through the
	 * same setTaskInfo call that createTask uses. The caller's properties object keeps both keys
	 * afterwards.
	 */
	public String modifyTask(ServerInfo serverInfo, String taskId, SortProperties taskInfo, SortProperties dataInfo)
			throws SchedulerException {
		if (taskId == null || "".equals(taskId))
			throw new SchedulerException("Can't modify scheduled task. taskid is not value or null.");
		taskInfo.setProperty("cfg.type", "edit");
		taskInfo.setProperty("cfg.task_id", taskId);
		return scheduler.setTaskInfo(serverInfo, taskInfo, dataInfo);
	}

	public boolean makePDFByPooling(ServerInfo serverInfo, SortProperties mainData, SortProperties subData)
			throws SchedulerException {
		return scheduler.makePDFByPooling(serverInfo, mainData, subData);
	}

	public boolean makePDF(ServerInfo serverInfo, SortProperties mainData, SortProperties subData)
			throws SchedulerException {
		return scheduler.makePDF(serverInfo, mainData, subData);
	}

	public boolean export(ServerInfo serverInfo, SortProperties mainData, SortProperties subData)
			throws SchedulerException {
		return scheduler.export(serverInfo, mainData, subData);
	}

	public DirectExportResult directExport(ServerInfo serverInfo, SortProperties mainData, SortProperties subData)
			throws SchedulerException {
		return scheduler.directExport(serverInfo, mainData, subData);
	}

	public DirectExportResult directExportResult(ServerInfo serverInfo, SortProperties mainData, SortProperties subData) {
		return scheduler.directExportResult(serverInfo, mainData, subData);
	}

	public DirectPrintResult directPrint(ServerInfo serverInfo, SortProperties mainData, SortProperties subData)
			throws SchedulerException {
		return scheduler.directPrint(serverInfo, mainData, subData);
	}

	public boolean print(ServerInfo serverInfo, SortProperties mainData, SortProperties subData)
			throws SchedulerException {
		return scheduler.print(serverInfo, mainData, subData);
	}

	/**
	 * Returns true whenever setTaskResume returns; a failure reaches the caller only as a
	 * SchedulerException.
	 */
	public boolean taskResume(ServerInfo serverInfo, String taskList) throws SchedulerException {
		scheduler.setTaskResume(serverInfo, taskList);
		return true;
	}

	/**
	 * Same contract as taskResume: true on return, exception on failure.
	 */
	public boolean taskPause(ServerInfo serverInfo, String taskList) throws SchedulerException {
		scheduler.setTaskPause(serverInfo, taskList);
		return true;
	}

	public ScheduledTask[] getTask(ServerInfo serverInfo) throws SchedulerException {
		return scheduler.getTaskInfoList(serverInfo);
	}

	public void modifyConfiguration(ServerInfo serverInfo, SortProperties config) throws SchedulerException {
		scheduler.setSchedulerConfig(serverInfo, config);
	}

	public boolean ping() {
		return scheduler.ping();
	}

	public OZMap getTaskHolidayInfoList() throws SchedulerException {
		return scheduler.getTaskHolidayInfoList();
	}

	public OZMap getTaskHolidayGroupInfoList() throws SchedulerException {
		return scheduler.getTaskHolidayGroupInfoList();
	}

	public boolean addTaskHolidayInfo(TaskHolidayInfo holiday) throws SchedulerException {
		return scheduler.addTaskHoliday(holiday);
	}

	public boolean modifyTaskHolidayInfo(String key, TaskHolidayInfo holiday) throws SchedulerException {
		return scheduler.modifyTaskHoliday(key, holiday);
	}

	/**
	 * Wraps the single key in a one-element array and uses the same deleteTaskHoliday call as the
	 * array overload.
	 */
	public boolean deleteTaskHolidayInfo(String key) throws SchedulerException {
		return scheduler.deleteTaskHoliday(new String[] { key });
	}

	public boolean deleteTaskHolidayInfo(String[] key) throws SchedulerException {
		return scheduler.deleteTaskHoliday(key);
	}

	public boolean addTaskHolidayGroupInfo(TaskHolidayGroupInfo holidayGroup) throws SchedulerException {
		return scheduler.addTaskHolidayGroup(holidayGroup);
	}

	public boolean modifyTaskHolidayGroupInfo(String key, TaskHolidayGroupInfo holidayGroup) throws SchedulerException {
		return scheduler.modifyTaskHolidayGroup(key, holidayGroup);
	}

	public boolean deleteTaskHolidayGroupInfo(String key) throws SchedulerException {
		return scheduler.deleteTaskHolidayGroup(key);
	}

	public void saveTaskHoliday() throws SchedulerException {
		scheduler.saveTaskHoliday();
	}

	public String[] getOZSList(String folder) {
		return scheduler.getOZSList(folder);
	}

	public void ozsVerConv(String ozssrc, String ozstar) throws SchedulerException {
		scheduler.ozsVerConv(ozssrc, ozstar);
	}

	public Hashtable directExportByteArray(ServerInfo serverInfo, SortProperties mainData, SortProperties subData)
			throws SchedulerException {
		return scheduler.directExportByteArray(serverInfo, mainData, subData);
	}

	public int getTaskWaitTime(ServerInfo serverInfo, String taskId) throws SchedulerException {
		return scheduler.getTaskWaitTime(serverInfo, taskId);
	}

	public int getTaskWaitCount() throws SchedulerException {
		return scheduler.getTaskWaitCount();
	}
}
