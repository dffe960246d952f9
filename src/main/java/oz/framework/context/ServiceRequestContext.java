/*
 * A mutable RequestContext for one request: callers fill it through the setters, and readers use
 * the interface getters.
 */
package oz.framework.context;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.log.LogRecord;

public final class ServiceRequestContext implements RequestContext {
	private long startTime;
	
	private String clientIP;
	
	private String serviceParameterString;
	
	private String user;
	
	private int serviceCode, serviceStatus;
	
	private HttpServlet httpServlet;
	
	private HttpServletRequest httpRequest;
	
	private LogRecord recentLogData; 
	
	private String errorMsg;
	
	public void setHttpServlet(HttpServlet servlet) {
		httpServlet = servlet;
	}
	
	public HttpServlet getHttpServlet() {
		return httpServlet;
	}
	
	public void setHttpRequest(HttpServletRequest request) {
		httpRequest = request;
	}
	
	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}
	
	public String getUser(){
		return user;	
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;	
	}
	
	public long getStartTime() {
		return startTime; 	
	}
	
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;	
	}
	
	public String getClientIP() {
		return clientIP;	
	}
	
	public void setServiceCode(int serviceCode) {
		this.serviceCode = serviceCode;	
	}
	
	public int getServiceCode() {
		return serviceCode; 	
	}
	
	public void setServiceParameterString(String serviceParameterString) {
		this.serviceParameterString = serviceParameterString;	
	}
	
	public String getServiceParameterString(){
		return serviceParameterString;	
	}
	
	public void setServiceSuccess(boolean success) {
		// Success is stored as 9001 and failure as 9002; until this is called, getServiceStatus
		// returns 0.
		serviceStatus = success ? 9001 : 9002;
	}
	
	public int getServiceStatus() {
		return serviceStatus;	
	}
	
	/**
	 * Always null in this implementation.
	 */
	public String getDBSessionIDList() {
		return null;	
	}
	
	public void setRecentLogData(LogRecord data) {
		recentLogData = data;	
	}
	
	public LogRecord getRecentLogData() {
		return recentLogData;	
	}
	
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public String getErrorMsg() {
		return errorMsg;	
	}
	
	/**
	 * No code here assigns errorCode or errorStackTrace, so getErrorCode returns -1905 and
	 * getErrorStackTrace returns null.
	 */
	private int errorCode = -1905;
	
	private String errorStackTrace;
	
	public int getErrorCode() {
		return errorCode;	
	}
	
	public String getErrorStackTrace() {
		return errorStackTrace;	
	}
	
	/**
	 * Gives the name of the thread that calls this getter, not of the thread that filled the
	 * context.
	 */
	public String getThreadName() {
		return Thread.currentThread().getName();	
	}
	
	/**
	 * Never assigned here, so getDBConns returns an empty string.
	 */
	private String dbConns = "";
	
	public String getDBConns(){
		return dbConns;
	}
	
}
