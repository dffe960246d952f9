package com.ralreto.log4oz;

import oz.util.StringUtil2;

/**
 * Also collects ERROR messages in memory. They accumulate until drainBuffer is called.
 */
public class BufferedLogger extends CategoryLogger{

    StringBuffer buffer = new StringBuffer();

    public BufferedLogger(String category) {
        super(category);
    }

    @Override
    public void error(Object message) {
        super.error(message);
        buffer.append(message);
    }

    @Override
    public void error(Object message, Throwable t) {
        // The message is buffered even when the throwable is NoLoggable and nothing reached the
        // log.
        super.error(message, t);
        buffer.append(message);
        buffer.append(StringUtil2.stackTraceToString(t));
    }

    /**
     * Returns everything collected since the last drain and empties the buffer.
     */
    public String drainBuffer() {
        String buff = buffer.toString();
        buffer.setLength(0);
        return buff;
    }
}
