/*
 * Runs a stop or restart request after it has been read, using the type and force values filled in
 * by the parent's read. Both actions need sp.checkAdmin to pass for sID and the environment.
 * Unknown types raise error code 10903000, and any other exception becomes an OZCPException
 * carrying only its message.
 */
package oz.framework.cp.message;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.SecurityPolicy;
import oz.server.ResourceManager;

public class FrameworkRequestStop extends FrameworkRequestStopCM {

	@Override
	public void fetchMessage(OZDataOutputStream o,
			HttpServlet servlet,
			HttpServletRequest request) throws OZCPException {
		
		try {
			ResourceManager rm = ResourceManager.getInstance();
			SecurityPolicy sp = SecurityPolicy.getInstance();
			switch (type) {
			case SERVER_STOP:
				if(!sp.checkAdmin(sID,getEnvironment()))
					throw new OZCPException("Only Admin can stop Server");
				// The force flag is only filled in by read for SERVER_STOP.
				rm.stop(force);
				break;
			case SERVER_RESTART:
				if(!sp.checkAdmin(sID,getEnvironment()))
					throw new OZCPException("Only Admin can restart Server");
				rm.restart();
				break;
			default:
 				throw new OZCPException(10903000,
									"Requested service is not supported in this version");
			}
		} 
		catch ( OZCPException e)
		{
			// Rethrown as it is so that the generic catch below does not rewrap it and drop its
			// error code.
			throw e;
		}
		catch ( Exception e )
		{
			throw new OZCPException(e.getMessage());	//기타 에러 처리.
		}
	}
}
