/*
 * Setter contract that names a file for console-style appenders.
 */
package com.ralreto.log4oz;

public interface IConsoleAppender {

	public void setFile(String file);
}
