/*
 * Supplies script-callable helpers in Rhino's variable-argument form (context, this object,
 * arguments, function). Three logging functions send each argument to an OZLog and may echo it to
 * a PrintWriter, while print and version serve console use. The logging functions read their
 * targets from the OZLOG and LOGS properties of the object they are called on, so OZLOG must be
 * set beforehand.
 */
package oz.script.js;

import com.ralreto.log4oz.OZLog;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class GlobalFunctions extends ScriptableObject {
	public String getClassName() {
		return "global";
	}

	/**
	 * Returns only the three logging names; print and version are not among them.
	 */
	public static String[] getFunctions() {
		return (new String[] { "_INFO", "_DEBUG", "_ERROR" });
	}

	/**
	 * Logs each argument separately at info level, and does nothing with no arguments. OZLOG must
	 * hold an OZLog or the cast fails. LOGS is used only when it is a PrintWriter, which then also
	 * gets one line "INFO <timestamp> <value>" per argument.
	 */
	public static void _INFO(Context javascriptcontext, Scriptable scriptable, Object aobj[], Function function) {
		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
		// shared between calls.
		SimpleDateFormat formatter = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
		if (aobj != null && aobj.length > 0) {
			OZLog log = (OZLog) ScriptableObject.getProperty(scriptable, "OZLOG");
			Object listobj = ScriptableObject.getProperty(scriptable, "LOGS");
			PrintWriter printwriter = null;
			if (listobj instanceof PrintWriter) {
				printwriter = (PrintWriter) listobj;
			}
			for (int i = 0; i < aobj.length; i++) {
				log.info(aobj[i]);
				if (printwriter != null) {
					printwriter.println("INFO " + formatter.format(new Date(System.currentTimeMillis())) + " "
							+ aobj[i] + "");
				}
			}
		}
	}

	/**
	 * Works as _INFO does, but logs at debug level and writes lines prefixed DEBUG.
	 */
	public static void _DEBUG(Context javascriptcontext, Scriptable scriptable, Object aobj[], Function function) {
		SimpleDateFormat formatter = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
		if (aobj != null && aobj.length > 0) {
			OZLog log = (OZLog) ScriptableObject.getProperty(scriptable, "OZLOG");
			Object listobj = ScriptableObject.getProperty(scriptable, "LOGS");
			PrintWriter printwriter = null;
			if (listobj instanceof PrintWriter) {
				printwriter = (PrintWriter) listobj;
			}
			for (int i = 0; i < aobj.length; i++) {
				log.debug(aobj[i]);
				if (printwriter != null) {
					printwriter.println("DEBUG " + formatter.format(new Date(System.currentTimeMillis())) + " "
							+ aobj[i] + "");
				}
			}
		}
	}

	/**
	 * Works as _INFO does, but logs at error level and writes lines prefixed ERROR.
	 */
	public static void _ERROR(Context javascriptcontext, Scriptable scriptable, Object aobj[], Function function) {
		SimpleDateFormat formatter = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));
		if (aobj != null && aobj.length > 0) {
			OZLog log = (OZLog) ScriptableObject.getProperty(scriptable, "OZLOG");
			Object listobj = ScriptableObject.getProperty(scriptable, "LOGS");
			PrintWriter printwriter = null;
			if (listobj instanceof PrintWriter) {
				printwriter = (PrintWriter) listobj;
			}
			for (int i = 0; i < aobj.length; i++) {
				log.error(aobj[i]);
				if (printwriter != null) {
					printwriter.println("ERROR " + formatter.format(new Date(System.currentTimeMillis())) + " "
							+ aobj[i] + "");
				}
			}
		}
	}

	public void help() {
	}

	/**
	 * Writes the arguments to standard output, each converted by JavaScript string rules and
	 * separated by single spaces, then ends the line; with no arguments it prints an empty line.
	 */
	public static void print(Context javascriptcontext, Scriptable scriptable, Object aobj[], Function function) {
		for (int i = 0; i < aobj.length; i++) {
			if (i > 0)
				System.out.print(" ");
			String s = Context.toString(aobj[i]);
			System.out.print(s);
		}
		System.out.println();
	}

	public void quit() {
	}

	/**
	 * Returns the language version in effect before the call; a first argument, converted to a
	 * number and truncated to int, becomes the new version.
	 */
	public static double version(Context javascriptcontext, Scriptable scriptable, Object aobj[], Function function) {
		double d = javascriptcontext.getLanguageVersion();
		if (aobj.length > 0) {
			int i = (int) Context.toNumber(aobj[0]);
			javascriptcontext.setLanguageVersion(i);
		}
		return d;
	}
}
