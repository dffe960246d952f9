/*
 * Fetches the data of an HTTP data statement by opening its URL, optionally as a POST, and returns
 * the response body as a stream. getStreamInternal resolves the URL template and calls
 * getStream_internal. It retries IOExceptions up to errorRetryCount times, one second apart, and
 * traces success or final failure through setTrace for user-defined logging. Depending on the HTTP
 * store log type, the body is then copied to a numbered log file and read back from it; release
 * deletes that file. setupDataSource reads the settings from the URL, URLENCODE, FILENAMETOLOG,
 * DOPOST and ERRORRETRYCOUNT attributes.
 */
package oz.dm.meta;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.framework.policy.ExceptionFactory;
import oz.helper.StringUtil;
import oz.server.ResourceManager;
import oz.udl.OZHTTPStoreLogTarget;

public final class OZHTTPStatement extends OZAbstractStatement implements OZHTTPStoreLogTarget {

	public void setDoPost(boolean doPost) {
		this.doPost = doPost;
	}
	public boolean getDoPost() {
		return doPost;
	}
	public void setURL(String URL) {
		this.url = URL;
	}
	public String getURL() {
		return url;
	}
	public boolean getURLEncode() {
		return this.urlEncode;
	}
	public void setURLEncode(boolean bEncode) {
		this.urlEncode = bEncode;
	}
	public void setFileNameToLog(String fileNameToLog) {
		this.fileNameToLog = fileNameToLog;
	}
	
	public String getFileNameToLog() {
		return this.fileNameToLog;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Stores the count as text under ERRORRETRYCOUNT in backupAttributeList, which
	 * getErrorRetryCount reads; the retry loop uses the errorRetryCount field set in
	 * setupDataSource.
	 */
	public void setErrorRetryCount(int count) {
		backupAttributeList.put("ERRORRETRYCOUNT", count+"");
	}

	/**
	 * Any parse failure is swallowed, so a missing or non-numeric entry yields 5.
	 */
	public int getErrorRetryCount() {
		int ret = 5;
		try {
			ret = Integer.parseInt(backupAttributeList.get("ERRORRETRYCOUNT"));
		} catch (Throwable ig) {
		}
		return ret;
	}

	protected InputStream getStream_internal(String urlStr) throws IOException, OZBindException {
		URL url = null;
		String query = null;
		if(doPost) {
			int i = urlStr.indexOf("?");
			if(i >= 0) {
				query = urlStr.substring(i + 1);
				urlStr = urlStr.substring(0, i);
			}
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException ue) {
				String message = "[URL : "+(urlStr)+"] Fail to connect. Invalid URL Address.";
				cat.error(oz.Helper.msg(10101010, getDataModule().getODIFilename(), getName(), message), ue);
				throw ExceptionFactory.createBindException(10101010, getName(), message, ue);
			}
			if(i < 0) query = url.getQuery();
		} else {
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException ue) {
				String message = "[URL : "+(urlStr)+"] Fail to connect. Invalid URL Address.";
				cat.error(oz.Helper.msg(10101010, getDataModule().getODIFilename(), getName(), message), ue);
				throw ExceptionFactory.createBindException(10101010, getName(), message, ue);
			}
		}
		URLConnection urlCon = url.openConnection();

		// The client request's Cookie header, when present and non-empty, is forwarded on the
		// outgoing connection.
		if(((OZDataModuleImpl)getDataModule()).http_request != null){
			String cookie = ((OZDataModuleImpl)getDataModule()).http_request.getHeader("Cookie");
			if(cookie != null && !"".equals(cookie)){
				urlCon.setRequestProperty("Cookie", cookie);
			}
		}

		if(doPost) {
			// POST applies only to HttpURLConnection; any other connection type logs a warning and
			// is read as a plain request.
			if(urlCon instanceof HttpURLConnection) {
				urlCon.setDoOutput(true);
				urlCon.setDoInput(true);
				HttpURLConnection httpurlcon = ((HttpURLConnection)urlCon);
				httpurlcon.setRequestMethod("POST");
				// HTTP Parameter를 추출하여 Post방식으로 전달
				if (query != null) {
					OutputStream os = urlCon.getOutputStream();
					// The body is written with the platform default charset and flushed before the
					// response is requested below.
					OutputStreamWriter wr = new OutputStreamWriter(os);
					wr.write(query);
					wr.flush();
				}
			} else {
				cat.warn("The protocol of this connection is not HTTP. So do post option is ignored");
			}
		}

		// Error status codes turn into a bind exception here, before the body stream is opened.
		checkResponse(urlCon);
		return urlCon.getInputStream();
	}

	/**
	 * Adds the English ordinal suffix; a remainder of 10 to 20 modulo 100 always gives "th".
	 * Examples: 1 is 1st, 11 is 11th, 12 is 12th, 21 is 21st and 112 is 112th.
	 */
	private String ordinalSuffix(int i) {
		int j = i % 100;
		if(j >= 10 && j <= 20) return i + "th";
		switch(i % 10) {
			case 1 :
				return i + "st";
			case 2 :
				return i + "nd";
			case 3 :
				return i + "rd";
		}
		return i + "th";
	}

		public InputStream getStreamInternal()
		throws OZBindException
		{
			// Design-time mode skips URL resolution, retries, tracing and log copying.
			if (useDesignFile()) {
				return super.getDesignTimeStream();
			}
			InputStream is = null;
			String urlStr = resolveUrl();
			long startTime = System.currentTimeMillis();
			long endTime = 0;
			try {
				is = getStream_internal(urlStr);
				endTime = System.currentTimeMillis();
				setTrace(urlStr, startTime, endTime, "true");
			} catch(IOException e) {
				String message = "Fail to reading data from\nURL:'"+urlStr+"'."+e.getMessage()+"\n";
				cat.error(oz.Helper.msg(10101009, getDataModule().getODIFilename(), getName(), message), e);
				// With errorRetryCount zero or less the first IOException is final. Otherwise up
				// to errorRetryCount more attempts follow, with a one-second sleep after each
				// failed attempt except the last. With the default 5, an unreachable URL is tried
				// 6 times and the last error is thrown with the text "retry 5th". Only
				// IOExceptions are retried; a bind exception from URL parsing or the status check
				// propagates at once.
				if(errorRetryCount <= 0) {
					setTrace(urlStr, startTime, System.currentTimeMillis(), "false:" + e.getMessage());
					throw ExceptionFactory.createBindException(10101009, getName(), message, e);
				} else {
					for(int i = 0; i < errorRetryCount; i++) {
						try {
							is = getStream_internal(urlStr);
							endTime = System.currentTimeMillis();
							break;
						} catch(IOException ie) {
							message = "Fail to reading data from\n URL:'"+urlStr+"'. \nretry "+ordinalSuffix(i+1)+" :\n"+ie.getMessage()+"\n";
							cat.error(oz.Helper.msg(10101009, getDataModule().getODIFilename(), getName(), message), ie);
							if(i >= (errorRetryCount - 1)) {
								setTrace(urlStr, startTime, System.currentTimeMillis(), "false:" + ie.getMessage());
								throw ExceptionFactory.createBindException(10101009, getName(), message, ie);
							}
							try {
								Thread.sleep(1000);		// sleep 에러는 Ignore함.
							} catch(Exception ig) {}
						}
					}
				}
			}
			try {
				// If building the full message throws, a shorter line without the ODI file name is
				// logged instead.
				cat.debug("<" + getDataModule().getODIFilename()+" Set Name : "+getName() + ", "+(endTime - startTime) + "msec> Connected to " + urlStr.toString());
			} catch(Exception ig) {
				cat.debug("<" + getName() + "> Connected to " + urlStr.toString());
			}
			// Log type 1 always copies the body to a log file. Type 2 copies it only when
			// FILENAMETOLOG is a non-blank name. Any other type returns the network stream
			// directly.
			switch (oz.framework.log.OZLogManager.getHttpStoreLogType()) {
				case 1 :
					break;
				case 2 :
					if(this.fileNameToLog != null && !this.fileNameToLog.trim().equals("")) {
						break;
					}
					return is;
				default :
					return is;
			}
			// Only log type 1 with no name reaches this point, and it falls back to a fixed
			// default file name.
			if(this.fileNameToLog == null || this.fileNameToLog.trim().equals("")) {
				this.fileNameToLog = "OZ_HTTPSTATMENT.LOG";
			}
			return logStream(is);
	}

	/**
	 * Deletes the most recent log file written by logStream, if it exists; a failure is only
	 * logged.
	 */
	public void release() {
		File of = new File(logFilePath);
		try{
			if(of.exists()) {
		 		of.delete();
	 		}
		}catch (Exception e){
			cat.error("Error occured during delete log file  ["+e.getMessage()+"]");
		}
	}

	protected void setupDataSource(AttributeList attrlist) {
		super.setupDataSource(attrlist);
		this.url = attrlist.getValue("URL");
		// URLENCODE and DOPOST are true only for the text "true" in any letter case; a missing
		// attribute gives false.
		this.urlEncode = "true".equalsIgnoreCase(attrlist.getValue("URLENCODE"));
		this.fileNameToLog = attrlist.getValue("FILENAMETOLOG");
		this.doPost = "true".equalsIgnoreCase(attrlist.getValue("DOPOST"));

		try {
			// A missing or non-numeric ERRORRETRYCOUNT falls back to 5 retries.
			this.errorRetryCount = Integer.parseInt(attrlist.getValue("ERRORRETRYCOUNT"));
		} catch (Throwable ig) {
			this.errorRetryCount = 5;
		}
	}

	private String url;
	private boolean urlEncode;
	private String fileNameToLog;
	private boolean doPost;
	private String charset;
	private int errorRetryCount = 5;

	/**
	 * Resolves dynamic parts of the URL template on each call, then URL-encodes the whole
	 * resulting string when URLENCODE was true.
	 */
	private String resolveUrl() throws oz.dm.OZBindException
	{
		String urlStr = getDynamicValue(url);
		if (urlEncode) {
			return StringUtil.urlEncode(urlStr);
		} else {
			return urlStr;
		}
	}
	
	private void checkResponse(
		URLConnection urlCon)
	throws IOException, oz.dm.OZBindException {
		// The status stays 200 unless debug logging is on and the connection is HTTP, because
		// getResponseCode is called only inside the debug branch; the error-status check below
		// works on that value.
		int http_result_code = 200;
		if(cat.isDebugEnabled()) {
			cat.debug("--  <"+getName()+"> Followins are HTTP Information  --------------------------");
			cat.debug("    Content Type        : "+urlCon.getContentType());
			cat.debug("    Content Encoding    : "+urlCon.getContentEncoding());
			cat.debug("    Content Length      : "+urlCon.getContentLength());
			cat.debug("    Last Modified       : "+new Date(urlCon.getLastModified()));
			if(urlCon instanceof HttpURLConnection) {
				HttpURLConnection hcon = (HttpURLConnection)urlCon;
				cat.debug("    Request Method      : "+hcon.getRequestMethod());
				http_result_code = hcon.getResponseCode();
				cat.debug("    Response Message    : "+hcon.getResponseMessage());
				cat.debug("    Response Code       : "+http_result_code);
			}
			cat.debug("------------------------------------------------------------");
		}

		if(isErrorStatus(http_result_code)) {
			String message = "[URL : "+urlCon.getURL()+"] returned HTTP status code "+http_result_code;
			cat.error(oz.Helper.msg(10101009, getDataModule().getODIFilename(), getName(), message));
			throw ExceptionFactory.createBindException(10101009, getName(), message);
		}

	}

	/**
	 * Holds only the latest log path, because each logStream call overwrites it; release removes
	 * that one file.
	 */
	private String logFilePath = "";

	private InputStream logStream(
		InputStream in)
	throws oz.dm.OZBindException {
		String separator = ".";
		// The name gets a dot and a counter shared by all instances. For example, the third body
		// logged in the process under the default name is saved as
		// <location>/OZ_HTTPSTATMENT.LOG.3.
		logFilePath = oz.framework.log.OZLogManager.getHttpStoreLogLocation()+"/"+fileNameToLog+separator+(++logFileCounter);
		cat.info("File to log : "+logFilePath);
		BufferedInputStream in2 = null;
		BufferedOutputStream out = null;

		try {
			in2 = new BufferedInputStream(in);
			out = new BufferedOutputStream(new FileOutputStream(logFilePath));
			int current = -1;
			byte[] bb = new byte[2048];
			// Copies the whole body in 2048-byte chunks. The finally block closes both streams,
			// which consumes the network stream and flushes the copy before the caller reads the
			// returned FileInputStream.
			while((current = in2.read(bb)) > -1) {
				out.write(bb, 0, current);
			}
			return new FileInputStream(logFilePath);
		} catch(IOException b) {
			String message = "Fail to write log. I/O error occured";
			cat.error(oz.Helper.msg(10101009, getDataModule().getODIFilename(), getName(), message), b);
			throw ExceptionFactory.createBindException(10101009, getName(), message, b);
		} finally {
			if(in2 != null) {
				try {
					in2.close();
				} catch(IOException e) {}
			}
			if(out != null) {
				try {
					out.close();
				} catch(IOException e) {}
			}
		}
	}

	/**
	 * Only the listed 4xx and 5xx constants count as errors; any other code, including redirects,
	 * passes.
	 */
	private boolean isErrorStatus(int statusCode) {
		switch(statusCode) {
			case HttpURLConnection.HTTP_BAD_REQUEST :
			case HttpURLConnection.HTTP_UNAUTHORIZED :
			case HttpURLConnection.HTTP_PAYMENT_REQUIRED :
			case HttpURLConnection.HTTP_FORBIDDEN :
			case HttpURLConnection.HTTP_NOT_FOUND :
			case HttpURLConnection.HTTP_BAD_METHOD :
			case HttpURLConnection.HTTP_NOT_ACCEPTABLE :
			case HttpURLConnection.HTTP_PROXY_AUTH :
			case HttpURLConnection.HTTP_CLIENT_TIMEOUT :
			case HttpURLConnection.HTTP_CONFLICT :
			case HttpURLConnection.HTTP_GONE :
			case HttpURLConnection.HTTP_LENGTH_REQUIRED :
			case HttpURLConnection.HTTP_PRECON_FAILED :
			case HttpURLConnection.HTTP_ENTITY_TOO_LARGE :
			case HttpURLConnection.HTTP_REQ_TOO_LONG :
			case HttpURLConnection.HTTP_UNSUPPORTED_TYPE :
			case HttpURLConnection.HTTP_INTERNAL_ERROR :
			case HttpURLConnection.HTTP_NOT_IMPLEMENTED :
			case HttpURLConnection.HTTP_BAD_GATEWAY :
			case HttpURLConnection.HTTP_UNAVAILABLE :
			case HttpURLConnection.HTTP_GATEWAY_TIMEOUT :
			case HttpURLConnection.HTTP_VERSION :
				return true;
			default:
				return false;
		}
	}
	/**
	 * Static and never reset, so log file suffixes keep rising for as long as the class is loaded.
	 */
	private static int logFileCounter = 0;

	/**
	 * Stand-alone trial that fetches a fixed HTTPS address by POST through getStream and prints
	 * the body.
	 */
	public static void main(String[] args) throws Exception {
		String address = "https://www.verisign.com";
		OZHTTPStatement st = new OZHTTPStatement();
		st.setURL(address);
		st.setDoPost(true);
		InputStream is = st.getStream();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int current = -1;
		while( (current = is.read()) != -1) {
			out.write(current);
		}

		System.out.println("==============================================");
		System.out.println(new String(out.toByteArray()));
		System.out.println("==============================================");
		System.out.println("done");
	}
	
	public String getODIName() {
		return getDataModule().getODIFilename();
	}
	public String getDataSetName() {
		return "";
	}
	public String getDataStoreName() {
		return set.getDataStore().getName();
	}
	/**
	 * Same mapping as the file statement: data fields first, then calculated fields override equal
	 * names; a missing parameter set gives an empty map.
	 */
	public HashMap getOZParam() {
		HashMap paramMap = new HashMap();

			OZDataSet paramSet = getDataModule().getParameterSet();
			if(paramSet == null) return paramMap;
			OZField[] dataFields = paramSet.getDataFields();
			OZField[] calcFields = paramSet.getCalcFields();
	
			int fieldCount = ((null == dataFields) ? 0 : dataFields.length) + ((null == calcFields) ? 0 : calcFields.length);
	
			for(int i = 0; i < dataFields.length; i++){ 
				paramMap.put(dataFields[i].getFieldName(), getDataModule().getParameterValue(dataFields[i].getFieldName()));
			}
	
			for(int i = 0; i < calcFields.length; i++){
				paramMap.put(calcFields[i].getFieldName(), getDataModule().getParameterValue(calcFields[i].getFieldName()));
			}
		return paramMap;
	}
	public String getIPAddress() {
		return getDataModule().getClientIP();
	}
	public HttpServletRequest getHttpRequest() {
		return ((OZDataModuleImpl)getDataModule()).http_request;
	}
	public HttpServlet getHttpServlet() {
		return ((OZDataModuleImpl)getDataModule()).http_servlet;
	}
	public String getUserID() {
		return getDataModule().getUserID();
	}
	public String getProcessorID(){
		return getDataModule().getProcessorID();
	}
	/**
	 * Set by setTrace: elapsed milliseconds, and "true" or "false:" plus the error message.
	 */
	private long httpAccessTime = 0;
	private String httpAccessState;
	//사용자가 직접 Log를 쌓기 위한 인터페이스
	private oz.framework.udl.UserDefinedLogManager udlManager;
	

	public long getHTTPAccessTime(){
		return this.httpAccessTime;
	}
	public void setHTTPAccessTime(long accessTime){
		this.httpAccessTime = accessTime;
	}
	public String getHTTPAccessState(){
		return this.httpAccessState;
	}
	public void setHTTPAccessState(String state){
		this.httpAccessState = state;
	}
	/**
	 * When logging is enabled, this also replaces url with the resolved, possibly encoded string,
	 * and the next resolveUrl starts from that value.
	 */
	public void setTrace(String urlStr, long startTime, long endTime, String httpAccessState){
		if(udlManager == null) udlManager = ResourceManager.getInstance().getUDLManager();
		if(udlManager.isUserDefinedLogEnabled()){
			setURL(urlStr);
			setHTTPAccessTime(endTime - startTime);
			setHTTPAccessState(httpAccessState);
			udlManager.traceUserDefinedLog(this);
		}
	}
	
}
