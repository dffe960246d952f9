/*
 * Writes a per-request transaction monitor log and serves its files back to callers. The
 * constructor reads a properties file and builds a logger with either built-in rolling output or
 * appenders obtained through AppenderLoader. It then publishes itself as the static instance
 * returned by getInstance. Around each request, logStart and logEnd update an active-request
 * count, write tab-separated start and end lines, forward both events to the user-defined log
 * manager, and may mail the log lines written during the request. Other methods list, gzip,
 * incrementally read or download the monitor files, and read, rewrite and reload the configuration
 * file.
 */
package oz.framework.context;

import com.ralreto.log4oz.ICategory;
import com.ralreto.log4oz.IDailyRollingFileAppender;
import com.ralreto.log4oz.IRollingFileAppender;
import com.ralreto.log4oz.OZAppenderSuper;
import com.ralreto.log4oz.OZLog;
import com.ralreto.log4oz.ExecutionState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import oz.Helper;
import oz.framework.cp.SocketUtil;
import oz.framework.log.AgentBase;
import oz.framework.log.AgentFactory;
import oz.framework.log.LogRecord;
import oz.framework.log.MailSendTask;
import oz.framework.log.OZLogManager;
import oz.framework.udl.UserDefinedLogManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.server.ServerException;
import oz.udl.OZMonitorLogTargetImpl;
import oz.util.AppenderLoader;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

public class MonitorLogManager
{
  /**
   * Shared diagnostic logger for this class's own messages; the monitor lines themselves go to
   * cat_monitor.
   */
  protected static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server.monitor");

  /**
   * Path of the properties file; loadProperties and readConfigFile read it and writeConfigFile
   * overwrites it.
   */
  String configFile;

  /**
   * Set at the end of the constructor and cleared by destroy; getInstance hands it out.
   */
  private static MonitorLogManager instance = null;

  /**
   * Guards only activeCount; the date formatter uses its own lock.
   */
  private final Object lock = new Object();
  /**
   * Logger that receives the monitor lines; it is replaced on each loadConfiguration that gets
   * past the MONITOR.Active=false early return, and stays null if the first load returns early.
   */
  protected OZLog cat_monitor;

  /**
   * Requests between logStart and logEnd, changed and read only while holding lock.
   */
  int activeCount = 0;

  boolean monitorActive = false;

  /**
   * Monitor file path resolved by the last loadConfiguration that did not return early; empty
   * until then, and read by the listing and download methods.
   */
  protected String mntrFileName = "";

  /**
   * SimpleDateFormat is not thread-safe, so this formatter and lastTime are touched only inside
   * synchronized(dateFormat). MONITOR.TimePattern can replace its pattern.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Reused Date holding the instant being formatted, guarded by the dateFormat lock.
   */
  private Date lastTime = new Date();

  // udl manager
  private UserDefinedLogManager udlManager;

  /**
   * Set by initMultiInstance from the MultiInstance property and read again by getInstanceName.
   */
  private static boolean multiInstance;
  private static String  wasName = "";
  private static String  wasVersion = "";
  private static String  instanceKeyProperty = "";

  /**
   * WAS Name Setter
   * @param name
   */
  public static void setWasName(String name){
    MonitorLogManager.wasName = name;
  }
  /**
   * WAS Version Setter
   * @param version
   */
  public static void setWasVersion(String version){
    MonitorLogManager.wasVersion = version;
  }

  /**
   * System Proeprty Key Setter
   * @param keyProperty
   */
  public static void setInstanceKeyProperty(String keyProperty){
    MonitorLogManager.instanceKeyProperty = keyProperty;
  }

  /**
   * Returns null, after logging an error, before the constructor has finished or after destroy.
   */
  public static MonitorLogManager getInstance()
  {
    if (instance != null)
      return instance;

    cat.error("[OZ Internal Error] Not instantiate yet");

    return null;
  }

  /**
   * Releases the monitor logger and clears the static instance, so getInstance returns null until
   * a new manager is constructed.
   */
  public void destroy()
  {
    if (cat_monitor != null)
      cat_monitor.release();

    instance = null;
  }

  /**
   * The instance is published only after loadConfiguration returns; if that throws, getInstance
   * keeps returning the previous value.
   */
  public MonitorLogManager(String configFile) throws ServerException
  {
    this.configFile = configFile;
    loadConfiguration();

    instance = this;
  }

  public void logStart(RequestContext contxt)
  {
    synchronized (lock) {
      activeCount += 1;
    }

    // The user-defined log manager is fetched lazily on the first request and cached.
    if (udlManager == null)
      udlManager = ResourceManager.getInstance().getUDLManager();

    long totalMem = 0;
    long freeMem = 0;
    long startTimeLong = 0;
    // Memory and time are sampled only when some sink will use them; otherwise all three stay 0.
    if ((monitorActive) || (udlManager.isMonitorLogEnabled())) {
      Runtime r = Runtime.getRuntime();
      totalMem = r.totalMemory();
      freeMem = r.freeMemory();
      startTimeLong = Calendar.getInstance().getTime().getTime();
    }

    if (monitorActive) {
      // The start time is stored in the context so logEnd can compute the execution time.
      contxt.setStartTime(startTimeLong);
      String startTimeStr;
      synchronized (dateFormat) {
        this.lastTime.setTime(startTimeLong);
        startTimeStr = this.dateFormat.format(this.lastTime);
      }

      // Columns are tab-separated: "start", bracketed thread name, time, free and total memory in
      // whole MB, six "null" placeholders, and DB connections. The placeholders keep the columns
      // aligned with the end line. Memory uses integer division, so 268435456 bytes prints as
      // 256MB.
      this.cat_monitor.info("start\t[" + contxt.getThreadName() + "]\t" + 
        startTimeStr + "\t" + (freeMem / 1024L / 1024L) + "MB\t" + 
        (totalMem / 1024L / 1024L) + "MB\t" + "null" + "\t" + "null" + "\t" + 
        "null" + "\t" + "null" + "\t" + "null" + "\t" + "null" + "\t" + 
        contxt.getDBConns() + "\t" + "\n");
    }

    if (udlManager.isMonitorLogEnabled()) {
      udlManager.traceMonitorLog(new OZMonitorLogTargetImpl(contxt, "start", 
        startTimeLong, freeMem, totalMem));
    }

    // With mail active, a snapshot of the recent-log position (requested with -1,-1) is kept in
    // the context. sendMail later uses its timestamp and count to fetch only the lines written
    // during this request.
    if (OZLogManager.getInstance().getMailActive())
      try {
        contxt.setRecentLogData(OZLogManager.getInstance().getRecentLogs(-1L, -1, false));
      }
      catch (ServerException ex) {
        cat.warn(ex.getMessage(), ex);
      }
  }

  public void logEnd(RequestContext contxt)
  {
    synchronized (lock) {
      activeCount -= 1;
    }

    if (udlManager == null)
      udlManager = ResourceManager.getInstance().getUDLManager();

    long totalMem = 0;
    long freeMem = 0;
    long endTimeLong = 0;
    if ((monitorActive) || (udlManager.isMonitorLogEnabled())) {
      Runtime r = Runtime.getRuntime();
      totalMem = r.totalMemory();
      freeMem = r.freeMemory();
      endTimeLong = Calendar.getInstance().getTime().getTime();
    }

    String mailBody = "";
    // lastTime is set even when monitoring is off, so with monitoring off and user-defined logging
    // off it holds 0; the shared Date and format are used only while holding the format's lock.
    String endTimeStr;
    synchronized (dateFormat) {
      lastTime.setTime(endTimeLong);
      endTimeStr = this.dateFormat.format(this.lastTime);
    }
    // mailBody is built only while monitoring is active, so otherwise sendMail receives an empty
    // body.
    if (monitorActive) {
      // Milliseconds between logStart and logEnd. For example, a start of 1000 and an end of 1250
      // gives "250".
      String executeTime = (endTimeLong - contxt.getStartTime()) + "";

      mailBody = "Target ID      : " + contxt.getThreadName() + "\r\n" + 
        "End Time       : " + endTimeStr + "\r\n" + 
        "Free Memory    : " + 
        freeMem / 1024L / 1024L + " MB\r\n" + 
        "Total Memory   : " + 
        totalMem / 1024L / 1024L + " MB\r\n" + 
        "Service Code   : " + contxt.getServiceCode() + "\r\n" + 
        "Service Status : " + contxt.getServiceStatus() + "\r\n" + 
        "Service Params : " + contxt.getServiceParameterString() + "\r\n" + 
        "Client IP      : " + contxt.getClientIP() + "\r\n" + 
        "DBSessionList  : " + contxt.getDBSessionIDList() + "\r\n" + 
        "Execute Time   : " + 
        executeTime + " msec\r\n" + 
        "DBCONNS        : " + contxt.getDBConns() + 
        "\t\n";

      // Uses the same column order as the start line, with the service fields filled in where the
      // start line printed "null".
      this.cat_monitor.info("end  \t[" + contxt.getThreadName() + "]\t" + 
        endTimeStr + "\t" + 
        freeMem / 1024L / 1024L + "MB\t" + totalMem / 1024L / 1024L + "MB\t" + 
        contxt.getServiceCode() + "\t" + contxt.getServiceStatus() + "\t" + 
        contxt.getServiceParameterString() + "\t" + 
        contxt.getClientIP() + "\t" + 
        contxt.getDBSessionIDList() + "\t" + 
        executeTime + "\t" + 
        contxt.getDBConns() + 
        "\t" + "\n");
    }

    if (udlManager.isMonitorLogEnabled()) {
      udlManager.traceMonitorLog(new OZMonitorLogTargetImpl(contxt, "end", 
        endTimeLong, freeMem, totalMem));
    }

    if (OZLogManager.getInstance().getMailActive())
      try {
        // Requests with service status 9001 end here and are never mailed.
        if (9001 == contxt.getServiceStatus()) return;

        String mailFilterType = OZLogManager.getInstance().getMailFilterType();
        int[] mailFilterServiceCode = OZLogManager.getInstance().getMailFilterServiceCode();

        // With a "positive" filter, mail goes only when the service code is listed, and an empty
        // list sends nothing. With any other filter type, an empty list mails every request;
        // otherwise mail goes only when the code is not listed. For example, with codes {100,200}
        // and a request code of 200, positive sends and the other mode does not.
        if ("positive".equalsIgnoreCase(mailFilterType))
        {
          if (mailFilterServiceCode.length == 0) return;

          for (int j = 0; j < mailFilterServiceCode.length; j++) {
            if (mailFilterServiceCode[j] == contxt.getServiceCode())
            {
              sendMail(contxt, mailBody);
              return;
            }
          }
        }
        else
        {
          if (mailFilterServiceCode.length == 0) {
            sendMail(contxt, mailBody);
            return;
          }

          boolean matched = false;
          for (int j = 0; j < mailFilterServiceCode.length; j++) {
            if (mailFilterServiceCode[j] == contxt.getServiceCode()) {
              matched = true;
              break;
            }
          }

          if (!matched) sendMail(contxt, mailBody);
        }
      }
      catch (Exception ex)
      {
        // Any failure, including one from sendMail, is only logged, so logEnd never throws to the
        // request path.
        cat.warn(ex.getMessage(), ex);
      }
  }

  /**
   * Returns silently when logStart stored no snapshot, for example when mail was off at start. It
   * fetches the logs after the snapshot's timestamp and count. The mail task runs on its own new
   * thread so logEnd does not wait for delivery.
   */
  private void sendMail(RequestContext contxt, String mailBody)
    throws ServerException
  {
    LogRecord recentLogData = contxt.getRecentLogData();
    if (recentLogData == null) return;

    long timestamp = recentLogData.getTimestamp();
    int offset = recentLogData.getCount();

    LogRecord logRecord = OZLogManager.getInstance().getRecentLogs(timestamp, offset, false);

    MailSendTask task = new MailSendTask(logRecord.getData(), contxt.getErrorMsg(), contxt.getErrorMsg() + "\r\n\r\n\r\n" + mailBody, false);

    new Thread(task).start();
  }

  public void loadConfiguration()
    throws ServerException
  {
    // Every monitor key read below is this prefix plus "." and a name.
    String  SEC = "MONITOR";

    SortProperties prop = null;

    prop = loadProperties();
    // OZHOME tokens are replaced in every value before any path or flag is read.
    prop = expandOzHome(prop);

    if (prop.getProperty("MONITOR.Active") != null) {
      String active = prop.getProperty("MONITOR.Active");

      // An explicit false disables monitoring and returns at once. The logger, file name and time
      // pattern keep whatever the previous load set.
      if (active.compareToIgnoreCase("false") == 0) {
        cat.info("Disable logging service transaction monitor");
        monitorActive = false;
        return;
      }
    }

    // An empty instance name means no instance subdirectory is inserted into the file path.
    boolean useInstance = initMultiInstance(prop);
    String instanceName= getInstanceName(useInstance);

    //get global properties
    String rollingType = OZLogManager.getRollingType();
    // Rolling type, date pattern and history come from the global log manager, not from this file.
    // Only the external branch lets MONITOR.DatePattern override the pattern.
    String datePattern = OZLogManager.getDatePattern();
    int maxHistory = OZLogManager.getMaxHistory();

    if(OZLogManager.isBuiltinLogging())
    {
      String mntrFileNameTemp = prop.getProperty(SEC+".File");
      if (mntrFileNameTemp == null)
      {
        cat.debug("Error! " + SEC + ".File item is null!" + " please check the monitor.properties file");

        // The default is monitor.log in the working directory, with the instance directory
        // inserted.
        mntrFileNameTemp = buildFilePath(instanceName, new File("").getAbsolutePath() + "/monitor.log");
        cat.debug("redirection monitor message to " + mntrFileNameTemp);

        // oz/monitor 디렉토리 생성
        File file = new File(mntrFileNameTemp);
        File bakDir = file.getParentFile();
        // The path is absolute here, so its parent is not null.
        if(!bakDir.exists()){
          bakDir.mkdirs();
        }
      }
      else{
        String tmpPath = buildFilePath(instanceName, mntrFileNameTemp);
        File file = new File(tmpPath);
        File bakDir = file.getParentFile();
        // A bare file name has a null parent; then no directory is created and the name is used as
        // given.
        if(bakDir!=null && !bakDir.exists()){
          if(false==bakDir.mkdirs()){//디렉토리 생성 실패시 default 모니터 로그파일로 생성한다.
            // This fallback path does not pass through buildFilePath, so no instance directory is
            // inserted.
            tmpPath = new File("").getAbsolutePath() + "/monitor.log"; 
            cat.debug("File path is illegal. Applying default value");
          }
        }
        mntrFileNameTemp = PathProperties.getInstance().replaceOZHOME(tmpPath);
      }
      mntrFileName = mntrFileNameTemp;

      // Defaults to five backups. A non-numeric value makes parseInt throw NumberFormatException
      // out of loadConfiguration.
      int MaxBackupIndex = 5;
      if(prop.getProperty(SEC+".MaxBackupIndex") !=null)
        MaxBackupIndex = Integer.parseInt(prop.getProperty(SEC+".MaxBackupIndex"));

      int MaxFileSize;
      MaxFileSize = StringUtil2.parseSizeFallback(prop.getProperty(SEC+".MaxFileSize"), "10MB");

      boolean ImmediateFlush = true;
      if(prop.getProperty(SEC+".ImmediateFlush")!=null)
        ImmediateFlush = (prop.getProperty(SEC+".ImmediateFlush").equalsIgnoreCase("true"));

      // Unless Append=true is given, the rolling file is initialised with append false.
      boolean append = false;
      if(prop.getProperty(SEC+".Append")!=null)
        append = (prop.getProperty(SEC+".Append").equalsIgnoreCase("true"));

      // A file that omits MONITOR.Active leaves monitoring inactive.
      if ("true".equalsIgnoreCase(prop.getProperty(SEC+".Active")))
        monitorActive = true;
      else
        monitorActive = false;

      // A fresh logger is created on every load; the one it replaces is not released here.
      cat_monitor = ExecutionState.create();

      // DailyRollingFile uses the global date pattern and max history. Any other type rolls by
      // size, using MaxBackupIndex and MaxFileSize.
      if(rollingType.equalsIgnoreCase("DailyRollingFile"))
      {
        try
        {
          ((ExecutionState)cat_monitor).initDailyRollingFile(mntrFileName, append, datePattern, ImmediateFlush, maxHistory);
        }
        catch(java.io.UnsupportedEncodingException ex)
        {
          throw new ServerException("UnsupportedEncodingException..." + ex.getMessage());
        }
      }
      else
      {
        ((ExecutionState)cat_monitor).initRollingFile(mntrFileName, append, MaxBackupIndex, MaxFileSize, ImmediateFlush);
      }

      boolean isUserDefinedApp = false;
      if(prop.getProperty(SEC+".USER_APPENDER") !=null)
        isUserDefinedApp = (prop.getProperty(SEC+".USER_APPENDER").equalsIgnoreCase("true"));

      // A user appender is added only when USER_APPENDER is true and USER_CLASSNAME is non-empty.
      // Its failure is logged and does not stop the load.
      if(isUserDefinedApp) {
        String userAppenderClassName = prop.getProperty(SEC+".USER_CLASSNAME");

        if(userAppenderClassName != null && !"".equals(userAppenderClassName)) {

          try {
            // create user defined appender.
            ((ExecutionState)cat_monitor).addUserAppender(userAppenderClassName, prop);
            cat.debug("User Defined Monitor Logging Appender success.");
          } catch(Exception ex) {
            cat.warn("User Defined Monitor Logging Appender error : " + ex.getLocalizedMessage(), ex);
          }
        }
      }

    }// builtin

    // external
    else
    {
      try {
        // Any Throwable from the loader, including class-loading errors, is rethrown as a
        // ServerException carrying its message.
        cat_monitor  = (OZLog) AppenderLoader.getLogger("sfw_"+"monitor");
      } catch (Throwable e1) {
        throw new ServerException(e1.getMessage());
      }

      // Appenders are cleared first so a reload does not write each line through duplicate
      // appenders.
      if (cat_monitor != null)
        cat_monitor.removeAllAppenders();

      OZAppenderSuper  appenderMntr = null;
      if(rollingType.equalsIgnoreCase("DailyRollingFile"))
      {
        try {
          // The appender class is chosen by AppenderLoader from the three fully qualified names
          // given.
          appenderMntr = (OZAppenderSuper) AppenderLoader.newInstance("com.ralreto.log4oz.ver2.OZDailyRollingFileAppender", "com.ralreto.log4oz.OZDailyRollingFileAppender", "com.ralreto.logback.OZDailyRollingFileAppender");
        } catch (Throwable e) {
          throw new ServerException(e.getMessage());
        }
      }
      else
      {
        try {
          appenderMntr = (OZAppenderSuper) AppenderLoader.newInstance("com.ralreto.log4oz.ver2.OZRollingFileAppender", "com.ralreto.log4oz.OZRollingFileAppender","com.ralreto.logback.OZRollingFileAppender");
        } catch (Throwable e) {
          throw new ServerException(e.getMessage());
        }
      }

      // "%m" writes only the message, since the start and end lines already carry their own fields
      // and newline.
      appenderMntr.setLayout("%m");

      String mntrFileNameTemp = null;
      if (prop.getProperty(SEC+".File") == null) 
      {
        cat.debug("Error! " + SEC + ".File item is null!" + " please check the monitor.properties file");

        // The default path is absolute, so its parent is not null.
        mntrFileNameTemp = buildFilePath(instanceName, new File("").getAbsolutePath() + "/monitor.log");
        cat.debug("redirection monitor message to " + mntrFileNameTemp);

        // oz/monitor 디렉토리 생성
        File file = new File(mntrFileNameTemp);
        File bakDir = file.getParentFile();
        if(!bakDir.exists()){
          bakDir.mkdirs();
        }

        if(rollingType.equalsIgnoreCase("DailyRollingFile"))
          ((IDailyRollingFileAppender)appenderMntr).setFile(mntrFileNameTemp);
        else
          ((IRollingFileAppender)appenderMntr).setFile(mntrFileNameTemp);
        mntrFileName = mntrFileNameTemp;
      }
      else
      {
        // The configured path gets the instance directory inserted before its directory is
        // checked.
        mntrFileNameTemp = buildFilePath(instanceName, prop.getProperty(SEC+".File"));

        File file = new File(mntrFileNameTemp);
        File bakDir = file.getParentFile();
        if(bakDir!=null && !bakDir.exists()){
          bakDir.mkdirs();
        }

        // With no directory in the configured path, this branch switches to the default
        // monitor.log in the working directory.
        if(bakDir==null){
          mntrFileNameTemp = buildFilePath(instanceName, new File("").getAbsolutePath() + "/monitor.log"); 
          cat.debug("File path is illegal. Applying default value");
        }
        // The appender is named only on the configured-file branch.
        appenderMntr.setName(SEC);

        if(rollingType.equalsIgnoreCase("DailyRollingFile"))
          ((IDailyRollingFileAppender)appenderMntr).setFile(mntrFileNameTemp);
        else
          ((IRollingFileAppender)appenderMntr).setFile(mntrFileNameTemp);

        // The appender receives mntrFileNameTemp, while mntrFileName keeps the OZHOME-replaced
        // form used by the listing and download methods.
        mntrFileName = PathProperties.getInstance().replaceOZHOME(mntrFileNameTemp);
      }

      // The global history and pattern are applied first, then MONITOR.DatePattern overrides the
      // pattern when present.
      if(appenderMntr instanceof IDailyRollingFileAppender)
      {
        ((IDailyRollingFileAppender)appenderMntr).setMaxHistory(maxHistory);
        ((IDailyRollingFileAppender)appenderMntr).setDatePattern(datePattern);

        String datePatternModified = null;

        if(prop.getProperty(SEC+".DatePattern")!=null)
        {
          // The "yyyy-MM-dd" default never applies because the key was just checked to be
          // non-null.
          datePatternModified = prop.getProperty(SEC+".DatePattern", "yyyy-MM-dd");

          // Adds the quoted dot prefix when missing, so "yyyy-MM-dd" becomes "'.'yyyy-MM-dd"
          // before getDatePatternFlag rewrites it.
          if(!datePatternModified.startsWith("'.'")) datePatternModified="'.'"+datePatternModified; 

          datePatternModified = OZLogManager.getDatePatternFlag(datePatternModified);

          ((IDailyRollingFileAppender)appenderMntr).setDatePattern(datePatternModified);
        }

        if(prop.getProperty(SEC+".ImmediateFlush")!=null)
          ((IDailyRollingFileAppender)appenderMntr).setImmediateFlush(prop.getProperty(SEC+".ImmediateFlush").equalsIgnoreCase("true"));
      }
      else
      {
        // Size-based settings are applied only when present; absent keys leave the appender's own
        // defaults.
        if(prop.getProperty(SEC+".MaxBackupIndex")!=null)
          ((IRollingFileAppender)appenderMntr).setMaxBackupIndex(Integer.parseInt(prop.getProperty(SEC+".MaxBackupIndex")));

        if(prop.getProperty(SEC+".MaxFileSize")!=null)
        {
          int fileSize = StringUtil2.parseSizeFallback(prop.getProperty(SEC+".MaxFileSize"), "10MB");
          ((IRollingFileAppender)appenderMntr).setMaxFileSize(String.valueOf(fileSize));
        }

        if(prop.getProperty(SEC+".ImmediateFlush")!=null)
          ((IRollingFileAppender)appenderMntr).setImmediateFlush(prop.getProperty(SEC+".ImmediateFlush").equalsIgnoreCase("true"));

        if(prop.getProperty(SEC+".Append")!=null)
          ((IRollingFileAppender)appenderMntr).setAppend(prop.getProperty(SEC+".Append").equalsIgnoreCase("true"));
      }

      // Called after every setter so the appender opens its file with the final options.
      appenderMntr.activateOptions();

      cat_monitor.setPriority("INFO");

      // The appender is attached only when Active is true; otherwise the logger has no appenders
      // and monitoring stays off.
      if ("true".equalsIgnoreCase(prop.getProperty(SEC+".Active")))
      {
        ((ICategory)cat_monitor).addAppender(appenderMntr);
        monitorActive = true;
      }
      else
        monitorActive = false;
    }

    // Applied on both branches. Because dateFormat is never recreated, a pattern stays in force on
    // later reloads that omit this key.
    String timeP = prop.getProperty(SEC+".TimePattern");
    if (timeP != null && !"".equals(timeP)) {
      dateFormat.applyPattern(timeP);
      cat.debug("monitor log time pattern : " + timeP);
    }
  }

  /**
   * Returns true only when MultiInstance is true and either a system-property key is configured or
   * both WAS name and version are non-empty. The static name, version and key are reset from this
   * file on every load.
   */
  private boolean initMultiInstance(SortProperties prop) {

    String  multiInstanceStr = prop.getProperty("MultiInstance", "false");

    setWasName(prop.getProperty("WASName", ""));
    setWasVersion(prop.getProperty("WASVersion", ""));

    multiInstance = multiInstanceStr.equalsIgnoreCase("true");

    setInstanceKeyProperty(prop.getProperty("InstanceName_SystemPropertyKey", ""));

    if(multiInstance) {
      if(StringUtil2.isNullOrEmpty(instanceKeyProperty)) {
        if(wasName.equals("") || wasVersion.equals("")) 
          return false;
        return true;
      } else {
        return true;
      }
    }

    return false;

  }

  /**
   * Logs an error whenever multi-instance is on and the key property or its system-property value
   * is empty, even if the agent route still yields a name. With no key configured, the name comes
   * from the agent built for the WAS name and version. Otherwise it comes from the system
   * property, and every unsupported case gives "".
   */
  private String getInstanceName(boolean useInstance) {//Instance 가 Property 로 사용될경우 Instance Name 을 Property 로 부터 읽어 온다.

    if(multiInstance &&(StringUtil2.isNullOrEmpty(instanceKeyProperty) || "".equals(System.getProperty(instanceKeyProperty, "")))) {
      cat.error("Multi instance monitor logging service failed : System Property value is null or empty.");
    }

    if(!useInstance) return "";


    if(StringUtil2.isNullOrEmpty(instanceKeyProperty)) {
      AgentBase agentBase = AgentFactory.createAgent(wasName, wasVersion);
      cat.debug("Current system is MuiltInstance Monitoring System");

      if(agentBase.getAgentType() == null) {
        cat.debug("NOT SUPPORT MultiInstance Monitor : " + wasName + "_" + wasVersion);
        cat.debug("This WAS Agent System does not support MuiltInstance Monitor.");
        return "";
      }

      String agentInfo = agentBase.getAgentInfo();

      if(agentInfo == null) {
        cat.debug("This " + wasName + "_" + wasVersion + " does not support MuiltInstance Monitor.");
        cat.debug("WARNING : " + wasName + "_" + wasVersion + " INSTANCE PROPERTY SETTING.");
        return "";
      }

      if(agentInfo.equals("")) {
        cat.debug("This " + wasName + "_" + wasVersion + " does not support MuiltInstance Monitor.");
        return "";
      }
      cat.debug("This " + wasName + "_" + wasVersion + " does support MuiltInstance Monitor.");

      return agentInfo;
    } else {
      return System.getProperty(instanceKeyProperty, "");
    }
  }

  /**
   * Inserts the instance name as the last directory. With instance "inst1", "/oz/log/monitor.log"
   * becomes "/oz/log/inst1/monitor.log". This relies on "/" separators in the normalized path.
   */
  private String buildFilePath(String instanceName, String mntrFileNameTemp) {
    // multi instance 가 사용될경우 instance name 을 마지막 디렉토리명으로 추가한다.

    String buildedFilePathName = PathNormalizer.normalize(mntrFileNameTemp);

    if(!instanceName.equals("")) {
      String temp = buildedFilePathName.substring(buildedFilePathName.lastIndexOf("/")+1);
      buildedFilePathName = buildedFilePathName.substring(0, buildedFilePathName.lastIndexOf("/")) + "/" + instanceName + "/" + temp;
    }

    return buildedFilePathName;
  }

  private SortProperties loadProperties() throws ServerException {
    InputStream input = null;
    SortProperties prop = null;

    try {
      prop = new SortProperties();
      // In bare standalone mode, a missing file is replaced by an in-memory
      // "MONITOR.Active=false", so loading succeeds with monitoring disabled.
      if(OZServer.isBareStandAlone && !new File(configFile).exists()){
        StringReader pipeReader = new StringReader("MONITOR.Active=false\n");
        BufferedReader bufferedReader = new BufferedReader(pipeReader);
        prop.load(bufferedReader);
      } else {
        System.out.println(" use '"+ configFile + "' as log.properites"); 
        input = new FileInputStream(configFile);
        prop.load(input);
      }
    } catch(IOException ioe) {
      File currentPath = new File(".");
      String errMsg = "oz currnet path: " + currentPath.getAbsolutePath() + " [File Name : " + configFile + "] I/O Error. Fail to read this configuration file.";
      cat.error(errMsg, ioe);

      // Read failures are logged with the working directory and rethrown with code 10401004. The
      // stream is still closed in finally.
      throw new ServerException(10401004, "Monitor Log Manager", errMsg, ioe);
    } finally {
      try {
        if(input != null) input.close();
      } catch(IOException ioe2) {
        cat.error("Can't close OZLogManager configure file");
      }
    }

    return prop;    
  }

  public String getMntrFileName()
  {
    return mntrFileName;
  }

  /**
   * Listing log files except 'Time Stamp' data
   * @return array of log file names
   */
  public String[] listLogFiles() {
    // Returns plain names in directory-listing order, unsorted, using 0 as the timestamp handed to
    // the filter.
    File[] fList = listMonitorFiles(0);

    String[] retval = new String[fList.length];
    for(int i=0; i<retval.length; i++) {
      retval[i] = fList[i].getName();
    }
    cat.debug("Getting log file list.");
    return retval;
  }

  /**
   * get file names of monitor logs corresponding naming rule
   */
  private File[] listMonitorFiles(final long timestamp) {
    // Without a configured file name there is nothing to match, so it returns an empty array.
    // Candidates are the files in the monitor file's directory accepted by ModifiedFileFilter for
    // that name and timestamp.
    String logName = getMntrFileName();
    if(logName == null || logName.length() == 0)
      return new File[0];

    File targetFile = new File(logName);
    String targetName = targetFile.getName();
    File fdir = new File(targetFile.getParent());
    File[] fList = fdir.listFiles(new ModifiedFileFilter(targetName, timestamp));
    // listFiles returns null when the directory cannot be read; an empty array is returned in its
    // place.
    if(null==fList) {
      fList = new File[0];
    }
    return fList;
  }

  /**
   * Sorting File[] order by last modified timestamp
   * @param files file array
   * @return array sorted up ascending order
   */
  private final File[] sortFilesByTime(final File[] files, boolean ascending) {
    // Bubble sort in place by lastModified. The same array comes back, oldest first when ascending
    // is true and newest first otherwise.
    if(null==files) {
      throw new IllegalArgumentException("argument must not be null");
    }
    // no sort if file count less than 2
    if(files.length<2) {
      return files;
    }

    for(int i=0; i<files.length-1; i++) {
      for(int j=0; j<files.length-1-i; j++) {
        File now = files[j];
        File pre = files[j+1];
        if(true == ascending) {
          if(now.lastModified()>pre.lastModified()) {
            files[j] = pre;
            files[j+1] = now;
          }
        } else {
          if(now.lastModified()<pre.lastModified()) {
            files[j] = pre;
            files[j+1] = now;
          }
        }
      }
    }

    return files;
  }

  /**
   * Using gzip compression
   * @param fname log file name
   * @return compressed data
   * @throws ServerException
   */
  public final byte[] getCompressedLogFile(final String fname)
    throws ServerException
  {
    // find one file
    File[] fList = listMonitorFiles(0);
    File file = null;
    for(int i=0; i<fList.length; i++) {
      // The requested name is compared case-insensitively against the filtered monitor files only.
      // A name not among them is rejected with 10501005.
      if(0==fList[i].getName().compareToIgnoreCase(fname)) {
        file = fList[i];
        break;
      }
    }
    if(null==file) {
      String reasondesc = "Requested file is not log file. - " + fname;
      cat.error(reasondesc);
      throw new ServerException(10501005, "Monitor Log Manager", reasondesc);
    }
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream zipper = new GZIPOutputStream(baos);

      copyLogFile(file, zipper, 0);
      // The gzip stream must be closed before toByteArray so that its trailer is written into the
      // buffer.
      zipper.close();

      cat.debug("Sending log file. - " + fname);
      return baos.toByteArray();
    } catch(Exception ex) {
      String reasondesc = "Error occurred during retreiving log file. - " + fname;
      cat.error(reasondesc);
      throw new ServerException(10501004, "Monitor Log Manager", reasondesc, ex);
    }
  }

  /**
   * Supports incremental reading. A call with -1,-1 returns the newest file's timestamp and byte
   * length as a starting position. Otherwise the files are sorted oldest first, offset bytes are
   * skipped only in the first one, and later files are copied whole. The returned count and
   * timestamp describe the last file copied. For example, one file with offset 500 and 200 new
   * bytes gives a count of 700; two files, the second holding 300 bytes, give 300.
   */
  public final LogRecord getLogData(final long timestamp, int offset, boolean monitoring_enable)
  throws ServerException
  {
    OZLog logger = new com.ralreto.log4oz.CategoryLog(OZSERVERFRAMEWORKVER.getLogVer()+".server.Log-Manager");
    if(monitoring_enable){
      logger.debug("Real-time Monitor log request["+timestamp+","+offset+"]");
    }
    LogRecord lr = new LogRecord();

    File[] fList  = listMonitorFiles(timestamp);
    // An empty match set is reported as an error with code 10501004 rather than as empty data.
    if(0==fList.length) {
      String reasondesc = "There is no log file.";
      logger.error(reasondesc);
      throw new ServerException(10501004, "Monitor Log Manager", reasondesc);
    }
    fList = sortFilesByTime(fList, true);
    if(-1==timestamp && -1==offset) {
      File logFile = fList[fList.length-1];
      lr.setTimestamp(logFile.lastModified());
      lr.setCount(getFileLength(logFile));
      lr.setData("Starting real-time monitor log transfer.\n".getBytes());
      return lr;
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for(int i=0; i<fList.length; i++) {
      int c = copyLogFile(fList[i], baos, offset);
      lr.setCount(offset + c);
      lr.setTimestamp(fList[i].lastModified());
      offset = 0;
    }
    lr.setData(baos.toByteArray());
    if(monitoring_enable){
      logger.debug("Sending real-time monitor log.[time:"+lr.getTimestamp()+", offset:"+lr.getCount()+", size:"+lr.getData().length + "]");
    }
    return lr;
  }

  public byte[] downloadMonitorLog() throws ServerException {

    cat.info("Receive request to download monitor log");

    // A null name yields a plain message instead of file bytes.
    if(mntrFileName == null)
      return "There isn't log file".getBytes();

    File monLogFile = new File(mntrFileName);
    // The buffer is sized from the file length before reading, and readFully reads exactly that
    // many bytes into it.
    int size = (int)monLogFile.length();
    byte[] data = new byte[size];

    InputStream fIn = null;

    try {
      try {
        fIn = new BufferedInputStream(new FileInputStream(monLogFile));
        SocketUtil.readFully(fIn, data, 0, size);
        return data;
      } catch(FileNotFoundException fe) {
        throw new ServerException(10401001, "MONITOR", "Fail to find monitor log file. " + fe.getMessage());
      } catch(IOException ie) {
        throw new ServerException(10401002, "MONITOR", "Fail to read monitor log file. " + ie.getMessage());
      } 
    } finally {
      if(fIn != null) try{fIn.close();}catch(IOException ie){}
    }
  }

  private SortProperties expandOzHome(SortProperties prop) {
    // Builds a new property set with OZHOME replaced in each value; keys whose value is null are
    // dropped.
    SortProperties retProp = new SortProperties();
    Vector v = prop.propertyNames();

    for(int i=0; i<v.size(); i++) {
      String key = (String)v.get(i);
      String val = prop.getProperty(key);
      if(val != null)
        retProp.put(key, PathProperties.getInstance().replaceOZHOME(val));
    }
    return retProp;
  }

  public int getActiveCount()
  {
    synchronized (lock) {
      return activeCount;
    }
  }

  public String readConfigFile()
  throws ServerException
  {
    BufferedReader reader = null;
    StringBuffer fileContent = new StringBuffer();
    char[] buf = new char[64];
    int readLen = 0;
    try {
      // Returns the raw file text, read in 64-character chunks. Read errors become ServerException
      // 10501001.
      reader = new BufferedReader(new FileReader(configFile));
      while((readLen = reader.read(buf))>0) {
        fileContent.append(buf, 0, readLen);
      }
    } catch(IOException ioe) {
      File currentPath = new File(".");
      String errMsg = "oz current path: " + currentPath.getAbsolutePath() + "[File Name: " + configFile + "] I/O Error. Fail to read this configuration file.";
      (new com.ralreto.log4oz.CategoryLog(OZSERVERFRAMEWORKVER.getLogVer()+".server.Log-Manager")).error(Helper.msg(10501001, errMsg), ioe);
      throw new ServerException(10501001, "Monotir Log manager", errMsg, ioe);
    } finally {
      try {
      if(reader != null) reader.close();
      } catch(IOException ex) {}
    }
    return fileContent.toString();
  }

  /** receive new specification
   *
   */
  public void updateConfiguration(String newContent) throws ServerException
  {
    // The file is written before it is reloaded. If writing throws, loadConfiguration is not
    // reached and the running settings stay unchanged.
    cat.info("Receive request to configure");
    writeConfigFile(newContent);
    loadConfiguration();
    cat.info("End configure");
  }

  private void writeConfigFile(String newContent)
  throws ServerException
  {
    PrintWriter writer = null;
    try {
      // FileWriter replaces the file's contents. PrintWriter reports no exception while printing,
      // so the catch covers failures to open the file.
      writer = new PrintWriter(new BufferedWriter(new FileWriter(configFile)));
      writer.print(newContent);
    } catch(IOException ioe) {
      String errMsg = "Can't write configurations to '" + configFile + "' and not saved. But input values were reflected.";
      cat.error(Helper.msg(10501003, errMsg), ioe);
      throw new ServerException(10501003, "Monitor Log Manager", errMsg, ioe);
    } finally {
      // Closing flushes the buffered text to the file.
      if(writer != null)
        writer.close();
    }
  }

  /**
   * copy given file to out stream
   */
  private final int copyLogFile(File logFile, OutputStream baos, long offset) {
    // Returns the number of bytes written to the stream; a missing file counts as 0.
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new LineNumberInputStream(new FileInputStream(logFile)));
    } catch(FileNotFoundException fnfe) {
      // nothing copied
      return 0;
    }
    byte[] buf = new byte[2048];
    int readLen = 0;
    int readCount = 0;
    try {
      // An offset past the end of the file skips to the end, so nothing is copied and 0 is
      // returned.
      bis.skip(offset);
      while((readLen = bis.read(buf))>0){
        baos.write(buf, 0, readLen);
        readCount += readLen;
      }
    } catch(IOException ioe) {
      // return what was copied so far
      return readCount;
    } finally {
      try {
        if(null!=bis) {
          bis.close();
        }
      } catch(IOException ioe2) {
      }
    }
    return readCount;
  }

  /**
   * Counts the file's bytes by reading it through the same stream chain as copyLogFile, so the
   * result matches what that method would copy from offset 0; a missing file gives 0.
   */
  private int getFileLength(File file) {
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new LineNumberInputStream(new FileInputStream(file)));
    } catch(FileNotFoundException fnfe) {
      // nothing read
      return 0;
    }
    byte[] buf = new byte[2048];
    int readLen = 0;
    int readCount = 0;
    try {
      while((readLen = bis.read(buf))>0){
        readCount += readLen;
      }
    } catch(IOException ioe) {
      // return what was read so far
      return readCount;
    } finally {
      try {
        if(null!=bis) {
          bis.close();
        }
      } catch(IOException ioe2) {
      }
    }
    return readCount;
  }

}
