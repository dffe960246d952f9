package oz.udd;

import com.ralreto.log4oz.OZLog;

/** A delegate that is given the server's log. */
public interface ILoggerRef {

	void setLogger(OZLog logger);
}
