package oz.udl;

import com.ralreto.log4oz.OZLog;

import oz.framework.db.OZConnection;

/**
 * A user-defined logger: a class named in the server's user-defined log settings that is told
 * of each traced event (a data source access or a monitored request), with a connection of its
 * pool when it names one.
 */
public interface OZUserDefinedLogger {

	/** Alias of the connection pool the logger writes to; an alias of no pool (such as "") gives it none. */
	String getOZDBAlias();

	/** Called once when the server starts; conn is null when there is no such pool. */
	void init(OZConnection conn, OZLog log) throws Exception;

	/** Records one event; conn is null when there is no such pool. */
	void traceLog(OZUserDefinedLogTarget target, OZConnection conn, OZLog log) throws Exception;
}
