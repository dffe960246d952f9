package oz.scheduler.result;
import com.ralreto.log4oz.OZCategory;
import com.ralreto.log4oz.OZLog;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.ExternalProgramTask;
import oz.scheduler.task.ParameterSet;
import oz.scheduler.task.ReportConfig;
import oz.scheduler.task.ReportConfig2;
import oz.scheduler.task.ReportEntry;
import oz.scheduler.task.TaskInfo;
import oz.scheduler.ude.OZSchedulerUDEException;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecute;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteEx;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteOZLog;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.version.OZSCHEDULERVER;

/**
 * Scheduler Task의 보고서 Export, Print, 외부 프로그램 수행과 결과 메일 발송을 담당하는 Thread.
 */
public class FormResultSaveThread extends Thread implements OZUDEPostTarget, OZEndTarget, OZExecuteTarget
{
	static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".FormResultSaveThread");
	
	TaskInfo task;
	private String exportName = null;
	private Vector exportFiles = null;
	private Vector exportFiles2 = null;
	private FailureReport errorMailer;
	
	private StringBuffer output = new StringBuffer();							//export process에서 출력되는 결과
	private boolean timedOut = false;
	private boolean inMemory = false;
	static Hashtable registry = new Hashtable();
	
	private Hashtable byteArrays = null;
	private Hashtable attachments = null;
	
	private String lastDetail = "";
	private String label = "";
	private String groupName = "";

	private final void runFormExport() throws SchedulerException
	{
		boolean chk = false;
		
		if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE"))
		{
			throw new SchedulerException("It's not supported when ViewType is NONE.");
		}
		else if (PropertiesManager.getViewerType().equalsIgnoreCase("Applet"))
		{
			throw new SchedulerException("It's not supported when ViewType is APPLET.");
		}
		
		errorMailer.nextStep();
		
		ReportConfig reportConfig = (ReportConfig)this.task;

		StringTokenizer tok = new StringTokenizer(reportConfig.getFileNames(), ";");
		String[] names = new String[tok.countTokens()];
		int i = 0;

		while (tok.hasMoreTokens())
		{
			names[i] = tok.nextToken();	
			i++;
		}
		
		exportName = joinNames(names);
		
		try {			
			// 결과 파일 생성과 메일 발송을 단계로 나눈다.
			errorMailer.nextStep();
	
			try {
				// 7. 결과 생성
				runAViewerExport();
				
				boolean retry = false;
				for (int k = 0; k < this.exportFiles.size(); k++)
				{
					ReportEntry reportEntry = (ReportEntry)exportFiles.elementAt(k);
					File resultFile = new File(reportEntry.dir, reportEntry.fileName);
					if (timedOut)
					{
						if (resultFile.exists())
							resultFile.delete();
					}
					else if (!resultFile.exists())
					{
						// A missing file is a hard failure when the output shows an app error or a
						// primary or secondary mode is set. Otherwise one more export is run and
						// the remaining entries are rechecked in the retry pass below.
						if (!hasExportFiles(reportEntry))
						{
							String errLog = output.toString();
							if (errLog.indexOf("oza app error") >= 0 || reportConfig.getPrimaryMode() != 0 || reportConfig.getSecondaryMode() != 0 )
							{
								throw new OZCPException("[" + reportEntry.fileName + "] is not exported properly :" + errLog);
							}
							log.debug( "Retry AViewer export.");
							runAViewerExport();
							retry = true;
							// The loop stops after the first re-export so the export is not run
							// again for every missing entry.
							break;
						}
					}
					else
					{
						String errLog = output.toString();
						// The files exist, but an app error in the output still fails the task, so
						// a partly wrong result is not sent.
						if (errLog.indexOf("oza app error") >= 0) {
							throw new SchedulerException("Making Export files was successful. but the error occurred : " + errLog);
						}
					}
				}
				if (timedOut)
				{
					// The timeout retry only applies when both modes are 0. If task retry is off,
					// retry is still set so the check below deletes the timed-out directories and
					// fails on missing files.
					if (reportConfig.getPrimaryMode() == 0 && reportConfig.getSecondaryMode() == 0)
					{
						if (PropertiesManager.getTaskRetry())
						{
							log.debug( "AViewer export time out. Retry export");
							// timedOut is cleared before the re-export so the check below reflects
							// only the second run.
							timedOut = false;
							runAViewerExport();
						}
						retry = true;
					}
				}
				if (timedOut && (reportConfig.getPrimaryMode() != 0 || reportConfig.getSecondaryMode() != 0))
				{
					retry = true;
				}
				if (retry)
				{
					for (int k = 0; k < this.exportFiles.size(); k++)
					{
						ReportEntry reportEntry = (ReportEntry)exportFiles.elementAt(k);
						File resultFile = new File(reportEntry.dir, reportEntry.fileName);
						if (timedOut)
						{
							// If the task is still timed out, the whole entry directory is
							// deleted. The existence check that follows then fails unless
							// hasExportFiles finds results.
							deleteFilesRecursively(reportEntry.dir);
						}
		
						if (!resultFile.exists())
						{
							if (!hasExportFiles(reportEntry))
								throw new OZCPException(
									"[" + reportEntry.fileName + "] is not exported properly");
						}
					}
				}
				// chk marks that the export succeeded so removeParamFile in the finally block can
				// treat it as done. A post-execute handler may overwrite it.
				chk = true;
				if (this.task.getUdeInstance() != null) {
					if (this.task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
						// Both the Ex and OZLog handlers receive the export output under
						// "logTrace". The plain handler does not.
						this.task.getExtraProperties().put("logTrace", output.toString());
						chk = ((OZSchedulerUserDefinedPostTaskExecuteEx)this.task.getUdeInstance()).
							postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this, ((OZCategory) log).getCategory());
					} else if (this.task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecute) {
						chk = ((OZSchedulerUserDefinedPostTaskExecute)this.task.getUdeInstance()).
							postTaskExecute(task.getUdeProperties(), task.getExtraProperties(), this, ((OZCategory) log).getCategory());
					} else {
						this.task.getExtraProperties().put("logTrace", output.toString());
						chk = ((OZSchedulerUserDefinedPostTaskExecuteOZLog)this.task.getUdeInstance()).
							postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this, log);
					}
				}
				log.info("AViewer Making Export files was successful.");
				// chk is set back to true after the handler runs, so a false return from the
				// handler does not change what removeParamFile receives.
				chk = true;
				
			} catch (OZCPException e) {
				throw new SchedulerException("Fail to create AViewer export files. :\n" + e.getMessage(), e);
			} catch (IOException e) {
				throw new SchedulerException("Fail to create AViewer export file.", e);
			} catch (Exception e) {
				throw new SchedulerException("Fail to create AViewer export file.", e);
			}
			finally
			{
				// 8. 처리를 마치면 작업 Parameterset파일을 지워준다.
				this.removeParamFile(chk, reportConfig);
			}
		
			errorMailer.nextStep();
				
			try
			{
				if (task.isActive())
				{
					log.info("Try to send mail..");
					// A report chosen by the task is sent as a file path with aviewerLogin set.
					// Otherwise an HTML mail uses the html entry's file content as the body, and
					// anything else falls back to the default mail.
					ReportEntry report = ((ReportConfig)this.task).selectReport();
					if (report != null)
					{
						sendMailWithRetry(report.dir + "/" + report.fileName, false, false, true);
					}
					else if (task.isHtmlMail()) 
					{
						ReportEntry rslt2 = new ReportEntry();
						rslt2.setFormat("html", "html");
						
						// The lookup relies on ReportEntry equality over the format set here, so
						// only the "html" format entry is matched.
						if (exportFiles.contains(rslt2))
							rslt2 = (ReportEntry)exportFiles.elementAt(exportFiles.indexOf(rslt2));
						else
							throw new java.io.IOException("There is no HTML file");
						
						FileInputStream fin = new FileInputStream(rslt2.dir + "/" + rslt2.fileName);
						
						sendMailWithRetry(new String(oz.util.StreamUtil.readAllBytes(fin)), false, false, false);
					}
					else 
					{
						sendDefaultMail();						
					}
					
					log.info("AViewer Scheduler Sending mail was successful.");
				}
			} catch (java.io.FileNotFoundException e) {
				throw new SchedulerException("Fail to read content html to send a mail.", e);
			} catch (java.io.IOException e) {
				throw new SchedulerException("IO Error occured during reading html mail content.", e);
			}
		}
		finally
		{
			try
			{
				// Result files are moved even when export or mail failed, and temp directories are
				// always removed, because the inner finally runs even if the move throws.
				if (task.isNotifyOnSuccess())
					moveResultFiles();
			} finally {
				deleteTempDirs(task.getTaskFileName());
			}
		}

		// This is reached only when no exception was thrown, so every step is marked done only
		// after full success.
		errorMailer.markAllStepsDone();
	}
	
	/**
	 * ViewerType="Direct"로 수행되는 Report Print Task의 수행을 담당한다.
	 * @throws SchedulerException
	 */
	private final void runPrintTask() throws SchedulerException
	{
		boolean chk = false;
		
		if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE"))
		{
			throw new SchedulerException("It's not supported when ViewType is NONE.");
		}

		errorMailer.nextStep();
		
		ReportConfig2 reportConfig2 = (ReportConfig2)this.task;

		errorMailer.nextStep();
		try
		{
			chk = runViewerPrint();
			
			//5. 출력 시간 초과 시 재시도 한다.
			if (timedOut && reportConfig2.getPrimaryMode() == 0 && reportConfig2.getSecondaryMode() == 0)
			{
				if (PropertiesManager.getTaskRetry())
				{
					log.debug("Viewer print time out. Retry print");
					timedOut = false; // reset
					chk = runViewerPrint(); // retry
				}
			}
			// Viewer print checks the output for "oz app error", which is not the same marker as
			// the "oza app error" check in the export path. Either way the print counts as failed,
			// even if the viewer reported success.
			if (output.toString().indexOf("oz app error") >= 0)
			{
				if (chk)
					log.error("Viewer print partially failed. [" 
							+ output.toString() + "]");
				else
					log.error("Viewer print failed. [" 
							+ output.toString() + "]");
				chk = false;
			}
			
			if (!chk)
			{
				throw new OZCPException(output.toString());					
			}
			
			if (this.task.getUdeInstance() != null) {
				if (this.task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
					this.task.getExtraProperties().put("logTrace", output.toString());
					chk = ((OZSchedulerUserDefinedPostTaskExecuteEx)this.task.getUdeInstance()).
						postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this, ((OZCategory) log).getCategory());
				} else if (this.task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecute) {
					chk = ((OZSchedulerUserDefinedPostTaskExecute)this.task.getUdeInstance()).
						postTaskExecute(task.getUdeProperties(), task.getExtraProperties(), this, ((OZCategory) log).getCategory());
				} else {
					this.task.getExtraProperties().put("logTrace", output.toString());
					chk = ((OZSchedulerUserDefinedPostTaskExecuteOZLog)this.task.getUdeInstance()).
						postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this, log);
				}
			}
		} 
		catch (oz.scheduler.ude.OZSchedulerUDEException e) {
			throw new SchedulerException("UDE Error :\n" + e.getMessage(), e);
		} catch (oz.framework.cp.OZCPException e) {
			throw new SchedulerException("Fail to print calling. :\n" + e.getMessage(), e);
		} 
		finally 
		{
			// 8. 처리를 마치면 작업 Parameterset파일을 지워준다.
			this.removeParamFile(chk, reportConfig2);
		}
		
		// Mail attachments come from the task's configured entries, since printing produces no
		// export files.
		this.exportFiles = reportConfig2.getEntries();
			
		errorMailer.nextStep();
		
		if (task.isActive())
		{
			log.info("Try to send mail..");
			sendDefaultMail();
			log.info("Direct Scheduler Sending mail was successful.");
		}

		errorMailer.markAllStepsDone();
	}
	
	private final void runExportTask() throws SchedulerException 
	{
		errorMailer.nextStep();
		
		ExternalProgramTask pTask = (ExternalProgramTask)task;

		StringTokenizer tok = new StringTokenizer(pTask.getJobName(), ";");
		String[] names = new String[tok.countTokens()];
		int i = 0;

		while (tok.hasMoreTokens())
		{
			names[i] = tok.nextToken();	
			i++;
		}
		
		exportName = joinNames(names);

		try {
			// 결과 파일 생성과 메일 발송을 단계로 나눈다.
			errorMailer.nextStep();
	
			boolean chk = false;
			try {
				// 7. 결과 생성
				runOzuExport();

				for(int k = 0; k < this.exportFiles.size(); k++)
				{
					ReportEntry reportEntry = (ReportEntry)this.exportFiles.elementAt(k);
					// Entries with the "export" format are not checked on disk. Every other entry
					// must exist or the task fails.
					if (!"export".equalsIgnoreCase(reportEntry.getFormat()))
					{
						File resultFile = new File(reportEntry.dir, reportEntry.fileName);

						if (!resultFile.exists()) 
							throw new OZCPException("[" + reportEntry.fileName + "] is not exported properly");
					}
				}
				chk = true;
				if (this.task.getUdeInstance() != null) {
					if (this.task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
						this.task.getExtraProperties().put("logTrace", output.toString());
						chk = ((OZSchedulerUserDefinedPostTaskExecuteEx)this.task.getUdeInstance()).
							postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this, ((OZCategory) log).getCategory());
					} else if (this.task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecute) {
						chk = ((OZSchedulerUserDefinedPostTaskExecute)this.task.getUdeInstance()).
							postTaskExecute(task.getUdeProperties(), task.getExtraProperties(), this, ((OZCategory) log).getCategory());
					} else {
						this.task.getExtraProperties().put("logTrace", output.toString());
						chk = ((OZSchedulerUserDefinedPostTaskExecuteOZLog)this.task.getUdeInstance()).
							postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this, log);
					}
				}
				log.info("Making Export files was successful.");
			} catch (OZCPException e) {
				throw new SchedulerException("Fail to create export files. :\n" + e.getMessage(), e);
			} catch (IOException e) {
				throw new SchedulerException("Fail to create export file.", e);
			} catch (Exception e) {
				throw new SchedulerException("Fail to create export file.", e);
			}
			finally
			{
				// 8. 처리를 마치면 작업 Parameterset파일을 지워준다.
				this.removeParamFile(chk, pTask);
			}

			errorMailer.nextStep();
			
			try
			{
				if (task.isActive())
				{
					log.info("Try to send mail..");
					if (task.isHtmlMail()) 
					{
						ReportEntry rslt2 = new ReportEntry();
						rslt2.setFormat("html", "html");
						
						if (exportFiles.contains(rslt2))
							rslt2 = (ReportEntry)exportFiles.elementAt(exportFiles.indexOf(rslt2));
						else
							throw new java.io.IOException("There is no HTML file");
						
						FileInputStream fin = new FileInputStream(rslt2.dir + "/" + rslt2.fileName);
						
						sendMailWithRetry(new String(oz.util.StreamUtil.readAllBytes(fin)), false, false, false);
					}
					else 
					{
						sendDefaultMail();						
					}
					log.info("Sending mail was successful.");
				}
			} catch (java.io.FileNotFoundException e) {
				throw new SchedulerException("Fail to read content html to send a mail.", e);
			} catch (java.io.IOException e) {
				throw new SchedulerException("IO Error occured during reading html mail content.", e);
			}
		}
		finally // exception발생시에도 생성된 결과들은 이동하고 temp파일은 삭제해준다.
		{
			try
			{
				if (task.isNotifyOnSuccess())
					moveResultFiles();
			} finally {
				deleteTempDirs(task.getTaskFileName());
			}
		}

		errorMailer.markAllStepsDone();
	}

	private final void runFileTask() throws SchedulerException
	{
		String physViewerType = PropertiesManager.getViewerType();
		// File tasks only run when the viewer type is NONE, which is the reverse of the form and
		// print tasks.
		if (!physViewerType.equalsIgnoreCase("NONE"))
		{
			throw new SchedulerException("It's not supported when ViewType is " + physViewerType + ".");
		}
		
		errorMailer.nextStep();
		
		ParameterSet pTask = (ParameterSet)task;

		// exportName is the parameter file's name without its last extension, e.g.
		// "daily.report.ozp" becomes "daily.report".
		exportName = (new File(pTask.getFileNames())).getName();
		int dotPos = exportName.lastIndexOf('.');
		if (dotPos != -1)
		{
			exportName = exportName.substring(0, dotPos);
		}

		try {
			errorMailer.nextStep();
	
			boolean chk = false;
			try {
				// 7. 결과 생성
				runPrintExport();

				if (task.getUdeInstance() != null) {
					if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
						task.getExtraProperties().put("logTrace", output.toString());
						chk = ((OZSchedulerUserDefinedPostTaskExecuteEx)task.getUdeInstance()).
								postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this,
										((OZCategory) log).getCategory());
					} else if (task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecute) {
						chk = ((OZSchedulerUserDefinedPostTaskExecute)task.getUdeInstance()).
								postTaskExecute(task.getUdeProperties(), task.getExtraProperties(), this,
										((OZCategory) log).getCategory());
					} else {
						task.getExtraProperties().put("logTrace", output.toString());
						chk = ((OZSchedulerUserDefinedPostTaskExecuteOZLog)this.task.getUdeInstance()).
								postTaskExecuteSuccess(task.getUdeProperties(), task.getExtraProperties(), this,
										log);
					}
				} else {
					// With no post-execute handler, success is marked directly. Unlike the other
					// tasks, a handler's false result stays in chk here.
					chk = true;
				}
				
				log.info("Making Export files was successful.");
			} catch (OZCPException e) {
				log.error(e.getMessage(), e);
				throw new SchedulerException("CP Fail to create export files.\n" + output.toString() + e.getMessage(), e);
			} catch (IOException e) {
				throw new SchedulerException("IO Fail to create export file.", e);
			} catch (OZSchedulerUDEException e) {
				throw new SchedulerException("UDE Error :", e);
			} catch (Exception e) {
				throw new SchedulerException("Fail to create export file.", e);
			}
			finally
			{
				// 8. 처리를 마치면 작업 Parameterset파일을 지워준다.
				this.removeParamFile(chk, pTask);
			}

			errorMailer.nextStep();
			
			if (task.isActive())
			{
				log.info("Try to send mail..");
				sendDefaultMail();
				log.info("Sending mail was successful.");
			}
		} finally {
			try
			{
				if (task.isNotifyOnSuccess()) moveResultFiles();
			} finally {
				deleteTempDirs(task.getTaskFileName());
			}
		}
		
		errorMailer.markAllStepsDone();
	}
	
	private void sendMailWithRetry(String mailContent, 
		boolean cc, boolean documentPort, boolean aviewerLogin) throws SchedulerException 
	{
		try
		{
			sendMail(mailContent, cc, documentPort, aviewerLogin);
			return;
		}
		catch (SchedulerException sex)
		{
			String errMsg = sex.getMessage();
			// An SMTP "550 5.1.1 No such user" reply is logged and swallowed, so a bad recipient
			// address never fails the task and is not retried.
			if (errMsg.indexOf("550 5.1.1 No such user") >= 0) // ignore unknown user
			{
				log.error(sex.getMessage());
				return;
			}
			int retryCount = PropertiesManager.getMailSendRetryCount();
			// A retry count of zero or less means no retries, and the first failure is rethrown
			// unchanged.
			if (retryCount <= 0) // if not set retry count
				throw sex;
			
			log.error("Mail send retried : " + errMsg);
			// The retry period property is in seconds and is converted to milliseconds here, so a
			// setting of 30 waits 30000 ms before each attempt.
			int periodTime = PropertiesManager.getMailSendRetryPeriodTime() * 1000;
			// The first send is not counted, so with a retry count of 3 there are up to four
			// attempts, and only the error from the last retry is thrown.
			for (int i = 0; i < retryCount; i++)
			{
				try
				{
					Thread.sleep(periodTime);
				} catch (Exception e) {}
				try 
				{
					sendMail(mailContent, cc, documentPort, aviewerLogin);
					break;
				}
				catch (SchedulerException sex2)
				{
					String number = "";
					// This builds an ordinal label for the log, e.g. "1st", "2nd", then "3th" and
					// "4th" for later retries.
					if (i == 0) {
						number = (i+1) + "st";
					} else if (i == 1) {
						number = (i+1) + "nd";
					} else {
						number = (i+1) + "th";
					}
					log.error("Mail send [" + number + "] retried : " + sex2.getMessage());    
					if (i == retryCount-1)
						throw sex2;
				}
			}
		}
	}

	private void sendDefaultMail() throws SchedulerException
	{
		sendMailWithRetry(null, false, false, false);
	}
}
