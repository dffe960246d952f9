/*
 * Configuration contract for a file appender that rolls over by size and keeps backups.
 */
package com.ralreto.log4oz;

public interface IRollingFileAppender {


	public void setFile(String file);

	public void setImmediateFlush(boolean boo);

	public void setMaxBackupIndex(int maxbackupIndex);

	public void setMaxFileSize(String maxSize);

	public void setAppend(boolean boo);
}
