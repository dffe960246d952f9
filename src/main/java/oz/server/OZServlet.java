/*
 * Serves reporting requests over HTTP and routes each one, by its parameters, headers and path, to
 * a handler. doGet sends most special requests on to doPost. doPost checks the request URL against
 * the licensed URI, then dispatches to multipart upload, data reflection, viewer/print/export
 * handlers, the admin login pages, the SOAP/data-service web service or serveExport. serveExport
 * either runs the report engine by reflection to build a downloadable file, with optional gzip, a
 * server-bind cache and per-browser filename handling, or hands the binary protocol stream to the
 * MessageHandler. The ResourceManager, paths, instance counter, license-URI flags and log snapshot
 * are static and shared by all instances, so startFramework and releaseFramework count instances
 * around them.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.Helper;
import oz.dm.VersionInfo;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.api.IReportInfo;
import oz.framework.cache.CacheManager;
import oz.framework.context.MonitorLogManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZDMaker;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestGetItem;
import oz.framework.log.LogRecord;
import oz.framework.log.MailSendTask;
import oz.framework.log.OZLogManager;
import oz.framework.mail.MailManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.framework.scheduler.HealthCheckScheduler;
import oz.framework.scheduler.SvgViewerHandler;
import oz.framework.ws.OZAttribute;
import oz.framework.ws.OZWebServiceException;
import oz.framework.ws.WebServiceManager;
import oz.framework.ws.wrapper.OZWS_Abstract;
import oz.helper.LogConfigurator;
import oz.server.multipart.MultipartRequest;
import oz.system2.LicenseChecker;
import oz.util.PathUtils;
import oz.util.Security;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.util.UrlEncoder;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.XmlPropertiesReader;

/**
 * a kind of Abstract OZServer that support various protocols.
 */
public class OZServlet extends HttpServlet implements ServerControl {
	/**
	 * Product name handed to LicenseManager.loadLicense together with MAJOR_VERSION, so the
	 * license file is checked against this product and major version.
	 */
	public static final String PRODUCT_NAME = "OZ-SERVER-FRAMEWORK-SERVLET";
	public static final String MAJOR_VERSION = OZSERVERFRAMEWORKVER.getMajor();
	public static final String MINOR_VERSION = OZSERVERFRAMEWORKVER.getMinor();
	public static final String VERSION = OZSERVERFRAMEWORKVER.getVersion();
	public static final String OZSERVER_HOME = "OZSERVER_HOME";
	/**
	 * Set by configureFramework on the first start and cleared by releaseFramework; every instance
	 * reads the same paths.
	 */
	private static PathProperties pathProperties;
	/**
	 * Shared by all servlet instances: it is created by the first startFramework call and released
	 * only when the last instance is destroyed.
	 */
	private static ResourceManager resourceManager;
	/**
	 * Per-instance handler for the binary client protocol, built in init from the shared resource
	 * manager; serveExport, runForViewer and fetchRepositoryItem all depend on it.
	 */
	private MessageHandler protocolHandler;
	/**
	 * Stays null when web services are disabled at init time; doPost throws "Not supported
	 * WebService" before it would be used in that case.
	 */
	private SoapRequestHandler webServiceHandler;
	private SvgViewerHandler viewerHandler;
	/**
	 * Count of live servlet instances; startFramework configures only when it reaches 1, and
	 * releaseFramework frees resources only when it drops back from 1.
	 */
	private static int instanceCount = 0;
    /**
     * Health-check scheduler shared by all instances, created in init only when the SVG viewer
     * manager reports health checks as active, and shut down in destroy.
     */
    private static HealthCheckScheduler svgViewer = null;
    /**
     * Set once when the licensed URI names port 80 or 443 explicitly, so that requests on those
     * ports are also tried with the port written into the URL.
     */
    private static boolean defaultPortUsed = false; 
    /**
     * Ensures the licensed URI is scanned for ":80" or ":443" only on the first URI check, not on
     * every request.
     */
    private static boolean licenseUriChecked = false; 

	public static String getServletParameter(HttpServletRequest req, String name) {
		return req.getParameter(name);
	}

	/**
	 * Starts the shared framework before anything that needs the resource manager is built; a
	 * failure there throws ServletException, and the handlers and health-check scheduler are never
	 * created.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		OZServer.printSystemInfo(this);
		System.out.println("Loaded the OZ Servlet " + VERSION);
		LogConfigurator.configure("[OZ SERVLET]");
		System.out.println("Get " + OZSERVER_HOME + " init parameter -> " + config.getInitParameter(OZSERVER_HOME));

		// start ozframework
		startFramework(config);
		// The shared manager is pointed at this instance; when several instances exist, the one
		// whose init ran last is the one set.
		resourceManager.setService(this);

		// create protocol handler
		this.protocolHandler = new MessageHandler(resourceManager);

		// create web service handler
		ResourceManager.getInstance().getWebServiceManager();
		// Reading the manager first loads the web service settings that the static
		// WebServiceManager.isWebServiceEnabled check reports on.
		if (WebServiceManager.isWebServiceEnabled())
			this.webServiceHandler = new SoapRequestHandler();

		// create svg viewer handler
		this.viewerHandler = new SvgViewerHandler();
		
        // The four health-check settings (scheduler list, timeout, retry count, interval) are read
        // from the same manager and passed to the scheduler in that order.
        if (resourceManager.getSVGViewerManager().isHealthCheckActive())
        {
            svgViewer = new HealthCheckScheduler(resourceManager.getSVGViewerManager().getSchedulerList(), resourceManager.getSVGViewerManager().getHealthCheckTimeout(), resourceManager.getSVGViewerManager().getHealthCheckRetry(), resourceManager.getSVGViewerManager().getHealthCheckInterval());
            svgViewer.start();
        }
		
		// Mails the logs gathered since the snapshot taken during configureFramework; nothing is
		// sent when log mail is inactive or no snapshot exists.
		sendLogMail("Start");
	}

	/**
	 * This servlet cannot stop, restart or stop itself as a service; the container controls its
	 * life cycle, so these ServerControl operations always throw.
	 */
	public synchronized void stop(boolean flag) {
		throw new RuntimeException("The OZ Servlet Server do not support self stopping.");
	}

	public synchronized void restart() {
		throw new RuntimeException("The OZ Servlet Server do not support self restarting.");
	}

	public void stopForNTService() {
		throw new RuntimeException("The OZ Servlet Server do not support self stopping.");
	}

	/**
	 * @return String information message
	 */
	public String getServletInfo() {
		return "OZServlet Ver. " + VERSION;
	}

	/**
	 * The order matters: the log snapshot is taken while the log manager is still configured, the
	 * shared health-check scheduler is stopped, then the shared framework is released or its
	 * instance count decremented, and last the stop mail is sent.
	 */
	@Override
	public void destroy() {
		loadRecentLogs();
		if (svgViewer != null) svgViewer.shutdown();
		super.destroy();
		releaseFramework();
		sendLogMail("Stop");
	}

	/**
	 * Left empty, so any call returns without inspecting the request or the input parameters.
	 */
	public void preProcess(HttpServletRequest request, OZAttribute[] inputParams) throws OZWebServiceException {
	}

    private String buildRequestUrl(HttpServletRequest request)
    {
        String reqUrl = request.getScheme() + "://" + request.getServerName();
        if (request.getServerPort() != 80 && request.getServerPort() != 443) reqUrl += ":" + request.getServerPort();
        return reqUrl + request.getRequestURI();
    }
    
    private String buildUrlWithPort(HttpServletRequest request)
    {
        String reqUrl = request.getScheme() + "://" + request.getServerName();
        reqUrl += ":" + request.getServerPort();
        return reqUrl + request.getRequestURI();
    }

	/**
	 * Throws ServletException unless the request URL occurs as a substring of the licensed
	 * REQUEST-URI; when no licensed URI is configured (null or empty), every request passes.
	 */
	public void existRequestURI(HttpServletRequest request, OZLog logger) throws ServletException 
	{	
        String reqUrl = buildRequestUrl(request);
		
		logger.info("REQUEST-URI : " + reqUrl);

		if (LicenseManager.requestUri != null && LicenseManager.requestUri.length() > 0) 
		{
			// The static flags are set on the first check only, so later changes to the licensed
			// URI do not update defaultPortUsed.
			if (!licenseUriChecked)
			{
				licenseUriChecked = true;
				
				if (LicenseManager.requestUri.indexOf(":80") > 0 || LicenseManager.requestUri.indexOf(":443") > 0) defaultPortUsed = true;
			}
			
			boolean unMatched = false;
			boolean unMatched2 = false;
			
			// The check is a substring search, so a license listing several URLs in one string
			// accepts any of them.
			if (LicenseManager.requestUri.indexOf(reqUrl) < 0) unMatched = true;
			
			// When the license names port 80 or 443 explicitly, the port-less URL would never
			// match, so the form with the port is tried as a second chance. Without a default
			// port, the second form is treated as unmatched.
			if (defaultPortUsed)
			{
			    String reqUrl2 = buildUrlWithPort(request);
			    if (LicenseManager.requestUri.indexOf(reqUrl2) < 0) unMatched2 = true;
			}
			else unMatched2 = true;

			if (unMatched && unMatched2) 
			{
				logger.error("The current REQUEST-URI is " + reqUrl + ". But the license one is " + LicenseManager.requestUri);
				throw new ServletException("Not registered on the license REQUEST-URI.");
			}
		}
	}

	/**
	 * Looser than existRequestURI: only scheme, host and a non-default port are matched against
	 * the licensed URI, so any path on a licensed host passes. Used for viewer export calls
	 * forwarded within the server.
	 */
	public void checkURI(HttpServletRequest request, OZLog logger) throws ServletException {
		String reqUrl = buildRequestUrl(request);
		logger.info("REQUEST-URI : " + reqUrl);
		if (LicenseManager.requestUri != null && LicenseManager.requestUri.length() > 0) {
			// Built separately from buildRequestUrl because the request URI is left out here.
			String reqUrl2 = request.getScheme() + "://" + request.getServerName();
			if (request.getServerPort() != 80 && request.getServerPort() != 443)
				reqUrl2 += ":" + request.getServerPort();
			if (LicenseManager.requestUri.indexOf(reqUrl2) < 0) {
				logger.error("The current REQUEST-URI is " + buildRequestUrl(request) + ". But the license one is "
						+ LicenseManager.requestUri);
				throw new ServletException("Not registered on the license REQUEST-URI.");
			}
		}

	}

	/**
	 * Dispatches by request parameters in a fixed order (multipart reflection, reflection, viewer
	 * commands, server print, server export, admin login, then web service or export), and the
	 * first match handles the request and returns. IOException and ServletException are logged and
	 * rethrown; any other Throwable is wrapped in a ServletException.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".server");

		try {
			// The handler being started is not yet counted by the monitor, hence the +1 in the
			// logged count.
			logger.info("client IP:" + "[ "
					+ request.getRemoteAddr() + "] A handler is started. Active handler count is " +
					(resourceManager.getMonitor().getActiveCount() + 1));

			try {
				// A multipart upload is echoed back by MultipartRequest only after the URI check;
				// a non-multipart body is rejected, and that or any other failure in this block is
				// answered with an HTTP 500 error.
				if (request.getParameter("ozreflect2") != null) {
					existRequestURI(request, logger);
					MultipartRequest multipartReq = new MultipartRequest();
					if (multipartReq.isMultipart(request)) {
						logger.debug("The request was multipart data start.");
						multipartReq.handleMultipart(request, response);
						return;
					} else {
						String errStr = "The request was rejected because multipart data was not found.";
						logger.error(errStr);
						throw new Exception(errStr);
					}
				}
			} catch (Throwable e) {
				String msg = "Failed to Multipart data: " + e.getLocalizedMessage();
				logger.error(msg, e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
			}

			// Echoes base64-encoded data from the request back as a file download after the URI
			// check; see reflectUserData.
			if (request.getParameter("ozreflect") != null) {
				existRequestURI(request, logger);
				reflectUserData(request, response);
				return;
			}

			// Any of these viewer command parameters, on a request that has a query string, sends
			// the request to the SVG viewer handler, which writes the full response.
			if (!StringUtil2.isNullOrEmpty(request.getQueryString() == null ? "" : request.getQueryString()) &&
					(request.getParameter("newFrame") != null || request.getParameter("checkStatus") != null ||
							request.getParameter("getPage") != null || request.getParameter("requestExport") != null ||
							request.getParameter("checkExport") != null || request.getParameter("getExport") != null ||
							request.getParameter("requestPrint") != null || request.getParameter("checkPrint") != null ||
							request.getParameter("getPrint") != null || request.getParameter("requestSchedulerPrint") != null ||
							request.getParameter("checkSchedulerPrint") != null || request.getParameter("getSchedulerPrint") != null ||
							request.getParameter("requestSchedulerExport") != null || request.getParameter("checkSchedulerExport") != null ||
							request.getParameter("getSchedulerExport") != null ||
							request.getParameter("getPDFPage") != null || request.getParameter("getMHTPage") != null ||
							request.getParameter("getIMAGE") != null)) {
				existRequestURI(request, logger);
				viewerHandler.handle(this, request, response);
				return;
			}

			if (request.getParameter("requestServerPrint") != null) {
				existRequestURI(request, logger);
				PrintHandler printHandler = new PrintHandler(request, response);
				printHandler.print(printHandler.buildProperties());
				return;
			}

			// Server export builds its properties from the request and runs the export through
			// ExportHandler, which writes the response.
			if (request.getParameter("requestServerExport") != null) {
				ExportHandler exportHandler = new ExportHandler(request, response);
				exportHandler.export(exportHandler.buildProperties());
				return;
			}

			// Returns true when the request was a login or account-creation form post and a page
			// has already been written.
			if (handleAdminLogin(request, response)) {
				return;
			}

			resourceManager.getWebServiceManager();
			// Read once here and checked just before the web service handler is used.
			boolean si = WebServiceManager.isWebServiceEnabled();

			// for OZ Dataservice start
			String serverExport = request.getParameter("ozserverexport");

			String dateService_enable = request.getParameter("ozds.enable");
			String dateService_format = request.getParameter("ozds.format");
			String dateService_odifullpath = request.getParameter("ozds.odifullpath");

			// Each flag marks one missing or invalid data-service parameter: index 0 for
			// ozds.enable not being "true", 1 for a format other than CSV, JSON or XML, and 2 for
			// a path without ".odi".
			boolean[] nullOrNoService = new boolean[3];

			boolean isSuportOZDataService = true;

			if (dateService_enable == null || !dateService_enable.equalsIgnoreCase("true")) {
				nullOrNoService[0] = true;
			}

			if (dateService_format == null || (!dateService_format.equalsIgnoreCase("CSV") && !dateService_format.equalsIgnoreCase("JSON") && !dateService_format.equalsIgnoreCase("XML"))) {
				nullOrNoService[1] = true;
			}

			if (dateService_odifullpath == null || dateService_odifullpath.toLowerCase().lastIndexOf(".odi") < 0) {
				nullOrNoService[2] = true;
			}

			// The data service is used only when all three parameters are valid and ozserverexport
			// is not "true"; server export takes priority when both are present.
			if (nullOrNoService[0] || nullOrNoService[1] || nullOrNoService[2]) {
				isSuportOZDataService = false;
			}

			if (serverExport != null && serverExport.equalsIgnoreCase("true")) {
				isSuportOZDataService = false;
			}
			// Asking for the data service with a bad format or path is an error, not a
			// fall-through. For example, ozds.enable=true with ozds.format=PDF throws, while a
			// request without ozds.enable just skips the data service.
			if (!nullOrNoService[0]) {
				if (nullOrNoService[1] || nullOrNoService[2]) {
					throw new ServletException("OZ Dataservice is not supported.");
				}
			}
			// for OZ Dataservice end

			String[] vals = this.resolveRequestParts(request);
			// A request without path info or "?wsdl" goes to serveExport unless it is a
			// data-service call.
			if (!"pathInfo".equals(vals[1]) && !isSuportOZDataService) {
				serveExport(request, response);
				return;

			} else {
				// With path info present, a SOAP request still needs a SOAPAction header or
				// parameter; without one, and without a data-service call, the request is handled
				// as an export or raw protocol request instead.
				if (!hasSoapAction(request) && !isSuportOZDataService) {
					serveExport(request, response);
					return;
				} else {
					existRequestURI(request, logger);
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(response.getOutputStream()));
					// Data-service responses are typed by the requested format (CSV as text/html,
					// JSON, otherwise XML), and gzip is announced only when the client accepts it;
					// SOAP responses are always XML.
					if (isSuportOZDataService) {
						String compression = request.getHeader("Accept-Encoding");
						if (compression != null && compression.indexOf("gzip") > -1) {
							response.setHeader("Content-Encoding", "gzip");
						}
						if (dateService_format.equalsIgnoreCase("csv")) {
							response.setContentType("text/html; charset=utf-8");
						} else if (dateService_format.equalsIgnoreCase("json")) {
							response.setContentType("application/json; charset=utf-8");
						} else {
							response.setContentType("text/xml; charset=utf-8");
						}
					} else {
						response.setContentType("text/xml; charset=utf-8");
					}

					if (!si) throw new ServletException("Not supported WebService.");

					// The handler writes the SOAP or data-service reply to the buffered stream and
					// gets the resolved request parts from resolveRequestParts.
					webServiceHandler.handleRequest(out, request,this, request.getRemoteAddr(), vals);

					return;
				}
			}
		} catch (IOException ex) {
			// Network I/O failures are logged with a fixed message and rethrown unchanged so the
			// container sees the original IOException.
			logger.error(Helper.msg(10160004, "I/O Error. Fail to read or write message via network."), ex);
			throw ex;
		} catch (ServletException ex) {
			logger.error(Helper.msg(10160005, ex.getMessage()), ex);
			throw ex;
		} catch (Throwable ex) {
			// Anything else, including runtime errors from the handlers, is turned into a
			// ServletException that keeps the cause.
			String msg = "Occured a unknown error.";
			logger.error(Helper.msg(10160005, msg), ex);
			throw new ServletException(msg + " : " + ex.getMessage(), ex);
		}
	}

	/**
	 * Looks for a header named SOAPAction, ignoring case, and then for a request parameter of that
	 * name, so clients that cannot set headers can still mark a SOAP call.
	 */
	private boolean hasSoapAction(HttpServletRequest request) {
		boolean flag = false;
		for (Enumeration<?> names = request.getHeaderNames(); names.hasMoreElements();) {
			if (names.nextElement().toString().equalsIgnoreCase("SOAPAction")) {
				flag = true;
				break;
			}
		}
		if (!flag)
			for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
				if (names.nextElement().toString().equalsIgnoreCase("SOAPAction")) {
					flag = true;
					break;
				}
			}
		return flag;
	}

	// -----------------------------------------------------------------------------------
	// Server Export
	// -----------------------------------------------------------------------------------

	private static Method runToServerMethod = null;

	/**
	 * Handles three kinds of request: a viewer export passed in as the request attribute
	 * OZViewerExportParam, a server export asked for with the ozserverexport parameter, and
	 * otherwise a raw binary protocol exchange through the message handler. The first two need the
	 * server-bind license.
	 */
	private void serveExport(final HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// A viewer export does not write the response; the result table or the error is stored in
		// request attributes for the code that set OZViewerExportParam, and failures are not
		// rethrown.
		Object o = request.getAttribute("OZViewerExportParam");
		if (o != null && o instanceof Hashtable) {
			useServerBind();
			// server export
			OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
			checkURI(request, logger);
			Hashtable ozDataStore_out = null;
			try {
				logger.debug("OZ Report api server start.");
				// A new engine object is made for every export, while the Method is shared;
				// runToServer receives this servlet, the request, the response, the parameter
				// table and the logger, and returns a table of generated files keyed by path.
				Object obj = Class.forName("oz.api.OZReportAPI").newInstance();
				if (runToServerMethod == null) {
					runToServerMethod = obj.getClass().getMethod("runToServer",
							new Class[] { Object.class, Object.class, Object.class, Hashtable.class, Object.class });
				}
				ozDataStore_out = (Hashtable) runToServerMethod.invoke(obj,
						new Object[] { this, request, response, (Hashtable) o, logger });
				request.setAttribute("OZViewerExportResult", ozDataStore_out);
				logger.debug("OZ Report api server finish.");
			} catch (Throwable e) {
				logger.error("OZ Viewer Export Error :" + e.getLocalizedMessage(), e);
				request.setAttribute("OZViewerExportResult", null);
				request.setAttribute("OZViewerExportError", e);
			}
		} else {
			// A request parameter, unlike a request attribute, always holds a String when present,
			// so this branch runs whenever ozserverexport is sent, whatever its value.
			o = request.getParameter("ozserverexport");
			if (o != null && o instanceof String) {

				useServerBind();

				OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZServerExport");

				existRequestURI(request, logger);
				logger.debug("OZ Server Export Start.");
				String ozserverexport = (String) o;
				String filename = null;
				Hashtable ozDataStore = null;
				byte[] contains = null;
				String contentType = null;
				boolean isAttachment = true;
				// Only "true", ignoring case, starts the export; any other value is rejected with
				// "OZ Server Export option is false."
				if (ozserverexport.equalsIgnoreCase("true")) {

					// The security policy can switch server export off completely.
					if (!ResourceManager.getInstance().getSecurityPolicyManagerEx().isServerExportAllowed()) {
						String exp_str = "OZ Service export serivce is not supported.";
						logger.error(exp_str);
						throw new ServletException(exp_str);
					}

					o = request.getParameter("filename");
					if (o == null) {
						String exp_str = "OZ Service export file name is null.";
						logger.error(exp_str);
						throw new ServletException(exp_str);
					}
					// The one-argument URLDecoder.decode uses the platform default encoding.
					filename = URLDecoder.decode((String) o);

					// The extension after the last dot picks the format and is lowercased in the
					// file name. For example, "sales.PDF" gives idx 6, format "PDF" and filename
					// "sales.pdf".
					int idx = filename.lastIndexOf(".") + 1;
					String format = filename.substring(idx);
					filename = filename.substring(0, idx - 1) + "." + format.toLowerCase();
					// privatePath is the key under which runToServer returns the main exported
					// file in its result table; it must match export.path and export.filename set
					// below.
					String privatePath = "C:" + File.separator + filename;
					String strFormat = "";
					boolean isImageFormat = false;
					if (format.equalsIgnoreCase("HTML")) {
						strFormat = "html";
						contentType = "text/html";
					} else if (format.equalsIgnoreCase("MHT")) {
						strFormat = "mht";
						contentType = "text/html";
					} else if (format.equalsIgnoreCase("PDF")) {
						strFormat = "pdf";
						contentType = "application/pdf";
					} else if (format.equalsIgnoreCase("DOC")) {
						strFormat = "doc";
						contentType = "application/doc";
					} else if (format.equalsIgnoreCase("PPT")) {
						strFormat = "ppt";
						contentType = "application/ppt";
					} else if (format.equalsIgnoreCase("XLS")) {
						strFormat = "xls";
						contentType = "application/excel";
					} else if (format.equalsIgnoreCase("HWP")) {
						strFormat = "hwp";
						contentType = "application/hwp";
					} else if (format.equalsIgnoreCase("TIF")) {
						strFormat = "tif";
						contentType = "image/tiff";
					} else if (format.equalsIgnoreCase("CSV")) {
						strFormat = "csv";
						contentType = "text/plain";
					} else if (format.equalsIgnoreCase("TXT")) {
						strFormat = "txt";
						contentType = "text/plain";
					} else if (format.equalsIgnoreCase("JPG")) {
						strFormat = "jpg";
						contentType = "image/jpeg";
						isImageFormat = true;
					} else if (format.equalsIgnoreCase("GIF")) {
						strFormat = "gif";
						contentType = "image/gif";
						isImageFormat = true;
					} else if (format.equalsIgnoreCase("PNG")) {
						strFormat = "png";
						contentType = "image/png";
						isImageFormat = true;
					} else if (format.equalsIgnoreCase("SVG")) {
						strFormat = "svg";
						contentType = "image/svg+xml";
					} else if (format.equalsIgnoreCase("xlsx")) {
						strFormat = "xlsx";
						contentType = "application/xlsx";
					} else {
						String exp_str = format + " format is not suppored";
						logger.error(exp_str);
						throw new ServletException(exp_str);
					}

					// session check start

					String[] sessionKeys = ResourceManager.getInstance().getSecurityPolicyManagerEx().getSessionCheckKeys();
					// With no session keys configured there is no session check. Otherwise a
					// session must exist, and the check passes as soon as any one key has a
					// non-null attribute; it fails only when every key is null.
					if (sessionKeys.length == 0) {
						logger.debug("Session does not check.");
					} else {
						HttpSession session = request.getSession(false);
						if (session == null) {
							String exp_str = "session is null.";
							logger.error(exp_str);
							throw new ServletException(exp_str);
						}
						for (int i = 0; i < sessionKeys.length; i++) {
							Object obj = session.getAttribute(sessionKeys[i]);
							if (obj == null) {
								if (i == sessionKeys.length-1) {
									String exp_str = "Session key [" + sessionKeys[i] + "] is null.";
									logger.error(exp_str);
									throw new ServletException(exp_str);
								}
							} else {
								break;
							}
						}
						logger.debug("session check is successed.");
					}

					// session check end
					//
					// comp start
					String compression = request.getHeader("Accept-Encoding");

					// gzip is used only when the client sends Accept-Encoding with "gzip" and
					// gzipcontent is not "false".
					o = request.getParameter("gzipcontent");

					boolean gzipChaek = false;
					
					if (o!=null && ((String) o).equalsIgnoreCase("false")) {
						gzipChaek = false;
					} else {
						if (compression != null && compression.indexOf("gzip") > -1) {
							gzipChaek = true;
						} else {
							gzipChaek = false;
						}
					}

					// PDF, TIF and SVG are never gzipped, even when the client accepts it.
					if (gzipChaek && (strFormat.equalsIgnoreCase("pdf") || strFormat.equalsIgnoreCase("tif") || strFormat.equalsIgnoreCase("svg"))) {
						gzipChaek = false;
					}

					if (gzipChaek) response.setHeader("Content-Encoding", "gzip");
					
					// comp end
					o = request.getParameter("exportview");
					// exportview=true shows the file inline; anything else, or no parameter, makes
					// it an attachment.
					if (o != null) isAttachment = !((String) o).equalsIgnoreCase("true");
					String exportview = "inline";
					if (isAttachment) exportview = "attachment";

					// Every other request parameter is URL-decoded and passed on to the engine;
					// the three control parameters skipped here are replaced by the export keys
					// set below.
					Hashtable hp = new Hashtable();
					for (Enumeration<?> names = request.getParameterNames(); names.hasMoreElements();) {
						String s = (String) names.nextElement();
						if (s.equalsIgnoreCase("ozserverexport")) continue;
						if (s.equalsIgnoreCase("filename")) continue;
						if (s.equalsIgnoreCase("exportview")) continue;
						logger.debug(s + "=" + URLDecoder.decode(request.getParameter(s)));
						hp.put(s, URLDecoder.decode(request.getParameter(s)));
					}

					// The browser is detected from the User-Agent header, which must be present
					// for this code to run.
					String navigatorstring = request.getHeader("user-agent");

					boolean check_ie_image_url = false;
					
					// Reads the version number after "MSIE ". For example, "compatible; MSIE 6.0;
					// ..." gives browserver 6 and marks an old browser, while "MSIE 9.0" gives 9
					// and does not. An unparsable number gives -1 and counts as old.
					if (navigatorstring.indexOf("MSIE") != -1) {
						String msieStr = navigatorstring.substring(navigatorstring.indexOf("MSIE ") + 5);
						int browserver = 0;
						if (msieStr == null || msieStr.length() == 0) {
							browserver = -1;
						} else {
							int i = 0;
							while(Character.isDigit(msieStr.charAt(i))) i++;
							try {
								browserver = Integer.parseInt(msieStr.substring(0, i));
							} catch (NumberFormatException e) {
								browserver = -1;
							}
						}
						if (browserver > 6) check_ie_image_url = false;
						else check_ie_image_url = true;
					}

					// "MSIE 5.5" is kept apart because that browser gets a Content-Disposition
					// header without the inline/attachment type; a Trident token also counts as
					// MSIE.
					String client_browser = "";
					if (navigatorstring.indexOf("MSIE 5.5") > -1) client_browser = "MSIE 5.5";
					else if (navigatorstring.indexOf("MSIE") > -1 || navigatorstring.indexOf("Trident") > -1) client_browser = "MSIE";

					// Prefix for image links in HTML output. It ends in "_contains_img_", and
					// images are stored in the session under the thread hash plus "_" plus the
					// part of their key from "contains_img_" on, so a link such as
					// ?ie_image_url=123_contains_img_1 finds its image through
					// doImageSessionProcess.
					String ie_image_url = request.getContextPath() + request.getServletPath() + "?ie_image_url="
							+ Thread.currentThread().hashCode() + "_contains_img_";
					
					// Only HTML and MHT exports receive the browser hints; the image URL is passed
					// only for inline display in MSIE-type browsers.
					if (strFormat.equalsIgnoreCase("HTML") || strFormat.equalsIgnoreCase("MHT")) {
						// client_browser
						hp.put("client_browser", client_browser);
						// ie_old_version
						hp.put("ie_old_version", check_ie_image_url + "");
						// ie_image_url
						if (!exportview.equals("attachment") && client_browser.indexOf("MSIE") > -1) {
							hp.put("ie_image_url", ie_image_url);
						}
					}
					// These settings override any request parameter of the same name, so the
					// engine always writes a single file named filename, in strFormat, under the
					// path prefix used by privatePath.
					hp.put("export.format", strFormat);
					hp.put("export.path", "C:/");
					hp.put("export.filename", filename);
					hp.put("tiff.savemultipage", "true");
					hp.put("export.saveonefile", "true");
					hp.put("information.debug", "debug");
					hp.put("svg.savemultipage", "true");

					// Image formats always export without child reports, whatever the request
					// asked for.
					if (isImageFormat) {
						if (hp.containsKey("viewer.childcount")) {
							hp.remove("viewer.childcount");
						}
						hp.put("viewer.childcount", "0");
					}

					// Each child report gets the same export settings under a prefixed key. For
					// example, viewer.childcount=2 adds "child1.export.format" through
					// "child2.svg.savemultipage"; a non-numeric count is treated as 0.
					if (hp.containsKey("viewer.childcount")) {
						int serverbind_childcount = 0;
						try {
							serverbind_childcount = Integer.parseInt((String) hp.get("viewer.childcount"));
						} catch (NumberFormatException e) {
							serverbind_childcount = 0;
						}
						String prekeyname = "child";
						for (int i = 0; i < serverbind_childcount; i++) {
							String key = prekeyname + (i + 1);
							// export.format
							hp.put(key + ".export.format", strFormat);
							// export.path
							hp.put(key + ".export.path", "C:/");
							// export.filename
							hp.put(key + ".export.filename", filename);
							// tiff.savemultipage
							hp.put(key + ".tiff.savemultipage", "true");
							// export.saveonefile
							hp.put(key + ".export.saveonefile", "true");
							// information.debug
							hp.put(key + ".information.debug", "debug");
							// svg.savemultipage
							hp.put(key + ".svg.savemultipage", "true");
						}
					}

					try {
						CacheManager cacheManager = ResourceManager.getInstance().getCacheFramworkManager();
						Hashtable viewParam = null;
						Vector cacheKeys = null;
						byte[] serverBindCacheData = null;
						long[] smallestTime = new long[1];
						smallestTime[0] = 0;
						// The cache is looked up with a copy of the parameters made before the
						// engine runs. The cache keys the engine adds during this request are
						// collected in cacheKeys, and smallestTime receives a timestamp from the
						// cache.
						if (cacheManager.isServerBindActive()) {
							viewParam = (Hashtable) hp.clone();
							cacheKeys = new Vector();
							// the report engine's runForViewer calls of this request add their keys here
							request.setAttribute(SERVER_BIND_CACHE_KEYS, cacheKeys);
							serverBindCacheData = cacheManager.getServerBind().readCache(viewParam, request, smallestTime);
							// No data together with a negative timestamp means the client's copy
							// is still current, so only 304 Not Modified is returned.
							if (serverBindCacheData == null && smallestTime[0] < 0) {
								response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
								logger.debug("OZ Server Export finish.");
								return;
							}
						}

						logger.debug("Export start.");
						Hashtable ozDataStore_out = null;
						// The engine runs only on a cache miss; on a hit ozDataStore_out stays
						// null, and every branch below uses serverBindCacheData instead.
						if (serverBindCacheData == null) {
							Object obj = Class.forName("oz.api.OZReportAPI").newInstance();
							if (runToServerMethod == null) {
								runToServerMethod = obj.getClass().getMethod("runToServer", new Class[] { Object.class, Object.class, Object.class, Hashtable.class, Object.class });
							}
							ozDataStore_out = (Hashtable) runToServerMethod.invoke(obj, new Object[] { this, request, response, hp, logger });
						}

						// HTML goes out as a single page to non-MSIE browsers. MSIE-type browsers
						// get an inline page whose images are kept in the session, or, for
						// attachments, an MHT archive built here.
						if (strFormat.equalsIgnoreCase("HTML")) {
							if (client_browser.indexOf("MSIE") == -1) {
								if (serverBindCacheData == null) {
									ozDataStore = ozDataStore_out;
									// The page is compressed before the null check;
									// compressIfRequested passes null through, so a missing key
									// still reaches the exception.
									contains = (byte[]) ozDataStore.get(privatePath);
									contains = compressIfRequested(contains, gzipChaek, logger);
									if (contains == null) {
										throw new ServletException("export file key is not exist -> " + privatePath);
									}
									response.setContentType("text/html");
									response.setHeader("Content-Disposition", exportview + "; filename=" + filename + ";");
									// writeCache stores the bytes as they will be sent, compressed
									// or not, and may update smallestTime. A value of -1 there
									// means no validator headers are sent.
									if (cacheManager.isServerBindActive()) {
										cacheManager.getServerBind().writeCache(viewParam, cacheKeys, contains, smallestTime, null);
										if (smallestTime[0] != -1) {
											// Weak ETag built from the cache time and body length;
											// for example, time 1000 and 2048 bytes give
											// "W/1000-2048".
											response.setHeader("ETag", "W/" + smallestTime[0] + "-" + contains.length);
											response.setHeader("Last-Modified", new Date(smallestTime[0]).toGMTString());
										}
									}
									ServletOutputStream out = response.getOutputStream();
									out.write(contains);
									out.close();
								} else {
									// serverbind cache
									logger.info("ServerBind cache data was used.");
									response.setContentType("text/html");
									response.setHeader("Content-Disposition", exportview + "; filename=" + filename + ";");
									response.setHeader("ETag", "W/" + smallestTime[0] + "-" + serverBindCacheData.length);
									response.setHeader("Last-Modified", new Date(smallestTime[0]).toGMTString());
									ServletOutputStream out = response.getOutputStream();
									out.write(serverBindCacheData);
									out.close();
								}
							} else {
								if (serverBindCacheData == null) {
									// Inline HTML for MSIE-type browsers: each result entry whose
									// key contains "contains_img_" is put in the session so the
									// page's image links can be answered later by
									// doImageSessionProcess, and the same images are handed to the
									// cache.
									if (exportview.equalsIgnoreCase("inline")) {
										// export.html
										ozDataStore = ozDataStore_out;
										contains = (byte[]) ozDataStore.get(privatePath);
										contains = compressIfRequested(contains, gzipChaek, logger);
										response.setContentType("text/html");

										response.setHeader("Content-Disposition", exportview + "; filename=" + filename + ";");
										Iterator itr = ozDataStore.keySet().iterator();
										HttpSession session = request.getSession();
										String sessionKey = null;
										String key = null;
										byte[] image = null;
										int idx_tmp;
										Hashtable<Object, Object> imgCache = new Hashtable<>();
										while (itr.hasNext()) {
											key = (String) itr.next();
											// The session key uses the same thread hash as
											// ie_image_url, so links and stored images line up for
											// this request.
											idx_tmp = key.indexOf("contains_img_");
											if (idx_tmp > -1) {
												sessionKey = Thread.currentThread().hashCode() + "_" + key.substring(idx_tmp);
												image = (byte[]) ozDataStore.get(key);
												session.setAttribute(sessionKey, image);
												imgCache.put(sessionKey, image);
												logger.debug("session image key = " + sessionKey + ", image Data length = " + image.length);
											}
										}
										if (cacheManager.isServerBindActive()) {
											cacheManager.getServerBind().writeCache(viewParam, cacheKeys, contains, smallestTime, imgCache);
											if (smallestTime[0] != -1) {
												response.setHeader("ETag", "W/" + smallestTime[0] + "-" + contains.length);
												response.setHeader("Last-Modified", new Date(smallestTime[0]).toGMTString());
											}
										}
										ServletOutputStream out = response.getOutputStream();
										out.write(contains);
										out.close();
									} else {
										// all of them
										StringBuffer sb = new StringBuffer();
										// Attachment HTML for MSIE-type browsers is packed into a
										// multipart/related MHT message: one quoted-printable HTML
										// part followed by one base64 part per other result entry.
										ozDataStore = ozDataStore_out;
										// text
										String text01 = new String((byte[]) ozDataStore.get(privatePath), "UTF-8");

										// Everything before "<title>" in the exported page is
										// replaced by a fixed head that declares UTF-8.
										String ie_new_image = "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" + text01.substring(text01.indexOf("<title>"));
										// In quoted-printable text "=" starts an escape, so each
										// literal "=" is written as "=3D".
										ie_new_image = StringUtil2.replaceAllLiteral(ie_new_image, "=", "=3D");

										ByteArrayOutputStream os = new ByteArrayOutputStream();

										sb.append("From: <Saved by OZ Report Viewer>");
										sb.append("\n");
										sb.append("Subject: OZ Report Viewer");
										sb.append("\n");
										sb.append("MIME-Version: 1.0");
										sb.append("\n");
										sb.append("Content-Type: multipart/related; type=\"text/html\"; charset=\"utf-8\"; boundary=\"boundary_ozozozoz\"");
										sb.append("\n").append("\n");

										// text
										sb.append("--boundary_ozozozoz");
										sb.append("\n");
										sb.append("Content-Type: text/html;charset=utf-8");
										sb.append("\n");
										sb.append("Content-Transfer-Encoding: quoted-printable");
										sb.append("\n");
										sb.append("Content-Location: ").append(privatePath);
										sb.append("\n");
										sb.append("\n");
										os.write(sb.toString().getBytes());
										sb.setLength(0);
										// Old browsers (version 6 or below) get the page without
										// the DOCTYPE line.
										if (check_ie_image_url) {
											sb.append(ie_new_image).append("\n").append("\n");
										} else {
											sb.append("<!DOCTYPE HTML PUBLIC  \"-//W3C//DTD HTML 4.01//EN\">").append("\n").append(ie_new_image).append("\n")
													.append("\n");
										}

										os.write(sb.toString().getBytes("UTF-8"));
										sb.setLength(0);
										// image
										Iterator itr = ozDataStore.keySet().iterator();
										String component_css, component_new_css;
										String pageCssName1 = "C:" + File.separator;
										String key;
										// Every result entry except the main page becomes a base64
										// image part; base64Encode throws on an empty entry.
										while (itr.hasNext()) {
											key = (String) itr.next();
											component_css = key;
											// A key that begins with the drive prefix is rewritten
											// to a relative "./" path so that the Content-Location
											// values match the links in the page.
											if (component_css.toUpperCase().startsWith(pageCssName1)) {
												component_new_css = "./" + component_css.substring(pageCssName1.length());
											} else {
												component_new_css = component_css;
											}
											if (!key.equals(privatePath)) {
												sb.append("--boundary_ozozozoz").append("\n");
												sb.append("Content-Type: image/jpg").append("\n");
												sb.append("Content-Transfer-Encoding: base64").append("\n");
												sb.append("Content-Location: http://").append(component_new_css).append("\n").append("\n");
												sb.append(base64Encode((byte[]) ozDataStore.get(key))).append("\n").append("\n");
											}
										} // end while

										sb.append("--boundary_ozozozoz--");
										os.write(sb.toString().getBytes());
										response.setContentType("message/rfc822");
										response.setContentLength(os.size());
										// The download name takes the .mht extension because the
										// body is now an MHT archive.
										String str_0 = StringUtil2.replaceAll(filename, ".html", ".mht");

										if (client_browser.indexOf("MSIE 5.5") > -1) {
											response.setHeader("Content-Disposition", "filename=" + str_0 + ";");
										} else {
											response.setHeader("Content-Disposition", exportview + "; filename=" + str_0 + ";");
										}

										contains = os.toByteArray();

										contains = compressIfRequested(contains, gzipChaek, logger);

										if (cacheManager.isServerBindActive()) {
											cacheManager.getServerBind().writeCache(viewParam, cacheKeys, contains, smallestTime, null);
											if (smallestTime[0] != -1) {
												response.setHeader("ETag", "W/" + smallestTime[0] + "-" + contains.length);
												response.setHeader("Last-Modified", new Date(smallestTime[0]).toGMTString());
											}
										}

										ServletOutputStream out = response.getOutputStream();
										out.write(contains, 0, contains.length);
										out.flush();
										out.close();
									}
								} else {
									// serverbind cache
									logger.info("ServerBind cache data was used.");
									// On a cache hit for MSIE-type browsers, the content type and
									// file name follow the same inline/attachment rule as above.
									if (exportview.equalsIgnoreCase("inline")) {
										response.setContentType("text/html");
									} else {
										response.setContentType("message/rfc822");
										filename = StringUtil2.replaceAll(filename, ".html", ".mht");
									}
									response.setContentLength(serverBindCacheData.length);
									if (client_browser.indexOf("MSIE 5.5") > -1) {
										response.setHeader("Content-Disposition", "filename=" + filename + ";");
									} else {
										response.setHeader("Content-Disposition", exportview + "; filename=" + filename + ";");
									}
									response.setHeader("ETag", "W/" + smallestTime[0] + "-" + serverBindCacheData.length);
									response.setHeader("Last-Modified", new Date(smallestTime[0]).toGMTString());
									ServletOutputStream out = response.getOutputStream();
									out.write(serverBindCacheData, 0, serverBindCacheData.length);
									out.flush();
									out.close();
								}
							}

						} else {
							// Every format other than HTML. imgCache gathers session images only
							// for inline MHT in MSIE-type browsers and is handed to writeCache
							// with the file.
							Hashtable imgCache = new Hashtable();
							if (strFormat.equalsIgnoreCase("MHT")) {
								// Other browsers get the MHT file under an .html name.
								if (client_browser.indexOf("MSIE") == -1) {
									filename = StringUtil2.replaceAll(filename, ".mht", ".html");
								} else {
									if (exportview.equals("attachement")) {
										contentType = "message/rfc822";
									} else {
										if (serverBindCacheData == null) {
											ozDataStore = ozDataStore_out;
											Iterator itr = ozDataStore.keySet().iterator();
											HttpSession session = request.getSession();
											String sessionKey = null;
											String key = null;
											int idx_tmp;
											byte[] image;
											while (itr.hasNext()) {
												key = (String) itr.next();
												idx_tmp = key.indexOf("contains_img_");
												if (idx_tmp > -1) {
													sessionKey = Thread.currentThread().hashCode() + "_" + key.substring(idx_tmp);
													image = (byte[]) ozDataStore.get(key);
													session.setAttribute(sessionKey, image);
													imgCache.put(sessionKey, image);
												}
											}
										}
									}
								}
							}
							// A missing main-file key is an error; the length header is set from
							// the bytes actually sent, after compression.
							if (serverBindCacheData == null) {
								ozDataStore = ozDataStore_out;
								contains = (byte[]) ozDataStore.get(privatePath);
								contains = compressIfRequested(contains, gzipChaek, logger);
								if (contains == null) {
									throw new ServletException("export file key is not exist -> " + privatePath);
								}
								response.setContentLength(contains.length);
								response.setContentType(contentType);
								// MSIE-type browsers get a URL-encoded name. Other browsers get
								// the UTF-8 bytes re-read as ISO-8859-1, so the header carries the
								// raw UTF-8 bytes of the name.
								if (client_browser.indexOf("MSIE 5.5") > -1) {
									String str_out = UrlEncoder.encode(filename, "UTF-8");
									response.setHeader("Content-Disposition", "filename=" + str_out + ";");
								} else {
									if (client_browser.indexOf("MSIE") > -1) {
										String str_out = UrlEncoder.encode(filename, "UTF-8");
										response.setHeader("Content-Disposition", exportview + "; filename=" + str_out + ";");
									} else {
										filename = new String(filename.getBytes("UTF-8"), "8859_1");
										response.setHeader("Content-Disposition", exportview + "; filename=" + filename + ";");
									}
								}
								if (cacheManager.isServerBindActive()) {
									cacheManager.getServerBind().writeCache(viewParam, cacheKeys, contains, smallestTime, imgCache);
									if (smallestTime[0] != -1) {
										response.setHeader("ETag", "W/" + smallestTime[0] + "-" + contains.length);
										response.setHeader("Last-Modified", new Date(smallestTime[0]).toGMTString());
									}
								}
								ServletOutputStream out = response.getOutputStream();
								out.write(contains, 0, contains.length);
								out.close();
							} else {
								// serverbind cache
								logger.info("ServerBind cache data was used.");
								// A cache hit sends the stored bytes with the same content type
								// and validator headers, without running the engine.
								response.setContentLength(serverBindCacheData.length);
								response.setContentType(contentType);
								String str_out = UrlEncoder.encode(filename, "UTF-8");
								if (client_browser.indexOf("MSIE 5.5") > -1) {
									str_out = UrlEncoder.encode(str_out, "UTF-8");
									response.setHeader("Content-Disposition", "filename=" + str_out + ";");
								} else {
									if (client_browser.indexOf("MSIE") > -1) {
										str_out = UrlEncoder.encode(str_out, "UTF-8");
										response.setHeader("Content-Disposition", exportview + "; filename=" + str_out + ";");
									} else {
										str_out = new String(str_out.getBytes("UTF-8"), "8859_1");
										response.setHeader("Content-Disposition", exportview + "; filename=" + str_out + ";");
									}
								}
								response.setHeader("ETag", "W/" + smallestTime[0] + "-" + serverBindCacheData.length);
								response.setHeader("Last-Modified", new Date(smallestTime[0]).toGMTString());
								ServletOutputStream out = response.getOutputStream();
								out.write(serverBindCacheData, 0, serverBindCacheData.length);
								out.close();
							}
						}
						logger.debug("Export finish.");
					} catch (Throwable e) {
						logger.error("OZ Server Export Error :" + e.getLocalizedMessage(), e);
						throw new ServletException(e);
					}
					logger.debug("OZ Server Export finish.");
					return;
				} else {
					String excp_msg = "OZ Server Export option is false.";
					logger.error(excp_msg);
					throw new ServletException(excp_msg);
				}
			} else {
				// Neither export form: the request body is a binary protocol message, and the
				// reply is written directly to the response stream.
				DataInputStream in = new DataInputStream(request.getInputStream());
				DataOutputStream out = new DataOutputStream(response.getOutputStream());
				OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".server");
				try {
					existRequestURI(request, logger);
				} catch (Throwable e) {
					// A failed URI check is reported inside the binary protocol as an exception
					// message, because the client reads the protocol stream rather than HTTP
					// errors; failures while writing it are ignored.
					try {
						OZDataOutputStream dataOut = new OZDataOutputStream(out);
						dataOut.writeInt(10001);// exception packet id
						dataOut.writeString("oz.framework.cp.message.OZCPExceptionMessage");
						OZCPExceptionMessage exception = new OZCPExceptionMessage(13001000, e.getMessage());
						exception.write(dataOut);
						dataOut.flush();
					} catch (Throwable e2) {
					}
					return;
				}
				// The session is looked up without being created; the trailing arguments differ
				// from runForViewer, which passes true for both flags and a cache-key holder.
				this.protocolHandler.handle(in, out, null, this, request.getSession(false), request,
						response, request.getRemoteAddr(), false, false, null);
			}
		}
	}

	/** Request attribute holding the server-bind cache keys of that export request. */
	private static final String SERVER_BIND_CACHE_KEYS = "oz.server.serverbind.cachekeys";

	
	/**
	 * Runs one binary protocol request in memory for the report engine during an export and
	 * returns the reply bytes. String session attributes are first copied into exportParams; when
	 * exportParams is null a new table is made locally, which the caller does not see.
	 */
	public byte[] runForViewer(byte[] clientRequestBytes, Object o, Object o2, Hashtable exportParams) throws IOException 
	{
	    
		HttpServletRequest request = (HttpServletRequest) o;
		HttpServletResponse response = (HttpServletResponse) o2;
		HttpSession session = request.getSession(false);
		
		if (session != null)
		{
		    Enumeration names = session.getAttributeNames();
		    
		    if (exportParams == null) exportParams = new Hashtable();
		    
		    while (names.hasMoreElements())
		    {
		        String key = (String)names.nextElement();
		        Object value = session.getAttribute(key);
		        if (value instanceof String) exportParams.put(key, (String)value);
		    }
		}
		
		ByteArrayInputStream bis = new ByteArrayInputStream(clientRequestBytes);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataInputStream in = new DataInputStream(bis);
		DataOutputStream out = new DataOutputStream(bos);
		
		// With the server-bind cache active, the handler reports its cache key in a one-element
		// holder. The first key is added to the list that serveExport stored under
		// SERVER_BIND_CACHE_KEYS, so the cache entry written afterwards is linked to every
		// protocol call made during the export.
		if (ResourceManager.getInstance().getCacheFramworkManager().isServerBindActive()) 
		{
			Vector[] cachekeys = new Vector[1];
			cachekeys[0] = new Vector();
			this.protocolHandler.handle(in, out, null, this, request.getSession(false), request, response,
					request.getRemoteAddr(), true, true, cachekeys);
			out.flush();
			Vector cacheKeys = (Vector) request.getAttribute(SERVER_BIND_CACHE_KEYS);
			if (cachekeys[0].size() > 0 && cacheKeys != null) cacheKeys.add(cachekeys[0].elementAt(0));
		} 
		else 
		{
			this.protocolHandler.handle(in, out, null, this, request.getSession(false), request, response,
					request.getRemoteAddr(), true, true, null);
		}
		
		return bos.toByteArray();
	}

	/**
	 * GET requests are routed in a fixed order: viewer export, session image, server export, data
	 * service, viewer commands, server print or export, a repository item, and otherwise the
	 * server information page. Most of these are passed to doPost, which runs the URI checks.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		Object o = req.getAttribute("OZViewerExportParam");
		if (o != null && o instanceof Hashtable) {
			// viewer export
			doPost(req, res);
			return;
		}
		// Any request carrying ie_image_url is consumed here, even when no image is stored under
		// that key.
		if (doImageSessionProcess(req, res)) return;

		o = req.getParameter("ozserverexport");
		if (o != null && o instanceof String) {
			// server export
			doPost(req, res);
			return;
		}

		// Only ozds.enable=true forwards to doPost; other values fall through to the remaining
		// checks.
		o = req.getParameter("ozds.enable");
		if (o != null && o instanceof String && ((String) o).equalsIgnoreCase("true")) {
			// oz ds (dataservice)
			doPost(req, res);
			return;
		}


		// Viewer commands sent with GET go straight to the viewer handler instead of through
		// doPost.
		if (!StringUtil2.isNullOrEmpty(req.getQueryString() == null ? "" : req.getQueryString()) && 
				(req.getParameter("newFrame") != null || req.getParameter("checkStatus") != null || 
						req.getParameter("getPage") != null|| req.getParameter("requestExport") != null || 
						req.getParameter("checkExport") != null || req.getParameter("getExport") != null || 
						req.getParameter("requestPrint") != null || req.getParameter("checkPrint") != null || 
						req.getParameter("getPrint") != null || req.getParameter("requestSchedulerPrint") != null || 
						req.getParameter("checkSchedulerPrint") != null || req.getParameter("getSchedulerPrint") != null 
				|| req.getParameter("requestSchedulerExport") != null || req.getParameter("checkSchedulerExport") != null
						||
						req.getParameter("getSchedulerExport") != null    || req.getParameter("getPDFPage") != null
						|| req.getParameter("getMHTPage") != null || req.getParameter("getIMAGE") != null)) {
			viewerHandler.handle(this, req, res);
			return;
		}

		// for Server Print start
		if (req.getParameter("requestServerPrint") != null) {
			doPost(req, res);
			return;
		}
		// for Server Print end
		// for Server Export/Schedule Export start
		if (req.getParameter("requestServerExport") != null) {
			doPost(req, res);
			return;
		}
		// for Server Export/Schedule Export end

		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
		logger.debug("doGet Login.");
		// Fetching a repository item needs a licensed request URL and the OZ service to be
		// enabled; otherwise 400 is returned.
		if ("access_repository_item".equals(req.getParameter("type"))) {
			existRequestURI(req, logger);
			ResourceManager.getInstance().getWebServiceManager();
			if (!WebServiceManager.isOzserverEnabled()) {
				logger.error("OZ Server is not in service. ");
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not supported type of service. ");
				return;
			}
			fetchRepositoryItem(this, req, res, req.getRemoteAddr());

		} else {
			// Every other GET shows the server information, login or account-creation page, with
			// no login assumed.
			serveServerInfo(false, req, res);
		}
	}

	/**
	 * Page shown after a failed admin login: it opens with an "invalid user name or password"
	 * alert, then the same login form as serveLoginPage, posting back with ozadminlogin=true.
	 */
	private StringBuffer loginPageHtml() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\n <html>");
		buffer.append("\n  <HEAD>");
		buffer.append("\n   <STYLE TYPE='text/css'>");
		buffer.append("\n     BODY {height: 100%;font:Helvetica, sans-serif, Tahoma, Arial;}");
		buffer.append("\n     .table{background-repeat: repeat-x; border: 1px solid #19355E;}");
		buffer.append("\n     .textinput{background-color: #E7EFFC; border: 1px solid #19355E;}");
		buffer.append("\n   </STYLE>");
		buffer.append("\n   <TITLE>OZ Server Infomation</TITLE>");
		buffer.append("\n   <Script>");
		buffer.append("\n   alert('Invalid user name or password. Please check and try again.');");
		buffer.append("\n     function logCheck(f)");
		buffer.append("\n     {");
		buffer.append("\n     \tif (f.oz_id.value == '')");
		buffer.append("\n     \t{");
		buffer.append("\n     \t\talert('Please enter your admin name.      ');");
		buffer.append("\n     \t\tf.oz_id.focus();");
		buffer.append("\n     \t\treturn false;");
		buffer.append("\n     \t}");
		buffer.append("\n     \tif (f.oz_pass.value == '')");
		buffer.append("\n     \t{");
		buffer.append("\n     \t\talert('Please enter your admin password.      ');");
		buffer.append("\n     \t\tf.oz_pass.focus();");
		buffer.append("\n     \t\treturn false;");
		buffer.append("\n     \t}");
		buffer.append("\n     }");
		buffer.append("\n ");
		buffer.append("\n   </Script>");
		buffer.append("\n </HEAD>");
		buffer.append("\n <BODY bgcolor=#F6F6F6 onLoad='document.OZLogin.oz_id.focus();'>");
		buffer.append("\n <FORM name='OZLogin' method='POST' method=post onsubmit='return logCheck(this)'>");
		buffer.append("\n <input type='hidden' name='ozadminlogin' value='true'");
		buffer.append("\n <table width='100%' style='height:100%;'>");
		buffer.append("\n     <td align='center' valign='middle' style='height: 100%;'>");
		buffer.append(
				"\n       <table style='width:25%;' border='0' cellpadding='0' cellspacing='0' align='center' class='table'>");
		buffer.append("\n         <tr>");
		buffer.append("\n           <td bgcolor='white' align='center'>");
		buffer.append("\n             <table cellpadding='6'>");
		buffer.append("\n               <tr>");
		buffer.append("\n                 <td colspan='2'><b>OZServer Login...</td>");
		buffer.append("\n               </tr>");
		buffer.append("\n               <TR>");
		buffer.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Username:</TD>");
		buffer.append(
				"\n                 <TD align='left' valign='middle'><input class='textinput' type='text' name='oz_id' id='oz_id' style='width:150px;'/></TD>");
		buffer.append("\n               </TR>");
		buffer.append("\n               <TR>");
		buffer.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Password:</TD>");
		buffer.append(
				"\n                 <TD align='left' valign='middle'><input class='textinput' type='password' name='oz_pass' id='oz_pass' style='width:150px;'/></TD>");
		buffer.append("\n               </TR>");
		buffer.append("\n               <TR>");
		buffer.append("\n                 <TD>&nbsp;</TD>");
		buffer.append(
				"\n                 <TD align='right' nowrap='nowrap'><input type='submit' value='LogIn' title='LogIn'/></TD>");
		buffer.append("\n               </TR>");
		buffer.append("\n             </table>");
		buffer.append("\n           </td>");
		buffer.append("\n         </tr>");
		buffer.append("\n       </table>");
		buffer.append("\n     </td>");
		buffer.append("\n   </tr>");
		buffer.append("\n </table>");
		buffer.append("\n </FORM>");
		buffer.append("\n </BODY>");
		buffer.append("\n </html>");
		return buffer;
	}

	/**
	 * Handles the two form posts: createaccount=true creates a repository user, and
	 * ozadminlogin=true checks an admin login. Returns true when a page was written; any other
	 * request returns false and doPost continues.
	 */
	private boolean handleAdminLogin(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		PrintWriter out = null;
		String ozadminlogin = req.getParameter("ozadminlogin");
		String createaccount = req.getParameter("createaccount");

		// The new account is created with oz_pass1 only; the matching oz_pass2 check happens in
		// the page script. On a repository error the creation page is shown again with the error
		// message in an alert.
		if (createaccount != null && "true".equals(createaccount)) {
			String id = req.getParameter("oz_id");
			String pwd1 = req.getParameter("oz_pass1");
			try {
				ResourceManager.getInstance().getRepositoryAdapter().getOZRepository().createUser(id,
						pwd1);
			} catch (OZRepositoryException e) {
				res.setContentType("text/html");
				out = res.getWriter();
				serveCreateAccountPage(req, res, e.getMessage());
				out.flush();
				return true;
			}
			serveServerInfo(true, req, res);
			return true;
		} else if (ozadminlogin != null && "true".equals(ozadminlogin)) {
			// A missing user name, a failed check or any exception during the check all lead to
			// the failed-login page.
			String id = req.getParameter("oz_id");
			String pwd = req.getParameter("oz_pass");
			boolean loginok = false;

			if (id != null) {
				try {
					// The environment describes this admin login to the repository login check;
					// the numbers are fixed values passed through unchanged.
					Environment env = new Environment();
					env.setViewerType(65280);
					env.setUser(id);
					env.setPasswd(pwd);
					env.setCPYourVersion(20180814);
					env.setSessionID(-1905);
					OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory.getInstance();
					OZLoginInfoImpl loginInfo = new OZLoginInfoImpl(env);
					Object loginData = adapterManager.getOZRepository().checkRepositoryLogin(env.getUser(),
							env.getPasswd(), loginInfo, req, this);
					// The user must be an admin before the password is checked at all.
					boolean adminOk = ResourceManager.getInstance().getRepositoryAdapter().getOZRepositoryUser().isCheckAdmin(loginData, id);
					boolean pwdOk = false;
					if (adminOk) {
						// When external login is enabled, success means the external check
						// returned no error message; otherwise the password is checked against the
						// repository.
						if (adapterManager.getOZRepositoryExternalLoginEx() != null
								&& adapterManager.getOZRepositoryExternalLogin().isExternalLoginEnabled()) {
							String errMsg = adapterManager.getOZRepositoryExternalLogin().externalLoginUrl(loginData, id, pwd);
							pwdOk = StringUtil2.isNullOrEmpty(errMsg);
						} else
							pwdOk = ResourceManager.getInstance().getRepositoryAdapter().getOZRepositoryUser().checkUserPwd(
									loginData, id, pwd);
					}
					loginok = adminOk && pwdOk;
				} catch (Throwable e) {
					res.setContentType("text/html");
					out = res.getWriter();
					out.println(loginPageHtml().toString());
					out.flush();
					return true;
				}
				if (!loginok) {
					res.setContentType("text/html");
					out = res.getWriter();
					out.println(loginPageHtml().toString());
					out.flush();
					return true;
				}
			} else {
				res.setContentType("text/html");
				out = res.getWriter();
				out.println(loginPageHtml().toString());
				out.flush();
				return true;
			}
			// A successful login, like a created account, shows the information page as an already
			// logged-in user.
			serveServerInfo(true, req, res);
			return true;
		}

		return false;
	}

	/**
	 * Chooses what a browser sees for the servlet URL. With no path info, the OZ service must be
	 * enabled; a visitor not yet logged in (with secure level other than 3) gets the
	 * account-creation page when the repository needs its first account, otherwise the login page.
	 * Logged-in users, and everyone at level 3, get the diagnostic page.
	 */
	private void serveServerInfo(boolean isAlreadyLogin, HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
		String paramValue = "";
		logger.debug("doGet Server Info Start.");
		String[] vals = this.resolveRequestParts(req);
		if ("list".equals(vals[1])) {
			try {
				ResourceManager.getInstance().getWebServiceManager();
				if (!WebServiceManager.isOzserverEnabled()) {
					throw new ServletException("Not supported OZService.");
				}

				// Level 3 skips the login; writeDiagnosticPage then writes only the level comment.
				if (!isAlreadyLogin && SecurityPolicy.getInstance().getBrowserSecureLevel() != 3) {
					boolean doCreateAccount = true;
					try {
						doCreateAccount = ResourceManager.getInstance().getRepositoryAdapter().getOZRepository()
								.getAccountInitialize();
					} catch (OZRepositoryException e) {
						// If the repository cannot answer, the login page is shown rather than
						// account creation.
						doCreateAccount = false;
					}
					if (doCreateAccount) {
						serveCreateAccountPage(req, res, null);
					} else {
						serveLoginPage(req, res);
					}
				} else {
					writeDiagnosticPage(req, res, SecurityPolicy.getInstance(), vals);
				}
			} catch (OZCPException e) {
				throw new ServletException(e);
			}
		} else {
			try {
				// With web services off, path requests are treated like the list page and need the
				// OZ service.
				if (vals[0].equals("false")) {
					ResourceManager.getInstance().getWebServiceManager();
					if (!WebServiceManager.isOzserverEnabled()) {
						logger.error("Not supported OZservice.");
						throw new ServletException("Not supported OZservice.");
					}
					if (isAlreadyLogin || SecurityPolicy.getInstance().getBrowserSecureLevel() == 3) {
						writeDiagnosticPage(req, res, SecurityPolicy.getInstance(), vals);
					} else {
						serveLoginPage(req, res);
					}
				} else {
					// The WSDL of the ODIService is served without login; every other path needs
					// login unless the level is 3.
					if (!vals[2].equalsIgnoreCase("/ODIService?wsdl")) {
						if (!(isAlreadyLogin) && (SecurityPolicy.getInstance().getBrowserSecureLevel() != 3)) {
							serveLoginPage(req, res);
						} else {
							writeDiagnosticPage(req, res, SecurityPolicy.getInstance(), vals);
						}
					} else {
						paramValue = OZWS_Abstract.getWSDL(getWebappBase(req));
						PrintWriter writer = res.getWriter();
						res.setContentType("text/xml; charset=utf-8");
						writer.print(paramValue);
					}
				}
			} catch (OZCPException e) {
				throw new ServletException(e);
			}
		}
	}

	/**
	 * Describes the request for the routers. Slot 0 says whether web services are usable
	 * ("true"/"false"), slot 1 is "list" or "pathInfo", slot 2 is the path info plus "?wsdl" when
	 * asked for, and slot 3 names the enabled service set. Slots not set stay "".
	 */
	private String[] resolveRequestParts(final HttpServletRequest request) {
		String[] vals = new String[4];
		// 0 -> service (true/false)
		// 1 -> type ("pathInfo", "list")
		// 2 -> path info (if type is pathInfo) or ""
		// 3 -> "ALL-PRODUCTS" or "APPLICATION" or "REPORT"
		Arrays.fill(vals, "");
		ResourceManager rm = ResourceManager.getInstance();
		// When neither application nor report web services are configured, web services count as
		// off without asking WebServiceManager.
		if (!ResourceManager.m_isAPPLICATION_WEBSERVICE && !ResourceManager.m_isREPORT_WEBSERVICE) {
			vals[0] = "false";
		} else {
			rm.getWebServiceManager();
			if (WebServiceManager.isWebServiceEnabled()) {
				vals[0] = "true";
			} else {
				vals[0] = "false";
			}
		}
		ServletContext context = this.getServletConfig().getServletContext();
		String pathInfo = request.getPathInfo();
		String webAppPath = context.getRealPath(request.getServletPath());
		if (webAppPath == null) {
			webAppPath = request.getServletPath();
		}

		boolean wsdl = false;
		String queryString = request.getQueryString();
		// Only a query string that is exactly "wsdl", ignoring case, counts as a WSDL request.
		if (queryString != null && queryString.equalsIgnoreCase("wsdl")) {
			wsdl = true;
		}
		boolean hasPathInfo = (pathInfo != null && !pathInfo.equals(""));

		// For example, "/ODIService" with query "wsdl" gives type "pathInfo" and slot 2
		// "/ODIService?wsdl", while a bare servlet URL gives type "list".
		if (!wsdl && !hasPathInfo) {
			vals[1] = "list";
			vals[2] = "";
			// Slot 3 reflects the two static web-service switches; with both off, slot 0 is forced
			// to "false".
			if (ResourceManager.m_isAPPLICATION_WEBSERVICE && ResourceManager.m_isREPORT_WEBSERVICE) {
				vals[3] = "ALL-PRODUCTS";
			} else if (ResourceManager.m_isAPPLICATION_WEBSERVICE && !ResourceManager.m_isREPORT_WEBSERVICE) {
				vals[3] = "APPLICATION";
			} else if (!ResourceManager.m_isAPPLICATION_WEBSERVICE && ResourceManager.m_isREPORT_WEBSERVICE) {
				vals[3] = "REPORT";
			} else {
				vals[0] = "false";
			}
		} else {
			vals[1] = "pathInfo";
			vals[2] = pathInfo;
			if (wsdl) {
				vals[2] += "?wsdl";
			}
			if (ResourceManager.m_isAPPLICATION_WEBSERVICE && ResourceManager.m_isREPORT_WEBSERVICE) {
				vals[3] = "ALL-PRODUCTS";
			} else if (ResourceManager.m_isAPPLICATION_WEBSERVICE && !ResourceManager.m_isREPORT_WEBSERVICE) {
				vals[3] = "APPLICATION";
			} else if (!ResourceManager.m_isAPPLICATION_WEBSERVICE && ResourceManager.m_isREPORT_WEBSERVICE) {
				vals[3] = "REPORT";
			} else {
				vals[0] = "false";
			}
		}
		return vals;
	}

	/**
	 * Writes the first-account form. Script checks ask for a user name and passwords of at least 4
	 * characters, a password different from the name and two matching password entries; the form
	 * posts back with createaccount=true.
	 */
	private final void serveCreateAccountPage(HttpServletRequest request, HttpServletResponse response, String errMsg)
			throws ServletException, IOException 
	{

		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
		logger.debug("Login OZ Server...");

		StringBuffer sb = new StringBuffer();

		sb.append("\n <html>");
		sb.append("\n  <HEAD>");
		sb.append("\n   <STYLE TYPE='text/css'>");
		sb.append("\n     BODY {height: 100%;font:Helvetica, sans-serif, Tahoma, Arial;}");
		sb.append("\n     .table{background-repeat: repeat-x; border: 1px solid #19355E;}");
		sb.append("\n     .textinput{background-color: #E7EFFC; border: 1px solid #19355E;}");
		sb.append("\n   </STYLE>");
		sb.append("\n   <TITLE>OZ Server Infomation</TITLE>");
		sb.append("\n   <Script>");
		if (errMsg != null) {
			// The repository error text is put into the alert as it is.
			sb.append("\n   alert('" + errMsg + "');");
		}

		sb.append("\n     function logCheck(f)");
		sb.append("\n     {");
		sb.append("\n     \tif (f.oz_id.value == '')");
		sb.append("\n     \t{");
		sb.append("\n     \t\talert('Please enter your username.      ');");
		sb.append("\n     \t\tf.oz_id.focus();");
		sb.append("\n     \t\treturn false;");
		sb.append("\n     \t}");
		sb.append("\n     \tif (f.oz_id.value == '' || f.oz_id.value.length<4)");
		sb.append("\n     \t{");
		sb.append("\n     \t\talert('username must be at least 4 characters long.      ');");
		sb.append("\n     \t\tf.oz_id.focus();");
		sb.append("\n     \t\treturn false;");
		sb.append("\n     \t}");
		sb.append("\n     \tif (f.oz_pass1.value == '' || f.oz_pass1.value.length<4)");
		sb.append("\n     \t{");
		sb.append("\n     \t\talert('Password must be at least 4 characters long.      ');");
		sb.append("\n     \t\tf.oz_pass1.focus();");
		sb.append("\n     \t\treturn false;");
		sb.append("\n     \t}");
		sb.append("\n     \tif (f.oz_id.value == f.oz_pass1.value )");
		sb.append("\n     \t{");
		sb.append("\n     \t\talert('Please do NOT make a username and password the same.      ');");
		sb.append("\n     \t\tf.oz_pass1.focus();");
		sb.append("\n     \t\treturn false;");
		sb.append("\n     \t}");
		sb.append("\n     \tif (f.oz_pass2.value == '' || f.oz_pass2.value.length<4)");
		sb.append("\n     \t{");
		sb.append("\n     \t\talert('Password must be at least 4 characters long.      ');");
		sb.append("\n     \t\tf.oz_pass2.focus();");
		sb.append("\n     \t\treturn false;");
		sb.append("\n     \t}");
		sb.append("\n     \tif (f.oz_pass1.value != f.oz_pass2.value)");
		sb.append("\n     \t{");
		sb.append("\n     \t\talert('These passwords don\\'t match. Try again.      ');");
		sb.append("\n     \t\tf.oz_pass2.focus();");
		sb.append("\n     \t\treturn false;");
		sb.append("\n     \t}");
		sb.append("\n     }");
		sb.append("\n ");
		sb.append("\n   </Script>");
		sb.append("\n </HEAD>");
		sb.append("\n <BODY bgcolor=#F6F6F6 onLoad='document.OZLogin.oz_id.focus();'>");
		sb.append("\n <FORM name='OZLogin' method='POST' method=post onsubmit='return logCheck(this)'>");
		sb.append("\n <input type='hidden' name='createaccount' value='true'");
		sb.append("\n <table width='100%' style='height:100%;'>");
		sb.append("\n   <TR>");
		sb.append("\n     <td align='center' valign='middle' style='height: 100%;'>");
		sb.append(
				"\n       <table style='width:30%;' border='0' cellpadding='0' cellspacing='0' align='center' class='table'>");
		sb.append("\n         <tr>");
		sb.append("\n           <td bgcolor='white' align='center'>");
		sb.append("\n             <table cellpadding='6'>");
		sb.append("\n               <tr>");
		sb.append("\n                 <td colspan='2'><b>Input OZServer Administrator Account...</td>");
		sb.append("\n               </tr>");
		sb.append("\n               <TR>");
		sb.append("\n                <TD align='right' valign='middle' nowrap='nowrap'><b>Username:</TD>");
		sb.append(
				"\n                 <TD align='left' valign='middle'><input class='textinput' type='text' name='oz_id' id='oz_id' style='width:150px;'/></TD>");
		sb.append("\n               </TR>");
		sb.append("\n               <TR>");
		sb.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Password:</TD>");
		sb.append(
				"\n                 <TD align='left' valign='middle'><input class='textinput' type='password' name='oz_pass1' id='oz_pass1' style='width:150px;'/></TD>");
		sb.append("\n               </TR>");
		sb.append("\n               <TR>");
		sb.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Confirm Password:</TD>");
		sb.append(
				"\n                 <TD align='left' valign='middle'><input class='textinput' type='password' name='oz_pass2' id='oz_pass2' style='width:150px;'/></TD>");
		sb.append("\n               </TR>");
		sb.append("\n               <TR>");
		sb.append("\n                 <TD>&nbsp;</TD>");
		sb.append(
				"\n                 <TD align='right' nowrap='nowrap'><input type='submit' value='create account' title='create account'/></TD>");
		sb.append("\n               </TR>");
		sb.append("\n             </table>");
		sb.append("\n           </td>");
		sb.append("\n         </tr>");
		sb.append("\n       </table>");
		sb.append("\n     </td>");
		sb.append("\n   </tr>");
		sb.append("\n </table>");
		sb.append("\n </FORM>");
		sb.append("\n </BODY>");
		sb.append("\n </html>");

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println(sb.toString());
		out.flush();

	}

	/**
	 * The plain admin login form, without an error alert; it posts oz_id and oz_pass with
	 * ozadminlogin=true to handleAdminLogin.
	 */
	private final void serveLoginPage(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException 
	{

		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
		logger.debug("Login OZ Server...");

		StringBuffer sb = new StringBuffer();

		sb.append("\n <html>");
		sb.append("\n  <HEAD>");
		sb.append("\n   <STYLE TYPE='text/css'>");
		sb.append("\n     BODY {height: 100%;font:Helvetica, sans-serif, Tahoma, Arial;}");
		sb.append("\n     .table{background-repeat: repeat-x; border: 1px solid #19355E;}");
		sb.append("\n     .textinput{background-color: #E7EFFC; border: 1px solid #19355E;}");
		sb.append("\n   </STYLE>");
		sb.append("\n   <TITLE>OZ Server Infomation</TITLE>");
		sb.append("\n   <Script>");
		sb.append("\n     function logCheck(f)");
		sb.append("\n     {");
		sb.append("\n     \tif (f.oz_id.value == '')");
		sb.append("\n     \t{");
		sb.append("\n     \t\talert('Please enter your admin name.      ');");
		sb.append("\n     \t\tf.oz_id.focus();");
		sb.append("\n     \t\treturn false;");
		sb.append("\n     \t}");
		sb.append("\n     \tif (f.oz_pass.value == '')");
		sb.append("\n     \t{");
		sb.append("\n     \t\talert('Please enter your admin password.      ');");
		sb.append("\n     \t\tf.oz_pass.focus();");
		sb.append("\n     \t\treturn false;");
		sb.append("\n     \t}");
		sb.append("\n     }");
		sb.append("\n ");
		sb.append("\n   </Script>");
		sb.append("\n </HEAD>");
		sb.append("\n <BODY bgcolor=#F6F6F6 onLoad='document.OZLogin.oz_id.focus();'>");
		sb.append("\n <FORM name='OZLogin' method='POST' method=post onsubmit='return logCheck(this)'>");
		sb.append("\n <input type='hidden' name='ozadminlogin' value='true'");
		sb.append("\n <table width='100%' style='height:100%;'>");
		sb.append("\n   <tr>");
		sb.append("\n     <td align='center' valign='middle' style='height: 100%;'>");
		sb.append(
				"\n       <table style='width:25%;' border='0' cellpadding='0' cellspacing='0' align='center' class='table'>");
		sb.append("\n         <tr>");
		sb.append("\n           <td bgcolor='white' align='center'>");
		sb.append("\n             <table cellpadding='6'>");
		sb.append("\n               <tr>");
		sb.append("\n                 <td colspan='2'><b>OZServer Login...</td>");
		sb.append("\n               </tr>");
		sb.append("\n               <TR>");
		sb.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Username:</TD>");
		sb.append(
				"\n                 <TD align='left' valign='middle'><input class='textinput' type='text' name='oz_id' id='oz_id' style='width:150px;'/></TD>");
		sb.append("\n               </TR>");
		sb.append("\n               <TR>");
		sb.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Password:</TD>");
		sb.append(
				"\n                 <TD align='left' valign='middle'><input class='textinput' type='password' name='oz_pass' id='oz_pass' style='width:150px;'/></TD>");
		sb.append("\n               </TR>");
		sb.append("\n               <TR>");
		sb.append("\n                 <TD>&nbsp;</TD>");
		sb.append(
				"\n                 <TD align='right' nowrap='nowrap'><input type='submit' value='LogIn' title='LogIn'/></TD>");
		sb.append("\n               </TR>");
		sb.append("\n             </table>");
		sb.append("\n           </td>");
		sb.append("\n         </tr>");
		sb.append("\n       </table>");
		sb.append("\n     </td>");
		sb.append("\n   </tr>");
		sb.append("\n </table>");
		sb.append("\n </FORM>");
		sb.append("\n </BODY>");
		sb.append("\n </html>");

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println(sb.toString());
		out.flush();

	}

	/**
	 * The amount of detail depends on the browser secure level: 1 shows version, system, TLS, IP
	 * and license details; 2 shows only the banner; 3 stops after an HTML comment naming the
	 * level. Every other level gets the banner-free security summary, and the web service list
	 * when slot 0 is "true".
	 */
	private final void writeDiagnosticPage(HttpServletRequest req, HttpServletResponse res, SecurityPolicy securityPolicy, String[] vals) throws ServletException, IOException {
		int browserSecureLevel = SecurityPolicy.getBrowserSecureLevel();
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
		logger.debug("The OZ Simplet Test handler was Start.");
		ServletConfig config = this.getServletConfig();
		ServletContext context = config != null ? config.getServletContext() : null;
		PrintWriter out = res.getWriter();
		res.setContentType("text/html");
		out.println("<!--");
		// Any level other than 1 or 2 is labeled HIGH in the comment.
		switch (browserSecureLevel) {
		case 1:
			out.println("  SECURE_LEVEL [ LOW ]");
			break;
		case 2:
			out.println("  SECURE_LEVEL [ MIDDLE ]");
			break;
		default:
			out.println("  SECURE_LEVEL [ HIGH ]");
			break;
		}
		out.println("-->");

		if (browserSecureLevel == 3) {
			return;
		}

		switch (browserSecureLevel) {
		case 1:
			out.println("<pre>  </pre>");
			out.println("<pre> *********************************************************************** </pre>");
			out.println("<pre><b>      OZ Server FrameWork Servlet " + VERSION + "</b></pre>");
			out.println("<pre>                       copyright. Sample Software Inc.</pre>");
			out.println("<pre> *********************************************************************** </pre>");
			out.println("<pre>  </pre>");
			out.println("<pre>  ---  <b> OZ Version Info </b>  --------------------------------------------- </pre>");
			out.println("<pre><b>   OZ Server FrameWork Servlet : " + VERSION + "</b></pre>");
			// The server binding build is read by reflection from a class that may not be on the
			// class path; any failure just leaves the line out.
			if (LicenseManager.useServerBind) {
				try {
					Class<?> oz_build_class = Class.forName("oz.viewer.app.BuildVersion");
					String build_info = oz_build_class.getField("BUILD_OZ_NUMBER").get(null) + ","
							+ oz_build_class.getDeclaredField("BUILD_VERSION").get(null);
					out.println("<pre><b>   OZ Server Binding           : " + build_info + "</b></pre>");
				} catch (Throwable t) {
				}
			}
			out.println("<pre>  </pre>");
			out.println("<pre>  ---  <b> System Information </b> ------------------------------------------- </pre>");
			out.println("<pre>      OS Name            : " + System.getProperty("os.name") + "</pre>");
			out.println("<pre>         Version         : " + System.getProperty("os.version") + "</pre>");
			out.println("<pre>      Java Vendor        : " + System.getProperty("java.vendor") + "</pre>");
			out.println("<pre>           Version       : " + System.getProperty("java.version") + "</pre>");
			out.println("<pre>           Class Version : " + System.getProperty("java.class.version") + "</pre>");
			out.println("<pre>      Hostname           : " + LicenseChecker.getHostName2() + "</pre>");
			try {
				int cpuCount = LicenseChecker.getCpuCount();
				if (cpuCount >= 1) out.println("<pre>      CPU Count          : " + cpuCount + "</pre>");
			} catch (Exception e) {
			}
			out.println("<pre>      Servlet Container  : " + (context == null ? "unknown" : context.getServerInfo()) + "</pre>");
			try {
				out.println("<pre>           Running Path  : " + (context == null ? "unknown" : context.getRealPath("/")) + "</pre>");
			} catch (Exception e) {
			}
			out.println("<pre>           Ciper Suite   : " + req.getAttribute("javax.net.ssl.cipher_suite") + "</pre>");
			out.println("<pre>           Certificates  : " + req.getAttribute("javax.net.ssl.peer_certificates") + "</pre>");
			out.println("<pre>           Session       : " + req.getAttribute("javax.net.ssl.session") + "</pre>");

			// Lists every local IP; a runtime failure, including an empty address list, prints a
			// fallback line instead.
			try {
				String[] ipArr = LicenseChecker.getLocalIps();
				int i = 0;
				out.println("<pre>      system.IPs   : [" + (i + 1) + "th] " + ipArr[i] + "</pre>");
				for (i = 1; i < ipArr.length; i++) {
					out.println("<pre>                       [" + (i + 1) + "th]" + ipArr[i] + "</pre>");
				}
			} catch (RuntimeException ex) {
				out.println("<pre>      system.IPs   : Can not detect IP Address of this machine");
			}
			out.println("<pre>      License expiration date : " + LicenseChecker.getLicenseStatus() + "</b></pre>");
			out.println("<pre>      REQUEST-URI : " + buildRequestUrl(req) + "</b></pre>");
			break;
		case 2:
			out.println("<pre>  </pre>");
			out.println("<pre> *********************************************************************** </pre>");
			out.println("<pre><b>      OZ Server FrameWork Servlet " + VERSION + "</b></pre>");
			out.println("<pre>                       copyright. Sample Software Inc.</pre>");
			out.println("<pre> *********************************************************************** </pre>");
			break;
		default:
			break;
		}
		// Each check is shown in green for YES and red for NO.
		String admin = (securityPolicy.isDefaultAdminPassword()) ? "<b><font color=red>NO</font></b>" : "<b><font color=green>YES</font></b>";
		String openinit = (securityPolicy.isUslEnabled()) ? "<b><font color=green>YES</font></b>" : "<b><font color=red>NO</font></b>";

		// The guest line shows whether session keys are configured, whichever way USL is set.
		String guest = "";
		if (securityPolicy.isUslEnabled()) {
			guest = (securityPolicy.hasSessionKeys()) ? "<b><font color=green>YES</font></b>" : "<b><font color=red>NO</font></b>";
		} else {
			guest = (securityPolicy.hasSessionKeys()) ? "<b><font color=green>YES</font></b>" : "<b><font color=red>NO</font></b>";
		}

		out.println("<br><br>");
		out.println("<pre>  ---  <b> OZ Server Security </b> ------------------------------------------- </pre>");
		out.println("<ul><pre>Admin account password is not default : " + admin + "</pre></ul>");
		out.println("<ul><pre>Guest account http session checked    : " + guest + "</pre></ul>");
		out.println("<ul><pre>USL used                              : " + openinit + "</pre></ul>");

			// The listed operations depend on slot 3: application or all products list three
			// ODIService operations, report only lists requestDataModule.
			if ("true".equals(vals[0]))
			{
				if ("ALL-PRODUCTS".equals(vals[3])
						||"APPLICATION".equals(vals[3])) {
					out.println("<br><br>");
					out.println("<h2>OZ WebService lists</h2>");
					String webappBase = getWebappBase(req);
					out.println("<ul>");
					StringBuffer b = new StringBuffer();
					b.append("<li>");
					b.append("OZ ODIService");
					b.append(" <a href=\"").append(webappBase + "/ODIService")
							.append("?wsdl\"><i>(wsdl)</i></a></li>");
					b.append("<ul>");
					b.append("<li>requestDataModule");
					b.append("<li>requestDAC");
					b.append("<li>requestDAC2");
					b.append("</ul>");
					out.println(b.toString());
					out.println("</ul>");
				}else if ("REPORT".equals(vals[3])){  
				out.println("<br><br>");
				out.println("<h2>OZ WebService lists</h2>");
				String webappBase = getWebappBase(req);
				out.println("<ul>");
				StringBuffer b = new StringBuffer();
				b.append("<li>");
				b.append("OZ ODIService");
				b.append(" <a href=\"").append(webappBase + "/ODIService").append("?wsdl\"><i>(wsdl)</i></a></li>");
				b.append("<ul>");
				b.append("<li>requestDataModule");
				b.append("</ul>");
				out.println(b.toString());
				out.println("</ul>");
				}
			} 
	}

	protected String getWebappBase(HttpServletRequest req) {
		StringBuffer buffer = new StringBuffer(128);
		buffer.append(req.getScheme());
		buffer.append("://");
		buffer.append(req.getServerName());
		if (req.getServerPort() != 80) {
			buffer.append(":");
			buffer.append(req.getServerPort());
		}
		buffer.append(req.getContextPath());
		buffer.append(req.getServletPath());
		return buffer.toString();
	}

	// -----------------------------------------------------------------------------------
	// Framework
	// -----------------------------------------------------------------------------------
	/**
	 * print main, operation system's properties on starting ozServlet.
	 */

	private static void logServerInfo() {
		// Writes the system details at debug level and the version and license details at info
		// level once the framework is loaded.
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
		logger.debug("OS Name            : " + System.getProperty("os.name"));
		logger.debug("OS Version         : " + System.getProperty("os.version"));
		logger.debug("Java Vendor        : " + System.getProperty("java.vendor"));
		logger.debug("Java Version       : " + System.getProperty("java.version"));

		logger.debug("Hostname           : " + LicenseChecker.getHostName2());

		try {
			int cpuCount = LicenseChecker.getCpuCount();
			if (cpuCount >= 1) logger.debug("CPU Count          : " + cpuCount);
		} catch (Exception e) {
		}

		logger.info("  ------------------------------------------------  ");
		logger.info("  OZ Version Info.");
		logger.info("   OZ Server                : " + VERSION);
		logger.info("  ------------------------------------------------  ");
		logger.info("   OZ Common Protocol");
		logger.info("      Protocol              : 2007");

		logger.info("   OZ DataModule");
		logger.info("      Streaming Protocol    : " + VersionInfo.STREAMING);
		logger.info("  ------------------------------------------------  ");
		logger.info("   License expiration date  : " + LicenseChecker.getLicenseStatus());

		logger.info("");
		logger.info("This product includes Hypersonic SQL.");
		logger.info("");
	}

	/**
	 * configuration the ozServer framework.
	 * 
	 * @param serverHome
	 *            oz server home's path.
	 * @param webAppHome
	 *            running path of the web application.
	 * @param initParams
	 *            parameters from oz servlet.
	 * @throws ServletException
	 *             fail to configure
	 */
	private static void configureFramework(String serverHome, String webAppHome, Hashtable initParams) throws ServletException {
		// The steps run in a fixed order: paths first, then the mail and log managers so a logger
		// exists, then the log snapshot, security, XML parser settings, the license and finally
		// the resource manager. A failing license check stops before the resource manager is
		// built.
		OZDataModuleImpl.fromDesigner = false;
		try {
			pathProperties = new PathProperties(serverHome, webAppHome);
			// create mail manager
			new MailManager(pathProperties.getOZMailManagerConfigFileName());
			// create log manager
			new OZLogManager(pathProperties.getLogConfigureFileName());

			// Takes the log snapshot that sendLogMail("Start") later uses.
			loadRecentLogs();

			OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

			// initialize security manager
			Security.initialize(logger, pathProperties.getHomeDir(), pathProperties.getSecurityPolicyConfigureFileName());

			// set xml parser properties
			try {
				ParserFactory.setProperties(XmlPropertiesReader.read(pathProperties.getXMLConfigureFileName()));
				logger.info("Set XML parser properties.");
			} catch (IOException ex) {
				String msg = "Fail to read xml properties file";
				logger.fatal(msg, ex);
				throw new ServletException(msg + " : " + ex);
			}

			// check license
			System.out.println("servlet init2: check license: " + pathProperties.getLicenseFileName());
			// loadLicense returns null on success and an error message otherwise; the init
			// parameters, including the ServletConfig, are passed along.
			String msg = LicenseManager.loadLicense(pathProperties.getLicenseFileName(), PRODUCT_NAME, MAJOR_VERSION, 1,
					initParams);
			if (msg != null) {
				logger.fatal(msg);
				throw new ServletException(msg);
			} else {
				System.out.println("License is OK");
			}

			// create and start resource manager
			resourceManager = new ResourceManager();
			resourceManager.initialize();
		} catch (ServerException e) {
			throw new ServletException("<OZ Servlet> Error in configure. : " + e.getAllInformation());  
		}
	}

	/**
	 * release framework.
	 */
	private static synchronized void releaseFramework() {
		// Counterpart of startFramework: with more than one instance it only decrements the count;
		// the last instance releases the resource manager, detaches the appenders of both the
		// server logger and the top logger, and clears the paths.
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
		if (instanceCount > 1) {
			instanceCount--;
			logger.info("OZServlet instance : " + instanceCount);
			return;
		}
		instanceCount = 0;
		logger.info("Stopping OZ Servlet ..... ");

		if (resourceManager != null) {
			resourceManager.release();
			resourceManager = null;
		}
		logger.info("Released all resources");
		logger.info("Fine.");

		logger.removeAllAppenders();
		// OZLog 최상위 logger
		OZLog logger2 = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());
		if (logger2 != null) {
			logger2.removeAllAppenders();
		}

		pathProperties = null;
	}

	private static synchronized void startFramework(ServletConfig config) throws ServletException 
	{
		// Counts instances before configuring, so a second instance skips configuration and shares
		// the static state set up by the first one.
		instanceCount++;

		if (instanceCount > 1) {
			System.out.println("OZServlet Instance count... " + instanceCount);
			return;
		}

		try {
			Hashtable initParams = new Hashtable();
			initParams.put("INIT_CONFIG", config);
			String serverHome = config.getInitParameter(OZSERVER_HOME);
			String webAppPath = null;
			
			try
			{
			    // The running path is optional; if it cannot be read it stays null and
			    // configuration goes on.
			    if (null != config) 
			    {
			        ServletContext context = config.getServletContext();
			        
			        if (null != context) webAppPath = context.getRealPath("/");
			    }
			} 
			catch (Throwable t) 
			{
			    System.out.println("Error getting running path; " + t.getMessage());
			}
			
			// The home directory comes from the OZSERVER_HOME init parameter and may be null.
			configureFramework(serverHome, webAppPath, initParams);

			OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

			resourceManager.loadingFramework();

			logServerInfo();

			logger.info("OZ Servlet is ready up.");
		} catch (Throwable t) {
			// On any failure the count is rolled back through releaseFramework, and the cause is
			// rethrown as a ServletException so the container does not put the servlet into
			// service.
			t.printStackTrace();
			OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
			logger.fatal(t);
			releaseFramework();
			throw new ServletException(t);
		}
	}

	// -----------------------------------------------------------------------------------
	// OZServer Interface
	// -----------------------------------------------------------------------------------

	public final InputStream getOZD(String reportName, String repositoryKey, String serverDMType,
			Hashtable reportParams, Hashtable odiParams, Hashtable odiSaveAsName, boolean isIgnoreOzpViewerMode,
			String jsonParams, String webappbase, String dataSource, HttpServletRequest request) throws Exception {
		// Builds a data stream for one report. Report parameters, per-sheet ODI parameters and
		// save-as paths are copied into the maker before getOZD2 runs; null parameter values
		// become empty strings.
		OZDMaker ozdMaker = new OZDMaker(webappbase, dataSource, resourceManager, (this), request);
		ozdMaker.setServerDMType(serverDMType);
		ozdMaker.setMemoAllowed(isIgnoreOzpViewerMode);
		ozdMaker.setPassword(jsonParams);
		if (reportParams != null) 
		{
			Enumeration items = reportParams.keys();
			String key = null;
			String value = null;
			while (items.hasMoreElements()) 
			{
				key = (String) items.nextElement();
				value = (String) reportParams.get(key);
				ozdMaker.addParameter(key, value == null ? "" : value);
			}
		}
		// odiParams maps a sheet name to its own parameter table; sheets whose table is null are
		// skipped.
		if (odiParams != null) 
		{
			Enumeration keys = odiParams.keys();
			String sheetName;
			Hashtable hash;
			while(keys.hasMoreElements())
			{
				sheetName = (String) keys.nextElement();
				hash = (Hashtable) odiParams.get(sheetName);
				if (hash!=null)
				{
					Enumeration items = hash.keys();
					String key = null;
					String value = null;
					while (items.hasMoreElements()) 
					{
						key = (String) items.nextElement();
						value = (String) hash.get(key);
						ozdMaker.addODIParameter(sheetName,key, value == null ? "" : value);
					}
				}
			}
		}
		if (odiSaveAsName!=null)
		{
			Enumeration keys = odiSaveAsName.keys();
			String key = null;
			String value = null;
			while(keys.hasMoreElements())
			{
				key = (String) keys.nextElement();
				value = (String) odiSaveAsName.get(key);
				ozdMaker.registODIPath(key, value);
			}
		}
		
		return ozdMaker.getOZD2(reportName, repositoryKey);
	}

	/**
	 * Same as the full form with no save-as names.
	 */
	public final InputStream getOZD(String reportName, String repositoryKey, String serverDMType,
			Hashtable reportParams, Hashtable odiParams, boolean isIgnoreOzpViewerMode, String jsonParams, String webappbase,
			String dataSource, HttpServletRequest request) throws Exception {
		return getOZD(reportName, repositoryKey, serverDMType, reportParams, odiParams, null, isIgnoreOzpViewerMode,
				jsonParams, webappbase, dataSource, request);
	}
	
	/**
	 * Uses the "memory" server data-module type.
	 */
	public final InputStream getOZD(String reportName, String reportKey, Hashtable reportParams, Hashtable odiParams,
			boolean isIgnoreOzpViewerMode, String jsonParams, String webappbase, String dataSource, HttpServletRequest request) throws Exception {
		return getOZD(reportName, reportKey, "memory", reportParams, odiParams, isIgnoreOzpViewerMode, jsonParams,
				webappbase, dataSource, request);
	}

	/**
	 * Builds one stream for several reports. All arrays are indexed in parallel with reportNames,
	 * so every non-null array must have at least as many entries; report names and keys must both
	 * be present and of equal length.
	 */
	public final InputStream getOZD(String[] reportNames, String[] reportKeys, String serverDMType,
			Hashtable[] reportParams, Hashtable[] odiParams, Hashtable[] odiSaveAsName, boolean isIgnoreOzpViewerMode,
			String jsonParams, String webappbase, String dataSource, HttpServletRequest request, String[] serverURL, String[][] colIndice, Hashtable[] properties)
			throws Exception {
		OZDMaker ozdMaker = new OZDMaker(webappbase, dataSource, resourceManager, this, request);
		ozdMaker.setServerDMType(serverDMType);
		ozdMaker.setMemoAllowed(isIgnoreOzpViewerMode);
		ozdMaker.setPassword(jsonParams);
		if (reportNames == null || reportKeys == null)
			throw new ServletException("item or category is null.");
		String key, value;
		int len = reportNames.length;
		if (len != reportKeys.length)
			throw new IllegalArgumentException("item, cateogry size is not equal.");
		for (int i = 0; i < len; i++) {
			IReportInfo info = null;
			// A non-empty serverURL entry makes the report come from that server; an empty entry,
			// or a null array, uses the local form.
			if (serverURL != null && !("".equals(serverURL[i]))) {
				info = ozdMaker.addReport(reportKeys[i], reportNames[i],serverURL[i]);
			} else {
				info = ozdMaker.addReport(reportKeys[i], reportNames[i]);
			}
			if (reportParams != null) {
				Enumeration items = reportParams[i].keys();
				while (items.hasMoreElements()) {
					key = (String) items.nextElement();
					value = (String) reportParams[i].get(key);
					info.addParameter(key, value == null ? "" : value);
				}
			}
			if (odiParams != null) {
				Enumeration keys = odiParams[i].keys();
				while(keys.hasMoreElements()) {
					String sheetName = (String) keys.nextElement();
					Hashtable hash = (Hashtable) odiParams[i].get(sheetName);
					if (hash!=null) {
						Enumeration items = hash.keys();
						while (items.hasMoreElements()) {
							key = (String) items.nextElement();
							value = (String) hash.get(key);
							info.addODIParameter(sheetName,key, value == null ? "" : value);
						}
					}
				}
			}
			if (odiSaveAsName!=null) {
				Enumeration keys = odiSaveAsName[i].keys();
				while(keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					value = (String) odiSaveAsName[i].get(key);
					ozdMaker.registODIPath(key, value);
				}
			}
			// Properties are added only when that report's table is non-empty.
			if (properties!=null && properties[i].size()>0) {
				Enumeration keys = properties[i].keys();
				while(keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					value = (String) properties[i].get(key);
					info.addProperties(key, value);
				}
			}
			// A null or empty column-index entry adds nothing for that report.
			if (colIndice!=null) {
				if (colIndice[i]!=null && colIndice[i].length!=0) {
					info.addURL(colIndice[i]);
				}
			}
		}
		return ozdMaker.getOZD2();
	}

	/**
	 * Same as the full array form with no save-as names.
	 */
	public final InputStream getOZD(String[] reportNames, String[] reportKeys, String serverDMType,
			Hashtable[] reportParams, Hashtable[] odiParams, boolean isIgnoreOzpViewerMode,
			String jsonParams, String webappbase, String dataSource, HttpServletRequest request, String[] serverURL, String[][] colIndice, Hashtable[] properties)
			throws Exception {
		return getOZD(reportNames, reportKeys, serverDMType, reportParams, odiParams, null, isIgnoreOzpViewerMode,
				jsonParams, webappbase, dataSource, request, serverURL, colIndice, properties);
	}

	/**
	 * Uses the "memory" data-module type.
	 */
	public final InputStream getOZD(String[] reportNames, String[] reportKeys, Hashtable[] reportParams, Hashtable[] odiParams,
			boolean isIgnoreOzpViewerMode, String jsonParams, String webappbase, String dataSource, HttpServletRequest request, String[] serverURL, String[][] colIndice, Hashtable[] properties)
			throws Exception {
		return getOZD(reportNames, reportKeys, "memory", reportParams, odiParams, isIgnoreOzpViewerMode,
				jsonParams, webappbase, dataSource, request, serverURL, colIndice, properties);
	}

	/**
	 * Uses the "memory" type, no save-as names, no memo and an empty jsonParams value.
	 */
	public final InputStream getOZD(String[] reportNames, String[] reportKeys, Hashtable[] reportParams, Hashtable[] odiParams,
			String webappbase, String dataSource, HttpServletRequest request, String[] serverURL, String[][] colIndice, Hashtable[] properties) throws Exception {
		return getOZD(reportNames, reportKeys, "memory", reportParams, odiParams, false, "", webappbase, dataSource, request, serverURL, colIndice, properties);
	}

	/**
	 * Uses the "memory" type and no save-as names, and keeps the version parameters and framework
	 * URLs.
	 */
	public final InputStream getOZD(String[] reportNames, String[] reportKeys, Hashtable[] reportParams, Hashtable[] odiParams,
			Hashtable[] odiSaveAsName, boolean isIgnoreOzpViewerMode, String jsonParams, String webappbase, String dataSource,
			HttpServletRequest request, String[] versionParams, String[][] colIndice, Hashtable[] properties, Hashtable[] frameworkURLS) throws Exception {
		return getOZD(reportNames, reportKeys, "memory", reportParams, odiParams, null, isIgnoreOzpViewerMode,
				jsonParams, webappbase, dataSource, request, versionParams, colIndice, properties, frameworkURLS);
	}

	/**
	 * Same as the serverURL form, except that the third argument of addReport comes from
	 * versionParams and each report can also carry framework URLs.
	 */
	public final InputStream getOZD(String[] reportNames, String[] reportKeys, String serverDMType,
			Hashtable[] reportParams, Hashtable[] odiParams, Hashtable[] odiSaveAsName,  
			boolean isIgnoreOzpViewerMode, String jsonParams, String webappbase, String dataSource,
			HttpServletRequest request, String[] versionParams, String[][] colIndice, Hashtable[] properties, Hashtable[] frameworkURLS) throws Exception {
		OZDMaker ozdMaker = new OZDMaker(webappbase, dataSource, resourceManager, this, request);
		ozdMaker.setServerDMType(serverDMType);
		ozdMaker.setMemoAllowed(isIgnoreOzpViewerMode);
		ozdMaker.setPassword(jsonParams);
		if (reportNames == null || reportKeys == null)
			throw new ServletException("item or category is null.");
		String key, value;
		int len = reportNames.length;
		if (len != reportKeys.length)
			throw new IllegalArgumentException("item, cateogry size is not equal.");
		for (int i = 0; i < len; i++) {
			IReportInfo info = null;
			if (versionParams != null && !("".equals(versionParams[i]))) {
				info = ozdMaker.addReport(reportKeys[i], reportNames[i],versionParams[i]);
			} else {
				info = ozdMaker.addReport(reportKeys[i], reportNames[i]);
			}
			if (reportParams != null) {
				Enumeration items = reportParams[i].keys();
				while (items.hasMoreElements()) {
					key = (String) items.nextElement();
					value = (String) reportParams[i].get(key);
					info.addParameter(key, value == null ? "" : value);
				}
			}
			if (odiParams != null) {
				Enumeration keys = odiParams[i].keys();
				while(keys.hasMoreElements()) {
					String sheetName = (String) keys.nextElement();
					Hashtable hash = (Hashtable) odiParams[i].get(sheetName);
					if (hash!=null) {
						Enumeration items = hash.keys();
						while (items.hasMoreElements()) {
							key = (String) items.nextElement();
							value = (String) hash.get(key);
							info.addODIParameter(sheetName,key, value == null ? "" : value);
						}
					}
				}
			}
			if (odiSaveAsName!=null) {
				Enumeration keys = odiSaveAsName[i].keys();
				while(keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					value = (String) odiSaveAsName[i].get(key);
					ozdMaker.registODIPath(key, value);
				}
			}
			if (properties!=null && properties[i].size()>0) {
				Enumeration keys = properties[i].keys();
				while(keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					value = (String) properties[i].get(key);
					info.addProperties(key, value);
				}
			}
			if (colIndice!=null) {
				if (colIndice[i]!=null && colIndice[i].length!=0) {
					info.addURL(colIndice[i]);
				}
			}
			if (frameworkURLS!=null) {
				Enumeration keys = frameworkURLS[i].keys();
				while(keys.hasMoreElements()) {
					key = (String) keys.nextElement();
					Object obj = frameworkURLS[i].get(key);
					// A String[] value gives both URL parts from its first two entries; a plain
					// String is used with an empty second part.
					if (obj instanceof String[]) {
						info.addFrameworkURL(key, ((String []) obj)[0], ((String []) obj)[1]);
					} else {
						value = (String) obj;
						info.addFrameworkURL(key, value, "");
					}
				}
			}
		}
		return ozdMaker.getOZD2();
	}

	/**
	 * create ozd stream.
	 * 
	 * @param reportName
	 *            name of report.
	 * @param reportKey
	 *            key of report.
	 * @param sdmParams
	 *            an object that has parameters to invoke sdm.
	 * @param reportParams
	 *            parameters of report.
	 * @param isIgnoreOzpViewerMode
	 *            whether ignore ozp viewer mode.
	 * @return InputStream data stream of ozd.
	 * @throws Exception
	 *             an exception about ozd creating.
	 */

	public final InputStream getOZDWithSDM(String reportName, String reportKey, Hashtable sdmParams, Hashtable reportParams,
			boolean isIgnoreOzpViewerMode, String jsonParams, String webappbase, String dataSource, HttpServletRequest request)
			throws Exception {
		// Like the single-report getOZD, but the stream is made by getOZD3 with the SDM
		// parameters, and no data-module type is set.
		OZDMaker ozdMaker = new OZDMaker(webappbase, dataSource, resourceManager, this, request);
		ozdMaker.setMemoAllowed(isIgnoreOzpViewerMode);
		ozdMaker.setPassword(jsonParams);
		if (reportParams != null) 
		{
			Enumeration items = reportParams.keys();
			String key = null;
			String value = null;
			while (items.hasMoreElements()) 
			{
				key = (String) items.nextElement();
				value = (String) reportParams.get(key);
				ozdMaker.addParameter(key, value == null ? "" : value);
			}
		}
		return ozdMaker.getOZD3(reportName, reportKey, sdmParams);
	}

	/**
	 * Serves a repository item to a plain GET. Configuration must allow GET access, and, when
	 * session checking is on, a session must already exist; both refusals return 400. Monitor
	 * start and end are always logged around the exchange.
	 */
	private final void fetchRepositoryItem(HttpServlet httpServlet, HttpServletRequest req, HttpServletResponse res, String clientIP) throws IOException {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

		if (!ResourceManager.getInstance().getRepositoryAdapter().isAllowedAccessByHttpGet()) {
			logger.error("Accessing repository through HTTP GET is not allowed by configuration. ");
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Accessing repository through HTTP GET is not allowed. ");
			return;
		}

		if (ResourceManager.getInstance().getRepositoryAdapter().checkHttpSession() && null == req.getSession(false)) {
			logger.error("Access denied due to there's no session information. ");
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot find proper session. ");
			return;
		}

		OZRepositoryRequestGetItem message = new OZRepositoryRequestGetItem();
		try {
			// set client ip
			message.setClientIP(clientIP);
			if (logger.isDebugEnabled()) {
				logger.debug("Start to fetch; HTTP GET Request");
			}
			MonitorLogManager.getInstance().logStart(message);
			// The message reads its own parameters from the request, and then the special license
			// check and session creation run on it before anything is written.
			message.read(req, res);
			if (logger.isDebugEnabled()) {
				logger.debug("Reading Message is successfully completed");
			}

			// license check
			this.protocolHandler.checkSpecialLicense(req, clientIP, message);

			// session create
			this.protocolHandler.createSession(httpServlet, req, message, false);
			// message handling
			OZDataOutputStream out = new OZDataOutputStream(new BufferedOutputStream(res.getOutputStream()));
			message.fetchMessage(out, httpServlet, req, res);

			out.flush();
			message.setServiceOK();
		} catch (IOException ex) {

			// I/O errors are rethrown without being recorded as a service failure; the finally
			// block still logs the end.
			throw ex;
		} catch (Exception ex) {
			// Other failures are recorded on the message and answered with 500.
			message.setServiceFail(500, ex.getMessage(), StringUtil2.stackTraceToString(ex));
			logger.error("Exception Occured in Message Fetching.", ex);
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			return;
		} finally {
			MonitorLogManager.getInstance().logEnd(message);
			logger.info("Finished to handle message. ");
		}
	}

	/**
	 * Echoes client-supplied data back as a download: the data parameter is base64-decoded and
	 * optionally gunzipped, then sent with the content type and disposition the request names. The
	 * nosniff and sandbox headers keep the browser from treating the echoed bytes as an active
	 * page.
	 */
	private void reflectUserData(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		boolean hasSentError = false;

		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

		logger.info("Start to reflect user provided data. ");

		try {
			boolean compressed = "true".equalsIgnoreCase(req.getParameter("compress"));
			if (logger.isDebugEnabled()) {
				logger.debug("User provided data is " + (compressed ? "" : "not") + " compressed. ");
			}

			String tmpBuf = req.getParameter("data");
			if (null == tmpBuf) {
				res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Cannot resolve file to reflect. ");
				return;
			}
			// A missing data parameter gives 400; decoding is done by Base64.decode.
			byte[] buf = Base64.decode(tmpBuf);

			InputStream in = new ByteArrayInputStream(buf);

			if (compressed) {
				in = StreamUtil.gunzip(in);
			}

			tmpBuf = req.getParameter("OZ-Content-Type");
			if (StringUtil2.isNullOrEmpty(tmpBuf)) {
				tmpBuf = "application/octet-stream";
			}
			// Without OZ-Content-Type the body is sent as application/octet-stream, and without
			// OZ-Content-Disposition-Type it is sent as an attachment.
			res.setContentType(tmpBuf);
			res.setHeader("X-Content-Type-Options", "nosniff");
			res.setHeader("Content-Security-Policy", "sandbox");

			tmpBuf = req.getParameter("OZ-Content-Disposition-Type");
			if (StringUtil2.isNullOrEmpty(tmpBuf)) {
				tmpBuf = "attachment";
			}
			
			// The file name is URL-decoded; MSIE-type browsers get a URL-encoded name, and other
			// browsers get an RFC 2047 base64 encoded word from MimeUtility.
			String f = req.getParameter("filename") == null ? null : URLDecoder.decode(req.getParameter("filename"));
			if (!StringUtil2.isNullOrEmpty(f)) {
				logger.debug("file name is " + f);
				String navigatorstring = req.getHeader("user-agent");
				if (navigatorstring.indexOf("MSIE 5.5") > -1) {
					res.setHeader("Content-Disposition", "filename=" + PathUtils.encodeUrl(f, "UTF-8") + ";");
				} else {
					if (navigatorstring.indexOf("MSIE") > -1) {
						res.setHeader("Content-Disposition", tmpBuf + "; filename=" + PathUtils.encodeUrl(f, "UTF-8") + ";");
					} else {
						f = MimeUtility.encodeText(f, "utf-8", "B");
						res.setHeader("Content-Disposition", tmpBuf + "; filename=" + f + ";");
					}
				}
			} else {
				logger.debug("file name is null.");
			}

			// The content length is taken from the bytes the stream reports as available.
			res.setContentLength(in.available());

			// Set before the body is written: once output may have started the response can be
			// committed, so a later I/O failure is only logged, not answered with sendError.
			hasSentError = true;

			OutputStream out = new BufferedOutputStream(res.getOutputStream());

			StreamUtil.copyStream(in, out);

			out.flush();

			logger.info("Success to reflect user provided data. ");
		} catch (IOException ioe) {
			String errMsg = "Failed to reflect file; " + ioe.getMessage();
			logger.error(errMsg, ioe);
			if (!hasSentError) {
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errMsg);
			}
			return;
		}
	}

	/**
	 * Snapshot of recent logs taken before start and before stop; sendLogMail consumes it and sets
	 * it back to null.
	 */
	private static LogRecord recentLogs = null;

	/**
	 * Takes the snapshot only when log mail is active; errors are printed and leave the previous
	 * value.
	 */
	private static void loadRecentLogs()
    {
	    if (OZLogManager.getInstance().getMailActive())
	    {
	        try
            {
                recentLogs = OZLogManager.getInstance().getRecentLogs(-1, -1, false);
                
            }
            catch (ServerException e)
            {
                e.printStackTrace();
            }
	    }
    }
	
	/**
	 * Sends the logs newer than the snapshot by mail on a separate thread, so start-up and
	 * shutdown do not wait for the mail server. Without a snapshot, or with log mail inactive, it
	 * does nothing.
	 */
	private static void sendLogMail(String mailToSend)
	{
        if (OZLogManager.getInstance().getMailActive())
        {
            try
            {
                if (recentLogs != null)
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    
                    long time = recentLogs.getTimestamp();
                    int count = recentLogs.getCount();
                    
                    // The snapshot's timestamp and count are passed back to getRecentLogs to fetch
                    // the logs again; the subject is the current time followed by "OZ Server" and
                    // the event name.
                    recentLogs = OZLogManager.getInstance().getRecentLogs(time, count, false);
                    
                    Thread t = new Thread(new MailSendTask(recentLogs.getData(), sdf.format(new Date(System.currentTimeMillis())) + " : OZ Server " + mailToSend, "", "Start".equalsIgnoreCase(mailToSend)));
                    t.start();
                    // Cleared after sending, so each snapshot is mailed at most once.
                    recentLogs = null;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
	}

    /** Mapping table from 6-bit nibbles to Base64 characters. */
    private static byte[] base64Alphabet = new byte[64];

    /** Mapping table from Base64 characters to 6-bit nibbles. */
    private static byte[] base64Reverse = new byte[128];

    /**
     * Fills the standard Base64 alphabet: indexes 0-25 are A-Z, 26-51 are a-z, 52-61 are 0-9, then
     * '+' and '/'.
     */
    static
    {
        for (int i = 0; i < 26; i++)
        {
            base64Alphabet[i] = (byte) ('A' + i);
        }
        for (int i = 26, j = 0; i < 52; i++, j++)
        {
            base64Alphabet[i] = (byte) ('a' + j);
        }
        for (int i = 52, j = 0; i < 62; i++, j++)
        {
            base64Alphabet[i] = (byte) ('0' + j);
        }
        base64Alphabet[62] = '+';
        base64Alphabet[63] = '/';
        for (int i = 0; i < base64Alphabet.length; i++)
        {
            // The reverse table maps each alphabet character back to its 6-bit value.
            base64Reverse[base64Alphabet[i]] = (byte) i;
        }
    }

    /**
     * Translates the specified byte array into Base64 string.
     * 
     * @param buf
     * @return the translated Base64 string
     */
    public static String base64Encode(byte[] buf)
    {
        // Encodes each 3 input bytes into 4 characters and pads the output with "=". For example,
        // "Man" gives "TWFu" and "M" gives "TQ=="; null or empty input throws instead of returning
        // "".
        if (buf == null || buf.length == 0)
        {
            throw new IllegalArgumentException("Can not encode NULL or empty byte array.");
        }
        int size = buf.length;
        // Rounded up to whole 4-character groups: 4 bytes give ((4+2)/3)*4 = 8 characters.
        byte[] ar = new byte[((size + 2) / 3) * 4];
        int pos = 0;
        int i = 0;
        // The & 0xFF and & 0x3F masks remove the sign extension of Java's signed bytes, so values
        // such as (byte)0xFF still map into 0-63.
        while (pos < size - 2)
        {
            // n_1 = b_1 >> 2
            ar[i++] = base64Alphabet[(buf[pos] >>> 2) & 0x3F];
            // n_2 = ((b1 << 4) | (b_2 >> 4)) & 0x3F
            ar[i++] = base64Alphabet[((buf[pos] << 4) | ((buf[pos + 1] & 0xFF) >>> 4)) & 0x3F];
            // n_3 = ((b_2 << 2) | (b_3 >> 6)) & 0x3F
            ar[i++] = base64Alphabet[((buf[pos + 1] << 2) | ((buf[pos + 2] & 0xFF) >>> 6)) & 0x3F];
            // n_4 = b_3 & 0x3F
            ar[i++] = base64Alphabet[buf[pos + 2] & 0x3F];
            pos += 3;
        }
        // We may have one or two extra bytes left
        if (pos < size)
        {
            // Translate extra bytes in a similar fashion
            ar[i++] = base64Alphabet[(buf[pos] >>> 2) & 0x3F];
            // Two bytes left give three characters and one "="; one byte left gives two characters
            // and "==".
            if (pos < size - 1)
            {
                ar[i++] = base64Alphabet[((buf[pos] << 4) | ((buf[pos + 1] & 0xFF) >>> 4)) & 0x3F];
                ar[i++] = base64Alphabet[(buf[pos + 1] << 2) & 0x3F];
            }
            else
            {
                ar[i++] = base64Alphabet[(buf[pos] << 4) & 0x3F];
            }
        }
        // Add output padding
        while (i < ar.length)
        {
            ar[i++] = '=';
        }
        return new String(ar);
    }

	/**
	 * Server export and viewer export both need the server-bind license; without it the request
	 * fails here.
	 */
	public void useServerBind() throws ServletException {
		if (!LicenseManager.useServerBind)
			throw new ServletException("License Fail : Not supported ‘USE-SERVERBIND’ License.");
	}

	/**
	 * Checks guest logins against the HTTP session: when session keys are configured, a guest
	 * needs a session in which at least one key is set, unless the client IP is on the allowed
	 * list. Every request with a session then copies the session timeout into the environment.
	 */
	public static void guestSessionCheck(HttpServletRequest request, Environment env, String[] checkkeys, OZLog logger) throws OZCPException {

		if (request != null) {
			if ("guest".equals(env.getUser())) {
				int len = checkkeys.length;
				if (len != 0) {
					HttpSession session = request.getSession(false);
					// Without a session, only an allowed IP lets the guest through; otherwise the
					// login fails.
					if (session == null) {
						if (!ResourceManager.getInstance().getSecurityPolicyManagerEx().isAllowedIp(request.getRemoteAddr())) {
							String errMsg = "Guest users will need the http session.";
							logger.error(errMsg + " Request ip is [" + request.getRemoteAddr() + "]");
							throw new OZCPException(10101015, errMsg);
						}
						logger.info("HTTP Session value does not exist. But [" + request.getRemoteAddr() + "] IP was allowed.") ;
					} else {
						// The loop stops at the first key with a value; only when every key is
						// null does the last step apply the IP rule.
						for (int i = 0; i < len; i++) {
							Object obj = session.getAttribute(checkkeys[i]);
							if (obj == null) {
								if (i == len-1) {
									if (!ResourceManager.getInstance().getSecurityPolicyManagerEx().isAllowedIp(request.getRemoteAddr())) {
										String errMsg = "Guest users will need the http session.";
										logger.error(errMsg + " Request ip is [" + request.getRemoteAddr() + "]");
										throw new OZCPException(10101015, errMsg);
									}
									logger.info("HTTP Session value does not exist. But [" + request.getRemoteAddr() + "] IP was allowed.") ;
								}
								continue;
							} else {
								break;
							}
						}
					}
					logger.debug("Check the guest user's session was successful.");
				}
			}
		}
		// Applies to every user, not only guests; a failure here is only logged.
		if (request != null) {
			HttpSession session = request.getSession(false);
			if (session != null) {
				try {
					env.setServerSessionTimeOut(session.getMaxInactiveInterval());
				} catch (Exception e) {
					logger.warn("Session timeout setting error.");
				}
			}
		}
	}
	
	/**
	 * Gzips the bytes when gzipChaek is set; null is returned as null, so callers can still run
	 * their own missing-file check afterwards.
	 */
	private byte[] compressIfRequested(byte[] contains, boolean gzipChaek, OZLog logger) throws IOException {
		if (gzipChaek) {
			if (contains==null) {
				return contains;
			}
			logger.debug("GZIP data compression.");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(os);
			gos.write(contains);
			gos.close();
			byte[] bs = os.toByteArray();
			os.close();
			return bs;
		} else {
			return contains;
		}
	}
	
	/**
	 * Answers the image links made for HTML exports by looking up the session attribute named by
	 * ie_image_url and sending it as image/jpg. Returns true whenever the parameter is present,
	 * even when nothing is stored, so doGet stops routing.
	 */
	public boolean doImageSessionProcess(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
	{
	    String ie_image_url = req.getParameter("ie_image_url");
	    if (ie_image_url==null || "".equals(ie_image_url)) return false;
	    
		// getSession() creates a session when none exists, in which case no image is found and the
		// response stays empty.
		Object obj = req.getSession().getAttribute(ie_image_url);
		if (obj!=null)
		{
			res.setContentType("image/jpg");
			byte[] image = (byte[])obj;
			OutputStream os = res.getOutputStream();
			os.write(image);
			os.close();
		}
		return true;
	}
}
