/*
 * Chooses one of three OZCategory classes by reflection when the class initialises, then builds
 * objects of that kind through newCategory, newCategoryByClassName and newCategoryWithEmptyName.
 * Most of the other public methods are one-line aliases of these or of the two file writers. Those
 * writers take host details (OS name, host name, CPU count, local IPs from LicenseChecker) and
 * write them to two files: ozsystem.info, overwritten only when a settings file turns the option
 * on, and ClientList.info, which gains one encoded line per writeClientList call. The boolean
 * constants come from string comparisons of java.version, and isOjdbcJar reports whether a driver
 * class was loaded from ojdbc6.jar or ojdbc7.jar. All state is static, and the static initialiser
 * fixes the backend flags before any method can run.
 */
package oz.util;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import oz.framework.db.Auth;
import oz.framework.license.LicenseHolder;
import oz.server.LicenseManager;
import oz.server.ResourceManager;
import oz.system2.LicenseChecker;
import oz.system2.LicenseInfo;
import oz.system2.LicenseViewerRegistry;

public class AppenderLoader {
    /**
     * Loads the settings file as properties and, only when its save_system_information entry
     * passes StringUtil2.isTrue, writes host details to basePath plus the license file path. Any
     * IOException while reading leaves the feature off; this includes a missing settings file,
     * because the FileInputStream constructor then throws FileNotFoundException. Write failures
     * are logged as warnings and never rethrown.
     */
    public static void writeSystemInfoIfEnabled(OZLog log, String basePath, String settingFilePath) {
        boolean isEnabled = false;

        String os = null;
        String ip[] = null;
        String hostName = null;
        int cpuCount = 0;

        PrintWriter pw = null;

        try {
            SortProperties sp = new SortProperties();
            InputStream in = null;

            File f = new File(settingFilePath);
            in = new FileInputStream(f);

            if (f.exists()) {
                sp.load(in);
            }

            if (in != null) {
                in.close();
                in = null;
            }

            // The entry defaults to "false", so a settings file without this key disables the
            // write.
            String saveOption = sp.getProperty(saveSystemInfoKey, "false");
            isEnabled = StringUtil2.isTrue(saveOption);

            sp.clear();
            sp = null;
        } catch (IOException e) {
            isEnabled = false;
        }

        if (isEnabled) {
            os = System.getProperty("os.name");
            hostName = LicenseChecker.getHostName2();
            ip = LicenseChecker.getLocalIps();
            cpuCount = LicenseChecker.getCpuCount();

            try {
                // basePath is joined to a path that starts with a backslash, so basePath "C:\oz"
                // gives "C:\oz\license\ozsystem.info"; only the file is created here, so the
                // license directory must already exist or createNewFile throws IOException.
                String fileName = basePath + systemInfoFilePath;
                File file = new File(fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }

                file = null;

                pw = null;
                // FileOutputStream without the append flag truncates, so the file holds only the
                // latest snapshot.
                pw = new PrintWriter(
                        new FileOutputStream(fileName)
                );

                pw.println("OS Name    : " + os);
                pw.println("Hostname   : " + hostName);
                pw.println("CPU count  : " + cpuCount);

                // The first address shares the label line; each later address goes on its own
                // line, indented to sit under the first.
                pw.println("System IPs : " + ip[0]);
                for (int idx = 1; idx < ip.length; idx++) {
                    pw.println("             " + ip[idx]);
                }
                pw.flush();
                pw.close();
                pw = null;
            } catch (FileNotFoundException fe) {
                log.warn("Error saving system informatio : " + fe.getMessage());
            } catch (IOException ie) {
                log.warn("Error saving system informatio : " + ie.getMessage());
            } finally {
                if (pw != null) {
                    pw = null;
                }
            }
        }
    }

    /**
     * Property key that writeSystemInfoIfEnabled looks up in the settings file.
     */
    private static String saveSystemInfoKey = "save_system_information";
    private static String systemInfoFilePath = "\\license\\ozsystem.info";

    // Java version checks
    public final static String JAVA_VERSION = System.getProperty("java.version");

    /**
     * Each flag compares java.version as a string, character by character. "1.8.0_292" is greater
     * than "1.7" because '8' follows '7', and "11.0.2" is greater than "1.7" because '1' follows
     * '.'.
     */
    public static final boolean JAVA_1_4_OR_LATER = (JAVA_VERSION.compareTo("1.4") >= 0);
    public static final boolean JAVA_1_4_GREATER = (JAVA_VERSION.compareTo("1.4") > 0);
    
    public static final boolean BEFORE_JAVA_15 = (JAVA_VERSION.compareTo("1.5") < 0);
    public static final boolean JAVA_15_OR_BEFORE = (JAVA_VERSION.compareTo("1.5") <= 0);
    public static final boolean JAVA_15_OR_LATER = (JAVA_VERSION.compareTo("1.5") >= 0);
    public static final boolean AFTER_JAVA_15 = (JAVA_VERSION.compareTo("1.5") > 0);

    public static final boolean AFTER_JAVA_16 = (JAVA_VERSION.compareTo("1.6") > 0);
    public static final boolean AFTER_JAVA_17 = (JAVA_VERSION.compareTo("1.7") > 0);

    /** The running JRE's version, as printed in the scheduler's warnings. */
    public static final String javaVersion = JAVA_VERSION;
    /**
     * Holds the same string as javaVersion.
     */
    public static final String jreVersion = JAVA_VERSION;

    /**
     * True where the running JRE lacks what the applet viewer needs (1.5 or later): the scheduler
     * then refuses or falls back to ActiveX.
     */
    public static final boolean appletRequiresJre15 = BEFORE_JAVA_15;
    /** True on a JRE of 1.5 or later, which the scheduler's applet viewer needs. */
    public static final boolean jreAbove15 = JAVA_15_OR_LATER;

    /** java.net.NetworkInterface (1.4) lists the machine's addresses. */
    public static final boolean useNetworkInterface = JAVA_1_4_OR_LATER;
    /** java.net.URLDecoder.decode(String, String) (1.4) is called by reflection. */
    public static final boolean useReflection = JAVA_1_4_OR_LATER;
    /** javax.imageio (1.4) re-encodes BMP and TIFF images. */
    public static final boolean swapBytes = JAVA_1_4_OR_LATER;
    /** JREs before 1.5 lack a JCE provider for the licence certificates: BouncyCastle is added. */
    public static final boolean useBouncyCastle = BEFORE_JAVA_15;
    /** JREs before 1.5 leave the daylight-saving offset out of date values: it is added. */
    public static final boolean adjustOffsets = BEFORE_JAVA_15;
    /** The StAX parsers bundled since 1.6 may hand text back with "\n\r" line breaks. */
    public static final boolean normalizeLineBreaks = AFTER_JAVA_15;

    /**
     * Since 1.7 Runtime.exec(String) no longer keeps a quoted path with spaces whole, so commands
     * are handed over as an array.
     */
    public static final boolean useCommandArray = AFTER_JAVA_17;
    /**
     * These three carry the same AFTER_JAVA_17 value as useCommandArray, under other names.
     */
    public static final boolean execWholeCommand = AFTER_JAVA_17;
    public static final boolean useCommandLine = AFTER_JAVA_17;
    public static final boolean useArgArray = AFTER_JAVA_17;

    // Oracle Driver class name
    public static String ORACLE_DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";

    /** ConnectionPool checks the Oracle driver's jar (ojdbc6/7, which run on 1.6 or later). */
    public static final boolean enabled = AFTER_JAVA_15;
    /**
     * Captures ORACLE_DRIVER_CLASS as it is when the class initialises, so a later assignment to
     * that non-final field does not change driverName.
     */
    public static final String driverName = ORACLE_DRIVER_CLASS;

    private static String OJDBC6_JAR_NAME = "ojdbc6.jar";
    private static String OJDBC7_JAR_NAME = "ojdbc7.jar";

    /**
     * Finds the driver's class file as a resource through obj's class and reports whether it came
     * from ojdbc6.jar or ojdbc7.jar, comparing the jar name in lower case. obj and driverClass
     * must be non-null.
     */
    public static boolean isOjdbcJar(Object obj, String driverClass) {
        String ojdbcName;
        String fileUrl;

        // A class name "a.b.C" becomes "/a/b/C.class"; the leading slash makes getResource search
        // from the class path root, not from obj's package.
        String className = driverClass.replace('.', '/').trim();
        String classJarPath = "/" + className + ".class";

        URL url = obj.getClass().getResource(classJarPath);
        // A class that obj's class loader cannot see gives false.
        if ( url == null ) {
            return false;
        }

        fileUrl = url.getFile();
        // A file part such as "file:/app/lib/ojdbc6.jar!/a/b/C.class" is cut just after ".jar",
        // and its last path segment, "ojdbc6.jar", is compared. Without ".jar", indexOf gives -1,
        // so only the first three characters remain, and these can never equal either
        // ten-character name.
        int index = fileUrl.indexOf(".jar") + 4;
        fileUrl = fileUrl.substring(0, index);
        ojdbcName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1).toLowerCase();

        if ( ojdbcName.equals(OJDBC6_JAR_NAME) || ojdbcName.equals(OJDBC7_JAR_NAME) ) {
            return true;
        }

        return false;
    }

    /** Same as {@link #isOjdbcJar(Object, String)}. */
    public static boolean isBytesDriver(Object obj, String driverClass) {
        return isOjdbcJar(obj, driverClass);
    }

    /**
     * Filled by the static initialiser below; each stays null unless its class and String
     * constructor were found.
     */
    static Constructor log4ozConstructor = null;
    static Constructor log4ozVer2Constructor = null;
    static Constructor logbackConstructor = null;

    /**
     * At most one of these flags ends up true, and a constructor above is non-null exactly when
     * its flag is.
     */
    static boolean usesLog4ozVer2 = false;
    static boolean usesLog4oz = false;
    static boolean usesLogback = false;

    static {
        // The logback and version 2 classes are tried only when java.version is at least "1.6" by
        // string comparison. The order logback, version 2, then plain decides which backend wins
        // when several are on the class path.
        if (System.getProperty("java.version").compareTo("1.6") >= 0) {
            // try logback first, then log4oz version 2, then log4oz
            try {
                logbackConstructor = Class.forName("com.ralreto.logback.OZCategory").getConstructor(new Class[]{String.class});
                usesLogback = true;
            } catch (Throwable e) {
                try {
                    log4ozVer2Constructor = Class.forName("com.ralreto.log4oz.ver2.OZCategory").getConstructor(new Class[]{String.class});
                    usesLog4ozVer2 = true;

                } catch (Throwable e1) {
                    usesLog4ozVer2 = false;

                    try {
                        log4ozConstructor = Class.forName("com.ralreto.log4oz.OZCategory").getConstructor(new Class[]{String.class});
                        usesLog4oz = true;

                    } catch (Throwable e2) {
                        // If none of the three classes loads, every flag stays false and only this
                        // stack trace records it.
                        e2.printStackTrace();
                    }
                }
            }
        } else {
            usesLog4ozVer2 = false;
            usesLogback = false;

            try {
                log4ozConstructor = Class.forName("com.ralreto.log4oz.OZCategory").getConstructor(new Class[]{String.class});
                usesLog4oz = true;

            } catch (Throwable e1) {
                e1.printStackTrace();
                usesLog4oz = false;
            }
        }
    }

    /**
     * Builds a category with the chosen backend's String constructor, checking the flags in the
     * same priority as the static initialiser. When no backend loaded, log4ozConstructor is null,
     * so the call throws NullPointerException, which the catch prints before returning null;
     * failures from the logback or version 2 constructors propagate instead.
     */
    public static Object newCategory(String categoryName) throws Throwable {
        if (usesLogback) {
            return logbackConstructor.newInstance(new Object[]{categoryName});
        }

        if (usesLog4ozVer2) {
            return log4ozVer2Constructor.newInstance(new Object[]{categoryName});
        }

        try {
            return log4ozConstructor.newInstance(new Object[]{categoryName});
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Instantiates the class named for the chosen backend through its public no-argument
     * constructor; when no backend loaded, the version 1 name is used. Loading and construction
     * failures propagate to the caller.
     */
    public static Object newCategoryByClassName(String version2ClassName, String version1ClassName, String logbackClassName) throws Throwable {
        if (usesLogback) {
            return Class.forName(logbackClassName).newInstance();
        }

        if ( usesLog4ozVer2 ) {
            return Class.forName(version2ClassName).newInstance();
        }

        return Class.forName(version1ClassName).newInstance();
    }
    
    /**
     * Differs from newCategoryByClassName only for logback, whose class is built through its
     * String constructor with an empty name; the version 2 and version 1 classes still use
     * no-argument constructors.
     */
    public static Object newCategoryWithEmptyName(String version2ClassName, String version1ClassName, String logbackClassName) throws Throwable {
        if (usesLogback) {
            return Class.forName(logbackClassName).getConstructor(String.class).newInstance("");
        }

        if (usesLog4ozVer2 ) {
            return Class.forName(version2ClassName).newInstance();
        }

        return Class.forName(version1ClassName).newInstance();
    }

    /** Same as {@link #newCategory(String)}: the logger of that category. */
    public static Object load(String categoryName) throws Throwable {
        return newCategory(categoryName);
    }

    /**
     * Same as newCategory(String).
     */
    public static Object getLogger(String categoryName) throws Throwable {
        return newCategory(categoryName);
    }

    /** Same as {@link #newCategoryByClassName(String, String, String)}: an appender of the active backend. */
    public static Object load(String version2ClassName, String version1ClassName, String logbackClassName) throws Throwable {
        return newCategoryByClassName(version2ClassName, version1ClassName, logbackClassName);
    }

    /**
     * Delegates to newCategoryByClassName, as newInstance and loadAppender below also do.
     */
    public static Object createInstance(String version2ClassName, String version1ClassName, String logbackClassName) throws Throwable {
        return newCategoryByClassName(version2ClassName, version1ClassName, logbackClassName);
    }

    public static Object newInstance(String version2ClassName, String version1ClassName, String logbackClassName) throws Throwable {
        return newCategoryByClassName(version2ClassName, version1ClassName, logbackClassName);
    }

    public static Object loadAppender(String version2ClassName, String version1ClassName, String logbackClassName) throws Throwable {
        return newCategoryByClassName(version2ClassName, version1ClassName, logbackClassName);
    }

    /** Same as {@link #newCategoryWithEmptyName(String, String, String)}. */
    public static Object createConsoleInstance(String version2ClassName, String version1ClassName, String logbackClassName) throws Throwable {
        return newCategoryWithEmptyName(version2ClassName, version1ClassName, logbackClassName);
    }

    /** Same as {@link #writeSystemInfoIfEnabled(OZLog, String, String)}. */
    public static void load(OZLog log, String basePath, String settingFilePath) {
        writeSystemInfoIfEnabled(log, basePath, settingFilePath);
    }

    /**
     * Delegates to writeSystemInfoIfEnabled, like load(OZLog, String, String).
     */
    public static void initAppender(OZLog log, String basePath, String settingFilePath) {
        writeSystemInfoIfEnabled(log, basePath, settingFilePath);
    }

    /** A mobile viewer was registered: the client list gets a new line. */
    public static void notifyViewerAdded() {
        writeClientList();
    }

    // Appends an encoded line with system and client information to ClientList.info next to the log file
    public synchronized static void writeClientList() {
        String os = null;
        String ip[] = null;
        String hostName = null;
        int cpuCount = 0;
        PrintWriter pw = null;

        os = System.getProperty("os.name");
        hostName = LicenseChecker.getHostName2();
        ip = LicenseChecker.getLocalIps();
        cpuCount = LicenseChecker.getCpuCount();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String fileAppenderFileName = ResourceManager.getInstance().getLogManager().getFileAppenderFileName();
            
            // Keeps the log file's directory up to and including its last '/', e.g.
            // "/var/log/oz/server.log" gives "/var/log/oz/". A name with no '/' yields an empty
            // prefix, so ClientList.info lands in the working directory.
            String clientLogFilePath = fileAppenderFileName.substring(0, fileAppenderFileName.lastIndexOf("/") + 1);
            String fileName = clientLogFilePath + "ClientList.info";
            File file = new File(fileName);
            
            // append turns false only for an existing file over 52,428,800 bytes (50 * 1024 *
            // 1024); that file is then truncated and restarts with this line.
            boolean append = true;
            if (!file.exists()) {
            	file.createNewFile();
            } 
            else if ( file.length() > 50 * 1024 * 1024 ) {
            	// overwrite instead of appending once the file is over 50 MB
            	append = false;
            }

            // The append flag doubles as autoFlush, so println flushes by itself only in append
            // mode; the explicit flush below covers both modes.
            pw = new PrintWriter(
                new FileOutputStream(
                    fileName,
                    append
                ),
                append
            );

            // Fields are tab-separated label:value pairs in a fixed order: time, OS, host, CPU
            // count, comma-joined IPs, MAX-CLIENT, then the registered client counts.
            StringBuffer buf = new StringBuffer();
            buf.append("Time:");
            buf.append(sdf.format(new Date()));
            buf.append("\t");
            buf.append("OS Name:" + os);
            buf.append("\t");
            buf.append("Hostname:" + hostName);
            buf.append("\t");
            buf.append("CPU count:" + cpuCount);
            buf.append("\t");
            buf.append("System IPs:" + ip[0]);
            for (int idx = 1; idx < ip.length; idx++) {
                buf.append("," + ip[idx]);
            }
            buf.append("\t");
            buf.append("MAX-CLIENT:");

            // Write the max-client value of each non-special license module
            LicenseInfo[] licenseInfo = LicenseHolder.getLicenseModules();
            // Only modules whose isSpecial is false contribute their MAX-CLIENT item value.
            for (int i = 0; i < licenseInfo.length; i++) {
                if (!licenseInfo[i].isSpecial()) {
                    buf.append(licenseInfo[i].getItemValue("MAX-CLIENT"));
                }
            }
            buf.append("\t");
            // Write current clients by OS
            LicenseViewerRegistry viewer = LicenseManager.getLicenseLimits();
            buf.append("Registered-Client:IOS-" + viewer.getIosCount());
            buf.append(",ANDROID-" + viewer.getAndroidCount());
            buf.append(",WINRT-" + viewer.getWinrtCount());

            // The text goes through Auth.encode before it is written, one println per call.
            pw.println(Auth.encode(buf.toString()));
            pw.flush();
        } 
        catch (FileNotFoundException fe) {
            System.out.println("Error saving system informatio : " + fe.getMessage());
        } 
        catch (IOException ie) {
            System.out.println("Error saving system informatio : " + ie.getMessage());
        } 
        finally {
            // Runs on success and failure alike, so the file handle is released either way.
            if (pw != null) {
                pw.flush();
                pw.close();
                pw = null;
            }
        }
    }
}
