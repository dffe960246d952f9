package oz.uds;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/** A user data store that is given the servlet and request of the call, when there is one. */
public interface OZUDSServletRef {

	/**
	 * These are only given when the call comes through a servlet.
	 */
	void setServlet(HttpServlet servlet);

	void setHttpRequest(HttpServletRequest request);
}
