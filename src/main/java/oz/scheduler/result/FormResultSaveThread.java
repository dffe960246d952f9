/*
 * Runs one scheduled task on its own thread. run() picks a handler from the task's mode, and each
 * handler runs one execute method and then writes a result-log record and either reschedules or
 * deletes the task. Each execute method builds a "^OZSEP^"-separated parameter file for an
 * external viewer or a request to the report server, writes the output into per-task temporary
 * folders, checks the files and retries, calls an optional user-defined post-task hook, mails the
 * results, moves them into the repository and deletes the temporary folders. Several fields carry
 * state across these steps and are read by the hooks through the public getters: exportFiles,
 * output (the viewer's text output), timedOut, inMemory with byteArrays, and key, executionMode
 * and lastDetail. PropertiesManager.setTraceUDL(this) publishes this object before and after each
 * run.
 */
package oz.scheduler.result;

import com.ralreto.log4oz.OZCategory;
import com.ralreto.log4oz.OZLog;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.ExportProgramTask;
import oz.scheduler.task.ReportConfig2;
import oz.scheduler.task.ReportEntry;
import oz.scheduler.task.TaskDefinition;
import oz.scheduler.task.TaskInfo;
import oz.scheduler.ude.OZSchedulerUDEException;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecute;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteEx;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteOZLog;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.util.StreamUtil;
import oz.util.StringSplitter;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;
import oz.scheduler.task.ExternalProgramTask;
import oz.scheduler.task.ParameterSet;
import oz.scheduler.task.ReportConfig;
import com.ralreto.zip.ZipEntry;
import com.ralreto.zip.ZipOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import oz.dm.Parameter;
import oz.scheduler.task.OutputBuffer;
import java.io.InputStream;
import oz.framework.cp.client.OZDMaker;
import oz.scheduler.ThrottleGate;
import oz.scheduler.main.LogConfigurator2;
import oz.scheduler.task.ExternalCommand;
import oz.util.SortProperties;
import oz.util.archive.PathNormalizer;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import oz.framework.api.IReportInfo;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import oz.framework.cp.client.OZFrameworkSchedulerAPI;
import oz.framework.odm.OdiEntry;
import oz.scheduler.main.OZScheduler;
import oz.util.AppenderLoader;
import com.ralreto.log4oz.ICategory;
import com.ralreto.log4oz.IDailyRollingFileAppender;
import com.ralreto.log4oz.IRollingFileAppender;
import com.ralreto.log4oz.OZAppenderSuper;
import com.ralreto.util.OZStreamUtil;
import java.lang.reflect.Method;
import oz.scheduler.ServerInfo;
import oz.scheduler.main.ExtensionFilter;

/**
 * Runs one scheduled task: creates its export files, hands them to a
 * user-defined post task and sends them by mail.
 */
public class FormResultSaveThread extends Thread implements OZUDEPostTarget,
 OZEndTarget, OZExecuteTarget {
  static Hashtable registry = new Hashtable();

  /**
   * Exported results kept in memory, filled from the MemoryReportThread result in runViewer when
   * shouldKeepInMemory holds. The checks first look results up by output path and read an
   * "errorMsg" entry. The execute methods then drop that entry and rekey the table by bare file
   * name, which is the form sendMail, the HTML mail body and getByteArray look up.
   */
  private Hashtable byteArrays = null;
  /**
   * Non-HTML files that share a folder with the in-memory HTML export, keyed by bare file name.
   * The table exists only after shouldKeepInMemory found the mail attach format among the export
   * formats. sendMail adds its contents next to the HTML entry and then sets the field back to
   * null.
   */
  private Hashtable attachments = null;
  /**
   * Printer name read from the viewer's printer section or copied from the ReportThread result in
   * runViewer; getPrinterName returns it.
   */
  private String label = "";

  /**
   * Main log. The execute methods cast it to OZCategory to hand its category to post-task hooks,
   * so the logger returned here must be of that type at run time.
   */
  static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION
          + ".FormResultSaveThread");

  /**
   * Takes one status line per viewer or server run and one at the end of run(), each built by
   * buildMemoryStatus, when LogConfigurator2.pointFlags enables it.
   */
  private static OZLog monitorLog = OZLogManager
          .getLogger("scheduler_monitor");

  /**
   * Shared list of per-server task lists; each inner Vector holds its ServerInfo at index 0.
   * deleteTaskInfo locks on it, so setTaskQueue must be called before any task thread finishes.
   */
  private static Vector pending;

  /**
   * SimpleDateFormat is not thread-safe, so this shared instance is used only inside the
   * synchronized currentTimestamp.
   */
  private static SimpleDateFormat timestampFormat = new SimpleDateFormat(
          "yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * The task being run. Each execute method casts it to the class its mode implies, so a mode that
   * does not match the task's class fails with a ClassCastException inside the handler's try
   * block.
   */
  TaskInfo task;

  /**
   * Base name without extension for the files of this run, such as "sales" for "reports/sales.ozr"
   * or "a;b" for two reports; generated file names are built from it.
   */
  private String exportName;

  /**
   * Shared counter behind nextName, guarded by the class lock of that synchronized method.
   */
  private static int sequence = 0;

  /**
   * When set, runExport asks the viewer for "applet.mode = preview" instead of an export or print
   * mode.
   */
  private boolean debugMode = false;

  /**
   * ReportEntry list of the current run. The run methods take it from the task's getters and add
   * new entries to that Vector, and createTempDirectory fills in each entry's temporary
   * outputFile. The checks, the mail, moveResultFiles and deleteTempDirs all work from it, so it
   * must be set before any of them run.
   */
  private Vector exportFiles = null;

  private Vector resultFiles = null;

  private static final Object[] NO_ARGS = new Object[0];

  /**
   * Tracks how far a run got. Each execute method calls advanceStep at its stage boundaries and
   * markAllStepsDone only after a complete success. buildReport and describeFailure read it for
   * the error mail and the result log.
   */
  private FailureReport errorMailer;

  public static void setTaskQueue(Vector list) {
    // Replaces the shared reference for all instances; it is not copied.
    pending = list;
  }

  public FormResultSaveThread(TaskInfo task) {
    // The thread name carries the task file name, so thread dumps and logs show which task is
    // running.
    super("Task : " + task.getTaskFileName());
    this.task = task;
    errorMailer = new FailureReport();
    // Read once here, so a change to the debug setting takes effect from the next task thread
    // onward.
    debugMode = PropertiesManager.getDebugMode();
  }

  private static synchronized String currentTimestamp() {
    // Produces text such as "2024-03-05 14:07:01.123". writeExecutionLog cuts the date and the
    // completion time out of it by fixed positions.
    return timestampFormat.format(new Date());
  }

  // Two-digit sequence number, wrapping from 99 back to 00.
  private static synchronized String nextName() {
    // With 100 slots, names repeat after 100 calls; generateUniqueName adds a millisecond
    // timestamp so that a repeat within one millisecond is needed to collide.
    sequence++;
    if (sequence >= 100) {
      sequence = 0;
    }
    return (sequence < 10 ? "0" + sequence : String.valueOf(sequence));
  }

  /**
   * A prefix that keeps the temporary export files of concurrent runs apart: the time to the
   * millisecond and the two-digit sequence, e.g. "20240305140701123_07_".
   */
  private static String generateUniqueName() {
    // The formatter here is created per call, so unlike currentTimestamp it needs no lock; only
    // the nextName part is synchronized.
    return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_" + nextName() + "_";
  }

  /**
   * Text output of the last viewer run. The process branch of runViewer replaces it for every run,
   * so after a retry it holds only the latest attempt. The checks search it for "oz app error",
   * and post-task hooks receive it as "logTrace".
   */
  private StringBuffer output = new StringBuffer();
  /**
   * Set after every viewer run, by the join timeout in the Applet branch or by
   * ViewerTimeoutWatcher otherwise. The retry decisions in the execute methods read it.
   */
  private boolean timedOut = false;
  /**
   * Chosen by shouldKeepInMemory at the start of a run. It selects whether the checks, the mail
   * and getByteArray work from byteArrays or from files on disk.
   */
  private boolean inMemory = false;

  /**
   * Default handler for TaskDefinition tasks. It makes the exports through runExport, checks and
   * retries them, calls the post-task hook, sends the mail, and in its finally block moves results
   * and deletes temporary folders. There are three advanceStep calls before mailing, which
   * executeMailTask mirrors so that both report the same step numbers.
   */
  private final void executeScheduledExport() throws SchedulerException {
    errorMailer.advanceStep(); // next step.

    TaskDefinition def = (TaskDefinition) task;
    try {
      // For tasks that use scheduled data, the server is told to store the data module first. With
      // task type 0, sendScheduledReport writes no monitor line.
      if (def.isUseScheduledData()) {
              sendScheduledReport(0);
              
              log.info("Retrieved data module(if any) from OZServer."
                      + "User Scheduled Data is stored in Server");
      }
    } catch (OZCPException e) {
      throw new SchedulerException("Fail to execute scheduling task with "
              + "OZServer. :\n" + e.getMessage(), e);
    } 

    // Decided before the export so the checks below know whether to look in byteArrays or on disk;
    // runViewer calls shouldKeepInMemory again on its own.
    inMemory = shouldKeepInMemory();

    // Make export name
    exportName = new File(def.getReportFileName()).getName();
    // Only the last extension is cut, so "a.b.ozr" gives "a.b"; a name without a dot is kept
    // whole.
    int extPos = exportName.lastIndexOf('.');
    if (extPos != -1) {
      exportName = exportName.substring(0, extPos);
    }

    try {
      errorMailer.advanceStep(); // next step.
      boolean udeSuccess = false;
      try {
        // Make export files.
        runExport();
        boolean isRetry = false;

        // check if made file successful or not. even if you got no error.
        for (int i = 0; i < exportFiles.size(); i++) {
          ReportEntry ent = (ReportEntry) exportFiles.elementAt(i);
          if ("export".equalsIgnoreCase(ent.getFormat())) {
            continue;
          }
          File file = new File(ent.outputFile, ent.exportName);
          if (timedOut) {
            if (file.exists()) {
              file.delete();
            }
          } else if (inMemory) {
            // In-memory results are keyed by the path of the viewer's output, so the key is tried
            // first with the platform separator and then with backslashes turned into slashes, for
            // example "C:\tmp\pdf_t1/x.pdf" becomes "C:/tmp/pdf_t1/x.pdf".
            String key = ent.outputFile + File.separator + ent.fileName;
            boolean exists = byteArrays.containsKey(key);
            if (!exists) {
              // Unix Path
              key = StringUtil2.replaceAllLiteral(key, "\\", "/");
              exists = byteArrays.containsKey(key);
            }

            if (!exists) {
              String msg = (String) byteArrays.get("errorMsg");
              if (msg.indexOf("oz app error") < 0
                      && def.getRetryCount() == 0
                      && def.getRetryInterval() == 0) {
                log.debug("Retry direct export.");
                runExport();
                isRetry = true;
                // The loop stops at the first missing file because the rerun replaces every
                // output; the second check below then verifies all entries again.
                break;
              } else {
                throw new OZCPException("[" + ent.exportName
                        + "] is not exported properly :" + msg);
              }
            }
          } else {
            if (!file.exists()) {
              String msg = output.toString();
              if (msg.indexOf("oz app error") < 0
                      && def.getRetryCount() == 0
                      && def.getRetryInterval() == 0) {
                log.debug("Retry export.");
                runExport();
                isRetry = true;
                break;
              } else {
                throw new OZCPException("[" + ent.exportName
                        + "] is not exported properly :" + msg);
              }
            } else { // file exists. but error occurred.
              // A file can exist even though the viewer reported an application error, and that
              // still fails the run.
              String msg = output.toString();
              if (msg.indexOf("oz app error") >= 0) {
                throw new SchedulerException(
                        "Making Export files was successful. "
                                + "but the error occurred : "
                                + msg);
              }
            }
          }
        }
        
            // A timeout with no retry settings on the task reruns the export once, only when task
            // retry is enabled globally. isRetry is set either way, so the second check runs and
            // fails the task if the files are still missing.
            if (timedOut && def.getRetryCount() == 0 && def.getRetryInterval() == 0) {
                    if (PropertiesManager.getTaskRetry()) {
                            log.debug("Viewer export time out. Retry export");
                            timedOut = false;
                            runExport();
                    }
                    isRetry = true;
            }

            // When the task has retry settings, runExport has already spent its own retry runs, so
            // no further run happens here; only the second check follows.
            if (timedOut && (def.getRetryCount() != 0 || def.getRetryInterval() != 0)) {
                    isRetry = true;
            }
        
        // Second check, with no more reruns: any missing result throws. If the last run still
        // timed out, the output folder is emptied first, so the file check that follows fails for
        // every entry that expects a file.
        if (isRetry) {
          // check if made file successful or not even if you got no error.
          for (int i = 0; i < exportFiles.size(); i++) {
            ReportEntry ent = (ReportEntry) exportFiles.elementAt(i);
            if ("export".equalsIgnoreCase(ent.getFormat())) {
              continue;
            }
            File file = new File(ent.outputFile, ent.exportName);
            if (timedOut) {
              deleteFilesRecursively(ent.outputFile);
            }
            if (inMemory) {
              String key = ent.outputFile + File.separator + ent.fileName;
              boolean exists = byteArrays.containsKey(key);
              if (!exists) {
                // Unix Path
                key = StringUtil2.replaceAllLiteral(key, "\\", "/");
                exists = byteArrays.containsKey(key);
              }

              if (!exists) {
                throw new OZCPException("[" + ent.exportName
                        + "] is not exported properly ");
              }
            } else {
              if (!file.exists()) {
                throw new OZCPException("[" + ent.exportName
                        + "] is not exported properly");
              }
            }
          }
        }
        
        // Prepares the in-memory results for mailing. The first pass drops the error entry and
        // marker files and finds the first HTML key, whose parent folder name becomes baseDir. For
        // "/tmp/html_t1/r.html" with "/" as separator, baseDir is "html_t1" and the HTML name is
        // "r.html".
        if (byteArrays != null) {
          //remove "errorMsg" key Value
          byteArrays.remove("errorMsg");
          //remove "dont.touch.this.file" key / values
          Enumeration keys12 = byteArrays.keys();
          Object aKey = null;
          String baseDir = "", htmlFileName = null;
          while (keys12.hasMoreElements()) {
            aKey = keys12.nextElement();
            if (((String) aKey).endsWith("dont.touch.this.file")) {
              byteArrays.remove(aKey);
            } else if (((String) aKey).endsWith(".html")) {
              String[] items = StringSplitter.split(
                      ((String) aKey), File.separator);
              baseDir = items[items.length - 2];
              htmlFileName = items[items.length - 1];
              break;
            }
          }

          //change iteration key list.
          String newKey = null;
          byte[] newKey12 = null;
          // Second pass: every entry is moved into a new table keyed by the text after the last
          // separator, so "/tmp/pdf_t1/x.pdf" becomes "x.pdf". Non-HTML entries whose key contains
          // baseDir also go into attachments. The mail code looks results up by
          // ReportEntry.exportName, which is why the keys are reduced to bare names.
          Enumeration e = byteArrays.keys();
          Hashtable tempBuff = new Hashtable();
          while (e.hasMoreElements()) {
            aKey = e.nextElement();
            newKey12 = (byte[]) byteArrays.get(aKey);
            byteArrays.remove(aKey);
            if (attachments != null && !(((String) aKey).endsWith(".html"))) {
              if (((String) aKey).indexOf(baseDir) > 0) {
                attachments.put(((String) aKey).substring(
                        ((String) aKey).lastIndexOf(File.separator) + 1),
                        newKey12);
              }
            }
            tempBuff.put(((String) aKey).substring(
                    ((String) aKey).lastIndexOf(File.separator) + 1), newKey12);
          }
          byteArrays.clear();
          byteArrays = null;
          byteArrays = (Hashtable) tempBuff.clone();
          tempBuff.clear();
          tempBuff = null;
        } else {
          // With no in-memory results, an empty table is used so that later lookups get null
          // values rather than failing on a null table.
          byteArrays = new Hashtable();
        }

        // User Defined Export 
        if (this.task.getUdeInstance() != null) {
          if (this.task.getUdeInstance() instanceof
               OZSchedulerUserDefinedPostTaskExecuteEx) {
            task.getExtraProperties().put("logTrace",
                    output.toString());
            udeSuccess = ((OZSchedulerUserDefinedPostTaskExecuteEx) this.task
                    .getUdeInstance()).postTaskExecuteSuccess(
                            this.task.getUdeProperties(),
                            task.getExtraProperties(), this,
                            ((OZCategory) log).getCategory());
          } else if (this.task.getUdeInstance() instanceof
                     OZSchedulerUserDefinedPostTaskExecute) {
            udeSuccess = ((OZSchedulerUserDefinedPostTaskExecute) this.task
                    .getUdeInstance()).postTaskExecute(
                            this.task.getUdeProperties(),
                            task.getExtraProperties(), this, ((OZCategory) log).getCategory());
          } else {
            task.getExtraProperties().put("logTrace", output.toString());
            udeSuccess = ((OZSchedulerUserDefinedPostTaskExecuteOZLog) 
                    task.getUdeInstance()).postTaskExecuteSuccess(
                            task.getUdeProperties(), 
                            task.getExtraProperties(), 
                            this, log);
          }
        } else {
          udeSuccess = true;
        }

        log.info("Making Export files was successful.");
        // Set to true once this point is reached, whatever the hook returned, so the finally block
        // below treats the run as finished for parameter-file removal.
        udeSuccess = true;
      } catch (OZCPException e) {
        log.error(e.getMessage(), e);
        throw new SchedulerException("CP Fail to create export files.\n" 
        	  + output.toString() + e.getMessage(), e);
      } catch (IOException e) {
        throw new SchedulerException("IO Fail to create export file.", e);
      } catch (OZSchedulerUDEException oe) {
        throw new SchedulerException("UDE Error : ", oe);
      } catch (Exception oe) {
        throw new SchedulerException("Fail to create export file.", oe);
      } finally {
        // Runs on failure too; with udeSuccess still false, the parameter file is removed only
        // when the remove-param setting is 1.
        removeParamFile(udeSuccess, def);
      }

      byte[] attach = null;
      errorMailer.advanceStep();
      try {
        // Mail goes out only for active tasks. For HTML mail, the export entry is found by
        // Vector.contains and indexOf, so the match uses ReportEntry.equals against a probe entry
        // typed "html".
        if (task.isActive()) {
          log.info("Try to send mail..");
          // html(bodycontent) ?
          if (task.isHtmlMail()) {
            ReportEntry reportEntry = new ReportEntry();
            reportEntry.setTypes("html", "html");
            if (!exportFiles.contains(reportEntry)) {
              throw new IOException("There is no HTML file");
            }
            int index = exportFiles.indexOf(reportEntry);
            reportEntry = (ReportEntry) exportFiles.elementAt(index);

            // The body is read from memory under the entry's bare export name or from the file in
            // the entry's output folder. new String(byte[]) decodes it with the platform default
            // charset.
            if (inMemory) {
              attach = (byte[]) byteArrays.get(reportEntry.exportName);
              sendMailWithRetry(new String(attach), false, false, false);
            } else {
              FileInputStream html = new FileInputStream(reportEntry.outputFile
                      + "/" + reportEntry.exportName);
              attach = StreamUtil.readAllBytes(html);
              sendMailWithRetry(new String(attach), false, false, false);
            }
            attach = null;
            reportEntry = null;
          } else { // proprietary
            // Any other mail uses the task's own body text and attaches the produced files.
            sendDefaultMail();
          }
          log.info("Sending mail was successful.");
        }
      } catch (FileNotFoundException e) {
        throw new SchedulerException("Fail to read content html to"
                + " send a mail.", e);
      } catch (IOException e) {
        throw new SchedulerException(
                "IO Error occured during reading html mail content.", e);
      }
    } finally {
      // Results are moved to the repository when the task notifies on success or the results were
      // written to disk. The nested finally deletes the temporary folders even when moving fails,
      // and the in-memory table is cleared afterwards, whatever the outcome.
      try {
        if (task.isNotifyOnSuccess() || !inMemory) {
          moveResultFiles();
        }
      } finally {
        deleteTempDirs(task.getTaskFileName());
      }
      if (byteArrays != null) {
        byteArrays.clear();
      }
      byteArrays = null;
    }
    // Reached only when every step succeeded, so an exception at any point leaves the step tracker
    // at the failed step.
    errorMailer.markAllStepsDone();
  }

  /**
   * Mail-only handler: after the optional scheduled-data request, it mails the entries the task
   * already has, with no export.
   */
  private final void executeMailTask() throws SchedulerException {
    errorMailer.advanceStep();
    ExportProgramTask t = (ExportProgramTask) task;

    try {
      if (t.isUseScheduledData()) {
        // Type 3 makes sendScheduledReport write a monitor line before calling the server.
        sendScheduledReport(3);

        log.info("Retrieved data module(if any) from OZServer."
                + "User Scheduled Data is stored in Server");
      }
    } catch (OZCPException e) {
      throw new SchedulerException("Fail to execute scheduling task with "
              + "OZServer. :\n" + e.getMessage(), e);
    } 

    // The task's own entries become the mail attachments; nothing here creates or moves files.
    exportFiles = t.getEntries();
    // Two steps are advanced together so that mailing happens at the same step number as in
    // executeScheduledExport.
    errorMailer.advanceStep();
    errorMailer.advanceStep(); // skip step.

    if (task.isActive()) {
      log.info("Try to send mail..");
      sendDefaultMail();

      log.info("Sending mail was successful.");
    }
    errorMailer.markAllStepsDone();
  }

  // O: name1;name2;name3
  public static synchronized String joinNames(String[] f) {
    // Cuts the last extension off each name, changing the caller's array in place, and joins the
    // results with ";". {"a.ozr", "b.x.ozr", "c"} gives "a;b.x;c"; an empty array gives "".
    StringBuffer fileNames = new StringBuffer();
    int pos = -1;
    for (int i = 0; i < f.length; i++) {
      pos = f[i].lastIndexOf('.');
      if (pos != -1) {
        f[i] = f[i].substring(0, pos);
      }
      fileNames.append(f[i] + ";");
    }
    String fName = fileNames.toString();
    // Removes the separator after the last name; the loop appends one after every name.
    if (fName.endsWith(";")) {
      fName = fName.substring(0, fName.length() - 1);
    }
    return fName;
  }

  private boolean shouldKeepInMemory() {
    // Results stay in memory only when all of these hold: failure notification is off, the viewer
    // type is Applet, and either a post-task hook is set or the mail attach format is among the
    // export formats.
    boolean isL1 = task.isNotifyOnFailure();
    boolean isApplet = PropertiesManager.getViewerType()
            .equalsIgnoreCase("Applet");
    int resultInMem = 0;
    int resultUDE = 0;

    // Treated as 0 or 1 for the test below.
    resultUDE = (task.getUdeInstance() == null ? 0 : 1);

    // If there is attachMailFormat, Result files should be kept in memory.
    if (task.isActive()) {
      String attachMailFormat = task.getUdeProperties().getProperty(
              "mail_attach_list", "");
      String resultTypes = task.getExtraProperties().getProperty(
              "export.format", "");
      if (!StringUtil2.isNullOrEmpty(attachMailFormat)) {
        // This is a substring test, so an attach format "pdf" matches the export formats
        // "pdf/xls". An empty attach format never matches because of the guard above.
        if (resultTypes.indexOf(attachMailFormat) > -1) {
          resultInMem = 1;
        }
      }
    }

    if (!isL1 && isApplet && (resultUDE != 0 || resultInMem != 0)) {
      if (resultInMem != 0) {
        // A fresh attachments table is created on every call that matches, including the call
        // runViewer makes, so any earlier contents are discarded.
        attachments = new Hashtable();
      }
      return true;
    }
    return false;
  }

  /**
   * Handler for ReportConfig2 tasks. It follows the same stages as executeScheduledExport, with
   * these differences: an in-memory result may be matched by base name through isInByteArrays, a
   * missing file may be accepted through hasExportFiles, and an entry whose child is set to save
   * one file may be missing without a retry. Mail prefers the task's base entry as an inline body.
   */
  private final void executeDirectExport() throws SchedulerException {
    // This handler starts an external viewer or a viewer thread, so a configuration without a
    // viewer is rejected before any step is counted.
    if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE")) {
      throw new SchedulerException("It's not supported when ViewType is NONE.");
    }

    // If there is attachMailFormat, Result files should be kept in memory.
    inMemory = shouldKeepInMemory();

    errorMailer.advanceStep();
    ReportConfig2 currentTask = (ReportConfig2) task;

    // "a.ozr;b.ozr" gives the tokens {"a.ozr", "b.ozr"} and the export name "a;b".
    StringTokenizer st = new StringTokenizer(currentTask.getFileName(), ";");
    String[] tokentArray = new String[st.countTokens()];
    int c = 0;

    while (st.hasMoreTokens()) {
      tokentArray[c] = st.nextToken();
      c++;
    }
    exportName = joinNames(tokentArray);
    try {
      errorMailer.advanceStep();
      boolean udeSuccess = false;
      try {
        runViewerExport();
        boolean isRetry = false;

        // check if made file successful or not. even if you got no error.
        for (int i = 0; i < exportFiles.size(); i++) {
          ReportEntry ent = (ReportEntry) exportFiles.elementAt(i);
          if ("export".equalsIgnoreCase(ent.getFormat())) {
            continue;
          }
          File file = new File(ent.outputFile, ent.exportName);
          if (timedOut) {
            if (file.exists()) {
              file.delete();
            }
          } else if (inMemory) {
            String key = ent.outputFile + File.separator + ent.fileName;
            boolean exists = byteArrays.containsKey(key);
            if (!exists) {
              // Unix Path
              key = StringUtil2.replaceAllLiteral(key, "\\", "/");
              exists = byteArrays.containsKey(key);
            }

            if (!exists) {
              // Falls back to a search by base file name, because the viewer may add text to the
              // generated name.
              exists = isInByteArrays(ent);
            }

            if (!exists) {
              // Fewer than two entries means the table holds at most the error entry, so nothing
              // was exported. With more entries, the missing result is accepted without a retry or
              // an error.
              if (byteArrays.size() < 2) {
                String msg = (String) byteArrays.get("errorMsg");
                if (msg.indexOf("oz app error") < 0
                        && currentTask.getRetryCount() == 0
                        && currentTask.getRetryInterval() == 0) {
                  // The flag is looked up by the entry's note. "true" means the child saves
                  // everything into one file, so a missing result for this entry is expected and
                  // only logged.
                  String key13 = (String) currentTask.
                          saveOneFileByChild.get(ent.getNote());
                  if (key13 == null || !"true".equalsIgnoreCase(key13)) {
                    log.debug("Retry direct export.");
                    runViewerExport();
                    isRetry = true;
                    break;
                  } else {
                    log.debug("export option is [export.saveonefile] "
                            + "or [ozd.saveall].");
                  }
                } else {
                  throw new OZCPException("[" + ent.exportName
                          + "] is not exported properly :" + msg);
                }
              }
            }
          } else {
            if (!file.exists()) {
              // Accepts any file with the entry's format anywhere under its output folder before
              // treating the result as missing.
              if (!hasExportFiles(ent)) {
                String msg = output.toString();
                if (msg.indexOf("oz app error") < 0
                        && currentTask.getRetryCount() == 0
                        && currentTask.getRetryInterval() == 0) {
                  String key13 = (String) currentTask.
                          saveOneFileByChild.get(ent.getNote());
                  if (key13 == null || !"true".equalsIgnoreCase(key13)) {
                    log.debug("Retry direct export.");
                    runViewerExport();
                    isRetry = true;
                    break;
                  } else {
                    log.debug("export option is [export.saveonefile] "
                            + "or [ozd.saveall].");
                  }
                } else {
                  throw new OZCPException("[" + ent.exportName
                          + "] is not exported properly :" + msg);
                }
              }
            } else { // file exists. but error occurred.
              String msg = output.toString();
              if (msg.indexOf("oz app error") >= 0) {
                throw new SchedulerException(
                        "Making Export files was successful. "
                                + "but the error occurred : " + msg);
              }
            }
          }
        }

        // Timeout handling matches executeScheduledExport: one extra viewer run only when the task
        // has no retry settings and task retry is enabled globally, and the second check in either
        // case.
        if (timedOut
                && currentTask.getRetryCount() == 0
                && currentTask.getRetryInterval() == 0) {
          if (PropertiesManager.getTaskRetry()) {
            log.debug("Viewer export time out. Retry export");
            timedOut = false;
            runViewerExport();
          }
          isRetry = true;
        }

        if (timedOut
                && (currentTask.getRetryCount() != 0 || currentTask.
                getRetryInterval() != 0)) {
          isRetry = true;
        }

        // Second check, with no reruns. In memory, it fails only when nothing was exported and
        // there was an application error or the task has retry settings. On disk, a missing file
        // fails unless the entry's child saves one file and the output has no application error.
        if (isRetry) {
          // check if made file successful or not even if you got no error.
          for (int i = 0; i < exportFiles.size(); i++) {
            ReportEntry ent = (ReportEntry) exportFiles.elementAt(i);
            if ("export".equalsIgnoreCase(ent.getFormat())) {
              continue;
            }
            File file = new File(ent.outputFile, ent.exportName);
            if (timedOut) {
              deleteFilesRecursively(ent.outputFile);
            }
            if (inMemory) {
              String key = ent.outputFile + File.separator + ent.fileName;
              boolean exists = byteArrays.containsKey(key);
              if (!exists) {
                // Unix Path
                key = StringUtil2.replaceAllLiteral(key, "\\", "/");
                exists = byteArrays.containsKey(key);
              }

              if (!exists) {
                isInByteArrays(ent);
              }
              if (byteArrays.size() < 2) {
                String msg = (String) byteArrays.get("errorMsg");
                if (msg.indexOf("oz app error") >= 0
                        || currentTask.getRetryCount() != 0
                        || currentTask.getRetryInterval() != 0) {
                  throw new OZCPException("["
                          + ent.exportName + "] is not " + "exported properly ");
                }
                String key13 = (String) currentTask.
                        saveOneFileByChild.get(ent.getNote());
                if (key13 != null && "true".equalsIgnoreCase(key13)) {
                  log.debug("export option is [export.saveonefile] "
                          + "or [ozd.saveall].");
                }
              }
            } else {
              if (!file.exists()) {
                if (!hasExportFiles(ent)) {
                  String msg = output.toString();
                  if (msg.indexOf("oz app error") < 0) {
                    String key13 = (String) currentTask.
                            saveOneFileByChild.get(ent.getNote());
                    if (key13 == null || !"true".equalsIgnoreCase(key13)) {
                      throw new OZCPException("["
                              + ent.exportName + "] is not " + "exported properly");
                    } else {
                      log.debug("export option is [export.saveonefile] "
                              + "or [ozd.saveall].");
                    }
                  } else {
                    throw new OZCPException("["
                            + ent.exportName + "] is not " + "exported properly");
                  }
                }
              }
            }
          }
        }

        // Same rekeying as in executeScheduledExport: the error entry and marker files are
        // dropped, the first HTML folder is found, and all keys are reduced to bare file names,
        // with files beside the HTML copied into attachments.
        if (byteArrays != null) {
          byteArrays.remove("errorMsg");
          Enumeration keys12 = byteArrays.keys();
          Object aKey = null;
          String baseDir = "", htmlFileName = "";
          while (keys12.hasMoreElements()) {
            aKey = keys12.nextElement();
            if (((String) aKey).endsWith("dont.touch.this.file")) {
              byteArrays.remove(aKey);
            } else if (((String) aKey).endsWith(".html")) {
              String[] items =
                      StringSplitter.split(((String) aKey), File.separator);
              baseDir = items[items.length - 2];
              htmlFileName = items[items.length - 1];
              break;
            }
          }

          byte[] newKey12 = null;
          Enumeration e = byteArrays.keys();
          Hashtable tempBuff = new Hashtable();
          while (e.hasMoreElements()) {
            aKey = e.nextElement();
            newKey12 = (byte[]) byteArrays.get(aKey);
            byteArrays.remove(aKey);
            if (attachments != null && !(((String) aKey).endsWith(".html"))) {
              if (((String) aKey).indexOf(baseDir) > 0) {
                attachments.put(((String) aKey).substring(
                        ((String) aKey).lastIndexOf(File.separator) + 1),
                        newKey12);
              }
            }
            tempBuff.put(((String) aKey).substring(
                    ((String) aKey).lastIndexOf(File.separator) + 1), newKey12);
          }
          byteArrays.clear();
          byteArrays = null;
          byteArrays = (Hashtable) tempBuff.clone();
          tempBuff.clear();
          tempBuff = null;
        } else {
          byteArrays = new Hashtable();
        }

        // User Defined Export
        if (task.getUdeInstance() != null) {
          if (task.getUdeInstance() instanceof
                  OZSchedulerUserDefinedPostTaskExecuteEx) {
            task.getExtraProperties().put("logTrace", output.toString());
            udeSuccess = ((OZSchedulerUserDefinedPostTaskExecuteEx) task
                    .getUdeInstance()).postTaskExecuteSuccess(
                    task.getUdeProperties(),
                    task.getExtraProperties(), this,
                    ((OZCategory) log).getCategory());
          } else if (task.getUdeInstance() instanceof
                  OZSchedulerUserDefinedPostTaskExecute) {
            udeSuccess = ((OZSchedulerUserDefinedPostTaskExecute) task.
                    getUdeInstance()).postTaskExecute(task.getUdeProperties(),
                    task.getExtraProperties(), this, ((OZCategory) log).getCategory());
          } else {
            task.getExtraProperties().put("logTrace", output.toString());
            udeSuccess = ((OZSchedulerUserDefinedPostTaskExecuteOZLog) 
                    task.getUdeInstance()).postTaskExecuteSuccess(
                    task.getUdeProperties(), 
                    task.getExtraProperties(), 
                    this, log);
          }
        } else {
          udeSuccess = true;
        }
        log.info("Making Export files was successful.");
        udeSuccess = true;
      } catch (OZCPException e) {
        throw new SchedulerException(
                "Fail to create direct export files. :\n" + e.getMessage(), e);
      } catch (IOException e) {
        throw new SchedulerException("Fail to create direct export file.", e);
      } catch (Exception oe) {
        throw new SchedulerException("Fail to create direct export file.", oe);
      } finally {
        removeParamFile(udeSuccess, currentTask);
      }

      errorMailer.advanceStep();

      byte[] attach = null;
      try {
        if (task.isActive()) {
          log.info("Try to send mail..");
          // A base entry is mailed as an inline body read from the file at this path; the last
          // argument reaches sendMail as its inline-text flag.
          ReportEntry ent12 =
                  ((ReportConfig2) task).getBaseEntry();
          if (ent12 != null) {
            sendMailWithRetry(ent12.outputFile + "/" +
                    ent12.exportName, false, false, true);
          } else if (task.isHtmlMail()) {
            ReportEntry reportEntry = new ReportEntry();
            reportEntry.setTypes("html", "html");
            if (!exportFiles.contains(reportEntry)) {
              throw new IOException("There is no HTML file");
            }
            int index = exportFiles.indexOf(reportEntry);
            reportEntry = (ReportEntry) exportFiles.elementAt(index);
            if (inMemory) {
              attach = (byte[]) byteArrays.get(reportEntry.exportName);
              sendMailWithRetry(new String(attach), false, false, false);
            } else {
              FileInputStream html = new FileInputStream
                      (reportEntry.outputFile + "/" + reportEntry.exportName);
              attach = StreamUtil.readAllBytes(html);
              sendMailWithRetry(new String(attach), false, false, false);
            }
            attach = null;
            reportEntry = null;

          } else { //proprietary
            sendDefaultMail();
          }
          
          log.info("Direct Scheduler Sending mail was successful.");
        }
      } catch (FileNotFoundException e) {
        throw new SchedulerException("Fail to read content html to"
                + " send a mail.", e);
      } catch (IOException e) {
        throw new SchedulerException(
                "IO Error occured during reading html mail content.", e);
      }
    } finally {
      boolean done = true;
      try {
        // Same cleanup as executeScheduledExport: move when notifying on success or when results
        // are on disk, then delete the temporary folders, then clear the in-memory table.
        if (task.isNotifyOnSuccess() || !inMemory) {
          moveResultFiles();
        }
      } finally {
        deleteTempDirs(task.getTaskFileName());
      }
      if (byteArrays != null) {
        byteArrays.clear();
      }
      byteArrays = null;
    }
    errorMailer.markAllStepsDone();
  }
	/**
	 * Absolute paths of the files that reached the repository in this run. moveResultFiles and
	 * tryMoveFile append to it; writeExecutionLog writes it as ExportFileList and
	 * getExportedFileName returns it.
	 */
	private Vector exportFiles2 = null;
	
	/**
	 * Text of the last parameter file or server request summary. Post-task hooks read it through
	 * getViewerParamString.
	 */
	private String lastDetail = "";
	/**
	 * Job names read from the printer section of the viewer output, joined by ";" across runs, or
	 * copied from the ReportThread result.
	 */
	private String groupName = "";

	/**
	 * Handler for ReportConfig tasks run through runAViewerExport. Files are checked by fileName,
	 * not exportName, and the error marker searched for is "oza app error". This path has no
	 * in-memory mode, and results are moved to the repository only when the task notifies on
	 * success.
	 */
	private final void runFormExport() throws SchedulerException
	{
		boolean chk = false;
		
		// Neither a configuration without a viewer nor the Applet type is accepted here, because
		// runAViewerExport launches the viewer as a process.
		if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE"))
		{
			throw new SchedulerException("It's not supported when ViewType is NONE.");
		}
		else if (PropertiesManager.getViewerType().equalsIgnoreCase("Applet"))
		{
			throw new SchedulerException("It's not supported when ViewType is APPLET.");
		}
		
		errorMailer.advanceStep();
		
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
			errorMailer.advanceStep();
	
			try {
				// 7. 결과 생성
				runAViewerExport();
				
				boolean retry = false;
				for (int k = 0; k < this.exportFiles.size(); k++)
				{
					ReportEntry reportEntry = (ReportEntry)exportFiles.elementAt(k);
					// The check uses fileName, while runAViewerExport hands the viewer exportName,
					// which has the format's extension added when fileName lacked it.
					File resultFile = new File(reportEntry.outputFile, reportEntry.fileName);
					if (timedOut)
					{
						if (resultFile.exists())
							resultFile.delete();
					}
					else if (!resultFile.exists())
					{
						if (!hasExportFiles(reportEntry))
						{
							String errLog = output.toString();
							// Without an application error and without task retry settings, a
							// missing file causes one rerun; otherwise it fails at once.
							if (errLog.indexOf("oza app error") >= 0 || reportConfig.getRetryCount() != 0 || reportConfig.getRetryInterval() != 0 )
							{
								throw new OZCPException("[" + reportEntry.fileName + "] is not exported properly :" + errLog);
							}
							log.debug( "Retry AViewer export.");
							runAViewerExport();
							retry = true;
							break;
						}
					}
					else
					{
						String errLog = output.toString();
						if (errLog.indexOf("oza app error") >= 0) {
							throw new SchedulerException("Making Export files was successful. but the error occurred : " + errLog);
						}
					}
				}
				// Timeout handling as in the other handlers: one extra run only when the task has
				// no retry settings and task retry is on, and the second check either way.
				if (timedOut)
				{
					if (reportConfig.getRetryCount() == 0 && reportConfig.getRetryInterval() == 0)
					{
						if (PropertiesManager.getTaskRetry())
						{
							log.debug( "AViewer export time out. Retry export");
							timedOut = false;
							runAViewerExport();
						}
						retry = true;
					}
				}
				if (timedOut && (reportConfig.getRetryCount() != 0 || reportConfig.getRetryInterval() != 0))
				{
					retry = true;
				}
				if (retry)
				{
					for (int k = 0; k < this.exportFiles.size(); k++)
					{
						ReportEntry reportEntry = (ReportEntry)exportFiles.elementAt(k);
						File resultFile = new File(reportEntry.outputFile, reportEntry.fileName);
						if (timedOut)
						{
							deleteFilesRecursively(reportEntry.outputFile);
						}
		
						if (!resultFile.exists())
						{
							if (!hasExportFiles(reportEntry))
								throw new OZCPException(
									"[" + reportEntry.fileName + "] is not exported properly");
						}
					}
				}
				// Set before the hook so that, with no hook, the parameter file counts as
				// finished; a hook's return value then decides it, and the assignment after the
				// log line overrides it again.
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
				log.info("AViewer Making Export files was successful.");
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
		
			errorMailer.advanceStep();
				
			try
			{
				if (task.isActive())
				{
					log.info("Try to send mail..");
					// selectReport decides which entry, if any, is mailed as an inline body from
					// its file.
					ReportEntry report = ((ReportConfig)this.task).selectReport();
					if (report != null)
					{
						sendMailWithRetry(report.outputFile + "/" + report.fileName, false, false, true);
					}
					else if (task.isHtmlMail()) 
					{
						ReportEntry rslt2 = new ReportEntry();
						rslt2.setTypes("html", "html");
						
						if (exportFiles.contains(rslt2))
							rslt2 = (ReportEntry)exportFiles.elementAt(exportFiles.indexOf(rslt2));
						else
							throw new java.io.IOException("There is no HTML file");
						
						FileInputStream fin = new FileInputStream(rslt2.outputFile + "/" + rslt2.fileName);
						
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
				// Unlike the direct and default handlers, results are moved only when the task
				// notifies on success; otherwise they are deleted with the temporary folders.
				if (task.isNotifyOnSuccess())
					moveResultFiles();
			} finally {
				deleteTempDirs(task.getTaskFileName());
			}
		}

		errorMailer.markAllStepsDone();
	}
	
	/**
	 * ViewerType="Direct"로 수행되는 Report Print Task의 수행을 담당한다.
	 * @throws SchedulerException
	 */
	private final void runPrintTask() throws SchedulerException
	{
		// Print handler: runs the print through runViewerPrint, fails on an application error in
		// the output, calls the post-task hook and mails the task's entries. No export folders are
		// made, so nothing is moved or deleted afterwards.
		boolean chk = false;
		
		if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE"))
		{
			throw new SchedulerException("It's not supported when ViewType is NONE.");
		}

		errorMailer.advanceStep();
		
		ReportConfig2 reportConfig2 = (ReportConfig2)this.task;

		errorMailer.advanceStep();
		try
		{
			// The returned flag is true only when the printer section of the viewer output
			// reported success.
			chk = runViewerPrint();
			
			//5. 출력 시간 초과 시 재시도 한다.
			if (timedOut && reportConfig2.getRetryCount() == 0 && reportConfig2.getRetryInterval() == 0)
			{
				if (PropertiesManager.getTaskRetry())
				{
					log.debug("Viewer print time out. Retry print");
					timedOut = false; // reset
					chk = runViewerPrint(); // retry
				}
			}
			// An application error in the output fails the run even if the printer reported
			// success; the two log texts tell the two cases apart.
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
				// The whole viewer output becomes the failure text shown in the error mail.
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
		
		// Taken after printing so the mail attaches the task's configured entries.
		this.exportFiles = reportConfig2.getEntries();
			
		errorMailer.advanceStep();
		
		if (task.isActive())
		{
			log.info("Try to send mail..");
			sendDefaultMail();
			log.info("Direct Scheduler Sending mail was successful.");
		}

		errorMailer.markAllStepsDone();
	}
	
	/**
	 * Handler for ExternalProgramTask tasks: runOzuExport fetches a single OZU result from the
	 * server, the file is checked, and then the hook and the mail follow as in the other handlers.
	 */
	private final void runExportTask() throws SchedulerException 
	{
		errorMailer.advanceStep();
		
		ExternalProgramTask pTask = (ExternalProgramTask)task;

		// The job name may list several names separated by ";", joined the same way as report
		// names.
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
			errorMailer.advanceStep();
	
			boolean chk = false;
			try {
				// 7. 결과 생성
				runOzuExport();

				// Entries of format "export" are skipped; every other entry must have its file in
				// the output folder, or the run fails.
				for(int k = 0; k < this.exportFiles.size(); k++)
				{
					ReportEntry reportEntry = (ReportEntry)this.exportFiles.elementAt(k);
					if (!"export".equalsIgnoreCase(reportEntry.getFormat()))
					{
						File resultFile = new File(reportEntry.outputFile, reportEntry.fileName);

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

			errorMailer.advanceStep();
			
			try
			{
				if (task.isActive())
				{
					log.info("Try to send mail..");
					if (task.isHtmlMail()) 
					{
						ReportEntry rslt2 = new ReportEntry();
						rslt2.setTypes("html", "html");
						
						if (exportFiles.contains(rslt2))
							rslt2 = (ReportEntry)exportFiles.elementAt(exportFiles.indexOf(rslt2));
						else
							throw new java.io.IOException("There is no HTML file");
						
						FileInputStream fin = new FileInputStream(rslt2.outputFile + "/" + rslt2.fileName);
						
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

	/**
	 * Handler for ParameterSet tasks, which fetch a chained OZD straight from the server. It works
	 * only when no viewer is configured, the opposite of the other export handlers.
	 */
	private final void runFileTask() throws SchedulerException
	{
		String physViewerType = PropertiesManager.getViewerType();
		if (!physViewerType.equalsIgnoreCase("NONE"))
		{
			throw new SchedulerException("It's not supported when ViewType is " + physViewerType + ".");
		}
		
		errorMailer.advanceStep();
		
		ParameterSet pTask = (ParameterSet)task;

		// "dir/a.ozr;dir/b.ozr" would give "b" here, because File.getName keeps only the text
		// after the last separator; the last extension is then cut.
		exportName = (new File(pTask.getFileNames())).getName();
		int dotPos = exportName.lastIndexOf('.');
		if (dotPos != -1)
		{
			exportName = exportName.substring(0, dotPos);
		}

		try {
			errorMailer.advanceStep();
	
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

			errorMailer.advanceStep();
			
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
	
	/**
	 * Sends one mail and, on failure, retries it a configured number of times. The arguments are
	 * passed on by position: the second becomes sendMail's send-to-sender-only flag, the third its
	 * error-mail flag and the fourth its inline-body flag.
	 */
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
			// A rejected unknown recipient is only logged and treated as sent, so it never fails
			// the task.
			if (errMsg.indexOf("550 5.1.1 No such user") >= 0) // ignore unknown user
			{
				log.error(sex.getMessage());
				return;
			}
			// With a retry count of 0 or less, the first failure is thrown to the caller.
			int retryCount = PropertiesManager.getMailSendRetryCount();
			if (retryCount <= 0) // if not set retry count
				throw sex;
			
			log.error("Mail send retried : " + errMsg);
			// The configured period is in seconds. With count 2 and period 30, the code waits 30
			// s, tries, logs "1st", waits 30 s, tries again, and if that fails logs "2nd" and
			// throws that exception.
			int periodTime = PropertiesManager.getMailSendRetryPeriodTime() * 1000;
			for (int i = 0; i < retryCount; i++)
			{
				try
				{
					Thread.sleep(periodTime);
				} catch (Exception e) {}
				try 
				{
					sendMail(mailContent, cc, documentPort, aviewerLogin);
					// The first retry that succeeds ends the loop and the method returns normally.
					break;
				}
				catch (SchedulerException sex2)
				{
					String number = "";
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
		// A null body makes sendMail use the task's stored body text. Attachments are included,
		// and the mail goes to the task's recipients.
		sendMailWithRetry(null, false, false, false);
	}
    /**
     * Static lock shared by all task threads: writeExecutionLog holds it so that result-log
     * records and the setup of a directory's result logger never interleave.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];

    /**
     * Path identifying the task's report, written to the monitor log. It is set by each run method
     * before the viewer or server call, normalized by PathNormalizer, and used again by run() for
     * the final END line.
     */
    String key = "";

    /**
     * Wall-clock duration of run(), set in its finally block and returned by getExecuteTime.
     */
    private long elapsedMillis = 0L;

    /**
     * Send mail
     *
     * @param errorMsg
     *            error message
     * @param isErrorMailing
     *            is error mailing
     * @param retry
     *            send only to the configured sender address
     */
    private void sendMail(String errorMsg, boolean retry,
                          boolean isErrorMailing, boolean inlineTextMailing)
            throws SchedulerException {

        // The first two elements configure the MailSender; the third is the default sender address
        // and the only recipient when the retry flag is set.
        String[] rawMailInfo = PropertiesManager.getMailInfo();
        Authenticator auth = PropertiesManager.getSMTPAuthenticator();
        MailSender sender = null;
        // The simple constructor is used only when there is no authenticator and SSL is off;
        // either one switches to the constructor that takes both.
        if (null == auth && !PropertiesManager.enableSSL()) {
            sender = new MailSender(rawMailInfo[0],
                    rawMailInfo[1]);
        } else {
            sender = new MailSender(rawMailInfo[0],
                    rawMailInfo[1], auth, PropertiesManager
                    .enableSSL());
        }

        try {

            // The task's description, when set, is used as the From address; otherwise the
            // configured sender address is used.
            if (StringUtil2.isNullOrEmpty(task.getDescription())) {
                sender.setFrom(rawMailInfo[2]);
            } else {
                sender.setFrom(task.getDescription());
            }
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new SchedulerException(
                    "Fail to send mail. The real name can't be encoded by default character set.",
                    ex);
        } catch (javax.mail.MessagingException err) {
            throw new SchedulerException(
                    "Fail to send mail. The address of the 'From:' field isn't in the right format.",
                    err);
        }

        try {
            // With the retry flag, the mail goes only to the configured sender address. Otherwise
            // To, CC and BCC come from the task's message, subject and detail fields, each added
            // only when not null.
            if (retry) {
                sender.addRecipients(MailSender.TO_TYPE,
                        rawMailInfo[2]);
            } else {
                if (task.getMessage() != null) {
                    sender.addRecipients(MailSender.TO_TYPE, task.getMessage());
                }

                if (task.getSubject() != null) {
                    sender.addRecipients(MailSender.CC_TYPE, task.getSubject());
                }

                if (task.getDetail() != null) {
                    sender.addRecipients(MailSender.BCC_TYPE, task.getDetail());
                }
            }
        } catch (javax.mail.MessagingException ex) {
            throw new SchedulerException(
                    "Fail to send mail. The addresses of the recipients isn't in the right format.",
                    ex);
        }

        // The configured prefix is followed by a space; without a prefix the subject is used as it
        // is.
        String subject_prefix = PropertiesManager.getSubjectPrefix();

        String prefix = "";
        if (null == subject_prefix) {
            prefix = "";
        } else {
            prefix = subject_prefix + " ";
        }

        try {
            // The error subject is used only when there is text, the error flag is set, and the
            // task is paused or error notification is on; otherwise the subject is the task's
            // owner field.
            if ((null != errorMsg && (task.isPaused()
                    || PropertiesManager.isErrorNotify()) && isErrorMailing)) {
                String title = "[Task : " + task.getTaskFileName()
                        + "] " + "While scheduled task is being excuted, error occured.";
                sender.setSubject(prefix + title);
            } else {
                sender.setSubject(prefix + task.getOwner());
            }
        } catch (javax.mail.MessagingException ex) {
            throw new SchedulerException(
                    "Fail to send mail. The charset encoding process is failed.", ex);
        }

        try {
            // For inline mail the first argument is a file path, and the body is read from that
            // file; otherwise the text, or the task's creator field when the text is null, becomes
            // the body.
            if (inlineTextMailing) {
                sender.addBodyFromFile(errorMsg);
            } else {
                if (null == errorMsg) {
                    sender.addBody(task.getCreator(), !task.isFinished());
                } else {
                    sender.addBody(errorMsg, !task.isFinished());
                }
            }
        } catch (javax.mail.MessagingException ex) {
            throw new SchedulerException(
                    "Fail to send mail. Inlining a text message is failed.", ex);
        }

        try {
            // Error mails carry no attachments. For other mails, fileMap holds name to bytes in
            // memory mode and File to name on disk; both loops below cast according to inMemory,
            // so the two kinds of map must never be mixed.
            if (!isErrorMailing) {
                File regulateFile;
                HashMap fileMap = new HashMap();
                for (int i = 0; i < exportFiles.size(); i++) {
                    ReportEntry entry = (ReportEntry) exportFiles
                            .elementAt(i);
                    if ("export".equalsIgnoreCase(entry.getFormat())) {
                        continue;
                    }
                    // Entries of format "export" and entries not marked attached are left out.
                    if (!entry.attached) {
                        continue;

                    }
                    if (inMemory) {
                        fileMap.put(entry.exportName, byteArrays
                                .get(entry.exportName));

                        // Files collected beside the HTML export are added next to it once, and
                        // the table is then dropped, so a later HTML entry adds nothing more.
                        if (entry.exportName.endsWith(".html") && attachments != null) {
                            Enumeration keys = attachments.keys();
                            while (keys.hasMoreElements()) {
                                String key = (String) keys.nextElement();
                                fileMap.put(key, attachments.get(key));
                            }

                            attachments.clear();
                            attachments = null;
                        }
                    } else {
                        // On disk, every file in the entry's output folder is attached, not only
                        // the file named exportName.
                        File[] exportedFileArr = entry.outputFile.listFiles();
                        for (int i2 = 0; i2 < exportedFileArr.length; i2++) {
                            fileMap.put(exportedFileArr[i2], exportedFileArr[i2]
                                    .getName());
                        }
                    }
                }

                if (fileMap.size() > 0) {
                    // With zipping enabled and a group name set, everything goes into one zip. The
                    // group text, after date-token expansion, names the archive, with ".zip" added
                    // when missing, and the expanded task name is the password when it is not
                    // empty.
                    if (task.isEnabled() && !"".equals(task.getGroup())) {
                        String zipFileName = task.expandDateTokens(task
                                .getGroup());
                        if (!zipFileName.toLowerCase().endsWith(".zip")) {
                            zipFileName = zipFileName + ".zip";
                        }
                        String password = task.expandDateTokens(task
                                .getTaskName());

                        ZipOutputStream zos = null;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        try {
                            zos = new ZipOutputStream(bos);
                            if (password != null && !"".equals(password)) {
                                zos.setPassword(password.getBytes());
                            }
                            Iterator keySet = fileMap.keySet().iterator();
                            while (keySet.hasNext()) {
                                String fileName;
                                if (inMemory) {
                                    fileName = (String) keySet.next();
                                    zos.putNextEntry(new ZipEntry(fileName));
                                    byte[] stream = (byte[]) fileMap
                                            .get(fileName);
                                    zos.write(stream, 0, stream.length);
                                    zos.closeEntry();
                                } else {
                                    File f = (File) keySet.next();

                                    fileName = (String) fileMap.get(f);
                                    zos.putNextEntry(new ZipEntry(fileName));
                                    FileInputStream fis = null;
                                    try {
                                        fis = new FileInputStream(f);
                                        byte[] buffer = new byte[1024
                                                * 4];
                                        int counter;
                                        while ((counter = fis.read(buffer)) > 0) {
                                            zos.write(buffer, 0, counter);
                                        }
                                        zos.closeEntry();
                                    } finally {
                                        if (null != fis) {
                                            fis.close();
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure while zipping is turned into a MessagingException so
                            // that the catch below reports it as an attachment failure.
                            throw new MessagingException(ex.getMessage());
                        } finally {
                            if (null != zos) {
                                try {
                                    zos.close();
                                } catch (Exception ex) {

                                }
                            }
                        }

                        ByteArrayInputStream is = new ByteArrayInputStream(bos
                                .toByteArray());
                        is.reset();
                        sender.attachStream(is, zipFileName);

                    } else {
                        // Without zipping, each result becomes its own attachment, from memory
                        // under its bare name or from disk under the file's own name.
                        Iterator keySet = fileMap.keySet().iterator();
                        while (keySet.hasNext()) {
                            if (inMemory) {
                                String fileName = (String) keySet.next();
                                byte[] stream = (byte[]) fileMap
                                        .get(fileName);
                                sender.attachStream(
                                        new ByteArrayInputStream(stream, 0,
                                                stream.length), fileName);
                            } else {
                                regulateFile = (File) keySet.next();
                                sender.attachFile(regulateFile, (String) fileMap
                                        .get(regulateFile));
                            }
                        }
                    }

                }
            }
        } catch (java.io.UnsupportedEncodingException ex) {
            throw new SchedulerException(
                    "Fail to send mail. The file name can't be encoded by default character set.",
                    ex);
        } catch (javax.mail.MessagingException err) {
            throw new SchedulerException(
                    "Fail to send mail. Attaching a ozd/pdf/excel file is failed.",
                    err);
        }

        try {
            // Any send failure is thrown with the transport's message added, for sendMailWithRetry
            // to inspect.
            sender.send();
        } catch (javax.mail.MessagingException ex) {
            throw new SchedulerException(
                    "Fail to send mail. Message can't be sent to some or any of the recipients."
                            + ex.getMessage(), ex);
        }
    }

    /**
     * Task run
     *
     * @throws IOException
     * @throws OZCPException
     * @throws Exception
     */
    private void runExport() throws IOException, OZCPException,
            Exception {
        // Builds the viewer parameter file for a TaskDefinition and runs the viewer; with no
        // viewer configured, it fetches an OZD from the server instead. Entries for the requested
        // formats are created or marked, repository folders are made, temporary output folders are
        // assigned, and the viewer is run once plus up to getRetryInterval more times.
        final TaskDefinition task = (TaskDefinition) this.task;
        int exportCount = 0;
        boolean osname = System.getProperty("os.name").startsWith("Windows")
                || System.getProperty("os.name").startsWith("windows") ? true : false;
        String rootpath = PropertiesManager.getRepositoryRootDir();
        String[] formats = task.getParameters();
        String[] userArgs = task.getArguments();
        exportFiles = task.getEntries();
        ReportEntry entry = null;
        OutputBuffer printInfo = task.getPrintOption();

        for (int i = 0; i < formats.length; i++) {
            String exportFormat = ReportEntry.toFileExtension(formats[i]);
            entry = new ReportEntry();
            entry.setTypes(exportFormat, formats[i]);
            // An entry already configured for the format is attached but not selected, so
            // moveResultFiles copies it to the repository. A new entry is attached and selected,
            // so it is mailed only and then deleted with the temporary folders.
            if (exportFiles.contains(entry)) {
                int idx = exportFiles.indexOf(entry);
                entry = (ReportEntry) exportFiles.elementAt(idx);
                entry.attached = true;
                entry.selected = false;
            } else {
                entry.attached = true;
                entry.selected = true;
                // The generated name is the unique prefix, the export name, a dot and the format,
                // for example "20240305140701123_07_sales.pdf" for "sales" in format "pdf".
                entry.fileName = generateUniqueName() + exportName + "."
                        + entry.getFormat();
                entry.exportName = entry.fileName;
                exportFiles.add(entry);
            }
        }

        entry = null;
        for (int i = 0; i < userArgs.length; i++) {
            // Each user argument names a format that must already have an entry; its repository
            // folder is the root plus either that argument or the entry's own directory.
            int idx = ReportEntry.indexOfFormat(userArgs[i], exportFiles);
            if (idx == -1) {
                throw new OZCPException(
                        "Can't find export information for export format :["
                                + userArgs[i] + "].");
            }
            entry = (ReportEntry) exportFiles.elementAt(idx);
            StringBuffer filePath = new StringBuffer(rootpath + File.separator);
            if (entry.hasNoDirectory()) {
                filePath.append(userArgs[i]);
            } else {
                filePath.append(entry.getDirectory());
            }
            entry.file = createFile(filePath.toString());
            // Extension rules: "han97" gets ".hml", "hdm" keeps ".xlsx", ".csv", ".txt", ".xls" or
            // ".xla" and otherwise gets ".csv", "hml" gets ".hwp", and any other format gets
            // ".<format>" unless the name already ends with it.
            if ("han97".equalsIgnoreCase(entry.getFormat())) {
                if (!entry.exportName.endsWith(".hml")) {
                    entry.exportName = entry.exportName + ".hml";
                }
            } else if ("hdm".equalsIgnoreCase(entry.getFormat())) {
                if (!entry.exportName.toLowerCase().endsWith(".xlsx") && !entry.exportName.toLowerCase().endsWith(".csv")
                        && !entry.exportName.toLowerCase().endsWith(".txt") && !entry.exportName.toLowerCase().endsWith(".xls")
                        && !entry.exportName.toLowerCase().endsWith(".xla")) {
                    entry.exportName = entry.exportName + ".csv";
                }
            } else if ("hml".equalsIgnoreCase(entry.getFormat())) {
                if (!entry.exportName.endsWith(".hwp")) {
                    entry.exportName = entry.exportName + ".hwp";
                }
            } else if (!entry.exportName.endsWith("." + entry.getFormat())) {
                entry.exportName = entry.exportName + "." + entry.getFormat();
            }

        }

        // Does something only when no viewer is configured; then any format other than OZD fails
        // the run.
        filterExportFormats();

        // With nothing to export and nothing to print, no folder is made and no viewer runs.
        if (exportFiles.size() <= 0 && printInfo == null) {
            return;
        }

        createTempDirectory(this.task.getTaskFileName());

        Parameter[] params = task.getInputs();
        String reportName = task.getReportFileName();
        // The report name without ".ozr" is passed to exportDataModel and buildFormParams.
        if (reportName.endsWith(".ozr")) {
            reportName = reportName.substring(0, reportName.length() - 4);
        }

        String viewerType = PropertiesManager.getViewerType();
        // Without a viewer, only the OZD is fetched from the server, optionally after storing the
        // data module, and none of the parameter file below is written.
        if (viewerType.equalsIgnoreCase("NONE")) {
            if (PropertiesManager.getLeaveDMWhenExport()) {
                exportDataModel(reportName, params);
            }
            exportOzd(task, exportFiles, params);
            return;
        }

        StringBuffer messageBuffer = new StringBuffer();
        // joinTokens turns every non-empty line into an entry followed by "^OZSEP^", so "a\nb"
        // becomes "a^OZSEP^b^OZSEP^".
        messageBuffer.append(joinTokens(this.task.getServerName(), "\n",
                "^OZSEP^"));
        messageBuffer.append("reportName = ");
        if (task.getCategory().endsWith("/")) {
            messageBuffer.append(task.getCategory());
        } else {
            messageBuffer.append(task.getCategory());
            messageBuffer.append("/");
        }
        messageBuffer.append(task.getReportFileName());
        messageBuffer.append("^OZSEP^");

        // Mode selection: debug gives preview, exports alone give export, exports with a print
        // option give export/print, and a print option alone gives print. The early return above
        // rules out the case with neither.
        if (debugMode) {
            messageBuffer.append("applet.mode = preview");
            messageBuffer.append("^OZSEP^");
        } else {
            boolean isExported = true;
            if (exportFiles == null || exportFiles.size() == 0) {
                isExported = false;
            }
            if (isExported && printInfo == null) {
                messageBuffer.append("applet.mode = export");
                messageBuffer.append("^OZSEP^");
            } else if (isExported && (printInfo != null)) {
                messageBuffer.append("applet.mode = export/print");
                messageBuffer.append("^OZSEP^");
            } else if (!isExported && (printInfo != null)) {
                messageBuffer.append("applet.mode = print");
                messageBuffer.append("^OZSEP^");
            }
        }

        messageBuffer.append("connection.id = ");
        messageBuffer.append(this.task.createSchedulerApi(false)
                .getUserName());
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("connection.password = ");
        messageBuffer.append(this.task.createSchedulerApi(false)
                .getPasswd());
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("connection.usingusl = ");
        messageBuffer.append(PropertiesManager.getUseUSL());
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("viewer.errorcommand = true");
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("applet.useprogressbar = false");
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("applet.allowmultiframe = true");
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("export.mode = silent");
        messageBuffer.append("^OZSEP^");
        if (printInfo != null) {
            messageBuffer.append("print.mode = silent");
            messageBuffer.append("^OZSEP^");
        }
        messageBuffer.append("connection.fetchtype = ");
        messageBuffer.append(task.getFetchMode());
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("connection.serverdmtype = ");
        messageBuffer.append(task.getServerDmType());
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("connection.clientdmtype = ");
        messageBuffer.append(task.getClientDmType());
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("export.confirmsave = false");
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("information.debug = debug");
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("applet.showerrormessage=false");
        messageBuffer.append("^OZSEP^");
        // The processor id comes from the task's extra properties when set, otherwise from the
        // task file name.
        String pid = task.getExtraProperties().getProperty(
                "global.processorid", "");
        if (StringUtil2.isNullOrEmpty(pid)) {
            messageBuffer.append("global.processorid="
                    + task.getTaskFileName());
        } else {
            messageBuffer.append("global.processorid=" + pid);
        }
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("repository_agent.try_license_check=true");
        messageBuffer.append("^OZSEP^");

        // Collects the formats of all file-producing entries, such as "export.format =pdf/xls",
        // and writes a path line and a file-name line for each of them. The entry's own rule lines
        // are added for every entry, including "export" ones.
        String exportFormat = "export.format =";
        StringBuffer logger = new StringBuffer();
        for (int i = 0; i < exportFiles.size(); i++) {
            entry = (ReportEntry) exportFiles.elementAt(i);
            if (!"export".equalsIgnoreCase(entry.getFormat())) {
                exportFormat = exportFormat + entry.getFormat() + "/";
                messageBuffer.append(entry.getOutputType().trim());
                messageBuffer.append(".path=");
                messageBuffer.append(entry.outputFile.getAbsolutePath());
                messageBuffer.append("^OZSEP^");
                messageBuffer.append(entry.getOutputType().trim());
                messageBuffer.append(".filename=");
                messageBuffer.append(entry.exportName);
                messageBuffer.append("^OZSEP^");
                exportCount++;
            }
            String exportRule = entry.contentBuffer.toString();
            exportRule = joinTokens(exportRule, "\n", "^OZSEP^");
            if (exportRule != null && !exportRule.equals("")) {
                messageBuffer.append(exportRule);
            }
        }
        if (exportFormat.endsWith("/")) {
            exportFormat = exportFormat.substring(0,
                    exportFormat.length() - 1);
        }
        if (!exportFormat.endsWith("\n")) {
            exportFormat = exportFormat + "\n";
        }
        // The trailing slash is cut and joinTokens ends the line with the separator; with no
        // file-producing entries the result is "export.format =^OZSEP^".
        exportFormat = joinTokens(exportFormat, "\n", "^OZSEP^");
        messageBuffer.append(exportFormat);

        String paramData = buildFormParams(reportName, params);
        messageBuffer.append(paramData);

        if (PropertiesManager.getLeaveDMWhenExport()) {
            exportDataModel(reportName, params);
        }

        if (printInfo != null) {
            String printRule = printInfo.buffer.toString();
            printRule = joinTokens(printRule, "\n", "^OZSEP^");
            messageBuffer.append(printRule);
        }
        messageBuffer.append("repository_agent.try_license_count_check=true");
        messageBuffer.append("^OZSEP^");
        messageBuffer.append("html5svgviewer.rootpath="
                + viewerRootPath(this.task.getTaskFileName()));
        messageBuffer.append("^OZSEP^");

        String detail = messageBuffer.toString();
        String paramFilePath = paramFilePath(this.task.getTaskFileName());
        OutputStreamWriter writer = null;
        // Kept for getViewerParamString even if writing the file fails.
        lastDetail = detail;

        try {
            writer = new OutputStreamWriter(new FileOutputStream(paramFilePath), "UTF-8");
            // U+FEFF at the start is written by UTF-8 as a byte order mark, ahead of the parameter
            // text.
            writer.write(0xfeff);
            writer.write(detail);
            writer.flush();
        } catch (java.lang.Exception ex) {
            log.error(ex.getMessage());
            throw new OZCPException("Param file write error : " + ex.getMessage());
        } finally {
            try {
                // This catch also absorbs the failure of closing a writer that was never opened.
                writer.close();
            } catch (java.lang.Exception igone) {
            }
        }

        key = this.task.getTaskFileName() + "/" + this.task.getCategory() + "/" + this.task.getReportFileName();
        // Runs the viewer under the "default" name and then removes the viewer's temporary root
        // folder.
        isDefaultSetting(paramFilePath);

        // The retry interval is used here as the number of extra runs. With 2, after the first run
        // the files are checked and the viewer runs again up to twice; a timed-out run is rerun
        // without checking files, and no check follows the last extra run.
        int retryInterval = this.task.getRetryInterval();
        for (int i = 0; i < retryInterval; i++) {
            if (timedOut) {
                log.debug("Viewer export time out. Retry count " + (i + 1));
                isDefaultSetting(paramFilePath);
            } else {
                if (allFilesExist()) {
                    return;
                }
                log.debug("Viewer export error. Retry count " + (i + 1));
                isDefaultSetting(paramFilePath);
            }
        }
    }

    private boolean allFilesExist() {
        // True when every file-producing entry has its exportName file in its output folder; an
        // empty list counts as true.
        boolean allExist = true;
        for (int i = 0; i < exportFiles.size(); i++) {
            ReportEntry entry = (ReportEntry) exportFiles.elementAt(i);
            if ("export".equalsIgnoreCase(entry.getFormat())) {
                continue;
            }
            if (!new File(entry.outputFile, entry.exportName).exists()) {
                allExist = false;
                break;
            }
        }
        return allExist;
    }

    /**
     * Prepares entries for a ParameterSet task the same way as runExport, with only the plain
     * extension rule. runFileTask, its caller, runs only without a viewer, so the work ends in
     * exportChainedOzd.
     */
    private void runPrintExport() throws IOException, OZCPException,
            Exception {
        final ParameterSet task = (ParameterSet) this.task;
        int exportCount = 0;
        String rootpath = PropertiesManager.getRepositoryRootDir();
        String[] formats = task.getParameters();
        String[] userArgs = task.getArgs(); // Export format
        exportFiles = task.getExports();

        ReportEntry entry = null;

        for (int i = 0; i < formats.length; i++) {
            String exportFormat = ReportEntry.toFileExtension(formats[i]);
            entry = new ReportEntry();
            entry.setTypes(exportFormat, formats[i]);
            if (exportFiles.contains(entry)) {
                int idx = exportFiles.indexOf(entry);
                entry = (ReportEntry) exportFiles.elementAt(idx);
                entry.attached = true;
                entry.selected = false;
            } else {
                entry.attached = true;
                entry.selected = true;
                entry.fileName = generateUniqueName() + exportName + "."
                        + entry.getFormat();
                entry.exportName = entry.fileName;
                exportFiles.add(entry);
            }
        }

        entry = null;
        for (int i = 0; i < userArgs.length; i++) {
            int idx = ReportEntry.indexOfFormat(userArgs[i], exportFiles);
            if (idx == -1) {
                throw new OZCPException(
                        "Can't find export information for export format :["
                                + userArgs[i] + "].");
            }
            entry = (ReportEntry) exportFiles.elementAt(idx);
            StringBuffer filePath = new StringBuffer(rootpath + File.separator);
            if (entry.hasNoDirectory()) {
                filePath.append(userArgs[i]);
            } else {
                filePath.append(entry.getDirectory());
            }
            entry.file = createFile(filePath.toString());
            if (!entry.exportName.endsWith("." + entry.getFormat())) {
                entry.exportName = entry.exportName + "." + entry.getFormat();
            }
        }

        filterExportFormats();

        // No entries left means nothing to write, and no temporary folders are made.
        if (exportFiles.size() <= 0) {
            return;
        }
        createTempDirectory(this.task.getTaskFileName());
        Parameter[] formArgs = task.getReportParameters();
        String reportName = task.getReportFileName();
        if (reportName.endsWith(".ozr")) {
            reportName = reportName.substring(0, reportName.length() - 4);
        }

        String viewerType = PropertiesManager.getViewerType();
        if (viewerType.equalsIgnoreCase("NONE")) {
            exportChainedOzd(task, exportFiles, formArgs);
            return;
        }
    }

    private final String paramFilePath(String taskFileName) {
        // Builds the parameter file path from the temporary folder, with backslashes turned into
        // slashes, and the task file name without its last extension: "C:\tmp" and "job1.task"
        // give "C:/tmp/job1.param". The task file name must contain a dot, or substring throws.
        StringBuffer filePath = new StringBuffer();
        filePath.append(PropertiesManager.getTempRepositoryDir().replace('\\',
                '/'));
        filePath.append("/"
                + taskFileName.substring(0, taskFileName.lastIndexOf("."))
                + ".param");
        return filePath.toString();
    }

    private final String viewerRootPath(String taskFileName) {
        // Same rule as paramFilePath with "_v_root", for example "C:/tmp/job1_v_root". It is
        // passed to the viewer as html5svgviewer.rootpath and deleted after each default viewer
        // run.
        StringBuffer filePath = new StringBuffer();
        filePath.append(PropertiesManager.getTempRepositoryDir().replace('\\',
                '/'));
        filePath.append("/"
                + taskFileName.substring(0, taskFileName.lastIndexOf("."))
                + "_v_root");
        return filePath.toString();
    }

    private void cleanTempFiles(String taskFileName) {
        // Removes the viewer's temporary root folder for the task, if the last run created one.
        final File tmpDir = new File(viewerRootPath(taskFileName));
        if (tmpDir.exists()) {
            deleteDirectory(tmpDir);
        }
    }
    private Hashtable paramTable = null;
    private Hashtable resultTable = null;
    /**
     * "EXE" while a viewer or server call is under way and "END" after run() finishes; getMarkType
     * returns it to hooks through setTraceUDL.
     */
    private String executionMode = "";

    private void runViewerExport() throws IOException, OZCPException, Exception {
        // Builds and runs the viewer parameter file for a ReportConfig2 task with child reports.
        // Configured entries get repository folders; requested formats add new entries; every
        // entry gets its export name; and each child's properties, export formats, paths and file
        // names go into the file.
        ReportConfig2 config = (ReportConfig2)this.task;

        String repoDir = PropertiesManager.getRepositoryRootDir();
        String[] paramNames = config.getParameters();
        this.exportFiles = config.getEntries();

        for(int i = 0; i < this.exportFiles.size(); ++i) {
            ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
            // Repository folders are made only for entries configured on the task; entries added
            // below keep no repository folder, so moveResultFiles passes over them.
            if (!"export".equalsIgnoreCase(entry.getFormat())) {
                StringBuffer outPath = new StringBuffer(repoDir + File.separator);
                if (entry.hasNoDirectory()) {
                    outPath.append(entry.getFormat());
                } else {
                    outPath.append(entry.getDirectory());
                }

                entry.file = this.createFile(outPath.toString());
            }
        }

        for(int i = 0; i < paramNames.length; ++i) {
            ReportEntry entry = new ReportEntry();
            String paramName = paramNames[i];
            // A requested "child1.pdf" is typed with the text after the first dot, "pdf", and
            // keeps the full name as its second type.
            if (paramNames[i].startsWith("child")) {
                paramName = paramName.substring(paramName.indexOf(".") + 1);
            }

            entry.setTypes(paramName, paramNames[i]);
            if (this.exportFiles.contains(entry)) {
                int index = this.exportFiles.indexOf(entry);
                ReportEntry existing = (ReportEntry)this.exportFiles.elementAt(index);
                existing.attached = true;
                existing.selected = false;
            } else {
                entry.attached = true;
                entry.selected = true;
                entry.fileName = generateUniqueName() + this.exportName + "." + entry.getFormat();
                this.exportFiles.add(entry);
            }
        }

        for(int i = 0; i < this.exportFiles.size(); ++i) {
            ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
            // Every entry, old or new, gets its export name from its file name here, so an export
            // name set earlier is replaced.
            entry.exportName = entry.fileName;
            if ("han97".equalsIgnoreCase(entry.getFormat())) {
                if (!entry.exportName.endsWith(".hml")) {
                    entry.exportName = entry.exportName + ".hml";
                }
            } else if ("hdm".equalsIgnoreCase(entry.getFormat())) {
                if (!entry.exportName.toLowerCase().endsWith(".xlsx") && !entry.exportName.toLowerCase().endsWith(".csv") && !entry.exportName.toLowerCase().endsWith(".txt") && !entry.exportName.toLowerCase().endsWith(".xls") && !entry.exportName.toLowerCase().endsWith(".xla")) {
                    entry.exportName = entry.exportName + ".csv";
                }
            } else if ("hml".equalsIgnoreCase(entry.getFormat())) {
                if (!entry.exportName.endsWith(".hwp")) {
                    entry.exportName = entry.exportName + ".hwp";
                }
            } else if ("eform_xml".equalsIgnoreCase(entry.getFormat())) {
                if (!entry.exportName.endsWith(".xml")) {
                    entry.exportName = entry.exportName + ".xml";
                }
            } else if ("component_info_xml".equalsIgnoreCase(entry.getFormat())) {
                if (!entry.exportName.endsWith(".xml")) {
                    entry.exportName = entry.exportName + ".xml";
                }
            } else if ("jpg".equalsIgnoreCase(entry.getFormat())) {
                if (!entry.exportName.endsWith(".jpg") && !entry.exportName.endsWith(".bmp")) {
                    entry.exportName = entry.exportName + ".jpg";
                }
            } else if (!entry.exportName.endsWith("." + entry.getFormat())) {
                entry.exportName = entry.exportName + "." + entry.getFormat();
            }
        }

        if (this.exportFiles.size() > 0) {
            this.createTempDirectory(this.task.getTaskFileName());
            StringBuffer params = new StringBuffer();
            Vector childNames = config.getChildNames();
            Hashtable propsSet = config.getProperties();
            Parameter[] parameters = config.getReportParameters();

            for(int i = 0; i < childNames.size(); ++i) {
                String childName = (String)childNames.elementAt(i);
                SortProperties props = (SortProperties)propsSet.get(childName);
                if (props != null) {
                    // Each child with properties first gets its default export lines. Its fetch
                    // settings are normalized, its external program is run, and then every
                    // property is written with the child name and a dot in front, for example
                    // "child1.connection.fetchtype=...".
                    String defaults = ReportConfig2.buildExportDefaults(childName);
                    params.append(this.joinTokens(defaults, "\n", "^OZSEP^"));
                    SortProperties normalized = this.normalizeFetchProperties(props);
                    config.runExternalProgram(childName);
                    Enumeration names = normalized.propertyNames().elements();

                    while(names.hasMoreElements()) {
                        String propName = (String)names.nextElement();
                        if (!childName.equals("")) {
                            params.append(childName + ".");
                        }

                        if (propName.endsWith("export.format")) {
                            // The configured export.format value is replaced by the formats of the
                            // entries that belong to this child.
                            params.append(this.buildChildList(childName, propName, normalized.getProperty(propName, "")));
                        } else {
                            String pValue = config.applyParameter(childName, propName, normalized.getProperty(propName, ""));
                            params.append(propName + "=" + pValue);
                            params.append("^OZSEP^");
                            if (!childName.equals("")) {
                                pValue = childName + "." + pValue;
                            }

                            // copy the resolved value into the matching report parameter
                            for(int pi = 0; pi < parameters.length; ++pi) {
                                // The first report parameter whose name is a prefix of the text
                                // gets everything after the first "=", so "child1.id=7" sets a
                                // parameter named "child1.id" to "7".
                                if (pValue.startsWith(parameters[pi].name)) {
                                    if (pValue.indexOf("=") > 0) {
                                        parameters[pi].value = pValue.substring(pValue.indexOf("=") + 1);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            for(int i = 0; i < this.exportFiles.size(); ++i) {
                ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
                if (!"export".equalsIgnoreCase(entry.getFormat())) {
                    // applyExport runs before the entry's path and name are written, and can
                    // change the entry.
                    config.applyExport(entry.getOutputType().trim(), entry);
                    params.append(entry.getOutputType().trim());
                    params.append(".path=");
                    params.append(entry.outputFile.getAbsolutePath());
                    params.append("^OZSEP^");
                    params.append(entry.getOutputType().trim());
                    params.append(".filename=");
                    params.append(entry.exportName);
                    params.append("^OZSEP^");
                }
            }

            params.append("repository_agent.try_license_count_check=true");
            params.append("^OZSEP^");
            params.append("information.debug = true");
            params.append("^OZSEP^");
            String processorId = config.getExtraProperties().getProperty("global.processorid", "");
            if (StringUtil2.isNullOrEmpty(processorId)) {
                params.append("global.processorid=" + config.getTaskFileName());
            } else {
                params.append("global.processorid=" + processorId);
            }

            params.append("^OZSEP^");
            params.append("html5svgviewer.rootpath=" + this.viewerRootPath(config.getTaskFileName()));
            params.append("^OZSEP^");
            String paramFilePath = this.paramFilePath(config.getTaskFileName());
            OutputStreamWriter writer = null;
            this.lastDetail = params.toString();

            try {
                writer = new OutputStreamWriter(new FileOutputStream(paramFilePath), "UTF-8");
                // byte order mark
                writer.write('\ufeff');
                writer.write(this.lastDetail);
                writer.flush();
            } catch (Exception e) {
                log.error(e.getMessage());
                throw new OZCPException("Param file write error : " + e.getMessage());
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                }

            }

            this.key = this.task.getTaskFileName() + "/" + this.task.getFolder() + "/" + this.task.getReportName();
            this.isDefaultSetting(paramFilePath);
            // Same retry loop as in runExport, using allOutputsReady so that children that save
            // one file do not force a rerun.
            int maxRetries = this.task.getRetryInterval();
            int exportRetryCount = 0;

            while(exportRetryCount < maxRetries) {
                if (this.timedOut) {
                    log.debug("Viewer export time out. Retry count " + (exportRetryCount + 1));
                    this.isDefaultSetting(paramFilePath);
                } else {
                    if (this.allOutputsReady((ReportConfig2)this.task)) {
                        return;
                    }

                    log.debug("Viewer export error. Retry count " + (exportRetryCount + 1));
                    this.isDefaultSetting(paramFilePath);
                }

                ++exportRetryCount;
            }

        }
    }

    private boolean allOutputsReady(ReportConfig2 config) {
        // An entry counts as ready when its file exists or its folder holds a file of its format.
        // An entry without either is still accepted when the output has no application error and
        // its child saves one file. The first entry that fails ends the check.
        boolean allReady = true;
        for(int i = 0; i < this.exportFiles.size(); ++i) {
            ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
            if (!"export".equalsIgnoreCase(entry.getFormat())
                    && !new File(entry.outputFile, entry.exportName).exists()
                    && !this.hasExportFiles(entry)) {
                if (this.output.toString().indexOf("oz app error") < 0) {
                    String flag = (String)config.saveOneFileByChild.get(entry.getNote());
                    if (flag != null && "true".equalsIgnoreCase(flag)) {
                        continue;
                    }
                }
                allReady = false;
                break;
            }
        }
        return allReady;
    }

    private void runAViewerExport() throws IOException, OZCPException, Exception {
        // Builds the parameter file for a ReportConfig task and runs the viewer as "AViewer".
        // Section properties are written with their section name in front, and the export
        // arguments and each entry's save name and save path are numbered ozadoc.args entries.
        ReportConfig config = (ReportConfig)this.task;

        String repoDir = PropertiesManager.getRepositoryRootDir();
        config.getParameters();
        this.exportFiles = config.getReports();

        for(int i = 0; i < this.exportFiles.size(); ++i) {
            ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
            StringBuffer outPath = new StringBuffer(repoDir + File.separator);
            if (entry.hasNoDirectory()) {
                outPath.append(entry.getFormat());
            } else if (entry.getDirectory().indexOf(":") == -1) {
                outPath.append(entry.getDirectory());
            } else {
                outPath = new StringBuffer();
                outPath.append(entry.getDirectory());
            }

            entry.file = this.createFile(outPath.toString());
        }

        for(int i = 0; i < this.exportFiles.size(); ++i) {
            ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
            entry.exportName = entry.fileName;
            // The format is added as an extension only when the file name does not already match
            // it.
            if (!entry.matchesExtension()) {
                entry.exportName = entry.exportName + "." + entry.getFormat();
            }
        }

        if (this.exportFiles.size() > 0) {
            this.createTempDirectory(this.task.getTaskFileName());
            StringBuffer params = new StringBuffer();
            Vector childNames = config.getSectionNames();
            Hashtable setPropSet = config.getSectionProperties();

            for(int i = 0; i < childNames.size(); ++i) {
                String setName = (String)childNames.elementAt(i);
                SortProperties props = (SortProperties)setPropSet.get(setName);
                if (props != null) {
                    String defaults = ReportConfig.buildDefaultProperties(setName);
                    params.append(this.joinTokens(defaults, "\n", "^OZSEP^"));
                    config.runExternalProgram(setName);
                    Enumeration names = props.propertyNames().elements();

                    while(names.hasMoreElements()) {
                        String propName = (String)names.nextElement();
                        if (!setName.equals("")) {
                            params.append(setName + ".");
                        }

                        String pValue = config.resolveArgument(setName, propName, props.getProperty(propName, ""));
                        params.append(propName + "=" + pValue);
                        params.append("^OZSEP^");
                    }
                }
            }

            // Each entry adds two arguments, its save name and its save path, so 3 export
            // arguments and 2 entries give "ozadoc.pcount=7".
            params.append("ozadoc.pcount=" + (config.getExportArgs().size() + this.exportFiles.size() * 2));
            params.append("^OZSEP^");
            Enumeration names = config.getExportArgs().keys();

            // the argument number keeps counting through the save name and path arguments below
            int p;
            // With 3 export arguments these are numbered 1 to 3, the first entry then uses 4 and 5
            // and the second 6 and 7.
            for(p = 1; names.hasMoreElements(); ++p) {
                String pName = (String)names.nextElement();
                String pVal = (String)config.getExportArgs().get(pName);
                String pValue = config.resolveArgument("", "ozadoc.args" + p, pName + "=" + pVal);
                params.append("ozadoc.args" + p + "=" + pValue);
                params.append("^OZSEP^");
            }

            for(int i = 0; i < this.exportFiles.size(); ++i) {
                ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
                config.applyExport(entry.getOutputType().trim(), entry);
                params.append("ozadoc.args" + p++);
                params.append("=");
                params.append(entry.getOutputType() + ".SaveFileName" + "=" + entry.exportName);
                params.append("^OZSEP^");
                params.append("ozadoc.args" + p++);
                params.append("=");
                params.append(entry.getOutputType() + ".SaveFilePath" + "=" + entry.outputFile.getAbsolutePath());
                params.append("^OZSEP^");
            }

            String paramFileName = this.paramFilePath(this.task.getTaskFileName());
            OutputStreamWriter writer = null;

            try {
                writer = new OutputStreamWriter(new FileOutputStream(paramFileName), "UTF-8");
                // byte order mark
                writer.write('\ufeff');
                writer.write(params.toString());
                writer.flush();
            } catch (Exception e) {
                log.error(e.getMessage());
                throw new OZCPException("Param file write error : " + e.getMessage());
            } finally {
                try {
                    writer.close();
                } catch (Exception e) {
                }

            }

            this.key = this.task.getTaskFileName() + "/" + this.task.getFolder() + "/" + this.task.getReportName();
            this.lastDetail = params.toString();
            log.debug(this.lastDetail);
            // Called directly with the AViewer name, so under ActiveX the command starts
            // OZAViewer.exe; the viewer's temporary root is not cleaned here.
            this.runViewer(paramFileName, "AViewer");
            int maxRetries = this.task.getRetryInterval();

            // The same retry loop as the other viewer runs, with the check based on file existence
            // or any file of the entry's format.
            for(int retry = 0; retry < maxRetries; ++retry) {
                if (this.timedOut) {
                    log.debug("AViewer export time out. Retry count " + (retry + 1));
                    this.runViewer(paramFileName, "AViewer");
                } else {
                    if (this.allFilesOrExportFilesExist()) {
                        return;
                    }

                    log.debug("AViewer export error. Retry count " + (retry + 1));
                    this.runViewer(paramFileName, "AViewer");
                }
            }

        }
    }

    private boolean allFilesOrExportFilesExist() {
        // True when each entry has its exportName file or some file of its format under its
        // folder; the first miss ends the check.
        boolean allGood = true;
        for(int i = 0; i < this.exportFiles.size(); ++i) {
            ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
            if (!new File(entry.outputFile, entry.exportName).exists() && !this.hasExportFiles(entry)) {
                allGood = false;
                break;
            }
        }
        return allGood;
    }

    private void runOzuExport() throws IOException, OZCPException, SchedulerException {
        // Fetches one OZU result from the server for an ExternalProgramTask. Each command becomes
        // an ODI with its arguments, the arguments are also recorded as text for lastDetail, and
        // the returned stream is written to the single entry's output file.
        ExternalProgramTask config = (ExternalProgramTask)this.task;

        String repoDir = PropertiesManager.getRepositoryRootDir();
        String[] paramNames = config.getParameters();
        Vector scriptVec = config.getPrograms();
        ExternalCommand[] cmdList = new ExternalCommand[scriptVec.size()];
        scriptVec.copyInto(cmdList);
        this.exportFiles = config.getCommands();
        // Exactly one entry is required; any other count fails the task.
        if (this.exportFiles.size() != 1) {
            throw new OZCPException("[" + this.task.getTaskFileName() + "] too many export list.");
        } else {
            StringBuffer paramBuffer = new StringBuffer();
            paramBuffer.append("OZU Viewer Parameter\n");
            ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(0);
            StringBuffer outPath = new StringBuffer(repoDir + File.separator);
            if (entry.hasNoDirectory()) {
                outPath.append(entry.getFormat());
            } else {
                outPath.append(entry.getDirectory());
            }

            entry.file = this.createFile(outPath.toString());
            entry.exportName = entry.fileName;
            // When the only parameter is "ozu", the entry is attached but not selected, so it is
            // both mailed and moved to the repository.
            if (paramNames.length == 1 && paramNames[0].equalsIgnoreCase("ozu")) {
                entry.attached = true;
                entry.selected = false;
            }

            if (this.exportFiles.size() > 0) {
                this.createTempDirectory(this.task.getTaskFileName());
                OZDMaker dMaker = config.createDMaker(true);
                dMaker.getUSL("", "/", null);
                dMaker.addApplicationParameter("odi.fetchunit", "DM_PER_DATAMODULE");
                StringBuffer odinamestr = new StringBuffer();

                for(int i = 0; i < cmdList.length; ++i) {
                    odinamestr.append(cmdList[i].getPrefix());
                    odinamestr.append(",");
                }

                // Joins the command prefixes with commas and cuts the trailing one, "p1,p2,"
                // giving "p1,p2". At least one command is needed; with none, substring(0, -1)
                // throws.
                String odiNamesParam = odinamestr.toString().substring(0, odinamestr.toString().length() - 1);
                dMaker.addApplicationParameter("odi.odinames", odiNamesParam);
                paramBuffer.append("odi.odinames=" + odiNamesParam + "\n");
                // The task's execute runs after the ODI names are set and before the per-command
                // arguments are resolved.
                config.execute("");

                for(int i = 0; i < cmdList.length; ++i) {
                    Hashtable args = new Hashtable();
                    int caaCount = cmdList[i].getArgCount();
                    String[] argNames = cmdList[i].getArgNames();
                    String[] argValues = cmdList[i].getArgValues();
                    dMaker.addApplicationParameter("odi." + cmdList[i].getPrefix() + ".fetchunit", "DM_PER_DATAMODULE");
                    paramBuffer.append("odi." + cmdList[i].getPrefix() + ".fetchunit=DM_PER_DATAMODULE\n");
                    dMaker.addApplicationParameter("odi." + cmdList[i].getPrefix() + ".pcount", "" + caaCount);
                    paramBuffer.append("odi." + cmdList[i].getPrefix() + ".pcount=" + caaCount + "\n");

                    for(int p = 0; p < caaCount; ++p) {
                        // The argument is resolved as "name=value" and only the text after the
                        // first "=" is kept, so "id=7" leaves "7".
                        argValues[p] = config.resolveParameter("", "odi." + cmdList[i].getPrefix() + ".args" + (p + 1), argNames[p] + "=" + argValues[p]);
                        if (argValues[p].indexOf("=") > 0) {
                            argValues[p] = argValues[p].substring(argValues[p].indexOf("=") + 1);
                        }

                        dMaker.addApplicationParameter("odi." + cmdList[i].getPrefix() + ".args" + (p + 1), argNames[p] + "=" + argValues[p]);
                        paramBuffer.append("odi." + cmdList[i].getPrefix() + ".args" + (p + 1) + "=" + argNames[p] + "=" + argValues[p] + "\n");
                        args.put(argNames[p], argValues[p]);
                    }

                    dMaker.addODIParameter(cmdList[i].getPrefix(), cmdList[i].getGroupName(), cmdList[i].getCommandName(), args);
                }

                Vector v = config.getArguments();
                String[] urls = new String[v.size()];
                v.copyInto(urls);
                paramBuffer.append("urls=" + v.toString() + "\n");
                // Here the folder is joined to the task file name without a separator, unlike
                // runExport's key.
                this.key = config.getTaskFileName() + config.getFolder() + "/" + config.getReportName();
                this.key = PathNormalizer.normalize(this.key);
                ThrottleGate gate = PeriodicCheckThread.waiter;
                if (LogConfigurator2.pointFlags == 2 || LogConfigurator2.pointFlags == 3 || LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7) {
                    monitorLog.info(this.buildMemoryStatus(this.key, "EXE", this.getConcurrentCount(), this.getWaitQueueCount()));
                }

                this.executionMode = "EXE";
                this.lastDetail = paramBuffer.toString();
                // The trace is published right before the server call, after the mode and detail
                // are set.
                PropertiesManager.setTraceUDL(this);
                InputStream is = dMaker.getOZU(config.getReportName(), config.getFolder(), urls);
                String filePath = entry.outputFile.getAbsolutePath() + "/" + entry.exportName;
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(filePath);
                    byte[] data = new byte[2048];

                    int len;
                    while((len = is.read(data)) >= 0) {
                        fos.write(data, 0, len);
                    }

                    fos.flush();
                } catch (Exception e) {
                    // A write failure is logged and fails the export.
                    log.error(e);
                    throw new OZCPException("[" + entry.exportName + "] is not exported properly :" + e.getMessage());
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                        }
                    }

                }

            }
        }
    }

    private boolean runViewerPrint() throws OZCPException, SchedulerException {
        // Builds the print parameter file for a ReportConfig2 task from each child's print
        // defaults and properties and runs the viewer. The returned flag is the printer result of
        // the last run.
        ReportConfig2 config = (ReportConfig2)this.task;

        StringBuffer params = new StringBuffer();
        Vector childNames = config.getChildNames();
        Hashtable propsSet = config.getProperties();

        for(int i = 0; i < childNames.size(); ++i) {
            String childName = (String)childNames.elementAt(i);
            SortProperties props = (SortProperties)propsSet.get(childName);
            if (props != null) {
                String defaults = ReportConfig2.buildPrintDefaults(childName);
                params.append(this.joinTokens(defaults, "\n", "^OZSEP^"));
                // The external program runs before the fetch settings are normalized, the reverse
                // of runViewerExport.
                config.runExternalProgram(childName);
                SortProperties normalized = this.normalizeFetchProperties(props);

                Enumeration names = normalized.propertyNames().elements();
                while(names.hasMoreElements()) {
                    String propName = (String)names.nextElement();
                    if (!childName.equals("")) {
                        params.append(childName + ".");
                    }

                    String pValue = config.applyParameter(childName, propName, normalized.getProperty(propName, ""));
                    params.append(propName + "=" + pValue);
                    params.append("^OZSEP^");
                }
            }
        }

        params.append("repository_agent.try_license_count_check=true");
        params.append("^OZSEP^");
        String processorId = config.getExtraProperties().getProperty("global.processorid", "");
        if (StringUtil2.isNullOrEmpty(processorId)) {
            params.append("global.processorid=" + config.getTaskFileName());
        } else {
            params.append("global.processorid=" + processorId);
        }

        params.append("^OZSEP^");
        params.append("html5svgviewer.rootpath=" + this.viewerRootPath(config.getTaskFileName()));
        params.append("^OZSEP^");
        String paramFileName = this.paramFilePath(config.getTaskFileName());
        OutputStreamWriter writer = null;
        this.lastDetail = params.toString();

        try {
            writer = new OutputStreamWriter(new FileOutputStream(paramFileName), "UTF-8");
            // byte order mark
            writer.write('\ufeff');
            writer.write(this.lastDetail);
            writer.flush();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new OZCPException("Param file write error : " + e.getMessage());
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }

        }

        this.key = config.getTaskFileName() + config.getFolder() + "/" + config.getReportName();
        boolean success = this.isDefaultSetting(paramFileName);
        int maxRetries = config.getRetryInterval();

        // Uses the retry interval as the number of extra runs. A timed-out run is rerun; otherwise
        // a successful result without an application error returns at once, and a failed one is
        // rerun. The last run's flag is returned without a final check.
        for(int p = 0; p < maxRetries; ++p) {
            if (this.timedOut) {
                log.debug("Viewer print time out. Retry count " + (p + 1));
                success = this.isDefaultSetting(paramFileName);
            } else {
                if (this.checkPrintResult(success)) {
                    return success;
                }
                log.debug("Viewer print failed. Retry count " + (p + 1));
                success = this.isDefaultSetting(paramFileName);
            }
        }

        return success;
    }

    private boolean checkPrintResult(boolean currentSuccess) {
        // An application error in the output turns any result into a failure; the log text says
        // whether the printer itself had reported success.
        boolean success = currentSuccess;
        if (this.output.toString().indexOf("oz app error") >= 0) {
            if (currentSuccess) {
                log.error("Viewer print partially failed. [" + this.output.toString() + "]");
            } else {
                log.error("Viewer print failed. [" + this.output.toString() + "]");
            }
            success = false;
        }
        return success;
    }
  private String ozePath = "";

  private SortProperties normalizeFetchProperties(SortProperties props) {
    // a concurrent fetch with a normal client DM is not supported, so the client DM type is switched to memory
    String fetchMode = null;
    String clientdmType = null;
    Enumeration enumName = null;
    enumName = props.propertyNames().elements();
    String key = null;
    String subKey = null;
    // For each key ending in ".fetchtype", every key ending in ".clientdmtype" is checked, not
    // only the one with the same prefix. So "a.fetchtype=concurrent" with "b.clientdmtype=normal"
    // also sets b's value to "memory".
    while (enumName.hasMoreElements()) {
      key = (String) enumName.nextElement();
      if (!key.toLowerCase().endsWith(".fetchtype")) continue;
      // A fetch type key without a value counts as "batch", and that leaves everything unchanged.
      fetchMode = props.getProperty(key, "batch");
      Enumeration enumName2 = props.propertyNames().elements();
      while (enumName2.hasMoreElements()) {
        subKey = (String) enumName2.nextElement();
        if (subKey.toLowerCase().endsWith(".clientdmtype")) {
          clientdmType = props.getProperty(subKey, "memory");
          if (fetchMode.equalsIgnoreCase("concurrent")
              && clientdmType.equalsIgnoreCase("normal")) {
            props.setProperty(subKey, "memory");
            log.debug("FETCH_MODE='CONCURRENT' AND CLIENTDMTYPE='NORMAL' does not supported.");
            log.debug("CLIENTDMTYPE value is converted 'MEMORY'.");
          }
        }
      }
    }

    // The same object is changed and returned, so the caller's properties carry the changes too.
    return props;
  }

  private String buildChildList(String cmd, String defaultValue, String monitorCmd) {
    // Builds the line "<name>=<format>/<format>^OZSEP^" from the entries that belong to one child;
    // the third argument is not read. For a name starting with "child", the entries whose output
    // type starts with that name and a dot are used. Otherwise only entries whose output type has
    // no dot are used.
    StringBuffer sb = new StringBuffer(defaultValue + "=");
    String childCmd = "";
    if (cmd.startsWith("child")) {
      childCmd = cmd + ".";
      for (int i = 0; i < this.exportFiles.size(); i++) {
        ReportEntry entry = (ReportEntry) this.exportFiles.elementAt(i);
        if (entry.getOutputType().startsWith(childCmd)) {
          sb.append(entry.getFormat() + "/");
        }
      }
    }
    else {
      childCmd = "";
      for (int i = 0; i < this.exportFiles.size(); i++) {
        ReportEntry entry = (ReportEntry) this.exportFiles.elementAt(i);
        if (entry.getOutputType().indexOf(".") < 0 && entry.getOutputType().startsWith(childCmd)) {
          sb.append(entry.getFormat() + "/");
        }
      }
    }

    String value = sb.toString();
    // A trailing slash is cut; with no matching entries the line is "<name>=^OZSEP^".
    if (value.endsWith("/")) {
      value = value.substring(0, value.length() - 1);
    }
    return value + "^OZSEP^";
  }

  private void exportOzd(TaskDefinition taskDef, Vector exportFiles, Parameter[] taskParams) throws OZCPException, IOException {

    BufferedInputStream input = null;
    BufferedOutputStream output = null;

    ReportEntry entry = null;
    // find the last ozd export entry
    for (int i = exportFiles.size() - 1; i > -1; i--) {
      entry = (ReportEntry) exportFiles.elementAt(i);
      if (entry.getFormat().equalsIgnoreCase("ozd")) {
        break;
      }
      else {
        entry = null;
      }
    }

    exportFiles.removeAllElements();
    if (entry == null) {
      throw new OZCPException("NO ozd export info.");
    }
    exportFiles.add(entry);

    //export
    this.key = this.task.getTaskFileName() + "/" + this.task.getReportDir() + "/" + this.task.getReportName();

    try {
      StringBuffer sb = new StringBuffer();
      sb.append("[ " + this.task.getTaskFileName() + "]\n");
      sb.append(taskDef.toDebugString());

      OZDMaker client = taskDef.createDMaker(true);

      //USL
      client.getUSL("", "/", null);
      sb.append(Parameter.toString(taskParams));

      //params
      String name = "";
      String value = "";
      int index = 0;
      for (int i = 0; i < taskParams.length; i++) {
        // Parameter names are split at the first dot. "[FORM].a" becomes a report parameter "a",
        // "q1.id" becomes parameter "id" of ODI "q1", and names without a dot are skipped.
        index = taskParams[i].name.indexOf(".");
        if (index < 0) {
          continue;
        }

        name = taskParams[i].name.substring(0, index);
        value = taskParams[i].name.substring(index + 1);
        if (name.equalsIgnoreCase("[FORM]")) {
          client.addParameter(value, taskParams[i].value);
        }
        else {
          client.addODIParameter(name, value, taskParams[i].value);
        }
      }

      //export
      String content = entry.contentBuffer.toString();

      StringTokenizer st = new StringTokenizer(content, "\n");
      String token = "";
      String key = "";

      int equalIndex = -1;

      boolean bMemoAllowed = true;
      String password = "";
      while (st.hasMoreTokens()) {
        token = st.nextToken();
        // The key is the text before the last "=" in each rule line, in lower case; lines that
        // start with "=" or have none are skipped, and a later matching line overrides an earlier
        // one.
        equalIndex = token.lastIndexOf("=");
        if (equalIndex < 1) {
          continue;
        }
        key = token.substring(0, equalIndex).toLowerCase();
        if (key.endsWith("memoallowed")) {
          bMemoAllowed = token.substring(equalIndex + 1).equalsIgnoreCase("true");
        }

        if (key.endsWith("password")) {
          password = token.substring(equalIndex + 1);
        }
      }

      // the password value is kept out of the logged text
      sb.append((password.length() > 0 ? content.replace(password, "****") : content) + "\n");

      client.setMemoAllowed(bMemoAllowed);
      client.setPassword(password);

      if (PropertiesManager.isExecuteDebug()) {
        sb.append("END ------");
        this.log.debug(sb.toString());
      }

      // Request Parameter Setting
      Parameter[] arrFormParams = taskDef.getInputs();
      // Every task input is also sent as a parameter of the task's own ODI.
      for (int i = 0; i < arrFormParams.length; i++) {
        client.addODIParameter(taskDef.getOdiName(), arrFormParams[i].name,
            arrFormParams[i].value);
      }

      // FRAMEWORKURL Setting
      Vector propKeys = taskDef.getExtraProperties().propertyNames();
      for (int i = 0; i < propKeys.size(); i++) {
        String propName = (String) propKeys.get(i);
        // A property "x.frameworkurl" sets the framework URL for "x", with the character set taken
        // from "x.characterset".
        if (propName.endsWith("frameworkurl")) {
          String postfixName = propName.substring(0, propName.lastIndexOf("."));
          client.setFrameworkURL(postfixName, taskDef.getExtraProperties().getProperty(propName),
              taskDef.getExtraProperties().getProperty(postfixName + ".characterset"));
        }

      }

      InputStream is = null;
      // The extra arguments and properties are sent only when the task has some.
      if (taskDef.getExtraArgs().length == 0 && taskDef.getProperties().size() == 0) {
        is = client.getOZD(taskDef.getReportFileName(), taskDef.getCategory());
      }
      else {
        is = client.getOZD(taskDef.getReportFileName(), taskDef.getCategory(), taskDef.getExtraArgs(), taskDef.getProperties());
      }

      input = new BufferedInputStream(is);
      String outputFileName = entry.outputFile.getAbsolutePath() + "/" + entry.exportName;
      output = new BufferedOutputStream(new FileOutputStream(outputFileName));

      byte[] buffer = new byte[2048];
      int size = -1;
      while ( (size = is.read(buffer)) > -1) {
        output.write(buffer, 0, size);
      }

      output.flush();

    }

    catch (OZCPException oe) {
      throw new OZCPException("[" + entry.exportName + "] is not exported properly");
    }
    catch (IOException ie) {
      throw ie;
    }

    finally {
      if (input != null) {
        try {
          input.close();
        }
        catch (Exception e) {
        }
      }
      if (output != null) {
        try {
          output.close();
        }
        catch (Exception e) {
        }
      }

    }

  }

  private void exportChainedOzd(ParameterSet set, Vector exportFiles, Parameter[] taskParams) throws OZCPException, IOException {
    // Fetches one chained OZD for a ParameterSet with several reports, writing it to the last OZD
    // entry as exportOzd does. The first report comes from the set itself and reports 1 to count-1
    // from its children "child1", "child2" and so on.
    BufferedInputStream input = null;
    BufferedOutputStream output = null;

    ReportEntry entry = null;

    //OZD Export
    for (int i = exportFiles.size() - 1; i > -1; i--) {
      entry = (ReportEntry) exportFiles.elementAt(i);
      if (entry.getFormat().equalsIgnoreCase("ozd")) {
        break;
      }
      else {
        entry = null;
      }
    }

    exportFiles.removeAllElements();
    if (entry == null) {
      throw new OZCPException("NO ozd export info.");
    }
    exportFiles.add(entry);

    //export
    StringBuffer sb_keyName = new StringBuffer();
    sb_keyName.append(task.getTaskFileName());


    try {
      StringBuffer sb = new StringBuffer();
      sb.append("[ " + this.task.getTaskFileName() + "]\n");
      sb.append(set.toDebugString());
      OZDMaker client = set.createDMaker(true);
      //USL
      client.getUSL("", "/", null);

      // The file and folder lists must have at least getReportCount tokens each, or the array
      // lookups below throw.
      String[] arrFiles = StringUtil2.tokenize(set.getFileNames(), ";");
      String[] arrDir = StringUtil2.tokenize(set.getDirPaths(), ";");

      this.addReport(client, set, sb, arrFiles[0], arrDir[0]);

      for (int i = 1; i < set.getReportCount(); i++) {
        this.addReport(client, set.getOrCreateChild("child" + i), sb, arrFiles[i], arrDir[i]);

        // key of the chained reports for the monitor log
        sb_keyName.append("/");
        sb_keyName.append(arrDir[i]);
        sb_keyName.append("/");
        sb_keyName.append(arrFiles[i]);
        sb_keyName.append(";");

      }

      this.key = PathNormalizer.normalize(sb_keyName.toString());

      //export
      String content = entry.contentBuffer.toString();

      StringTokenizer st = new StringTokenizer(content, "\n");
      String token = "";
      String key = "";
      int equalIndex = -1;

      boolean bMemoAllowed = true;
      String password = "";
      while (st.hasMoreTokens()) {
        token = st.nextToken();
        equalIndex = token.lastIndexOf("=");
        if (equalIndex < 1) {
          continue;
        }
        key = token.substring(0, equalIndex).toLowerCase();
        if (key.endsWith("memoallowed")) {
          bMemoAllowed = token.substring(equalIndex + 1).equalsIgnoreCase("true");
        }

        if (key.endsWith("password")) {
          password = token.substring(equalIndex + 1);
        }
      }

      // the password value is kept out of the logged text
      sb.append((password.length() > 0 ? content.replace(password, "****") : content) + "\n");

      client.setMemoAllowed(bMemoAllowed);
      client.setPassword(password);

      if (PropertiesManager.isExecuteDebug()) {
        sb.append("END ------");
        this.log.debug(sb.toString());
      }

      if (LogConfigurator2.pointFlags == 2
          || LogConfigurator2.pointFlags == 3
          || LogConfigurator2.pointFlags == 6
          || LogConfigurator2.pointFlags == 7)
        monitorLog.info(buildMemoryStatus(this.key, "EXE",
            getConcurrentCount(),
            getWaitQueueCount()));

      this.executionMode = "EXE";

      this.lastDetail = sb.toString();

      PropertiesManager.setTraceUDL(this);

      InputStream is = client.getOZD();

      input = new BufferedInputStream(is);
      String outputFileName = entry.outputFile.getAbsolutePath() + "/" + entry.exportName;
      output = new BufferedOutputStream(new FileOutputStream(outputFileName));

      byte[] buffer = new byte[2048];
      int size = -1;
      while ( (size = is.read(buffer)) > -1) {
        output.write(buffer, 0, size);
      }

      output.flush();

    }

    catch (OZCPException oe) {
      throw new OZCPException("[" + entry.exportName + "] is not exported properly");
    }
    catch (IOException ie) {
      throw ie;
    }

    finally {
      if (input != null) {
        try {
          input.close();
        }
        catch (Exception e) {
        }
      }
      if (output != null) {
        try {
          output.close();
        }
        catch (Exception e) {
        }
      }

    }

  }

  private void addReport(OZDMaker client, ParameterSet set, StringBuffer sb
      , String filename, String dir) throws OZCPException {
    IReportInfo info = client.addReport(dir, filename, set.getName());

    Parameter[] taskParams = set.getReportParameters();
    sb.append(Parameter.toString(taskParams));

    String name = "";
    String value = "";
    int index = 0;
    for (int i = 0; i < taskParams.length; i++) {
      index = taskParams[i].name.indexOf(".");
      if (index < 0) {
        continue;
      }

      name = taskParams[i].name.substring(0, index);
      value = taskParams[i].name.substring(index + 1);
      if (name.equalsIgnoreCase("[FORM]")) {
        info.addParameter(value, taskParams[i].value);
      }

      else {
        info.addODIParameter(name, value, taskParams[i].value);
      }
    }

    if (set.getCommands().length > 0) {
      info.addURL(set.getCommands());
    }

    if (set.getVariables().size() > 0) {
      Hashtable ht = set.getVariables();
      Enumeration enumKey = ht.keys();
      String key = null;
      while (enumKey.hasMoreElements()) {
        key = (String) enumKey.nextElement();
        info.addProperties(key, (String) ht.get(key));
      }
    }

    Vector propKeys = set.getExtraProperties().propertyNames();
    for (int i = 0; i < propKeys.size(); i++) {
      String propName = (String) propKeys.get(i);
      if (propName.endsWith("frameworkurl")) {
        String postfixName = propName.substring(0, propName.lastIndexOf("."));
        info.addFrameworkURL(postfixName, set.getExtraProperties().getProperty(propName),
            set.getExtraProperties().getProperty(postfixName + ".characterset"));
      }

    }
  }

  private boolean isDefaultSetting(String s) {
    // The viewer's temporary root is deleted after every default run, whether it succeeded or
    // threw.
    try {
      return runViewer(s, "default");
    }
    finally {
      cleanTempFiles(task.getTaskFileName());
    }
  }

	/**
	 * Message of the last result-log record, kept for getErrorMsg; an empty string after a
	 * success.
	 */
	private String errorMsg = "";

	/**
	 * Page total added up from the printer, export and oza export sections of the viewer output,
	 * or copied from ReportThread; getPageCount returns it.
	 */
	private int pageCount = 0;

	private int counter = 0;

	/**
	 * Printer driver text from the printer section, returned by getPrinterDriverName.
	 */
	private String prefix = "";

	private boolean runViewer(String fileName, String viewerName) {
		// Runs the viewer once and returns the printer's success flag. In the Applet configuration
		// a viewer thread runs inside this process; otherwise an external process is started and
		// its output parsed. timedOut is updated on both paths.
		boolean bool = false;

		// When the scheduler's checker is not running, nothing is started and the result is false.
		if (!OZScheduler.getChecker().isRunning()) {
			return false;
		}
		if (PropertiesManager.getViewerType().equalsIgnoreCase("Applet")) {
			// The timeout is in minutes and a task retry count above 0 replaces the global value;
			// 5 gives a 300000 ms join.
			int timeout = PropertiesManager.getViewerTimeout();
			int timeout2 = task.getRetryCount();
			if (timeout2 > 0) {
				timeout = timeout2;
			}
			this.executionMode = "EXE";
			PropertiesManager.setTraceUDL(this);
			this.key = PathNormalizer.normalize(this.key);
			if ((LogConfigurator2.pointFlags == 2) ||
					(LogConfigurator2.pointFlags == 3) ||
					(LogConfigurator2.pointFlags == 6) ||
					(LogConfigurator2.pointFlags == 7)) {
				monitorLog.info(buildMemoryStatus(this.key, "EXE", getConcurrentCount(), getWaitQueueCount()));
			}
			// In-memory runs store the thread's result table as byteArrays and skip the printer
			// fields.
			if (shouldKeepInMemory()) {
				MemoryReportThread ct = new MemoryReportThread(log, this.output, fileName);
				if (timeout > 0) {
					ct.start();
					log.debug("Time out check start...");
					try {
						ct.join(timeout * 60 * 1000);
					} catch (InterruptedException e) {
						log.error(e.getMessage());
					}
					// A thread still running after the wait marks the run as timed out and is
					// interrupted; without a timeout the join waits until it ends.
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

		// The command is the viewer command, the quoted parameter file and the "^OZSEP^" token
		// passed with "/token". For a viewer type other than ActiveX and Sun1.3, the viewer
		// command is empty.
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

			// exec(String) splits the whole command at white space, so the array form is used for
			// ozcViewer.exe when enabled, keeping the quoted file name as one argument.
			if (AppenderLoader.useArgArray && buf1.indexOf("ozcViewer.exe") >= 0) {
				proc = Runtime.getRuntime().exec(buildViewerArgs(buf1.toString(), fileName));
			} else {
				proc = Runtime.getRuntime().exec(buf1.toString());
			}

			timer = new ViewerTimeoutWatcher(this, proc);
			timer.start();

			// The process is registered so that other code can see it while it runs; it is
			// unregistered in the finally block below.
			PeriodicCheckThread.registerProcess(proc);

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

					if ((!isPrinter) && (line.indexOf("oz printer") >= 0)) {
						isPrinter = true;
					}
					if ((isPrinter) && (line.indexOf("/oz printer") >= 0)) {
						isPrinter = false;
					}
					if (isPrinter) {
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
								this.counter += StringUtil2.parseIntOrDefault(line, 0);
								break;
							case 6:
								this.pageCount += StringUtil2.parseIntOrDefault(line, 0);
								break;
							case 7:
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
					inRead.close();
				} catch (Exception localException1) {
				}
			}
			// Waits for the process to end after its output is closed.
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
			if (timer != null) {
				// The watcher's flag decides timedOut, and the watcher is cancelled so it does not
				// act on a finished process.
				this.timedOut = timer.isTimedOut();
				timer.setCancelled(true);
			}
			try {
				if (proc != null) {
					// The process is destroyed only when unregisterProcess returns true.
					if (PeriodicCheckThread.unregisterProcess(proc)) {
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

		// For "viewer/ozcViewer.exe /file \"p.param\" /token ..." the first element is
		// "viewer/ozcViewer.exe" and the second is "/file".
		cmdArray[0] = cmd.substring(0, aCmd + "ozcViewer.exe".length());
		// The second argument is the five characters that follow the executable name and one
		// separator, such as the switch written by buildViewerCommand; callers pass only commands
		// that contain "ozcViewer.exe".
		cmdArray[1] = cmd.substring(aCmd + "ozcViewer.exe".length() + 1, aCmd + "ozcViewer.exe".length() + 6);
		cmdArray[2] = ("\"" + fileName + "\"");
		cmdArray[3] = "/token";
		cmdArray[4] = ("\"^OZSEP^\"");
		return cmdArray;
	}

	private String buildViewerCommand(String viewerName) {
		// Builds the viewer command prefix from the configured viewer type and folder. A copy
		// under "viewer/" in the working folder takes priority; otherwise the configured folder is
		// used without its trailing executable name and with a "/" added at the end.
		StringBuffer buf = new StringBuffer();
		String vtype = PropertiesManager.getViewerType();
		String vdir = PropertiesManager.getViewerDir();
		if (vtype.equalsIgnoreCase("ActiveX")) {
			if (viewerName.equalsIgnoreCase("AViewer")) {
				String filename = "OZAViewer.exe";
				String vdir2 = PropertiesManager.getAViewerDir();
				// Only the existence of "viewer/OZAViewer.exe" is tested, while the prefix written
				// is "aviewer/".
				if (new File("viewer/" + filename).exists()) {
					buf.append("aviewer/");
				} else {
					if ((vdir2 != null) && (vdir2.length() > 0)) {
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
			// A java.home ending in "jre" gives the JDK's bin folder, so "C:/java/jre" gives
			// "C:/java/bin\".
			if ((jHome != null) && (jHome.length() >= 1) &&
					(jHome.endsWith("jre"))) {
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

	private String buildFormParams(String fileName, Parameter[] args) throws OZCPException {
		// Writes the report parameters and the ODI parameters in the viewer's numbered form.
		// "[FORM].a" = 1 and "db/q.id" = 5 with ODI "db/q" give "connection.args1=a=1",
		// "connection.pcount=1", "odi.db/q.args1=id=5", "odi.db/q.pcount=1" and
		// "odi.odinames=db/q", each followed by "^OZSEP^".
		TaskDefinition task = (TaskDefinition) this.task;
		StringBuffer buf = new StringBuffer();

		int k = 0;
		for (int j = 0; j < args.length; j++) {
			if (args[j].name.startsWith("[FORM].")) {
				k++;
				// substring(7) skips the seven characters of "[FORM].".
				buf.append("connection.args" + k + "=" + args[j].name.substring(7) + "=" + args[j].value + "^OZSEP^");
			}
		}
		buf.append("connection.pcount=" + k + "^OZSEP^");

		OZFrameworkSchedulerAPI scp = this.task.createSchedulerApi(false);
		// The ODI list comes from the server, so this needs a working connection even when no ODI
		// parameters are set.
		OdiEntry[] odis = scp.getODIList(task.getReportFileName(), task.getCategory());
		int j = 0;
		for (int i = 0; i < odis.length; i++) {
			int odn = 0;
			for (int k1 = 0; k1 < args.length; k1++) {
				if (args[k1].name.startsWith(odis[i].getFullPath() + ".")) {
					odn++;
					buf.append("odi." + odis[i].getFullPath() + ".args" + odn + "=" + args[k1].name.substring(odis[i].getFullPath().length() + 1) + "=" + args[k1].value + "^OZSEP^");
				}
			}
			buf.append("odi." + odis[i].getFullPath() + ".pcount=" + odn + "^OZSEP^");
		}
		// The names line is written only when the report has at least one ODI.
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
		// Stores the data module of each ODI on the server, with the parameters whose names start
		// with that ODI's path and a dot; the path prefix is removed from each name.
		TaskDefinition task = (TaskDefinition) this.task;
		OZFrameworkSchedulerAPI scp = this.task.createSchedulerApi(false);
		scp.loginToServer();
		OdiEntry[] odis = this.task.createSchedulerApi(false).getODIList(task.getReportFileName(), task.getCategory());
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
			Parameter[] keyValues = new Parameter[k];

			int i2 = 0;
			for (i2 = 0; i2 < k; i2++) {
				keyValues[i2] = new Parameter((String) keys.elementAt(i2), (String) values.elementAt(i2));
			}
			scp.setSettingScheduledDM(false, odis[i].getGroup(), odis[i].getCategory(), odis[i].getFullPath() + ".odi", keyValues, "");
		}
	}

	private File createFile(String path) throws IOException {
		// A null path gives the current folder. A UNC prefix "\\" is kept outside the normalizer
		// and put back in front of the normalized rest.
		if (path == null) {
			return new File(".");
		}
		String fullPath = null;
		if (path.substring(0, 2).equalsIgnoreCase("\\\\"))
			fullPath = "\\\\" + PathNormalizer.normalize(path.substring(2));
		else {
			fullPath = PathNormalizer.normalize(path);
		}
		File parent = new File(fullPath);

		if (!parent.exists()) {
			// Another thread may create the same folder at the same time, and mkdirs then returns
			// false; that counts as an error only if the folder still does not exist.
			if ((!parent.mkdirs()) && (!parent.exists())) {
				throw new IOException(path + ": Can't make directory");
			}
		}

		return parent;
	}

	/**
	 * Picks the handler from the task mode: 1 direct export, 6 AViewer, 2 OZU, 3 mail with
	 * scheduled data, 5 chained OZD, 4 print, and anything else the default export. The finally
	 * block runs on every exit and releases the shared gate, logs the end status, marks the run
	 * "END", records its duration and publishes the trace.
	 */
	@Override
	public void run() {
		long startTime = System.currentTimeMillis();
		try
		{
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

			PeriodicCheckThread.waiter.release();

			// The values 4 to 7 are exactly those with the 4 bit set, just as 2, 3, 6 and 7,
			// checked before each run, are those with the 2 bit set.
			if ((LogConfigurator2.pointFlags == 4) ||
					(LogConfigurator2.pointFlags == 5) ||
					(LogConfigurator2.pointFlags == 6) ||
					(LogConfigurator2.pointFlags == 7)) {
				monitorLog.info(buildMemoryStatus(this.key, "END", getConcurrentCount(), getWaitQueueCount()));
			}
			this.executionMode = "END";
			this.elapsedMillis = (System.currentTimeMillis() - startTime);

			PropertiesManager.setTraceUDL(this);

			// The idle time is set after the trace, as the last step of every run.
			PropertiesManager.setIdleTime(System.currentTimeMillis());
		}
	}

	private void doDirectTask() {
		// Direct-export handler. A success records the next run as successful and writes a result
		// record. A failure writes the error record, sends the optional error mails and calls the
		// failure hook. The task is then rescheduled or deleted in the finally block.
		try {
			if (OZScheduler.isSVGSERVICE()) {
				// Stops before any work when the check reports that the scheduler server license
				// is missing.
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

			// This handler marks the outcome through refreshNextRun, while the other handlers use
			// setRunning.
			this.task.refreshNextRun(false);

			writeExecutionLog(e.getMessage());

			if ((e instanceof SchedulerException)) {
				log.error(e.getMessage(), ((SchedulerException) e).getOriginEx());
			} else {
				log.error(e.getMessage(), e);
			}

			// Error mails go to the configured sender when error notification is on and to the
			// task's recipients when the task is paused; both are error mails, so they carry no
			// attachments. Their own failures are only logged, so the failure hook still runs.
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
				// Type 2 tasks move to their next scheduled time; others are deleted and taken off
				// the pending list. The status is set to 'W' in both cases, and a failure here is
				// only logged.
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

	private void doTaskAViewerTag() {
		// AViewer handler with the same success, failure and cleanup sequence as doDirectTask,
		// except that the result is marked with setRunning. This handler does not print the
		// exception to standard output.
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				task.resetCalculator();

				log.info("[AViewrTag Task : " + task.getTaskFileName() + "] ** Task is started.");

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
				if (task.getType() == 2) {
					task.advanceSchedule(false);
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
		// Print handler with the same sequence, running runPrintTask.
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
		// OZU handler with the same sequence, running runExportTask.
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
		// Default handler: the task's execute runs first, then its converted inputs are logged at
		// debug level, then executeScheduledExport runs.
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				TaskDefinition task = (TaskDefinition) this.task;

				this.task.resetCalculator();
				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is started.");

				task.execute();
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
		// Mail handler: the task's execute runs before executeMailTask, with the converted inputs
		// logged at debug level as in doTaskBasic.
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				ExportProgramTask task = (ExportProgramTask) this.task;

				this.task.resetCalculator();
				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is started.");

				task.execute();
				if (log.isDebugEnabled()) {
					Parameter[] parameters = task.getInputs();
					log.debug("---- Converted Parameter List. ----");
					for (int i = 0; i < parameters.length; i++)
						log.debug(parameters[i].name + " = " + parameters[i].value);
					log.debug("-----------------------------------");
				}
				this.executeMailTask();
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
		// Chained handler: the root set executes first and then each child "child1" to count-1,
		// which getOrCreateChild provides, before runFileTask builds the chained OZD.
		try {
			try {
				if (OZScheduler.isSVGSERVICE())
					throw new SchedulerException(270006001, "Scheduler server license does not exist.");

				ParameterSet task = (ParameterSet) this.task;

				this.task.resetCalculator();
				log.info("[Task : " + this.task.getTaskFileName() + "] ** Task is started.");

				task.execute();
				if (task.getReportCount() > 1) {
					for (int i = 1; i < task.getReportCount(); i++) {
						ParameterSet each = task.getOrCreateChild("child" + i);
						each.execute();
					}
				}

				if (log.isDebugEnabled()) {
					Parameter[] parameters = task.getReportParameters();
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

	/**
	 * Last result logger returned by getResultLogger. It is shared by all task threads and written
	 * only under the EMPTY_ARGS lock.
	 */
	static OZLog debugLog = null;

	private void writeExecutionLog(String errorMsg) {
		// A null message, from an exception without one, is written as empty.
		if (errorMsg == null)
			errorMsg = "";

		StringBuffer logMsg = new StringBuffer();
		StringBuffer param = new StringBuffer(60);

		String timeStamp = currentTimestamp();

		// Each record starts with a fixed header and the user name, followed by one "key=value"
		// line for each field, separated by CRLF.
		logMsg.append("#\u001e#\u001e#\u001e" + task.getUserName() + "\r\n");

		// Cuts "yyyyMMdd" out of the timestamp by position: "2024-03-05 14:07:01.123" gives
		// "20240305".
		logMsg.append(timeStamp.substring(0, 4) + timeStamp.substring(5, 7) + timeStamp.substring(8, 10));
		logMsg.append(" : " + task.getTaskFileName());

		logMsg.append("\r\nCompletedTime=" + timeStamp + task.getStatusMessage());

		logMsg.append("\r\nIsSuccessful=" + errorMailer.describeFailure());

		// Mode 0 and 3 tasks log their report file and inputs, mode 2 their job name and commands,
		// mode 5 and 6 their file names, and other modes the ReportConfig2 file and parameters;
		// the casts match the classes the handlers use for the same modes.
		if (task.getMode() == 0) {
			logMsg.append("\r\nReportFile=" + ((TaskDefinition) task).getReportFileName());
			logMsg.append("\r\nParameterInfo=" + Parameter.toString(((TaskDefinition) task).getInputs()));
		} else if (task.getMode() == 2) {
			logMsg.append("\r\nReportFile=" + ((ExternalProgramTask) task).getJobName());

			logMsg.append("\r\nParameterInfo=");
			Vector paramVec = ((ExternalProgramTask) task).getPrograms();
			StringBuffer paramBuff = new StringBuffer();
			// Each command is written as "odiName=<prefix>|name=value,name=value||".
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
					if (j != (paramCnt - 1)) {
						paramBuff.append(",");
					}
				}
				paramBuff.append("||");
			}
			logMsg.append(paramBuff.toString());
		} else if (task.getMode() == 3) {
			logMsg.append("\r\nReportFile=" + ((ExportProgramTask) task).getReportFileName());
			logMsg.append("\r\nParameterInfo=" + Parameter.toString(((ExportProgramTask) task).getInputs()));
		} else if (task.getMode() == 5) {
			logMsg.append("\r\nReportFile=" + ((ParameterSet) task).getFileNames());
			logMsg.append("\r\nParameterInfo=" + Parameter.toString(((ParameterSet) task).getReportParameters()));
		} else if (task.getMode() == 6) {
			logMsg.append("\r\nReportFile=" + ((ReportConfig) task).getFileNames());
		} else {
			logMsg.append("\r\nReportFile=" + ((ReportConfig2) task).getFileName());
			logMsg.append("\r\nParameterInfo=" + Parameter.toString(((ReportConfig2) task).getReportParameters()));
		}

		logMsg.append("\r\nSchedulingType=" + task.getTypeName());

		logMsg.append("\r\nExportFileList=");
		String ozuStr = "";
		// Paths are joined with "|", and an empty list leaves the field empty.
		if ((exportFiles2 != null) && (0 < exportFiles2.size())) {
			int i = 0;
			for (i = 0; i < exportFiles2.size() - 1; i++) {
				ozuStr += exportFiles2.elementAt(i) + "|";
			}
			ozuStr += exportFiles2.elementAt(i);
		}
		logMsg.append(ozuStr);

		this.errorMsg = errorMsg;
		// Line breaks become the unit separator character, so a multi-line message stays on the
		// ErrorMsg line of the record.
		logMsg.append("\r\nErrorMsg=" + errorMsg.replace('\n', '\u001F'));

		logMsg.append("\r\nformCategoryName=" + task.getFormCategoryName());
		logMsg.append("\r\ntask_name=" + task.getTaskName());
		logMsg.append("\r\ntask_group=" + task.getTaskGroup());
		// The EMPTY_ARGS lock serializes record writes and the first-time setup of each
		// directory's logger across all task threads.
		synchronized (EMPTY_ARGS) {
			try {
				OZLog log = getResultLogger();
				log.info(logMsg);
			} catch (IOException e) {
				log.fatal("Fatal!!! Logging execution result is failed!! Can't open result log file!!", e);
			}
		}
	}


    final private OZLog getResultLogger() throws IOException {
        // Each server directory has its own logger, writing to "result.log" in that directory
        // under the task-info folder. It is set up on first use and reused afterwards; the only
        // caller holds the EMPTY_ARGS lock, so the check and the put below cannot interleave.
        String dirName = this.task.getServerInfo().getDirName();
        if( loggerDirs.get(dirName)!=null)
            return (debugLog = OZLogManager.getLogger(dirName));

        debugLog = OZLogManager.getLogger(dirName);
        debugLog.setPriority("INFO");

        String logFileName = PropertiesManager.getTaskInfoDir() + '/'+ dirName +'/'+"result.log";

        // The configured type chooses a size-based or a date-based rolling file; the backup count
        // and file size apply to the first and the date pattern to the second.
        OZAppenderSuper appender = createAppender(PropertiesManager.getResultAppenderType());
        appender.setName(dirName);

        if (appender instanceof IRollingFileAppender) {
            ((IRollingFileAppender) appender).setFile(logFileName);
            ((IRollingFileAppender) appender).setImmediateFlush(true);
            ((IRollingFileAppender) appender).setAppend(true);
            ((IRollingFileAppender) appender).setMaxBackupIndex(StringUtil2.parseIntOrZero(PropertiesManager.getMaxResultBackupIndex()+""));
            ((IRollingFileAppender) appender).setMaxFileSize(PropertiesManager.getMaxResultFileSize()+"");
        }
        if (appender instanceof IDailyRollingFileAppender) {
            ((IDailyRollingFileAppender) appender).setFile(logFileName);
            ((IDailyRollingFileAppender) appender).setDatePattern(PropertiesManager.getResultDatePattern());
            ((IDailyRollingFileAppender) appender).setImmediateFlush(true);
        }

        if( appender.getClass().getPackage().toString().endsWith("logback")) {
            appender.setLayout("%m%n");
        } else {
            appender.setLayout("%m%n");
        }
        // The appender takes its settings only once activated, so this comes after the file,
        // rolling and layout settings.
        appender.activateOptions();

        ((ICategory)debugLog).addAppender(appender);
        // 부모 카테고리로 올라가는 기능을 끈다.
        try {
            // setAdditivity is looked up by reflection because not every logger class has it; when
            // it is missing, the failure is ignored.
            Method method = debugLog.getClass().getMethod("setAdditivity",boolean.class);
            if( method != null) {
                method.invoke(debugLog,Boolean.FALSE);
            }
        } catch(Throwable ex) {}
        loggerDirs.put(dirName, dirName);

        return debugLog;
    }
    // directories whose result logger has already been configured
    static Hashtable loggerDirs = new Hashtable();

    private OZAppenderSuper createAppender(String type){
        // The size-based appender is used only when the type equals the default rolling type; any
        // other value, even an unknown one, gives the daily appender.
        if( type.equalsIgnoreCase(PropertiesManager.getDefaultRollingType()))
            return createRollingAppender();
        else
            return createDailyRollingAppender();
    }

    private OZAppenderSuper createRollingAppender(){
        try {
            // Any failure to load one of the named appender classes becomes an
            // IllegalArgumentException, which getResultLogger does not catch.
            return (OZAppenderSuper)AppenderLoader.loadAppender(
                    "com.ralreto.log4oz.ver2.OZRollingFileAppender",
                    "com.ralreto.log4oz.OZRollingFileAppender",
                    "com.ralreto.logback.OZRollingFileAppender");
        }catch(Throwable ex) {
            throw new IllegalArgumentException("Illeagal Appender Type : RollingFile");
        }
    }

    private OZAppenderSuper createDailyRollingAppender() {
        try {
            OZAppenderSuper appender = (OZAppenderSuper)AppenderLoader.loadAppender(
                    "com.ralreto.log4oz.ver2.OZDailyRollingFileAppender",
                    "com.ralreto.log4oz.OZDailyRollingFileAppender",
                    "com.ralreto.logback.OZDailyRollingFileAppender");

            ((IDailyRollingFileAppender)appender).setDatePattern(PropertiesManager.getResultDatePattern());
            ((IDailyRollingFileAppender)appender).setImmediateFlush(true);

            return appender;
        }catch(Throwable ex) {
            throw new IllegalArgumentException("Illeagal Appender Type : DailyRollingFile");
        }
    }

    private final void deleteTaskInfo(){

        synchronized(pending) {
            if( !this.task.deleteTaskFile()){
                log.error("[fileName : "+this.task.getTaskFullFileName()+"] Can't delete a task-info file.");
            }

            if(StringUtil2.parseIntOrDefault(this.task.getUdeProperties().getProperty("taskwait_timeout"),0) <= 0
                        || this.task.getType() != 0 ) {
                Vector vec;
                vec = null;
                ServerInfo server = this.task.getServerInfo();
                // The per-server list is the first one whose element 0 equals this task's
                // ServerInfo.
                for(int idx = 0; idx < pending.size(); idx++){
                    vec = (Vector) pending.elementAt(idx);
                    if(server.equals(vec.elementAt(0))){
                        break;
                    }
                }

                if(!vec.removeElement(this.task)){
                    log.error("[Task : "+this.task.getTaskFileName()+"] Can't find config object in taskInfoVector object.");
                }
            }
            log.info("%% Because Task ["+this.task.getTaskFileName()+"] has no more scheduled running time, task is deleted. %%");
        }
    }

    private void createTempDirectory(String taskId) {
        // Gives each file-producing entry its own temporary output folder, named by output type
        // and task id, for example "<temp>/pdf_job1.task". Concurrent tasks therefore never share
        // a folder, while the entries of one task never share one either.
        File tempDir = null;

        String dirName = null;
        for (int idx=0; idx<exportFiles.size(); idx++) {
            ReportEntry entry =  ((ReportEntry)exportFiles.elementAt(idx));
            if ((!"export".equalsIgnoreCase(entry.getFormat())))
            {
                dirName = PropertiesManager.getTempRepositoryDir()+File.separator+entry.getOutputType()+"_"+taskId;
                dirName = PathNormalizer.normalize(dirName);

                entry.outputFile  = new File(dirName);
                entry.outputFile.mkdirs();
            }
        }
    }

    private void deleteTempDirs(String id) {
        // Deletes the temporary output folder of every entry that has one, including folders set
        // for earlier runs of the same object.
        File tempDir = null;

        for (int idx=0; idx<exportFiles.size(); idx++) {
            ReportEntry entry =  ((ReportEntry)exportFiles.elementAt(idx));
            if (entry.outputFile != null && entry.outputFile.exists()) {
               deleteDirectory(entry.outputFile) ;
            }
        }
    }

    private void deleteDirectory(File directory) {
        // Deletes the contents depth first, because File.delete removes only empty folders, and
        // then the folder itself.
        File[] files = directory.listFiles();
        for (int ii = 0; ii < files.length; ++ii) {
            if (files[ii].isDirectory())  {
                deleteDirectory(files[ii]);
            } else  {
                files[ii].delete();
            }
        }
        directory.delete();
    }

    private void deleteFilesRecursively(File location) {
        // Deletes files only and keeps the folders, so the output folders stay in place for a
        // rerun.
        File[] files = location.listFiles();
        for (int ii = 0; ii < files.length; ++ii) {
            if (files[ii].isDirectory())  {
                deleteFilesRecursively(files[ii]);
            } else  {
                files[ii].delete();
            }
        }
    }

    /**
     * Moves each produced file from an entry's output directory into its repository folder, which
     * is entry.file. Entries that are selected, or that have no repository folder, are skipped.
     * Every file that arrives is recorded in exportFiles2, which getExportedFileName reports.
     */
    private void moveResultFiles() {
        // Source and target are decided per file: every file in the entry's output folder is
        // moved, under its own name, into the entry's repository folder.
        File targetFile = null;

        for (int idx=0; idx<exportFiles.size(); idx++)
        {
            ReportEntry entry =  ((ReportEntry)exportFiles.elementAt(idx));

            if (!entry.selected && entry.file!=null) {
                File dir = new File(entry.outputFile, entry.exportName);

                if (dir.getParentFile() != null) {
                    File[] files = dir.getParentFile().listFiles();
                    File file = null;
                    boolean deleted = true;

                    if (files != null) {
                        for (int i=0; i < files.length; i++) {

                            file = new File( entry.file,files[i].getName());

                            // With unique names on, existing repository files are kept and the new
                            // file gets a numbered name; HTML files are always replaced in place.
                            if (PropertiesManager.getUniqueFileName() && !files[i].getName().toLowerCase().endsWith(".html")) {
                                move2UniqueFileName(file, files[i]);
                            } else {
                                if (file.exists()) {
                                    if (!file.delete())
                                        deleted = false;
                                }

                                // renameTo can fail across file systems, so a copy is tried next.
                                boolean result = files[i].renameTo(file);
                                if (!result) {
                                    //force move case
                                    result = oz.util.StreamUtil.copyFile(files[i],file);
                                }

                                if (!result)
                                    log.warn("Does not file rename.");

                                if (result && deleted) {
                                    log.info(file.getName() + " is replaced to Scheduler Repository");

                                    if( exportFiles2 == null) exportFiles2 = new Vector();
                                    exportFiles2.addElement(file.getAbsolutePath());
                                }
                                else {
                                    log.error("Fail to replace [ source : "+files[i].getAbsolutePath()+" target : "+file.getAbsolutePath()+"] file to Scheduler Repository. please check permission to file");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void move2UniqueFileName(File oldFile, File newFile) {

        String oldFileName = oldFile.getName();
        String mainFileName = null;
        String extension = null;
        int idx = oldFileName.lastIndexOf(".");
        int fileCount = 1;
        boolean isSuccess = false;

        if(idx != -1) {
            mainFileName = oldFileName.substring(0, idx);
            extension = oldFileName.substring(idx);
        } else {
            mainFileName = oldFileName;
            extension = "";
        }

        String fileName = mainFileName + extension;
        oldFile = new File(oldFile.getParent(),fileName);

        if(!oldFile.exists()) {
            isSuccess = tryMoveFile(oldFile, newFile);
        }

        // Tries numbered names until one move succeeds. For "a.pdf" the candidates are "a(1).pdf",
        // "a(2).pdf" and so on. The counter only goes up when a candidate already exists, and a
        // move that fails on a free name ends the loop.
        while(!isSuccess) {
            fileName = mainFileName + "("+fileCount+")" + extension;
            oldFile = new File(oldFile.getParent(), fileName);
            if( oldFile.exists()) {
                fileCount += 1;
                continue;
            }
            isSuccess = tryMoveFile(oldFile, newFile);
            if (!isSuccess && !oldFile.exists()) {
                log.error("Fail to replace [ source : "+newFile.getAbsolutePath()+" target : "+oldFile.getAbsolutePath()+"] file to Scheduler Repository. please check permission to file");
                break;
            }
        }
    }

    /**
     * Reserves the target name with createNewFile before moving, so a name taken by another writer
     * is never overwritten. Returns false only when the name was already taken or the move failed;
     * the caller then tries the next numbered name, or stops when the move failed. An exception
     * returns true, which ends the caller's retry loop without a move.
     */
    private boolean tryMoveFile(File oldFile, File newFile) {
        // createNewFile creates the target only if it does not exist, atomically, so two threads
        // cannot claim the same name.
        try {
            boolean isNotDuplicated = oldFile.createNewFile();
            if (isNotDuplicated) {
                boolean result = newFile.renameTo(oldFile);
                if (!result) {
                    //force move case
                    result = oz.util.StreamUtil.copyFile(newFile,oldFile);
                }
                if (result) {
                    log.info(oldFile.getName() + " is replaced to Scheduler Repository");

                    if( exportFiles2 == null) exportFiles2 = new Vector();
                    exportFiles2.addElement(oldFile.getAbsolutePath());
                }
                else {
                    // A failed move deletes the empty placeholder so the name is freed again.
                    oldFile.delete();
                    isNotDuplicated = false;
                }
            }
            return isNotDuplicated;
        } catch(Exception ex) {
            log.error("Fail to replace [ source : "+newFile.getAbsolutePath()+" target : "+oldFile.getAbsolutePath()+"] file to Scheduler Repository. please check permission to file");
        }
        return true;
    }

    private void sendScheduledReport(int taskType) throws OZCPException{
        // Tells the server to store the task's scheduled data module, with the task's output
        // parameters and result path; a null result path is sent as an empty string.
        TaskDefinition task=(TaskDefinition)this.task;
        OZFrameworkSchedulerAPI api = this.task.createSchedulerApi(false);

        String reportName=task.getWorkDir();
        Parameter[] params = task.getOutputs();
        String userResultPath=task.getFilePath();
        if(userResultPath == null)
            userResultPath = "";

        String msg = "[Report Name : "+reportName+", Parameter["+params.length+"], User Result Path : " +userResultPath+ "] Send message to OZ sever.";
        if(log.isDebugEnabled()) {
            log.debug(msg);
        } else {
            log.info(msg);
        }


        key = task.getTaskFileName()+task.getDirectories()+ '/'+task.getFileNames();
        key = PathNormalizer.normalize(key);

        // Only the mail task, type 3, writes a monitor line here; the export paths write their own
        // before the viewer runs.
        if(3 == taskType) {
            ThrottleGate tp = PeriodicCheckThread.waiter;
            if(LogConfigurator2.pointFlags == 2 || LogConfigurator2.pointFlags == 3 || LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7)
                monitorLog.info( buildMemoryStatus(key,"EXE",getConcurrentCount(),getWaitQueueCount()));
        }

        executionMode = "EXE";
        lastDetail = msg;
        PropertiesManager.setTraceUDL(this);

        // The mode and trace are set before this call, so hooks that read the trace during the
        // call see "EXE" and this request summary.
        api.setSettingScheduledDM(true, task.getOutputPath(), task.getBaseDir(), reportName, params, userResultPath);
    }

    private boolean isViewerNone() {
        String viewerType = PropertiesManager.getViewerType();
        return viewerType.equalsIgnoreCase("NONE");
    }

    private boolean isViewerActiveX() {
        String viewerType = PropertiesManager.getViewerType();
        return viewerType.equalsIgnoreCase("ActiveX");
    }

    private boolean isViewerApplet() {
        String viewerType = PropertiesManager.getViewerType();
        return viewerType.equalsIgnoreCase("Applet");
    }

    private boolean isViewerSun13() {
        String viewerType = PropertiesManager.getViewerType();
        return viewerType.equalsIgnoreCase("Sun1.3");
    }

    private int getViewerTypeCode() {
        // Maps the viewer type to 1 for NONE, 2 for ActiveX, 3 for Applet and 4 for Sun1.3, with
        // -1 for any other value; filterExportFormats switches on it.
        int val = -1;
        if( isViewerNone())
            val = 1;
        else if( isViewerActiveX())
            val = 2;
        else if( isViewerApplet())
            val = 3;
        else if( isViewerSun13())
            val = 4;
        return val;
    }

    private void filterExportFormats() throws Exception{

        if (!isViewerNone()) {
            return;
        }

        int size = exportFiles.size();
        String fmt = null;
        boolean remove = false;
        int formatIndex = 0;
        int viewerType = getViewerTypeCode();

        for (Iterator iter=exportFiles.iterator(); iter.hasNext(); ) {
            remove = false;
            formatIndex = 0;

            fmt = ((ReportEntry)iter.next()).getFormat();

            switch(viewerType) {
                case 1:
                    // The first entry whose format is not OZD, case ignored, is removed and the
                    // run fails with an exception naming that format.
                    if( !"OZD".equalsIgnoreCase(fmt))
                        remove = true;
                    formatIndex = 0;
                    break;
                case 2:

                    break;
                case 3:

                    break;
                case 4:

                    break;
                default :

                    break;
            }
            if( remove) {
                //remove format
                iter.remove();
                throw new Exception("Does not support "+fmt+" export format when viwerType is None.");
            }
        }
    }

    private String joinTokens(String ori, String tokenString, String pad) {
        // Appends the pad after every non-empty piece between delimiter characters: "a\n\nb" with
        // "^OZSEP^" gives "a^OZSEP^b^OZSEP^", and an empty input gives "".
        StringBuffer target = new StringBuffer();
        StringTokenizer sttok = new StringTokenizer(ori, tokenString);
        String token = null;

        for (; sttok.hasMoreTokens(); ) {
            token =  sttok.nextToken();
            target.append(token);
            target.append(pad);
        }

        return target.toString();
    }

    private String buildMemoryStatus(String taskKey,String execType,int concurrentCount, int waitCount) {
        StringBuffer buf = new StringBuffer();

        Runtime rt = Runtime.getRuntime();

        long total = rt.totalMemory();
        long free = rt.freeMemory();

        // The byte counts are divided as long values before the conversion, so the MB figures are
        // whole numbers: 536870912 bytes gives 512.0.
        float totalMbyte = total / 1024L / 1024L;
        float diffMbyte = (total - free) / 1024L / 1024L;

        // The line reads "EXE\t | 120.0MB\t | 512.0MB\t | 3\t | 0\t | <key>\t": used memory, total
        // memory, running tasks, waiting tasks and the key.
        buf.append(execType); buf.append("\t | ");
        buf.append(diffMbyte); buf.append("MB\t | ");
        buf.append(totalMbyte); buf.append("MB\t | ");
        buf.append(concurrentCount); buf.append("\t | ");//current execution count
        buf.append(waitCount); buf.append("\t | ");//wait count
        buf.append(taskKey); buf.append("\t");

        return buf.toString();
    }

    private boolean hasExportFiles(ReportEntry entry) {
        // True when the entry's output folder, or any folder under it, holds a file of the entry's
        // format; the filter is tried first, then a recursive scan by name ending.
        boolean f = false;

        String[] list = entry.outputFile.list(new ExtensionFilter(entry.getFormat()));
        if (list == null) {
            f = false;
        }
        else if (list.length > 0) {
            f = true;
        }

        //file list 가 없으면 subfile 검사 수행. file 존재 유무만 체크한다.
        if (f == false) {
            f = containsExportFile(entry.outputFile.listFiles() , entry);
        }

        return f;
    }

    private boolean isInByteArrays(ReportEntry entry) {
        // Looks for the generated base name inside in-memory result keys. Only the part of each
        // key from its last separator on is searched, and the separator is part of it, so a match
        // counts at index 1 or later. For "/tmp/pdf_t/20240305_07_sales.pdf" and
        // "20240305_07_sales.pdf", the base name is found at index 1.
        boolean f = false;

        // The file name must contain a dot, or substring throws.
        String fileName = entry.fileName.substring(0, entry.fileName.lastIndexOf("."));

        for (java.util.Enumeration keys = byteArrays.keys(); keys.hasMoreElements();) {
            String kvalue = (String) keys.nextElement();

            if (kvalue.lastIndexOf(File.separator) > 0) {
                kvalue = kvalue.substring(kvalue.lastIndexOf(File.separator));
            }

            if (kvalue.indexOf(fileName) > 0) {
                f = true;
                break;
            }
        }

        return f;
    }

    private boolean containsExportFile(File[] sub , ReportEntry entry) {

        boolean f = false;

        for (int i=0; i < sub.length ; i++) {
            if (sub[i].isDirectory()) {
                f = containsExportFile(sub[i].listFiles() , entry);
                if (f) {
                    return true;
                }
            }
            else {
                if (sub[i].getName().toLowerCase().endsWith(entry.getFormat().toLowerCase())) {
                    return true;
                }
            }
        }

        return f;
    }

    private void removeParamFile(boolean deleteParam,TaskInfo tInfo) {

        //this is for parameter autodelete
        if ( PropertiesManager.isRemoveParamFile() < 2 ) {
            if ((deleteParam || PropertiesManager.isRemoveParamFile() == 1)) {
                File paramFile = new File(paramFilePath(tInfo.getTaskFileName()));
                if (paramFile.exists()) {
                    if( !paramFile.delete()) {
                        log.debug("Fail to remove parameter file :"+paramFile.getAbsolutePath());
                    }
                    else {
                        log.debug("Remove parameter file :"+paramFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /* UDE에서 사용되는 인터페이스 메소드. */

    public String[] getReportFiles() {
        // Pairs each folder with the file name at the same position: "a;b" and "x.ozr;y.ozr" give
        // "a/x.ozr" and "b/y.ozr". The file list needs at least as many tokens as the folder list.
        String[] dir = StringUtil2.tokenize(this.task.getDirectories(),";");
        String[] files = StringUtil2.tokenize(this.task.getFileNames(),";");
        String[] target = null;

        if (dir != null) {
            target = new String[dir.length];
            for (int idx=0; idx<dir.length; idx++) {
                target[idx] = PathNormalizer.normalize(dir[idx]+"/"+files[idx]);
            }
        }
        return target;
    }

    public String getSchedulingType() {
        return this.task.getTypeName();
    }

    public String getViewerParamString() {
        // Text of the last parameter file or server request, or "" before the first run.
        return lastDetail;
    }

    public int getConcurrentCount() {
        // Number of tasks the shared gate counts as in use right now.
        ThrottleGate tp = PeriodicCheckThread.waiter;
        return tp.inUse();
    }

    public long getFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.freeMemory();
    }

    public String getMarkType() {
        return this.executionMode;
    }

    public long getServiceTime() {
        // Returns the current time, not a duration; the duration is getExecuteTime.
        return System.currentTimeMillis();
    }

    public String getTaskID() {
        return this.task.getTaskFileName();
    }

    public long getTotalMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory();
    }

    // 전체 Queue에 머물러 있는 갯수를 반환함.
    public int getWaitQueueCount() {
        // Counts the tasks in the scheduler's queue plus the tasks waiting at the shared gate.
        return OZScheduler.queue.taskCount()+PeriodicCheckThread.waiter.queueLength();
    }

    public String getErrorMsg(){
        return errorMsg;
    }

    public long getExecuteTime(){
        // 0 until run() has finished.
        return elapsedMillis;
    }

    public String[] getExportedFileName() {
        // null, not an empty array, when nothing reached the repository.
        if (exportFiles2 == null || exportFiles2.size() <= 0) return null;

        int size = exportFiles2.size();
        String[] value = new String[size];
        for(int idx = 0 ; idx < size ; idx++ ){
          value[idx]=exportFiles2.elementAt(idx).toString();
        }
        return value;
    }

    public String isSuccessfulString(){
        // Reads the step tracker, as the IsSuccessful field of the result log does.
        return errorMailer.describeFailure();
    }

    public String[] getExportFolder() {
        // Temporary output folders of the file-producing entries; an empty array before any run
        // method has set the export list.
        if(exportFiles !=null){
            Vector tmpVector = new Vector();

            for (int idx=0; idx<exportFiles.size(); idx++) {
                ReportEntry entry =  ((ReportEntry)exportFiles.elementAt(idx));
                if ((!"export".equalsIgnoreCase(entry.getFormat())) &&(entry.outputFile!=null))
                {
                    tmpVector.add(entry.outputFile.getAbsolutePath());
                }
            }

            String[] value = new String[tmpVector.size()];
            for(int idx = 0 ; idx < tmpVector.size() ; idx++ ){
              value[idx]=(String)tmpVector.elementAt(idx);
            }
            return value;
        }
        return new String[0];
    }
    private int pageCopy = 0;
    private String pageRange = "";

    public int getPageCopy() {
        return  pageCopy;
    }
    public int getPageCount() {
        return  pageCount;
    }
    public String getPageRange() {
        return  pageRange;
    }
    public String getPrinterDriverName() {
        return prefix;
    }
    public String getPrinterName() {
        return label;
    }

    //OZEndTarget
    public String getSVGType(){
        // Always "" in this class.
        return "";
    }
    public Hashtable getByteArray() {
        // In memory, the table rekeyed by bare file name; on disk, a new table read from the
        // files, keyed the same way, by export name.
        if( inMemory) return byteArrays;
        else return readExportBytes();
    }

    public Hashtable readExportBytes() {
        // Reads each existing result file whole; entries of format "export" and missing files are
        // left out.
        Hashtable ht = new Hashtable();

        for (int idx=0; idx < exportFiles.size(); idx++) {
            ReportEntry entry =  ((ReportEntry)exportFiles.elementAt(idx));
            if ( !"export".equalsIgnoreCase(entry.getFormat()) ){
                File file = new File( entry.outputFile, entry.exportName );
                if( file.exists()) {
                    FileInputStream fin = null;
                    try {
                        fin = new FileInputStream(file);
                        byte[] temp = OZStreamUtil.getBytes(fin);
                        ht.put(entry.exportName, temp);
                    } catch( FileNotFoundException ce) {
                        //not happen
                    } finally {
                        if(fin != null) {
                            try{ fin.close(); }catch(IOException ce) {}
                            fin = null;
                        }
                    }
                }
            }
        }
        return ht;
    }

    private void notifyPostTaskFailure(Throwable e){
        // Stores the error report as the "errorMsgForMail" extra property before calling the
        // hook's failure method. The Ex kind gets the log category and any other hook is treated
        // as the OZLog kind. A hook exception is only logged, so the handler's cleanup still runs.
        if(this.task.getUdeInstance() != null ) {
            try{
                if( this.task.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
                    this.task.getExtraProperties().put("errorMsgForMail", errorMailer.buildReport(this.task, e.getMessage()));
                    ((OZSchedulerUserDefinedPostTaskExecuteEx)this.task.getUdeInstance()).postTaskExecuteFail(this.task.getUdeProperties(),this.task.getExtraProperties(), this, ((OZCategory)log).getCategory());
                }else {
                    this.task.getExtraProperties().put("errorMsgForMail", errorMailer.buildReport(this.task, e.getMessage()));
                    ((OZSchedulerUserDefinedPostTaskExecuteOZLog)this.task.getUdeInstance()).postTaskExecuteFail(this.task.getUdeProperties(),this.task.getExtraProperties(), this, log);
                }
            }catch(OZSchedulerUDEException ue){
                log.error(ue.getMessage(), ue);
            }
        }

    }

    //OZEndTarget
    public SortProperties getExportMap() {
        // The task's extra properties object itself, so changes made by hooks are seen by the
        // task.
        return this.task.getExtraProperties();
    }
}
