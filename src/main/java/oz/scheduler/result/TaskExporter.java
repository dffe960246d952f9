package oz.scheduler.result;

import com.ralreto.log4oz.OZCategory;
import com.ralreto.log4oz.OZLog;
import com.ralreto.util.OZStreamUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.ThrottleGate;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.ude.OZSchedulerUDEException;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecute;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteEx;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteOZLog;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.scheduler.udl.impl.OZRequestTargetImpl;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;

public class TaskExporter implements OZUDEPostTarget, OZEndTarget, OZExecuteTarget {
	/**
	 * Class-wide logger for task export messages, also handed to the user-defined hooks, either
	 * directly or through its category.
	 */
	static OZLog log;
	/**
	 * Receives the tab-separated REQ, EXE and END lines built by memoryLogLine, only when
	 * LogConfigurator2.pointFlags enables them.
	 */
	private static OZLog monitorLog;
	/**
	 * The task being run. It is set by the constructor or by exportPdf, and exportDirect clears it
	 * after a non-mode-6 export, so task-based getters cannot be used on the instance after that.
	 */
	oz.scheduler.task.TaskInfo task;
	/**
	 * Report entries for the current run. Each parameter writer replaces them, and they stay null
	 * until one of those writers has run.
	 */
	private java.util.Vector exportFiles = null;
	/**
	 * Normalized task name recorded when the viewer is started. The END monitor lines use it, so
	 * it is null if the viewer never started.
	 */
	private String taskPath;

	static {
		// Both loggers are created once, when the class loads, and are shared by every exporter
		// instance.
		log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".TaskExport");
		monitorLog = OZLogManager.getLogger("scheduler_monitor");
	}

	/**
	 * Renames the calling thread, not a new one, and the name stays on that thread after the task
	 * has finished.
	 */
	public TaskExporter(oz.scheduler.task.TaskInfo task) {
		this.task = task;
		Thread.currentThread().setName("Task : " + task.getTaskFileName());
	}

	public TaskExporter() {
	}

	public void setThreadLabel(String newParam) {
		Thread.currentThread().setName("Task : " + newParam);
	}

	/**
	 * Collects every line the viewer prints, with no line breaks between them. Later checks search
	 * this text for "oz app error". This class only appends to it, so output from earlier runs and
	 * retries stays in it.
	 */
	private StringBuffer viewerOutput = new StringBuffer();

	/**
	 * Set by each viewer run. When true, the export checks delete partial output and move on to
	 * the retry or failure logic.
	 */
	private boolean timedOut = false;
	/**
	 * Becomes false when the concurrency gate cannot be acquired within the task's wait time. The
	 * export path then skips entry checks and hooks, and exportViaViewer releases the gate only
	 * while this is true.
	 */
	private boolean accepted = true;

	/**
	 * Task mode 6 goes to exportWithAViewer, which rethrows every failure. Any other mode goes to
	 * exportWithViewer, which rethrows only when viewError is set. Only the second branch drops
	 * the byte map and the task afterwards.
	 */
	public DirectExportResult exportDirect(boolean viewError) throws SchedulerException {
		if (task.getMode() == 6) {
			return exportWithAViewer();
		} else {
			DirectExportResult result = exportWithViewer(viewError);
			if (exportedBytes != null)
				exportedBytes.clear();
			exportedBytes = null;
			task = null;
			return result;
		}
	}

	/**
	 * Set only by exportForBytes. It is one of the ways isAppletByteMode can become true.
	 */
	boolean appletMode = false;

	/**
	 * Runs the export the same way exportDirect does, then returns the produced bytes keyed by
	 * file name. In byte mode these come from the in-memory map; otherwise they are read back from
	 * the repository folders.
	 */
	public Hashtable exportForBytes(boolean viewError) throws SchedulerException {
		appletMode = true;

		Hashtable bytes = null;
		if (task.getMode() == 6) {
			exportWithAViewer();
		} else {
			exportWithViewer(viewError);
		}
		bytes = null;

		// isAppletByteMode reads task, so it has to be evaluated before task is cleared on the
		// other branch. readExportedBytes does not need the task.
		if (isAppletByteMode()) {
			bytes = exportedBytes;
		} else {
			task = null;
			bytes = readExportedBytes();
		}
		return bytes;
	}

	/**
	 * Names of files that were moved into the repository, stored as both key and value by
	 * moveFilesToRepository and tryMoveFile. readExportedBytes returns only files whose names
	 * appear here.
	 */
	private Hashtable savedFiles = new Hashtable();

	/**
	 * For each non-"export" entry, lists the entry's repository folder (the parent of
	 * file/exportName) and reads every file there whose name was recorded in savedFiles. A missing
	 * file is skipped, and when entries share a folder a name may be put again with the same
	 * content.
	 */
	public Hashtable readExportedBytes() {
		Hashtable resultFiles = new Hashtable();
		for (int i = 0; i < exportFiles.size(); i++) {
			oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			if (!"export".equalsIgnoreCase(outFile.getFormat())) {
				File expFile = new File(outFile.file, outFile.exportName);
				File[] expFiles = expFile.getParentFile().listFiles();
				FileInputStream exportStream = null;
				File orgFile = null;
				for (int j = 0; j < expFiles.length; j++) {
					if (savedFiles.containsKey(expFiles[j].getName())) {
						orgFile = new File(outFile.file, expFiles[j].getName());
						if (orgFile.exists()) {
							try {
								exportStream = new FileInputStream(orgFile);
								byte[] expBytes = OZStreamUtil.getBytes(exportStream);
								resultFiles.put(expFiles[j].getName(), expBytes);

							} catch (FileNotFoundException ex4) {
							} finally {
								if (exportStream != null) {
									try {
										exportStream.close();
									} catch (IOException ex6) {
									}
									exportStream = null;
								}
							}
						}
						orgFile = null;
					}
				}
				expFiles = null;
				expFile = null;
			}
		}
		return resultFiles;
	}

	/**
	 * True only when the viewer type is "Applet", failure notification is off, and either
	 * exportForBytes set appletMode or the task has a hook instance. Example: an "Applet" viewer,
	 * no failure notification, no hook, called from exportDirect gives false, so outputs are
	 * checked on disk.
	 */
	private boolean isAppletByteMode() {
		boolean pm = task.isNotifyOnFailure();
		boolean thinclient_check = PropertiesManager.getViewerType().equalsIgnoreCase("Applet") ? true : false;
		boolean isUDE = task.getUdeInstance() == null ? false : true;

		// applet and udl mode(success, failure)
		if (!pm && thinclient_check && appletMode) {
			return true;
		} else if (!pm && thinclient_check && isUDE) {
			return true;
		}
		return false;
	}




	public DirectExportResult exportWithViewer(boolean viewError) throws SchedulerException {
		// Start time for both result.executeTime, in seconds, and the executeTime field, in
		// milliseconds.
		long mGroupTimer = System.currentTimeMillis();
		long mTaskJobTime = 0L;
		DirectExportResult result = new DirectExportResult();
		boolean userAppletMode = false;
		boolean exportSuccess = false;
		// Evaluated once before the run. It decides whether outputs are looked up in exportedBytes
		// or on disk, for both check passes.
		userAppletMode = isAppletByteMode();

		try {
			String thinClientType = PropertiesManager.getViewerType();
			// This exception is caught by the outer handler below, so the caller gets a failed
			// result unless viewError asks for it to be rethrown.
			if (thinClientType.equalsIgnoreCase("NONE")) {
				errorMsg = "It's not supported when ViewType is NONE.";
				throw new SchedulerException(errorMsg);
			}
			boolean isSuccess = false;
			try {
				boolean bRetrySucesss = false;
				// Fills exportFiles, creates the temporary folders, writes the parameter file and
				// runs the viewer, including its own retry loop based on getRetryInterval.
				writeViewerParams();
				for (int i = 0; i < exportFiles.size(); i++) {
					oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
					// "export" entries get no temporary folder, so they are passed over in every
					// check.
					if (!"export".equalsIgnoreCase(outFile.getFormat())) {
						File expFile = new File(outFile.outputFile, outFile.exportName);
						// After a timeout, any partial file for each entry is deleted here, and
						// the timeout branches below decide whether to rerun.
						if (timedOut) {
							if (expFile.exists()) {
								expFile.delete();
							}
						} else if (!accepted) {
							continue;
						} else {
							if (userAppletMode) {
								// exportedBytes keys are output paths. The lookup tries the native
								// separator first, then forward slashes, and finally a base-name
								// match in matchesSavedFile.
								String fileName = outFile.outputFile + File.separator + outFile.fileName;
								exportSuccess = exportedBytes.containsKey(fileName);
								if (!exportSuccess) {
									String f1 = oz.util.StringUtil2.replaceAllLiteral(fileName, "\\", "/");
									exportSuccess = exportedBytes.containsKey(f1);
								}
								if (!exportSuccess) {
									exportSuccess = matchesSavedFile(outFile);
								}
								// A map with fewer than two keys is taken as holding only the
								// "errorMsg" text. Then either an app error in that text or any
								// task-level retry setting fails the export at once. Otherwise the
								// viewer is rerun unless the entry is save-one-file.
								if (exportedBytes.size() < 2 && !exportSuccess) {
									String msg = (String) exportedBytes.get("errorMsg");
									if (msg.indexOf("oz app error") >= 0 || task.getRetryCount() != 0
											|| task.getRetryInterval() != 0) {
										throw new oz.framework.cp.OZCPException(
												"[" + outFile.exportName + "] is not exported properly :" + msg);
									}

									// saveOneFileByChild maps the entry's note to "true" for the
									// save-one-file options named in the log. For those entries a
									// missing per-entry file is accepted and the loop goes on.
									String note = (String) ((oz.scheduler.task.ReportConfig2) task).saveOneFileByChild
											.get(outFile.getNote());
									if (note != null && "true".equalsIgnoreCase(note)) {
										log.debug("export option is [export.saveonefile] or [ozd.saveall].");
									} else {
										log.debug("Retry direct export.");
										// Rebuilds the parameters and reruns the viewer. The break
										// skips the remaining entries because the second pass
										// below rechecks all of them.
										writeViewerParams();
										bRetrySucesss = true;
										break;
									}
								}
							} else {
								// Disk mode: the exact file counts first. Otherwise
								// hasExportedFile accepts any file with the entry's format
								// extension anywhere under the temporary folder.
								exportSuccess = true;
								if (!expFile.exists()) {
									exportSuccess = hasExportedFile(outFile);
									if (!exportSuccess) {
										String msg = viewerOutput.toString();

										if (msg.indexOf("oz app error") >= 0) {
											errorMsg = "[" + outFile.exportName + "] is not exported properly :" + msg;
											throw new oz.framework.cp.OZCPException(errorMsg);
										} else if (task.getRetryCount() != 0 || task.getRetryInterval() != 0) {
											errorMsg = "[" + outFile.exportName + "] is not exported properly :" + msg;
											throw new oz.framework.cp.OZCPException(errorMsg);
										}

										String note = (String) ((oz.scheduler.task.ReportConfig2) task).saveOneFileByChild
												.get(outFile.getNote());
										if (note != null && "true".equalsIgnoreCase(note)) {
											log.debug("export option is [export.saveonefile] or [ozd.saveall].");
										} else {
											log.debug("Retry direct export.");
											writeViewerParams();
											bRetrySucesss = true;
											break;
										}
									}
								} else {
									// The file exists, but an app error in the viewer output still
									// fails the whole export.
									String msg = viewerOutput.toString();
									if (msg.indexOf("oz app error") >= 0) {
										errorMsg = "Making Export files was successful. but the error occurred : "
												+ msg;
										throw new SchedulerException(errorMsg);
									}
								}
							}
						}
					}
				}

				// A timeout on a task with no retry settings gets one rerun, but only if the
				// global task-retry setting is on. Clearing timedOut first keeps the second pass
				// from wiping the new output. Either way, control goes on to the second pass.
				if (timedOut && task.getRetryCount() == 0 && task.getRetryInterval() == 0) {
					if (PropertiesManager.getTaskRetry()) {
						log.debug("Viewer direct export time out. Retry export");
						timedOut = false;
						writeViewerParams();
					}
					bRetrySucesss = true;
				}

				// A timeout on a task with retry settings goes straight to the second pass. With
				// timedOut still true, that pass empties the folders and fails.
				if (timedOut && (task.getRetryCount() != 0 || task.getRetryInterval() != 0)) {
					bRetrySucesss = true;
				}

				if (bRetrySucesss) {
					// Second pass after any rerun. There are no more reruns, so any entry still
					// missing, other than save-one-file entries, throws.
					for (int i = 0; i < exportFiles.size(); i++) {
						oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles
								.elementAt(i);
						if (!"export".equalsIgnoreCase(outFile.getFormat())) {
							File expFile = new File(outFile.outputFile, outFile.exportName);
							if (timedOut) {
								// deleteFilesOnly keeps the folder tree but removes its files, so
								// after a timeout each non-exempt entry fails the check below.
								deleteFilesOnly(outFile.outputFile);
							}

							if (userAppletMode) {

								String fileName = outFile.outputFile + File.separator + outFile.fileName;
								exportSuccess = exportedBytes.containsKey(fileName);
								if (!exportSuccess) {
									String f1 = oz.util.StringUtil2.replaceAllLiteral(fileName, "\\", "/");
									exportSuccess = exportedBytes.containsKey(f1);
								}
								if (!exportSuccess) {
									exportSuccess = matchesSavedFile(outFile);
								}

								// In the second pass a near-empty map fails only on an app error
								// or when task retry settings are present. There is no
								// exportSuccess condition here, so otherwise the entry passes.
								if (exportedBytes.size() < 2) {
									String msg = (String) exportedBytes.get("errorMsg");
									if (msg.indexOf("oz app error") >= 0 || task.getRetryCount() != 0
											|| task.getRetryInterval() != 0) {
										throw new oz.framework.cp.OZCPException(
												"[" + outFile.exportName + "] is not exported properly :" + msg);
									}

									String note = (String) ((oz.scheduler.task.ReportConfig2) task).saveOneFileByChild
											.get(outFile.getNote());
									if (note != null && "true".equalsIgnoreCase(note)) {
										log.debug("export option is [export.saveonefile] or [ozd.saveall].");
									}
								}
							} else if (!expFile.exists()) {
								exportSuccess = hasExportedFile(outFile);

								if (!exportSuccess) {
									String note = (String) ((oz.scheduler.task.ReportConfig2) task).saveOneFileByChild
											.get(outFile.getNote());
									if (note != null && "true".equalsIgnoreCase(note)) {
										log.debug("export option is [exort.saveonefile] or [ozd.saveall].");
										continue;
									} else {
										errorMsg = "[" + outFile.exportName + "] is not exported properly";
										String timeoutMessage = viewerOutput.toString();
										if (timedOut) {
											// The timeout note is added only when the viewer
											// printed nothing. Otherwise the thrown message
											// carries only the entry name.
											if (oz.util.StringUtil2.isNullOrEmpty(timeoutMessage)) {
												errorMsg += " : Viewer direct export time out.";
											}
										}

										throw new oz.framework.cp.OZCPException(errorMsg);

									}
								}
							}

						}
					}
				}

				// Normalizes the byte map for callers. The "errorMsg" entry and any marker keys
				// ending in "dont.touch.this.file" are dropped, and each remaining key is replaced
				// by its text after the last backslash. Example: "C:\tmp\pdf_t1\a.pdf" becomes
				// "a.pdf", while a key with only forward slashes stays the same.
				if (exportedBytes != null) {
					exportedBytes.remove("errorMsg");
					java.util.Enumeration enum1 = exportedBytes.keys();
					while (enum1.hasMoreElements()) {
						String key1 = (String) enum1.nextElement();
						if (key1.endsWith("dont.touch.this.file")) {
							exportedBytes.remove(key1);
							continue;
						}

						byte[] value1 = (byte[]) exportedBytes.get(key1);
						exportedBytes.remove(key1);
						String newKey = key1.substring(key1.lastIndexOf("\\") + 1);
						exportedBytes.put(newKey, value1);
					}
				} else {
					// Outside byte mode the map is created empty, so later code sees a map and not
					// null.
					exportedBytes = new java.util.Hashtable();
				}

				// Hooks run only when the gate was acquired. When it was not, isSuccess stays
				// false and no exception is raised; the result's message is set at the end of the
				// method.
				if (accepted) {

					// The hook type is chosen by interface. The Ex and OZLog variants also receive
					// the viewer output as "logTrace". The hook's return value becomes the task's
					// success flag, and a task without a hook counts as successful.
					if (task.getUdeInstance() != null) {
						if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
							task.getExtraProperties().put("logTrace", viewerOutput.toString());
							isSuccess = ((OZSchedulerUserDefinedPostTaskExecuteEx) task.getUdeInstance())
									.postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this,
											((OZCategory) log).getCategory());

						} else if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecute) {
							isSuccess = ((OZSchedulerUserDefinedPostTaskExecute) task.getUdeInstance())
									.postTaskExecute(task.getUdeProperties(), task.getExtraProperties(), this,
											((OZCategory) log).getCategory());
						} else {
							// OZSchedulerUserDefinedPostTaskExecuteOZLog
							task.getExtraProperties().put("logTrace", viewerOutput.toString());
							isSuccess = ((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.getUdeInstance())
									.postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this,
											log);
						}
					} else {
						isSuccess = true;
					}
				}

				if (accepted) {
					log.info("Making Export files was successful.");
				}

			} catch (oz.framework.cp.OZCPException e) {
				// Every failure in the run is turned into a SchedulerException with errorMsg set,
				// so the outer handler fills the failed result from that one field.
				errorMsg = "Fail to create export files. :\n" + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} catch (IOException e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} catch (oz.scheduler.ude.OZSchedulerUDEException e) {
				errorMsg = "UDE Error : " + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} catch (Exception e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} finally {
				// Runs on success and on failure, but removeParamFile keeps the file after a
				// failure unless its setting is 1.
				removeParamFile(isSuccess, task);
			}

			String exportList = "";
			try {
				/* move file from work folder to permanent loaction */
				if (task.isNotifyOnSuccess() || !userAppletMode) {

					exportList = moveFilesToRepository();

				}
			} catch (Exception e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} finally {
				cleanTempDirs(task.getTaskFileName());
			}
			result.isSuccessful = isSuccess;
			// Drops the trailing "|" that moveFilesToRepository adds after each path. Example:
			// "a.pdf|b.pdf|" becomes "a.pdf|b.pdf".
			result.exportFileList = exportList.length() > 0 ? exportList.substring(0, exportList.length() - 1) : "";
			long mTaskJobTimeStop = System.currentTimeMillis();
			result.setCompletedTimeConvert(mTaskJobTimeStop);
			// Whole seconds by integer division. Example: 2500 ms gives "2".
			result.executeTime = (mTaskJobTimeStop - mGroupTimer) / 1000 + "";
		} catch (SchedulerException e) {
			successFlag = "false";
			result.isSuccessful = false;
			result.exportFileList = "";
			long mTaskJobTimeStop = System.currentTimeMillis();
			result.setCompletedTimeConvert(mTaskJobTimeStop);
			result.executeTime = (mTaskJobTimeStop - mGroupTimer) / 1000 + "";

			result.errorMessage = errorMsg;
			notifyFailure(e);
			if (exportFiles != null) {
				cleanTempDirs(task.getTaskFileName());
			}
			if (viewError) {
				throw e;
			} else {
				log.error("Exception occured during fetching", e);
			}
		} finally {

			// pointFlags works as bits: 1 enables REQ lines, 2 enables EXE lines and 4 enables END
			// lines. So the values 4, 5, 6 and 7 are exactly the ones that include END.
			if (oz.scheduler.main.LogConfigurator2.pointFlags == 4
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 5
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 6
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 7) {
				String log = memoryLogLine(taskPath, "END", getConcurrentCount(), getWaitQueueCount());
				monitorLog.info(log);
				log = null;
			}

			// Publishes this instance as the trace target with END state and the total time in
			// milliseconds, whatever the outcome.
			this.markType = "END";
			executeTime = System.currentTimeMillis() - mGroupTimer;
			PropertiesManager.setTraceUDL(this);
		}
		// Reached only when no exception was rethrown. It still reads task, so task must not be
		// null here.
		result.taskID = task.getTaskFileName();
		result.formName = task.getFormCategory() + "/" + task.getFormName();
		result.pageCount = pageCount;
		result.formCategoryName = task.getFormCategory();
		result.taskName = task.getTaskName();
		result.taskGroupName = task.getTaskGroupName();
		// On a gate timeout this message replaces any other, and isSuccessful stays false.
		if (!accepted) {
			result.errorMessage = "The task is terminated beyond the concurrent access time limit.";
		}
		return result;
	}

	/**
	 * Builds the text stored under "errorMsgForMail" for the failure hook. A daemon server is
	 * shown by IP and port, any other server by URL, followed by the task ID and the message.
	 */
	private String buildErrorDetail(String msg) {
		StringBuffer buffer = new StringBuffer();
		oz.scheduler.ServerInfo info = task.getServerInfo();
		buffer.append("------------------------------------------------------------------\n");
		buffer.append("OZ Server Information : ");
		if (info.getIsDaemon()) {
			buffer.append("   IP : ").append(info.getIP()).append(" , Port : ").append(info.getPortNo());
		} else {
			buffer.append("   URL : ").append(info.getURL());
		}

		buffer.append("\nScheduled Task ID : " + task.getTaskFileName());
		buffer.append("\n------------------------------------------------------------------\n\n");
		buffer.append("Detaild Message : \n\n");
		buffer.append(msg);
		return buffer.toString();
	}

	/**
	 * This is the AViewer version of exportWithViewer. It checks every entry, regardless of
	 * format, and looks for "oza app error" in the output. Files are moved when success
	 * notification is on or byte mode is off, and any failure is always rethrown.
	 */
	public DirectExportResult exportWithAViewer() throws SchedulerException {
		long mGroupTimer = System.currentTimeMillis();
		long mTaskJobTime = 0L;
		DirectExportResult result = new DirectExportResult();
		try {
			String thinClientType = PropertiesManager.getViewerType();
			if (thinClientType.equalsIgnoreCase("NONE")) {
				errorMsg = "It's not supported when ViewType is NONE.";
				throw new SchedulerException(errorMsg);
			}
			boolean isSuccess = false;
			try {
				boolean bRetrySucesss = false;
				// Uses getReports rather than getEntries, and runs the process viewer through
				// exportViaViewer with kind "AViewer".
				writeAViewerParams();
				for (int i = 0; i < exportFiles.size(); i++) {
					oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
					File expFile = new File(outFile.outputFile, outFile.exportName);
					if (timedOut) {
						if (expFile.exists()) {
							expFile.delete();
						}
					} else if (!expFile.exists()) {
						boolean exportSuccess = false;
						exportSuccess = hasExportedFile(outFile);

						if (!exportSuccess) {
							String msg = viewerOutput.toString();
							// Same fail-fast rule as the regular path. Tasks with retry settings
							// were already retried in writeAViewerParams.
							if (msg.indexOf("oza app error") >= 0
									|| (task.getRetryCount() != 0 || task.getRetryInterval() != 0)) {
								errorMsg = "[" + outFile.exportName + "] is not exported properly :" + msg;
								throw new oz.framework.cp.OZCPException(errorMsg);
							}
							log.debug("Retry AViewer export.");
							// Re-reads the entries, rewrites the parameter file and reruns the
							// viewer, then goes to the second pass.
							writeAViewerParams();
							bRetrySucesss = true;
							break;
						}
					} else {
						String msg = viewerOutput.toString();
						if (msg.indexOf("oza app error") >= 0) {
							errorMsg = "Making Export files was successful. but the error occurred : " + msg;
							throw new SchedulerException(errorMsg);
						}
					}
				}

				// Same timeout handling as exportWithViewer: one global-setting rerun for tasks
				// with no retry settings, and a direct second pass for the others.
				if (timedOut && task.getRetryCount() == 0 && task.getRetryInterval() == 0) {
					if (PropertiesManager.getTaskRetry()) {
						log.debug("AViewer direct export time out. Retry export");
						timedOut = false;
						writeAViewerParams();
					}
					bRetrySucesss = true;
				}

				if (timedOut && (task.getRetryCount() != 0 || task.getRetryInterval() != 0)) {
					bRetrySucesss = true;
				}

				if (bRetrySucesss) {
					// Unlike the regular path, there is no save-one-file exemption here, so every
					// missing entry throws.
					for (int i = 0; i < exportFiles.size(); i++) {
						oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles
								.elementAt(i);
						File expFile = new File(outFile.outputFile, outFile.exportName);
						if (timedOut) {
							deleteFilesOnly(outFile.outputFile);
						}
						if (!expFile.exists()) {
							boolean exportSuccess = false;
							exportSuccess = hasExportedFile(outFile);

							if (!exportSuccess) {
								errorMsg = "[" + outFile.exportName + "] is not exported properly";
								throw new oz.framework.cp.OZCPException(errorMsg);
							}
						}
					}
				}

				// There is no accepted check on this path. The hook runs after any run that passed
				// the checks, and its return value sets isSuccess.
				if (task.getUdeInstance() != null) {
					if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
						task.getExtraProperties().put("logTrace", viewerOutput.toString());
						isSuccess = ((OZSchedulerUserDefinedPostTaskExecuteEx) task.getUdeInstance())
								.postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this,
										((OZCategory) log).getCategory());

					} else if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecute) {
						isSuccess = ((OZSchedulerUserDefinedPostTaskExecute) task.getUdeInstance()).postTaskExecute(
								task.getUdeProperties(), task.getExtraProperties(), this, ((OZCategory) log).getCategory());
					} else {
						// OZSchedulerUserDefinedPostTaskExecuteOZLog
						task.getExtraProperties().put("logTrace", viewerOutput.toString());
						isSuccess = ((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.getUdeInstance())
								.postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this, log);
					}
				} else {
					isSuccess = true;
				}
				log.info("AViewer Making Export files was successful.");

			} catch (oz.framework.cp.OZCPException e) {
				errorMsg = "Fail to create export files. :\n" + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} catch (IOException e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} catch (oz.scheduler.ude.OZSchedulerUDEException e) {
				errorMsg = "UDE Error : " + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} catch (Exception e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} finally {
				removeParamFile(isSuccess, task);
			}

			String exportList = "";
			try {
				/* move file from work folder to permanent loaction */
				if (task.isNotifyOnSuccess() || !isAppletByteMode()) {
					exportList = moveFilesToRepository();
				}
			} catch (Exception e) {
				errorMsg = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} finally {
				cleanTempDirs(task.getTaskFileName());
			}
			// Result fields are filled inside the try. On failure the exception leaves the method,
			// so no result object is returned.
			result.taskID = task.getTaskFileName();
			result.formName = task.getFormCategory() + "/" + task.getFormName();
			result.isSuccessful = isSuccess;
			result.exportFileList = exportList.length() > 0 ? exportList.substring(0, exportList.length() - 1) : "";
			long mTaskJobTimeStop = System.currentTimeMillis();
			result.setCompletedTimeConvert(mTaskJobTimeStop);
			result.executeTime = (mTaskJobTimeStop - mGroupTimer) / 1000 + "";
			result.pageCount = pageCount;
			result.formCategoryName = task.getFormCategory();
			result.taskName = task.getTaskName();
			result.taskGroupName = task.getTaskGroupName();
		} catch (SchedulerException e) {
			successFlag = "false";
			notifyFailure(e);
			if (exportFiles != null) {
				cleanTempDirs(task.getTaskFileName());
			}
			throw e;
		} finally {
			if (oz.scheduler.main.LogConfigurator2.pointFlags == 4
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 5
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 6
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 7) {
				String log = memoryLogLine(taskPath, "END", getConcurrentCount(), getWaitQueueCount());
				monitorLog.info(log);
				log = null;
			}

			this.markType = "END";
			executeTime = System.currentTimeMillis() - mGroupTimer;
			PropertiesManager.setTraceUDL(this);
		}
		return result;

	}

	/**
	 * Builds the parameter text for the regular viewer, writes it and runs the viewer. Up to
	 * getRetryInterval more runs follow when the outputs are missing or the run timed out.
	 */
	private void writeViewerParams() throws IOException, oz.framework.cp.OZCPException, Exception {
		String exportReposRoot = PropertiesManager.getRepositoryRootDir();
		exportFiles = null;
		// The entries are taken again on every call, so a rerun also recomputes each entry's
		// repository folder and temporary folder.
		exportFiles = ((oz.scheduler.task.ReportConfig2) task).getEntries();
		for (int i = 0; i < exportFiles.size(); i++) {
			oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			// The repository folder is root plus the entry's format when it has no directory, or
			// root plus its directory otherwise. ensureDirectory creates it if needed.
			if (!"export".equalsIgnoreCase(outFile.getFormat())) {
				StringBuffer exportLoc = new StringBuffer(exportReposRoot + File.separator);
				if (outFile.hasNoDirectory())
					exportLoc.append(outFile.getFormat());
				else
					exportLoc.append(outFile.getDirectory());
				outFile.file = ensureDirectory(exportLoc.toString());
			}
		}

		for (int i = 0; i < exportFiles.size(); i++) {
			oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			// The file name is used as is. Unlike the mode-6 writer, no extension is added.
			outFile.exportName = outFile.fileName;
		}
		if (exportFiles.size() > 0) {
			// Assigns each non-"export" entry its temporary outputFile. The path lines below
			// depend on it.
			createTempDirs(task.getTaskFileName());
			StringBuffer exportParams = new StringBuffer();
			java.util.Vector aliases = ((oz.scheduler.task.ReportConfig2) task).getChildNames();
			java.util.Hashtable params = ((oz.scheduler.task.ReportConfig2) task).getProperties();
			java.util.Enumeration paramList;
			Object propKey = null;
			String propVal = "";
			SortProperties exportDefaults = null;
			// For each child alias with properties: its default block, with newlines turned into
			// separators, then each property prefixed with "alias." unless the alias is empty.
			// Keys ending in "export.format" are replaced by the list from buildExportOptions, and
			// all other values go through applyParameter.
			for (int i = 0; i < aliases.size(); i++) {
				String alias = (String) aliases.elementAt(i);
				exportDefaults = (SortProperties) params.get(alias);
				if (exportDefaults != null) {
					exportParams.append(
							replaceTokens(oz.scheduler.task.ReportConfig2.buildExportDefaults(alias), "\n", "^OZSEP^"));
					// normalizeFetchProperties changes the task's own property object and returns
					// that same object.
					oz.util.SortProperties adjusted = normalizeFetchProperties(exportDefaults);
					paramList = adjusted.propertyNames().elements();
					while (paramList.hasMoreElements()) {
						propKey = paramList.nextElement();

						if (!alias.equals("")) {
							exportParams.append(alias + ".");
						}

						if (((String) propKey).endsWith("export.format")) {
							exportParams
									.append(buildExportOptions(alias, (String) propKey, adjusted.getProperty((String) propKey, "")));
						} else {
							propVal = ((oz.scheduler.task.ReportConfig2) task).applyParameter(alias, (String) propKey,
									adjusted.getProperty((String) propKey, ""));
							exportParams.append(propKey + "=" + propVal);
							exportParams.append("^OZSEP^");
						}

					}
				}
			}
			oz.scheduler.task.ReportEntry current = null;
			// Each non-"export" entry tells the viewer where and under what name to write. Example
			// for outputType "pdf": "pdf.path=<temp folder>^OZSEP^pdf.filename=report.pdf^OZSEP^".
			for (int i = 0; i < exportFiles.size(); i++) {
				current = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
				if ("export".equalsIgnoreCase(current.getFormat()))
					continue;
				((oz.scheduler.task.ReportConfig2) task).applyExport(current.getOutputType().trim(), current);
				exportParams.append(current.getOutputType().trim());
				exportParams.append(".path=");
				exportParams.append(current.outputFile.getAbsolutePath());
				exportParams.append("^OZSEP^");
				exportParams.append(current.getOutputType().trim());
				exportParams.append(".filename=");
				exportParams.append(current.exportName);
				exportParams.append("^OZSEP^");
			}
			exportParams.append("repository_agent.try_license_count_check=true");
			exportParams.append("^OZSEP^");
			// An explicit processor ID in the extra properties wins; otherwise the task file name
			// is used.
			String processorId = task.getExtraProperties().getProperty("global.processorid", "");
			if(oz.util.StringUtil2.isNullOrEmpty(processorId)){
				exportParams.append("global.processorid="+task.getTaskFileName());
			}else{
				exportParams.append("global.processorid="+processorId);
			}
			exportParams.append("^OZSEP^");
			// runViewer deletes this folder after each run.
			exportParams.append("html5svgviewer.rootpath="+getViewerRootPath(task.getTaskFileName()));
			exportParams.append("^OZSEP^");

			String paramFile = getParamFilePath(task.getTaskFileName());
			viewerParams = exportParams.toString();
			OutputStreamWriter writer = null;
			try {
				// UTF-8 with a leading byte-order mark character. A write failure becomes an
				// OZCPException that the export path reports as a failed export.
				writer = new OutputStreamWriter(new FileOutputStream(paramFile), "UTF-8");
				writer.write('\ufeff');
				writer.write(viewerParams);
				writer.flush();
			} catch (Exception e) {
				log.error(e.getMessage());
				throw new oz.framework.cp.OZCPException("Param file write error : " + e.getMessage());
			} finally {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
			// The first argument only names the run in logs and monitor lines. The return value is
			// not used on the export path.
			runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
			// Retry loop. Example with a retry interval of 2: if the first run timed out, i=0
			// reruns; if that run finished and allFilesExported is true, i=1 returns. A value of 0
			// means a single run, and the last rerun is left for the caller to check.
			int maxRetries = task.getRetryInterval();
			for (int i = 0; i < maxRetries; i++) {
				if (timedOut) {
					log.debug("Viewer export time out. Retry count " + (i + 1));
					runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
				} else {
					if (allFilesExported()) {
						return;
					}
					log.debug("Viewer export error. Retry count " + (i + 1));
					runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
				}
			}
		}
	}

	/**
	 * Reports whether every non-"export" entry has its file or a file with its format extension,
	 * treating save-one-file entries as present. The first missing entry also sets errorMsg.
	 */
	private boolean allFilesExported() {
		boolean exportSuccess = true;
		for (int i = 0; i < exportFiles.size(); i++) {
			oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			if (!"export".equalsIgnoreCase(outFile.getFormat())) {
				File expFile = new File(outFile.outputFile, outFile.exportName);
				if (!expFile.exists()) {

					if (!hasExportedFile(outFile)) {
						String note = (String) ((oz.scheduler.task.ReportConfig2) task).saveOneFileByChild
								.get(outFile.getNote());
						if (note != null && "true".equalsIgnoreCase(note)) {
							log.debug("export option is [exort.saveonefile] or [ozd.saveall].");
							continue;
						} else {
							errorMsg = "[" + outFile.exportName + "] is not exported properly";
							exportSuccess = false;
							break;
						}
					}
				}
			}
		}
		return exportSuccess;
	}

	/**
	 * Mode-6 counterpart of writeViewerParams. It uses the section names and properties of
	 * ReportConfig, and passes per-entry output as numbered "ozadoc.argsN" arguments instead of
	 * path and filename keys.
	 */
	private void writeAViewerParams() throws IOException, oz.framework.cp.OZCPException, Exception {
		String exportRepository = PropertiesManager.getRepositoryRootDir();
		exportFiles = ((oz.scheduler.task.ReportConfig) task).getReports();
		for (int i = 0; i < exportFiles.size(); i++) {
			oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			StringBuffer exportDir = new StringBuffer(exportRepository + File.separator);
			if (outFile.hasNoDirectory()) {
				exportDir.append(outFile.getFormat());
			} else if (outFile.getDirectory().indexOf(":") == -1) {
				exportDir.append(outFile.getDirectory());
			} else {
				exportDir = new StringBuffer();
				exportDir.append(outFile.getDirectory());
			}
			outFile.file = ensureDirectory(exportDir.toString());
		}
		for (int i = 0; i < exportFiles.size(); i++) {
			oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			outFile.exportName = outFile.fileName;
			// Adds the format as an extension when the name lacks it. Example: fileName "sales"
			// with format "pdf" becomes "sales.pdf".
			if (!outFile.matchesExtension())
				outFile.exportName += ("." + outFile.getFormat());
		}
		if (exportFiles.size() > 0) {
			createTempDirs(task.getTaskFileName());
			StringBuffer exportParams2 = new StringBuffer();
			Vector aliases = ((oz.scheduler.task.ReportConfig) task).getSectionNames();
			java.util.Hashtable params = ((oz.scheduler.task.ReportConfig) task).getSectionProperties();
			Enumeration paramList;
			Object propKey = null;
			String propVal = "";
			SortProperties exportDefaults = null;
			for (int i = 0; i < aliases.size(); i++) {
				String alias = (String) aliases.elementAt(i);
				exportDefaults = (SortProperties) params.get(alias);
				if (exportDefaults != null) {
					exportParams2.append(replaceTokens(oz.scheduler.task.ReportConfig.buildDefaultProperties(alias),
							"\n", "^OZSEP^"));
					((oz.scheduler.task.ReportConfig) task).runExternalProgram(alias);
					paramList = exportDefaults.propertyNames().elements();
					while (paramList.hasMoreElements()) {
						propKey = paramList.nextElement();
						if (!alias.equals("")) {
							exportParams2.append(alias + ".");
						}
						propVal = ((oz.scheduler.task.ReportConfig) task).resolveArgument(alias, (String) propKey,
								exportDefaults.getProperty((String) propKey, ""));
						exportParams2.append(propKey + "=" + propVal);
						exportParams2.append("^OZSEP^");
					}
				}
			}
			// The count covers one argument per export arg plus two per entry, matching the lines
			// written below. Example: 3 export args and 2 entries give 7, numbered args1 to args7.
			exportParams2.append("ozadoc.pcount=" +
					(((oz.scheduler.task.ReportConfig) task).getExportArgs().size() + (exportFiles.size() * 2)));
			exportParams2.append("^OZSEP^");
			Enumeration keyList = ((oz.scheduler.task.ReportConfig) task).getExportArgs().keys();
			// count is shared by both loops, so entry arguments continue numbering after the
			// export args.
			int count = 1;
			String key = null;
			String value = null;
			while (keyList.hasMoreElements()) {
				key = (String) keyList.nextElement();
				value = (String) ((oz.scheduler.task.ReportConfig) task).getExportArgs().get(key);
				exportParams2.append("ozadoc.args" + count + "=" + ((oz.scheduler.task.ReportConfig) task).resolveArgument(""
						, "ozadoc.args" + (count++), key + "=" + value));
				exportParams2.append("^OZSEP^");
			}
			for (int i = 0; i < exportFiles.size(); i++) {
				oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
				((oz.scheduler.task.ReportConfig) task).applyExport(outFile.getOutputType().trim(), outFile);
				exportParams2.append("ozadoc.args" + (count++));
				exportParams2.append("=");
				exportParams2.append(
						outFile.getOutputType() + ".SaveFileName" + "=" + outFile.exportName);
				exportParams2.append("^OZSEP^");
				exportParams2.append("ozadoc.args" + (count++));
				exportParams2.append("=");
				exportParams2.append(outFile.getOutputType() + ".SaveFilePath" + "="
						+ outFile.outputFile.getAbsolutePath());
				exportParams2.append("^OZSEP^");
			}
			log.debug(exportParams2.toString());
			String paramFile = getParamFilePath(task.getTaskFileName());
			OutputStreamWriter writer = null;
			try {
				writer = new OutputStreamWriter(new FileOutputStream(paramFile), "UTF-8");
				writer.write('\ufeff');
				writer.write(exportParams2.toString());
				writer.flush();
			} catch (Exception e) {
				log.error(e.getMessage());
				throw new oz.framework.cp.OZCPException("Param file write error : " + e.getMessage());
			} finally {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
			// Set only after the file is written, whereas the other writers set it before writing.
			viewerParams = exportParams2.toString();
			// Calls exportViaViewer directly, so the viewer root folder is not removed after these
			// runs.
			exportViaViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile, "AViewer");
			int maxRetries = task.getRetryInterval();
			for (int i = 0; i < maxRetries; i++) {
				if (timedOut) {
					log.debug("AViewer export time out. Retry count " + (i + 1));
					exportViaViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile, "AViewer");
				} else {
					// Like the viewer path, this returns once every file exists and retries
					// while files are missing.
					if (allAViewerFilesExported()) {
						return;
					}
					log.debug("AViewer export error. Retry count " + (i + 1));
					exportViaViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile, "AViewer");
				}
			}
		}
	}

	/**
	 * Stricter than allFilesExported: it has no save-one-file exemption and no "export"-format
	 * skip. Each entry needs its exact file or a file with its format extension.
	 */
	private boolean allAViewerFilesExported() {
		boolean exportSuccess = true;
		for (int i = 0; i < exportFiles.size(); i++) {
			oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			File expFile = new File(outFile.outputFile, outFile.exportName);
			if (!expFile.exists()) {
				exportSuccess = hasExportedFile(outFile);

				if(!exportSuccess){
					errorMsg = "[" + outFile.exportName + "] is not exported properly";
					exportSuccess = false;
					break;
				}
			}
		}
		return exportSuccess;
	}

	/**
	 * Filled from each viewer run. In the process branch pageCount, pageCopies and pageRange add
	 * up across runs and retries, while in the in-JVM branch they are overwritten by the thread's
	 * values.
	 */
	private int pageCount = 0;
	private String printerName = "";
	private int pageCopies = 0;
	private String pageRange = "";
	private String printerDriverName = "";

	/**
	 * Prints once through printWithViewer and then applies the same post-run rules as the export
	 * paths. Any failure is passed to the failure hook and rethrown.
	 */
	public DirectPrintResult printDirect() throws SchedulerException {
		long mGroupTimer = System.currentTimeMillis();
		long mTaskJobTime = 0L;
		DirectPrintResult result = new DirectPrintResult();
		boolean success = false;
		try {
			String thinClientType = PropertiesManager.getViewerType();
			if (thinClientType.equalsIgnoreCase("NONE")) {
				errorMsg = "It's not supported when ViewType is NONE.";
				throw new SchedulerException(errorMsg);
			}

			try {
				success = printWithViewer();
				// Only tasks without retry settings get this extra run, and only when the global
				// task-retry setting is on. Tasks with retry settings were already retried inside
				// printWithViewer.
				if (timedOut && task.getRetryCount() == 0 && task.getRetryInterval() == 0) {
					if (PropertiesManager.getTaskRetry()) {
						log.debug("Viewer print time out. Retry print");
						timedOut = false;
						success = printWithViewer();
					}
				}

				// An app error anywhere in the collected output makes the print fail, even when
				// the viewer reported completion. The log separates partial failure from full
				// failure.
				if (viewerOutput.toString().indexOf("oz app error") >= 0) {
					if (success) {
						log.error("Viewer print partially failed. [" + viewerOutput.toString() + "]");
					} else {
						log.error("Viewer print failed. [" + viewerOutput.toString() + "]");
					}
					success = false;
				}

				// The hook runs only after a successful print, and its return value decides the
				// final outcome.
				if (success) {
					if (task.getUdeInstance() != null) {
						if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
							task.getExtraProperties().put("logTrace", viewerOutput.toString());
							success = ((OZSchedulerUserDefinedPostTaskExecuteEx) task.getUdeInstance())
									.postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this,
											((OZCategory) log).getCategory());

						} else if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecute) {
							success = ((OZSchedulerUserDefinedPostTaskExecute) task.getUdeInstance())
									.postTaskExecute(task.getUdeProperties(), task.getExtraProperties(), this,
											((OZCategory) log).getCategory());
						} else {
							// OZSchedulerUserDefinedPostTaskExecuteOZLog
							task.getExtraProperties().put("logTrace", viewerOutput.toString());
							success = ((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.getUdeInstance())
									.postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this,
											log);
						}
					}
				}

				if (!success) {
					throw new SchedulerException("Viewer print failed." + viewerOutput.toString());
				}
			} catch (oz.framework.cp.OZCPException e) {
				errorMsg = "Fail to print calling. :\n" + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} catch (oz.scheduler.ude.OZSchedulerUDEException e) {
				errorMsg = "UDE print Error :\n" + e.getMessage();
				throw new SchedulerException(errorMsg, e);
			} finally {
				// The byte map is dropped after printing, because print results never use it.
				removeParamFile(success, task);
				if (exportedBytes != null)
					exportedBytes.clear();
				exportedBytes = null;
			}

			result.taskID = task.getTaskFileName();
			result.formName = task.getFormCategory() + "/" + task.getFormName();
			result.isSuccessful = success;
			result.pageCount = pageCount;
			result.printerName = printerName;
			result.pageCopy = pageCopies;
			result.pageRange = pageRange;
			result.printerDriverName = printerDriverName;

			long mTaskJobTimeStop = System.currentTimeMillis();
			result.setCompletedTimeConvert(mTaskJobTimeStop);
			result.executeTime = (mTaskJobTimeStop - mGroupTimer) / 1000 + "";
			result.formCategoryName = task.getFormCategory();
			result.taskName = task.getTaskName();
			result.taskGroupName = task.getTaskGroupName();
		} catch (SchedulerException e) {
			notifyFailure(e);
			throw e;
		} finally {
			if (oz.scheduler.main.LogConfigurator2.pointFlags == 4
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 5
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 6
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 7) {
				String log = memoryLogLine(taskPath, "END", getConcurrentCount(), getWaitQueueCount());
				monitorLog.info(log);
				log = null;
			}

			markType = "END";
			executeTime = System.currentTimeMillis() - mGroupTimer;
			// Unlike exportWithViewer, the print path always records "true" or "false" here.
			successFlag = String.valueOf(success);
			PropertiesManager.setTraceUDL(this);
		}
		return result;

	}

	

	/**
	 * Builds the print parameters from each alias's print defaults and properties without
	 * applyParameter and without per-entry paths, writes the file and runs the viewer. The
	 * returned success is the value of the last run.
	 */
	private boolean printWithViewer() throws oz.framework.cp.OZCPException {
		boolean printSuccess = false;

		StringBuffer printParams = new StringBuffer();
		java.util.Vector aliases = ((oz.scheduler.task.ReportConfig2) task).getChildNames();
		java.util.Hashtable params = ((oz.scheduler.task.ReportConfig2) task).getProperties();
		java.util.Enumeration paramList;
		Object propKey = null;
		String propVal = "";
		SortProperties printDefaults = null;
		for (int i = 0; i < aliases.size(); i++) {
			String alias = (String) aliases.elementAt(i);
			printDefaults = (SortProperties) params.get(alias);
			if (printDefaults != null) {
				printParams
						.append(replaceTokens(oz.scheduler.task.ReportConfig2.buildPrintDefaults(alias), "\n", "^OZSEP^"));
				oz.util.SortProperties adjusted = normalizeFetchProperties(printDefaults);
				paramList = adjusted.propertyNames().elements();
				while (paramList.hasMoreElements()) {
					propKey = paramList.nextElement();
					if (!alias.equals("")) {
						printParams.append(alias + ".");
					}
					propVal = adjusted.getProperty((String) propKey, "");
					printParams.append(propKey + "=" + propVal);
					printParams.append("^OZSEP^");
				}
			}
		}
		printParams.append("repository_agent.try_license_count_check=true");
		printParams.append("^OZSEP^");
		String processorId = task.getExtraProperties().getProperty("global.processorid", "");
		if(oz.util.StringUtil2.isNullOrEmpty(processorId)){
			printParams.append("global.processorid="+task.getTaskFileName());
		}else{
			printParams.append("global.processorid="+processorId);
		}
		printParams.append("^OZSEP^");
		printParams.append("html5svgviewer.rootpath="+getViewerRootPath(task.getTaskFileName()));
		printParams.append("^OZSEP^");

		String paramFile = getParamFilePath(task.getTaskFileName());
		viewerParams = printParams.toString();
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(paramFile), "UTF-8");
			writer.write('\ufeff');
			writer.write(viewerParams);
			writer.flush();
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new oz.framework.cp.OZCPException("Param file write error : " + e.getMessage());
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
			}
		}
		printSuccess = runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);

		int maxRetries = task.getRetryInterval();

		for (int i = 0; i < maxRetries; i++) {
			if (timedOut) {
				log.debug("Viewer print time out. Retry count " + (i + 1));
				printSuccess = runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
			} else {
				// Returns at the first run that finished without an app error in the output.
				// Otherwise it reruns, up to getRetryInterval times.
				if (checkPrintOutput(printSuccess)) {
					return printSuccess;
				}
				log.debug("Viewer print error. Retry count " + (i + 1));
				printSuccess = runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
			}
		}
		return printSuccess;
	}

	private boolean checkPrintOutput(boolean success) {
		if (viewerOutput.toString().indexOf("oz app error") >= 0) {
			if (success) {
				log.error("Viewer print partially failed. [" + viewerOutput.toString() + "]");
			} else {
				log.error("Viewer print failed. [" + viewerOutput.toString() + "]");
			}
			success = false;
		}
		return success;
	}

	/**
	 * Makes sure a concurrent fetch type is never combined with a "normal" client DM type. When
	 * any key ending in ".fetchtype" (case-insensitive) holds "concurrent", every key ending in
	 * ".clientdmtype" that holds "normal" is set to "memory". Example: "a.fetchtype=concurrent"
	 * and "a.clientdmtype=normal" give "a.clientdmtype=memory". The same object is changed and
	 * returned.
	 */
	private SortProperties normalizeFetchProperties(SortProperties props) {
		java.util.Enumeration names = props.propertyNames().elements();
		Object propKey = null;
		String fetchVal = null;
		String serverdmVal = null;
		String clientdmVal = null;
		while (names.hasMoreElements()) {
			propKey = names.nextElement();
			if (((String) propKey).toLowerCase().endsWith(".fetchtype")) {
				fetchVal = props.getProperty((String) propKey, "batch");
				java.util.Enumeration names2 = props.propertyNames().elements();
				while (names2.hasMoreElements()) {
					Object propkey2 = names2.nextElement();
					if (((String) propkey2).toLowerCase().endsWith(".clientdmtype")) {
						clientdmVal = props.getProperty((String) propkey2, "memory");
						if (fetchVal.equalsIgnoreCase("concurrent") && clientdmVal.equalsIgnoreCase("normal")) {
							props.setProperty((String) propkey2, "memory");
							log.debug("FETCH_MODE='CONCURRENT' AND CLIENTDMTYPE='NORMAL'"
									+ " does not supported.");
							log.debug("CLIENTDMTYPE value is converted 'MEMORY'.");
						}
					}
				}
			}
		}
		return props;
	}

	/**
	 * Returns the value of the first key whose lowercased name ends with suffix, or "" if none
	 * does. Callers must pass the suffix in lower case, because only the key is lowercased.
	 */
	private String findPropertyValue(SortProperties props, String suffix) {

		java.util.Enumeration names = props.propertyNames().elements();
		Object propKey = null;
		while (names.hasMoreElements()) {
			propKey = names.nextElement();
			if (((String) propKey).toLowerCase().endsWith(suffix)) {
				return props.getProperty((String) propKey, "");
			}
		}
		return "";
	}

	/**
	 * Moves every file in each entry's work folder to that entry's repository folder ("export"
	 * entries have neither and are passed over) and returns the paths joined with "|" and ending
	 * in "|". Unique names are used for everything except ".html" files when that setting is on.
	 * Otherwise an existing target is replaced.
	 */
	private String moveFilesToRepository() {
		StringBuffer exportList = new StringBuffer();
		File srcFile = null;
		File tmpFile = null;
		for (int i = 0; i < exportFiles.size(); i++) {
			boolean copyResult = true;
			oz.scheduler.task.ReportEntry outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			if ("export".equalsIgnoreCase(outFile.getFormat()))
				continue;
			File gatherFile = new File(outFile.outputFile, outFile.exportName);
			// Lists the entry's temporary folder, the parent of outputFile/exportName. Every item
			// in it is moved, including subfolders.
			File[] gatherFiles = gatherFile.getParentFile().listFiles();
			for (int j = 0; j < gatherFiles.length; j++) {
				File exportFile = new File(outFile.file, gatherFiles[j].getName());
				if (PropertiesManager.getUniqueFileName() && !gatherFiles[j].getName().toLowerCase().endsWith(".html")) {
					moveWithUniqueName(exportFile, gatherFiles[j], exportList);
				} else {
					// A target that cannot be deleted marks the entry's moves as failed in the log
					// and keeps them out of the list.
					if (exportFile.exists()) {
						if (exportFile.delete() == false)
							copyResult = false;
					}

					boolean moved = gatherFiles[j].renameTo(exportFile);
					if (!moved) {
						// A rename can fail, for example across file systems, so a copy is the
						// fallback.
						moved = oz.util.StreamUtil.copyFile(gatherFiles[j], exportFile);
					}
					if (moved && copyResult) {
						// Successful moves are recorded three ways: the name for
						// readExportedBytes, the path for the result list, and the path for
						// getExportedFileName.
						savedFiles.put(gatherFiles[j].getName(), gatherFiles[j].getName());
						exportList.append(exportFile.getAbsolutePath() + "|");
						log.info(exportFile.getName() + " is replaced to Scheduler Repository");
						if (exportedFiles == null) {
							exportedFiles = new Vector();
						}
						exportedFiles.add(exportFile.getAbsolutePath());
					} else {
						log.error("Fail to replace [" + exportFile.getName()
								+ "] file to Scheduler Repository. please check permission to file");
					}
				}

				gatherFiles[j] = null;
			}
			gatherFiles = null;
			gatherFile = null;
		}
		return exportList.toString();
	}

	/**
	 * Saves tmpFile into origFile's folder under the first free name. It tries the plain name,
	 * then "base(1).ext", "base(2).ext" and so on. Example: if "a.pdf" and "a(1).pdf" both exist,
	 * the file lands as "a(2).pdf". The split is at the last dot, so a name with no dot just gets
	 * "(n)" appended.
	 */
	private void moveWithUniqueName(File origFile, File tmpFile, StringBuffer exportList) {
		String fileName = origFile.getName();
		String fileBaseName = null;
		String fileExt = null;
		int dotIndex = fileName.lastIndexOf(".");
		if (dotIndex != -1) {
			fileBaseName = fileName.substring(0, dotIndex);
			fileExt = fileName.substring(dotIndex);
		} else {
			fileBaseName = fileName;
			fileExt = "";
		}

		int seq = 1;
		File savFile = null;
		boolean saved = false;
		String temp = fileBaseName + fileExt;

		savFile = new File(origFile.getParent(), temp);
		if (!savFile.exists()) {
			saved = tryMoveFile(savFile, tmpFile, exportList);
		}

		// The loop ends only when tryMoveFile returns true, which it also does after a failure, so
		// a file that cannot be moved does not make it loop forever.
		while (!saved) {
			temp = fileBaseName + "(" + seq + ")" + fileExt;
			savFile = new File(savFile.getParent(), temp);
			if (savFile.exists()) {
				seq++;
			} else {
				saved = tryMoveFile(savFile, tmpFile, exportList);
			}
		}
	}

	/**
	 * createNewFile reserves the name only if nothing exists there yet. If it returns false, the
	 * caller's loop sees the file and moves to the next number. The name recorded in savedFiles is
	 * the source name, not the reserved one.
	 */
	private boolean tryMoveFile(File savFile, File tmpFile, StringBuffer exportList) {
		boolean saved = false;
		int errorCount = 0;
		try {
			if (savFile.createNewFile()) {
				saved = tmpFile.renameTo(savFile);
				if (!saved) {
					saved = oz.util.StreamUtil.copyFile(tmpFile, savFile);
				}

				if (saved) {
					savedFiles.put(tmpFile.getName(), tmpFile.getName());
					exportList.append(savFile.getAbsolutePath() + "|");
					log.info(savFile.getName() + " is replaced to Scheduler Repository");
					if (exportedFiles == null) {
						exportedFiles = new Vector();
					}
					exportedFiles.addElement(savFile.getAbsolutePath());
				} else {
					savFile.delete();
					log.error("Fail to replace [ source : " + tmpFile.getAbsolutePath() + " target : " + savFile.getAbsolutePath()
							+ "] file to Scheduler Repository. please check permission to file");
					// Returning true stops the naming loop, as on an exception. The file is not saved.
					saved = true;
				}
			}
		} catch (Exception ioe) {
			log.error("Fail to replace [ source : " + tmpFile.getAbsolutePath() + " target : " + savFile.getAbsolutePath()
					+ "] file to Scheduler Repository. please check permission to file");
			saved = true;
		}

		return saved;
	}

	/**
	 * Removes each entry's temporary folder and everything in it. Entries without an outputFile,
	 * such as "export" entries on the regular path, are passed over.
	 */
	private void cleanTempDirs(String taskName) {

		oz.scheduler.task.ReportEntry outFile = null;
		for (int i = 0; i < exportFiles.size(); i++) {
			outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			if ((outFile.outputFile != null) && (outFile.outputFile.exists())) {
				deleteRecursively(outFile.outputFile);
			}
		}
	}

	/**
	 * Returns the folder for a path, creating it if needed. A path starting with two backslashes
	 * keeps them out of normalization, which is applied only to the rest, and a single backslash
	 * is put before the result. The second exists check lets a folder created by another thread
	 * between the two calls count as success.
	 */
	private File ensureDirectory(String folderName) throws IOException {
		if (folderName == null) {
			return new File(".");
		} else {
			File newFolder = null;
			String headManager = folderName.substring(0, 2);
			if (headManager.equalsIgnoreCase("\\\\")) {
				newFolder = new File("\\" + oz.util.archive.PathNormalizer.normalize(folderName.substring(2)));
			} else {
				newFolder = new File(oz.util.archive.PathNormalizer.normalize(folderName));
			}
			if (!newFolder.exists() && !newFolder.mkdirs()) {
				if (!newFolder.exists()) {
					throw new IOException(folderName + ": Can't make directory");
				}
			}
			return newFolder;
		}
	}

	/**
	 * Each non-"export" entry gets the temporary folder "<temp root>/<outputType>_<task file
	 * name>". Example: outputType "pdf" and task "t1.tsk" give ".../pdf_t1.tsk". Entries with the
	 * same outputType share a folder.
	 */
	private void createTempDirs(String taskName) {
		String tempDirPath = null;
		oz.scheduler.task.ReportEntry outFile = null;
		File tempDir = null;
		for (int i = 0; i < exportFiles.size(); i++) {
			outFile = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
			if ("export".equalsIgnoreCase(outFile.getFormat())) {
			} else {

				tempDirPath = oz.util.archive.PathNormalizer.normalize(
						(PropertiesManager.getTempRepositoryDir() + File.separator + outFile.getOutputType() + "_" + taskName));

				outFile.outputFile = new File(tempDirPath);
				outFile.outputFile.mkdirs();

			}
		}
	}

	/**
	 * The viewer root folder is removed even when the run throws.
	 */
	private boolean runViewer(String taskName, String paramFile) {
		try {
			return exportViaViewer(taskName, paramFile, "default");
		} finally {
			removeViewerRoot(task.getTaskFileName());
		}
	}

	private boolean exportViaViewer(String taskName, String paramFile, String kind) {
		// If the scheduler's checker is not running, the viewer is never started and the gate is
		// never touched.
		if (!oz.scheduler.main.OZScheduler.getChecker().isRunning()) {
			return false;
		}
		OZRequestTargetImpl udeTarget = new OZRequestTargetImpl();
		udeTarget.setTaskID(task.getTaskFileName());
		udeTarget.setExportMap(task.getExtraProperties());
		// The request target is the trace object until the viewer starts, when this exporter
		// replaces it.
		PropertiesManager.setTraceUDL(udeTarget);

		java.lang.Process p = null;
		boolean completed = false;
		ViewerTimeoutChecker timeOutChk = null;
		if (oz.scheduler.main.LogConfigurator2.pointFlags == 1 || oz.scheduler.main.LogConfigurator2.pointFlags == 3
				|| oz.scheduler.main.LogConfigurator2.pointFlags == 5
				|| oz.scheduler.main.LogConfigurator2.pointFlags == 7) {
			taskName = oz.util.archive.PathNormalizer.normalize(taskName);
			log.info("[Task ID : " + taskName + "] Scheduled task is newly created.");

			// The queue count is increased by one because this task is about to wait at the gate.
			String log = memoryLogLine(taskName, "REQ", getConcurrentCount(), getWaitQueueCount() + 1);
			monitorLog.info(log);
			log = null;
		}

		// The gate is static and shared, so it limits how many viewer runs happen at once across
		// every task in the JVM.
		ThrottleGate waiter = PeriodicCheckThread.waiter;
		if (PropertiesManager.getViewerType().equalsIgnoreCase("Applet")) {
			String path = oz.util.archive.PathNormalizer.normalize(taskName);
			taskPath = path;
			// A task wait timeout of 0, or one that does not parse, waits at the gate with no
			// limit, or until memory use falls below the configured percentage when one is set. A
			// non-zero value waits at most that many seconds and gives up with accepted set to
			// false.
			int sec = oz.util.StringUtil2.parseIntOrDefault(task.getUdeProperties().getProperty("taskwait_timeout"), 0);
			try {
				if (sec == 0) {
					if (PropertiesManager.getMemoryPercentage() > 0) {
						PeriodicCheckThread.waiter.waitForMemory(log, PropertiesManager.getMemoryPercentage());
					} else {
						waiter.acquire();
					}
				} else {
					if (PropertiesManager.getMemoryPercentage() > 0) {
						accepted = waiter.tryAcquireWhenMemoryBelow(log, PropertiesManager.getMemoryPercentage(), sec);
					} else {
						accepted = waiter.tryAcquire(sec);
					}
					if (!accepted) {
						log.warn("[" + task.getTaskFileName() + "] Exceeds the task wait time.");
						return false;
					}
				}

				if (oz.scheduler.main.LogConfigurator2.pointFlags == 2
						|| oz.scheduler.main.LogConfigurator2.pointFlags == 3
						|| oz.scheduler.main.LogConfigurator2.pointFlags == 6
						|| oz.scheduler.main.LogConfigurator2.pointFlags == 7) {
					String log = memoryLogLine(path, "EXE", getConcurrentCount(), getWaitQueueCount());
					monitorLog.info(log);
					log = null;
				}

				markType = "EXE";
				PropertiesManager.setTraceUDL(this);

				// Timeout in minutes. The global viewer timeout applies unless the task's retry
				// count is above 0, in which case that count is used. Example: a retry count of 3
				// joins for up to 3*60*1000 = 180000 ms.
				int timeout = PropertiesManager.getViewerTimeout();
				int taskTimeOut = task.getRetryCount();

				if (taskTimeOut > 0) {
					timeout = taskTimeOut;
				}
				

				// In byte mode the in-JVM thread returns the output bytes. Otherwise it reports
				// print details through getters.
				if (isAppletByteMode()) {
					MemoryReportThread pt = new MemoryReportThread(log, viewerOutput, paramFile);
					if (timeout > 0) {
						pt.start();
						log.debug("Time out check start...");
						try {
							pt.join(timeout * 60 * 1000);
						} catch (InterruptedException e) {
							log.error(e.getMessage());
						}
						// The thread is still running after the join, so the run counts as timed
						// out. interrupt only asks the thread to stop.
						if (pt.isAlive()) {
							timedOut = true;
							log.debug("process is remove.");
							pt.interrupt();
							log.debug("Time out check finish...");
						} else {
							log.debug("Time out check finish...");
							timedOut = false;
						}
					} else {
						pt.start();
						try {
							pt.join();
						} catch (InterruptedException e) {
							log.error(e.getMessage());
						}
						timedOut = false;
						log.debug("Time out check is false.");
					}
					// Each run replaces the map, so a retry discards the bytes of earlier runs.
					exportedBytes = pt.getResult();
					return pt.success;
				} else {
					ReportThread pt = new ReportThread(log, viewerOutput, paramFile);
					if (timeout > 0) {
						pt.start();
						log.debug("Time out check start...");
						try {
							pt.join(timeout * 60 * 1000);
						} catch (InterruptedException e) {
							log.error(e.getMessage());
						}
						if (pt.isAlive()) {
							timedOut = true;
							log.debug("process is remove.");
							pt.interrupt();
							log.debug("Time out check finish...");
						} else {
							log.debug("Time out check finish...");
							timedOut = false;
						}
					} else {
						pt.start();
						try {
							pt.join();
						} catch (InterruptedException e) {
							log.error(e.getMessage());
						}
						timedOut = false;
						log.debug("Time out check is false.");
					}
					pageRange = pt.getJobNames();
					printerName = pt.getPrinter();
					pageCount = pt.getTotalCount();
					printerDriverName = pt.getMessage();
					pageCopies = pt.getPageCount();
					return pt.success;
				}

			} finally {
				// The gate is released only if it was acquired. The idle time is recorded either
				// way.
				if (accepted)
					waiter.release();
				PropertiesManager.setIdleTime(System.currentTimeMillis());
			}
		} else {
			// Example with a prefix of "viewer/ozcViewer.exe /file ": viewer/ozcViewer.exe /file
			// "<param file>" /token "^OZSEP^". The token argument names the separator used inside
			// the parameter file.
			String cmdline = buildViewerCommandPrefix(kind) + "\"" + paramFile + "\"" + " /token " + "\"" + "^OZSEP^" + "\"";

			java.io.BufferedReader reader = null;
			try {
				PropertiesManager.getViewerType();
				String path = oz.util.archive.PathNormalizer.normalize(taskName);
				taskPath = path;

				// Same gate rule as the in-JVM branch, but without the memory wait.
				int sec = oz.util.StringUtil2.parseIntOrDefault(task.getUdeProperties().getProperty("taskwait_timeout"), 0);
				if (sec == 0) {
					waiter.acquire();
				} else {
					accepted = PeriodicCheckThread.waiter.tryAcquire(sec);
					if (!accepted) {
						log.warn("[" + task.getTaskFileName() + "] Exceeds the task wait time.");
						return false;
					}
				}

				if (oz.scheduler.main.LogConfigurator2.pointFlags == 2
						|| oz.scheduler.main.LogConfigurator2.pointFlags == 3
						|| oz.scheduler.main.LogConfigurator2.pointFlags == 6
						|| oz.scheduler.main.LogConfigurator2.pointFlags == 7) {
					String log = memoryLogLine(path, "EXE", getConcurrentCount(), getWaitQueueCount());
					monitorLog.info(log);
					log = null;
				}

				markType = "EXE";
				PropertiesManager.setTraceUDL(this);

				// The array form passes the executable path as one element, so spaces in the
				// viewer's folder do not split it. The single string is split on whitespace by
				// Runtime.exec.
				if (oz.util.AppenderLoader.useCommandArray && cmdline.indexOf("ozcViewer.exe") >= 0) {
					p = Runtime.getRuntime().exec(buildViewerCommand(cmdline, paramFile));
				} else {
					p = Runtime.getRuntime().exec(cmdline);
				}
				// The checker watches the process on its own thread. Its timeout flag is read in
				// the finally block below.
				timeOutChk = new ViewerTimeoutChecker(this, p);
				timeOutChk.start();

				PeriodicCheckThread.registerProcess(p);

				reader = null;
				int lineCounter = 0;
				int exportLineCounter = 0;
				int exportOZALineCounter = 0;
				String jobNames = null;
				boolean isPrinting = false;
				boolean isExporting = false;
				boolean isExportingAViewer = false;

				try {
					// Only standard output is read. Each line is appended to viewerOutput and
					// scanned for three marked blocks.
					reader = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
					String readLine = null;
					for (readLine = reader.readLine(); readLine != null; readLine = reader.readLine()) {
						viewerOutput.append(readLine);
						if (!isPrinting && readLine.indexOf("oz printer") >= 0) {
							isPrinting = true;
							lineCounter = 0;
						}
						if (isPrinting && (readLine.indexOf("/oz printer") >= 0)) {
							isPrinting = false;
						}
						if (isPrinting) {
							switch (lineCounter) {
							case 2:
								if ("0".equals(readLine)) {
									completed = true;
								} else {
									completed = false;
								}
								break;
							case 4:
								printerName = readLine;
								break;
							case 5:
								pageCopies += oz.util.StringUtil2.parseIntOrDefault(readLine, 0);
								break;
							case 6:
								pageCount += oz.util.StringUtil2.parseIntOrDefault(readLine, 0);
								break;
							case 7:
								if ((pageRange != null) && (pageRange.length() > 0)) {
									pageRange = pageRange + ";" + readLine;
								} else {
									pageRange = readLine;
								}
								break;
							case 9:
								printerDriverName = readLine;
								break;
							default:
								break;
							}
						}
						lineCounter++;

						// Export block: only the fourth line after the marker is used, and it is
						// added to pageCount.
						if (!isExporting && readLine.indexOf("oz export") >= 0) {
							isExporting = true;
							exportLineCounter = 0;
						}
						if (isExporting && readLine.indexOf("/oz export") >= 0) {
							isExporting = false;
						}
						if (isExporting) {
							switch (exportLineCounter) {
							case 4:
								pageCount += oz.util.StringUtil2.parseIntOrZero(readLine);
								break;
							default:
								break;
							}
						}
						exportLineCounter++;
						if (!isExportingAViewer && readLine.indexOf("oza export") >= 0) {
							isExportingAViewer = true;
							exportOZALineCounter = 0;
						}

						// the end of the AViewer export block stops reading the output
						if (isExportingAViewer && readLine.indexOf("/oza export") >= 0) {
							isExportingAViewer = false;
							break;
						}

						// Mode-6 export block: only the fourth line after the marker adds to
						// pageCount.
						if (isExportingAViewer) {
							String tempTxt = "";
							switch (exportOZALineCounter) {
							case 1:
								tempTxt = readLine;
								break;
							case 2:
								tempTxt = readLine;
								break;
							case 3:
								tempTxt = readLine;
								break;
							case 4:
								pageCount += oz.util.StringUtil2.parseIntOrZero(readLine);
								break;
							case 5:
								tempTxt = readLine;
								break;
							default:
								break;
							}
						}

						exportOZALineCounter++;
					}
				} catch (Exception ioe) {
					log.error("Error : " + ioe.getMessage());
				} finally {
					try {
						reader.close();
						reader = null;
					} catch (Exception ex) {
					}
				}
				p.waitFor();
			} catch (java.io.IOException ioe) {
				ioe.printStackTrace();
			} catch (Exception ioe) {
				ioe.printStackTrace();
			} finally {
				// Cleanup: the process is destroyed if it was still registered, the gate is
				// released if it was held, and timedOut is taken from the checker before the
				// checker is cancelled.
				try {
					if (PeriodicCheckThread.unregisterProcess(p)) {
						p.destroy();
					}
					if (accepted)
						waiter.release();
					if (timeOutChk != null) {
						timedOut = timeOutChk.isTimedOut();
						timeOutChk.setCancelled(true);
					}
					timeOutChk = null;
				} catch (Exception ex2) {
					ex2.printStackTrace();
				} finally {
					p = null;
				}
			}

			PropertiesManager.setIdleTime(System.currentTimeMillis());
			// completed is set only inside a print block, so export runs return false here. The
			// export callers ignore this value.
			return completed;
		}
	}

	/**
	 * Example: task "t1.tsk" gives "<temp root>/t1.param", with backslashes in the root turned
	 * into slashes. The name must contain a dot, which is why exportPdf passes a name ending in
	 * ".".
	 */
	private final String getParamFilePath(String taskName) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(PropertiesManager.getTempRepositoryDir().replace('\\', '/'));
		buffer.append("/" + taskName.substring(0, taskName.lastIndexOf(".")) + ".param");
		return buffer.toString();
	}

	/**
	 * Example: task "t1.tsk" gives "<temp root>/t1_v_root", which is passed to the viewer and
	 * deleted after each runViewer call.
	 */
	private final String getViewerRootPath(String taskName) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(PropertiesManager.getTempRepositoryDir().replace('\\', '/'));
		buffer.append("/" + taskName.substring(0, taskName.lastIndexOf(".")) + "_v_root");
		return buffer.toString();
	}

	private void removeViewerRoot(String taskName) {
		File delDir = new File(getViewerRootPath(taskName));
		if (delDir.exists()) {
			deleteRecursively(delDir);
		}
	}

	/**
	 * Lists the formats of the entries that belong to the alias. For an alias starting with
	 * "child", that means entries whose outputType starts with "alias."; for any other alias,
	 * entries whose outputType has no dot. Example: entries "pdf" and "child1.xls" with alias
	 * "child1" give "export.format=xls^OZSEP^", which the caller puts after "child1.". With no
	 * matches the value is empty.
	 */
	private String buildExportOptions(String alias, String key, String value) {
		StringBuffer retValue = new StringBuffer(key + "=");
		String searchToken = "";
		if (alias.startsWith("child")) {
			String shLoc;
			shLoc = alias + ".";
			for (int i = 0; i < exportFiles.size(); i++) {
				oz.scheduler.task.ReportEntry current = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
				if (current.getOutputType().startsWith(shLoc)) {
					retValue.append(current.getFormat() + "/");
				}
			}

		} else {
			for (int i = 0; i < exportFiles.size(); i++) {
				oz.scheduler.task.ReportEntry current = (oz.scheduler.task.ReportEntry) exportFiles.elementAt(i);
				if (current.getOutputType().indexOf(".") < 0 && current.getOutputType().startsWith(searchToken)) {
					retValue.append(current.getFormat() + "/");
				}
			}

		}
		String out = retValue.toString();
		if (out.endsWith("/"))
			out = out.substring(0, out.length() - 1);
		return out + "^OZSEP^";

	}

	/**
	 * Rebuilds the command as an array: everything up to the last executable name, the five
	 * characters after the following space (the "/file" switch), the quoted parameter file,
	 * "/token" and the quoted separator.
	 */
	private String[] buildViewerCommand(String cmdline, String configFile) {

		String splittedCmd[] = new String[5];
		int pos = cmdline.lastIndexOf("ozcViewer.exe");
		splittedCmd[0] = cmdline.substring(0, pos + "ozcViewer.exe".length());
		splittedCmd[1] = cmdline.substring(pos + "ozcViewer.exe".length() + 1, pos + "ozcViewer.exe".length() + 6);
		splittedCmd[2] = "\"" + configFile + "\"";
		splittedCmd[3] = "/token";
		splittedCmd[4] = "\"^OZSEP^\"";

		return splittedCmd;
	}

	/**
	 * For viewer type "ActiveX", a copy in the local "viewer/" folder is preferred. Otherwise the
	 * configured path is used with the executable name stripped off or a "/" added, or the bare
	 * executable name when no path is set. For "Sun1.3" the command starts javaw from the current
	 * Java home. Every other type gives an empty prefix.
	 */
	private String buildViewerCommandPrefix(String viewerType) {
		StringBuffer command = new StringBuffer();
		String thinClientType = PropertiesManager.getViewerType();

		String viewerPath = PropertiesManager.getViewerDir();
		if (thinClientType.equalsIgnoreCase("ActiveX")) {
			if (viewerType.equalsIgnoreCase("AViewer")) {
				String const_exename = "OZAViewer.exe";
				String tmpViewerPath = PropertiesManager.getAViewerDir();
				if ((new File("viewer/" + const_exename)).exists()) {
					command.append("aviewer/");
				} else if (tmpViewerPath != null && tmpViewerPath.length() > 0) {
					if (tmpViewerPath.toLowerCase().endsWith(const_exename.toLowerCase())) {
						command.append(tmpViewerPath.substring(0, tmpViewerPath.length() - const_exename.length()));
					} else if (!tmpViewerPath.endsWith("/")) {
						command.append(tmpViewerPath + "/");
					} else {
						command.append(tmpViewerPath);
					}
				} else
					command.append("");
				command.append(const_exename + " /file ");
			} else {
				if ((new File("viewer/ozcViewer.exe")).exists()) {
					command.append("viewer/");
				} else if (viewerPath != null && viewerPath.length() > 0) {
					if (viewerPath.toLowerCase().endsWith("ozcviewer.exe")) {
						command.append(viewerPath.substring(0, viewerPath.length() - "ozcViewer.exe".length()));
					} else if (!viewerPath.endsWith("/")) {
						command.append(viewerPath + "/");
					} else {
						command.append(viewerPath);
					}
				} else
					command.append("");
				command.append("ozcViewer.exe /file ");
			}
		} else if (thinClientType.equalsIgnoreCase("Sun1.3")) {
			String jre_path = System.getProperty("java.home");
			String jre_jar = "";
			if (jre_path != null && jre_path.length() >= 1) {
				// A Java home ending in "jre" is cut back and "bin\" is added. Example:
				// "/opt/java/jre" gives "/opt/java/bin\".
				if (jre_path.endsWith("jre")) {
					jre_path = jre_path.substring(0, (jre_path.length() - 3));
					jre_jar = jre_path + "bin\\";
				} else {
					jre_jar = "";
				}
			} else {
				jre_jar = "";
			}

			if ((new File("viewer/oz13app.jar")).exists()) {
				command.append(jre_jar);
				command.append("JavaW -cp viewer/oz13app.jar oz.application.OZIEApplication");
				command.append(" /ozpath viewer/");
			} else {
				String tmpJar = "";
				if (viewerPath != null && viewerPath.length() > 0) {
					if (viewerPath.toLowerCase().endsWith("oz13app.jar")) {
						tmpJar = viewerPath;
					} else if (!viewerPath.endsWith("/")) {
						tmpJar = viewerPath + "/oz13app.jar";
					} else {
						tmpJar = viewerPath + "oz13app.jar";
					}
				} else {
					tmpJar = "oz13app.jar";
				}
				command.append(jre_jar);
				command.append("JavaW -cp " + tmpJar + " oz.application.OZIEApplication");
			}
			command.append(" /slp false");
		}
		return command.toString();
	}



	/**
	 * Deletes files depth-first, then each emptied folder, and finally the root.
	 */
	private void deleteRecursively(File rootDirectory) {
		File[] deleteFiles = rootDirectory.listFiles();
		for (int i = 0; i < deleteFiles.length; i++) {
			if (deleteFiles[i].isDirectory()) {
				deleteRecursively(deleteFiles[i]);
			} else {
				deleteFiles[i].delete();
			}
		}
		rootDirectory.delete();
	}

	/**
	 * Removes every file under the folder but keeps the folder tree, so the timeout checks that
	 * follow find no output.
	 */
	private void deleteFilesOnly(File rootDirectory) {
		File[] deleteFiles = rootDirectory.listFiles();
		for (int i = 0; i < deleteFiles.length; i++) {
			if (deleteFiles[i].isDirectory()) {
				deleteFilesOnly(deleteFiles[i]);
			} else {
				deleteFiles[i].delete();
			}
		}
	}

	/**
	 * In PDF mode getExportFolder returns only pdfFolder, as a one-element array.
	 */
	private boolean pdfMode = false;
	private String pdfFolder = "";

	/**
	 * Builds a PDF for the form's pdf entry in the temporary folder, runs the viewer with its own
	 * retries, and on success hands it to savePdfFile, which runs the hook and moves the file to
	 * "<repository>/pdf/". It returns false when no PDF was saved and throws a coded
	 * SchedulerException on errors.
	 */
	public boolean exportPdf(oz.scheduler.task.TaskDefinition form, SortProperties options,
			SortProperties exportMap) throws SchedulerException {
		long infoStart = System.currentTimeMillis();
		boolean isSuccess = false;
		pdfMode = true;
		try {
			try {
				boolean isDebugView = PropertiesManager.getDebugMode();
				// From here on task and form are the same object, which is why savePdfFile can mix
				// the two.
				this.task = form;
				form.setUdeProperties(options);
				form.setExtraProperties(exportMap);
				java.util.Vector theEntries = form.getEntries();
				oz.scheduler.task.ReportEntry pdfEntry = new oz.scheduler.task.ReportEntry();
				pdfEntry.setTypes("pdf", "pdf");
				// The entry is found by equality with an entry built with types "pdf"/"pdf", so
				// ReportEntry's equals decides the match.
				if (theEntries.contains(pdfEntry)) {

					oz.scheduler.task.ReportEntry entry = (oz.scheduler.task.ReportEntry) theEntries
							.elementAt(theEntries.indexOf(pdfEntry));

					// The output goes to the temporary root plus the format, not to a folder in
					// the repository.
					entry.file = new java.io.File(PropertiesManager.getTempRepositoryDir() + File.separator + entry.getFormat());

					ensureDirectory(entry.file.getAbsolutePath());

					Parameter[] queryParams = form.getInputs();

					String reportName = form.getFormName();
					if (reportName.endsWith(".ozr")) {
						reportName = reportName.substring(0, reportName.length() - 4);
					}

					StringBuffer Params = new StringBuffer();

					Params.append(replaceTokens(form.getServerName(), "\n", "^OZSEP^"));
					Params.append("reportName = ");
					if (form.getFormCategory().endsWith("/")) {
						Params.append(form.getFormCategory());
					} else {
						Params.append(form.getFormCategory());
						Params.append("/");
					}
					Params.append(form.getFormName());
					Params.append("^OZSEP^");
					Params.append("connection.usescheduleddata = ");
					Params.append(form.isUseScheduledData());
					Params.append("^OZSEP^");
					// Debug mode opens the viewer in preview mode instead of silent export.
					if (isDebugView) {
						Params.append("applet.mode = preview");
						Params.append("^OZSEP^");
					} else {
						Params.append("applet.mode = export");
						Params.append("^OZSEP^");
					}
					Params.append("applet.useprogressbar = false");
					Params.append("^OZSEP^");
					Params.append("applet.allowmultiframe = true");
					Params.append("^OZSEP^");
					Params.append("export.mode = silent");
					Params.append("^OZSEP^");
					// Fetch type, server DM type and client DM type are limited to allowed values:
					// "concurrent" or else "batch"; "file" or else "memory"; "file" or "normal",
					// or else "memory".
					oz.util.SortProperties adjusted = normalizeFetchProperties(options);
					Params.append("connection.fetchtype = ");
					String tmpType = findPropertyValue(adjusted, ".fetchtype");
					if (tmpType.equalsIgnoreCase("concurrent"))
						Params.append(tmpType);
					else
						Params.append("batch");
					Params.append("^OZSEP^");
					Params.append("connection.serverdmtype = ");
					tmpType = findPropertyValue(adjusted, ".serverdmtype");
					if (tmpType.equalsIgnoreCase("file"))
						Params.append(tmpType);
					else
						Params.append("memory");
					Params.append("^OZSEP^");
					Params.append("connection.clientdmtype = ");
					tmpType = findPropertyValue(adjusted, ".clientdmtype");
					if (tmpType.equalsIgnoreCase("file") || tmpType.equalsIgnoreCase("normal"))
						Params.append(tmpType);
					else
						Params.append("memory");
					Params.append("^OZSEP^");
					Params.append("export.confirmsave = false");
					Params.append("^OZSEP^");
					Params.append("viewer.errorcommand = true");
					Params.append("^OZSEP^");
					Params.append("information.debug = debug");
					Params.append("^OZSEP^");
					Params.append("applet.showerrormessage=false");
					Params.append("^OZSEP^");
					Params.append("export.format =pdf");
					Params.append("^OZSEP^");
					Params.append(entry.getOutputType().trim());
					Params.append(".path=");
					Params.append(entry.file.getAbsolutePath());
					Params.append("^OZSEP^");
					Params.append(entry.getOutputType().trim());
					Params.append(".filename=");
					Params.append(entry.fileName);
					Params.append("^OZSEP^");
					Params.append("repository_agent.try_license_check=true");
					Params.append("^OZSEP^");
					Params.append(replaceTokens(entry.contentBuffer.toString(), "\n", "^OZSEP^"));
					String processorId = form.getExtraProperties().getProperty("global.processorid", "");
					if (oz.util.StringUtil2.isNullOrEmpty(processorId)) {
						Params.append("global.processorid=" + form.getTaskFileName());
					} else {
						Params.append("global.processorid=" + processorId);
					}
					Params.append("^OZSEP^");
					Params.append("html5svgviewer.rootpath="+getViewerRootPath(task.getTaskFileName()));
					Params.append("^OZSEP^");

					Params.append(buildPdfParams(form, reportName, queryParams));
					// The parameter file name is built from "pdf" and the current time, for
					// example "pdf123." gives "<temp root>/pdf123.param". It does not match the
					// task-based name, so this file is deleted explicitly further down.
					String paramFile = getParamFilePath(entry.getFormat() + System.currentTimeMillis() + ".");
					OutputStreamWriter writer = null;
					viewerParams = Params.toString();
					try {
						writer = new OutputStreamWriter(new FileOutputStream(paramFile), "UTF-8");
						writer.write('\ufeff');
						writer.write(viewerParams);
						writer.flush();
					} catch (Exception e) {
						log.error(e.getMessage());
						throw new oz.framework.cp.OZCPException("Param file write error : " + e.getMessage());
					} finally {
						try {
							writer.close();
						} catch (Exception e) {
						}
					}
					boolean userAppletMode = isAppletByteMode();

					runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
					boolean pdfSaved = false;
					// Same retry rule as the export writers, but savePdfFile is the check. A
					// successful check already runs the hook and moves the file, so the loop stops
					// at the first success.
					int maxRetries = task.getRetryInterval();
					for (int i = 0; i < maxRetries; i++) {
						if (timedOut) {
							log.debug("Viewer Make PDF time out. Retry count " + (i + 1));
							runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
						} else {
							if (savePdfFile(form, entry.file.getAbsolutePath(), entry.fileName)) {
								pdfSaved = true;
								break;
							}
							log.debug("Viewer Make PDF error. Retry count " + (i + 1));
							runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
						}
					}

					// The short-circuit keeps savePdfFile from running twice, and with it the hook
					// and the move, after the loop already succeeded.
					isSuccess = pdfSaved || savePdfFile(form, entry.file.getAbsolutePath(), entry.fileName);

					boolean bRetrySucesss = false;
					if (!isSuccess) {
						// A timeout with no task retry settings gets one rerun here.
						if (timedOut && task.getRetryCount() == 0 && task.getRetryInterval() == 0) {
							log.debug("Viewer Make PDF export time out. Retry export");
							runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
						} else {

							String msg = null;
							if (userAppletMode) {
								msg = (String) exportedBytes.get("errorMsg");
							} else {
								msg = viewerOutput.toString();
							}

							// Same fail-fast rule as the export paths. The message comes from the
							// byte map's "errorMsg" in byte mode and from the viewer output
							// otherwise.
							if (msg.indexOf("oz app error") >= 0 || (task.getRetryCount() != 0 || task.getRetryInterval() != 0)) {
								throw new oz.framework.cp.OZCPException(
										"[" + entry.fileName + "] is not exported properly :" + msg);
							}

							log.debug("Retry make pdf export.");
							runViewer(task.getTaskFileName() + task.getFormCategory() + "/" + task.getFormName(), paramFile);
							bRetrySucesss = true;
						}
					}

					if (bRetrySucesss) {
						isSuccess = savePdfFile(form, entry.file.getAbsolutePath(), entry.fileName);
					}

					// The parameter file is removed only after a success outside byte mode. Every
					// other outcome returns false.
					if (isSuccess && !userAppletMode) {
						try {
							new File(paramFile).delete();
						} catch (Exception e) {
							log.error("Make PDF temp param file is not deleted...");
						}
					} else {
						isSuccess = false;
						return false;
					}
				} else {
					errorMsg = "There is no export options for PDF";
					throw new SchedulerException(errorMsg);
				}
			} catch (oz.framework.cp.OZCPException e) {
				errorMsg = "during get OZ Data info from server" + e.getMessage();
				log.error(errorMsg, e);
				throw new SchedulerException(20603002, e.getMessage());
			} catch (oz.scheduler.ude.OZSchedulerUDEException e) {
				errorMsg = "during UDE use OZPDFManager" + e.getMessage();
				log.error(errorMsg, e);
				throw new SchedulerException(20401001, e.getMessage());
			} catch (Exception e) {
				errorMsg = "during use OZPDFManager" + e.getMessage();
				log.error(errorMsg, e);
				throw new SchedulerException(20401001, e.getMessage());
			}
		} catch (SchedulerException e) {
			notifyFailure(e);
			throw e;
		} finally {
			if (oz.scheduler.main.LogConfigurator2.pointFlags == 4
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 5
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 6
					|| oz.scheduler.main.LogConfigurator2.pointFlags == 7) {
				String log = memoryLogLine(taskPath, "END", getConcurrentCount(), getWaitQueueCount());
				monitorLog.info(log);
				log = null;
			}

			this.markType = "END";
			executeTime = System.currentTimeMillis() - infoStart;
			successFlag = String.valueOf(isSuccess);
			PropertiesManager.setTraceUDL(this);
		}
		return true;
	}

	/**
	 * Turns the form's input parameters into viewer arguments. Names starting with "[FORM]." lose
	 * that 7-character prefix and become connection.argsN, and names starting with an ODI name and
	 * a dot become odi.<name>.argsN, each group followed by its pcount. Example: "[FORM].year"
	 * with value 2020 gives "connection.args1=year=2020".
	 */
	private String buildPdfParams(oz.scheduler.task.TaskDefinition scheduledForm, String reportName,
			Parameter[] queryParams) throws oz.framework.cp.OZCPException {
		StringBuffer Params = new StringBuffer();
		int pValueCounter = 0;
		for (int i = 0; i < queryParams.length; i++) {
			if (queryParams[i].name.startsWith("[FORM].")) {
				pValueCounter++;
				Params.append("connection.args" + pValueCounter + "=" + queryParams[i].name.substring(7) + "=" + queryParams[i].value
						+ "^OZSEP^");
			}
		}
		Params.append("connection.pcount=" + pValueCounter + "^OZSEP^");
		int odiCounter = 0;
		// The ODI list comes from the scheduler API for the form's category and name. The order of
		// that list sets the order of the odi.odinames line below.
		oz.framework.odm.OdiEntry[] odiArray = scheduledForm.createSchedulerApi(false).getODIList(scheduledForm.getFormCategory(),
				scheduledForm.getFormName());
		for (int i = 0; i < odiArray.length; i++) {
			int paramCounter = 0;
			for (int j = 0; j < queryParams.length; j++) {
				if (queryParams[j].name.startsWith(odiArray[i].getODIName() + ".")) {
					paramCounter++;
					Params.append("odi." + odiArray[i].getODIName() + ".args" + paramCounter + "="
							+ queryParams[j].name.substring(odiArray[i].getODIName().length() + 1) + "="
							+ queryParams[j].value + "^OZSEP^");
				}
			}

			Params.append("odi." + odiArray[i].getODIName() + ".pcount=" + paramCounter + "^OZSEP^");

		}
		if (odiArray.length > 0) {
			Params.append("odi.odinames=" + odiArray[0].getODIName());
			for (int i = 1; i < odiArray.length; i++) {
				Params.append("," + odiArray[i].getODIName());
			}
			Params.append("^OZSEP^");
		}

		return Params.toString();

	}

	/**
	 * Checks that the PDF exists, in the byte map or on disk, then normalizes the byte map, runs
	 * the hook and, outside byte mode, moves the PDF into "<repository>/pdf/", replacing any file
	 * with the same name. It returns false when the PDF is missing, when the run timed out, or
	 * when the move fails.
	 */
	private boolean savePdfFile(oz.scheduler.task.TaskDefinition form, String path, String fileName)
			throws Exception {
		File pdfFile = null, repoFile = null, oldFile = null;

		if (isAppletByteMode()) {
			path = oz.util.archive.PathNormalizer.normalize(path);
			fileName = oz.util.archive.PathNormalizer.normalize(fileName);
			String fileName2 = path + File.separator + fileName;
			fileName2 = oz.util.StringUtil2.replaceAllLiteral(fileName2, "\\", "/");
			// The map key is tried with forward slashes first and then with backslashes.
			boolean exportSuccess = exportedBytes.containsKey(fileName2);
			if (!exportSuccess) {
				String f1 = oz.util.StringUtil2.replaceAllLiteral(fileName2, "/", "\\");
				exportSuccess = exportedBytes.containsKey(f1);
			}

			if (!exportSuccess) {
				log.debug("[" + fileName2 + "] is not exported properly");
				return false;
			}
		} else {
			path = oz.util.archive.PathNormalizer.normalize(path);
			fileName = oz.util.archive.PathNormalizer.normalize(fileName);
			String repoDir = oz.util.archive.PathNormalizer.normalize(PropertiesManager.getRepositoryRootDir() + "/pdf/");

			pdfFile = new File(path, fileName);
			repoFile = new File(repoDir);
			oldFile = new File(repoFile, fileName);

			// After a timeout any partial PDF is deleted and the check fails, so the caller reruns
			// or gives up.
			if (timedOut) {
				if (pdfFile.exists()) {
					pdfFile.delete();
				}
				return false;
			} else {
				if (!pdfFile.exists()) {
					log.debug("[" + pdfFile.getAbsoluteFile() + "] is not exported properly");
					return false;
				}
			}
		}

		if (isAppletByteMode()) {
			if (exportedBytes != null) {
				exportedBytes.remove("errorMsg");
				java.util.Enumeration enum1 = exportedBytes.keys();
				while (enum1.hasMoreElements()) {
					String key1 = (String) enum1.nextElement();
					if (key1.endsWith("dont.touch.this.file")) {
						exportedBytes.remove(key1);
						continue;
					}

					byte[] value1 = (byte[]) exportedBytes.get(key1);
					exportedBytes.remove(key1);
					String newKey = key1.substring(key1.lastIndexOf("\\") + 1);
					exportedBytes.put(newKey, value1);
				}
			} else {
				exportedBytes = new java.util.Hashtable();
			}
		}

		// The hook's return value is ignored here. Reaching this point counts as success for the
		// PDF path.
		if (form.getUdeInstance() != null) {
			if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
				task.getExtraProperties().put("logTrace", viewerOutput.toString());
				((OZSchedulerUserDefinedPostTaskExecuteEx) task.getUdeInstance()).postTaskExecuteSuccess(
						task.getUdeProperties(), task.getExtraProperties(), this, ((OZCategory) log).getCategory());

			} else if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecute) {
				((OZSchedulerUserDefinedPostTaskExecute) task.getUdeInstance()).postTaskExecute(task.getUdeProperties(),
						task.getExtraProperties(), this, ((OZCategory) log).getCategory());
			} else {

				// OZSchedulerUserDefinedPostTaskExecuteOZLog
				task.getExtraProperties().put("logTrace", viewerOutput.toString());
				((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.getUdeInstance()).postTaskExecuteSuccess(
						task.getUdeProperties(), task.getExtraProperties(), this, log);
			}
		}

		// The byte map is cleared after every successful check, so a later rerun starts with the
		// map of that run only.
		if (exportedBytes != null)
			exportedBytes.clear();
		exportedBytes = null;

		log.info("Making Export files was successful.");
		if (!isAppletByteMode()) {
			repoFile.mkdirs();
			boolean result = true;
			if (oldFile.exists()) {
				if (oldFile.delete() == false)
					result = false;
			}
			// A rename can fail across file systems, so copying is the fallback. A failed delete
			// of the old file or a failed move changes the log message.
			boolean moved = pdfFile.renameTo(oldFile);
			if (!moved) {
				moved = oz.util.StreamUtil.copyFile(pdfFile, oldFile);
			}
			if (result == true && moved) {
				log.info(oldFile.getName() + " is replaced to Scheduler Repository");
			} else {
				log.error("Fail to replace [" + oldFile.getName()
						+ "] file to Scheduler Repository. please check permission to file");
			}
			if (!moved) {
				return false;
			}
		}
		return true;
	}

	/**
	 * StringTokenizer treats every character of regex as a delimiter, not as a regular expression.
	 * Empty tokens are dropped, and the replacement follows every token, including the last.
	 * Example: "a\n\nb" gives "a^OZSEP^b^OZSEP^".
	 */
	private String replaceTokens(String input, String regex, String replace) {
		StringBuffer Params = new StringBuffer();

		java.util.StringTokenizer tok = new java.util.StringTokenizer(input, regex);

		String temp = null;
		while (tok.hasMoreTokens()) {
			Params.append(tok.nextToken());
			Params.append(replace);
		}
		tok = null;
		return Params.toString();
	}

	private String memoryLogLine(String name, String type, int concurrent, int queued) {
		Runtime rt = Runtime.getRuntime();
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		// Integer division in MB happens before the conversion to float, so both values are whole
		// numbers. c_total holds used memory and c_free holds total memory. Example: used 300 MB
		// of 512 MB gives "TYPE\t | 300.0MB\t | 512.0MB\t | ...".
		float c_total = (total - free) / 1024 / 1024;
		float c_free = total / 1024 / 1024;

		StringBuffer buff = new StringBuffer();
		buff.append(type);
		buff.append("\t | ");
		buff.append(c_total);
		buff.append("MB\t | ");
		buff.append(c_free);
		buff.append("MB\t | ");
		buff.append(concurrent);
		buff.append("\t | ");
		buff.append(queued);
		buff.append("\t | ");
		buff.append(name);
		buff.append("\t");
		return buff.toString();
	}

	/**
	 * Looks first for a file with the entry's extension directly in the temporary folder through
	 * ExtensionFilter, then falls back to a recursive name-suffix scan.
	 */
	private boolean hasExportedFile(oz.scheduler.task.ReportEntry outFile) {
		boolean exportSuccess = true;
		String[] fileList = outFile.outputFile.list(new oz.scheduler.main.ExtensionFilter(outFile.getFormat()));

		if (fileList == null) {
			exportSuccess = false;
		} else if (fileList.length > 0) {
			exportSuccess = true;
		} else {
			exportSuccess = false;
		}
		if (!exportSuccess) {
			exportSuccess = containsFileOfType(outFile.outputFile.listFiles(), outFile);
		}
		return exportSuccess;
	}

	/**
	 * Suffix matching is case-insensitive. A plain file at this level returns true at the first
	 * match; a subfolder's result is stored in exportSuccess and the scan of this level continues.
	 */
	private boolean containsFileOfType(File[] flist, oz.scheduler.task.ReportEntry outFile) {
		boolean exportSuccess = false;
		for (int n = 0; n < flist.length; n++) {
			if (flist[n].isDirectory()) {
				exportSuccess = containsFileOfType(flist[n].listFiles(), outFile);
			} else {
				if (flist[n].getName().toLowerCase().endsWith(outFile.getFormat().toLowerCase())) {
					exportSuccess = true;
					return true;
				}
			}
		}
		return exportSuccess;
	}

	/**
	 * Matches the entry's file name without its extension against the map keys. Each key is cut to
	 * start at its last separator, keeping that separator, so a match must be at index 1 or later.
	 * Example: "C:\out\report.pdf" becomes "\report.pdf", where "report" is found at index 1.
	 */
	private boolean matchesSavedFile(oz.scheduler.task.ReportEntry outFile) {
		boolean exportSuccess = false;
		String nm = outFile.fileName.substring(0, outFile.fileName.lastIndexOf("."));

		java.util.Enumeration enum1 = exportedBytes.keys();
		String key2 = null;
		while (enum1.hasMoreElements()) {
			key2 = (String) enum1.nextElement();
			if (key2.lastIndexOf(File.separator) > 0) {
				key2 = key2.substring(key2.lastIndexOf(File.separator));
			}
			if (key2.indexOf(nm) > 0) {
				exportSuccess = true;
				break;
			}
		}
		return exportSuccess;
	}

	private void removeParamFile(boolean success, oz.scheduler.task.TaskInfo task2) {
		// Setting 0 removes the file only after success, 1 always removes it, and 2 or higher
		// keeps it.
		if ((PropertiesManager.isRemoveParamFile() < 2)) {
			if (success || PropertiesManager.isRemoveParamFile() == 1) {

				File removeFile = new File(getParamFilePath(task2.getTaskFileName()));
				if (removeFile.exists()) {
					if (removeFile.delete()) {
						log.debug("Remove parameter file :" + removeFile.getAbsolutePath());
					} else {
						log.debug("Fail to remove parameter file :" + removeFile.getAbsolutePath());
					}
				}
			}
		}

	}

	/**
	 * Pairs ";"-separated categories with ";"-separated form names by position. Example: "a;b" and
	 * "x;y" give "a/x" and "b/y". Returns null when the category list is null.
	 */
	public String[] getReportFiles() {
		String[] f1 = oz.util.StringUtil2.tokenize(task.getFormCategory(), ";");
		String[] f2 = oz.util.StringUtil2.tokenize(task.getFormName(), ";");
		String[] retVal = null;
		if (f1 != null) {
			retVal = new String[f1.length];
			for (int i = 0; i < f1.length; i++) {
				retVal[i] = f1[i] + "/" + f2[i];
				retVal[i] = oz.util.archive.PathNormalizer.normalize(retVal[i]);
			}
		}
		return retVal;
	}

	public String getSchedulingType() {
		return task.getSchedulingType();
	}

	/**
	 * The last parameter text sent to the viewer, exposed for tracing.
	 */
	private String viewerParams = "";

	public String getViewerParamString() {
		return viewerParams;
	}

	/**
	 * Number of viewer runs currently holding the shared gate.
	 */
	public int getConcurrentCount() {
		return PeriodicCheckThread.waiter.inUse();
	}

	public long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * "EXE" once a viewer run has passed the gate and "END" when a task finishes. Read through the
	 * trace target.
	 */
	private String markType = "";

	public String getMarkType() {
		return markType;
	}

	public long getServiceTime() {
		return System.currentTimeMillis();
	}

	public String getTaskID() {
		return task.getTaskFileName();
	}

	public long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	/**
	 * Tasks waiting in the scheduler queue plus runs waiting at the gate.
	 */
	public int getWaitQueueCount() {
		return OZScheduler.queue.taskCount() + PeriodicCheckThread.waiter.queueLength();
	}

	/**
	 * Overwritten by each failing step, so it holds the most recent message, which is copied into
	 * failed results.
	 */
	private String errorMsg = "";

	public String getErrorMsg() {
		return errorMsg;
	}

	private long executeTime = 0;

	public long getExecuteTime() {
		return executeTime;
	}

	/**
	 * Absolute repository paths of the files moved for this task. getExportedFileName returns null
	 * when none were moved.
	 */
	private java.util.Vector exportedFiles = null;

	public String[] getExportedFileName() {
		if (exportedFiles != null && exportedFiles.size() > 0) {
			String[] retVal = new String[exportedFiles.size()];
			exportedFiles.copyInto(retVal);
			return retVal;
		} else {
			return null;
		}
	}

	/**
	 * "" until set. The PDF and print paths store "true" or "false", while exportWithViewer and
	 * exportWithAViewer only set "false".
	 */
	private String successFlag = "";

	public String isSuccessfulString() {
		return successFlag;
	}

	/**
	 * Returns the entries' temporary folder paths. Those folders may already have been deleted by
	 * cleanTempDirs.
	 */
	public String[] getExportFolder() {

		if (pdfMode) {
			return new String[] { pdfFolder };
		}

		if (exportFiles != null) {
			String[] retVal = new String[exportFiles.size()];
			for (int i = 0; i < exportFiles.size(); i++) {
				retVal[i] = ((oz.scheduler.task.ReportEntry) exportFiles.elementAt(i)).outputFile.getAbsolutePath();
			}
			return retVal;
		} else {
			return new String[0];
		}
	}

	public int getPageCopy() {
		return pageCopies;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getPageRange() {
		return pageRange;
	}

	public String getPrinterDriverName() {
		return printerDriverName;
	}

	public String getPrinterName() {
		return printerName;
	}

	private java.util.Hashtable byteCache = null;
	/**
	 * Output path, or file name after normalization, mapped to the exported bytes, plus an
	 * "errorMsg" text entry until normalization removes it. Replaced by each in-JVM byte-mode run.
	 */
	private java.util.Hashtable exportedBytes = null;

	public java.util.Hashtable getByteArray() {
		if (isAppletByteMode()) {
			return exportedBytes;
		} else {
			return readExportedBytes();
		}
	}

	/**
	 * Puts the formatted detail under "errorMsgForMail" and calls the hook's failure method.
	 * Exceptions from the hook are only logged, so the caller still rethrows its original
	 * exception.
	 */
	private void notifyFailure(SchedulerException exception) {
		if (task.getUdeInstance() != null) {
			try {
				if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
					task.getExtraProperties().put("errorMsgForMail", buildErrorDetail(exception.getMessage()));
					((OZSchedulerUserDefinedPostTaskExecuteEx) task.getUdeInstance())
							.postTaskExecuteFail(task.getUdeProperties(), task.getExtraProperties(), this,
									((OZCategory) log).getCategory());

				} else {
					task.getExtraProperties().put("errorMsgForMail", buildErrorDetail(exception.getMessage()));
					((OZSchedulerUserDefinedPostTaskExecuteOZLog) task.getUdeInstance())
							.postTaskExecuteFail(task.getUdeProperties(), task.getExtraProperties(), this, log);
				}
			} catch (oz.scheduler.ude.OZSchedulerUDEException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	public oz.util.SortProperties getExportMap() {
		return task.getExtraProperties();
	}

	/**
	 * Always returns the empty string.
	 */
	public String getSVGType() {
		return "";
	}

}
