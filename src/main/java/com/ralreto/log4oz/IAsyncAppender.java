/*
 * Contract for attaching further appenders behind a buffering asynchronous appender.
 */
package com.ralreto.log4oz;

public interface IAsyncAppender {

	public void addAppender(OZAppenderSuper appender, ICategory _category);
}
