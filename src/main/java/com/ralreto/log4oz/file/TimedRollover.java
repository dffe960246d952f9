package com.ralreto.log4oz.file;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import com.ralreto.log4oz.LogWriter;

/**
 * Computes when a dated log file rolls over. The rollover index is the period: 0 minute, 1 hour,
 * 2 half day, 3 day, 4 week, 5 month; any other index means no rollover.
 */
public class TimedRollover extends GregorianCalendar {

    public static final int TOP_OF_MINUTE = 0;
    public static final int TOP_OF_HOUR = 1;
    public static final int HALF_DAY = 2;
    public static final int TOP_OF_DAY = 3;
    public static final int TOP_OF_WEEK = 4;
    public static final int TOP_OF_MONTH = 5;

    /** The writer whose file this rollover times. */
    private final LogWriter writer;
    /**
     * -1 until setRolloverIndex runs, so by default the next rollover time is Long.MAX_VALUE.
     */
    private int rolloverIndex = -1;

    public TimedRollover(LogWriter writer) {
        super();
        this.writer = writer;
    }

    public TimedRollover(LogWriter writer, TimeZone zone, Locale locale) {
        super(zone, locale);
        this.writer = writer;
    }

    public void setRolloverIndex(int rolloverIndex) {
        this.rolloverIndex = rolloverIndex;
    }

    /**
     * The start of the period after the one that holds now, in milliseconds. With no period set
     * the result lies far in the future, so no rollover happens.
     */
    public long computeNextRolloverTime(Date now) {
        // This object is the calendar itself, so each call overwrites its fields starting from
        // now.
        setTime(now);
        set(Calendar.SECOND, 0);
        set(Calendar.MILLISECOND, 0);
        switch (rolloverIndex) {
            case TOP_OF_MINUTE:
                // Example: 10:37:25 becomes 10:38:00.
                add(Calendar.MINUTE, 1);
                break;
            case TOP_OF_HOUR:
                set(Calendar.MINUTE, 0);
                add(Calendar.HOUR_OF_DAY, 1);
                break;
            case HALF_DAY:
                set(Calendar.MINUTE, 0);
                // Before noon the next boundary is 12:00 the same day. From noon on it is 00:00
                // the next day, so 14:05 gives 00:00 tomorrow.
                if (get(Calendar.HOUR_OF_DAY) < 12) {
                    set(Calendar.HOUR_OF_DAY, 12);
                } else {
                    set(Calendar.HOUR_OF_DAY, 0);
                    add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case TOP_OF_DAY:
                set(Calendar.MINUTE, 0);
                set(Calendar.HOUR_OF_DAY, 0);
                // add carries into month and year, so 31 Dec 23:10 gives 1 Jan 00:00.
                add(Calendar.DATE, 1);
                break;
            case TOP_OF_WEEK:
                set(Calendar.MINUTE, 0);
                set(Calendar.HOUR_OF_DAY, 0);
                set(Calendar.DAY_OF_WEEK, getFirstDayOfWeek());
                // First moves back to the first day of the current week, then one week ahead.
                add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case TOP_OF_MONTH:
                set(Calendar.MINUTE, 0);
                set(Calendar.HOUR_OF_DAY, 0);
                set(Calendar.DATE, 1);
                // Example: 20 Jan 09:30 gives 1 Feb 00:00.
                add(Calendar.MONTH, 1);
                break;
            default:
                return Long.MAX_VALUE;
        }
        // The result is milliseconds since the epoch, with the boundary taken in this calendar's
        // time zone.
        return getTime().getTime();
    }
}
