/*
 * Wraps a log4j ConsoleAppender built either with a default pattern layout or with a caller-given
 * layout and optional target. Name, layout, threshold and activation settings pass straight to it,
 * and createAppender returns the wrapped instance for attaching to a category.
 */
package com.ralreto.log4oz;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;

@SuppressWarnings("all")
public class OZConsoleAppender extends OZAppender implements IConsoleAppender {

	private ConsoleAppender consoleAppender = null;

	public OZConsoleAppender() {

		PatternLayout layout = new PatternLayout( "%r [%t] %p %c %x - %m%n" );

		consoleAppender = new ConsoleAppender( layout );
	}

	public OZConsoleAppender(Layout layout) {
		consoleAppender = new ConsoleAppender( layout );
	}

	/**
	 * The target string chooses the output stream as log4j's ConsoleAppender defines it.
	 */
	public OZConsoleAppender( Layout layout, String target) {
		consoleAppender = new ConsoleAppender( layout, target );
	}

    public void setName( String name ) {
        consoleAppender.setName( name );
    }

    public void setLayout(String layoutPattern) {

        // Each call replaces the current layout with a new PatternLayout built from the pattern.
        PatternLayout layout = new PatternLayout( layoutPattern );
        consoleAppender.setLayout(layout);
    }

    public void setFile(String file) {
    }

    public void activateOptions() {

    	consoleAppender.activateOptions();
    }

    public Appender createAppender() {
    	return consoleAppender;
    }
    
	/**
	 * ERROR, WARN, INFO, DEBUG
	 * threshold를 정의한다.
	 * @param _priority
	 */
	public void setThreshold( String _priority ) {
	    
		consoleAppender.setThreshold( Priority.toPriority( _priority ) );
	}
    
}
