/*
 * Builds one console line per packet: milliseconds since the logging start time, thread, priority
 * name, sub-category and message, ending in CRLF.
 */
package com.ralreto.log4oz.console;

import com.ralreto.log4oz.LogManager;
import com.ralreto.log4oz.OZLogPacket;

public class PatternLayout{

    private final int initialCapacity = 256;
    private final int maxCapacity = 1024;
    private StringBuffer buffer = new StringBuffer(initialCapacity);

    private char[] charBuf = new char[20];

    public PatternLayout() {
    }

    public String format(OZLogPacket logpacket) {
        // A buffer that grew past 1024 chars is replaced rather than cleared, so one long message
        // does not keep a large buffer alive. The buffer is shared, so calls must not overlap.
        if (buffer.capacity() > maxCapacity)
            buffer = new StringBuffer(initialCapacity);
        else
            buffer.setLength(0);

        // The time is relative: a packet stamped 3500 with a start time of 1000 prints "2500".
        buffer.append(Long.toString(logpacket.getTimeStamp() - OZLogPacket.getStartTime()));
        buffer.append(" [");
        buffer.append(logpacket.getThreadName());
        buffer.append("] ");
        buffer.append(LogManager.priorityName(logpacket.getPriority()));
        buffer.append(" ");
        buffer.append(logpacket.getSubCategory());
        buffer.append(" - ");
        buffer.append(logpacket.getMessage());
        buffer.append("\r\n");
        return buffer.toString();
    }
}
