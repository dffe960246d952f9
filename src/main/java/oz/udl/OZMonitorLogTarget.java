package oz.udl;

/**
 * What a user-defined logger is told of one monitored request, at its start or end.
 */
public interface OZMonitorLogTarget extends OZUserDefinedLogTarget {

	String getMark();

	int getThreadID();

	long getServiceTime();

	long getFreeMemory();

	long getTotalMemory();

	int getServiceCode();

	int getServiceStatus();

	String getServiceParameter();

	String getDBSessionID();

	long getExecuteTime();

	String getErrorMsg();

	String getErrorStackTrace();

	int getErrorCode();

	String getThreadName();

	String getDBConns();
}
