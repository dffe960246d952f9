/*
 * Request whose fetchMessage is empty, so handling it calls no repository service and writes no
 * response to the stream.
 */
package oz.framework.cp.message.repository;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;

public class OZRepositoryRequestItemIndex extends OZRepositoryRequestItemIndexCM{	
	public void fetchMessage(
          OZDataOutputStream writer
          ,HttpServlet servlet
          ,HttpServletRequest request
  ) throws OZCPException	{
	  // No processing for this request.
	}
}
