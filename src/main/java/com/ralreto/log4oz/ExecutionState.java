package com.ralreto.log4oz;

import com.ralreto.log4oz.file.CountRollingWriter;
import com.ralreto.log4oz.file.DailyRollingWriter;

import java.io.UnsupportedEncodingException;

import oz.util.SortProperties;

/**
 * Sends each packet to a primary writer and, if set, a secondary one. Only info(Object) produces
 * output; the other OZLog calls do nothing.
 */
public class ExecutionState implements OZLog {

    private LogWriter primary = null;
    private LogWriter secondary = null;

    private static ExecutionState instance = null;

    /**
     * Returns the same instance on every call after the first.
     */
    public static ExecutionState create() {
        if (instance == null)
            instance = new ExecutionState();
        return instance;
    }

    private ExecutionState() {
    }

    /**
     * primary starts as null, so one of the init methods must run before any write or
     * release.
     */
    public void writeLog(OZLogPacket logpacket) {
        // secondary only gets a packet after primary has written it. An exception from primary
        // stops the packet before it reaches secondary.
        primary.writeLog(logpacket);
        if (secondary != null)
            secondary.writeLog(logpacket);

    }

    public void initRollingFile(String fileName, boolean append, int maxBackupIndex, long maxFileSize, boolean immediateFlush) {
        // Replaces only the primary; any secondary is kept.
        primary = new com.ralreto.log4oz.file.SimpleRollingFileWriter(fileName, append, maxBackupIndex, maxFileSize, immediateFlush);
    }

    /**
     * The empty encoding makes the file writer use the platform default charset.
     */
    public void initDailyRollingFile(String fileName, boolean append, String datePattern, boolean immediateFlush, int maxBackupIndex) throws UnsupportedEncodingException {
        // With 0 or less, the plain DailyRollingWriter is used and the count is not passed on.
        if (maxBackupIndex > 0) {
            primary = new CountRollingWriter(fileName, append, datePattern, immediateFlush, "", maxBackupIndex);
        } else {
            primary = new DailyRollingWriter(fileName, append, datePattern, immediateFlush, "");
        }
    }

    /**
     * On any failure the secondary is cleared, so a half-configured writer is never used, and the
     * exception is rethrown.
     */
    public void addUserAppender(String writerClass, SortProperties properties) throws Exception {
        try {
            // newInstance needs a no-argument constructor. A class that is not a LogWriter fails
            // the cast, and the catch below handles that too.
            secondary = (LogWriter) Class.forName(writerClass).newInstance();
            secondary.setProperty(properties);
        } catch (Exception e) {
            secondary = null;
            throw e;
        }
    }

    /*
        *  OZLog interface
        */
    public void fatal(Object message) {
    }

    public void fatal(Object message, Throwable t) {
    }

    public void error(Object message) {
    }

    public void error(Object message, Throwable t) {
    }

    public void warn(Object message) {
    }

    public void warn(Object message, Throwable t) {
    }

    public void info(Object message) {
        // Priority 3 with empty category fields and no throwable. No level check is made here.
        this.writeLog(new OZLogPacket("", "", 3, message.toString(), null));
    }

    public void info(Object message, Throwable t) {
    }

    public void debug(Object message) {
    }

    public void debug(Object message, Throwable t) {
    }

    public boolean isDebugEnabled() {
        // Always false, because debug writes nothing here.
        return false;
    }

    public void setPriority(String priority) {
    }

    public void removeAllAppenders() {
    }

    public void release() {
        // Released in the same order as writeLog: primary first, then secondary.
        primary.release();
        if (secondary != null)
            secondary.release();
    }
}
