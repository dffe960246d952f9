/*
 * Single-setter contract for choosing the file an appender writes.
 */
package com.ralreto.log4oz;

public interface IFileAppender {


	public void setFile(String file);


}
