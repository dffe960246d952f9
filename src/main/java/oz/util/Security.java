package oz.util;

import com.ralreto.log4oz.OZLog;

/**
 * Holds no state; all the work is in AppenderLoader.
 */
public class Security {

    /**
     * Reads the security settings file at the server's start; see
     * {@link AppenderLoader#writeSystemInfoIfEnabled(OZLog, String, String)}.
     */
    public static void initialize(OZLog log, String basePath, String settingFilePath) {
        AppenderLoader.writeSystemInfoIfEnabled(log, basePath, settingFilePath);
    }
}
