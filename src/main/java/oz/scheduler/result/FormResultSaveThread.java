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

/**
 * Runs one scheduled task: creates its export files, hands them to a
 * user-defined post task and sends them by mail.
 */
public class FormResultSaveThread extends Thread implements OZUDEPostTarget,
 OZEndTarget, OZExecuteTarget {
  /**
   * Shared by all task threads of this class.
   */
  static Hashtable registry = new Hashtable();

  private Hashtable byteArrays = null;
  private Hashtable attachments = null;
  private String label = "";

  static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION
          + ".FormResultSaveThread");

  private static OZLog monitorLog = OZLogManager
          .getLogger("scheduler_monitor");

  private static Vector pending;

  private static SimpleDateFormat timestampFormat = new SimpleDateFormat(
          "yyyy-MM-dd HH:mm:ss.SSS");

  TaskInfo task;

  private String exportName;

  private static int sequence = 0;

  private boolean debugMode = false;

  private Vector exportFiles = null;

  private Vector resultFiles = null;

  private static final Object[] NO_ARGS = new Object[0];

  private FailureReport errorMailer;

  /**
   * Replaces the task queue shared by all instances.
   */
  public static void setTaskQueue(Vector list) {
    pending = list;
  }

  public FormResultSaveThread(TaskInfo task) {
    super("Task : " + task.getTaskFileName());
    this.task = task;
    errorMailer = new FailureReport();
    debugMode = PropertiesManager.getDebugMode();
  }

  /**
   * Formats the current time, for example as "yyyy-MM-dd HH:mm:ss.SSS" with milliseconds.
   */
  private synchronized String currentTimestamp() {
    return timestampFormat.format(new Date());
  }

  // Two-digit sequence number, wrapping from 99 back to 00.
  private static synchronized String nextName() {
    sequence++;
    if (sequence >= 100) {
      sequence = 0;
    }
    return (sequence < 10 ? "0" + sequence : String.valueOf(sequence));
  }

  private StringBuffer output = new StringBuffer();
  private boolean timedOut = false;
  private boolean inMemory = false;

  /**
   * Every flow advances the failure reporter's step counter before each phase, so a failure report
   * names the phase reached. markAllStepsDone is reached only when no exception escaped.
   */
  private final void executeScheduledExport() throws SchedulerException {
    errorMailer.advanceStep(); // next step.

    TaskDefinition def = (TaskDefinition) task;
    try {
      if (def.isEnabled2()) {
              sendScheduledReport(0);
              
              log.info("Retrieved data module(if any) from OZServer."
                      + "User Scheduled Data is stored in Server");
      }
    } catch (OZCPException e) {
      throw new SchedulerException("Fail to execute scheduling task with "
              + "OZServer. :\n" + e.getMessage(), e);
    } 

    inMemory = shouldKeepInMemory();

    // Make export name
    exportName = new File(def.getTaskName2()).getName();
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
        // The first pass below checks every entry. It reruns the export at most once, and only
        // when the output holds no "oz app error" and both retry count and retry interval are
        // zero. Any other missing output throws at once.
        boolean isRetry = false;

        // check if made file successful or not. even if you got no error.
        for (int i = 0; i < exportFiles.size(); i++) {
          ReportEntry ent = (ReportEntry) exportFiles.elementAt(i);
          // Entries of format "export" produce no output file of their own, so they are never
          // checked.
          if ("export".equalsIgnoreCase(ent.getFormat())) {
            continue;
          }
          File file = new File(ent.outputFile, ent.exportName);
          // After a timeout, partial files are deleted so the rerun or the next scheduled retry
          // starts clean.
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
              // This assumes the in-memory results carry an "errorMsg" entry whenever a file is
              // missing.
              String msg = (String) byteArrays.get("errorMsg");
              if (msg.indexOf("oz app error") < 0
                      && def.getRetryCount() == 0
                      && def.getRetryInterval() == 0) {
                log.debug("Retry direct export.");
                runExport();
                isRetry = true;
                // The break leaves the remaining entries unchecked; the second pass below checks
                // them after the rerun.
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
        
            // When retry settings are zero, a timeout reruns the export only if task retry is
            // enabled. isRetry is set either way, so the second pass still verifies and throws on
            // missing output.
            if (timedOut && def.getRetryCount() == 0 && def.getRetryInterval() == 0) {
                    if (PropertiesManager.getTaskRetry()) {
                            log.debug("Viewer export time out. Retry export");
                            timedOut = false;
                            runExport();
                    }
                    isRetry = true;
            }

            // When scheduled retries are configured, there is no rerun here, but the second pass
            // makes the missing output fail this run, so those retries take over.
            if (timedOut && (def.getRetryCount() != 0 || def.getRetryInterval() != 0)) {
                    isRetry = true;
            }
        
        // The second pass never reruns; any output still missing fails the task.
        if (isRetry) {
          // check if made file successful or not even if you got no error.
          for (int i = 0; i < exportFiles.size(); i++) {
            ReportEntry ent = (ReportEntry) exportFiles.elementAt(i);
            if ("export".equalsIgnoreCase(ent.getFormat())) {
              continue;
            }
            File file = new File(ent.outputFile, ent.exportName);
            if (timedOut) {
              viewerRootPath(ent.outputFile);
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
        
        if (byteArrays != null) {
          //remove "errorMsg" key Value
          byteArrays.remove("errorMsg");
          //remove "dont.touch.this.file" key / values
          Enumeration keys12 = byteArrays.keys();
          Object aKey = null;
          String baseDir = "", htmlFileName = null;
          // The first ".html" key found gives the name of its parent directory. Iteration stops
          // there, so any "dont.touch.this.file" keys not yet reached stay in the map.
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
          Enumeration e = byteArrays.keys();
          Hashtable tempBuff = new Hashtable();
          // Keys are shortened to the part after the last separator, so two files with the same
          // name in different directories keep only the last one. For example, "out/rep/a.png"
          // becomes "a.png".
          while (e.hasMoreElements()) {
            aKey = e.nextElement();
            newKey12 = (byte[]) byteArrays.get(aKey);
            byteArrays.remove(aKey);
            // Only non-HTML files whose path contains the HTML directory name after position 0
            // become attachments. With no HTML entry, baseDir is "", indexOf gives 0, and nothing
            // is attached.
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
          // From here on, byteArrays is keyed by bare file name, which the HTML mail lookup below
          // relies on.
          byteArrays = (Hashtable) tempBuff.clone();
          tempBuff.clear();
          tempBuff = null;
        } else {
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
        // The flag is set true whenever the try block completes, whatever the post task returned.
        // It stays false only when an exception skips this line, which is what removeParamFile
        // sees in the finally block.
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
        // Runs on success and on failure, before any mail is attempted.
        removeParamFile(udeSuccess, def);
      }

      byte[] attach = null;
      errorMailer.advanceStep();
      try {
        if (task.isActive()) {
          log.info("Try to send mail..");
          // html(bodycontent) ?
          if (task.isHtmlMail()) {
            ReportEntry reportEntry = new ReportEntry();
            reportEntry.setTypes("html", "html");
            // The HTML entry is found by equality with a probe entry typed "html", so this depends
            // on ReportEntry equality comparing those types.
            if (!exportFiles.contains(reportEntry)) {
              throw new IOException("There is no HTML file");
            }
            int index = exportFiles.indexOf(reportEntry);
            reportEntry = (ReportEntry) exportFiles.elementAt(index);

            if (inMemory) {
              // In memory, the HTML body is fetched by its bare file name because of the re-keying
              // above. The bytes are decoded with the platform default charset.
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
      try {
        // Result files are moved unless they were kept only in memory without success
        // notification. Temp dirs are deleted even if moving throws.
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

  private final void executeMailTask() throws SchedulerException {
    errorMailer.advanceStep();
    // This flow makes no export files; it takes the task's existing file list and mails it.
    ExportProgramTask t = (ExportProgramTask) task;

    try {
      if (t.isEnabled2()) {
        sendScheduledReport(3);

        log.info("Retrieved data module(if any) from OZServer."
                + "User Scheduled Data is stored in Server");
      }
    } catch (OZCPException e) {
      throw new SchedulerException("Fail to execute scheduling task with "
              + "OZServer. :\n" + e.getMessage(), e);
    } 

    exportFiles = t.getExportFiles();
    errorMailer.advanceStep();
    // Two steps are advanced here so the mail step keeps the same step number as in the export
    // flows.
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
    if (fName.endsWith(";")) {
      fName = fName.substring(0, fName.length() - 1);
    }
    return fName;
  }

  /**
   * Results stay in memory only when failure notification is off, the viewer type is Applet, and
   * there is either a post task or an attach format. attachments is created only in the
   * attach-format case.
   */
  private boolean shouldKeepInMemory() {
    boolean isL1 = task.isNotifyOnFailure();
    boolean isApplet = PropertiesManager.getViewerType()
            .equalsIgnoreCase("Applet");
    int resultInMem = 0;
    int resultUDE = 0;

    resultUDE = (task.getUdeInstance() == null ? 0 : 1);

    // If there is attachMailFormat, Result files should be kept in memory.
    if (task.isActive()) {
      String attachMailFormat = task.getUdeProperties().getProperty(
              "mail_attach_list", "");
      String resultTypes = task.getExtraProperties().getProperty(
              "export.format", "");
      if (!StringUtil2.isNullOrEmpty(attachMailFormat)) {
        // This is a substring test, so an attach list of "pdf" also matches an export format of
        // "pdf;xls".
        if (resultTypes.indexOf(attachMailFormat) > -1) {
          resultInMem = 1;
        }
      }
    }

    if (!isL1 && isApplet && (resultUDE != 0 || resultInMem != 0)) {
      if (resultInMem != 0) {
        attachments = new Hashtable();
      }
      return true;
    }
    return false;
  }

  private final void executeDirectExport() throws SchedulerException {
    // Direct export needs a viewer, so viewer type NONE is rejected before any step is counted.
    if (PropertiesManager.getViewerType().equalsIgnoreCase("NONE")) {
      throw new SchedulerException("It's not supported when ViewType is NONE.");
    }

    // If there is attachMailFormat, Result files should be kept in memory.
    inMemory = shouldKeepInMemory();

    errorMailer.advanceStep();
    ReportConfig2 currentTask = (ReportConfig2) task;

    // The file name field holds ";"-separated names; empty tokens are skipped by the tokenizer.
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
              // Falls back to isInByteArrays when neither path form is found as a key.
              exists = isInByteArrays(ent);
            }

            if (!exists) {
              // A missing entry counts as a failure only when the map holds at most one entry,
              // presumably just "errorMsg". Otherwise the output is assumed to sit under another
              // key.
              if (byteArrays.size() < 2) {
                String msg = (String) byteArrays.get("errorMsg");
                if (msg.indexOf("oz app error") < 0
                        && currentTask.getRetryCount() == 0
                        && currentTask.getRetryInterval() == 0) {
                  String key13 = (String) currentTask.
                          saveOneFileByChild.get(ent.getNote());
                  // A "true" save-one-file option for this entry's note means the files were
                  // merged, so a missing per-entry result is only logged.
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
              // A missing file is accepted when hasExportFiles finds the entry's output another
              // way.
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

        if (isRetry) {
          // check if made file successful or not even if you got no error.
          for (int i = 0; i < exportFiles.size(); i++) {
            ReportEntry ent = (ReportEntry) exportFiles.elementAt(i);
            if ("export".equalsIgnoreCase(ent.getFormat())) {
              continue;
            }
            File file = new File(ent.outputFile, ent.exportName);
            if (timedOut) {
              viewerRootPath(ent.outputFile);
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
                // The result here is ignored; the size check below is what decides failure.
                isInByteArrays(ent);
              }
              if (byteArrays.size() < 2) {
                String msg = (String) byteArrays.get("errorMsg");
                // On the second pass, an app error or any configured retry setting makes a missing
                // result fatal.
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
          ReportEntry ent12 =
                  ((ReportConfig2) task).computeBaseDate();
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
}
