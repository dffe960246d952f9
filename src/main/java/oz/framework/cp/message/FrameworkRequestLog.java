/*
 * Handles a log-management request on the server by acting on OZLogManager according to the
 * decoded type. It answers with a FrameworkResponseLog of the same type. Reading the config,
 * reconfiguring from a string, fetching the file-appender contents and setting the priority all
 * finish with the single write at the end. IO and server failures are logged and rethrown as
 * OZCPException.
 */
package oz.framework.cp.message;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.server.ServerException;

public class FrameworkRequestLog extends FrameworkRequestLogCM {

	public FrameworkRequestLog() {
	}

	public void fetchMessage(OZDataOutputStream os, HttpServlet caller,
			HttpServletRequest request) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");
			OZLogManager mgr = OZLogManager.getInstance();
			FrameworkResponseLog response = new FrameworkResponseLog();

			cat.debug("Function Type [" + getTypeName(getType()) + "]");

			response.setType(getType());
			translateEnv(response.getEnvironment());
			switch (getType()) {
			case GET_CONFIG:
				response.setConfigure(mgr.getConfigure());
				break;
			// No action is taken for this type, but the response is still written.
			case CONFIGURE_PROPERTY:
				break;
			case CONFIGURE_STRING:
				mgr.configure(getPropertyString());
				break;
			case GET_FILE_APPENDER_FILE:
				response.setBytes(mgr.getFileAppenderFile());
				break;
			case SET_PRIORITY:
				mgr.setPriority(getPriority());
				break;
			case LOGAGENT_TEST:
			// These two types write the response and mark the service OK here. They return before
			// the common write below, so the response is not sent twice.
			case GET_REALTIME_LOG:
				response.write(os);
				setServiceOK();
				return;
			default:

				throw new OZCPException(10903000,
						"Requested service is not supported in this version");
			}
			response.write(os);
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		} catch (ServerException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		}
	}
}
