/*
 * Loads a properties-style log configuration, applies it through LogConfigurator2, and keeps the
 * outcome in static state that other code reads through static getters. Building an instance reads
 * the file, replaces %OZ_HOME%, clamps MaxHistory values to 0..1000, resolves multi-instance mode,
 * picks the logging backend and sets up HTTP/XML store log folders; only then is the instance
 * published for getInstance. After that, the instance can be reconfigured from text that is saved
 * back to the file, can change priority, and serves the current log file whole, as a stream,
 * gzip-compressed by name, or piecewise by timestamp and offset for real-time viewing. getLogger
 * and getFileLogger depend on builtinLogging, so the loggers they return change once configuration
 * has run.
 */
package oz.framework.log;

import com.ralreto.log4oz.BuiltinFileLogger;
import com.ralreto.log4oz.BuiltinLogger;
import com.ralreto.log4oz.ICategory;
import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import oz.Helper;
import oz.framework.cp.SocketUtil;
import oz.framework.mail.MailSender;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.server.ServerException;
import oz.util.AppenderLoader;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * This class load log configuration and prepare to log.
 *
 *
 */
public final class OZLogManager {
	
	/**
	 * Values for httpStoreLogType and xmlStoreLogType, chosen from the matching property text
	 * without regard to case; any unrecognised text maps to MANUAL.
	 */
	public static final int	AUTO	= 1;
	public static final int	MANUAL	= 2;
	public static final int	NONE	= 3;
	
	/**
	 * Set from the result of LogConfigurator2.configure in applyProperties. While it is false,
	 * which includes before any configuration, getLogger loads loggers through AppenderLoader
	 * instead of creating BuiltinLogger.
	 */
	private static boolean builtinLogging = false;
	/**
	 * Records the MultiInstance property as parsed by resolveMultiInstance; it can be true even
	 * when applyProperties ends up configuring in single-instance mode.
	 */
	private static boolean multiInstance = false;
	
	public static boolean isBuiltinLogging() {
		return builtinLogging;
	}
	
	/**
	 * The next applyProperties call overwrites this with the configurator's result.
	 */
	public static void setBuiltinLoggin(boolean builtinLogging) {
		OZLogManager.builtinLogging = builtinLogging;
	}
	
	/**
	 * Refilled by resolveMultiInstance on every apply, so a configuration lacking these keys
	 * resets them to "".
	 */
	private static String wasName = "";
	private static String wasVersion = "";
	private static String instanceNameKey = "";
	
	/**
	 * These three are only stored and returned through their accessors; the configuration steps in
	 * this class never read them.
	 */
	private static String rollingType = "RollingFile";
	
	private static String datePattern = "'.'yyyy-MM-dd";
	
	private static int maxHistory = 0;
	
	public static boolean isMultiInstance() {
		return multiInstance;
	}
	
	public static void setWASName(String wasName) {
		OZLogManager.wasName = wasName;
	}
	
	public static String getWASName() {
		return OZLogManager.wasName;
	}
	
	public static void setWASVersion(String wasVersion) {
		OZLogManager.wasVersion = wasVersion;
	}
	
	public static String getWASVersion() {
		return OZLogManager.wasVersion;
	}
	
	public static void setInstanceNameKey(String instanceNameKey) {
		OZLogManager.instanceNameKey = instanceNameKey;
	}
	
	public static String getInstanceNameKey() {
		return OZLogManager.instanceNameKey;
	}
	
	public static void setRollingType(String type) {
		OZLogManager.rollingType = type;
		}
	
	public static String getRollingType() {
		return OZLogManager.rollingType;
		}
	
	public static int getMaxHistory() {
		return OZLogManager.maxHistory;
		}
	
	public static void setMaxHistory(int maxHistory) {
		OZLogManager.maxHistory = maxHistory;
	}
	
	public static void setDatePattern(String pattern) {
		OZLogManager.datePattern = pattern;
	}
	
	public static String getDatePattern() {
		return OZLogManager.datePattern;
	}

	/**
	 * Trims the input and returns it when it equals the monthly, weekly or hourly pattern;
	 * anything else becomes the daily pattern. Example: " '.'yyyy-MM " gives "'.'yyyy-MM", while
	 * "'.'yyyy" gives "'.'yyyy-MM-dd". A null argument fails on trim.
	 */
	public static String getDatePatternFlag(String datePatternStr) {
		String return_datePatternFlag = datePatternStr.trim();
		
		if(return_datePatternFlag.equals(rotate_MM)) {
			return return_datePatternFlag;
		}
		
		if(return_datePatternFlag.equals(rotate_ww)) {
			return return_datePatternFlag;
		}
		
		if(return_datePatternFlag.equals(rotate_HH)) {
			return return_datePatternFlag;
		}
		
		return OZLogManager.rotate_dd;
	}
	
	/*************************************************
	 * OZ SERVER manages mail log
	 */
	private static String 						 mailFilterType = "";
	/**
	 * Stays null until a setter stores a value; the getter returns the stored array itself.
	 */
	private static int[] 						 mailFilterServiceCode = null ;
	private static MailSender					 mailSender = null;

	public static void setMailFilterType(String mailFilterType) {
		OZLogManager.mailFilterType = mailFilterType;
	}
	public static String getMailFilterType() {
		return mailFilterType;
	}

	public static void setMailFilterServiceCode(int[] mailFilterServiceCode) {
		OZLogManager.mailFilterServiceCode = mailFilterServiceCode;
	}

	public static int[] getMailFilterServiceCode() {
		return mailFilterServiceCode;
	}

	public static void setMailSender(MailSender mailSender) {
		OZLogManager.mailSender = mailSender;
	}

	public static MailSender getMailSender() {
		// Hands out the result of MailSender.clone() rather than the shared sender, or null when
		// none has been set.
		return (null != mailSender ? ((MailSender)mailSender.clone()) :null);
	}
	
	public static void deactivateMailSender() {
		// Does nothing when no sender is set; otherwise getMailActive reports false from then on.
		if (null != mailSender)	mailSender.setActive(false);
	}
	
	public static boolean getMailActive()
	{
		return (null == mailSender ? false : mailSender.isActive());
	}

	private static OZLogManager instance = null;

	/**
	 * Returns the most recently constructed manager. Before any construction or after release it
	 * logs an error and returns null, so callers must check the result.
	 */
	public static synchronized OZLogManager getInstance() {
		
		if (instance != null) return instance;
		else {
			OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
			OZLIB_LOG.error("[OZ Internal Error] Not instantiate yet");
			return null;
		}
	}

	/**
	 * Path of the properties file that loadPropertiesFile and getConfigure read and writeConfigure
	 * overwrites.
	 */
	private String configFileName;

	private ResourceManager resourceManager;

	/**
	 * A second construction first strips every appender from the Log-Manager logger and the root
	 * version logger, so the old configuration stops writing. The singleton is assigned only after
	 * initialize succeeds.
	 */
	public OZLogManager(String logFilePath) throws ServerException{
		super();
		if(instance != null){
			OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
			OZLIB_LOG.warn("Alread instantiated. Changed with thie new instance.");
			//이전것 삭제
			OZLIB_LOG.removeAllAppenders();
			OZLog OZLIB_LOG2 = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());
			// getLogger can return null when AppenderLoader fails, hence this check.
			if(OZLIB_LOG2 != null){
				OZLIB_LOG2.removeAllAppenders();
			}
		}
		this.configFileName = logFilePath;
		initialize();
		instance = this;
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		// Only logs an error and does not throw; configuration has already gone ahead with
		// whatever instance name applyProperties chose.
		if (multiInstance) {
			if (StringUtil2.isNullOrEmpty(instanceNameKey) || "".equals(System.getProperty(instanceNameKey, ""))) {
				OZLIB_LOG.error("Multi instance logging service failed : System Property value is null or empty.");
			}
		}
		OZLIB_LOG.info("- Loging START ----------------------------------");
	}
	
	/**
	 * Clears the singleton, so getInstance returns null until a new manager is constructed.
	 */
	public void release() {
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
        OZLIB_LOG.release();
        instance = null;
	}
	
	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}
	
	/**
	 * 로그 서비스에서 핸들링하고 있는 로그 파일명을 가져 온다.
	 */
	public String getFileAppenderFileName() {
		// With an ICategory logger, each element from getAllAppenders is cast to a String path,
		// and only the last one survives the loop. With no appenders the result is null. Any other
		// logger is treated as a BuiltinLogger that reports its own file name.
		String subPath = null;
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());
		if(OZLIB_LOG instanceof ICategory){
			ICategory category = (ICategory)OZLIB_LOG;
			Enumeration enumeration = category.getAllAppenders();
			while(enumeration.hasMoreElements()){
				subPath = (String)enumeration.nextElement();
			}
		} else {
			BuiltinLogger category2 = (BuiltinLogger)OZLIB_LOG;
			subPath = category2.getFileName();
		}
		return subPath;
	}
	
	/**
	 * 로그 퍼사드에서 사용하는 파일을 다운 로드 한다. 
	 * @throws ServerException
	 */
	public byte[] getFileAppenderFile() throws ServerException {
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		OZLIB_LOG.info("Receive request to download log");
		
		String FILE_APPENDER = getFileAppenderFileName();
		// The caller receives this message text in place of log content.
		if(FILE_APPENDER == null) {
			return "There isn't log file".getBytes();
		}
		
		final File file = new File(FILE_APPENDER);
		// The buffer is sized from the length at this moment, so anything appended after this
		// point is not requested.
		int fileSize = (int)file.length();
		byte[] data = new byte[fileSize];
		InputStream in = null;
		try{
			in = new BufferedInputStream(new FileInputStream(file));
			SocketUtil.readFully(in, data, 0, fileSize);
		} catch(FileNotFoundException e) {
			final String desc = "Fail to find log file [" + FILE_APPENDER+ "]";
			OZLIB_LOG.error(Helper.msg(10501004,desc), e);
			throw new ServerException(10501004,"Log Manager",desc, e);
		} catch(IOException e) {
			final String desc = "Fail to read log file  [" + FILE_APPENDER + "]";
			OZLIB_LOG.error(Helper.msg(10501005,desc), e);
			throw new ServerException(10501005,"Log Manager",desc, e);
		} finally {
			// Errors on close are ignored because the data has already been read into the buffer.
			if(in != null){
				try {in.close();} catch(IOException e) {}
			}
		}
		
		return data;
	}
	
	/**
	 * 파일로그용의 input stream을 제공한다.
	 * 
	 * @throws ServerException
	 */
	public InputStream getLogFileStream() throws ServerException {
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		OZLIB_LOG.info("Receive request to download log");
		
		String FILE_APPENDER = getFileAppenderFileName();
		// The returned stream is open and owned by the caller, who must close it. With no file
		// name, an in-memory stream of the message text is returned instead.
		if(FILE_APPENDER == null) {
			return new ByteArrayInputStream("There isn't log file".getBytes());
		}
		
		final File file = new File(FILE_APPENDER);
		InputStream in = null;
		try{
			in = new FileInputStream(file);
		} catch(IOException e) {
			if(in != null){
				try {in.close();} catch(IOException e1) {}
			}
			final String desc = "Fail to read log file  [" + FILE_APPENDER + "]";
			OZLIB_LOG.error(Helper.msg(10501005,desc), e);
			throw new ServerException(10501005,"Log Manager",desc, e);
		}
		
		return in;
	}
	
	/**
	 * Returns the file text as stored, read in 64-character chunks with FileReader's platform
	 * default charset, not the %OZ_HOME%-replaced values that were applied.
	 */
	public String getConfigure() throws ServerException {
		BufferedReader fileReader = null;
		StringBuffer buffer = new StringBuffer();
		char[] cbuffer = new char[64];
		int count = 0;
		try {
			fileReader = new BufferedReader(new FileReader(configFileName));
			while ((count = fileReader.read(cbuffer)) > 0) {
				buffer.append(cbuffer, 0, count);
			}
		} catch (IOException e) {
			File path = new File(".");
			final String desc = "oz currnet path: " + path.getAbsolutePath()
					+ " [File Name : " + configFileName
					+ "] I/O Error. Fail to read this configuration file.";
			OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
			OZLIB_LOG.error(Helper.msg(10501001, desc), e);
			throw new ServerException(10501001,"Log Manager",desc, e);
		} finally {
			try {
				if (fileReader != null){
					fileReader.close();
				}
			} catch (IOException e) {
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Parses the text, applies it, then rewrites the MaxHistory lines in the text so the saved
	 * file holds the clamped values. Example: "ROLLING_FILE.MaxHistory=5000" is applied as 1000,
	 * and the text becomes "ROLLING_FILE.MaxHistory=1000". The old "key=value" string is rebuilt
	 * without spaces, so a line written as "key = value" is not found and stays unchanged.
	 */
	public void configure(String configuration) throws ServerException {
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		OZLIB_LOG.info("Receive request to configure");
		SortProperties property = null;
		property = parseProperties(configuration);
		
		//히스토리 카운트 설정은 1000을 넘어갈 수 없다.
		String asIsConString_1 = "";
		if(property.getProperty(OZLogManager.BUILTIN_logging_file_maxHistory) != null) {
			asIsConString_1 = OZLogManager.BUILTIN_logging_file_maxHistory + "=" + property.getProperty(OZLogManager.BUILTIN_logging_file_maxHistory);
		}
		
		String asIsConString_2 = "";
		if(property.getProperty(OZLogManager.rollingFile_maxHistory) != null) {
			asIsConString_2 = OZLogManager.rollingFile_maxHistory + "=" + property.getProperty(OZLogManager.rollingFile_maxHistory);
		}

		// applyProperties receives a fresh copy from replaceOzHomeInProperties, so its clamping
		// does not touch property. That is why the raw values are clamped again below.
		applyProperties(replaceOzHomeInProperties(property));
		
		// Clamping example: -3 becomes 0, 1500 becomes 1000, and non-numeric text becomes
		// getIntProperty's default of 0.
		int MAX_COUNT = 0;
		if(property.getProperty(OZLogManager.BUILTIN_logging_file_maxHistory) != null) {
			MAX_COUNT = getIntProperty(property,OZLogManager.BUILTIN_logging_file_maxHistory,0);
			if(MAX_COUNT > 1000) {
				MAX_COUNT = 1000;
			}
			if(MAX_COUNT < 0) {
				MAX_COUNT = 0;
			}

			final String toConString = OZLogManager.BUILTIN_logging_file_maxHistory + "=" + MAX_COUNT;
			configuration = configuration.replaceAll(asIsConString_1, toConString);
		}
 
		if(property.getProperty(OZLogManager.rollingFile_maxHistory) != null) {
			MAX_COUNT = getIntProperty(property,OZLogManager.rollingFile_maxHistory,0);
			if(MAX_COUNT > 1000) {
				MAX_COUNT = 1000;
			}
			if(MAX_COUNT < 0) {
				MAX_COUNT = 0;
			}			

			final String toConString = OZLogManager.rollingFile_maxHistory + "=" + MAX_COUNT;
			configuration = configuration.replaceAll(asIsConString_2, toConString);
		}
		
		// Runs after applyProperties, so if saving fails the new settings are already live.
		writeConfigure(configuration);

		OZLIB_LOG.info("End configure");
	}
	
	/**
	 * 해당 Agent에서 모든 OZ 메시지에 대한 Priority를 설정 한다.
	 * @param strPriority
	 */
	public void setPriority(String strPriority) {
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		OZLIB_LOG.info("Receive request to set priority as '" + strPriority + "'" );
		
		// The priority string is passed on unchanged to the root version logger, which interprets
		// it.
		OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());
		OZLIB_LOG.setPriority(strPriority);
	}
	
	/**
	 * The order is load, replace %OZ_HOME%, apply; the console banner comes last so it names the
	 * backend that applyProperties actually chose.
	 */
	private void initialize() throws ServerException {
		SortProperties property = loadPropertiesFile();
		property = replaceOzHomeInProperties(property);
		applyProperties(property);
		System.out.println("");
        System.out.println("The OZ Log System is ready up [ " + (builtinLogging? "Log4OZ":"Log4J") +" ]");
        System.out.println("following messages will be logged via the OZ Log System");
	}

	//에러 발생시 디폴트 값으로 처리함.
	private int getIntProperty(final SortProperties p,final String key,final int defaultValue) {

		// A missing key also returns defaultValue, because parseInt(null) throws
		// NumberFormatException; "12a" does too.
		int ret = defaultValue;
		
		String value = p.getProperty(key);
		
		try {
			ret = Integer.parseInt(value);
		} catch(NumberFormatException e) {
		
		} catch(Throwable e) {

		}
		
		return ret;
	}
	
	/**
	 * Clamps MaxHistory in place, resolves multi-instance mode, and configures LogConfigurator2
	 * with an instance name. That name is "" in single mode, the agent info from AgentFactory when
	 * no system-property key is set, and otherwise that system property's value. Store-log
	 * settings follow, and UnsupportedEncodingException is wrapped as ServerException.
	 */
	private void applyProperties(SortProperties property) throws ServerException {
		try {					
			
			// 히스토리 카운트를 설정한다. (1000이하 0이상이어야 함)
			int MAX_COUNT = 0;
			if(property.getProperty(OZLogManager.BUILTIN_logging_file_maxHistory) != null) {
				MAX_COUNT = getIntProperty(property,OZLogManager.BUILTIN_logging_file_maxHistory,0);
				if(MAX_COUNT > 1000) {
					MAX_COUNT = 1000;
				}
				if(MAX_COUNT < 0) {
					MAX_COUNT = 0;
				}
				// The value is written back as text so the configurator sees it; for example
				// "1500" is stored as "1000".
				property.setProperty(OZLogManager.BUILTIN_logging_file_maxHistory, MAX_COUNT + "");
			}
			if(property.getProperty(OZLogManager.rollingFile_maxHistory) != null) {
				MAX_COUNT = getIntProperty(property,OZLogManager.rollingFile_maxHistory,0);
				if(MAX_COUNT > 1000) {
					MAX_COUNT = 1000;
				}
				if(MAX_COUNT < 0) {
					MAX_COUNT = 0;
				}
				property.setProperty(OZLogManager.rollingFile_maxHistory, MAX_COUNT + "");
			}
			
			// This local shadows the static field and is true only when MultiInstance is true and
			// either a property key or both WAS name and version are present.
			boolean multiInstance = resolveMultiInstance(property);
			
			LogConfigurator2 log = new LogConfigurator2();
			
			if(false == multiInstance) {
				builtinLogging = log.configure(property , "");
						
			} else {
				System.out.println("Current Log system is MuiltInstance Logging System");
				if(StringUtil2.isNullOrEmpty(instanceNameKey)){
					final String agentInstanceName = AgentFactory.createAgent(wasName, wasVersion).getAgentInfo();
					
					builtinLogging = log.configure(property, agentInstanceName);
					
					// An empty agent name still goes to configure and only adds this console
					// notice.
					if("".equals(agentInstanceName)){
						System.out.println("This " + wasName + "_" + wasVersion + " does support MuiltInstance.");
					}
					
				} else {
					// A missing system property yields "", which configures as if no instance name
					// were given.
					builtinLogging = log.configure(property , System.getProperty(instanceNameKey, ""));
				}
			}
			// If a directory cannot be created here, the exception is thrown after the logging
			// backend has already been reconfigured.
			configureHttpStoreLog(property);
			configureXmlStoreLog(property);
		} catch (UnsupportedEncodingException e) {
			throw new ServerException(e.toString());
		}
	}

	private boolean resolveMultiInstance(final SortProperties property){
		
		final String strMultiInstance = property.getProperty("MultiInstance", "false");

		final String wasName = property.getProperty("WASName","");
		final String wasVersion = property.getProperty("WASVersion","");
		
		// multiInstance는 WAS 환경에서 동일 엔진이 다수 동작하는 모드 입니다.

		setWASName(wasName);
		// Example: MultiInstance=TRUE with an empty key, WASName set and WASVersion empty leaves
		// the static flag true but returns false, so single-instance configuration is used.
		setWASVersion(wasVersion);

		multiInstance = strMultiInstance.equalsIgnoreCase("true");
		
		setInstanceNameKey(property.getProperty("InstanceName_SystemPropertyKey", ""));
		
		if(multiInstance){
			if (!StringUtil2.isNullOrEmpty(instanceNameKey)) {
				return true;
			} else if(!"".equals(wasName) && !"".equals(wasVersion)){
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// http store 로깅을 위한 속성들.
	private final String httpStoreLogFileKey = "HTTPSTORE_LOG_FILE";
	/**
	 * The type and location fields are static but are written by instance methods, so the latest
	 * configuration wins for every reader. Until configuration runs they hold MANUAL and the
	 * unreplaced "%OZ_HOME%/logs".
	 */
	private final String httpStoreLogLocationKey = "HTTPSTORE_LOG_FILE.LOCATION";
	private static int httpStoreLogType = MANUAL;
	private static String httpStoreLogLocation = "%OZ_HOME%/logs";
	
	// xml store 로깅을 위한 속성들.
	private final String xmlStoreLogFileKey = "XMLSTORE_LOG_FILE";
	private final String xmlStoreLogLocationKey = "XMLSTORE_LOG_FILE.LOCATION";
	private final String xmlStoreLogMaxCountKey = "XMLSTORE_LOG_FILE.MAXCOUNT";
	private static int xmlStoreLogType = MANUAL;
	private static String xmlStoreLogLocation = "%OZ_HOME%/logs";
	private static int xmlStoreLogMaxCount = 0;

	/**
	 * After mapping the type, the location gets %OZ_HOME% replaced. Outside bare standalone mode,
	 * a missing directory is created together with its parents, and a failure throws 10501004; an
	 * existing path is left alone.
	 */
	private void configureHttpStoreLog(SortProperties property) throws ServerException {
		String httpStoreLogFile = "";
		// HTTPSTORE_LOG_FILE=[AUTO, MANUAL, NONE]
		httpStoreLogFile = property.getProperty(this.httpStoreLogFileKey, "MANUAL");
		if(httpStoreLogFile.equalsIgnoreCase("AUTO")) {
			this.httpStoreLogType = AUTO;
		} else if(httpStoreLogFile.equalsIgnoreCase("NONE")) {
			this.httpStoreLogType = NONE;
		} else { // defaule는 MANUAL
			this.httpStoreLogType = MANUAL;
		}

		this.httpStoreLogLocation = property.getProperty(this.httpStoreLogLocationKey, "%OZ_HOME%/logs");
		this.httpStoreLogLocation = PathProperties.getInstance().replaceOZHOME(this.httpStoreLogLocation);

		if(!OZServer.isBareStandAlone) {
			File f = new File(PathNormalizer.normalize(this.httpStoreLogLocation));
			if(!f.exists()) {
				if(!f.mkdirs()) {
					String errMsg = "Can't make directory : " + f.getAbsolutePath();
					throw new ServerException(10501004,"Log Manager",errMsg);
				}
			}
		}
	}

	/**
	 * Same steps as the HTTP store, plus a maximum count where non-integer text becomes 0 and
	 * negative numbers are kept as given.
	 */
	private void configureXmlStoreLog(SortProperties property) throws ServerException {
		String temp = "";
		// XMLSTORE_LOG_FILE=[AUTO, MANUAL, NONE]
		temp = property.getProperty(this.xmlStoreLogFileKey, "MANUAL");
		if(temp.equalsIgnoreCase("AUTO")) {
			this.xmlStoreLogType = AUTO;
		} else if(temp.equalsIgnoreCase("NONE")) {
			this.xmlStoreLogType = NONE;
		} else { // defaule는 MANUAL
			this.xmlStoreLogType = MANUAL;
		}

		this.xmlStoreLogLocation = property.getProperty(this.xmlStoreLogLocationKey, "%OZ_HOME%/logs");
		this.xmlStoreLogLocation = PathProperties.getInstance().replaceOZHOME(this.xmlStoreLogLocation);

		if(!OZServer.isBareStandAlone) {
			File f = new File(PathNormalizer.normalize(this.xmlStoreLogLocation));
			if(!f.exists()) {
				if(!f.mkdirs()) {
					String errMsg = "Can't make directory : " + f.getAbsolutePath();
					throw new ServerException(10501004,"Log Manager",errMsg);
				}
			}
		}
		
		// xml store 로그 최대 개수 설정
		temp = property.getProperty(this.xmlStoreLogMaxCountKey, "0");
		try {
			this.xmlStoreLogMaxCount = Integer.parseInt(temp);
		} catch(Exception ex) {
			// OZ 사용자가 설정한 값이라 체크는 하지 않는다.
			this.xmlStoreLogMaxCount = 0;
		}
	}


	public static int getHttpStoreLogType(){
		return httpStoreLogType;
	}
	
	public static String getHttpStoreLogLocation(){
		return httpStoreLogLocation;
	}
	
	public static int getXMLStoreLogType(){
		return xmlStoreLogType;
	}
	
	public static String getXMLStoreLogLocation(){
		return xmlStoreLogLocation;
	}

	public static int getXMLStoreLogMaxCount(){
		return xmlStoreLogMaxCount;
	}
	
	
	/**
	 * In builtin mode each call creates a new BuiltinLogger. Otherwise any failure, including a
	 * loaded object that is not an OZLog, prints a stack trace and yields null.
	 */
	public static OZLog getLogger(String name) {
		if (builtinLogging) {
			return new BuiltinLogger(name);
		} else {
			try {
				return (OZLog) AppenderLoader.load(name);
			} catch(Throwable e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * 파일로그용의 클래스를 정해서 돌려준다.
	 */
	public static OZLog getFileLogger(String name) {
		// Unlike getLogger, a loaded object that is not an OZLog returns null quietly, and
		// failures are not printed.
		if (builtinLogging)
			return new BuiltinFileLogger(name);
		else
			try {
				Object rtn = AppenderLoader.load(name);
				if (rtn instanceof OZLog)
					return (OZLog) rtn;
				else
					return null;
			} catch (Throwable ex) {
				return null;
			}
	}

	/**
	 * The text is turned into bytes with the platform default charset before loading.
	 */
	private SortProperties parseProperties(String s) throws ServerException {
		SortProperties p = null;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
			p = new SortProperties();
			p.load(bais);
		} catch (IOException e) {
			final String desc = "Fail to read configuration";
			OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
			OZLIB_LOG.error(Helper.msg(10501002,desc), e);
			throw new ServerException(10501002,"Log Manager",desc, e);
		}
		
		return p;
	}

	/**
	 * In bare standalone mode without a file, built-in defaults are used: DEBUG priority, stdout
	 * console, and MANUAL HTTP store logging at "./" with the XML store also at "./". Otherwise a
	 * missing or unreadable file becomes ServerException 10501001.
	 */
	private SortProperties loadPropertiesFile() throws ServerException {
		FileInputStream fis = null;
		try {
			System.out.println(" use '" + configFileName + "' as log.properites");
			SortProperties property = new SortProperties();
			
			if(OZServer.isBareStandAlone && !new File(configFileName).exists()) {
				StringBuffer sbfBareProperties = new StringBuffer();
				sbfBareProperties.append("Priority=DEBUG\n")
				.append("CONSOLE.Type=Stdout\n")
				.append("CONSOLE.Async=false\n")
				.append(this.httpStoreLogFileKey + "=MANUAL\n")
				.append(this.httpStoreLogLocationKey + "=./\n")
				.append(this.xmlStoreLogLocationKey + "=./");
				BufferedReader reader = new BufferedReader(new StringReader(sbfBareProperties.toString()));
				property.load(reader);
			} else {
				fis = new FileInputStream(configFileName);
				property.load(fis);
			}
			return property;
		} catch (IOException e) {
            File path = new File(".");
            final String desc = "oz currnet path: " + path.getAbsolutePath() + " [File Name : " + configFileName + "] I/O Error. Fail to read this configuration file.";
			OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
			OZLIB_LOG.error(Helper.msg(10501001,desc), e);
			throw new ServerException(10501001,"Log Manager",desc, e);
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				System.out.println("Fail to close OZLogManager configure file");
				e.printStackTrace();
			}
		}
	}

	/**
	 * FileWriter truncates the file and uses the default charset. PrintWriter does not throw on
	 * write errors, so only failure to open the file reaches the catch.
	 */
	private void writeConfigure(String configuration) throws ServerException {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(configFileName)));
			writer.print(configuration);
		} catch (IOException e) {
			final String desc = "Can't write configurations to '" + configFileName + "' and not saved. But input values were reflected.";
			OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
			OZLIB_LOG.error(Helper.msg(10501003,desc), e);
			throw new ServerException(10501003,"Log Manager",desc, e);
		} finally {
			if (writer != null) writer.close();
		}
	}

	/**
	 * Builds a new SortProperties and leaves the argument untouched; keys whose getProperty
	 * returns null are left out of the copy.
	 */
	private SortProperties replaceOzHomeInProperties(SortProperties property) {
		SortProperties temp = new SortProperties();
		Vector v = property.propertyNames();
		for (int i = 0; i < v.size(); i++) {
			String key = (String) v.elementAt(i);
			String value = property.getProperty(key);
			if (value != null) {
				value = PathProperties.getInstance().replaceOZHOME(value);
				temp.put(key, value);
			}
		}
		return temp;
	}
	
	// Real-time log transfer protocol.
	
	public final LogRecord getRecentLogs(long timestamp, int offset, boolean isRealtime) throws ServerException {
		// Files are sorted oldest first. The request (-1, -1) returns no log content, only the
		// newest file's modification time and length as the starting point. Otherwise the first
		// file is read from offset and each later file from 0. Example: files A then B with offset
		// 100 send A from byte 100 plus all of B; count becomes B's length and the timestamp B's.
		// With only A at 500 bytes, count becomes 400 + 100 = 500.
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		if(isRealtime) {		
			OZLIB_LOG.debug("Real-time log request["+timestamp+","+offset+"]");
		}
		
		LogRecord record = new LogRecord();
			
		File[] files = null;
		files = listLogFiles(timestamp);

		// Also reached when no appender file name is known, since listLogFiles then returns an
		// empty array.
		if(0 == files.length) {
			String errMsg = "There is no log file.";
			OZLIB_LOG.error(errMsg);
			throw new ServerException(10501004,"Log Manager",errMsg);
		}
			
		sortFilesByModified(files, true);
			
		// 현재는 오래된 파일부터 순서대로 제공.
			
		if(-1 == timestamp && -1 == offset) {
			// After the ascending sort, the last element is the newest file.
			File firstFile = files[files.length-1];
			record.setTimestamp(firstFile.lastModified());
			record.setCount((int) firstFile.length());
			if(isRealtime) {
				record.setData("Starting real-time log transfer.\n".getBytes());
				OZLIB_LOG.debug("First real time log request.");
			} else {
				record.setData("".getBytes());
			}
			return record;
		}

		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		for(int i = 0; i < files.length; i++) {
			record.setCount(this.copyLogFromOffset(files[i], buff, offset) + offset);
			record.setTimestamp(files[i].lastModified());
			offset = 0;
		}
		record.setData(buff.toByteArray());
		if(isRealtime) {
			OZLIB_LOG.debug("Sending real-time log.["+"time:" + record.getTimestamp() + ",offset:" + record.getCount() + ",size:" + record.getData().length+"]");
		}
		return record;
	}

	/**
	 * Looks in the directory of the current appender file and keeps the entries LogFileFilter
	 * accepts for that base name and timestamp. A null from listFiles, when the directory cannot
	 * be listed, becomes an empty array.
	 */
	private File[] listLogFiles(long timestamp) {
		final String path = getFileAppenderFileName();
		if(path == null || path.length() == 0) {
			return new File[0];
		}

		final File logFile = new File(path);
		
		final File logDir = new File(logFile.getParent());

		File[] files = logDir.listFiles(new LogFileFilter(this, logFile.getName(), timestamp));
		if(null == files) {
			files = new File[0];
		}
		return files;
	}
	
	/**
	 * An in-place bubble sort on lastModified (oldest first when asc is true) that returns the
	 * same array it was given.
	 */
	private final File[] sortFilesByModified(File[] files, boolean asc) {
		if(null == files) {
			throw new IllegalArgumentException("argument must not be null");
		}

		if(files.length < 2) {
			return files;
		}

		for(int i = 0; i < files.length -1; i++) {
				for(int j = 0; j < files.length -1 - i; j++) {
				File file = files[j];
				File nextFile = files[j+1];

				if(true == asc && file.lastModified() > nextFile.lastModified()) {
					files[j] = nextFile;
					files[j+1] = file;
				} else if(false == asc && file.lastModified() < nextFile.lastModified()) {
					files[j] = nextFile;
					files[j+1] = file;
				}
			}
		}
		
		return files;
	}
	
	public final String[] getLogFileNames() {
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		// The names come back in whatever order listFiles returns; they are not sorted.
		File[] fileList = listLogFiles(0);
		String[] fileNames = new String[fileList.length];
		for(int i = 0; i < fileNames.length; i++) {
			fileNames[i] = fileList[i].getName();
		}
		OZLIB_LOG.debug("Getting log file list.");
		return fileNames;
	}

	
	/**
	 * The requested name must match, ignoring case, the bare name of a file from listLogFiles(0);
	 * any other string throws 10501005. The result is the gzip-compressed file content.
	 */
	public final byte[] getLogFile(String filename) throws ServerException {
		OZLog OZLIB_LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		
		File[] fileList = listLogFiles(0);
		File requestedFile = null;
		for(int i = 0; i < fileList.length; i++) {
			if(0 == fileList[i].getName().compareToIgnoreCase(filename)) {
				requestedFile = fileList[i];
				break;
			}
		}
		if(null == requestedFile) {
			String errMsg = "Requested file is not log file. - " + filename;
			OZLIB_LOG.error(errMsg);
			throw new ServerException(10501005,"Log Manager",errMsg);
		}
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			GZIPOutputStream os = new GZIPOutputStream(stream);
			// copyLogFromOffset swallows read errors, so a failed read gives a short or empty gzip
			// rather than an exception.
			copyLogFromOffset(requestedFile, os, 0);
			// Closing before toByteArray makes the gzip stream write its trailer; without it the
			// returned data would be incomplete.
			os.close();
			
			
			OZLIB_LOG.debug("Sending log file. - " + filename);
			return stream.toByteArray();
		} catch(Exception e) {
			String errMsg = "Error occurred during retreiving log file. - " + filename;
			OZLIB_LOG.error(errMsg);
			throw new ServerException(10501004,"Log Manager",errMsg, e);
		}
	}
	
	/**
	 * Skips offset bytes, copies the rest in 2048-byte chunks and returns the number of bytes
	 * copied. A missing file or read error stops quietly and returns the count copied so far.
	 */
	private final int copyLogFromOffset(File targetFile, OutputStream os, long offset) {
		BufferedInputStream bis = null;
		int total = 0;
		try {
			bis = new BufferedInputStream(new FileInputStream(targetFile));
			
			byte[] buff = new byte[2048];
			int count = -1;
			bis.skip(offset);
			while((count = bis.read(buff)) > 0) {
				os.write(buff, 0, count);
				total += count;
			}
		} catch (FileNotFoundException e) {
		} catch(IOException e) {
		} finally {
			try {
				if(bis != null) {
					bis.close();
				}
			} catch(IOException e) {
			}
		}
		return total;
	}

	/**
	 * Property keys whose values are clamped to 0..1000 in both configure and applyProperties.
	 */
	private static final String BUILTIN_logging_file_maxHistory = "BUILTIN_LOGGING_FILE.MaxHistory";
	private static final String rollingFile_maxHistory = "ROLLING_FILE.MaxHistory";

	
	/**
	 * Date-pattern suffixes with a quoted dot (monthly, weekly, hourly, daily) that
	 * getDatePatternFlag matches against, with the daily pattern as the fallback.
	 */
	public static final String rotate_MM = "'.'yyyy-MM";
	public static final String rotate_ww = "'.'yyyy-ww";
	public static final String rotate_HH = "'.'yyyy-MM-dd-HH";
	public static final String rotate_dd = "'.'yyyy-MM-dd";
	
	
}
