package oz.scheduler.result;
import com.ralreto.log4oz.OZLog;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.Parameter;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.ExportProgramTask;
import oz.scheduler.task.ExternalCommand;
import oz.scheduler.task.ExternalProgramTask;
import oz.scheduler.task.ParameterSet;
import oz.scheduler.task.ReportConfig;
import oz.scheduler.task.ReportConfig2;
import oz.scheduler.task.TaskDefinition;
import oz.scheduler.task.TaskInfo;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.version.OZSCHEDULERVER;

public class FormResultSaveThread extends Thread implements OZUDEPostTarget, OZEndTarget, OZExecuteTarget {
	static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".FormResultSaveThread");
	private static Vector pending;

	/**
	 * The task flows below share one skeleton. Check the license, run the job, then record success
	 * or failure. Success is recorded as setRunning(true) plus an empty error log entry. On
	 * failure, failure mail goes to the sender when error notification is on, and to the recipient
	 * when the task is paused. The finally block always runs, so a task is rescheduled or removed
	 * whatever the outcome.
	 */
	private void doTaskAViewerTag() {
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				task.resetCalculator();

				log.info("[AViewrTag Task : " + task.getTaskFileName() + "] ** Task is started.");

				// setRunning(true) comes after the export, so a throwing export skips it and the
				// catch sets false instead. writeExecutionLog also runs after it, so it sees the
				// final state.
				this.runFormExport();
				task.setRunning(true);
				writeExecutionLog("");

				log.info("[AViewrTag Task : " + task.getTaskFileName() + "] ** Task is successfully finished.");
			} catch (Throwable e) {
				task.setRunning(false);
				writeExecutionLog(e.getMessage());

				if (e instanceof SchedulerException)
					log.error(e.getMessage(), ((SchedulerException) e).getOriginEx());
				else
					log.error(e.getMessage(), e);

				if (PropertiesManager.isErrorNotify() || task.isPaused()) {
					// The report is built once and reused for both mails. A failure while mailing
					// is only logged, so notifyPostTaskFailure still runs.
					try {
						String report = errorMailer.buildReport(task, e.getMessage());
						if (PropertiesManager.isErrorNotify()) {
							log.info("Sending mail to notify error to sender...");
							sendMailWithRetry(report, true, true, false);
						}
						if (task.isPaused()) {
							log.info("Sending mail to notify error to recipient...");
							sendMailWithRetry(report, false, true, false);
						}
					} catch (Exception e11) {
						log.error(e11.getMessage(), e11);
					}
				}
				notifyPostTaskFailure(e);

				log.info("[AViewrTag Task : " + task.getTaskFileName() + "] ** Task is unsuccessfully finished.");
			}
		} finally {
			// repeating tasks (type 2) are rescheduled, all others are removed
			try {
				// Only type 2 keeps its task info and advances to its next run; every other type
				// is deleted after this single run. Status returns to 'W' in both cases.
				if (task.getType() == 2) {
					task.advanceSchedule(false);
					// The next-run string is computed only when debug is enabled, and the result
					// is discarded.
					if (log.isDebugEnabled())
						task.getNextRunString();
				} else {
					deleteTaskInfo();
				}
				task.setStatus('W');
			} catch (Exception ex) {
				log.error("TaskExcute:doTaskAViewerTag :" + ex.getMessage());
			}
		}
	}

	private void doTaskPrint() {
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				task.resetCalculator();

				log.info("[Task : " + task.getTaskFileName() + "] ** Task is started.");

				this.runPrintTask();
				task.setRunning(true);
				writeExecutionLog("");

				log.info("[Task : " + task.getTaskFileName() + "] ** Task is successfully finished.");
			} catch (Throwable e) {
				System.out.println(e);
				e.printStackTrace();
				task.setRunning(false);
				writeExecutionLog(e.getMessage());

				if (e instanceof SchedulerException)
					log.error(e.getMessage(), ((SchedulerException) e).getOriginEx());
				else
					log.error(e.getMessage(), e);

				if (PropertiesManager.isErrorNotify() || task.isPaused()) {
					try {
						String report = errorMailer.buildReport(task, e.getMessage());
						if (PropertiesManager.isErrorNotify()) {
							log.info("Sending mail to notify error to sender...");
							sendMailWithRetry(report, true, true, false);
						}
						if (task.isPaused()) {
							log.info("Sending mail to notify error to recipient...");
							sendMailWithRetry(report, false, true, false);
						}
					} catch (Exception e11) {
						log.error(e11.getMessage(), e11);
					}
				}
				notifyPostTaskFailure(e);

				log.info("[Task : " + task.getTaskFileName() + "] ** Task is unsuccessfully finished.");
			}
		} finally {
			try {
				if (task.getType() == 2) {
					task.advanceSchedule(false);
					if (log.isDebugEnabled())
						task.getNextRunString();
				} else {
					deleteTaskInfo();
				}
				task.setStatus('W');
			} catch (Exception ex) {
				log.error("TaskExcute:doTaskPrint :" + ex.getMessage());
			}
		}
	}

	private void doTaskOZU() {
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				task.resetCalculator();
				log.info("[Task : " + task.getTaskFileName() + "] ** Task is started.");

				this.runExportTask();
				task.setRunning(true);
				writeExecutionLog("");

				log.info("[Task : " + task.getTaskFileName() + "] ** Task is successfully finished.");
			} catch (Throwable e) {
				System.out.println(e);
				e.printStackTrace();
				task.setRunning(false);
				writeExecutionLog(e.getMessage());

				if (e instanceof SchedulerException)
					log.error(e.getMessage(), ((SchedulerException) e).getOriginEx());
				else
					log.error(e.getMessage(), e);

				if (PropertiesManager.isErrorNotify() || task.isPaused()) {
					try {
						String report = errorMailer.buildReport(task, e.getMessage());
						if (PropertiesManager.isErrorNotify()) {
							log.info("Sending mail to notify error to sender...");
							sendMailWithRetry(report, true, true, false);
						}
						if (task.isPaused()) {
							log.info("Sending mail to notify error to recipient...");
							sendMailWithRetry(report, false, true, false);
						}
					} catch (Exception e11) {
						log.error(e11.getMessage(), e11);
					}
				}
				notifyPostTaskFailure(e);

				log.info("[Task : " + task.getTaskFileName() + "] ** Task is unsuccessfully finished.");
			}
		} finally {
			try {
				if (task.getType() == 2) {
					task.advanceSchedule(false);
					if (log.isDebugEnabled())
						task.getNextRunString();
				} else {
					deleteTaskInfo();
				}
				task.setStatus('W');
			} catch (Exception ex) {
				log.error("TaskExcute:doTaskOZU :" + ex.getMessage());
			}
		}
	}

	private void doTaskBasic() {
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				// This local name shadows the field, so this.task is used below wherever the
				// TaskInfo view is meant. The cast assumes a mode 0 task and fails otherwise.
				TaskDefinition task = (TaskDefinition) this.task;

				this.task.resetCalculator();
				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is started.");

				task.execute();
				// Parameters are listed after execute() so the log shows their converted values.
				if (log.isDebugEnabled()) {
					Parameter[] parameters = task.getInputs();
					log.debug("---- Converted Parameter List. ----");
					for (int i = 0; i < parameters.length; i++)
						log.debug(parameters[i].name + " = " + parameters[i].value);
					log.debug("-----------------------------------");
				}
				this.executeScheduledExport();
				this.task.setRunning(true);
				writeExecutionLog("");

				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is successfully finished.");
			} catch (Throwable e) {
				System.out.println(e);
				e.printStackTrace();
				this.task.setRunning(false);
				writeExecutionLog(e.getMessage());

				if (e instanceof SchedulerException)
					log.error(e.getMessage(), ((SchedulerException) e).getOriginEx());
				else
					log.error(e.getMessage(), e);

				if (PropertiesManager.isErrorNotify() || this.task.isPaused()) {
					try {
						String report = errorMailer.buildReport(this.task, e.getMessage());
						if (PropertiesManager.isErrorNotify()) {
							log.info("Sending mail to notify error to sender...");
							sendMailWithRetry(report, true, true, false);
						}
						if (this.task.isPaused()) {
							log.info("Sending mail to notify error to recipient...");
							sendMailWithRetry(report, false, true, false);
						}
					} catch (Exception e11) {
						log.error(e11.getMessage(), e11);
					}
				}
				notifyPostTaskFailure(e);

				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is unsuccessfully finished.");
			}

		} finally {
			try {
				if (this.task.getType() == 2) {
					this.task.advanceSchedule(false);
					if (log.isDebugEnabled())
						task.getNextRunString();
				} else {
					deleteTaskInfo();
				}
				this.task.setStatus('W');
			} catch (Exception ex) {
				log.error("TaskExcute:doTaskBasic :" + ex.getMessage());
			}
		}
	}

	private void doTaskBasicAlt() {
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				// The cast assumes a mode 3 task and throws ClassCastException for any other
				// class, which the catch then reports as a task failure.
				ExportProgramTask task = (ExportProgramTask) this.task;

				this.task.resetCalculator();
				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is started.");

				task.execute();
				if (log.isDebugEnabled()) {
					Parameter[] parameters = task.getParameters();
					log.debug("---- Converted Parameter List. ----");
					for (int i = 0; i < parameters.length; i++)
						log.debug(parameters[i].name + " = " + parameters[i].value);
					log.debug("-----------------------------------");
				}
				this.runViewerExportAlt();
				this.task.setRunning(true);
				writeExecutionLog("");

				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is successfully finished.");
			} catch (Throwable e) {
				System.out.println(e);
				e.printStackTrace();
				this.task.setRunning(false);
				writeExecutionLog(e.getMessage());

				if (e instanceof SchedulerException)
					log.error(e.getMessage(), ((SchedulerException) e).getOriginEx());
				else
					log.error(e.getMessage(), e);

				if (PropertiesManager.isErrorNotify() || this.task.isPaused()) {
					try {
						String report = errorMailer.buildReport(this.task, e.getMessage());
						if (PropertiesManager.isErrorNotify()) {
							log.info("Sending mail to notify error to sender...");
							sendMailWithRetry(report, true, true, false);
						}
						if (this.task.isPaused()) {
							log.info("Sending mail to notify error to recipient...");
							sendMailWithRetry(report, false, true, false);
						}
					} catch (Exception e11) {
						log.error(e11.getMessage(), e11);
					}
				}
				notifyPostTaskFailure(e);

				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is unsuccessfully finished.");
			}

		} finally {
			try {
				if (this.task.getType() == 2) {
					this.task.advanceSchedule(false);
					if (log.isDebugEnabled())
						task.getNextRunString();
				} else {
					deleteTaskInfo();
				}
				this.task.setStatus('W');
			} catch (Exception ex) {
				log.error("TaskExcute:doTaskBasic :" + ex.getMessage());
			}
		}
	}

	private void doTaskBasicEx() {
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				ParameterSet task = (ParameterSet) this.task;

				this.task.resetCalculator();
				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is started.");

				task.execute();
				// A count above 1 runs extra child parameter sets named "child1" to "child(n-1)";
				// e.g. 3 runs the parent, child1 and child2. A count of 0 or 1 runs only the
				// parent.
				if (task.computeBaseDate() > 1) {
					for (int i = 1; i < task.computeBaseDate(); i++) {
						ParameterSet each = task.getOrCreateChild("child" + i);
						each.execute();
					}
				}

				if (log.isDebugEnabled()) {
					Parameter[] parameters = task.getParameters2();
					log.debug("---- Converted Parameter List. ----");
					for (int i = 0; i < parameters.length; i++)
						log.debug(parameters[i].name + " = " + parameters[i].value);
					log.debug("-----------------------------------");
				}
				this.runFileTask();
				this.task.setRunning(true);
				writeExecutionLog("");

				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is successfully finished.");
			} catch (Throwable e) {
				System.out.println(e);
				e.printStackTrace();
				this.task.setRunning(false);
				writeExecutionLog(e.getMessage());

				if (e instanceof SchedulerException)
					log.error(e.getMessage(), ((SchedulerException) e).getOriginEx());
				else
					log.error(e.getMessage(), e);

				if (PropertiesManager.isErrorNotify() || this.task.isPaused()) {
					try {
						String report = errorMailer.buildReport(this.task, e.getMessage());
						if (PropertiesManager.isErrorNotify()) {
							log.info("Sending mail to notify error to sender...");
							sendMailWithRetry(report, true, true, false);
						}
						if (this.task.isPaused()) {
							log.info("Sending mail to notify error to recipient...");
							sendMailWithRetry(report, false, true, false);
						}
					} catch (Exception e11) {
						log.error(e11.getMessage(), e11);
					}
				}
				notifyPostTaskFailure(e);

				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is unsuccessfully finished.");
			}

		} finally {
			try {
				if (this.task.getType() == 2) {
					this.task.advanceSchedule(false);
					if (log.isDebugEnabled())
						task.getNextRunString();
				} else {
					deleteTaskInfo();
				}
				this.task.setStatus('W');
			} catch (Exception ex) {
				log.error("TaskExcute:doTaskBasicEx :" + ex.getMessage());
			}
		}
	}

	static OZLog debugLog = null;

	/**
	 * Builds one result-log record for the finished run and writes it through the result logger. A
	 * null errorMsg is treated as "", so an empty ErrorMsg field marks success. The field order
	 * here is the record layout readers of the result log depend on.
	 */
	private void writeExecutionLog(String errorMsg) {
		if (errorMsg == null)
			errorMsg = "";

		StringBuffer logMsg = new StringBuffer();
		StringBuffer param = new StringBuffer(60);

		String timeStamp = currentTimestamp();

		logMsg.append("#\u001e#\u001e#\u001e" + task.getUserName() + "\r\n");

		// Reduces the timestamp to a date key by dropping separators at positions 4 and 7, e.g.
		// "2020-03-05 ..." gives "20200305". This assumes currentTimestamp returns at least 10
		// characters in that shape, otherwise substring throws.
		logMsg.append(timeStamp.substring(0, 4) + timeStamp.substring(5, 7) + timeStamp.substring(8, 10));
		logMsg.append(" : " + task.getTaskFileName());

		logMsg.append("\r\nCompletedTime=" + timeStamp + task.getStatusMessage());

		logMsg.append("\r\nIsSuccessful=" + errorMailer.describeFailure());

		// The mode picks the concrete task class for the casts below. A mode value not listed here
		// falls to the ReportConfig2 branch, so a task of any other class would fail there with
		// ClassCastException.
		if (task.getMode() == 0) {
			logMsg.append("\r\nReportFile=" + ((TaskDefinition) task).getTaskName2());
			logMsg.append("\r\nParameterInfo=" + Parameter.toString(((TaskDefinition) task).getInputs()));
		} else if (task.getMode() == 2) {
			logMsg.append("\r\nReportFile=" + ((ExternalProgramTask) task).getJobName());

			logMsg.append("\r\nParameterInfo=");
			Vector paramVec = ((ExternalProgramTask) task).computeBaseDate();
			StringBuffer paramBuff = new StringBuffer();
			for (int i = 0; i < paramVec.size(); i++) {
				ExternalCommand command = (ExternalCommand) paramVec.elementAt(i);
				paramBuff.append("odiName=");
				paramBuff.append(command.getPrefix());
				paramBuff.append("|");
				int paramCnt = command.getArgCount();
				for (int j = 0; j < paramCnt; j++) {
					paramBuff.append(command.getArgNames()[j]);
					paramBuff.append("=");
					paramBuff.append(command.getArgValues()[j]);
					// The comma is written only between arguments, so a command with zero
					// arguments produces "odiName=x|||".
					if (j != (paramCnt - 1)) {
						paramBuff.append(",");
					}
				}
				// Each command ends with "||", so two commands read as
				// "odiName=a|k=v||odiName=b|||".
				paramBuff.append("||");
			}
			logMsg.append(paramBuff.toString());
		} else if (task.getMode() == 3) {
			logMsg.append("\r\nReportFile=" + ((ExportProgramTask) task).getReportFile());
			logMsg.append("\r\nParameterInfo=" + Parameter.toString(((ExportProgramTask) task).getParameters()));
		} else if (task.getMode() == 5) {
			logMsg.append("\r\nReportFile=" + ((ParameterSet) task).getFileNames());
			logMsg.append("\r\nParameterInfo=" + Parameter.toString(((ParameterSet) task).getParameters2()));
		} else if (task.getMode() == 6) {
			logMsg.append("\r\nReportFile=" + ((ReportConfig) task).getFileNames());
		} else {
			logMsg.append("\r\nReportFile=" + ((ReportConfig2) task).getFileName());
			logMsg.append("\r\nParameterInfo=" + Parameter.toString(((ReportConfig2) task).applyTimeOfDay()));
		}

		logMsg.append("\r\nSchedulingType=" + task.getTypeName());

		logMsg.append("\r\nExportFileList=");
		String ozuStr = "";
		// The export files are joined with "|" and no trailing separator, e.g. [a, b] gives "a|b".
		// A null or empty vector leaves the field blank.
		if ((exportFiles2 != null) && (0 < exportFiles2.size())) {
			int i = 0;
			for (i = 0; i < exportFiles2.size() - 1; i++) {
				ozuStr += exportFiles2.elementAt(i) + "|";
			}
			ozuStr += exportFiles2.elementAt(i);
		}
		logMsg.append(ozuStr);

		this.errorMsg = errorMsg;
		logMsg.append("\r\nErrorMsg=" + errorMsg.replace('\n', '\u001F'));

		logMsg.append("\r\nformCategoryName=" + task.getFormCategoryName());
		logMsg.append("\r\ntask_name=" + task.getTaskName());
		logMsg.append("\r\ntask_group=" + task.getTaskGroup());
		// This static lock serialises writes from all save threads, so records from concurrent
		// tasks do not interleave in the shared result log.
		synchronized (EMPTY_ARGS) {
			try {
				OZLog log = createResultLogger();
				log.info(logMsg);
			} catch (IOException e) {
				// Failing to open the result log is logged, not rethrown, so the calling task's
				// finally block still reschedules or deletes the task.
				log.fatal("Fatal!!! Logging execution result is failed!! Can't open result log file!!", e);
			}
		}
	}

	private static final Object[] EMPTY_ARGS = new Object[0];

	static Hashtable registry = new Hashtable();

	private Vector exportFiles2 = null;

	private FailureReport errorMailer;

	TaskInfo task;

	private Hashtable byteArrays = null;

	private String errorMsg = "";

	private long elapsedMillis = 0;

	private int pageCount = 0;

	private String label = "";

	private int counter = 0;

	private String groupName = "";

	private String prefix = "";

}
