/*
 * Wraps a log4j SyslogAppender whose default layout tags each line with the thread name, and
 * forwards name, layout, threshold, host and facility to it. Host and facility are also kept in
 * package-visible fields, and createAppender yields the wrapped appender for a category.
 */
package com.ralreto.log4oz;

import org.apache.log4j.Appender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.net.SyslogAppender;

public class OZSyslogAppender extends OZAppender implements ISyslogAppender {

	private SyslogAppender syslogAppender = null;
	String host = null;
	String facility = null;

	public OZSyslogAppender() {

		PatternLayout layout = new PatternLayout( "[oz:%t] %r %p %c %x - %m%n" );

        syslogAppender = new SyslogAppender();
        syslogAppender.setLayout( layout );
	}

	public void setName( String name ) {

		syslogAppender.setName( name );
	}

	public void setLayout( String layoutPattern ) {

		PatternLayout layout = new PatternLayout( layoutPattern );
		syslogAppender.setLayout( layout );
	}

	public void activateOptions() {

		syslogAppender.activateOptions();
	}

	public Appender createAppender() {

		return syslogAppender;
	}

	/**
	 * ERROR, WARN, INFO, DEBUG
	 * threshold를 정의한다.
	 * @param _priority
	 */
	public void setThreshold( String _priority ) {

		syslogAppender.setThreshold( Priority.toPriority( _priority ) );
	}

	/**
	 * "host" or "host:port" (514 by default).
	 */
	public void setHost(String _host) {
		this.host = _host;
		syslogAppender.setSyslogHost(_host);
	}

	public void setFacility(String _facility) {
		this.facility = _facility;
		// Facility names such as USER or LOCAL0 are mapped by log4j, which falls back to USER for
		// a name it does not recognise.
		syslogAppender.setFacility(_facility);
	}

}
