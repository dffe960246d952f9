package oz.scheduler.result;

import com.ralreto.log4oz.ICategory;
import com.ralreto.log4oz.IDailyRollingFileAppender;
import com.ralreto.log4oz.IRollingFileAppender;
import com.ralreto.log4oz.OZAppenderSuper;
import com.ralreto.log4oz.OZCategory;
import com.ralreto.log4oz.OZLog;
import com.ralreto.util.OZStreamUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkSchedulerAPI;
import oz.framework.log.OZLogManager;
import oz.scheduler.ServerInfo;
import oz.scheduler.ThrottleGate;
import oz.scheduler.main.ExtensionFilter;
import oz.scheduler.main.LogConfigurator2;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.task.ReportEntry;
import oz.scheduler.task.TaskDefinition;
import oz.scheduler.task.TaskInfo;
import oz.scheduler.ude.OZSchedulerUDEException;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteEx;
import oz.scheduler.ude.OZSchedulerUserDefinedPostTaskExecuteOZLog;
import oz.scheduler.ude.OZUDEPostTarget;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.util.AppenderLoader;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSCHEDULERVER;

public class FormResultSaveThread extends Thread implements OZUDEPostTarget, OZEndTarget, OZExecuteTarget {

    static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".FormResultSaveThread");
    private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");

    private static Vector taskInfoVectors;
    
    TaskInfo taskInfo;
    private Vector reportEntries = null, exportedFiles = null;
    private FailureReport failureReport;
    private boolean inMemory = false;

    String key = "";

    /**
     * Configures a result logger for each server directory only once. loggerDirs remembers the
     * directories already set up, so later calls just reuse the logger and do not add a second
     * appender. The returned logger is also stored in the shared static debugLog.
     */
    final private OZLog getResultLogger() throws IOException {
        String dirName = taskInfo.getServerInfo().getDirName();
        if( loggerDirs.get(dirName)!=null)
            return (OZLog)(debugLog = OZLogManager.getLogger(dirName));

        debugLog = OZLogManager.getLogger(dirName);
        debugLog.setPriority("INFO");

        String logFileName = PropertiesManager.getTaskInfoDir() + '/'+ dirName +'/'+"result.log";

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
        appender.activateOptions();

        ((ICategory)debugLog).addAppender(appender);
        // 부모 카테고리로 올라가는 기능을 끈다.
        try {
            // Switching additivity off through reflection keeps result lines out of the parent
            // loggers. If the category class has no such method, the failure is ignored.
            Method method = debugLog.getClass().getMethod("setAdditivity",boolean.class);
            if( method != null) {
                method.invoke(debugLog,Boolean.FALSE);
            }
        } catch(Throwable ex) {}
        // Registered only after the appender is attached. A failure above therefore leaves the
        // directory unregistered, and the next call configures it again.
        loggerDirs.put(dirName, dirName);

        return debugLog;
    }

    static OZLog debugLog = null;
    // directories whose result logger has already been configured
    static Hashtable loggerDirs = new Hashtable();

    /**
     * Any type other than the default rolling type gets a daily rolling appender.
     */
    private OZAppenderSuper createAppender(String type){
        if( type.equalsIgnoreCase(PropertiesManager.getDefaultRollingType()))
            return createRollingAppender();
        else
            return createDailyRollingAppender();
    }

    private OZAppenderSuper createRollingAppender(){
        try {
            // The candidates are tried in the order given. Any failure is turned into
            // IllegalArgumentException.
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

        // The lock on the shared task vector list keeps other threads from changing it during the
        // lookup and removal.
        synchronized(taskInfoVectors) {
            if( !taskInfo.deleteTaskFile()){
                log.error("[fileName : "+taskInfo.getTaskFullFileName()+"] Can't delete a task-info file.");
            }

            // The task is taken out of its server's vector only when no positive taskwait_timeout
            // is set, or when the type is not 0. Otherwise it stays in the vector and only its
            // file is deleted.
            if(StringUtil2.parseIntOrDefault(taskInfo.getUdeProperties().getProperty("taskwait_timeout"),0) <= 0
                        || taskInfo.getType() != 0 ) {
                Vector vec;
                vec = null;
                ServerInfo server = taskInfo.getServerInfo();
                // Each inner vector holds its ServerInfo at index 0. If no server matches, vec
                // ends up as the last vector scanned. If the list is empty, vec stays null and the
                // removal below throws.
                for(int idx = 0; idx < taskInfoVectors.size(); idx++){
                    vec = (Vector) taskInfoVectors.elementAt(idx);
                    if(server.equals(vec.elementAt(0))){
                        break;
                    }
                }

                if(!vec.removeElement(taskInfo)){
                    log.error("[Task : "+taskInfo.getTaskFileName()+"] Can't find config object in taskInfoVector object.");
                }
            }
            log.info("%% Because Task ["+taskInfo.getTaskFileName()+"] has no more scheduled running time, task is deleted. %%");
        }
    }

    /**
     * Gives every non-"export" entry its own temp directory named outputType_taskId. An "export"
     * entry keeps any outputFile it already has.
     */
    private void createTempDirectory(String taskId) {
        File tempDir = null;

        String dirName = null;
        for (int idx=0; idx<reportEntries.size(); idx++) {
            ReportEntry entry =  ((ReportEntry)reportEntries.elementAt(idx));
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
        File tempDir = null;

        for (int idx=0; idx<reportEntries.size(); idx++) {
            ReportEntry entry =  ((ReportEntry)reportEntries.elementAt(idx));
            if (entry.outputFile != null && entry.outputFile.exists()) {
               deleteDirectory(entry.outputFile) ;
            }
        }
    }

    /**
     * Deletes children depth-first, because File.delete only removes empty directories. listFiles
     * returns null for a directory that cannot be read, and that makes the loop throw.
     */
    private void deleteDirectory(File directory) {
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

    /**
     * Unlike deleteDirectory, this clears files but keeps the directory tree in place.
     */
    private void deleteFilesRecursively(File location) {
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
     * Every file that arrives is recorded in exportedFiles, which getExportedFileName reports.
     */
    private void moveResultFiles() {
        File targetFile = null;

        for (int idx=0; idx<reportEntries.size(); idx++)
        {
            ReportEntry entry =  ((ReportEntry)reportEntries.elementAt(idx));

            if (!entry.selected && entry.file!=null) {
                File dir = new File(entry.outputFile, entry.exportName);

                if (dir.getParentFile() != null) {
                    File[] files = dir.getParentFile().listFiles();
                    File file = null;
                    boolean deleted = true;

                    if (files != null) {
                        for (int i=0; i < files.length; i++) {

                            file = new File( entry.file,files[i].getName());

                            // With unique file names on, an existing file is kept and the new one
                            // gets a numbered name. HTML files are always replaced in place,
                            // because their companion files keep fixed names.
                            if (PropertiesManager.getUniqueFileName() && !files[i].getName().toLowerCase().endsWith(".html")) {
                                move2UniqueFileName(file, files[i]);
                            } else {
                                if (file.exists()) {
                                    if (!file.delete())
                                        deleted = false;
                                }

                                // When the rename fails, for example across file systems, the file
                                // is copied instead, so the source may remain in the temp
                                // directory.
                                boolean result = files[i].renameTo(file);
                                if (!result) {
                                    //force move case
                                    result = oz.util.StreamUtil.copyFile(files[i],file);
                                }

                                if (!result)
                                    log.warn("Does not file rename.");

                                // A replacement counts as done only if the old target was removed
                                // and the move succeeded. Once one delete fails, "deleted" stays
                                // false for the rest of this entry's files.
                                if (result && deleted) {
                                    log.info(file.getName() + " is replaced to Scheduler Repository");

                                    if( exportedFiles == null) exportedFiles = new Vector();
                                    exportedFiles.addElement(file.getAbsolutePath());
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

    /**
     * The names read inverted: oldFile is the destination in the repository and newFile is the
     * produced file being moved. A name without a dot gets an empty extension, so "a" becomes
     * "a(1)".
     */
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

        // The plain name is tried first. A failed or skipped attempt falls through to the numbered
        // names below.
        if(!oldFile.exists()) {
            isSuccess = tryMoveFile(oldFile, newFile);
        }

        // Tries numbered names until one move succeeds. For "a.pdf" the candidates are "a(1).pdf",
        // "a(2).pdf" and so on. The counter only goes up when a candidate already exists, so a
        // move that fails on a free name retries the same name.
        while(!isSuccess) {
            fileName = mainFileName + "("+fileCount+")" + extension;
            oldFile = new File(oldFile.getParent(), fileName);
            if( oldFile.exists()) {
                fileCount += 1;
                continue;
            }
            isSuccess = tryMoveFile(oldFile, newFile);
        }
    }

    /**
     * Reserves the target name with createNewFile before moving, so a name taken by another writer
     * is never overwritten. Returns false only when the name was already taken or the move failed,
     * and the caller then tries the next numbered name. An exception returns true, which ends the
     * caller's retry loop without a move.
     */
    private boolean tryMoveFile(File oldFile, File newFile) {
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

                    if( exportedFiles == null) exportedFiles = new Vector();
                    exportedFiles.addElement(oldFile.getAbsolutePath());
                }
                else {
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
        TaskDefinition task=(TaskDefinition)taskInfo;
        OZFrameworkSchedulerAPI api = taskInfo.createSchedulerApi(false);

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

        // Memory status is logged to the monitor log only for task type 3, and only when
        // pointFlags is 2, 3, 6 or 7.
        if(3 == taskType) {
            ThrottleGate tp = ServerContext.throttleGate;
            if(LogConfigurator2.pointFlags == 2 || LogConfigurator2.pointFlags == 3 || LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7)
                monitorLog.info( buildMemoryStatus(key,"EXE",getConcurrentCount(),getWaitQueueCount()));
        }

        // Mode and detail are set before the tracer is registered, so the UDL callbacks read the
        // values of this run.
        executionMode = "EXE";
        lastDetail = msg;
        PropertiesManager.setTraceUDL(this);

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

    /**
     * Applies only when the viewer type is NONE, and then only OZD output is allowed. The first
     * other format is removed and the whole task fails with an exception. The branches for the
     * other viewer codes have no effect.
     */
    private void filterExportFormats() throws Exception{

        if (!isViewerNone()) {
            return;
        }

        int size = reportEntries.size();
        String fmt = null;
        boolean remove = false;
        int formatIndex = 0;
        int viewerType = getViewerTypeCode();

        for (Iterator iter=reportEntries.iterator(); iter.hasNext(); ) {
            remove = false;
            formatIndex = 0;

            fmt = ((ReportEntry)iter.next()).getFormat();

            switch(viewerType) {
                case 1:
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

        // The division is done in long arithmetic before the float conversion, so the megabyte
        // figures are whole numbers. For example, 1,572,864 bytes becomes 1.0, not 1.5.
        float totalMbyte = total / 1024L / 1024L;
        float diffMbyte = (total - free) / 1024L / 1024L;

        buf.append(execType); buf.append("\t | ");
        buf.append(diffMbyte); buf.append("MB\t | ");
        buf.append(totalMbyte); buf.append("MB\t | ");
        buf.append(concurrentCount); buf.append("\t | ");//current execution count
        buf.append(waitCount); buf.append("\t | ");//wait count
        buf.append(taskKey); buf.append("\t");

        return buf.toString();
    }

    private Hashtable byteArrays = null;
    private Hashtable attachments = null;

    /**
     * A direct extension match in the output directory counts. Otherwise subdirectories are
     * searched by the file name ending.
     */
    private boolean hasExportFiles(ReportEntry entry) {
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
        boolean f = false;

        // Needs a dot in fileName, because lastIndexOf returns -1 without one and substring then
        // throws. A match at index 0 of the key does not count, since the test is "> 0".
        String fileName = entry.fileName.substring(0, entry.fileName.lastIndexOf("."));

        for (java.util.Enumeration keys = byteArrays.keys(); keys.hasMoreElements();) {
            String kvalue = (String) keys.nextElement();

            // Keeps the part from the last separator onward, so the separator itself stays at
            // index 0 and the name can only match after it.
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
        // Directories and file names are paired by position. A file list shorter than the
        // directory list throws.
        String[] dir = StringUtil2.tokenize(taskInfo.getDirectories(),";");
        String[] files = StringUtil2.tokenize(taskInfo.getFileNames(),";");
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
        return taskInfo.getTypeName();
    }

    private String lastDetail = "";

    public String getViewerParamString() {
        return lastDetail;
    }

    public int getConcurrentCount() {
        ThrottleGate tp = ServerContext.throttleGate;
        return tp.inUse();
    }

    public long getFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.freeMemory();
    }

    private String executionMode = "";

    public String getMarkType() {
        return this.executionMode;
    }

    public long getServiceTime() {
        return System.currentTimeMillis();
    }

    public String getTaskID() {
        return taskInfo.getTaskFileName();
    }

    public long getTotalMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory();
    }

    // 전체 Queue에 머물러 있는 갯수를 반환함.
    public int getWaitQueueCount() {
        // Counts both the tasks still in the scheduler queue and those waiting at the throttle
        // gate.
        return OZScheduler.queue.taskCount()+ServerContext.throttleGate.queueLength();
    }

    private String errorMsg = "";

    public String getErrorMsg(){
        return errorMsg;
    }

    private long elapsedMillis = 0;

    public long getExecuteTime(){
        return elapsedMillis;
    }

    public String[] getExportedFileName() {
        if (exportedFiles == null || exportedFiles.size() <= 0) return null;

        int size = exportedFiles.size();
        String[] value = new String[size];
        for(int idx = 0 ; idx < size ; idx++ ){
          value[idx]=exportedFiles.elementAt(idx).toString();
        }
        return value;
    }

    public String isSuccessfulString(){
        return failureReport.describeFailure();
    }

    public String[] getExportFolder() {
        if(reportEntries !=null){
            Vector tmpVector = new Vector();

            for (int idx=0; idx<reportEntries.size(); idx++) {
                ReportEntry entry =  ((ReportEntry)reportEntries.elementAt(idx));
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

    private int pageCount = 0;
    private String prefix = "";
    private String label = "";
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
        return "";
    }
    /**
     * In memory, the collected table is returned as it is. Otherwise the files are read from disk
     * on every call.
     */
    public Hashtable getByteArray() {
        if( inMemory) return byteArrays;
        else return readExportBytes();
    }

    public Hashtable readExportBytes() {
        Hashtable ht = new Hashtable();

        for (int idx=0; idx < reportEntries.size(); idx++) {
            ReportEntry entry =  ((ReportEntry)reportEntries.elementAt(idx));
            // Files that are missing are skipped silently, and a read error on one file is not
            // caught here. The key is exportName, so two entries with the same name keep only the
            // last one read.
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

    /**
     * Stores the failure text under errorMsgForMail before calling the post-task hook. The Ex
     * variant gets the underlying category, and any other UDE instance is cast to the OZLog
     * variant.
     */
    private void notifyPostTaskFailure(Throwable e){
        if(taskInfo.getUdeInstance() != null ) {
            try{
                if( taskInfo.getUdeInstance() instanceof OZSchedulerUserDefinedPostTaskExecuteEx) {
                    taskInfo.getExtraProperties().put("errorMsgForMail", this.failureReport.buildReport(taskInfo, e.getMessage()));
                    ((OZSchedulerUserDefinedPostTaskExecuteEx)taskInfo.getUdeInstance()).postTaskExecuteFail(taskInfo.getUdeProperties(),taskInfo.getExtraProperties(), this, ((OZCategory)log).getCategory());
                }else {
                    taskInfo.getExtraProperties().put("errorMsgForMail", this.failureReport.buildReport(taskInfo, e.getMessage()));
                    ((OZSchedulerUserDefinedPostTaskExecuteOZLog)taskInfo.getUdeInstance()).postTaskExecuteFail(taskInfo.getUdeProperties(),taskInfo.getExtraProperties(), this, log);
                }
            }catch(OZSchedulerUDEException ue){
                log.error(ue.getMessage(), ue);
            }
        }

    }

    //OZEndTarget
    public SortProperties getExportMap() {
        return taskInfo.getExtraProperties();
    }
}
