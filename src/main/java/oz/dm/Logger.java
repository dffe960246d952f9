package oz.dm;

import com.ralreto.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/** Log of the data module tools: one row per event, with where it happened. */
public final class Logger {

	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm");

	private Logger() {
	}

	/**
	 * @param kind "Error", "Warning" or any other word for information
	 * @param message what happened
	 * @param e its cause, or null
	 */
	public static void SetRow(String kind, String message, Throwable e, String className, String methodName) {
		// Example: class Reader, method open and message failed give "[Reader.open] failed".
		String row = "[" + className + "." + methodName + "] " + message;
		// Case is ignored, "Warn" counts as a warning, and any other kind is logged as
		// information, never dropped.
		if ("Error".equalsIgnoreCase(kind))
			log.error(row, e);
		else if ("Warning".equalsIgnoreCase(kind) || "Warn".equalsIgnoreCase(kind))
			log.warn(row, e);
		else
			log.info(row, e);
	}
}
