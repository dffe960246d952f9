package com.ralreto.log4oz;

import oz.util.StringUtil2;

/**
 * Also collects ERROR messages in memory. They accumulate until getLastErrorMessage is called.
 */
public class BuiltinLogger extends CategoryLog{

    /**
     * Messages are appended with no separator, so consecutive errors run together in the text.
     */
    StringBuffer buffer = new StringBuffer();

    public BuiltinLogger(String category) {
        super(category);
    }

    @Override
    public void error(Object message) {
        super.error(message);
        // Appended whatever writeLog did, so errors are collected even when the threshold filters
        // them out.
        buffer.append(message);
    }

    @Override
    public void error(Object message, Throwable t) {
        // The message is buffered even when the throwable is NoLoggable and nothing reached the
        // log.
        super.error(message, t);
        buffer.append(message);
        // The stack trace follows the message directly, with no separator between them.
        buffer.append(StringUtil2.stackTraceToString(t));
    }

    /**
     * Returns everything collected since the last drain and empties the buffer.
     */
    public String getLastErrorMessage() {
        String buff = buffer.toString();
        buffer.setLength(0);
        return buff;
    }

    /**
     * The file of the most recently added file writer.
     */
    public String getFileName() {
        return getLogPath();
    }
}
