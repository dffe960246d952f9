/*
 * Builds the scheduler's logging setup from a loaded property set: configure() stores the
 * properties, clears both loggers and then either hands a configuration file path to log4j's own
 * configurators or builds appenders itself. In the second case it sets the main level, gathers
 * appender names from keys ending in ".Type" or from active MONITOR and OZ_UDL flags, and sends
 * each name to configureAppender. That method sends MONITOR to configureMonitor and OZ_UDL to
 * configureUdl, and builds every other name through createAppenderOfType. The loggers and the
 * monitor flags are static, so a later configure() call replaces the setup left by an earlier one.
 */
package oz.scheduler.main;

import com.ralreto.log4oz.IAsyncAppender;
import com.ralreto.log4oz.ICategory;
import com.ralreto.log4oz.IDailyRollingFileAppender;
import com.ralreto.log4oz.IRollingFileAppender;
import com.ralreto.log4oz.OZAppenderSuper;
import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.util.AppenderLoader;
import oz.util.archive.PathNormalizer;
import oz.version.OZSCHEDULERVER;

/**
 * log4j 설정 정보를 담고 있다.
 */
public class LogConfigurator2
{
    /**
     * Set to true by configureMonitor only after the monitor appender is attached and additivity
     * has been attempted.
     */
    static public boolean monitorStarted = false; // monitor log 사용 여부
	/**
	 * Bits 1, 2 and 4 mark REQ, EXE and END, worked out by configureMonitor from the MONITOR.point
	 * key.
	 */
	static public int pointFlags = 0x00000000; // monitor log point bit flag
    
	
    /**
     * Holds the properties passed to configure(); every lookup in this class reads them, so
     * configure() must run first.
     */
    private SortProperties properties; // 설정 파일 정보
    /**
     * Main logger, looked up by a name taken from the version class and cast to ICategory so
     * appenders can be added to it.
     */
    protected static ICategory cat; // MAIN Log
    protected static OZLog monitorCat; // MONITOR Log

    
    /**
     * log4j 설정
     *
     * @param p SortProperties 설정 파일 정보
     */
    public void configure(SortProperties p) {
        // Stored first, because getProperty and every later helper read this field.
        properties = p;
        // The logger name comes from OZSCHEDULERVER.getLogVer(), so the main log follows that
        // value.
        cat = (ICategory)OZLogManager.getLogger(OZSCHEDULERVER.getLogVer());
        // A separate logger, so monitor lines go to their own file and not to the main log's
        // appenders.
        monitorCat = OZLogManager.getLogger("scheduler_monitor");
        
        // 이전 log 설정값들 삭제
        if(cat != null) cat.removeAllAppenders();
        // Clearing both loggers lets configure() run more than once without each appender being
        // added a second time.
        if(monitorCat != null) monitorCat.removeAllAppenders();
        
        // 설정파일의 변경이 필요한 경우에 사용
        String fileName = getProperty("UseAdvancedPropertyFile");
        // A property file path wins over an XML path if both are set, and either one returns
        // before the level and appenders are set here.
        if(fileName != null && !fileName.equals("")) {
            // The main and monitor loggers were cleared above and are not refilled by this class
            // on this path.
            configurePropertyFile(fileName);
            return;
        }
        // Checked only when UseAdvancedPropertyFile is missing or empty.
        fileName = getProperty("UseAdvancedXMLFile");
        if(fileName != null && !fileName.equals("")) {
            configureXmlFile(fileName);
            return;
        }

        // Set the root log priority
        setRootPriority();

        // configure appenders
        String[] names = getAppenderNames();
        // An unknown Type or a missing required key throws IllegalArgumentException, which stops
        // the loop and leaves the later appenders unbuilt.
        for(int i=0;i < names.length;i++) configureAppender(names[i]);

        // set addtivity 'false'
        try {
            // Called through reflection because ICategory is not known to declare setAdditivity;
            // with additivity false, events are not also passed to parent loggers.
            java.lang.reflect.Method m = cat.getClass().getMethod("setAdditivity",new Class[] {Boolean.TYPE});
            if(m != null) m.invoke(cat,new Object[]{Boolean.FALSE});
        }
        catch(Throwable o) { }

    }

    /**
     * Advanced Property File 설정 처리
     *
     * @param fileName String
     */
    private void configurePropertyFile(String fileName) {
        // If log4j is missing from the classpath, or configuration throws, the error is ignored
        // and the loggers stay empty.
        try {
            // configure(String) is static, so the Class object is passed as the ignored invocation
            // target.
            Class clazz = Class.forName("org.apache.log4j.PropertyConfigurator");
            java.lang.reflect.Method m = clazz.getDeclaredMethod("configure",new Class[] {String.class});
            if(m != null) m.invoke(clazz,new Object[]{ fileName });
        }
        catch(Throwable o) { }
    }
    /**
     * Advanced XML File 설정 처리
     *
     * @param fileName String
     */
    private void configureXmlFile(String fileName) {
        // Same pattern as configurePropertyFile, but it loads log4j's DOM-based XML configurator.
        try {
            Class clazz = Class.forName("org.apache.log4j.xml.DOMConfigurator");
            java.lang.reflect.Method m = clazz.getDeclaredMethod("configure",new Class[] {String.class});
            if(m != null) m.invoke(clazz,new Object[]{ fileName });
        }
        catch(Throwable o) { }
    }
    /**
     * MAIN Log 등급 설정.
     *
     */
    private void setRootPriority() {
        // A missing Priority key throws IllegalArgumentException out of configure().
        String priorityStr = getRequiredProperty("configuration file", "Priority");
        cat.setPriority(priorityStr);
        // The monitor level is fixed at INFO; no property changes it.
        monitorCat.setPriority("INFO");
    }
    /**
     * log4j 설정 정보중 Appender 이름들을 가져온다.
     *
     * @return String[]
     */
    private String[] getAppenderNames() {
        // Scans every key; only three key shapes yield an appender name.
        Vector names = properties.propertyNames();
        Vector appenderNames = new Vector();
        for(int i=0;i<names.size();i++) {
            String name = (String)names.elementAt(i);
            
            // The text before the last dot becomes the name, for example "ROLLING_FILE.Type" gives
            // "ROLLING_FILE" and "A.B.Type" gives "A.B".
            if(name.endsWith(".Type")) appenderNames.addElement(name.substring(0, name.lastIndexOf(".")));
            else if(name.trim().equalsIgnoreCase("MONITOR.Active")) // MONITOR Log
			{
                // MONITOR is listed only when MONITOR.Active is "true", ignoring case; any other
                // value, or a missing key, leaves it out.
                if(properties.getProperty("MONITOR.Active","false").equalsIgnoreCase("true")) appenderNames.addElement(name.substring(0, name.lastIndexOf(".")));
			}
            else if(name.trim().equalsIgnoreCase("OZ_UDL.Active")) // UDL
			{
                // Same rule as MONITOR: OZ_UDL is listed only when OZ_UDL.Active reads "true".
                if(properties.getProperty("OZ_UDL.Active","false").equalsIgnoreCase("true")) appenderNames.addElement(name.substring(0, name.lastIndexOf(".")));
			}
        }
        // Copies the Vector into an array of exactly its size; with no matches the array is empty
        // and configure() adds no appenders.
        String[] names2 = new String[appenderNames.size()];
        appenderNames.copyInto(names2);
        return names2;
    }
    /**
     * 설정 정보바탕으로 log appender 설정 처리
     *
     * @param name Appender Name
     */
    private void configureAppender(String name) {
        // Matched ignoring case, so "monitor" also takes this branch.
        if(name.equalsIgnoreCase("MONITOR")) { // for monitor
            configureMonitor(name);
            return;
        }
        if(name.equalsIgnoreCase("OZ_UDL")) { // for udl class instance
            configureUdl(name);
            return;
        }
        // log appender 타입
        String type = getRequiredProperty(name, name + "." + "Type");
        // Console이면서 사용 안함일때는 생성안함.
        if(name.equalsIgnoreCase("CONSOLE") && type.equalsIgnoreCase("none")) return;
        // 설저 정보대로 성성
        OZAppenderSuper ozas = createAppenderOfType(type);
        // Named before any file options are set, so the name is in place for the steps below.
        ozas.setName(name);
        // File 생성 Appender 일 경우는 File 생성 관련 속성 설정
        if(ozas instanceof IRollingFileAppender || ozas instanceof IDailyRollingFileAppender) {
            // File 생성
            if(properties.getProperty(name + ".File") == null) {
                // With no File key, logging falls back to OZSchedulerMainLog.log, resolved against
                // the working directory.
                System.out.println("Error! " + name + ".File item is null! please check the log.properties file");
                System.out.println("redirection log message to " + (new File(".")).getAbsolutePath() + "server.log");
                if(ozas instanceof IRollingFileAppender) ((IRollingFileAppender)ozas).setFile("OZSchedulerMainLog.log");
                if(ozas instanceof IDailyRollingFileAppender) ((IDailyRollingFileAppender)ozas).setFile("OZSchedulerMainLog.log");
            }
            else {
                String fileName = properties.getProperty(name + ".File");
                // The home placeholder is replaced first and the path is normalized after, so the
                // parent directory is worked out from the final path.
                fileName = PathNormalizer.normalize(PropertiesManager.replaceSCHHOME(fileName));
                File dirFile = new File(fileName).getParentFile();
                // A file name with no directory part has a null parent, and no directory is then
                // created.
                if(dirFile != null && !dirFile.exists()) dirFile.mkdirs();
                // Only one of the two setFile calls can apply, since an appender is of one file
                // type or the other.
                if(ozas instanceof IRollingFileAppender) ((IRollingFileAppender)ozas).setFile(fileName);
                if(ozas instanceof IDailyRollingFileAppender) ((IDailyRollingFileAppender)ozas).setFile(fileName);
            }
            // Append Option
            String append = properties.getProperty(name + ".Append", "true");
            // The default "true" keeps append non-null; any value other than "false", ignoring
            // case, means append, and only rolling appenders receive it.
            if(append != null && ozas instanceof IRollingFileAppender) {
                if(append.equalsIgnoreCase("false")) ((IRollingFileAppender)ozas).setAppend(false);
                else ((IRollingFileAppender)ozas).setAppend(true);
            }
            // MaxBackupIndex, MaxFileSize 설정
            if(ozas instanceof IRollingFileAppender) {
                // A MaxBackupIndex that is not a whole number makes Integer.parseInt throw
                // NumberFormatException, which ends configure().
                if(properties.getProperty(name + ".MaxBackupIndex") != null) {
                    ((IRollingFileAppender)ozas).setMaxBackupIndex(Integer.parseInt(properties.getProperty(name + ".MaxBackupIndex")));
                }
                if(properties.getProperty(name + ".MaxFileSize") != null) {
                    ((IRollingFileAppender)ozas).setMaxFileSize(properties.getProperty(name + ".MaxFileSize"));
                }
            }
            // Immediate Flush 설정
            if(properties.getProperty(name + ".ImmediateFlush") != null) {
                // Flushing is on only when the value equals "true" ignoring case; "yes" or "1"
                // turns it off.
                if(ozas instanceof IRollingFileAppender) ((IRollingFileAppender)ozas).setImmediateFlush(properties.getProperty(name + ".ImmediateFlush").equalsIgnoreCase("true"));
                if(ozas instanceof IDailyRollingFileAppender) ((IDailyRollingFileAppender)ozas).setImmediateFlush(properties.getProperty(name + ".ImmediateFlush").equalsIgnoreCase("true"));
            }
            // MaxHistory 설정
            if(properties.getProperty("ROLLING_FILE.MaxHistory") != null && ozas instanceof IDailyRollingFileAppender) {
                // Every daily appender reads MaxHistory from the ROLLING_FILE key, not from its
                // own name; a value that cannot be parsed stays at 0.
                int n = 0;
                try { n = Integer.parseInt(properties.getProperty("ROLLING_FILE.MaxHistory")); } catch(Exception e) { }
                // Clamped to 0..1000, for example "5000" gives 1000 and "-3" gives 0.
                if(n > 1000) n = 1000;
                if(n < 0) n = 0;
                ((IDailyRollingFileAppender)ozas).setMaxHistory(n);
            }
            // DatePattern 설정
            if(ozas instanceof IDailyRollingFileAppender) {
                // The pattern gets a "'.'" prefix if it lacks one, so the default becomes
                // "'.'yyyy-MM-dd" and the date is added after a dot.
                String str = properties.getProperty(name + ".DatePattern", "yyyy-MM-dd");
                if(!str.startsWith("'.'")) str = "'.'" + str;
                ((IDailyRollingFileAppender)ozas).setDatePattern(str);
            }
        }
        // Layout 설정
        String layout = properties.getProperty(name + "." + "Layout");
        // A missing or blank Layout keeps the appender's own default layout.
        if(layout != null && !layout.trim().equals("")) ozas.setLayout(layout);

        // Runs after all options are set so they take effect; it also runs before the Stdout
        // wrapping below.
        ozas.activateOptions();
        // Stdout일 때 Async 설정 처리
        if("Stdout".equals(type)) {
            // A missing Async key counts as false.
            String ynAsync = properties.getProperty(name + "." + "Async");
            if(ynAsync == null) ynAsync = "false";
            if("true".equalsIgnoreCase(ynAsync.trim())) {
                // Keeps the built console appender so it can be attached inside the async wrapper.
                OZAppenderSuper target = ozas;
                try {
                    // Passes three candidate class names for the async wrapper to AppenderLoader.
                    ozas = (OZAppenderSuper)AppenderLoader.createInstance("com.ralreto.log4oz.ver2.OZAsyncAppender",
                                                             "com.ralreto.log4oz.OZAsyncAppender",
                                                             "com.ralreto.logback.OZAsyncAppender");
                }
                catch (Throwable t) {
                    // If no wrapper can be made, the method returns and this console appender is
                    // not added to the main logger.
                    return;
                }
                // log4j 2.0 이상에서는 Async Appender를 추가하지 않는다
                if(!(cat.getVersion() < 2.0)) return;
                ((IAsyncAppender)ozas).addAppender(target, cat);
            }
        }
        // NTEventLog는 Threshold 설정
        if("NTEvent".equals(type)) 
            ozas.setThreshold(properties.getProperty(name + "." + "Threshold"));
        // For Stdout with Async on, ozas is the wrapper here and not the console appender it
        // holds.
        cat.addAppender(ozas);
    }
    /**
     * 설정 정보대로 UDL class를 적용한다.
     * 
     * @param name String
     */
    private void configureUdl(String name) {
        // Any value other than "true", ignoring case, turns UDL off.
        boolean bUdl = "true".equalsIgnoreCase(properties.getProperty("OZ_UDL.Active","false"));
        // The flag is passed on even when false, so a later configure() can switch UDL off.
        PropertiesManager.setUDLActive(bUdl);
        // The class name defaults to an empty string when OZ_UDL.Class is missing.
        if(bUdl) PropertiesManager.setUDLClassInstance(properties.getProperty("OZ_UDL.Class", ""));
    }
    /**
     * Monitor Log 설정
     *
     * @param name String
     */
    private void configureMonitor(String name) {
        // RollingFile | DailyRollingFile
        String type = "RollingFile";
        // The monitor file type follows ROLLING_FILE.Type: only "DailyRollingFile", ignoring case,
        // switches it, and anything else, including a missing key, gives RollingFile.
        String mtype = properties.getProperty("ROLLING_FILE.Type");
        if(mtype != null && mtype.equalsIgnoreCase("DailyRollingFile")) type = mtype;

        // 설정 정보대로 Appender 생성
        OZAppenderSuper ozas = createAppenderOfType(type);
        // Named with the name passed in, which configureAppender matched as MONITOR ignoring case.
        ozas.setName(name);

        // File 생성 설정
        if(properties.getProperty(name + ".File") == null) {
            // With no MONITOR.File key, logging falls back to monitor.log, resolved against the
            // working directory.
            System.out.println("Error! " + name + ".File item is null! please check the log.properties file");
            System.out.println("redirection log message to " + (new File(".")).getAbsolutePath() + "monitor.log");
            if(ozas instanceof IRollingFileAppender) ((IRollingFileAppender)ozas).setFile("monitor.log");
            if(ozas instanceof IDailyRollingFileAppender) ((IDailyRollingFileAppender)ozas).setFile("monitor.log");
        }
        else {
            String fileName = properties.getProperty(name + ".File");
            // Same path handling as the main file appenders, then missing parent directories are
            // created.
            fileName = PathNormalizer.normalize(PropertiesManager.replaceSCHHOME(fileName));
            File dirFile = new File(fileName).getParentFile();
            if(dirFile != null && !dirFile.exists()) dirFile.mkdirs();
            if(ozas instanceof IRollingFileAppender) ((IRollingFileAppender)ozas).setFile(fileName);
            if(ozas instanceof IDailyRollingFileAppender) ((IDailyRollingFileAppender)ozas).setFile(fileName);
        }
        // Append Option 설정
        String append = properties.getProperty(name + ".Append", "true");
        // Append defaults to true; only "false", ignoring case, turns it off, and only for a
        // rolling appender.
        if(append != null && ozas instanceof IRollingFileAppender) {
            if(append.equalsIgnoreCase("false")) ((IRollingFileAppender)ozas).setAppend(false);
            else ((IRollingFileAppender)ozas).setAppend(true);
        }
        // MaxBackupIndex, MaxFileSize 설정
        if(ozas instanceof IRollingFileAppender) {
            // As with the main appenders, a non-numeric MaxBackupIndex throws
            // NumberFormatException.
            if(properties.getProperty(name + ".MaxBackupIndex") != null) {
                ((IRollingFileAppender)ozas).setMaxBackupIndex(Integer.parseInt(properties.getProperty(name + ".MaxBackupIndex")));
            }
            if(properties.getProperty(name + ".MaxFileSize") != null) {
                ((IRollingFileAppender)ozas).setMaxFileSize(properties.getProperty(name + ".MaxFileSize"));
            }
        }
        // ImmediateFlush 설정
        if(properties.getProperty(name + ".ImmediateFlush") != null) {
            // ImmediateFlush is true only for the value "true", ignoring case.
            if(ozas instanceof IRollingFileAppender) ((IRollingFileAppender)ozas).setImmediateFlush(properties.getProperty(name + ".ImmediateFlush").equalsIgnoreCase("true"));
            if(ozas instanceof IDailyRollingFileAppender) ((IDailyRollingFileAppender)ozas).setImmediateFlush(properties.getProperty(name + ".ImmediateFlush").equalsIgnoreCase("true"));
        }
        // MaxHistory 설정
        if(properties.getProperty("ROLLING_FILE.MaxHistory") != null &&  ozas instanceof IDailyRollingFileAppender) {
            ((IDailyRollingFileAppender)ozas).setMaxHistory(PropertiesManager.getMaxHistory());
        }
        // DatePattern 설정
        if(ozas instanceof IDailyRollingFileAppender) {
            // The date pattern comes from the ROLLING_FILE key and gets the same "'.'" prefix as
            // the main daily appenders.
            String str = properties.getProperty("ROLLING_FILE.DatePattern", "yyyy-MM-dd");
            if(!str.startsWith("'.'")) str = "'.'" + str;
            ((IDailyRollingFileAppender)ozas).setDatePattern(str);
        }
        // Point 설정
        if(properties.getProperty(name + ".point") != null || properties.getProperty(name + ".Point") != null) {
            // The lowercase key is tried first and the capitalised one is used only if it is
            // missing.
            try {
                String point = properties.getProperty(name + ".point");
                if(point == null) point = properties.getProperty(name + ".Point");
                // Each word found adds its bit, ignoring case; for example "req,end" gives 1 + 4 =
                // 5.
                pointFlags =  (point.toUpperCase().trim().indexOf("REQ") >= 0 ? 0x00000001:0x00000000) +
                              (point.toUpperCase().trim().indexOf("EXE") >= 0 ? 0x00000002:0x00000000) +
                              (point.toUpperCase().trim().indexOf("END") >= 0 ? 0x00000004:0x00000000);
                // A value that names none of the three words falls back to REQ only, flag 1, as
                // does any exception.
                if(pointFlags == 0) pointFlags = 0x00000001;
            }
            catch(Exception et) {
                pointFlags = 0x00000001;
            }
        }
        // Layout 설정(logback 패키지일 때는 %x 제외)
        if(ozas.getClass().getPackage().toString().endsWith("logback")) ozas.setLayout("%d{ISO8601} - %m%n");
        else ozas.setLayout("%d{ISO8601} %x - %m%n");

        // Options are activated before the appender is attached to the monitor logger.
        ozas.activateOptions();
        ((ICategory)monitorCat).addAppender(ozas);
        // set addtivity 'false'
        try {
            // Unlike the main logger, a failure here is written to the main log as a warning.
            java.lang.reflect.Method m = monitorCat.getClass().getMethod("setAdditivity",new Class[] {Boolean.TYPE});
            if(m != null) m.invoke(monitorCat,new Object[]{Boolean.FALSE});
        }
        catch(Throwable o) { cat.warn(o.getMessage()); }

        // Set before the start line is logged; any earlier return or exception leaves it false.
        monitorStarted = true;
        monitorCat.info("Monitor Log Start--------------------------------");

    }
    /**
     * 타입대로 Appender 생성
     *
     * @param type String
     * @return OZAppenderSuper
     */
    private OZAppenderSuper createAppenderOfType(String type) {
        // Types are matched exactly and with case, so "stdout" is rejected.
        OZAppenderSuper ozas = null;
        if ("Stdout".equals(type)) {
            ozas = createConsoleAppender();
        } else if ("RollingFile".equals(type)) {
            ozas = createRollingFileAppender();
        } else if ("File".equals(type)) {
            ozas = createFileAppender();
        } else if ("DailyRollingFile".equals(type)) {
            ozas = createDailyRollingFileAppender();
        } else if ("NTEvent".equals(type)) {
            ozas = createNTEventAppender();
        } else if ("Syslog".equals(type)) {
            ozas = createSyslogAppender();
        } else {
            // Propagates out of configureAppender and configure(), so one wrong Type stops setup
            // at that appender.
            throw new IllegalArgumentException("Illeagal Appender Type : " + type);
        }
        return ozas;
    }

    /**
     * Create a console appender
     */
    private OZAppenderSuper createConsoleAppender() {
        try {
            // Uses AppenderLoader's console method, unlike the other factories; any failure
            // becomes IllegalArgumentException with the same message.
            return (OZAppenderSuper)AppenderLoader.createConsoleInstance("com.ralreto.log4oz.ver2.OZConsoleAppender",
                                                                  "com.ralreto.log4oz.OZConsoleAppender",
                                                                  "com.ralreto.logback.OZConsoleAppender");
        }
        catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    /**
     * RollingFileAppend 생성
     */
    private OZAppenderSuper createRollingFileAppender() {
        try {
            // The three candidate class names follow the same ver2, plain and logback pattern as
            // every other factory here.
            return (OZAppenderSuper)AppenderLoader.createInstance("com.ralreto.log4oz.ver2.OZRollingFileAppender",
                                                                  "com.ralreto.log4oz.OZRollingFileAppender",
                                                                  "com.ralreto.logback.OZRollingFileAppender");
        }
        catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    /**
     * File Append 생성
     */
    private OZAppenderSuper createFileAppender() {
        try {
            // Failures are rethrown as IllegalArgumentException, so callers handle one exception
            // type for all appender kinds.
            return (OZAppenderSuper)AppenderLoader.createInstance("com.ralreto.log4oz.ver2.OZFileAppender",
                                                                  "com.ralreto.log4oz.OZFileAppender",
                                                                  "com.ralreto.logback.OZFileAppender");
        }
        catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    /**
     * NTEvent Append 생성
     */
    private OZAppenderSuper createNTEventAppender() {
        try {
            // Same three-candidate loading; configureAppender later sets a Threshold on this kind.
            return (OZAppenderSuper)AppenderLoader.createInstance("com.ralreto.log4oz.ver2.OZNTEventLogAppender",
                                                                  "com.ralreto.log4oz.OZNTEventLogAppender",
                                                                  "com.ralreto.logback.OZNTEventLogAppender");
        }
        catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    /**
     * SyslogAppender Append 생성
     */
    private OZAppenderSuper createSyslogAppender() {
        try {
            // Same loading and error wrapping as the other factories.
            return (OZAppenderSuper)AppenderLoader.createInstance("com.ralreto.log4oz.ver2.OZSyslogAppender",
                                                                  "com.ralreto.log4oz.OZSyslogAppender",
                                                                  "com.ralreto.logback.OZSyslogAppender");
        }
        catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }

    /**
     * DailyRollingFileAppend 생성
     */
    private OZAppenderSuper createDailyRollingFileAppender() {
        try {
            // Also used by configureMonitor when ROLLING_FILE.Type selects daily rolling.
            return (OZAppenderSuper)AppenderLoader.createInstance("com.ralreto.log4oz.ver2.OZDailyRollingFileAppender",
                                                                  "com.ralreto.log4oz.OZDailyRollingFileAppender",
                                                                  "com.ralreto.logback.OZDailyRollingFileAppender");
        }
        catch (Throwable t) {
            throw new IllegalArgumentException(t.getMessage());
        }
    }
    /**
     * 설정 정보를 가져온다.
     *
     * @param key String
     * @return String
     */
    private String getProperty(String key) {
        // Returns null for a missing key; configure() treats null and an empty string alike.
        return properties.getProperty(key);
    }
    /**
     * 반드시 정의 되어야하는 설정 속성 가져오기
     *
     * @param id String
     * @param key String
     * @return String
     */
    private String getRequiredProperty(String id, String key) {
        // The id goes only into the error message and names the section that needed the key.
        String val = properties.getProperty(key);
        if (val == null) throw new IllegalArgumentException("Can't property '" + key + "' in '" + id + "'");
        return val;
    }
}
