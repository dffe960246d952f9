/*
 * Wraps a log4j WriterAppender that is either preset with an ISO8601 timestamped layout or built
 * around a caller-given layout and output stream. Name, layout, threshold and activation are
 * forwarded to it, and createAppender yields the wrapped instance.
 */
package com.ralreto.log4oz;

import java.io.OutputStream;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.WriterAppender;

@SuppressWarnings("all")
public class OZWriterAppender extends OZAppender {

	private WriterAppender writerAppender = null;

	public OZWriterAppender() {

		PatternLayout layout = new PatternLayout( "%d{ISO8601} [%t] %-5p %c %x - %m%n" );

        writerAppender = new WriterAppender();
        writerAppender.setLayout( layout );
	}

	public OZWriterAppender( Layout layout, OutputStream os) {

        // Layout and stream are given together, so this form is ready to write without further
        // setup.
        writerAppender = new WriterAppender( layout, os);
	}

	public void setName( String name ) {

		writerAppender.setName( name );
	}

	public void setLayout( String layoutPattern ) {

		PatternLayout layout = new PatternLayout( layoutPattern );
		// Replaces any layout given by the constructor.
		writerAppender.setLayout( layout );
	}

	public void setFile( String file ) {

	}

	public void activateOptions() {

		writerAppender.activateOptions();
	}

	public Appender createAppender() {

		return writerAppender;
	}

	/**
	 * ERROR, WARN, INFO, DEBUG
	 * threshold를 정의한다.
	 * @param _priority
	 */
	public void setThreshold( String _priority ) {

		writerAppender.setThreshold( Priority.toPriority( _priority ) );
	}
}
