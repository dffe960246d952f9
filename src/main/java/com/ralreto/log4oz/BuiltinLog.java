package com.ralreto.log4oz;

/**
 * Logger with a single writer where only info(Object) produces output. setRollingFile must be called
 * before info or release.
 */
public class BuiltinLog implements OZLog {

    private LogWriter writer = null;

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static BuiltinLog instance = null;

    public static BuiltinLog getInstance() {
        if (instance == null)
            instance = new BuiltinLog();
        return instance;
    }

    private BuiltinLog() {
    }

    public void writeLog(OZLogPacket logpacket) {
        // writer stays null until setRollingFile runs, so an earlier call throws
        // NullPointerException.
        writer.writeLog(logpacket);
    }

    public void setRollingFile(String fileName, boolean append, int maxBackupIndex, long maxFileSize, boolean immediateFlush) {
        // Each call replaces the writer that later info and release calls use.
        writer = new com.ralreto.log4oz.file.SimpleRollingFileWriter(fileName, append, maxBackupIndex, maxFileSize, immediateFlush);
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
        // Priority 3 with no level check. The CRLF is appended to the message text itself.
        this.writeLog(new OZLogPacket("", "", 3, message.toString() + "\r\n", null));
    }

    public void info(Object message, Throwable t) {
    }

    public void debug(Object message) {
    }

    public void debug(Object message, Throwable t) {
    }

    public boolean isDebugEnabled() {
        // Always false, because debug never produces output here.
        return false;
    }

    public void setPriority(String priority) {
    }

    public void removeAllAppenders() {
    }

    /**
     * Closes the only writer. A later info goes to the same released writer.
     */
    public void release() {
        writer.release();
    }
}
