package com.ralreto.log4oz;

/**
 * Stamps packets with a short category name and forwards them to the shared LogManager, which
 * applies the threshold and fans out to the writers.
 */
public class CategoryLog implements OZLog {

    // priorities: 9 FATAL, 7 ERROR, 5 WARN, 3 INFO, 1 DEBUG
    private String category;

    /**
     * Keeps only the text after the last dot, so "a.b.Foo" becomes "Foo". A name without a dot is
     * kept whole.
     */
    public CategoryLog(String category) {
        // lastIndexOf gives -1 when there is no dot. A trailing dot leaves an empty name: "a.b."
        // becomes "".
        int index = category.lastIndexOf(".");
        if (index < 0) {
            this.category = category;
        } else {
            this.category = category.substring(index + 1);
        }
    }

    /**
     * FATAL and ERROR skip the isPriorityEnabled pre-check, but writeLog still filters them
     * against the threshold.
     */
    public void fatal(Object message) {
        // The subcategory is the short name plus "[C]", which is what both layouts print.
        OZLogPacket logpacket = new OZLogPacket(
                category, this.category + "[C]", 9, message.toString(), null);
        LogManager.getInstance().writeLog(logpacket);
    }

    public void fatal(Object message, Throwable throwable) {
        // A NoLoggable throwable suppresses the whole entry, including the message.
        if (!(throwable instanceof NoLoggable)) {
            OZLogPacket logpacket = new OZLogPacket(
                    category, this.category + "[C]", 9, message.toString(), throwable);
            LogManager.getInstance().writeLog(logpacket);
        }
    }

    public void error(Object message) {
        // A null message throws NullPointerException here, before writeLog applies any threshold.
        OZLogPacket logpacket = new OZLogPacket(
                category, this.category + "[C]", 7, message.toString(), null);
        LogManager.getInstance().writeLog(logpacket);
    }

    public void error(Object message, Throwable throwable) {
        // A null throwable is not a NoLoggable, so the entry is logged with no throwable attached.
        if (!(throwable instanceof NoLoggable)) {
            OZLogPacket logpacket = new OZLogPacket(
                    category, this.category + "[C]", 7, message.toString(), throwable);
            LogManager.getInstance().writeLog(logpacket);
        }
    }

    public void warn(Object message) {
        // Checking the level first avoids message.toString() and building a packet when WARN is
        // filtered out.
        if (LogManager.getInstance().isPriorityEnabled(5)) {
            OZLogPacket logpacket = new OZLogPacket(
                    category, this.category + "[C]", 5, message.toString(), null);
            LogManager.getInstance().writeLog(logpacket);
        }
    }

    public void warn(Object message, Throwable throwable) {
        // The level is checked first, so a NoLoggable throwable is dropped at every threshold.
        if (LogManager.getInstance().isPriorityEnabled(5)) {
            if (!(throwable instanceof NoLoggable)) {
                OZLogPacket logpacket = new OZLogPacket(
                        category, this.category + "[C]", 5, message.toString(), throwable);
                LogManager.getInstance().writeLog(logpacket);
            }
        }
    }

    public void info(Object message) {
        // The number checked here must match the priority in the packet, or the pre-check and
        // writeLog's filter disagree.
        if (LogManager.getInstance().isPriorityEnabled(3)) {
            OZLogPacket logpacket = new OZLogPacket(
                    category, this.category + "[C]", 3, message.toString(), null);
            LogManager.getInstance().writeLog(logpacket);
        }
    }

    public void info(Object message, Throwable throwable) {
        if (LogManager.getInstance().isPriorityEnabled(3)) {
            if (!(throwable instanceof NoLoggable)) {
                OZLogPacket logpacket = new OZLogPacket(
                        category, this.category + "[C]", 3, message.toString(), throwable);
                LogManager.getInstance().writeLog(logpacket);
            }
        }
    }

    public void debug(Object message) {
        if (LogManager.getInstance().isPriorityEnabled(1)) {
            OZLogPacket logpacket = new OZLogPacket(
                    category, this.category + "[C]", 1, message.toString(), null);
            LogManager.getInstance().writeLog(logpacket);
        }
    }

    public void debug(Object message, Throwable throwable) {
        if (LogManager.getInstance().isPriorityEnabled(1)) {
            if (!(throwable instanceof NoLoggable)) {
                OZLogPacket logpacket = new OZLogPacket(
                        category, this.category + "[C]", 1, message.toString(), throwable);
                LogManager.getInstance().writeLog(logpacket);
            }
        }
    }

    /**
     * True only when the threshold is exactly DEBUG.
     */
    public boolean isDebugEnabled() {
        return LogManager.getInstance().isDebugLevel();
    }

    /**
     * Changes the threshold for every logger in the process, not just this one.
     */
    public void setPriority(String priority) {
        LogManager.getInstance().setLevel(priority);
    }

    /**
     * Does nothing. Writers belong to LogManager and are removed through
     * BuiltinLogEngine.removeAllAppenders.
     */
    public void removeAllAppenders() {
    }

    public String getLogPath() {
        // The path comes from the shared manager and is not tied to this category.
        return LogManager.getInstance().getLogPath();
    }

    /**
     * Releases all LogManager writers, which affects every CategoryLog.
     */
    public void release() {
        LogManager.getInstance().releaseWriters();
    }
}
