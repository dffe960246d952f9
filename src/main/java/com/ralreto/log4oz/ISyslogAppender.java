/*
 * Setters that name the syslog host and facility an appender sends to.
 */
package com.ralreto.log4oz;

public interface ISyslogAppender {
	
	public void setHost(String file);
	
	public void setFacility(String file);
}
