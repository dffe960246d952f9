/*
 * Maps an RPC path, compared case-insensitively, to a service wrapper. Only /ODIService is
 * supported; any other path throws OZWebServiceException 22001020.
 */
package oz.framework.ws;

import oz.framework.ws.wrapper.OZWS_Abstract;
import oz.framework.ws.wrapper.OZWS_ODIService;

public class ServiceFactory {

	public static OZWS_Abstract createService(String rpcPath, String connection) throws OZWebServiceException {		
		if ("/ODIService".equalsIgnoreCase(rpcPath)) {
  		    	return  new OZWS_ODIService(connection);
		}
		throw new OZWebServiceException(22001020,"Not supported service.");
	}
}
