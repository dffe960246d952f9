/*
 * Configuration setters for a file appender that rolls over by date pattern.
 */
package com.ralreto.log4oz;

public interface IDailyRollingFileAppender {


	public void setFile(String file);

	public void setDatePattern(String file);

	public void setImmediateFlush(boolean boo);

	public void setMaxHistory(int seconds);

}
