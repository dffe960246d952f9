/*
 * Loads, holds and saves the scheduler's configuration as static state shared by the whole
 * process. startLoader runs initialize, which finds the home directory and the main properties.
 * loadConfiguration then reads the logging file through initLogging and the server file through
 * applyConfiguration, which copies the settings into static fields, creates directories, and
 * starts or replaces the cleanup handlers and the idle-time and holiday services. setProperties
 * applies a new set of values and writes them back through saveProperties, reloading from disk if
 * writing fails. Paths are kept raw, with the %SCH_HOME% token for writing back, and also expanded
 * by replaceSCHHOME for use; integer reads use Integer.MIN_VALUE as a marker for missing or
 * invalid values.
 */
package oz.scheduler.main;

import com.ralreto.log4oz.OZCategory;
import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.mail.Authenticator;

import oz.framework.db.Auth;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.cleanup.RepositoryFileCleanHandler;
import oz.scheduler.cleanup.TempRepositoryFileCleanHandler;
import oz.scheduler.export.SvgRepositoryCleaner;
import oz.scheduler.holiday.TaskHolidayChecker;
import oz.scheduler.idletime.OZSchedulerIdleTime;
import oz.scheduler.idletime.OZSchedulerIdleTimeException;
import oz.scheduler.idletime.OZSchedulerIdleTimeOZLog;
import oz.scheduler.result.SmtpAuthenticator;
import oz.scheduler.udl.OZSchedulerUDLException;
import oz.scheduler.udl.OZSchedulerUDLTarget;
import oz.scheduler.udl.OZSchedulerUserDefinedLogger;
import oz.scheduler.udl.OZSchedulerUserDefinedLoggerOZLog;
import oz.util.AppenderLoader;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSCHEDULERVER;

public class PropertiesManager {

	/**
	 * Logger for the methods here; it is null until initLogging assigns it, so these methods may
	 * only log after startLoader has run.
	 */
	protected static OZLog cat = null;

	/**
	 * Values for removeParamFile, chosen in initLogging from the REMOVE_PARAM_FILE key: 'false'
	 * gives FALSE, 'none' gives NONE, and an empty, missing or any other value gives TRUE.
	 */
	public static final int REMOVE_PARAM_FILE_FALSE = 0;

	public static final int REMOVE_PARAM_FILE_TRUE = 1;

	public static final int REMOVE_PARAM_FILE_NONE = 2;

	/**
	 * Defaults that applyConfiguration falls back to when MailSendRetryCount or
	 * MailSendRetryPeriodTime is missing or not a number.
	 */
	public static final int DEFAULT_MAILSENDRETRYCOUNT = 0;

	public static final int DEFAULT_MAILSENDRETRYPERIODTIME = 30;

	private static int mailSendRetryCount = DEFAULT_MAILSENDRETRYCOUNT;

	private static int mailSendRetryPeriodTime = DEFAULT_MAILSENDRETRYPERIODTIME;

	/**
	 * Only read from configuration when viewers are unlimited and the viewer type is Applet; for
	 * every other combination applyConfiguration forces it to 0.
	 */
	private static int memoryPercentage = 0;

	/**
	 * Passed to RepositoryFileCleanHandler when greater than 0; a value of 0 or less means no
	 * repository cleaning handler is created.
	 */
	private static int repositoryFileDeleteTime = 0;

	private static String defaultBoolText = "false";

	/**
	 * Follows the same rule as repositoryFileDeleteTime, for TempRepositoryFileCleanHandler.
	 */
	private static int tempRepositoryFileDeleteDay = 0;


	public static void setMemoryPercentage(int size) {
		memoryPercentage = size;
	}

	public static int getMemoryPercentage() {
		return memoryPercentage;
	}

	public static void setMailSendRetryCount(int count){
		mailSendRetryCount = count;
	}

	public static int getMailSendRetryCount(){
		return mailSendRetryCount;
	}

	public static void setMailSendRetryPeriodTime(int time){
		mailSendRetryPeriodTime = time;
	}

	public static int getMailSendRetryPeriodTime(){
		return mailSendRetryPeriodTime;
	}

	private static boolean taskHoliday = false;

	public static boolean isTaskHoliday() {
		return taskHoliday;
	}

	/**
	 * Any value other than a case-insensitive 'true', null included, turns the flag off.
	 */
	public static void setTaskHoliday(String s) {
		taskHoliday = "true".equalsIgnoreCase(s);
	}

	/**
	 * Integer.MAX_VALUE means an unlimited count; it is written to the files as the string 'n',
	 * which readIntProperty turns back into MAX_VALUE, so the value survives a save and reload.
	 */
	private static int viewerConcurrentCount = Integer.MAX_VALUE;

	public static void setViewerConcurrentCount(int i) {
		viewerConcurrentCount = i;
	}

	public static int getViewerConcurrentcount() {
		return viewerConcurrentCount;
	}

	private static int viewerTimeout = 0;

	protected static final String TYPE_UDL = "OZ_UDL";

	protected static final String KEY_UDL_ACTIVE = TYPE_UDL + ".Active";

	protected static final String KEY_UDL_Class = TYPE_UDL + ".Class";

	public static void setViewerTimeout(int max) {
		viewerTimeout = max;
	}

	public static int getViewerTimeout() {
		return viewerTimeout;
	}

	private static boolean udlActive = false;

	private static String udlClassName = "";

	/**
	 * Holds either an OZSchedulerUserDefinedLogger or an OZSchedulerUserDefinedLoggerOZLog; the
	 * methods below test for the first with instanceof and otherwise cast to the second, so an
	 * object of neither type fails with ClassCastException.
	 */
	private static Object udlInstance = null;

	private static OZLog udlLog = null;

	private static boolean taskRetry = true;

	public static void setTaskRetry(boolean retry){
		taskRetry = retry;
	}

	public static boolean getTaskRetry(){
		return taskRetry;
	}

	public static void setUDLActive(boolean b) {
		udlActive = b;
	}

	private static boolean uniqueFileName = false;
	
	public static void setUniqueFileName(boolean b) {
		uniqueFileName = b;
	}

	public static boolean getUniqueFileName() {
		return uniqueFileName;
	}

	/**
	 * Loads and initializes the logger class only while no instance exists, so later calls are
	 * ignored until releaseUDL clears it. Call setUDLActive(true) first, because initUDL does
	 * nothing while the flag is off. Any failure, including a class of neither logger type, is
	 * logged and leaves UDL inactive with no instance.
	 */
	public static void setUDLClassInstance(String className) {
		try {
			if (udlInstance == null) {
				udlClassName = className;
				udlInstance = Class.forName(className).newInstance();
				initUDL();
			}
		} catch (Exception e) {
			cat.error("oz scheduler user defined logger service class loading error : "+ e.getMessage(), e);
			udlActive =false;
			udlInstance = null;
		}
	}

	public static String getUDLClassName() {
		return udlClassName;
	}

	/**
	 * Gets the UDL logger and hands it to the instance's init: the older interface receives the
	 * underlying category, which requires the logger to be an OZCategory, and the other receives
	 * the OZLog itself. Only OZSchedulerUDLException is caught here; other exceptions reach the
	 * caller.
	 */
	public static void initUDL() {
		if (udlActive && udlInstance != null) {
			udlLog = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".scheduler.UDL");
			try {
				if (udlInstance instanceof OZSchedulerUserDefinedLogger)
					((OZSchedulerUserDefinedLogger)udlInstance).init(((OZCategory)udlLog).getCategory());
				else
					((OZSchedulerUserDefinedLoggerOZLog)udlInstance).init(udlLog);
				udlLog.debug("oz scheduler user defined logger service init.");
			} catch (OZSchedulerUDLException e) {
				cat.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Forwards one trace target to the user-defined logger with the logger that initUDL set up;
	 * does nothing while UDL is inactive or not loaded.
	 */
	public static void setTraceUDL(OZSchedulerUDLTarget target) {
		try {
			if (udlActive && udlInstance != null) {
				if (udlInstance instanceof OZSchedulerUserDefinedLogger)
					((OZSchedulerUserDefinedLogger)udlInstance).traceLog(target,((OZCategory)udlLog).getCategory());
				else
					((OZSchedulerUserDefinedLoggerOZLog)udlInstance).traceLog(target,udlLog);
			}
		} catch (OZSchedulerUDLException e) {
			cat.error(e.getMessage(), e);
		}
	}

	/**
	 * Releases the instance with this class's own logger rather than udlLog, then drops it so
	 * setUDLClassInstance can load a class again. If release throws, the instance is kept.
	 */
	public static void releaseUDL() {
		try {
			if (udlActive && udlInstance != null) {
				if (udlInstance instanceof OZSchedulerUserDefinedLogger)
					((OZSchedulerUserDefinedLogger)udlInstance).release(((OZCategory)cat).getCategory());
				else
					((OZSchedulerUserDefinedLoggerOZLog)udlInstance).release(cat);
				udlLog.debug("oz scheduler user defined logger service release.");
				udlInstance = null;
			}
		} catch (OZSchedulerUDLException e) {
			cat.error(e.getMessage(), e);
		}
	}

	/**
	 * Calls release on the idle-time service if applyConfiguration created one; the field stays
	 * set afterwards.
	 */
	public static void releaseIdleTime() {
		try{
			if(getOZSchedulerIdleTime() != null){
				cat.debug("oz scheduler ideltime service release.");
				if (getOZSchedulerIdleTime() instanceof OZSchedulerIdleTime)
					((OZSchedulerIdleTime)getOZSchedulerIdleTime()).release(((OZCategory)cat).getCategory());
				else
					((OZSchedulerIdleTimeOZLog)getOZSchedulerIdleTime()).release(cat);
			}
		}catch(OZSchedulerIdleTimeException e){
			cat.error(e.getMessage(), e);
		}
	}

	/**
	 * Stops the current cleaning handler when one exists; applyConfiguration also stops the old
	 * handlers itself before creating replacements.
	 */
	public static void releaseDeletionTime(){
		if(getRepositoryFileCleanHandler() != null){
			getRepositoryFileCleanHandler().stop();
		}
	}

	public static void releaseTempRepDeleteionTime(){
		if(getTempRepositoryFileCleanHandler() != null){
			getTempRepositoryFileCleanHandler().stop();
		}
	}


	/**
	 * Absolute home directory that replaceSCHHOME substitutes for %SCH_HOME%; set in initialize.
	 */
	private static String schedulerHome = "";

	/**
	 * Main properties file that saveProperties rewrites; it is always
	 * <home>/conf/ozscheduler.properties, even when initialize read the main settings from the
	 * class path.
	 */
	private static String propertiesFilePath = "";

	private static String pathPlaceholder = "";

	private static String logConfigFilePath = "";

	private static String schedulerLogFilePath = "";

	private static String licenseFilePath = "";

	private static String taskHolidayFilePath = "";




	/**
	 * Expanded path of the server properties file that loadConfiguration reads and saveProperties
	 * rewrites; schedulerFilePath below holds the same setting unexpanded, for writing back.
	 */
	private static String schedulerServerFilePath = "";

	private static String schedulerFilePath = "";


	/** Task System Configuration **/
	private static String taskInfoDir;

	/**
	 * Raw settings like this keep the %SCH_HOME% token so saveProperties and getProperties return
	 * them as configured; the matching Dir field holds the expanded path used at run time.
	 */
	private static String schedulingInfoFilePath = "";

	private static String tempRepositoryDir;

	private static String tempRepositoryFilePath = "";

	private static String repositoryRootDir;

	private static String repositoryFileRootPath = "";

	private static String externalProgramDir;

	private static String externalProgramFilePath = "";

	/** E-Mail Configuration **/
	private static boolean errorNotifyToSender;

	/** Scheduler Configuration **/
	private static int schedulerPort = Integer.MIN_VALUE;

	private static String smtpServer = "";

	private static String mailFrom = "";

	private static int smtpServerPort;

	/**
	 * Byte count that parseFileSize derives from ResultLog.MaxFileSize.
	 */
	private static long maxResultFileSize;

	private static int maxResultBackupIndex;

	/**
	 * Expanded value of the last log configuration key ending in ROLLING_FILE.File, or null if
	 * there is none.
	 */
	private static String logAppenderFileName;

	/** Other Configuration **/
	private static SortProperties configProperties;

	private static boolean loaderFlag;

	private static String viewerType;

	private static boolean viewerDebug = false;

	private static boolean leaveDataModuleWhenExport = false;

	private static String html5SVGViewerFilePath = "";

	private static String svgViewerRepositoryPath = "";

	private static int svgViewerRepositoryCleanTime;

	private static SortProperties svgViewerProperties;

	/** OZHTML5 Server CtrlServlet path */
	private static String connectionServlet = "";

	/**
	 * Starts at REMOVE_PARAM_FILE_TRUE, the same value initLogging picks for a missing key.
	 */
	private static int removeParamFile = REMOVE_PARAM_FILE_TRUE;

	private static boolean enableSSL;

	private static String subjectPrefix;
	/**
	 * Returns one of the REMOVE_PARAM_FILE_ constants, not a boolean.
	 */
	public static int isRemoveParamFile() {
		return removeParamFile;
	}

	public static boolean enableSSL() {
		return enableSSL;
	}

	public static String getSubjectPrefix() {
		return subjectPrefix;
	}

	private static boolean executeDebug = false;

	private static String resultAppenderType;

	private static String resultDatePattern;

	public static boolean isExecuteDebug() {
		return executeDebug;
	}

	private static String defaultRollingType = "RollingFile";

	/**
	 * Both SMTP timeouts are 0 when missing or invalid, because applyConfiguration replaces the
	 * MIN_VALUE marker with 0.
	 */
	private static int smtpConnectionTimeout;

	private static int smtpSendTimeout;

	public static int getSmtpConnectionTimeout() {
		return smtpConnectionTimeout;
	}

	public static int getSmtpSendTimeout() {
		return smtpSendTimeout;
	}

	private static RepositoryFileCleanHandler repositoryFileCleanHandler = null;

	public static RepositoryFileCleanHandler getRepositoryFileCleanHandler(){
		return repositoryFileCleanHandler;
	}

	private static TempRepositoryFileCleanHandler tempRepositoryFileCleanHandler = null;

	public static TempRepositoryFileCleanHandler getTempRepositoryFileCleanHandler(){
		return tempRepositoryFileCleanHandler;
	}

	/**
	 * Typed Object because the configured class may implement either OZSchedulerIdleTime or
	 * OZSchedulerIdleTimeOZLog; starts null and is set back to null when loading the configured
	 * class fails.
	 */
	private static Object ozSchedulerIdleTime = null;

	private static String idleTimeClassname = "";

	private static int idleTimeOvertime = 0;

	/**
	 * Set to the current time in milliseconds by applyConfiguration when an idle-time service
	 * exists and the overtime is positive; otherwise it keeps its previous value.
	 */
	private static long idleTime = 0;

	private static boolean idleTimeActive = false;

	public static Object getOZSchedulerIdleTime() {
		return ozSchedulerIdleTime;
	}

	public static int getIdleTimeOvertime() {
		return idleTimeOvertime;
	}

	public static long getIdleTime() {
		return idleTime;
	}

	public static void setIdleTime(long idleTime) {
		PropertiesManager.idleTime = idleTime;
	}

	public static boolean getIdleTimeActive() {
		return idleTimeActive;
	}

	public static void setIdleTimeActive(boolean idleTimeActive) {
		PropertiesManager.idleTimeActive = idleTimeActive;
	}

	public static String getResultAppenderType() {
		return resultAppenderType;
	}

	public static String getResultDatePattern() {
		return resultDatePattern;
	}

	public static String getDefaultRollingType(){
		return defaultRollingType;
	}

	private static SvgRepositoryCleaner svgViewerRepositoryClean = null;

	public static SvgRepositoryCleaner getSVGViewerRepositoryClean(){
		return svgViewerRepositoryClean;
	}

	public static int getSVGViewerRepositoryCleanTime() {
		return svgViewerRepositoryCleanTime;
	}

	public static String getSVGViewerRepositoryPath() {
		return svgViewerRepositoryPath;
	}

	public static String getConnectionServlet() {
		return connectionServlet;
	}

	private static int maxHistory = 0;

	public static int getMaxHistory(){
		return maxHistory;
	}

	/**
	 * Holds the same value as schedulerHome after initialize, and '.' until then.
	 */
	private static String ozSchedulerHomePath = ".";

	public static String getOZSchedulerHomePath(){
		return ozSchedulerHomePath;
	}

	private static String smtpUserId=null;
	private static String smtpUserPassword=null;

	/**
	 * Builds a new authenticator on each call from the credentials that applyConfiguration
	 * resolved. Returns null when no user ID is set. When an ID is set, the password passed is
	 * never null, because applyConfiguration turns a missing password into an empty string.
	 */
	public static Authenticator getSMTPAuthenticator(){
		if((null != smtpUserId) && (!"".equals(smtpUserId))){
			return new SmtpAuthenticator(smtpUserId, smtpUserPassword);
		}else{
			return null;
		}
	}

	/**
	 * Maps each UDE name to its class name. applyConfiguration rebuilds it from keys of the form
	 * OZ_UDE.<name>.classname. getUDEClass returns this map itself, not a copy, and saveProperties
	 * writes its entries.
	 */
	private static HashMap udeClassMap = new HashMap();

	public static HashMap getUDEClass(){
		return udeClassMap;
	}

	/**
	 * Applies a new set of settings and writes it to disk. The port is reset to MIN_VALUE so
	 * applyConfiguration takes SchedulerPort from tmpProperties; because set2config is false
	 * there, a missing SchedulerPort throws. Other missing keys either keep their current value or
	 * fall back to a default, depending on how applyConfiguration reads each one. If saving fails,
	 * loadConfiguration rebuilds the state from the log and server files before the exception is
	 * rethrown.
	 */
	public static synchronized void setProperties(SortProperties tmpProperties) throws SchedulerException {
		schedulerPort = Integer.MIN_VALUE;
		applyConfiguration(tmpProperties, false);
		try {
			saveProperties();
		} catch (SchedulerException e) {
			loadConfiguration();
			throw e;
		}
	}

	/**
	 * Writes two files in turn: first the main properties file with the home, port and file paths,
	 * then the server properties file with the server settings. A failed
	 * OZScheduler.checkViewerType is turned into an IOException before the server file is opened,
	 * so that file stays untouched while the main file has already been rewritten. Raw path values
	 * are written so %SCH_HOME% tokens survive.
	 */
	private static synchronized void saveProperties() throws SchedulerException{
		cat.info("Start save properties...");

		PrintWriter pw = null;
		FileOutputStream fos = null;
		Date lastMod = new Date();

		try {
			fos = new FileOutputStream(propertiesFilePath, false);
			pw = new PrintWriter(new OutputStreamWriter(fos));

			pw.println("###");
			pw.println("###    ozschedluer.Properties Infomation");
			pw.println("###    Last Modified : " + lastMod);
			pw.println("###");
			pw.println();
			pw.println("path.oz.scheduler.home=" + schedulerHome);
			pw.println("SchedulerPort=" + schedulerPort);
			pw.println();
			pw.println("path.scheduler.file=" + schedulerFilePath);
			pw.println("path.scheduler.license=" + licenseFilePath);
			pw.println("path.scheduler_log.file=" + schedulerLogFilePath);
			pw.println();
			pw.println("###    End.");
			pw.flush();
		} catch (IOException ioe) {
			throw new SchedulerException( "Can't save File " + "ozschedluer.Properties");
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}


		try {
			// ViewerType 체크
			// 해당 함수는 SchedulerException을 던지므로 try-catch로 감싸고
			// IOException으로 변환하여 던져서 기존 throws문을 사용할 수 있도록 한다.
			try	{
				OZScheduler.checkViewerType();
			} catch(SchedulerException e) {
				throw new IOException(e.getMessage());
			}

			fos = new FileOutputStream(schedulerServerFilePath, false);
			pw = new PrintWriter(new OutputStreamWriter(fos));

			pw.println("###");
			pw.println("###    ozschedluer_server.Properties Infomation");
			pw.println("###    Last Modified : " + (new Date()));
			pw.println("###");
			pw.println();
			pw.println("ErrorNotifyToSender=" + errorNotifyToSender);
			pw.println("ExternalProgramFilePath=" + externalProgramFilePath);
			pw.println("MailFrom=" + mailFrom);
			pw.println("RepositoryFileRootPath=" + repositoryFileRootPath);
			pw.println("RepositoryFileDeleteTime="+repositoryFileDeleteTime);
			pw.println("SMTPServer=" + smtpServer);
			pw.println("SMTPServerPort=" + smtpServerPort);
			// Credentials come from configProperties, not from the resolved fields, so they are
			// written back in the form they were configured; readStringProperty mirrors new values
			// into configProperties. A non-empty _encrypted ID wins over the plain ID, and an
			// _encrypted password is kept even when empty, ahead of the plain password.
			String tmpID = readStringProperty(configProperties, "SMTPUserID", null, false);
			String tmpPWD = readStringProperty(configProperties, "SMTPUserPassword", null, false);
			String tmpIDText = readStringProperty(configProperties, "SMTPUserID_encrypted", null, false);
			String tmpPWDText = readStringProperty(configProperties, "SMTPUserPassword_encrypted", null, false);
			if((null != tmpIDText) && (!"".equals(tmpIDText))){
				pw.println("SMTPUserID_encrypted="+tmpIDText);
			}else if(null != tmpID){
				pw.println("SMTPUserID="+tmpID);
			}
			if(null != tmpPWDText){
				if(tmpPWDText.equals("")){
					pw.println("SMTPUserPassword_encrypted=");
				}else{
					pw.println("SMTPUserPassword_encrypted="+tmpPWDText);
				}
			}else if(null != tmpPWD){
				pw.println("SMTPUserPassword="+tmpPWD);
			}
			pw.println("SchedulingInfoFilePath=" + schedulingInfoFilePath);
			pw.println("TempRepositoryFilePath=" + tempRepositoryFilePath);
			pw.println("TempRepositoryFileDeleteDay="+tempRepositoryFileDeleteDay);
			pw.println("ViewerType=" + viewerType);
			if (viewerConcurrentCount == Integer.MAX_VALUE) {
				pw.println("ViewerConcurrentCount=" + "n");
			} else {
				pw.println("ViewerConcurrentCount=" + viewerConcurrentCount);
			}
			pw.println("ViewerTimeout=" + viewerTimeout);
			pw.println("TaskRetry=" + taskRetry);
			pw.println("MailSendRetryCount=" + mailSendRetryCount);
			pw.println("MailSendRetryPeriodTime=" + mailSendRetryPeriodTime);
			pw.println("SMTPConnectionTimeout="+smtpConnectionTimeout);
			pw.println("SMTPSendTimeout="+smtpSendTimeout);
			pw.println("TaskHoliday=" + taskHoliday);
			pw.println("PrefixSubjectMessage=" + subjectPrefix);
			pw.println("EnableSSL=" + enableSSL);
			// ViewerDebug is written only when true; a false value just leaves the key out, and
			// applyConfiguration's default of false applies on reload.
			if(viewerDebug){
				pw.println("ViewerDebug="+viewerDebug);
			}
			Set ks = udeClassMap.keySet();
			Iterator it = ks.iterator();

			while(it.hasNext()){
				String key = (String) it.next();
				String value = (String) udeClassMap.get(key);
				pw.println("OZ_UDE."+key+".classname="+value);
			}

			pw.println("IdleTime.Classname="+idleTimeClassname);
			pw.println("IdleTime.Overtime="+idleTimeOvertime);
			pw.println("LimitedViewerCount_MemoryPercentage=" + memoryPercentage);
			pw.println("RepositoryUniqueFileName=" + uniqueFileName);
			pw.println();
			pw.println("###    End.");
			pw.flush();

		} catch (IOException ioe) {
			throw new SchedulerException( 20301005, "Can't save File " + "ozschedluer_server.Properties" + " : " + ioe.getMessage() );
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}

		cat.info("End save properties.");
	}

	/**
	 * Combines the current time to the second with a serial index, giving 'TP_' + a 12-digit
	 * yyMMddHHmmss stamp + '_' + index + '_.ogg'. Names made within the same second differ only
	 * through getSerialIndex.
	 */
	public static String getTemporaryDMName() {
		int index = getSerialIndex();

		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date());

		return "TP_"+ date +"_" + index +"_" + ".ogg";
	}


	/**
	 * Added to the clock value in getSerialIndex. It runs through 0 to 1000, because the reset
	 * happens only once it has passed 1000.
	 */
	private static int serialCounter  = 0;
	/**
	 * 파일명을 생성하기 위한 숫자 Index를 구한다.<br>
	 * 1000개 단위로 재활용
	 *
	 * @return getIndex의 숫자
	 */
	public static synchronized int getSerialIndex() {
		if(serialCounter > 1000) {
			serialCounter = 0;
		}

		// Adds the counter to the current milliseconds and keeps the digits after the first four.
		// With a 13-digit time of 1234567890123 and a counter of 5, the sum 1234567890128 becomes
		// the string '567890128', which parses to 567890128. Dropping four of thirteen digits
		// keeps the result within int range.
		long time = System.currentTimeMillis() + serialCounter++;
		String index = (new Long(time)).toString();

		return Integer.parseInt(index.substring(4));
	}

	/**
	 * Returns a new snapshot of the server settings under the key names applyConfiguration reads.
	 * The viewer type goes under 'ViewType', which applyConfiguration accepts when ViewerType is
	 * empty or missing. The snapshot includes SchedulerPort, which setProperties requires.
	 */
	public static SortProperties getProperties(){
		SortProperties tmpProperties = new SortProperties();
		tmpProperties.setProperty("ErrorNotifyToSender", ""+ errorNotifyToSender);
		tmpProperties.setProperty("ExternalProgramFilePath", externalProgramFilePath);
		tmpProperties.setProperty("MailFrom", mailFrom);
		tmpProperties.setProperty("RepositoryFileRootPath", repositoryFileRootPath);
		tmpProperties.setProperty("RepositoryFileDeleteTime",repositoryFileDeleteTime+"");
		tmpProperties.setProperty("SMTPServer", smtpServer);
		tmpProperties.setProperty("SMTPServerPort", ""+ smtpServerPort);
		tmpProperties.setProperty("SchedulerPort", ""+ schedulerPort);
		tmpProperties.setProperty("SchedulingInfoFilePath", schedulingInfoFilePath);
		tmpProperties.setProperty("TempRepositoryFilePath", tempRepositoryFilePath);
		tmpProperties.setProperty("TempRepositoryFileDeleteDay", tempRepositoryFileDeleteDay+"");
		tmpProperties.setProperty("ViewType", viewerType);
		/* 정수형 값 대신 문자열 "n"으로 입력 */
		if (viewerConcurrentCount == Integer.MAX_VALUE) {
			tmpProperties.setProperty("ViewerConcurrentCount", "n");
		} else {
			tmpProperties.setProperty("ViewerConcurrentCount", viewerConcurrentCount + "");
		}
		tmpProperties.setProperty("ViewerTimeout", viewerTimeout + "");
		tmpProperties.setProperty("TaskRetry", taskRetry + "");
		tmpProperties.setProperty("MailSendRetryCount",mailSendRetryCount+"");
		tmpProperties.setProperty("MailSendRetryPeriodTime",mailSendRetryPeriodTime+"");
		tmpProperties.setProperty("TaskHoliday", taskHoliday + "");
		// SMTP credentials are taken from configProperties with the same precedence as in
		// saveProperties.
		String tmpID = readStringProperty(configProperties, "SMTPUserID", null, false);
		String tmpPWD = readStringProperty(configProperties, "SMTPUserPassword", null, false);
		String tmpIDText = readStringProperty(configProperties, "SMTPUserID_encrypted", null, false);
		String tmpPWDText = readStringProperty(configProperties, "SMTPUserPassword_encrypted", null, false);
		if((null != tmpIDText) && (!"".equals(tmpIDText))){
			tmpProperties.setProperty("SMTPUserID_encrypted", tmpIDText);
		}else if(null != tmpID){
			tmpProperties.setProperty("SMTPUserID", tmpID);
		}
		if((null != tmpPWDText)){
			if(tmpPWDText.equals("")){
				tmpProperties.setProperty("SMTPUserPassword_encrypted", "");
			}else{
				tmpProperties.setProperty("SMTPUserPassword_encrypted", tmpPWDText);
			}
		}else if(null != tmpPWD){
			tmpProperties.setProperty("SMTPUserPassword", tmpPWD);
		}
		tmpProperties.setProperty("EnableSSL", enableSSL+"");
		tmpProperties.setProperty("PrefixSubjectMessage", subjectPrefix);
		Set ks = udeClassMap.keySet();
		Iterator it = ks.iterator();
		while(it.hasNext()){
			String key = (String) it.next();
			String value = (String) udeClassMap.get(key);
			tmpProperties.setProperty("OZ_UDE."+key+".classname",""+value);
		}

		tmpProperties.setProperty("SMTPConnectionTimeout",smtpConnectionTimeout+"");
		tmpProperties.setProperty("SMTPSendTimeout",smtpSendTimeout+"");
		tmpProperties.setProperty("IdleTime.Classname",idleTimeClassname+"");
		tmpProperties.setProperty("IdleTime.Overtime",idleTimeOvertime+"");
		tmpProperties.setProperty("LimitedViewerCount_MemoryPercentage",memoryPercentage+"");
		tmpProperties.setProperty("RepositoryUniqueFileName",uniqueFileName+"");
		return tmpProperties;
	}

	/**
	 * Reports the current SVG viewer settings under the same keys that setHtml5SVGViewerProperties
	 * and initSVGViewer read.
	 */
	public static SortProperties getHtml5SVGViewerProperties(){
		SortProperties tmpProperties = new SortProperties();
		tmpProperties.setProperty("html5SVGViewerRepositoryFilePath", svgViewerRepositoryPath);
		tmpProperties.setProperty("deleteFileTime", svgViewerRepositoryCleanTime+"");
		tmpProperties.setProperty("html5SVGServerURL", connectionServlet);
		return tmpProperties;
	}

	/**
	 * Validates first: deleteFileTime must parse as an int, and a missing value also fails, and
	 * the repository directory must exist or be creatable. The fields change only after the output
	 * file has been opened, so an earlier failure leaves the old values in place. The repository
	 * path is stored and written expanded, without the %SCH_HOME% token.
	 */
	public static void setHtml5SVGViewerProperties(SortProperties tempProperties) throws SchedulerException{
		cat.info("Start save properties...");

		PrintWriter pw = null;
		Date lastMod = new Date();

		try {
			String tmpRepositoryFile = tempProperties.getProperty("html5SVGViewerRepositoryFilePath");
			String tmpDeleteTime = tempProperties.getProperty("deleteFileTime");
			String tmpServletUrl = tempProperties.getProperty("html5SVGServerURL");
			int tempDeleteTime = Integer.parseInt(tmpDeleteTime);

			String path = replaceSCHHOME(tmpRepositoryFile);
			ensureDirectory(path);

			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(html5SVGViewerFilePath, false)));

			svgViewerRepositoryPath = path;
			svgViewerRepositoryCleanTime = tempDeleteTime;
			connectionServlet = tmpServletUrl;

			pw.println("###");
			pw.println("###    html5svgviewer.properties Infomation");
			pw.println("###    Last Modified : " + lastMod);
			pw.println("###");
			pw.println();
			pw.println("html5SVGViewerRepositoryFilePath=" + svgViewerRepositoryPath);
			pw.println("deleteFileTime=" + svgViewerRepositoryCleanTime);
			pw.println("html5SVGServerURL=" + connectionServlet);
			pw.println();
			pw.println("###    End.");
			pw.flush();
		} catch(NumberFormatException e){
			throw new SchedulerException(e.getMessage());
		} catch (IOException ioe) {
			throw new SchedulerException("Can't save File " + "html5svgviewer.properties");
		} finally {
			try {
				if (pw != null)
					pw.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads a string setting with three outcomes. A missing key returns null when set2config is
	 * false, so callers can keep their current value. A missing key with set2config true logs a
	 * warning, stores def in props and returns def. A present key is also copied into
	 * configProperties when props is not equal to it, which keeps configProperties the source that
	 * saveProperties and getProperties read credentials from.
	 */
	private static String readStringProperty(SortProperties props, String key,
			String def, boolean set2config){
		String ret;
		ret = props.getProperty(key);
		if(ret == null && !set2config) {
			return null;
		}

		if(ret == null) {
			cat.warn("[Key : "+key+"] Configuration value doesn't exist. "+
					"Default value("+def + ") will be used.");
			props.put(key, def);
			return def;
		}

		// 다른 객체이면 원본 설정에도 값을 반영한다.
		if(ret != null && !(configProperties.equals(props) )){
			configProperties.put(key, ret);
		}
		return ret;
	}

	/**
	 * Returns, in a new three-element array, the server, the port as text and the sender address,
	 * in that order.
	 */
	public static synchronized String[] getMailInfo() {
		String[] returnVal = new String[3];
		returnVal[0] = smtpServer;
		returnVal[1] = String.valueOf(smtpServerPort);
		returnVal[2] = mailFrom;
		return returnVal;
	}

	/**
	 * Reads the log configuration file again on each call and returns it with %SCH_HOME% expanded
	 * in every value; it changes neither configProperties nor the logging setup.
	 */
	public static SortProperties getLogConfiguration() throws SchedulerException{
		try {
			SortProperties props = new SortProperties();
			props.load(new FileInputStream(logConfigFilePath));

			SortProperties retProps = new SortProperties();
			Vector v = props.propertyNames();
			for (int i = 0; i < v.size(); i++) {
				String key = (String) v.elementAt(i);
				retProps.put(key, replaceSCHHOME(props.getProperty(key)));
			}
			return retProps;
		} catch (FileNotFoundException e) {
			throw new SchedulerException(20301001, "[Log-Info File : "+ logConfigFilePath + "] Logging information file not found.");
		} catch (IOException e) {
			throw new SchedulerException(20301002, "[Log-Info File : "+ logConfigFilePath + "] In reading data from logging information file, IOException occured.");
		}
	}

	/**
	 * Must run before anything that logs, because it assigns cat and the OZScheduler loggers. The
	 * log file is loaded into configProperties first, and loadConfiguration later replaces it with
	 * the server file. LogConfigurator2 is applied only when the file has at least one key and no
	 * key starts with 'log4j'. The ResultLog values are read after cat is assigned, because the
	 * read helpers may log a warning.
	 */
	private static void initLogging() throws SchedulerException {
		SortProperties log4jProperties = null;
		try {
			configProperties = new SortProperties();
			configProperties.load(new FileInputStream(logConfigFilePath));
		} catch (FileNotFoundException e) {
			throw new SchedulerException(20301001, "[Log-Info File : " + logConfigFilePath + "] Logging information file not found.");
		} catch (IOException e) {
			throw new SchedulerException(20301002, "[Log-Info File : " + logConfigFilePath + "] In reading data from logging information file, IOException occured.");
		}

		boolean useLog4j = false;
		Vector v = configProperties.propertyNames();
		log4jProperties = new SortProperties();

		Properties tmpProperties = new Properties();
		for (int i = 0; i < v.size(); i++) {
			String key = (String) v.elementAt(i);
			if (key.startsWith("log4j")) {
				useLog4j = true;
			}
			log4jProperties.put(key, replaceSCHHOME(configProperties.getProperty(key)));
			tmpProperties.put(key, replaceSCHHOME(configProperties.getProperty(key)));
			if(key.endsWith("ROLLING_FILE.File")){
				logAppenderFileName = replaceSCHHOME(configProperties.getProperty(key));
			}
		}

		if (!useLog4j && (v.size() > 0)) {
			LogConfigurator2 l4jConf = new LogConfigurator2();
			l4jConf.configure(log4jProperties);
		}

		// Execute Commnad에서 사용할 script file 지워지는 column 설정.
		String value = configProperties.getProperty("REMOVE_PARAM_FILE");
		if(value == null || value.trim().length() == 0){
			removeParamFile = REMOVE_PARAM_FILE_TRUE;
		}else if(value.equalsIgnoreCase("false")){
			removeParamFile = REMOVE_PARAM_FILE_FALSE;
		}else if(value.equalsIgnoreCase("none")){
			removeParamFile = REMOVE_PARAM_FILE_NONE;
		}else{
			removeParamFile = REMOVE_PARAM_FILE_TRUE;
		}

		// The OZHTML5Manager logger replaces the OZScheduler one when the SVG service flag is set.
		OZScheduler.cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZScheduler");	// for OZScheduler log
		if(OZScheduler.SVGSERVICE){
			OZScheduler.cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".OZHTML5Manager");
		}
		OZScheduler.monitorCat = OZLogManager.getLogger("scheduler_monitor");	// for Memory and Session log

		cat = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".PropertiesManager");	// for PropertiesManager log

		// Defaults are 500KB, which parses to 512000 bytes, 3 backups, the rolling type from
		// defaultRollingType and the date pattern yyyy-MM-dd.
		maxResultFileSize = parseFileSize(readStringProperty(log4jProperties, "ResultLog.MaxFileSize", "500KB", true));
		maxResultBackupIndex = readIntProperty(log4jProperties, "ResultLog.MaxBackupIndex", 3, true);
		resultAppenderType = readStringProperty(log4jProperties, "ResultLog.RollingType", defaultRollingType, true);
		resultDatePattern = readStringProperty(log4jProperties, "ResultLog.DatePattern", "yyyy-MM-dd", true);

		if(loaderFlag){
			return;
		}
	}

	/**
	 * Accepts a whole number with an optional KB, MB or GB suffix in any case, multiplied by 1024,
	 * 1048576 or 1073741824. For example, '500kb' gives 500 * 1024 = 512000 and '2000' stays 2000
	 * bytes. Everything from the first matching suffix on is cut, and a value that is not a whole
	 * number, such as '1.5MB', throws SchedulerException.
	 */
	private static long parseFileSize(String value) throws SchedulerException {
		value = value.trim().toUpperCase();

		long factor = 1;
		int idx;
		if ((idx = value.indexOf("KB")) != -1) {
			factor = 1024;
			value = value.substring(0, idx);
		} else if ((idx = value.indexOf("MB")) != -1) {
			factor = 1048576;
			value = value.substring(0, idx);
		} else if ((idx = value.indexOf("GB")) != -1) {
			factor = 1073741824;
			value = value.substring(0, idx);
		}
		try {
			return Long.parseLong(value) * factor;
		} catch (NumberFormatException e) {
			throw new SchedulerException("Result log file size("+ value+ ") is invalid.");
		}
	}

	/**
	 * Accepts an existing directory and creates a missing one together with its parents, after
	 * passing the name through PathNormalizer. Throws when the path is a file or when creation
	 * fails.
	 */
	private static void ensureDirectory(String dirName) throws SchedulerException {
		File dir = new File(PathNormalizer.normalize(dirName));

		if (dir.exists()) {
			if (dir.isDirectory()) {

			} else {
				throw new SchedulerException(20601002, "'" + dir
						+ "' is not a directory");
			}
		} else {
			if (!dir.mkdirs()) {
				throw new SchedulerException(20601001,
						"can't make a directory '" + dir + "'..");
			} else {
				cat.info(dir + " directory is newly created.");
			}
		}
	}

	/**
	 * Returns Integer.MIN_VALUE when the key is missing and set2config is false, or when the value
	 * is not a number, as a marker distinct from any default. With set2config true, a missing key
	 * is logged, def is stored in props as text and def is returned. Unlike readStringProperty, it
	 * never copies values into configProperties.
	 */
	private static int readIntProperty(SortProperties props, String key,
			int def, boolean set2config) {
		int ret = 0;
		String v = props.getProperty(key);
		if(v == null && !set2config) {
			return Integer.MIN_VALUE;
		}
		if (v == null) {
			cat.warn("[Key : "+key+"] Configuration value doesn't exist. "+
					"Default value("+def + ") will be used.");
			props.put(key, String.valueOf(def));
			return def;
		}
		try {
			ret = Integer.parseInt(v);
		} catch (NumberFormatException e) {
			/* ViewerConcurrentCount 값에 문자열 "n"이 들어가면 Integer.MAX_VALUE 반환 */
			if (("ViewerConcurrentCount").equals(key)){
				// For ViewerConcurrentCount, 'n' in any case means unlimited, and any other
				// non-number also gives MAX_VALUE after an error is logged, never MIN_VALUE. In
				// that case applyConfiguration does not fall back to ViewConcurrentCount.
				if ("n".equalsIgnoreCase(v)) {
					ret = Integer.MAX_VALUE;
				} else {
					cat.error("[Key : "+ key + ", Value : "+ v + "] Configuration value is not valid number format.");
					ret = Integer.MAX_VALUE;
				}
			} else {
				cat.error("[Key : "+ key+", Value : "+ v+ "] Configuration value is not valid number format. "+ "Default value("+ def + ") will be used.");
				ret = Integer.MIN_VALUE;
			}
		}
		return ret;
	}

	/**
	 * Entry point for loading. It records the flag and runs initialize on a new instance, which
	 * initialize needs for class-path lookups through getClass.
	 */
	public static void startLoader(String propertiesFileName, boolean aviewer) throws SchedulerException {
		PropertiesManager.loaderFlag = aviewer;
		new PropertiesManager().initialize(propertiesFileName);
	}

	/**
	 * The order of steps matters. schedulerHome must be set before any replaceSCHHOME call, and
	 * the log, server and holiday paths must be set before loadConfiguration, which reads the
	 * first two and may check the holiday file. The home comes from the path.oz.scheduler.home
	 * system property, whose conf directory must then hold the file; otherwise the file is found
	 * on the class path, and its own path.oz.scheduler.home entry, or '.', gives the home.
	 */
	private void initialize(String propertiesFileName) throws SchedulerException {
		SortProperties mainProperties = null;
		String systemPropertyValue = System.getProperty("path.oz.scheduler.home");
		if (systemPropertyValue != null) {
			System.out.println("The path of OZScheduler home directory is set by System Property.");
			// In this branch the system property value is used without being made canonical.
			schedulerHome = new File(systemPropertyValue).getPath();
			mainProperties = loadFileProperties(new File(schedulerHome + "/conf", propertiesFileName).getPath());
		} else {
			mainProperties = loadClassPathProperties(propertiesFileName);
			systemPropertyValue = mainProperties.getProperty("path.oz.scheduler.home");
			if (systemPropertyValue == null) {
				systemPropertyValue = ".";
				System.out.println("Can't find 'path.oz.scheduler.home' in any where. Default value '.' will be used.");
			}
			// Resolved to a canonical path; if that fails, the absolute form of '.' is used.
			try {
				schedulerHome = new File(systemPropertyValue).getCanonicalPath();
			} catch (IOException e) {
				System.out.println("Can't find '"+ systemPropertyValue + "' in any where. Default value '.' will be used.");
				schedulerHome = new File(".").getAbsolutePath();
			}
		}
		ozSchedulerHomePath = schedulerHome;

		propertiesFilePath = schedulerHome + "/conf/ozscheduler.properties";

		logConfigFilePath = replaceSCHHOME(mainProperties.getProperty("path.scheduler_log.file", "%SCH_HOME%/conf/scheduler_server_log.properties"));

		schedulerServerFilePath = replaceSCHHOME(mainProperties.getProperty("path.scheduler.file", "%SCH_HOME%/conf/scheduler_server.properties"));

		taskHolidayFilePath = replaceSCHHOME(mainProperties.getProperty("path.taskholiday.file", "%SCH_HOME%/conf/TaskHoliday.xml"));

		loadConfiguration();

		// A SchedulerPort in the main properties overrides the one that loadConfiguration took
		// from the server file; with set2config false, a missing or invalid entry returns
		// MIN_VALUE and is ignored.
		int mainPort = readIntProperty(mainProperties, "SchedulerPort", 0, false);
		if (mainPort != Integer.MIN_VALUE) {
			schedulerPort = mainPort;
		}

		// Stored unexpanded, unlike schedulerServerFilePath and logConfigFilePath, because
		// saveProperties writes these two back into the main file.
		schedulerFilePath = mainProperties.getProperty("path.scheduler.file", "%SCH_HOME%/conf/scheduler_server.properties");
		schedulerLogFilePath = mainProperties.getProperty("path.scheduler_log.file", "%SCH_HOME%/conf/scheduler_server_log.properties");
		AppenderLoader.initAppender(cat,ozSchedulerHomePath,schedulerServerFilePath);

		html5SVGViewerFilePath = replaceSCHHOME(mainProperties.getProperty("path.scheduler_svgviewer.file", "%SCH_HOME%/conf/html5svgviewer.properties"));
		// Needs html5SVGViewerFilePath from the line above and cat, which loadConfiguration has
		// already assigned.
		initSVGViewer();

		// Kept raw and possibly null when the key is absent; getLicenseFilePath expands %SCH_HOME%
		// on each call, and saveProperties writes this raw form.
		licenseFilePath = mainProperties.getProperty("path.scheduler.license");
		
		OZScheduler.lalala(replaceSCHHOME(mainProperties.getProperty("path.scheduler.license")));
	}
	
	public static String getLicenseFilePath() {
		return replaceSCHHOME(licenseFilePath);
	}
	
	/**
	 * Reloads everything from disk: the log file through initLogging, then the server file, then
	 * applyConfiguration with set2config true, so every missing key takes its default and is
	 * recorded in configProperties. A server file that cannot be read only prints a message and
	 * leaves configProperties empty, so all defaults apply.
	 */
	private static void loadConfiguration() throws SchedulerException {
		initLogging();

		try {
			configProperties = new SortProperties();
			configProperties.load(new FileInputStream(schedulerServerFilePath));
		} catch (IOException e) {
			System.out.println("[Configuration File : " + schedulerServerFilePath + "] In reading data from configuration file, IOException occured. Default values will be setted."+StringUtil2.stackTraceToString(e));
		}
		applyConfiguration(configProperties, true);
	}

	/**
	 * Any failure reading the SVG viewer file, a missing file included, falls back to the
	 * repository under home, a clean time of 60 and an empty servlet URL. The directory is then
	 * ensured, which can throw. Errors from creating the cleaner or from its first cleanAll run
	 * are only logged as warnings.
	 */
	private static void initSVGViewer() throws SchedulerException {
		try {
			svgViewerProperties = new SortProperties();
			svgViewerProperties.load(new FileInputStream(html5SVGViewerFilePath));
			svgViewerRepositoryPath = replaceSCHHOME(readStringProperty(svgViewerProperties, "html5SVGViewerRepositoryFilePath", "%SCH_HOME%/SVGViewerRepository", true));
			svgViewerRepositoryCleanTime = readIntProperty(svgViewerProperties, "deleteFileTime", 60, true);
			connectionServlet = readStringProperty(svgViewerProperties, "html5SVGServerURL", "", true);
		} catch(Exception e){
			svgViewerRepositoryPath = replaceSCHHOME("%SCH_HOME%/SVGViewerRepository");
			svgViewerRepositoryCleanTime = 60;
			connectionServlet = "";
		}
		ensureDirectory(svgViewerRepositoryPath);

		try {
			svgViewerRepositoryClean = new SvgRepositoryCleaner();
			cat.debug("SVGViewer repository clean service init.");
			svgViewerRepositoryClean.cleanAll(cat);
		} catch(Exception e) {
			cat.warn(e);
		}
	}

	/**
	 * Copies the settings from props into the static fields, then creates directories and starts
	 * or replaces the dependent services. With set2config true, used at startup and reload,
	 * missing keys get defaults that are written into props. With false, used by setProperties,
	 * many missing keys return null or MIN_VALUE; string fields then keep their value, while some
	 * numeric ones reset to a fixed default, and several keys are always read with true.
	 */
	private static void applyConfiguration(SortProperties props, boolean set2config) throws SchedulerException {
		/* properties내용 Log에 출력 */
		cat.info("--- Contents in Configuration Properties ---");
		Vector v = props.propertyNames();
		for (int i = 0; i < v.size(); i++) {
			String key = (String) v.elementAt(i);
			// Secret values stay out of the log: any key beginning with SMTPUserPassword, the
			// _encrypted form included, is masked, and USL.useCheck is always shown as true
			// whatever its value.
			if (key.equalsIgnoreCase("USL.useCheck")) {
				cat.info(key + "=true");
			} else if (key.startsWith("SMTPUserPassword")) {
				// 비밀번호는 Log에 남기지 않는다.
				cat.info(key + "=********");
			} else {
				cat.info(key + "=" + props.getProperty(key));
			}
		}
		cat.info("--------------------------------------------");

		// Each path setting keeps its raw text for saving and an expanded copy for use; with
		// set2config false, a missing key leaves both unchanged.
		String tempValue = readStringProperty(props, "SchedulingInfoFilePath", "%SCH_HOME%/ScheduledTask", set2config);
		if (tempValue != null) {
			taskInfoDir = replaceSCHHOME(tempValue);
			schedulingInfoFilePath = tempValue;
		}

		tempValue = readStringProperty(props, "TempRepositoryFilePath", "%SCH_HOME%/TempRepository", set2config);
		if (tempValue != null) {
			tempRepositoryDir = replaceSCHHOME(tempValue);
			tempRepositoryFilePath = tempValue;
		}
		// The port is read from this configuration only while it is still unset; initialize
		// overwrites it afterwards when the main properties hold a SchedulerPort, and
		// setProperties resets it to MIN_VALUE first so a new value here is taken.
		if (schedulerPort == Integer.MIN_VALUE) {
			// With set2config true, a missing key gives 9521. A non-numeric value, or a missing
			// one when set2config is false as in setProperties, yields MIN_VALUE and the exception
			// below.
			int propValue = readIntProperty(props, "SchedulerPort", 9521, set2config);
			if (propValue == Integer.MIN_VALUE && Integer.toString(propValue) != null) {
				throw new SchedulerException("Can't find Port to all *.properties");
			}
			schedulerPort = propValue;
		}

		tempValue = readStringProperty(props, "SMTPServer", "", set2config);
		if (tempValue != null) {
			smtpServer = tempValue;
		}
		int tempIntValue = readIntProperty(props, "SMTPServerPort", 25, set2config);
		if (tempIntValue != Integer.MIN_VALUE) {
			smtpServerPort = tempIntValue;
		}
		tempValue = readStringProperty(props, "MailFrom", "", set2config);
		if (tempValue != null) {
			mailFrom = tempValue;
		}
		tempValue = readStringProperty(props, "RepositoryFileRootPath", "%SCH_HOME%/Repository", set2config);
		if (tempValue != null) {
			repositoryRootDir = replaceSCHHOME(tempValue);
			repositoryFileRootPath = tempValue;
		}
		tempValue = readStringProperty(props, "ExternalProgramFilePath", "%SCH_HOME%/External", set2config);
		if (tempValue != null) {
			externalProgramDir = replaceSCHHOME(tempValue);
			externalProgramFilePath = tempValue;
		}

		// ViewerType is read without a default, so an empty or missing value can fall back to the
		// older ViewType key that getProperties writes; the ActiveX default applies only through
		// that fallback.
		tempValue = readStringProperty(props, "ViewerType", "ActiveX", false);
		if(StringUtil2.isNullOrEmpty(tempValue)){
			tempValue = readStringProperty(props, "ViewType", "ActiveX", set2config);
			if(tempValue != null){
				viewerType = tempValue;
			}
		}else{
			viewerType = tempValue;
		}

		if("Applet".equalsIgnoreCase(tempValue)){
			if(AppenderLoader.appletRequiresJre15){
				cat.error("Applet Viewer is available in more than JRE1.5. your jre version is "+AppenderLoader.jreVersion+". Therefore ActiveX is set.");
			}
		}

		tempValue = readStringProperty(props, "ErrorNotifyToSender", "false", set2config);
		if (tempValue != null) {
			errorNotifyToSender = tempValue.equalsIgnoreCase("true");
		}

		tempValue = readStringProperty(props, "ViewerDebug", "false", true);
		if(tempValue != null){
			viewerDebug = tempValue.equalsIgnoreCase("true");
		}

		// Only an exact lowercase 'true' turns these two on, unlike the case-insensitive checks
		// elsewhere.
		leaveDataModuleWhenExport = (props.getProperty("LeaveDataModuleWhenExportingReport", "false").equals("true"));
		executeDebug = (props.getProperty("ExecuteDebug", "false").equals("true"));

		// Both are cleared before each read so that removed keys do not linger. The plain values
		// are taken first.
		smtpUserId = null;
		smtpUserPassword = null;

		String tmpID = readStringProperty(props, "SMTPUserID", null, set2config);
		String tmpPWD = readStringProperty(props, "SMTPUserPassword", null, set2config);
		String tmpIDText = readStringProperty(props, "SMTPUserID_encrypted", null, set2config);
		String tmpPWDText = readStringProperty(props, "SMTPUserPassword_encrypted", null, set2config);

		if((null != tmpID) && (!"".equals(tmpID))) {
			smtpUserId = tmpID;
		}
		if(null != tmpPWD) {
			smtpUserPassword = tmpPWD;
		}

		// An _encrypted value overrides the plain one, using the second element of the array
		// Auth.denc returns. An empty _encrypted password yields an empty password, and an ID with
		// no password at all gets an empty one below.
		if ((null != tmpIDText) && (!"".equals(tmpIDText))) {
			smtpUserId = Auth.denc(tmpIDText)[1];
		}

		if (null != tmpPWDText) {
			if (tmpPWDText.equals("")) {
				smtpUserPassword = "";
			} else {
				smtpUserPassword = Auth.denc(tmpPWDText)[1];
			}
		}

		if((null != smtpUserId) &&
				(null == smtpUserPassword)){
			smtpUserPassword = "";
		}

		// ViewerConcurrentCount is read without a default, so a missing entry can fall back to the
		// older ViewConcurrentCount key; only that fallback uses MAX_VALUE, unlimited, as its
		// default.
		tempIntValue = readIntProperty(props, "ViewerConcurrentCount", Integer.MAX_VALUE, false);
		if (tempIntValue != Integer.MIN_VALUE) {
			viewerConcurrentCount = tempIntValue;
		} else {
			tempIntValue = readIntProperty(props, "ViewConcurrentCount",Integer.MAX_VALUE, set2config);
			if (tempIntValue != Integer.MIN_VALUE) {
				viewerConcurrentCount = tempIntValue;
			}
		}

		viewerTimeout = readIntProperty(props, "ViewerTimeout", 0, set2config);
		if (viewerTimeout == Integer.MIN_VALUE) {
			viewerTimeout = 0;
		}

		/*
		 * TaskRetry on/off 설정
		 */
		boolean taskRet = "true".equalsIgnoreCase(readStringProperty(props, "TaskRetry", "true", true));
		// TaskRetry is always read with set2config true, so a missing key turns retry back on,
		// even when called from setProperties.
		taskRetry = taskRet;

		// A missing or invalid count falls back to 0 retries, and a missing or invalid period
		// falls back to 30.
		mailSendRetryCount = readIntProperty(props, "MailSendRetryCount", DEFAULT_MAILSENDRETRYCOUNT, set2config);
		if (mailSendRetryCount == Integer.MIN_VALUE) {
			mailSendRetryCount = DEFAULT_MAILSENDRETRYCOUNT;
		}
		mailSendRetryPeriodTime = readIntProperty(props, "MailSendRetryPeriodTime", DEFAULT_MAILSENDRETRYPERIODTIME, set2config);
		if (mailSendRetryPeriodTime == Integer.MIN_VALUE) {
			mailSendRetryPeriodTime = DEFAULT_MAILSENDRETRYPERIODTIME;
		}

		taskHoliday = "true".equalsIgnoreCase(readStringProperty(props, "TaskHoliday", "false", true));

		// The holiday file is checked here only when holidays are enabled, so taskHolidayFilePath
		// must already have been set by initialize.
		if (taskHoliday) {
			new TaskHolidayChecker(taskHolidayFilePath).check();
		}

		// If any of these three directories cannot be ensured, the exception stops the remaining
		// settings below from being applied.
		ensureDirectory(taskInfoDir);
		ensureDirectory(tempRepositoryDir);
		ensureDirectory(externalProgramDir);

		enableSSL = "true".equalsIgnoreCase(readStringProperty(props, "EnableSSL", "false", true));

		subjectPrefix = readStringProperty(props, "PrefixSubjectMessage", "", true);

		// Keys of the form OZ_UDE.<name>.classname are cut to <name> by dropping the first 7
		// characters and everything from the last dot, so 'OZ_UDE.mail.classname' gives 'mail'.
		// Entries with an empty value, or a class that cannot be loaded, are left out. Clearing
		// the map first drops names that were removed from the settings.
		Vector vect = props.propertyNames();
		udeClassMap.clear();
		for(int i = 0; i < vect.size(); i++){
			String key = (String) vect.get(i);
			if(key.startsWith("OZ_UDE")){
				String value = props.getProperty(key);
				if(!StringUtil2.isNullOrEmpty(value)){
					int startIndex1 = 7;
					int endIndex1 = key.lastIndexOf(".");
					key = key.substring(startIndex1, endIndex1);
					try{
						Class.forName(value);
						udeClassMap.put(key, value);
					}catch (Exception e) {
						cat.warn("UDE Class ["+key+"="+value+"] is not classpath error.", e);
					}
				}
			}
		}

		smtpConnectionTimeout = readIntProperty(props, "SMTPConnectionTimeout", 0, set2config);
		if(smtpConnectionTimeout == Integer.MIN_VALUE){
			smtpConnectionTimeout = 0;
		}

		smtpSendTimeout = readIntProperty(props, "SMTPSendTimeout", 0, set2config);
		if(smtpSendTimeout == Integer.MIN_VALUE){
			smtpSendTimeout = 0;
		}

		// A non-empty class name creates a new instance and calls init on it with cat, or with its
		// underlying category. Any Throwable, a class of neither interface included, is logged and
		// sets the service to null. An empty name leaves the field as it was.
		idleTimeClassname = readStringProperty(props, "IdleTime.Classname", "", true);

		try{
			if(idleTimeClassname.length()>0){
				ozSchedulerIdleTime = Class.forName(idleTimeClassname).newInstance();
				cat.debug("oz scheduler ideltime service init.");
				if (ozSchedulerIdleTime instanceof OZSchedulerIdleTime)
					((OZSchedulerIdleTime)ozSchedulerIdleTime).init(((OZCategory)cat).getCategory());
				else
					((OZSchedulerIdleTimeOZLog)ozSchedulerIdleTime).init(cat);
			}
		}catch(Throwable e){
			cat.warn("IdleTime Class ["+idleTimeClassname+"] is not classpath error.", e);
			ozSchedulerIdleTime = null;
		}

		idleTimeOvertime = readIntProperty(props, "IdleTime.Overtime", 0, set2config);
		if (idleTimeOvertime == Integer.MIN_VALUE) {
			idleTimeOvertime = 0;
		}


		// The start time is recorded only when both a service and a positive overtime exist.
		if (ozSchedulerIdleTime != null && idleTimeOvertime > 0) {
			idleTime = System.currentTimeMillis();
		}

		if(viewerConcurrentCount==Integer.MAX_VALUE && viewerType.equalsIgnoreCase("Applet")){
			memoryPercentage = readIntProperty(props, "LimitedViewerCount_MemoryPercentage", 0, set2config);
			if (memoryPercentage == Integer.MIN_VALUE) {
				memoryPercentage = 0;
			}
		}else{
			memoryPercentage = 0;
		}

		// Any running handler is stopped and dropped before the delay is read, so a reload never
		// leaves two handlers and a delay of 0 or less leaves none.
		if(repositoryFileCleanHandler!=null){
			repositoryFileCleanHandler.stop();
			repositoryFileCleanHandler = null;
		}

		repositoryFileDeleteTime = readIntProperty(props, "RepositoryFileDeleteTime", 0, set2config);
		if (repositoryFileDeleteTime == Integer.MIN_VALUE) {
			repositoryFileDeleteTime = 0;
		}

		if(repositoryFileDeleteTime>0){
			repositoryFileCleanHandler = new RepositoryFileCleanHandler(repositoryFileDeleteTime);
			repositoryFileCleanHandler.scheduleCleaning();
		}

		// The temporary repository cleaner follows the same stop-then-recreate rule.
		if(tempRepositoryFileCleanHandler!=null){
			tempRepositoryFileCleanHandler.stop();
			tempRepositoryFileCleanHandler = null;
		}
		tempRepositoryFileDeleteDay = readIntProperty(props, "TempRepositoryFileDeleteDay", 0, set2config);
		if (tempRepositoryFileDeleteDay == Integer.MIN_VALUE) {
			tempRepositoryFileDeleteDay = 0;
		}

		if(tempRepositoryFileDeleteDay>0){
			tempRepositoryFileCleanHandler = new TempRepositoryFileCleanHandler(tempRepositoryFileDeleteDay);
			tempRepositoryFileCleanHandler.schedule();
		}
		
		// Read with set2config true, so it returns to false whenever the key is absent.
		boolean tmpUniqueFileName = "true".equalsIgnoreCase(readStringProperty(props, "RepositoryUniqueFileName", "false", true));
		uniqueFileName = tmpUniqueFileName;
	}

	/**
	 * Reads a properties file from disk; any IOException, a missing file included, becomes a
	 * SchedulerException.
	 */
	private SortProperties loadFileProperties(String fileName) throws SchedulerException {
		try {
			FileInputStream fis = new FileInputStream(fileName);
			System.out.println("Found '" + fileName + "' in %SCH_HOME%/conf.");
			SortProperties props = new SortProperties();
			props.load(fis);
			return props;
		} catch (IOException e) {
			throw new SchedulerException(20602002, "Fail to read a Properties file '"+ fileName + "'.");
		}
	}

	private SortProperties loadClassPathProperties(String name) throws SchedulerException {
		// Looks first at the class-path root, then under /conf/, and throws a SchedulerException
		// when neither holds the resource.
		InputStream is = getClass().getResourceAsStream("/" + name);
		if (is == null)
			is = getClass().getResourceAsStream("/conf/" + name);

		if (is == null) {
			throw new SchedulerException(20602001,
					"Can't find '" + name + "'. Check CLASS_PATH.");
		} else {
			System.out.println("Found '" + name + "' in CLASS_PATH.");
		}

		SortProperties props = new SortProperties();

		try {
			props.load(is);
			return props;
		} catch (IOException e) {
			throw new SchedulerException(20602002, "Can't read '" + name
					+ "'. in your CLASS_PATH");
		}
	}

	/**
	 * Replaces only the first %SCH_HOME% with schedulerHome, skipping the token's 10 characters:
	 * with a home of '/opt/sch', '%SCH_HOME%/conf/a.properties' becomes
	 * '/opt/sch/conf/a.properties'. Null stays null, and text without the token is returned
	 * unchanged. Before initialize sets the home, the token is replaced with an empty string.
	 */
	public static String replaceSCHHOME(String value) {
		if (value == null)
			return null;

		int idx = value.indexOf("%SCH_HOME%");
		if (idx != -1) {
			return value.substring(0, idx) + schedulerHome
					+ value.substring(idx + 10);
		}
		return value;
	}

	public static String getTaskInfoDir() {
		return taskInfoDir;
	}

	public static String getTempRepositoryDir() {
		return tempRepositoryDir;
	}

	public static int getSchedulerPortNo() {
		return schedulerPort;
	}

	public static String getRepositoryRootDir() {
		return repositoryRootDir;
	}

	public static String getExternalProgramDir() {
		return externalProgramDir;
	}

	public static String getViewerType() {
		return viewerType;
	}

	public static boolean isErrorNotify() {
		return errorNotifyToSender;
	}

	public static long getMaxResultFileSize() {
		return maxResultFileSize;
	}

	public static int getMaxResultBackupIndex() {
		return maxResultBackupIndex;
	}

	public static String getLogAppenderFileName() {
		return logAppenderFileName;
	}

	public static boolean getDebugMode(){
		return viewerDebug;
	}

	/**
	 * Both viewer directories are derived from the home directory at call time.
	 */
	public static String getViewerDir() {
		return schedulerHome + "/viewer";
	}

	public static String getAViewerDir() {
		return schedulerHome + "/aviewer";
	}

	/**
	 * Private, so the class is only instantiated by startLoader.
	 */
	private PropertiesManager() {
	}

	public static String getLogCfgFileName() {
		return logConfigFilePath;
	}

	public static boolean getLeaveDMWhenExport() {
		return leaveDataModuleWhenExport;
	}

	private static boolean useUSL=true;

	public static boolean getUseUSL(){
		return useUSL;
	}
}
