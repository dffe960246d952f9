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
			case 406:
				response.setConfigure(mgr.getConfigure());
				break;
			case 407:
				break;
			case 408:
				mgr.configure(getPropertyString());
				break;
			case 409:
				response.setBytes(mgr.getFileAppenderFile());
				break;
			case 410:
				mgr.setPriority(getPriority());
				break;
			case 422:
			case 423:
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
