/*
 * Handles a monitor-log request once read() has filled its type and fields. fetchMessage builds a
 * FrameworkResponseMonitorLog and gives it the request type and environment. It then asks the
 * MonitorLogManager singleton for the configuration, recent log data, the log file list or a
 * compressed log file, depending on the type, and writes the response to the output stream. IO and
 * server failures are rethrown as OZCPException.
 */
package oz.framework.cp.message;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.context.MonitorLogManager;
import oz.server.ServerException;

/**
 * MonitorLog에 대한 정보를 보내는 서비스를 위해 클라이언트에서 사용자의 요청을 받아 서버로 보내는 client 클래스
 * FrameworkRequestMonitorLogCM을 상속 받아 FrameworkResponseMonitorLog로 보내지는 정보를 조합하는 역할을 함
 */
public class FrameworkRequestMonitorLog extends FrameworkRequestMonitorLogCM {

	public FrameworkRequestMonitorLog() {
		super();
	}
	
	/**
	 * Message를 그에 해당하는 서비스를 호출해주고 결과값을 받아와 response의 처리 결과를 설정하는 메소드
	 * 
	 * @param out OZDataOutputStream
	 * @param httpservlet HttpServlet
	 * @param httpservletrequest HttpServletRequest
	 * @exception OZCPException  함수 실행 도중 발생한 에러를 설정해줌
	 */
	@Override
	public void fetchMessage(OZDataOutputStream out, HttpServlet httpservlet,
			HttpServletRequest httpservletrequest) throws OZCPException {
		
		// An IOException becomes OZCPException with code 10901000, while a ServerException keeps
		// its own error code; either way nothing more is written after the failure.
		try {
			cat.debug("Reading Message is successfully completed");

			MonitorLogManager logMngr = MonitorLogManager.getInstance();
			FrameworkResponseMonitorLog frameworkresponse = new FrameworkResponseMonitorLog();
			cat.debug("Function Type ["+ OZCPMessageAbstract.getTypeName(getType()) +"]");			
			
			frameworkresponse.setType(getType());
			// The environment is prepared before the switch, so every response that is written
			// carries it, including the early-return cases.
			translateEnv(frameworkresponse.getEnvironment());
			
			switch(getType()) {
			case GET_CONFIG:
				frameworkresponse.setConfigure(logMngr.readConfigFile());
				break;
			case CONFIGURE_STRING:
				// The new configuration is applied, but nothing is set on the response, so the
				// client gets back only the type and environment.
				logMngr.updateConfiguration(getPropertyString());
				break;
				
			case GET_RECENT_LOG:
				frameworkresponse.setRecentLogData(logMngr.getLogData(getLastSentTime(), getOffset(), true));
				break;
			case GET_LOG_LIST:
				frameworkresponse.setLogList(logMngr.listLogFiles());
				break;
			case GET_LOG_FILE:
				// The file name comes from the request, so a file is served only when the name
				// exactly matches an entry of the current log list.
				if (!isListedLogFile(logMngr.listLogFiles(), getFileName())) {
					throw new OZCPException("Requested log file is not available :: " + getFileName());
				}
				frameworkresponse.setData(logMngr.getCompressedLogFile(getFileName()));
				break;
			// These types do no work and fall through to the shared write at the end of the try
			// block.
			case CONFIGURE_PROPERTY:
			case GET_RECENT_LOG_EX:
				break;			
			// Only these two types call setServiceOK, and they return here so the response is not
			// written a second time.
			case LOGAGENT_TEST:
			case GET_REALTIME_LOG:
				frameworkresponse.write(out);
				this.setServiceOK();
				return;
				
			// Any other type ends here with no response written.
			default:
				throw new OZCPException(10903000, "Requested service is not supported in this version");
			}
			frameworkresponse.write(out);
			
		}catch(IOException ioexception) {
			cat.error("Exception occured during fetching", ioexception);
			throw new OZCPException(10901000, ioexception.getMessage());
		}catch(ServerException se) {
			cat.error("Exception occured during fetching", se);
			throw new OZCPException(se.getErrorCode(), se.getMessage());
		}
	}

	/**
	 * Matching is exact and case-sensitive, and a null list or name gives false; for example, the
	 * list {"a.log","b.log"} with "A.log" gives false.
	 */
	private static boolean isListedLogFile(String[] logList, String fileName) {
		if (logList == null || fileName == null) {
			return false;
		}
		for (String name : logList) {
			if (fileName.equals(name)) {
				return true;
			}
		}
		return false;
	}
}
