package com.ralreto.log4oz.file;

import java.util.Locale;
import java.util.TimeZone;

import com.ralreto.log4oz.LogWriter;

/**
 * The rollover timing of DailyRollingWriter: the periods of TimedRollover.
 */
public class DailyRollover extends TimedRollover {

    /**
     * Uses the default time zone and locale. The locale sets which day starts the week for weekly
     * rollover.
     */
    public DailyRollover(LogWriter writer) {
        super(writer);
    }

    public DailyRollover(LogWriter writer, TimeZone zone, Locale locale) {
        super(writer, zone, locale);
    }
}
