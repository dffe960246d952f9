/*
 * Writes each formatted packet, followed by its throwable text when present, to standard output
 * and flushes it.
 */
package com.ralreto.log4oz.console;

import com.ralreto.log4oz.LogWriter;
import com.ralreto.log4oz.OZLogPacket;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import oz.util.SortProperties;

public class ConsoleWriter implements LogWriter {

    private PatternLayout layout = null;
    /**
     * Wraps System.out. release does nothing, so the stream is never closed here.
     */
    private OutputStreamWriter out = null;

    public ConsoleWriter() {
        layout = new PatternLayout();
        out = new OutputStreamWriter(System.out);
    }

    public ConsoleWriter(String encoding) throws UnsupportedEncodingException {
        layout = new PatternLayout();
        out = new OutputStreamWriter(System.out, encoding);
    }

    /**
     * Synchronized so concurrent callers do not interleave in the shared layout buffer or on the
     * output. Write failures are dropped silently.
     */
    public synchronized void writeLog(OZLogPacket logpacket) {
        try {
            out.write(layout.format(logpacket));
            if (logpacket.isThrowable()) {
                out.write(logpacket.getThrowable());
            }
            out.flush();
        } catch (IOException e) {
        }
    }

    public void setProperty(SortProperties properties) throws Exception {
    }

    public void release() {
    }
}
