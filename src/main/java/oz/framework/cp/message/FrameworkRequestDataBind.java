/*
 * Serves a data-bind configuration request on the server side. After the inherited read has filled
 * in the type, environment and properties, fetchMessage either returns the current bind settings
 * or applies and saves the received ones. It then writes a FrameworkResponseDataBind that carries
 * the same type and the translated environment.
 */
package oz.framework.cp.message;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.config.DataBindException;
import oz.framework.config.DataBindInfoManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.ExceptionFactory;
import oz.server.ResourceManager;

public class FrameworkRequestDataBind extends FrameworkRequestDataBindCM {

	public FrameworkRequestDataBind() {
	}

	public void fetchMessage(OZDataOutputStream os, HttpServlet caller,
			HttpServletRequest request) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");
			DataBindInfoManager bindMgr = ResourceManager.getInstance()
					.getDataBindInfoManager();
			FrameworkResponseDataBind response = new FrameworkResponseDataBind();

			cat.debug("Function Type [" + getTypeName(getType()) + "]");

			response.setType(getType());
			translateEnv(response.getEnvironment());
			// A GET returns the manager's settings as properties in the response. A SET replaces
			// the settings with the received properties and persists them, and its response
			// carries nothing beyond type and environment.
			switch (getType()) {
			case GET_DATABIND_CONFIG: {
				response.setProperty(bindMgr.toProperties());
				break;
			}
			case SET_DATABIND_CONFIG: {
				bindMgr.update(getProperty());
				bindMgr.save();
				break;
			}
			default:

				throw new OZCPException(10903000,
						"Requested service is not supported in this version");
			}
			response.write(os);
		} catch (DataBindException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getCode(), e.getMessage());
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw ExceptionFactory.createCPException(10901000,
					e.getMessage(), e);
		}
	}
}
