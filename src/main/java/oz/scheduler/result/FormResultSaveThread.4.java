package oz.scheduler.result;

import com.ralreto.log4oz.OZLog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZDMaker;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ThrottleGate;
import oz.scheduler.main.LogConfigurator2;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.ExternalCommand;
import oz.scheduler.task.ExternalProgramTask;
import oz.scheduler.task.ReportConfig;
import oz.scheduler.task.ReportConfig2;
import oz.scheduler.task.ReportEntry;
import oz.scheduler.task.TaskInfo;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSCHEDULERVER;

/**
 * Worker thread that runs one scheduled task's viewer export or print and saves the results. Each
 * run writes a UTF-8 parameter file, starts the viewer, then re-runs it until the expected outputs
 * appear or the retry count is used up.
 */
public class FormResultSaveThread extends Thread implements OZUDEPostTarget, OZEndTarget, OZExecuteTarget {
    static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".FormResultSaveThread");
    private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");
    private static Vector pending;
    TaskInfo task;
    private String exportName;
    private Vector exportFiles = null;
    private StringBuffer output = new StringBuffer();
    private boolean timedOut = false;
    private boolean inMemory = false;
    String key = "";
    private Hashtable paramTable = null;
    private Hashtable resultTable = null;
    private String lastDetail = "";
    private String executionMode = "";
    private long elapsedMillis = 0L;

    /**
     * Export through the viewer for a ReportConfig2 task. The steps run in a fixed order: resolve
     * output directories, merge report parameters into the export list, fix file extensions, then
     * write the parameter file and run with retries.
     */
    private void runViewerExport() throws IOException, OZCPException, Exception {
        ReportConfig2 config = (ReportConfig2)this.task;

        String repoDir = PropertiesManager.getRepositoryRootDir();
        String[] paramNames = config.getParameters();
        this.exportFiles = config.getEntries();

        // Entries whose format is "export" get no output directory, and every later step in this
        // method skips them too.
        for(int i = 0; i < this.exportFiles.size(); ++i) {
            ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
            if (!"export".equalsIgnoreCase(entry.getFormat())) {
                StringBuffer outPath = new StringBuffer(repoDir + File.separator);
                // With no directory set, the output goes under the repository root in a folder
                // named after the format. For example, a pdf entry goes to <root>/pdf.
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
            // Drops everything up to the first dot. For example, "child1.pdf" becomes "pdf". A
            // name with no dot stays whole, because indexOf returns -1 and -1 + 1 = 0.
            if (paramNames[i].startsWith("child")) {
                paramName = paramName.substring(paramName.indexOf(".") + 1);
            }

            entry.setTypes(paramName, paramNames[i]);
            // A parameter equal to an existing entry only marks that entry attached and
            // unselected. Any other parameter is appended as a new attached, selected entry with a
            // generated unique file name.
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

        // Derives exportName from fileName and adds the format's extension when it is missing. For
        // example, hdm turns "sales" into "sales.csv" but keeps "sales.xlsx". Only the hdm check
        // ignores case.
        for(int i = 0; i < this.exportFiles.size(); ++i) {
            ReportEntry entry = (ReportEntry)this.exportFiles.elementAt(i);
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
                // A jpg entry may keep a .bmp name. Anything else gets ".jpg" appended.
                if (!entry.exportName.endsWith(".jpg") && !entry.exportName.endsWith(".bmp")) {
                    entry.exportName = entry.exportName + ".jpg";
                }
            } else if (!entry.exportName.endsWith("." + entry.getFormat())) {
                entry.exportName = entry.exportName + "." + entry.getFormat();
            }
        }

        // Nothing is written and the viewer never runs when the export list is empty.
        if (this.exportFiles.size() > 0) {
            this.createTempDirectory(this.task.getTaskFileName());
            StringBuffer params = new StringBuffer();
            Vector childNames = config.getChildNames();
            Hashtable propsSet = config.getProperties();
            Parameter[] parameters = config.applyTimeOfDay();

            for(int i = 0; i < childNames.size(); ++i) {
                String childName = (String)childNames.elementAt(i);
                SortProperties props = (SortProperties)propsSet.get(childName);
                if (props != null) {
                    String defaults = ReportConfig2.buildExportDefaults(childName);
                    // Each child's defaults come first, with newlines turned into the ^OZSEP^
                    // separator. Its own properties follow.
                    params.append(this.joinTokens(defaults, "\n", "^OZSEP^"));
                    SortProperties normalized = this.normalizeFetchProperties(props);
                    config.runExternalProgram(childName);
                    Enumeration names = normalized.propertyNames().elements();

                    while(names.hasMoreElements()) {
                        String propName = (String)names.nextElement();
                        // A non-empty child name prefixes every key, for example
                        // "child1.export.format". The root set uses the empty name and is written
                        // unprefixed.
                        if (!childName.equals("")) {
                            params.append(childName + ".");
                        }

                        // Format keys are expanded by buildChildList. All other keys are resolved
                        // first, and the resolved value is also copied into the report parameters.
                        if (propName.endsWith("export.format")) {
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
                                // Matches by prefix, and the first matching parameter wins. Only
                                // the text after the first '=' is copied. For example,
                                // "child1.year=2020" sets the value "2020". When '=' is missing or
                                // comes first, the parameter is left unchanged.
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
                // Only file-producing entries get a path and filename pair, keyed by their trimmed
                // output type.
                if (!"export".equalsIgnoreCase(entry.getFormat())) {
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

            // These fixed keys are appended after all child and output keys on every export run.
            params.append("repository_agent.try_license_count_check=true");
            params.append("^OZSEP^");
            params.append("information.debug = true");
            params.append("^OZSEP^");
            String processorId = config.getExtraProperties().getProperty("global.processorid", "");
            // When no processor id is configured, the task file name stands in, so each run still
            // carries an id.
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
            // Kept in lastDetail so the exact parameters sent to the viewer can be reported later.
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
                    // If opening the file failed, writer is still null here. The resulting
                    // exception is swallowed so that the OZCPException above still propagates.
                    writer.close();
                } catch (Exception e) {
                }

            }

            // The key has the form "taskFile/folder/report" and identifies this run.
            this.key = this.task.getTaskFileName() + "/" + this.task.getFolder() + "/" + this.task.getReportName();
            // This is the first viewer run. The loop below only handles retries.
            this.isDefaultSetting(paramFilePath);
            // The retry interval is used as a retry count. With zero or less, only the first run
            // happens.
            int maxRetries = this.task.getRetryInterval();
            int exportRetryCount = 0;

            // Each pass either re-runs after a timeout, or returns once all outputs exist and
            // re-runs otherwise. When retries run out, the method returns without an exception.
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

    /**
     * An entry counts as ready when its file exists or hasExportFiles reports files. A missing
     * entry is also tolerated if the output has no "oz app error" and its note is flagged "true"
     * in saveOneFileByChild.
     */
    private boolean allOutputsReady(ReportConfig2 config) {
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

    /**
     * Export through AViewer for a ReportConfig task. Arguments are passed as numbered ozadoc.args
     * entries.
     */
    private void runAViewerExport() throws IOException, OZCPException, Exception {
        ReportConfig config = (ReportConfig)this.task;

        String repoDir = PropertiesManager.getRepositoryRootDir();
        config.getParameters();
        this.exportFiles = config.applyTimeOfDay();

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
            // The format extension is appended only when the name does not already match it.
            if (!entry.matchesExtension()) {
                entry.exportName = entry.exportName + "." + entry.getFormat();
            }
        }

        if (this.exportFiles.size() > 0) {
            this.createTempDirectory(this.task.getTaskFileName());
            StringBuffer params = new StringBuffer();
            Vector childNames = config.computeBaseDate();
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

            // Each export argument takes one slot and each file takes two, for its name and path.
            // For example, 3 arguments and 2 files give pcount=7, with args1 to args7.
            params.append("ozadoc.pcount=" + (config.getExportArgs().size() + this.exportFiles.size() * 2));
            params.append("^OZSEP^");
            Enumeration names = config.getExportArgs().keys();

            // the argument number keeps counting through the save name and path arguments below
            int p;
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
                // p continues from the argument loop, so the numbering stays contiguous with
                // pcount.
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
            // This is the first AViewer run. A timeout or a missing file triggers another run in
            // the loop below.
            this.runViewer(paramFileName, "AViewer");
            int maxRetries = this.task.getRetryInterval();

            for(int retry = 0; retry < maxRetries; ++retry) {
                if (this.timedOut) {
                    log.debug("AViewer export time out. Retry count " + (retry + 1));
                    this.runViewer(paramFileName, "AViewer");
                } else {
                    if (this.allFilesExist2()) {
                        return;
                    }

                    log.debug("AViewer export error. Retry count " + (retry + 1));
                    this.runViewer(paramFileName, "AViewer");
                }
            }

        }
    }

    /**
     * True only when every entry's file exists or hasExportFiles reports files. There is no
     * "export" exemption here.
     */
    private boolean allFilesExist2() {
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

    /**
     * Runs an OZU export through a data maker and streams the returned data into a single file.
     */
    private void runOzuExport() throws IOException, OZCPException, SchedulerException {
        ExternalProgramTask config = (ExternalProgramTask)this.task;

        String repoDir = PropertiesManager.getRepositoryRootDir();
        String[] paramNames = config.getParameters();
        Vector scriptVec = config.computeBaseDate();
        ExternalCommand[] cmdList = new ExternalCommand[scriptVec.size()];
        scriptVec.copyInto(cmdList);
        this.exportFiles = config.applyTimeOfDay();
        // Exactly one export entry is required, so the size check further down always passes.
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
            // A single "ozu" parameter marks the entry attached and unselected.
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

                // Removes the trailing comma, so "a,b," becomes "a,b". This needs at least one
                // command, or substring is called with -1.
                String odiNamesParam = odinamestr.toString().substring(0, odinamestr.toString().length() - 1);
                dMaker.addApplicationParameter("odi.odinames", odiNamesParam);
                paramBuffer.append("odi.odinames=" + odiNamesParam + "\n");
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
                        // Resolves each argument as "name=value" and keeps only the text after the
                        // first '='. The result goes both to the data maker and into the trace
                        // text.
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
                // Unlike the viewer paths, there is no '/' between the task file name and the
                // folder. The key is then normalized.
                this.key = config.getTaskFileName() + config.getFolder() + "/" + config.getReportName();
                this.key = PathNormalizer.normalize(this.key);
                ThrottleGate gate = ServerContext.throttleGate;
                // The monitor log entry is written only for these four flag values.
                if (LogConfigurator2.pointFlags == 2 || LogConfigurator2.pointFlags == 3 || LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7) {
                    monitorLog.info(this.buildMemoryStatus(this.key, "EXE", this.getConcurrentCount(), this.getWaitQueueCount()));
                }

                this.executionMode = "EXE";
                this.lastDetail = paramBuffer.toString();
                // This object is registered for tracing before getOZU runs, so it is in place for
                // the call.
                PropertiesManager.setTraceUDL(this);
                InputStream is = dMaker.getOZU(config.getReportName(), config.getFolder(), urls);
                String filePath = entry.outputFile.getAbsolutePath() + "/" + entry.exportName;
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(filePath);
                    byte[] data = new byte[2048];

                    int len;
                    // Copies in 2048-byte chunks until read returns -1.
                    while((len = is.read(data)) >= 0) {
                        fos.write(data, 0, len);
                    }

                    fos.flush();
                } catch (Exception e) {
                    // A write failure is only logged. The method still returns normally.
                    log.error(e);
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

    /**
     * Prints through the viewer and returns whether the last run succeeded. The parameters are
     * built the same way as for export, but with print defaults and no output keys.
     */
    private boolean runViewerPrint() throws OZCPException, SchedulerException {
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
        // The first run's result seeds success. Retries overwrite it.
        boolean success = this.isDefaultSetting(paramFileName);
        int maxRetries = config.getRetryInterval();

        for(int p = 0; p < maxRetries; ++p) {
            if (this.timedOut) {
                log.debug("Viewer print time out. Retry count " + (p + 1));
                success = this.isDefaultSetting(paramFileName);
            } else {
                // Returns as soon as a run succeeds with no "oz app error" in the output.
                // Otherwise the viewer runs again, up to the retry count.
                if (this.checkPrintResult(success)) {
                    return success;
                }
                log.debug("Viewer print failed. Retry count " + (p + 1));
                success = this.isDefaultSetting(paramFileName);
            }
        }

        return success;
    }

    /**
     * Any "oz app error" in the captured output forces failure even if the run reported success.
     * The log message distinguishes partial failure from full failure.
     */
    private boolean checkPrintResult(boolean currentSuccess) {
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
}
