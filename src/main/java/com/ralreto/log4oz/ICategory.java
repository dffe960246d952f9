/*
 * Logging category contract that adds appender attachment, appender listing and a version number.
 */
package com.ralreto.log4oz;

import java.util.Enumeration;

public interface ICategory extends OZLog {
	
    public Enumeration getAllAppenders();

    public double getVersion();

    public void addAppender(OZAppenderSuper appender);
}
