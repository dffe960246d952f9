package oz.scheduler.result;
import com.ralreto.log4oz.OZLog;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkSchedulerAPI;
import oz.framework.log.OZLogManager;
import oz.framework.odm.OdiEntry;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.LogConfigurator2;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.ReportConfig2;
import oz.scheduler.task.TaskDefinition;
import oz.scheduler.task.TaskInfo;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.util.AppenderLoader;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSCHEDULERVER;

// Thread that executes one scheduled task: runs the viewer and reads its output, builds viewer
// commands and form parameters, exports data models, creates output directories and dispatches
// the task by its mode.
public class FormResultSaveThread extends Thread implements OZUDEPostTarget, OZEndTarget, OZExecuteTarget {
	static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".FormResultSaveThread");

	private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");

	private static Vector pending;

	TaskInfo task;

	private FailureReport errorMailer;

	private StringBuffer output = new StringBuffer();

	private boolean timedOut = false;

	private Hashtable byteArrays = null;

	private String executionMode = "";

	private String errorMsg = "";

	private long elapsedMillis = 0L;

	private int pageCount = 0;

	private String label = "";

	private int counter = 0;

	private String groupName = "";

	private String prefix = "";

	private boolean runViewer(String fileName, String viewerName) {
		boolean bool = false;

		if (!OZScheduler.getChecker().isValid()) {
			return false;
		}
		if (PropertiesManager.getViewerType().equalsIgnoreCase("Applet")) {
			int timeout = PropertiesManager.getViewerTimeout();
			int timeout2 = task.getRetryCount();
			// A positive per-task count replaces the global viewer timeout in minutes; zero or
			// less keeps the global value.
			if (timeout2 > 0) {
				timeout = timeout2;
			}
			this.executionMode = "EXE";
			PropertiesManager.setTraceUDL(this);
			this.key = PathNormalizer.normalize(this.key);
			// Flag values 2, 3, 6 and 7 enable start monitoring; 4 to 7 enable the end record
			// written in run().
			if ((LogConfigurator2.pointFlags == 2) ||
					(LogConfigurator2.pointFlags == 3) ||
					(LogConfigurator2.pointFlags == 6) ||
					(LogConfigurator2.pointFlags == 7)) {
				monitorLog.info(buildMemoryStatus(this.key, "EXE", getConcurrentCount(), getWaitQueueCount()));
			}
			if (shouldKeepInMemory()) {
				MemoryReportThread ct = new MemoryReportThread(log, this.output, fileName);
				if (timeout > 0) {
					ct.start();
					log.debug("Time out check start...");
					try {
						// The timeout is in minutes, for example 3 gives 180000 ms; a thread still
						// alive afterwards is interrupted and the task marked timed out.
						ct.join(timeout * 60 * 1000);
					} catch (InterruptedException e) {
						log.error(e.getMessage());
					}
					if (ct.isAlive()) {
						this.timedOut = true;
						log.debug("process is remove.");
						ct.interrupt();
						log.debug("Time out check finish...");
					} else {
						log.debug("Time out check finish...");
						this.timedOut = false;
					}
				} else {
					ct.start();
					try {
						ct.join();
					} catch (InterruptedException e) {
						log.error(e.getMessage());
					}
					this.timedOut = false;
					log.debug("Time out check is false.");
				}

				// The in-memory path returns only the byte arrays and success flag; the page and
				// job counters keep their previous values.
				this.byteArrays = ct.getResult();
				return ct.success;
			}

			ReportThread ct = new ReportThread(log, this.output, fileName);
			if (timeout > 0) {
				ct.start();
				log.debug("Time out check start...");
				try {

					ct.join(timeout * 60 * 1000);
				} catch (InterruptedException e) {
					log.error(e.getMessage());
				}
				if (ct.isAlive()) {
					this.timedOut = true;
					log.debug("process is remove.");
					ct.interrupt();
					log.debug("Time out check finish...");
				} else {
					log.debug("Time out check finish...");
					this.timedOut = false;
				}
			} else {
				ct.start();
				try {

					ct.join();
				} catch (InterruptedException e) {
					log.error(e.getMessage());
				}
				this.timedOut = false;
				log.debug("Time out check is false.");
			}

			this.counter = ct.getPageCount();
			this.groupName = ct.getJobNames();
			this.pageCount = ct.getTotalCount();
			this.label = ct.getPrinter();
			this.prefix = ct.getMessage();
			return ct.success;
		}

		StringBuilder buf1 = new StringBuilder();
		buf1.append(buildViewerCommand(viewerName));

		buf1.append("\"").append(fileName).append("\"");
		buf1.append(" /token ");

		buf1.append("\"").append("^OZSEP^").append("\"");

		Process proc = null;
		ViewerTimeoutWatcher timer = null;
		try {
			this.key = PathNormalizer.normalize(this.key);
			if ((LogConfigurator2.pointFlags == 2) ||
					(LogConfigurator2.pointFlags == 3) ||
					(LogConfigurator2.pointFlags == 6) ||
					(LogConfigurator2.pointFlags == 7)) {
				monitorLog.info(buildMemoryStatus(this.key, "EXE", getConcurrentCount(), getWaitQueueCount()));
			}

			this.executionMode = "EXE";
			PropertiesManager.setTraceUDL(this);

			if (AppenderLoader.useArgArray) {
				proc = Runtime.getRuntime().exec(buildViewerArgs(buf1.toString(), fileName));
			} else {
				proc = Runtime.getRuntime().exec(buf1.toString());
			}

			timer = new ViewerTimeoutWatcher(this, proc);
			timer.start();

			ServerContext.register(proc);

			BufferedReader inRead = null;
			boolean isPrinter = false;
			boolean isExporter = false;
			boolean isOza = false;
			// Line positions inside the printer, export and oza export sections of the viewer output
			int nList = 0;
			int tList = 0;
			int aList = 0;
			try {
				this.output = new StringBuffer();
				inRead = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				for (String line = inRead.readLine(); line != null; line = inRead.readLine()) {
					this.output.append(line);

					// Section markers are matched by substring, so "oz printer" also matches the
					// closing "/oz printer" line; the close test runs after the open test, so a
					// closing line ends the section on the same pass.
					if ((!isPrinter) && (line.indexOf("oz printer") >= 0)) {
						isPrinter = true;
					}
					if ((isPrinter) && (line.indexOf("/oz printer") >= 0)) {
						isPrinter = false;
					}
					if (isPrinter) {
						// nList counts every output line from the start and is never reset when a
						// printer section opens, so these positions are absolute line indexes in
						// the viewer output; a line with index 2 equal to "0" means success.
						switch (nList) {
							case 2:
								if ("0".equals(line)) {
									bool = true;
								} else {
									bool = false;
								}
								break;
							case 4:
								label = line;
								break;
							case 5:
								// Counts are summed rather than replaced, so several printer
								// sections add up; a value that is not a number adds 0.
								this.counter += StringUtil2.parseIntOrDefault(line, 0);
								break;
							case 6:
								this.pageCount += StringUtil2.parseIntOrDefault(line, 0);
								break;
							case 7:
								// Job names from several sections are joined with ";", for example
								// "a" then "b" gives "a;b".
								if ((this.groupName != null) && (this.groupName.length() > 0)) {
									this.groupName = (this.groupName + ";" + line);
								} else {
									this.groupName = line;
								}
								break;
							case 9:
								this.prefix = line;
						}

					}

					nList++;

					// Unlike nList, tList and aList restart at 0 when their section opens, so
					// index 4 is the fifth line counting from the marker line itself.
					if ((!isExporter) && (line.indexOf("oz export") >= 0)) {
						isExporter = true;
						tList = 0;
					}
					if ((isExporter) && (line.indexOf("/oz export") >= 0)) {
						isExporter = false;
					}
					if (isExporter) {
						switch (tList) {
							case 4:
								this.pageCount += StringUtil2.parseIntOrZero(line);
								break;
						}

					}

					tList++;

					// Reading stops at the first closing marker of this section, so nothing after
					// it is read.
					if ((!isOza) && (line.indexOf("oza export") >= 0)) {
						isOza = true;
						aList = 0;
					}
					// Reading stops at the end of the oza export section
					if ((isOza) && (line.indexOf("/oza export") >= 0)) {
						break;
					}
					if (isOza) {
						switch (aList) {
							case 4:
								this.pageCount += StringUtil2.parseIntOrZero(line);
								break;
						}

					}

					aList++;
				}
			}
			catch (Exception e1) {
				log.error("Error : " + e1.getMessage());
			} finally {
				try {
					// inRead stays null if the stream could not be wrapped; the resulting
					// exception is swallowed here.
					inRead.close();
				} catch (Exception localException1) {
				}
			}
			// Waiting after the stream is drained avoids blocking on a full output pipe before the
			// process can exit.
			proc.waitFor();
		}
		catch (IOException e3) {
			e3.printStackTrace();
			log.error(e3.getMessage());
		}
		catch (Exception qe) {
			qe.printStackTrace();
			log.error(qe.getMessage());
		}
		finally {
			// The timeout flag is taken from the watcher, so a killed viewer is reported as timed
			// out even when output was partly read.
			if (timer != null) {
				this.timedOut = timer.isTimedOut();
				timer.setCancelled(true);
			}
			try {
				if (proc != null) {
					// The process is destroyed only if it was still registered, so a process
					// already removed elsewhere is not destroyed twice.
					if (ServerContext.unregister(proc)) {
						proc.destroy();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				log.error(t.getMessage());
			} finally {
				proc = null;
			}
		}
		return bool;
	}

	private String[] buildViewerArgs(String cmd, String fileName) {
		String[] cmdArray = new String[5];

		int aCmd = cmd.lastIndexOf("ozcViewer.exe");

		cmdArray[0] = cmd.substring(0, aCmd + "ozcViewer.exe".length());
		// The second argument is the five characters that follow the executable name and one
		// separator, such as the switch written by buildViewerCommand; a command without
		// "ozcViewer.exe" makes lastIndexOf return -1 and the slices start near the beginning of
		// the string.
		cmdArray[1] = cmd.substring(aCmd + "ozcViewer.exe".length() + 1, aCmd + "ozcViewer.exe".length() + 6);
		cmdArray[2] = ("\"" + fileName + "\"");
		cmdArray[3] = "/token";
		cmdArray[4] = ("\"^OZSEP^\"");
		return cmdArray;
	}

	private String buildViewerCommand(String viewerName) {
		StringBuffer buf = new StringBuffer();
		String vtype = PropertiesManager.getViewerType();
		String vdir = PropertiesManager.getViewerDir();
		if (vtype.equalsIgnoreCase("ActiveX")) {
			if (viewerName.equalsIgnoreCase("AViewer")) {
				String filename = "OZAViewer.exe";
				String vdir2 = PropertiesManager.getAViewerDir();
				if (new File("viewer/" + filename).exists()) {
					buf.append("aviewer/");
				} else {
					if ((vdir2 != null) && (vdir2.length() > 0)) {
						// A directory setting that already names the executable is cut back to its
						// folder, so the file name is appended only once.
						if (vdir2.toLowerCase().endsWith(filename.toLowerCase()))
							buf.append(vdir2.substring(0, vdir2.length() - filename.length()));
						else if (!vdir2.endsWith("/"))
							buf.append(vdir2 + "/");
						else {
							buf.append(vdir2);
						}
					} else {
						buf.append("");
					}
				}
				buf.append(filename + " /file ");
			} else {
				if (new File("viewer/ozcViewer.exe").exists()) {
					buf.append("viewer/");
				} else {
					if ((vdir != null) && (vdir.length() > 0)) {
						if (vdir.toLowerCase().endsWith("ozcViewer.exe".toLowerCase()))
							buf.append(vdir.substring(0, vdir.length() - "ozcViewer.exe".length()));
						else if (!vdir.endsWith("/"))
							buf.append(vdir + "/");
						else {
							buf.append(vdir);
						}
					} else {
						buf.append("");
					}
				}
				buf.append("ozcViewer.exe /file ");
			}
		} else if (vtype.equalsIgnoreCase("Sun1.3")) {
			String jPath = "";
			String jHome = System.getProperty("java.home");
			if ((jHome != null) && (jHome.length() >= 1) &&
					(jHome.endsWith("jre"))) {
				// "java.home" ending in "jre" is mapped to its sibling bin folder, for example
				// "C:\jdk\jre" gives "C:\jdk\bin\"; otherwise JavaW is found from the path.
				jPath = jHome.substring(0, jHome.length() - 3) + "bin\\";
			}

			if (new File("viewer/oz13app.jar").exists()) {
				buf.append(jPath);
				buf.append("JavaW -cp viewer/oz13app.jar oz.application.OZIEApplication");
				buf.append(" /ozpath viewer/");
			} else {
				String vdir_tmp = "";
				if ((vdir != null) && (vdir.length() > 0)) {
					if (vdir.toLowerCase().endsWith("oz13app.jar"))
						vdir_tmp = vdir;
					else if (!vdir.endsWith("/"))
						vdir_tmp = vdir + "/" + "oz13app.jar";
					else
						vdir_tmp = vdir + "oz13app.jar";
				}
				else {
					vdir_tmp = "oz13app.jar";
				}
				buf.append(jPath);
				buf.append("JavaW -cp " + vdir_tmp + " oz.application.OZIEApplication");
			}

			buf.append(" /slp false");
		}
		return buf.toString();
	}

	/**
	 * Builds "^OZSEP^"-separated entries: parameters prefixed "[FORM]." become numbered connection
	 * args with the prefix removed, followed by per-data-model args and counts and a comma list of
	 * data model paths.
	 */
	private String buildFormParams(String fileName, Parameter[] args) throws OZCPException {
		TaskDefinition task = (TaskDefinition) this.task;
		StringBuffer buf = new StringBuffer();

		int k = 0;
		for (int j = 0; j < args.length; j++) {
			if (args[j].name.startsWith("[FORM].")) {
				k++;
				// substring(7) removes the seven characters of "[FORM].".
				buf.append("connection.args" + k + "=" + args[j].name.substring(7) + "=" + args[j].value + "^OZSEP^");
			}
		}
		buf.append("connection.pcount=" + k + "^OZSEP^");

		OZFrameworkSchedulerAPI scp = this.task.createSchedulerApi(false);
		OdiEntry[] odis = scp.getODIList(task.getTaskName2(), task.getCategory());
		int j = 0;
		for (int i = 0; i < odis.length; i++) {
			int odn = 0;
			for (int k1 = 0; k1 < args.length; k1++) {
				// A parameter belongs to a data model when its name starts with that model's full
				// path and a dot; the dot keeps "a.b" from matching parameters of "a.bc".
				if (args[k1].name.startsWith(odis[i].getFullPath() + ".")) {
					odn++;
					buf.append("odi." + odis[i].getFullPath() + ".args" + odn + "=" + args[k1].name.substring(odis[i].getFullPath().length() + 1) + "=" + args[k1].value + "^OZSEP^");
				}
			}
			buf.append("odi." + odis[i].getFullPath() + ".pcount=" + odn + "^OZSEP^");
		}
		if (odis.length > 0) {
			buf.append("odi.odinames=" + odis[0].getFullPath());
			for (int i2 = 1; i2 < odis.length; i2++) {
				buf.append("," + odis[i2].getFullPath());
			}
			buf.append("^OZSEP^");
		}
		return buf.toString();
	}

	private void exportDataModel(String fileName, Parameter[] args) throws OZCPException {
		TaskDefinition task = (TaskDefinition) this.task;
		OZFrameworkSchedulerAPI scp = this.task.createSchedulerApi(false);
		scp.loginToServer();
		OdiEntry[] odis = this.task.createSchedulerApi(false).getODIList(task.getTaskName2(), task.getCategory());
		int j = 0;
		for (int i = 0; i < odis.length; i++) {
			int k = 0;
			Vector keys = new Vector();
			Vector values = new Vector();
			for (int k1 = 0; k1 < args.length; k1++) {
				if (args[k1].name.startsWith(odis[i].getFullPath() + ".")) {
					k++;
					String key = args[k1].name.substring(odis[i].getFullPath().length() + 1);
					String value = args[k1].value;
					keys.add(key);
					values.add(value);
				}
			}
			// Keys and values are added together, so both vectors hold exactly k entries.
			Parameter[] keyValues = new Parameter[k];

			int i2 = 0;
			for (i2 = 0; i2 < k; i2++) {
				keyValues[i2] = new Parameter((String) keys.elementAt(i2), (String) values.elementAt(i2));
			}
			// Every data model is sent, even one with no matching parameters, in which case an
			// empty array is passed.
			scp.setSettingScheduledDM(false, odis[i].getGroup(), odis[i].getCategory(), odis[i].getFullPath() + ".odi", keyValues, "");
		}
	}

	private File createFile(String path) throws IOException {
		if (path == null) {
			return new File(".");
		}
		String fullPath = null;
		// A UNC prefix "\\" is kept outside normalization so the leading double backslash is not
		// collapsed; a path shorter than two characters makes substring throw.
		if (path.substring(0, 2).equalsIgnoreCase("\\\\"))
			fullPath = "\\\\" + PathNormalizer.normalize(path.substring(2));
		else {
			fullPath = PathNormalizer.normalize(path);
		}
		File parent = new File(fullPath);

		if (!parent.exists()) {
			// Existence is tested again after a failed mkdirs, since another thread may have
			// created the directory meanwhile.
			if ((!parent.mkdirs()) && (!parent.exists())) {
				throw new IOException(path + ": Can't make directory");
			}
		}

		return parent;
	}

	String key = "";

	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		try
		{
			// Modes 1 to 6 pick a handler; any other value runs the basic task.
			switch (this.task.getMode())
			{
				case 1:
					log.debug("TaskExecute Start TASK_DIRECT...");
					doDirectTask();
					break;
				case 6:
					log.debug("TaskExecute Start AViewerTag...");
					doTaskAViewerTag();
					break;
				case 2:
					log.debug("TaskExecute Start TASK_OZU...");
					doTaskOZU();
					break;
				case 3:
					log.debug("TaskExecute Start TASK_SDM...");
					doTaskBasicAlt();
					break;
				case 5:
					log.debug("TaskExecute Start TASK_BASIC_EX...");
					doTaskBasicEx();
					break;
				case 4:
					log.debug("TaskExecute Start TASK_PRINT...");
					doTaskPrint();
					break;
				default:
					log.debug("TaskExecute Start TASK_BASIC...");
					doTaskBasic();
			}
		}
		finally
		{

			// Cleanup in finally runs however the handler ends, so the shared slot is released and
			// the end status and idle time are always recorded.
			ServerContext.instance.release();

			if ((LogConfigurator2.pointFlags == 4) ||
					(LogConfigurator2.pointFlags == 5) ||
					(LogConfigurator2.pointFlags == 6) ||
					(LogConfigurator2.pointFlags == 7)) {
				monitorLog.info(buildMemoryStatus(this.key, "END", getConcurrentCount(), getWaitQueueCount()));
			}
			this.executionMode = "END";
			this.elapsedMillis = (System.currentTimeMillis() - startTime);

			PropertiesManager.setTraceUDL(this);

			PropertiesManager.setIdleTime(System.currentTimeMillis());
		}
	}

	private void doDirectTask() {
		try {
			if (OZScheduler.isSVGSERVICE()) {
				throw new SchedulerException(270006001, "Scheduler server license does not exist.");
			}

			this.task.resetCalculator();

			log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is started.");

			((ReportConfig2) this.task).resolveParameters();

			executeDirectExport();

			this.task.refreshNextRun(true);

			writeExecutionLog("");

			log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is successfully finished.");
		} catch (Throwable e) {
			System.out.println(e);
			e.printStackTrace();

			String message = null;

			// The next run is refreshed even on failure, so one failure does not stop later runs.
			this.task.refreshNextRun(false);

			writeExecutionLog(e.getMessage());

			if ((e instanceof SchedulerException)) {
				log.error(e.getMessage(), ((SchedulerException) e).getOriginEx());
			} else {
				log.error(e.getMessage(), e);
			}

			// A mail error is only logged, so the failure still reaches the post-task hook and the
			// final status.
			if ((PropertiesManager.isErrorNotify()) || (this.task.isPaused())) {
				try {
					message = this.errorMailer.buildReport(this.task, e.getMessage());
					if (PropertiesManager.isErrorNotify()) {
						log.info("Sending mail to notify error to sender...");
						sendMailWithRetry(message, true, true, false);
					}
					if (this.task.isPaused()) {
						log.info("Sending mail to notify error to recipient...");
						sendMailWithRetry(message, false, true, false);
					}
				}
				catch (Exception me) {
					log.error(me.getMessage(), me);
				}
			}

			notifyPostTaskFailure(e);

			log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is unsuccessfully finished.");
		} finally {
			try {
				// Type 2 tasks advance to their next schedule; other types are removed after one
				// run, and either way the status returns to 'W'.
				if (this.task.getType() == 2) {
					this.task.advanceSchedule(false);
					if (log.isDebugEnabled())
						this.task.getNextRunString();
				}
				else {
					deleteTaskInfo();
				}
				this.task.setStatus('W');
			} catch (Exception e) {
				log.error("TaskExcute:doTaskDirect :" + e.getMessage());
			}
		}
	}

}
