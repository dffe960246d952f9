/*
 * A view of one service request for logging and monitoring. It exposes the servlet and HTTP
 * request, user, client address, service code, parameters and status, timing, error details,
 * thread name and database information. Only the start time and the most recent log record can be
 * set through it.
 */
package oz.framework.context;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.log.LogRecord;

public interface RequestContext {
	public HttpServlet getHttpServlet();
	
	public HttpServletRequest getHttpRequest();
	
	public String getUser();
	
	public void setStartTime(long startTime);
	
	public long getStartTime();
	
	public String getClientIP();
	
	public int getServiceCode();
	
	public String getServiceParameterString();
	
	public int getServiceStatus();
	
	public String getDBSessionIDList();
	
	public void setRecentLogData(LogRecord data); 
	
	public LogRecord getRecentLogData();
	
	public String getErrorMsg();
	
	public int getErrorCode();
	
	public String getErrorStackTrace();
	
	public String getThreadName();
	
	public String getDBConns();
}
