/*
 * Holds one process-wide set of log writers and a minimum priority, and passes each accepted
 * packet to the registered writers in the order they were added. Writers are added through the add
 * methods: console, timed file, rolling file, or any LogWriter class loaded by name.
 * releaseWriters closes them and removeAllWriters drops them. The level chosen by setLevel gates
 * both writeLog and isPriorityEnabled.
 */
package com.ralreto.log4oz;

import com.ralreto.log4oz.console.ConsoleWriter;
import com.ralreto.log4oz.file.CountRollingWriter;
import com.ralreto.log4oz.file.DailyRollingWriter;
import com.ralreto.log4oz.file.RollingFileWriter;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class LogManager {

    // priorities: 9 FATAL, 7 ERROR, 5 WARN, 3 INFO, 1 DEBUG
    private int level = 1;
    /**
     * Path of the most recently added file writer. Each file add overwrites it, and console or
     * reflective adds leave it unchanged.
     */
    private String logPath = null;
    private Vector writers = new Vector();
    private String logVersion = OZSERVERFRAMEWORKVER.getLogVer();

    private static LogManager instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so all
     * logging state lives on it.
     */
    public static LogManager getInstance() {
        if (instance == null)
            instance = new LogManager();
        return instance;
    }

    private LogManager() {
    }

    public void writeLog(OZLogPacket logpacket) {
        // A packet passes when its priority is at least the level. With level 5 (WARN), priorities
        // 5, 7 and 9 are written and a 3 (INFO) is dropped.
        if (level <= logpacket.getPriority()) {
            // The size is read once, so the loop visits the writers that were present when it
            // started.
            int size = writers.size();
            for (int i = 0; i < size; i++) {
                ((LogWriter) writers.elementAt(i)).writeLog(logpacket);
            }
        }
    }

    public boolean isPriorityEnabled(int level) {
        if (this.level <= level) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the level is exactly 1, which setLevel chooses for DEBUG and for any
     * unrecognised name.
     */
    public boolean isDebugLevel() {
        return (level == 1);
    }

    /**
     * Matching ignores case. Null, "DEBUG" or any other unrecognised text falls through to level
     * 1.
     */
    public void setLevel(String priority) {
        if ("FATAL".equalsIgnoreCase(priority)) {
            level = 9;
        } else if ("ERROR".equalsIgnoreCase(priority)) {
            level = 7;
        } else if ("WARN".equalsIgnoreCase(priority)) {
            level = 5;
        } else if ("INFO".equalsIgnoreCase(priority)) {
            level = 3;
        } else {
            level = 1;
        }

    }

    /**
     * WARN and INFO carry a trailing space so every name is five characters wide in formatted
     * lines. Any value other than 9, 7, 5 or 3 is named DEBUG.
     */
    public static String priorityName(int level) {
        switch (level) {
            case 9:
                return "FATAL";
            case 7:
                return "ERROR";
            case 5:
                return "WARN ";
            case 3:
                return "INFO ";
            case 1:
                return "DEBUG";
        }
        return "DEBUG";
    }

    public void addConsoleWriter(String encoding) throws UnsupportedEncodingException {
        ConsoleWriter writer = null;
        // A null or empty encoding leaves the console writer on the platform default charset.
        if (encoding == null || encoding.length() == 0) {
            writer = new ConsoleWriter();
        } else {
            writer = new ConsoleWriter(encoding);
        }
        writers.addElement(writer);
    }

    public void addEncodedTimedFileWriter(String file, boolean append, int type, long maxFileSize, boolean immediateFlush, String encoding) throws UnsupportedEncodingException {
        logPath = file;
        RollingFileWriter writer = null;
        writer = new RollingFileWriter(file, append, type, maxFileSize, immediateFlush, encoding);
        writers.addElement(writer);
    }

    public void addRollingFileWriter(String filePath, boolean append, String datePattern, boolean immediateFlush, String encoding, int maxBackupIndex) throws UnsupportedEncodingException {
        LogWriter logwriter = null;
        logPath = filePath;

        // A positive maxBackupIndex selects the writer that also starts a cleaner for old backups.
        // Zero or a negative value gives the plain date-rolling writer.
        if (maxBackupIndex > 0) {
            logwriter = new CountRollingWriter(filePath, append, datePattern, immediateFlush, encoding, maxBackupIndex);
        } else {
            logwriter = new DailyRollingWriter(filePath, append, datePattern, immediateFlush, encoding);
        }
        
        writers.addElement(logwriter);
    }

    public void addWriter(String writerClass, SortProperties properties) throws Exception {
        LogWriter logwriter = null;
        try {
            // The class needs a public no-argument constructor and must implement LogWriter, or
            // the cast fails. Any failure here or in setProperty is rethrown, and the writer is
            // not added.
            logwriter = (LogWriter) Class.forName(writerClass).newInstance();
            logwriter.setProperty(properties);
            writers.addElement(logwriter);
        } catch (Exception e) {
            throw e;
        }
    }

    public String getLogPath() {
        return logPath;
    }

    /**
     * Releases each writer but keeps it registered. removeAllWriters drops writers without calling
     * release, so file writers are closed only if this runs first.
     */
    public void releaseWriters() {
        Enumeration enumeration = writers.elements();
        while (enumeration.hasMoreElements()) {
            LogWriter writer = (LogWriter) enumeration.nextElement();
            writer.release();
        }
    }

    public void removeAllWriters() {
        if (writers.size() > 0) {
            writers.removeAllElements();
        }
    }
}
