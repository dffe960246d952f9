/*
 * Keeps a back-reference to the LogAppender whose constructor creates it.
 */
package oz.admin.helper;

public class LogAppenderHolder {
	private LogAppender appender;

	LogAppenderHolder(LogAppender appender) {
		this.appender = appender;
	}
}// end of LogAppenderHolder
