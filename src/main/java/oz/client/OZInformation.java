/*
 * Holds process-wide client settings in static fields behind synchronized static accessors, so
 * every read and write locks the class. A static initializer runs once at class load. It stamps
 * the session with the current time in milliseconds, checks whether the dynamic support class can
 * be loaded, and derives the home, cache and export directories from user.home. setIsApplication
 * and setIsDesigner set the application mode, the exit flag and the class path. The other setters
 * only store flags, which the getters and the combined checks isDynamic and killProcessForced
 * read.
 */
package oz.client;

import java.io.File;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.StringTokenizer;

import netscape.security.PrivilegeManager;

import oz.lang.OS;

/**
 * information for user, settings for report designer<br>  
 * It's static class.
 */
public class OZInformation {

    /**
     * Only this class can change these two, and nothing in it does, so isIE always returns true
     * and isNetscape always returns false.
     */
    private static boolean ie = true;
    private static boolean netscape = false;

    private static boolean application = false;

    /**
     * Set once by the static initializer; isDynamic combines it with dynamicOff.
     */
    private static boolean dynamicCapable = false;
    private static boolean dynamicOff = false;
    private static boolean sendEventToSystemOut = false;
    private static boolean launchedFromOutside = false;
    private static boolean onDirectJob = false;

    private static boolean fullVersion = true;
    private static boolean debug = false;

    /**
     * Set true by setIsApplication, false by setIsDesigner, or directly by setExit; read by
     * killProcessForced.
     */
    private static boolean exit = false;

    /**
     * Every branch of the static initializer replaces this default with a path built from
     * user.home.
     */
    private static String ozHome = "C:/ozwork/";
    private static String ozCacheDir = "";
    private static String ozExportDir = "";
    /**
     * Millisecond count at class load, as a decimal string; it names a per-load subdirectory in
     * the working and export paths.
     */
    private static String sessionStamp;
    private static String ozClassPath = "";

    public static final String DIR_LOCK_FILE = "dont.touch.this.directory";
    public static OutputStream homeDirLockStream;

    static {
        Calendar calendar = Calendar.getInstance();
        sessionStamp = calendar.getTime().getTime() + "";

        String fileSep = System.getProperty("file.separator");

        try {
            // Only whether this class can be loaded is tested; a ClassNotFoundException leaves
            // dynamic support off.
            Class.forName("oz.client.dynamic.WrappingComp"); //dynamic 관련 파일이 있는가 검사
            dynamicCapable = true;
        } catch (Exception ex) {
            dynamicCapable = false;
        }

        if (netscape) {
            try {
                PrivilegeManager.enablePrivilege("UniversalFileAccess");
            } catch (Exception e) {
                System.out.println("Failed to access [UniversalFileAccess] permission.");
                e.printStackTrace();
            }
            String userHome = System.getProperty("user.home");
            ozHome = userHome + fileSep + "examplesoft" + fileSep + "ozwork" + fileSep;
            ozCacheDir = userHome + fileSep + "ozcache" + fileSep;
            ozExportDir = ozHome + sessionStamp + "ozexport" + fileSep;
        } else if (OS.isMacOSX()) {
            String userHome = System.getProperty("user.home");
            ozHome = userHome + fileSep + "ozwork";
            ozCacheDir = userHome + fileSep + "ozcache";
            ozExportDir = ozHome + fileSep + sessionStamp + fileSep + "ozexport";
        } else {
            String userHome = System.getProperty("user.home");
            ozHome = userHome + fileSep + "ozwork";
            ozCacheDir = userHome + fileSep + "ozcache";
            ozExportDir = ozHome + fileSep + sessionStamp + fileSep + "ozexport";
        }
    }

    public synchronized static boolean isIE() {
        return ie;
    }

    public synchronized static boolean isNetscape() {
        return netscape;
    }

    public synchronized static void setIsApplication(boolean isApp) {
        application = isApp;
        // Exit is set true whatever isApp is; the class path is searched only in application mode.
        exit = true;
        if (application) {
            // Entries are split only on semicolons, and only backslashes count as separators: for
            // lib\oz.jar;x.jar the first entry gives lib\, with the trailing backslash kept.
            StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), ";");
            // 처음 가져온다
            String str = "";

            int pos = 0;
            while (st.hasMoreTokens()) {
                str = st.nextToken();
                // 파일구분자의 위치를 찾는다.
                pos = str.lastIndexOf("\\");
                // pos is -1 when the entry has no backslash; if no entry has one, ozClassPath
                // keeps its earlier value.
                if ((pos + 1) > 0) {
                    // class path
                    ozClassPath = str.substring(0, pos + 1);
                    break;
                } // end of if
            } // end of while
        } // end of if
    }

    public synchronized static void setIsDesigner() {
        application = true;
        exit = false;

        // The check is relative to the process working directory; both results end with a slash.
        if (new File("viewer/images.zip").exists()) {
            ozClassPath = new File("viewer/").getAbsolutePath() + "/";
        } else {
            ozClassPath = new File("").getAbsolutePath() + "/";
        }
    } // end of setIsDesigner

    public synchronized static void setExit(boolean ex) {
        exit = ex;
    } // end of setExit

    public synchronized static boolean isExit() {
        return exit;
    } // end of isExit

    public synchronized static boolean isApplication() {
        return application;
    }

    public synchronized static void setTurnOffDynamic(boolean off) {
        dynamicOff = off;
    }

    /**
     * True only when the dynamic class loaded at startup and dynamicOff is currently false.
     */
    public synchronized static boolean isDynamic() {
        if (dynamicCapable && !dynamicOff) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized static void setSendEventToSystemOut(boolean send) {
        sendEventToSystemOut = send;
    }

    public synchronized static boolean isSendEventToSystemOut() {
        return sendEventToSystemOut;
    }

    public synchronized static void setLaunchedFromOutside(boolean out) {
        launchedFromOutside = out;
    }

    public synchronized static boolean isLaunchedFromOutside() {
        return launchedFromOutside;
    }

    public synchronized static void setOnDirectJob(boolean direct) {
        onDirectJob = direct;
    }

    public synchronized static boolean isOnDirectJob() {
        return onDirectJob;
    }

    // true only when launched from outside, on a direct job and the exit flag is set
    public synchronized static boolean killProcessForced() {
        if (launchedFromOutside && onDirectJob && exit) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized static void setFullVersion(boolean full) {
        fullVersion = full;
    }

    public synchronized static boolean isFullVersion() {
        return fullVersion;
    }

    public synchronized static void setDebug(boolean deb) {
        debug = deb;
    }

    public synchronized static boolean isDebug() {
        return debug;
    }

    public synchronized static String getOZHome() {
        return ozHome;
    }

    /**
     * Joins ozHome and the session stamp, for example /u/ozwork/123, which in the Mac OS X and
     * fallback layouts is the parent of the export directory.
     */
    public synchronized static String getWorkingDir() {
        return ozHome + File.separator + sessionStamp;
    }

    public synchronized static String getOZCahceDir() {
        return ozCacheDir;
    }

    public synchronized static String getOZExportDir() {
        return ozExportDir;
    }

    public synchronized static String getOZClassPath() {
        return ozClassPath;
    }

    public synchronized static void setOZClassPath(String str) {
        ozClassPath = str;
        str = ("file:/" + ozClassPath).replace('\\', '/');
        if (!str.endsWith("/")) {
            str += "/";
        }
    }
} // end of OZInformation
