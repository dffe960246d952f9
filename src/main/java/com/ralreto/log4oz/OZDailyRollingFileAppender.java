/*
 * Wraps a log4j DailyRollingFileAppender preset to roll once a day with an ISO8601 timestamped
 * layout, and forwards each setting to it. File settings only take effect when activateOptions
 * opens the file. createAppender then yields the wrapped appender for a category.
 */
package com.ralreto.log4oz;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

public class OZDailyRollingFileAppender extends OZAppender implements IDailyRollingFileAppender {

	private DailyRollingFileAppender dailyRollingFileAppender = null;

	public OZDailyRollingFileAppender() {

		PatternLayout layout = new PatternLayout( "%d{ISO8601} [%t] %-5p %c %x - %m%n" );

        dailyRollingFileAppender = new DailyRollingFileAppender();
        // The quoted dot is literal text and the rest is a date format, so each rolled file gets
        // the current file name plus a dot and that day's date.
        dailyRollingFileAppender.setDatePattern( "'.'yyyy-MM-dd" );
        dailyRollingFileAppender.setLayout( layout );

	}

	public String getFile() {
	    return dailyRollingFileAppender.getFile();
	}
	
	public void setFile(String file) {
		dailyRollingFileAppender.setFile(file);
	}

	public void setLayout( String layoutPattern ) {

		PatternLayout layout = new PatternLayout( layoutPattern );
		dailyRollingFileAppender.setLayout(layout);
	}

	public void setName( String name ) {
		dailyRollingFileAppender.setName( name );
	}

	/**
	 * Despite the parameter name, this takes a SimpleDateFormat pattern, and its finest unit sets
	 * how often the file rolls.
	 */
	public void setDatePattern(String file) {
        dailyRollingFileAppender.setDatePattern(file);
    }

    public void setImmediateFlush( boolean boo) {

        dailyRollingFileAppender.setImmediateFlush( boo);
    }

    public void setMaxHistory( int seconds) {
    }

    public void activateOptions() {

		dailyRollingFileAppender.activateOptions();
	}

	public Appender createAppender() {
		return dailyRollingFileAppender;
	}

	/**
	 * ERROR, WARN, INFO, DEBUG
	 * threshold를 정의한다.
	 * @param _priority
	 */
	public void setThreshold( String _priority ) {
		dailyRollingFileAppender.setThreshold( Priority.toPriority( _priority ) );
	}
	
	public void setAppend(boolean Append) {
	    dailyRollingFileAppender.setAppend(Append);
	}
}
