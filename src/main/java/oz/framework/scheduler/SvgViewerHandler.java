/*
 * Serves one HTTP request by building an SVGViewerService from the raw query string, giving it the
 * client address, the servlet and the request, and dispatching it between the monitor's start and
 * end log calls.
 */
package oz.framework.scheduler;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oz.framework.context.MonitorLogManager;
import oz.framework.log.OZLogManager;
import oz.server.OZServlet;
import oz.version.OZSERVERFRAMEWORKVER;

public class SvgViewerHandler {
	private static final OZLog LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".SVGViewerHandler");

	public void handle(OZServlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		LOG.info("Start Handing Message.");

		String requestString = request.getQueryString();
		SVGViewerService serviceService = new SVGViewerService(requestString);
		serviceService.setClientIP(request.getRemoteAddr());
		serviceService.setHttpServlet(servlet);
		serviceService.setHttpRequest(request);
		MonitorLogManager.getInstance().logStart(serviceService);
		// If dispatch throws, logEnd is not reached and the exception propagates to the servlet.
		serviceService.dispatch(request, response);
		if (serviceService != null) {
			MonitorLogManager.getInstance().logEnd(serviceService);
		}

		LOG.info("End Handing Message.");
	}

}
