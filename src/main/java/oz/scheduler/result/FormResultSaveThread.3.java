package oz.scheduler.result;

import com.ralreto.log4oz.OZLog;
import com.ralreto.zip.ZipEntry;
import com.ralreto.zip.ZipOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.MessagingException;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.OutputBuffer;
import oz.scheduler.task.ParameterSet;
import oz.scheduler.task.ReportEntry;
import oz.scheduler.task.TaskDefinition;
import oz.scheduler.task.TaskInfo;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.util.StringUtil2;
import oz.version.OZSCHEDULERVER;

/**
 * OZUDEPostTarget implementation. Exports run either silently
 * (viewer type NONE) or through an external viewer.
 */

public class FormResultSaveThread extends Thread implements OZUDEPostTarget,
        OZEndTarget, OZExecuteTarget {

    /**
     * One logger is shared by every instance, named after the scheduler log version plus this
     * class name.
     */
    static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION
            + ".FormResultSaveThread");

    private static Vector pending = null;
    TaskInfo task = null;
    private String exportName = null;
    private boolean debugMode = false;
    private Vector exportFiles = null;
    private static final Object[] EMPTY_ARGS = new Object[0];
    private FailureReport errorMailer = null;

    private StringBuffer output = new StringBuffer();

    /**
     * Read by the retry loop in runExport. While true, each pass re-runs the viewer without
     * checking for output files.
     */
    private boolean timedOut = false;

    /**
     * Decides where exported output lives. When true, sendMail reads bytes from byteArrays and
     * attachments, keyed by file name. When false, it lists each entry's outputFile directory on
     * disk.
     */
    private boolean inMemory = false;

    String key = "";
    /**
     * Static, so every instance shares this table.
     */
    static Hashtable registry = new Hashtable();

    private Hashtable byteArrays = null;
    private Hashtable attachments = null;

    private String lastDetail = "";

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

        String[] rawMailInfo = PropertiesManager.getMailInfo();
        Authenticator auth = PropertiesManager.getSMTPAuthenticator();
        MailSender sender = null;
        if (null == auth) {
            sender = new MailSender(rawMailInfo[0],
                    rawMailInfo[1]);
        } else {
            sender = new MailSender(rawMailInfo[0],
                    rawMailInfo[1], auth, PropertiesManager
                    .enableSSL());
        }

        try {

            // The task description, when present, is used as the From value. Otherwise the
            // configured address is used.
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
            // A retry mails only the configured sender address, ignoring the task's own recipient
            // lists.
            if (retry) {
                sender.addRecipients(MailSender.TO_TYPE,
                        rawMailInfo[2]);
            } else {
                // The task's recipient fields map as follows: getMessage to To, getSubject to Cc
                // and getDetail to Bcc. A null field is skipped.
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

        String subject_prefix = PropertiesManager.getSubjectPrefix();

        String prefix = "";
        // A non-null prefix is joined with one space. For example, "[OZ]" and owner "daily" give
        // the subject "[OZ] daily".
        if (null == subject_prefix) {
            prefix = "";
        } else {
            prefix = subject_prefix + " ";
        }

        try {
            // The error subject is used only when all of these hold: there is an error message,
            // this is error mailing, and the task is paused or error notification is on. Otherwise
            // the subject is the task owner.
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
            // With inline mailing, errorMsg is passed to addBodyFromFile, so here it holds a file
            // path, not message text.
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
            // Error mails never carry export attachments.
            if (!isErrorMailing) {
                File regulateFile;
                HashMap fileMap = new HashMap();
                for (int i = 0; i < exportFiles.size(); i++) {
                    ReportEntry entry = (ReportEntry) exportFiles
                            .elementAt(i);
                    // Entries with the "export" format and entries not marked attached are never
                    // attached.
                    if ("export".equalsIgnoreCase(entry.getFormat())) {
                        continue;
                    }
                    if (!entry.attached) {
                        continue;

                    }
                    // The key types in fileMap depend on inMemory. They are name to bytes in
                    // memory, and File to name on disk. Both loops below rely on this.
                    if (inMemory) {
                        fileMap.put(entry.exportName, byteArrays
                                .get(entry.exportName));

                        // The pending extra attachments are merged in with the first ".html"
                        // entry, then the table is cleared and dropped.
                        if (entry.exportName.endsWith(".html")) {
                            Enumeration keys = attachments.keys();
                            while (keys.hasMoreElements()) {
                                String key = (String) keys.nextElement();
                                fileMap.put(key, attachments.get(key));
                            }

                            attachments.clear();
                            attachments = null;
                        }
                    } else {
                        File[] exportedFileArr = entry.outputFile.listFiles();
                        for (int i2 = 0; i2 < exportedFileArr.length; i2++) {
                            fileMap.put(exportedFileArr[i2], exportedFileArr[i2]
                                    .getName());
                        }
                    }
                }

                if (fileMap.size() > 0) {
                    // Attachments are bundled into one zip only when the task is enabled and its
                    // group is non-empty. Date tokens in the group become the zip name; for
                    // example, "report" becomes "report.zip".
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
                            // Date tokens in the task name are expanded into the zip password. An
                            // empty result writes an unprotected zip.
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
                                        // Each file is copied in 4 KB chunks until read returns no
                                        // more bytes.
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
                            // Any failure while zipping is rethrown as MessagingException, so the
                            // outer handler reports it as an attachment failure.
                            throw new MessagingException(ex.getMessage());
                        } finally {
                            // The zip stream must be closed before bos is read so the archive is
                            // complete. Errors on close are ignored.
                            if (null != zos) {
                                try {
                                    zos.close();
                                } catch (Exception ex) {

                                }
                            }
                        }

                        ByteArrayInputStream is = new ByteArrayInputStream(bos
                                .toByteArray());
                        // The stream is new, so reset leaves it at position 0 and the whole
                        // archive is attached.
                        is.reset();
                        sender.attachStream(is, zipFileName);

                    } else {
                        // Without zipping, each file is attached separately under its own name.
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

        // Sending runs last, after From, recipients, subject, body and attachments are all set.
        try {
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
        final TaskDefinition task = (TaskDefinition) this.task;
        int exportCount = 0;
        boolean osname = System.getProperty("os.name").startsWith("Windows")
                || System.getProperty("os.name").startsWith("windows") ? true : false;
        String rootpath = PropertiesManager.getRepositoryRootDir();
        String[] formats = task.getParameters();
        String[] userArgs = task.computeBaseDate();
        exportFiles = task.applyTimeOfDay();
        ReportEntry entry = null;
        OutputBuffer printInfo = task.getPrintOption();

        // A format already in exportFiles is reused, marked attached and unselected. A new format
        // gets a unique prefix, for example "<unique>sales.pdf", and is marked selected.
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
        // Every requested format must match an entry, or the run stops with OZCPException. The
        // output path is the repository root plus either the argument itself or the entry's own
        // directory.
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
            // Extension rules: "han97" gets ".hml" and "hml" gets ".hwp", both checked
            // case-sensitively. "hdm" keeps .xlsx, .csv, .txt, .xls or .xla in any case, and
            // otherwise gets ".csv". Any other format gets "." plus its format, for example "a"
            // becomes "a.pdf".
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

        filterExportFormats();

        // With no exports and no print options, there is nothing to run.
        if (exportFiles.size() <= 0 && printInfo == null) {
            return;
        }

        createTempDirectory(this.task.getTaskFileName());

        Parameter[] params = task.getInputs();
        String reportName = task.getTaskName2();
        // Strips the report extension, for example "sales.ozr" becomes "sales".
        if (reportName.endsWith(".ozr")) {
            reportName = reportName.substring(0, reportName.length() - 4);
        }

        String viewerType = PropertiesManager.getViewerType();
        // Viewer type NONE exports in-process and returns before any param file is written or any
        // retry loop runs.
        if (viewerType.equalsIgnoreCase("NONE")) {
            if (PropertiesManager.getLeaveDMWhenExport()) {
                exportDataModel(reportName, params);
            }
            exportOzd(task, exportFiles, params);
            return;
        }

        // The param file is one string of "key = value" items, each ended by "^OZSEP^". Multi-line
        // sources go through joinTokens with "\n" and "^OZSEP^".
        StringBuffer messageBuffer = new StringBuffer();
        messageBuffer.append(joinTokens(this.task.getServerName(), "\n",
                "^OZSEP^"));
        messageBuffer.append("reportName = ");
        // The category always ends in exactly one added "/" before the report name.
        if (task.getCategory().endsWith("/")) {
            messageBuffer.append(task.getCategory());
        } else {
            messageBuffer.append(task.getCategory());
            messageBuffer.append("/");
        }
        messageBuffer.append(task.getTaskName2());
        messageBuffer.append("^OZSEP^");

        if (debugMode) {
            messageBuffer.append("applet.mode = preview");
            messageBuffer.append("^OZSEP^");
        } else {
            // The mode comes from whether any exports exist and whether print options exist. If
            // neither exists, no mode line is written.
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
        // If no processor id is configured, the task file name is used.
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

        String exportFormat = "export.format =";
        StringBuffer logger = new StringBuffer();
        // Only non-"export" entries add a format, path and filename, and they are counted. Every
        // entry's own content rules are appended.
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
        // The trailing "/" is trimmed and a newline added before joining. For example,
        // "export.format =pdf/xls/" becomes "export.format =pdf/xls\n".
        if (exportFormat.endsWith("/")) {
            exportFormat = exportFormat.substring(0,
                    exportFormat.length() - 1);
        }
        if (!exportFormat.endsWith("\n")) {
            exportFormat = exportFormat + "\n";
        }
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
        // The full param text is kept in lastDetail before the file write is attempted.
        lastDetail = detail;

        try {
            // The file is written as UTF-8 with a leading U+FEFF byte-order mark.
            writer = new OutputStreamWriter(new FileOutputStream(paramFilePath), "UTF-8");
            writer.write(0xfeff);
            writer.write(detail);
            writer.flush();
        } catch (java.lang.Exception ex) {
            log.error(ex.getMessage());
            throw new OZCPException("Param file write error : " + ex.getMessage());
        } finally {
            // Any exception from close is ignored, including when the writer was never opened.
            try {
                writer.close();
            } catch (java.lang.Exception igone) {
            }
        }

        // The key has the form taskFile/category/reportName.
        key = this.task.getTaskFileName() + "/" + this.task.getCategory() + "/" + this.task.getTaskName2();
        isDefaultSetting(paramFilePath);

        int retryInterval = this.task.getRetryInterval();
        // getRetryInterval is used as the number of attempts. The loop returns as soon as every
        // expected output file exists. A timeout re-runs without checking files.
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

    /**
     * True only when every non-"export" entry has its file in outputFile under exportName. An
     * empty list gives true.
     */
    private boolean allFilesExist() {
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
     * Same preparation as runExport, using ParameterSet. It always appends "." plus the format,
     * and only acts when the viewer type is NONE.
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

        // Unlike runExport, print options alone do not keep this run going.
        if (exportFiles.size() <= 0) {
            return;
        }
        createTempDirectory(this.task.getTaskFileName());
        Parameter[] formArgs = task.getInputs();
        String reportName = task.getTaskName2();
        if (reportName.endsWith(".ozr")) {
            reportName = reportName.substring(0, reportName.length() - 4);
        }

        String viewerType = PropertiesManager.getViewerType();
        if (viewerType.equalsIgnoreCase("NONE")) {
            exportChainedOzd(task, exportFiles, formArgs);
            return;
        }
    }

    /**
     * The name is taken up to the last dot of the task file, in the temp repository with "/"
     * separators. For example, "daily.task" gives "<tmp>/daily.param". A name with no dot makes
     * substring throw.
     */
    private final String paramFilePath(String taskFileName) {
        StringBuffer filePath = new StringBuffer();
        filePath.append(PropertiesManager.getTempRepositoryDir().replace('\\',
                '/'));
        filePath.append("/"
                + taskFileName.substring(0, taskFileName.lastIndexOf("."))
                + ".param");
        return filePath.toString();
    }

    /**
     * Same base as paramFilePath, with the suffix "_v_root". For example, "daily.task" gives
     * "<tmp>/daily_v_root".
     */
    private final String viewerRootPath(String taskFileName) {
        StringBuffer filePath = new StringBuffer();
        filePath.append(PropertiesManager.getTempRepositoryDir().replace('\\',
                '/'));
        filePath.append("/"
                + taskFileName.substring(0, taskFileName.lastIndexOf("."))
                + "_v_root");
        return filePath.toString();
    }

    /**
     * Removes the viewer root directory for the task, if it exists.
     */
    private void cleanTempFiles(String taskFileName) {
        final File tmpDir = new File(viewerRootPath(taskFileName));
        if (tmpDir.exists()) {
            deleteDirectory(tmpDir);
        }
    }


}
