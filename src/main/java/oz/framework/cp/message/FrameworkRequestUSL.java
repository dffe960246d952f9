/*
 * Answers USL queries by asking the shared USLManager and building a FrameworkResponseUSL that
 * always carries the manager's USL version. For GET_USL it adds the client and server USL names
 * for the report and category that the parent class read. For USE_USL it reports whether USL is in
 * use. Any other type raises OZCPException, and an IOException while writing is logged and
 * rethrown as OZCPException.
 */
package oz.framework.cp.message;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.ResourceManager;
import oz.server.user.USLManager;

/**
 * This class defines the information Message for USL service
 * 
 */
public class FrameworkRequestUSL extends FrameworkRequestUSLCM {

	/**
	 * Executes the fetching request and assembles the response
	 * 
	 * @exception OZCPException request concerning error
	 */
	@Override
	public void fetchMessage(OZDataOutputStream out, HttpServlet servlet,
			HttpServletRequest req) throws OZCPException {
		try {
			cat.debug("Reading Message is successfully completed");

			USLManager uslm = ResourceManager.getInstance().getUSLManager();
			FrameworkResponseUSL response = new FrameworkResponseUSL();
			cat.debug(getTaskID() + "Function Type ["
					+ OZCPMessageAbstract.getTypeName(getType()) + "]");
			response.setType(getType());
			translateEnv(response.getEnvironment());

			response.setUSLVersion(uslm.getUSLVersion());
			switch (getType()) {

			case GET_USL:
				// When USL is disabled, both names are sent as empty strings rather than looked
				// up.
				if (uslm.isUseUSL()) {
					response.setClientUSLName(
							uslm.getClientUSL(this.getReportName(), this.getCategoryName()));
					response.setServerUSLName(
						uslm.getServerUSL(this.getReportName(), this.getCategoryName()) );
				} else {
					response.setClientUSLName("");
					response.setServerUSLName("");
				}
				break;
			case USE_USL:
				response.setUseUSL(uslm.isUseUSL());
				break;
			default:
				throw new OZCPException(10903000,
						"Requested service is not supported in this version");

			}

			response.write(out);
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);

			throw new OZCPException(10901000,e.getMessage());
		}
	}

}
