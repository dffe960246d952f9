/*
 * Wraps a log4j RollingFileAppender preset with an ISO8601 timestamped layout and forwards each
 * setting to it. The file only opens when activateOptions runs, and createAppender yields the
 * wrapped appender for a category.
 */
package com.ralreto.log4oz;

import org.apache.log4j.Appender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;

public class OZRollingFileAppender extends OZAppender implements IRollingFileAppender {

	private RollingFileAppender rollingFileAppender = null;

	public OZRollingFileAppender() {

		PatternLayout layout = new PatternLayout( "%d{ISO8601} [%t] %-5p %c %x - %m%n" );

        rollingFileAppender = new RollingFileAppender();
        rollingFileAppender.setLayout( layout );
	}

	public void setName( String name ) {
		rollingFileAppender.setName( name );
	}

	public void setLayout( String layoutPattern ) {
		PatternLayout layout = new PatternLayout( layoutPattern );
		rollingFileAppender.setLayout( layout );
	}

    public String getFile() {
        return rollingFileAppender.getFile();
    }

	public void setFile(String file) {
		rollingFileAppender.setFile( file );
	}

    public void setImmediateFlush( boolean boo) {
        rollingFileAppender.setImmediateFlush( boo);
    }

    public void setMaxBackupIndex(int maxbackupIndex) {
        // When the file passes the size limit, log4j renames it to name.1, shifts older backups
        // up, and drops any beyond this count. Zero means the file is truncated instead of kept.
        rollingFileAppender.setMaxBackupIndex(maxbackupIndex);
    }

    public void setMaxFileSize(String maxSize) {
        // Accepts sizes such as '10MB' or '512KB', which log4j parses into bytes.
        rollingFileAppender.setMaxFileSize(maxSize);
    }

    public void setAppend(boolean boo) {
        rollingFileAppender.setAppend(boo);
    }

    public void activateOptions() {
		rollingFileAppender.activateOptions();
	}

	public Appender createAppender() {

		return rollingFileAppender;
	}

	/**
	 * ERROR, WARN, INFO, DEBUG
	 * threshold를 정의한다.
	 * @param _priority
	 */
	public void setThreshold( String _priority ) {

		rollingFileAppender.setThreshold( Priority.toPriority( _priority ) );
	}
}
