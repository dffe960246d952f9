/*
 * Wraps a log4j AsyncAppender that buffers up to 1024 events and forwards each setting to it.
 * Appenders added through addAppender are unwrapped to their log4j appenders and fed from that
 * buffer. createAppender hands out the wrapped instance so a category can attach it.
 */
package com.ralreto.log4oz;

import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

public class OZAsyncAppender extends OZAppender implements IAsyncAppender  {

		private AsyncAppender asyncAppender = null;

	public OZAsyncAppender() {

		asyncAppender = new AsyncAppender();
		asyncAppender.setBufferSize( 1024 );
	}

	public void addAppender( OZAppenderSuper appender, ICategory _category ) {


		// The cast requires the given appender to be an OZAppender and otherwise throws
		// ClassCastException.
		asyncAppender.addAppender( ( ( OZAppender )appender ).createAppender() );
	}

	public void setName( String name ) {

		asyncAppender.setName( name );
	}

	public void setLayout( String layoutPattern ) {

		PatternLayout layout = new PatternLayout( layoutPattern );
		asyncAppender.setLayout( layout );
	}

	public void activateOptions() {

		asyncAppender.activateOptions();
	}

	public Appender createAppender() {

		return asyncAppender;
	}

	/**
	 * ERROR, WARN, INFO, DEBUG
	 * threshold를 정의한다.
	 * @param _priority
	 */
	public void setThreshold( String _priority ) {

		asyncAppender.setThreshold( Priority.toPriority( _priority ) );
	}


}
