/*
 * Formats a packet for the file writers as an absolute local timestamp, thread name, priority,
 * sub-category and message, ending in CRLF. The timestamp text up to the comma is rebuilt only
 * when the second changes; otherwise it is copied from a cache. Each instance therefore keeps
 * mutable state and must not be used by two threads at once. The rolling writers each own one and
 * call it from their synchronized writeLog.
 */
package com.ralreto.log4oz.file;

import com.ralreto.log4oz.OZLogPacket;
import com.ralreto.log4oz.LogManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Fast log format.
 */
public class LogFormatter {
    private final int initialCapacity = 256;
    private final int maxCapacity = 1024;
    /**
     * Reused between calls. format resets it, and a buffer that grew past 1024 chars is replaced
     * with a fresh 256-char one.
     */
    private StringBuffer buffer = new StringBuffer(initialCapacity);

    /**
     * Used to format the date
     */
    private Calendar calendar;
    /**
     * Reused for each packet, so no Date is allocated per line.
     */
    private Date date;
    /**
     * Start of the second whose text is in cachedTimestamp, in epoch milliseconds.
     */
    private long lastSecondMillis;
    /**
     * Holds exactly "yyyy-MM-dd HH:mm:ss,", which is 20 chars for a four-digit year.
     */
    private char[] cachedTimestamp = new char[20];

    public LogFormatter() {
        this.date = new Date();
        // Uses the default time zone and locale, so timestamps are in local time.
        this.calendar = Calendar.getInstance();
    }

    public String format(OZLogPacket logpacket) {
        if (buffer.capacity() > maxCapacity)
            buffer = new StringBuffer(initialCapacity);
        else
            buffer.setLength(0);

        date.setTime(logpacket.getTimeStamp());
        appendTimestamp(date, buffer);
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


    /**
     * Appends a string representing the date and time of the given timestamp.
     * The format is yyyy-MM-dd HH:mm:ss,SSS (hour in military time).
     */
    private StringBuffer appendTimestamp(Date date, StringBuffer buf) {
        long timestamp = date.getTime();
        int millis = (int) (timestamp % 1000);
        // Example: timestamp 1234567 gives millis 567 and secOfEpoch 1234000. A later packet at
        // 1234890 has the same secOfEpoch and reuses the cache.
        long secOfEpoch = timestamp - millis;

        if (secOfEpoch == lastSecondMillis) {
            // same second as the previous call: reuse the cached date string
            buf.append(cachedTimestamp);
        } else {
            calendar.setTime(date);
            // hand-rolled formatting of the part up to and including the comma

            int oldLength = buf.length();
            buf.append(calendar.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0, so case 0 is written as "-01-".
            switch (calendar.get(Calendar.MONTH)) {
                case 0:
                    buf.append("-01-");
                    break;
                case 1:
                    buf.append("-02-");
                    break;
                case 2:
                    buf.append("-03-");
                    break;
                case 3:
                    buf.append("-04-");
                    break;
                case 4:
                    buf.append("-05-");
                    break;
                case 5:
                    buf.append("-06-");
                    break;
                case 6:
                    buf.append("-07-");
                    break;
                case 7:
                    buf.append("-08-");
                    break;
                case 8:
                    buf.append("-09-");
                    break;
                case 9:
                    buf.append("-10-");
                    break;
                case 10:
                    buf.append("-11-");
                    break;
                case 11:
                    buf.append("-12-");
                    break;
                default:
                    buf.append("-NA-");
                    break;
            }
            int day = calendar.get(Calendar.DATE);
            // Day, hour, minute and second are zero-padded to two digits: 7 becomes "07".
            if (day < 10) {
                buf.append('0');
            }
            buf.append(day);
            buf.append(' ');

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour < 10) {
                buf.append('0');
            }
            buf.append(hour);
            buf.append(':');

            int mins = calendar.get(Calendar.MINUTE);
            if (mins < 10) {
                buf.append('0');
            }
            buf.append(mins);
            buf.append(':');

            int secs = calendar.get(Calendar.SECOND);
            if (secs < 10) {
                buf.append('0');
            }
            buf.append(secs);

            buf.append(',');


            // Now that we have written the date string in the current second to
            //  buf,
            // we can create a cached version.
            buf.getChars(oldLength, buf.length(), cachedTimestamp, 0);
            lastSecondMillis = secOfEpoch;

        }
        // Milliseconds are padded to three digits: 7 becomes "007" and 45 becomes "045".
        if (millis < 100) {
            buf.append('0');
        }
        if (millis < 10) {
            buf.append('0');
        }
        buf.append(millis);

        return buf;
    }
}
