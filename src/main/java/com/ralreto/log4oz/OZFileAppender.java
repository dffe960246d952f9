/*
 * Wraps a plain log4j FileAppender preset with an ISO8601 timestamped pattern layout, forwards
 * each setting to it, and returns it from createAppender.
 */
package com.ralreto.log4oz;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

/**
 *
 * Log FileAppender를 정의하느데 필요한 파일이다.
 *
 */
public class OZFileAppender extends OZAppender implements IFileAppender {
	private FileAppender fileAppender = null;

	public OZFileAppender() {
		PatternLayout layout = new PatternLayout( "%d{ISO8601} [%t] %-5p %c %x - %m%n" );

		fileAppender = new FileAppender();
		// Without a layout, log4j refuses to write events, so a default is set here that setLayout
		// can replace.
		fileAppender.setLayout( layout );
	}

	public void setName( String name ) {
		fileAppender.setName( name );
	}

	public void setLayout( String layoutPattern ) {
		PatternLayout layout = new PatternLayout( layoutPattern );
		fileAppender.setLayout( layout );
	}

	public void setFile(String file) {
		// Only records the file name; activateOptions is what opens the file.
		fileAppender.setFile( file );
	}

	public void activateOptions() {
		fileAppender.activateOptions();
	}

	public Appender createAppender() {
		return fileAppender;
	}

	/**
	 * ERROR, WARN, INFO, DEBUG
	 * threshold를 정의한다.
	 * @param _priority
	 */
	public void setThreshold( String _priority ) {
		fileAppender.setThreshold( Priority.toPriority( _priority ) );
	}
}
