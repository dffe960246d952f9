/*
 * Wraps a log4j NTEventLogAppender, which writes to the Windows event log, preset with a
 * relative-time pattern layout. Name, layout, threshold and activation pass straight through, and
 * createAppender yields the wrapped instance.
 */
package com.ralreto.log4oz;

import org.apache.log4j.Appender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.nt.NTEventLogAppender;

public class OZNTEventLogAppender extends OZAppender {

	private NTEventLogAppender ntEventLogAppender = null;

	public OZNTEventLogAppender() {

		PatternLayout layout = new PatternLayout( "%r [%t] %p %c %x - %m%n" );

        // The layout is set before any event is written, because log4j requires this appender to
        // have one.
        ntEventLogAppender = new NTEventLogAppender();
        ntEventLogAppender.setLayout( layout );
	}

	public void setName( String name ) {

		ntEventLogAppender.setName( name );
	}

	public void setLayout( String layoutPattern ) {

		PatternLayout layout = new PatternLayout( layoutPattern );
		ntEventLogAppender.setLayout( layout );
	}

	public void activateOptions() {

		ntEventLogAppender.activateOptions();
	}

	public Appender createAppender() {

		return ntEventLogAppender;
	}

	/**
	 * ERROR, WARN, INFO, DEBUG
	 * threshold를 정의한다.
	 * @param _priority
	 */
	public void setThreshold( String _priority ) {

		ntEventLogAppender.setThreshold( Priority.toPriority( _priority ) );
	}

}
