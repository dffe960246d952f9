/*
 * Loads a properties file of user-defined log settings, creates by reflection up to two pluggable
 * loggers under the "OZ_USER_DEFINED_LOG" and "OZ_UDL_MONITOR" prefixes, and hands log targets to
 * them. The constructor calls loadConfig. loadConfig reads the file with readProperties and merges
 * its values over defaults into attributes. It then runs initLogger, which creates each logger
 * with createLogger, initializes it with a pooled connection when its DB alias names a pool, and
 * registers it in loggers. traceUserDefinedLog and traceMonitorLog check the enabled flags set by
 * loadConfig, then go through traceWith, which borrows a connection for each call. saveProperties
 * writes a property set back to the same config path.
 */
package oz.framework.udl;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import oz.framework.db.ConnectionPool;
import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.server.ServerException;
import oz.udl.OZMonitorLogTarget;
import oz.udl.OZUserDefinedLogTarget;
import oz.udl.OZUserDefinedLogger;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * 사용자 정의 로깅 서비스 객체를 로딩하고 사용합니다. 
 */
public class UserDefinedLogManager {	
	protected static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".udl");
	
	/**
	 * OZUDLManager 설정파일 이름
	 */
	String configPath;
	
	/** 
	 * OZUDLManager 클래스에 대한 싱글톤 객체
	 */
	private static UserDefinedLogManager instance;
	
	public void clearInstance(){
		instance=null;
	}
	
	/**
	 * 서비스 객체의 로드 정보를 담고 있는 맵
	 */
	private HashMap loggers = null;
	/**
	 * 사용자로깅정의 유무
	 */
	private boolean userDefinedLogEnabled;
	/**
	 * 모니터링 로깅정의 유무
	 */
	private boolean monitorLogEnabled;
	/**
	 * OZ properties
	 */
	private OZAttributeList attributes;
	
	public boolean isUserDefinedLogEnabled() {
		return userDefinedLogEnabled;
	}
	public boolean isMonitorLogEnabled() {
		return monitorLogEnabled;
	}
	
	/**
	 * 생성자. 
	 * 
	 */
	public UserDefinedLogManager(String configPath) throws ServerException {
		this.configPath = configPath;
		// The map must exist before loadConfig runs, because loadConfig clears it.
		loggers = new HashMap();
		loadConfig();
		
		// The static instance is set only after loadConfig returns, so if loading throws, the
		// previous instance stays in place.
		instance = this;
	}
	
	
	private void setDefaults() {
		// A fresh list is built on every load, so a reload starts again from these four defaults,
		// and file values with the same keys overwrite them. The defaults go only into attributes,
		// never into the props that initLogger reads.
		attributes = new OZAttributeList();
		
		attributes.put("OZ_USER_DEFINED_LOG.Active", "false");
		attributes.put("OZ_USER_DEFINED_LOG.Class", "");
		attributes.put("OZ_UDL_MONITOR.Active", "false");
		attributes.put("OZ_UDL_MONITOR.Class", "");
	}
	
	/**
	 * OZUDLManager 설정 파일을 로딩합니다.
	 * 
	 * @throws ServerException 설정 파일 읽기 또는 서비스 초기화에 실패한 경우
	 */
	public void loadConfig() throws ServerException {
		// The file is read before the defaults are reset, so a read failure that throws leaves the
		// old attributes untouched.
		SortProperties props = readProperties();

		setDefaults();
		Vector vt = props.propertyNames();
		for (int i = 0; i < vt.size(); i++) {
			String propName = (String) vt.get(i);
			String value = props.getProperty(propName);

			if (value != null) {
				value = PathProperties.getInstance().replaceOZHOME(value);
				
				attributes.put(propName, value);
			}
		}
		
		// A second, separate copy with the same substitution is built for logger setup, and any
		// entry whose value is null is dropped.
		props = resolveProperties(props);
		// Clearing before each init means a reload re-creates both loggers from scratch.
		loggers.clear();
		initLogger(props, "OZ_USER_DEFINED_LOG");
		// The flag comes from map membership, so it is true only when Active was "true", the class
		// was created and init succeeded.
		userDefinedLogEnabled = loggers.containsKey("OZ_USER_DEFINED_LOG");
		
		initLogger(props, "OZ_UDL_MONITOR");
		monitorLogEnabled = loggers.containsKey("OZ_UDL_MONITOR");
	}

	public OZAttributeList getAttributes() {
		return attributes;
	}
	
	
	/**
	 * 서버와 함께 시작할 서비스 객체를 초기화합니다.
	 * 
	 * @param props 설정정보
	 * @param eventName 이벤트 이름
	 * @throws ServerException
	 */
	private void initLogger(SortProperties props, String eventName) throws ServerException {
		
		// A missing Active key disables the logger, just as "false" does.
		if( props.getProperty(eventName+".Active")==null ) {
			log.info("Disable " + eventName + " oz user defined log service.");
			return ;
		}
		// A value that is neither "false" nor "true" (ignoring case), such as "yes", falls through
		// both branches and leaves the logger unregistered with no log line.
		if (props.getProperty(eventName + ".Active").compareToIgnoreCase("false") == 0) {
			log.info("Disable " + eventName + " oz user defined log service.");
			return ;
		} else if (props.getProperty(eventName + ".Active").equalsIgnoreCase("true")) {	
			OZUserDefinedLogger intf = createLogger(props, eventName);	
			if (intf == null) {
				return;
			}
			
			// The pool alias comes from the logger itself; when no pool matches, init receives a
			// null connection.
			ConnectionPool pool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(intf.getOZDBAlias());
			OZConnection conn=null;
			try {
				if (pool == null) {
					intf.init(null,log);
				}
				else {
					conn = pool.getConnection();
					intf.init(conn,log);
				}
			} catch (Exception e) {
				// Any init failure is wrapped with only its message and aborts loadConfig, so the
				// monitor logger is not set up if the first logger fails.
				throw new ServerException(e.getMessage());
			}
			finally {
				// The borrowed connection goes back to the pool whether init succeeded or threw.
				if( conn!=null ) pool.releaseConnection(conn);
			}

			loggers.put(eventName, intf);
			log.info("Activated " + eventName + " oz user defined log service.");
		}
	}
	
	/**
	 * 서비스 이름에 해당하는 클래스의 인스턴스를 생성합니다.
	 * 
	 * @param props 설정정보
	 * @param interfaceName 서비스 이름
	 * @return 클래스의 인스턴스
	 * @throws ServerException
	 */
	private OZUserDefinedLogger createLogger(SortProperties props, String interfaceName) throws ServerException {
		OZUserDefinedLogger intf = null;
		// A null return, from a missing or empty class name or any reflection or cast failure, is
		// logged here, and initLogger treats it as a disabled logger.
		String classname = props.getProperty(interfaceName + ".Class");
		
		if (classname == null || "".equals(classname)) {
			log.error("oz user defined log service class name is null.");
			return null;
		}
		
		try {
			// The class needs an accessible no-argument constructor, and a class that is not an
			// OZUserDefinedLogger fails the cast; both cases are caught below.
			intf = (OZUserDefinedLogger) ( Class.forName(classname).newInstance() );
		} catch (Exception e) {
			log.error("oz user defined log service class loading error : " + e.getMessage(), e);
			return null;
		}
		
		return intf;
	}
	
	/**
	 * 서비스 객체에서 로그를 기록합니다. 
	 * 
	 * @param logTarget 기록할 로그 대상
	 */
	public void traceUserDefinedLog(OZUserDefinedLogTarget logTarget) {
		if( !userDefinedLogEnabled ) return;
		traceWith( logTarget,
				(OZUserDefinedLogger)loggers.get("OZ_USER_DEFINED_LOG") );
	}
	
	public void traceMonitorLog(OZMonitorLogTarget target) {
		if( !monitorLogEnabled ) return;
		traceWith(target,
				(OZUserDefinedLogger)loggers.get("OZ_UDL_MONITOR") );
	}
	
	/**
	 * The pool is looked up again on every call. Any exception, including one from traceLog, is
	 * only logged, so a logging failure never reaches the caller.
	 */
	private void traceWith(OZUserDefinedLogTarget target, OZUserDefinedLogger logger) {
		if( null==logger ) return;
		
		ConnectionPool pool = null;
		OZConnection conn=null;
		try {
			pool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias( logger.getOZDBAlias() );
			if( pool!=null )
				conn = pool.getConnection();
			logger.traceLog(target,conn,log);
		}
		catch (Exception e) {
			log.error(e.getMessage());
		}
		finally {
			// conn is non-null only if pool was non-null, so the release cannot dereference a null
			// pool.
			if( conn!=null ) pool.releaseConnection(conn);			
		}
	}
	
	/**
	 * OZUDLManager 설정 파일을 읽어서 SortProperties 객체의 인스턴스를 생성합니다.
	 * 설정 파일을 찾을 수 없으면 사용자 정의 로그를 비활성화한 설정을 반환합니다.
	 * 
	 * @return SortProperties 객체의 인스턴스
	 * @throws ServerException 설정 파일을 읽는 중 I/O 오류가 발생한 경우
	 */
	private SortProperties readProperties() throws ServerException {
		FileInputStream in = null;
		SortProperties props = null;
		try {
			props = new SortProperties();
			// In bare standalone mode with no file, a built-in setting turns off the user-defined
			// log, and the monitor key is absent, so both loggers end up disabled. Otherwise a
			// missing file throws and reaches the FileNotFoundException handler, which gives the
			// same fallback.
			if( OZServer.isBareStandAlone && !new File(configPath).exists() ) {
				props.load(new BufferedReader(new StringReader("OZ_USER_DEFINED_LOG.Active=false\n")));
			}
			else {
				System.out.println(" use '"+configPath +"' as ozudl.properites");
				in = new FileInputStream(configPath);
				props.load(in);				
			}
			
			return props;
		} catch (FileNotFoundException e) {
			BufferedReader reader = new BufferedReader(new StringReader("OZ_USER_DEFINED_LOG.Active=false\n"));
			try {
				props.load(reader);
			} catch (Exception e2) {
			}
			return props;
		} catch (IOException e) {
			// Other I/O errors become a ServerException with code 10401004, and the message
			// includes the current working directory to help find a relative path.
			File f = new File(".");
			String msg = "oz currnet path: "+ f.getAbsolutePath() + " [File Name : " + configPath + "] I/O Error. Fail to read this configuration file.";
			log.error(msg, e);
			throw new ServerException(10401004,
					"User Defined Log Manager", msg, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e1) {
				log.error("Can't close OZUDLManager configure file");
			}
		}
	}
	
	/**
	 * Overwrites the config file with a header, a timestamp and key=value lines in the order that
	 * Properties.keys() yields. It does not reload, so active loggers stay as they are until
	 * loadConfig runs again.
	 */
	public void saveProperties(Properties props) throws ServerException {
		String fileName = configPath;
		
		log.info("Start save properties...");
		FileOutputStream fos = null;
		PrintWriter pw = null;
		try {
			  fos = new FileOutputStream(fileName, false);
			  pw = new PrintWriter(new OutputStreamWriter(fos));
			  
			  pw.println("###");
			  pw.println("###    configuraion of OZ User Defined Log");
			  pw.println("###    Last Modified : "+new Date());
			  pw.println("###");
			  Enumeration keys = props.keys();
			  while(keys.hasMoreElements()) {
				  String key = (String)keys.nextElement();
				  pw.println(key+"="+props.getProperty(key));
			  }
			  pw.println("###    End.");
			  pw.flush();
			  
			  log.info("End save properties.");
		} catch (FileNotFoundException e) {
			throw new ServerException(10401003,
					"User Defined Log Manager", "Fail to find ozudl configuration file. "+e.getMessage());
		} finally {
			// Closing the PrintWriter also closes the underlying FileOutputStream.
			if (pw != null)
				pw.close();
		}
	}
	
	/**
	 * Returns a new property set in which every non-null value has passed through
	 * PathProperties.replaceOZHOME, and null values are left out.
	 */
	private SortProperties resolveProperties(SortProperties props) {
		SortProperties props2 = new SortProperties();
		Vector pvt = props.propertyNames();
		for (int i = 0; i < pvt.size(); i++) {
			String propName = (String) pvt.get(i);
			String value = props.getProperty(propName);

			if (value != null) {
				value = PathProperties.getInstance().replaceOZHOME(value);
				props2.put(propName, value);
			}
		}
		return props2;
	}
	
}
