package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oz.Helper;
import oz.dm.VersionInfo;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.context.MonitorLogManager;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestGetItem;
import oz.framework.log.LogRecord;
import oz.framework.log.MailSendTask;
import oz.framework.log.OZLogManager;
import oz.framework.mail.MailManager;
import oz.framework.ws.WebServiceManager;
import oz.helper.LogConfigurator;
import oz.server.multipart.MultipartRequest;
import oz.system2.LicenseChecker;
import oz.util.PathUtils;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.XmlPropertiesLoader;

@SuppressWarnings("deprecation")
public class BareServlet extends HttpServlet {
	public final static String majorVersion = OZSERVERFRAMEWORKVER.getMajor();
	public final static String minorVersion = OZSERVERFRAMEWORKVER.getMinor();
	public final static String version = OZSERVERFRAMEWORKVER.getVersion();

	private static PathProperties pathProperties;
	private static ResourceManager resourceManager;
	private MessageHandler serverHandler;
	private static int instanceCount = 0;

	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		System.out.println("Loaded the OZ Server " + version);

		LogConfigurator.configure("[OZ SERVLET]");
		
		System.out.println("Get OZSERVER_HOME init parameter -> "
				+ servletConfig.getInitParameter("OZSERVER_HOME"));
		BareServlet.startServer(servletConfig);
		serverHandler = new MessageHandler(resourceManager);
		BareServlet.sendStatusMail("Start");
		synchronized (OZServer._lock) {
			OZServer._lock.notifyAll();
		}
	}

	public String getServletInfo() {
		return "OZServlet Ver. " + version;
	}

	public void destroy() {
		loadRecentLogs();
		super.destroy();
		BareServlet.releaseResources();
		BareServlet.sendStatusMail("Stop");
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		/* ******************************* */
		/* **** access request check **** */
		/* ******************************* */

		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".server");
		try {
			logger.info("client IP:[ " + req.getRemoteAddr() + "] A handler is started. Active handler count is "
					+ (resourceManager.getMonitor().getActiveCount() + 1));
			try {
				if ("OZReflect2".equalsIgnoreCase(req.getQueryString())) {
					MultipartRequest multipartHelper = new MultipartRequest();
					if (multipartHelper.isMultipart(req)) {
						logger.debug("The request was multipart data start.");
						multipartHelper.handleMultipart(req, res);
						return;
					}
					String message = "The request was rejected because multipart data was not found.";
					logger.error(message);
					throw new Exception(message);
				}
			} catch (Throwable exp) {
				String message = "Failed to Multipart data: " + exp.getLocalizedMessage();
				logger.error(message, exp);
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
			}

			if ("OZReflect".equalsIgnoreCase(req.getQueryString())) {
				this.reflectData(req, res);
				return;
			}

			String queryString = req.getQueryString() == null ? ""
					: req.getQueryString();
			if (queryString.startsWith("requestServerPrint")) {
				PrintHandler printService = new PrintHandler(req, res, false);
				printService.print(printService.buildProperties());
				return;
			}
			if (queryString.startsWith("requestServerExport")) {
				ExportHandler exportService = new ExportHandler(req, res, false);
				exportService.export(exportService.buildProperties());
				return;
			}

			this.forwardRequest(req, res);
		} catch (IOException e) {
			logger.error(Helper.msg(10160004,
					"I/O Error. Fail to read or write message via network."), e);
			throw e;
		} catch (ServletException e) {
			logger.error(Helper.msg(10160005, e.getMessage()), e);
			throw e;
		} catch (Throwable e) {
			String msg = "Occured a unknown error.";
			logger.error(Helper.msg(10160005, msg), e);
			throw new ServletException(msg + " : " + e.getMessage(), e);
		}
	}

	private void forwardRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		DataInputStream req_stream = new DataInputStream(req.getInputStream());
		DataOutputStream res_stream = new DataOutputStream(res
				.getOutputStream());
		serverHandler.handle(req_stream, res_stream, null, this, req
				.getSession(false), req, res, req.getRemoteAddr(), false,
				false, null);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		/* ******************************* */
		/* **** access request check **** */
		/* ******************************* */

		String queryString = req.getQueryString() == null ? "" : req
				.getQueryString();
		if (queryString.startsWith("requestServerPrint")) {
			this.doPost(req, res);
			return;
		}
		if (queryString.startsWith("requestServerExport")) {
			this.doPost(req, res);
			return;
		}

		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".bareserver");
		logger.debug("doGet Login.");

		boolean isItemRequest = "access_repository_item".equals(req.getParameter("type"));
		if (isItemRequest) {
			ResourceManager.getInstance().getWebServiceManager();
			if (!WebServiceManager.isOzserverEnabled()) {
				logger.error("OZ Server is not in service. ");
				res.sendError(HttpServletResponse.SC_BAD_REQUEST,
						"Not supported type of service. ");
				return;
			}

			fetchItem(this, req, res, req.getRemoteAddr());
			return;

		}
	}

	private static void logSystemInfo() {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".bareserver");

		logger.debug("OS Name            : " + System.getProperty("os.name"));
		logger.debug("OS Version         : "
				+ System.getProperty("os.version"));
		logger.debug("Java Vendor        : "
				+ System.getProperty("java.vendor"));
		logger.debug("Java Version       : "
				+ System.getProperty("java.version"));
		logger.debug("Hostname           : " + LicenseChecker.getHostName2());

		try {
			int cpuCount = LicenseChecker.getCpuCount();
			if (cpuCount >= 1)
				logger.debug("CPU Count          : " + cpuCount);
		} catch (Exception e) {
		}

		logger.info("  ------------------------------------------------  ");
		logger.info("  OZ Version Info.");
		logger.info("   OZ Server                : " + version);
		logger.info("  ------------------------------------------------  ");
		logger.info("   OZ Common Protocol");
		logger.info("      Protocol              : 2007");
		logger.info("   OZ DataModule");
		logger.info("      Streaming Protocol    : " + VersionInfo.STREAMING);
		logger.info("  ------------------------------------------------  ");
		logger.info("   License expiration date  : "
				+ LicenseChecker.getLicenseStatus());

		logger.info("");
		logger.info("This product includes Hypersonic SQL.");
		logger.info("");
	}

	private static void initializeFramework(String ozserverHome)
			throws Throwable {
		OZLog ozrmiServerlog = null;
		OZDataModuleImpl.fromDesigner = true;

		try {
			if (ozserverHome != null) {
				Properties properties = System.getProperties();
				properties.put("path.main.configuration.file", ozserverHome);
				System.setProperties(properties);
			}

			PathProperties pathProps = new PathProperties(null, null);
			new MailManager(pathProps.getOZMailManagerConfigFileName());
			new OZLogManager(pathProps.getLogConfigureFileName());
			loadRecentLogs();

			ozrmiServerlog = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".bareserver");

			try {
				ParserFactory.setProperties(XmlPropertiesLoader.load(pathProps
						.getXMLConfigureFileName()));
				ozrmiServerlog.info("Set XML parser properties.");
			} catch (IOException ioe) {
				String msg = "Fail to read xml properties file";
				ozrmiServerlog.fatal(msg, ioe);
				System.out.println(msg);
				throw ioe;
			}

			LicenseManager.useWebService = false;
			LicenseManager.useClearQuest = true;
			ResourceManager.setLicenseType(0, "ALL-PRODUCTS");
			LicenseChecker.validated = true;

			resourceManager = new ResourceManager();
			resourceManager.initialize();
			resourceManager.loadingFramework();
		} catch (ServerException msgHto) {
			if (ozrmiServerlog != null) {
				ozrmiServerlog.error(msgHto.getAllInformation());
				ozrmiServerlog.info("OZ Server will be stopped");
			} else {
				msgHto.printStackTrace();
				System.out.println("OZ Server will be stopped");
			}
			throw msgHto;
		} catch (Throwable err) {
			if (ozrmiServerlog != null) {
				ozrmiServerlog.error(err.getMessage(), err);
				ozrmiServerlog.info("OZ Server will be stopped");
			} else {
				err.printStackTrace();
				System.out.println("OZ Server will be stopped");
			}
			throw err;
		}
	}

	private static synchronized void releaseResources() {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".bareserver");
		if (instanceCount > 1) {
			instanceCount--;
			logger.info("OZServlet instance : " + instanceCount);
			return;
		} else {
			instanceCount = 0;
			logger.info("Stopping OZ Servlet ..... ");
		}

		if (resourceManager != null) {
			resourceManager.release();
			resourceManager = null;
		}

		logger.info("Released all resources");
		logger.info("Fine.");

		logger.removeAllAppenders();
		OZLog log2 = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());
		if (log2 != null) {
			log2.removeAllAppenders();
		}
		pathProperties = null;
	}

	private static synchronized void startServer(ServletConfig servletConfig)
			throws ServletException {
		instanceCount++;

		if (instanceCount > 1) {
			System.out.println("OZServlet Instance count... " + instanceCount);
			return;
		}

		try {
			Hashtable<String, Object> h1 = new Hashtable<>();
			h1.put("INIT_CONFIG", servletConfig);

			String ozhome = servletConfig.getInitParameter("OZSERVER_HOME");

			String tempPath = null;
			try {
				if (null != servletConfig) {
					ServletContext sc = servletConfig.getServletContext();
					if (null != sc)
						tempPath = sc.getRealPath("/");
				}
			} catch (Throwable e) {
				System.out.println("Error getting running path; "
						+ e.getMessage());
			}
			initializeFramework((String) null);

			OZLog ozrmiServerlog = OZLogManager
					.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".bareserver");

			resourceManager.loadingFramework();

			BareServlet.logSystemInfo();
			ozrmiServerlog.info("OZ BareServer is ready up.");
		} catch (Throwable err) {
			err.printStackTrace();
			OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".bareserver").fatal(err);
			BareServlet.releaseResources();
		}
	}

	private final void fetchItem(HttpServlet serverlet,
			HttpServletRequest req, HttpServletResponse res, String clientIp)
			throws IOException {

		OZLog ozrmiServerlog = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".bareserver");

		OZRepositoryRequestGetItem request = new OZRepositoryRequestGetItem();
		try {
			request.setClientIP(clientIp);

			if (ozrmiServerlog.isDebugEnabled()) {
				ozrmiServerlog.debug("Start to fetch; HTTP GET Request");
			}

			MonitorLogManager.getInstance().logStart(request);
			request.read(req, res);

			if (ozrmiServerlog.isDebugEnabled())
				ozrmiServerlog.debug("Reading Message is successfully completed");

			serverHandler.checkSpecialLicense(req, clientIp, request);
			serverHandler.createSession(serverlet, req, request, false);

			OZDataOutputStream outStream = new OZDataOutputStream(
					new BufferedOutputStream(res.getOutputStream()));

			request.fetchMessage(outStream, serverlet, req, res);
			outStream.flush();
			request.setServiceOK();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			request.setServiceFail(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					e.getMessage(), StringUtil2.stackTraceToString(e));
			ozrmiServerlog.error("Exception Occured in Message Fetching.", e);
			res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					e.getMessage());
		} finally {
			MonitorLogManager.getInstance().logEnd(request);
			ozrmiServerlog.info("Finished to handle message. ");
		}
	}

	private void reflectData(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		boolean resSend = false;

		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

		@SuppressWarnings({ "resource", "qa-bad-variable" })
		InputStream is = null;

		logger.info("Start to reflect user provided data. ");
		try {
			boolean compressed = "true".equalsIgnoreCase(req
					.getParameter("compress"));

			if (logger.isDebugEnabled())
				logger.debug("User provided data is "
						+ (compressed ? "" : "not") + " compressed. ");

			String data = req.getParameter("data");
			if (null == data) {
				res.sendError(HttpServletResponse.SC_BAD_REQUEST,
						"Cannot resolve file to reflect. ");
				return;
			}

			is = new ByteArrayInputStream(Base64.decode(data));
			if (compressed)
				is = StreamUtil.gunzip(is);
			String resContentType = req.getParameter("OZ-Content-Type");
			if (StringUtil2.isNullOrEmpty(resContentType))
				resContentType = "application/octet-stream";
			res.setContentType(resContentType);
			res.setHeader("X-Content-Type-Options", "nosniff");
			res.setHeader("Content-Security-Policy", "sandbox");

			String resContentDispair = req.getParameter("OZ-Content-Disposition-Type");
			if (StringUtil2.isNullOrEmpty(resContentDispair))
				resContentDispair = "attachment";

			String fileNameParam = req.getParameter("filename");
			String fileName = fileNameParam == null ? null : URLDecoder.decode(fileNameParam);
			if (!StringUtil2.isNullOrEmpty(fileName)) {
				logger.debug("file name is " + fileName);
				String agent = req.getHeader("user-agent");
				if (agent.indexOf("MSIE 5.5") > -1) {
					res.setHeader("Content-Disposition", "filename="
							+ PathUtils.encodeUrl(fileName, "UTF-8") + ";");
				} else if (agent.indexOf("MSIE") > -1) {
					res.setHeader("Content-Disposition", resContentDispair
							+ "; filename="
							+ PathUtils.encodeUrl(fileName, "UTF-8") + ";");
				} else {
					String contentDispfileName = MimeUtility.encodeText(
							fileName, "utf-8", "B");
					res.setHeader("Content-Disposition", resContentDispair
							+ "; filename=" + contentDispfileName + ";");
				}
			} else {
				logger.debug("file name is null.");
			}

			res.setContentLength(is.available());
			resSend = true;
			OutputStream os = new BufferedOutputStream(res.getOutputStream());
			StreamUtil.copyStream(is, os);
			os.flush();

			logger.info("Success to reflect user provided data. ");
		} catch (IOException ioe) {
			String msg = "Failed to reflect file; " + ioe.getMessage();
			logger.error(msg, ioe);
			if (!resSend)
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
		}

	}

	private static LogRecord recentLogs = null;

	private static void loadRecentLogs() {
		if (OZLogManager.getInstance().getMailActive()) {

			try {
				recentLogs = OZLogManager.getInstance().getRecentLogs(-1, -1,
						false);
			} catch (ServerException e) {
				e.printStackTrace();
			}
		}
	}

	private static void sendStatusMail(String type) {
		if (OZLogManager.getInstance().getMailActive()) {
			try {
				if (recentLogs != null) {
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					long prevTimstamp = recentLogs.getTimestamp();
					int prevCount = recentLogs.getCount();

					recentLogs = OZLogManager.getInstance().getRecentLogs(
							prevTimstamp, prevCount, false);
					Thread sendMailTask = new Thread(new MailSendTask(
							recentLogs.getData(), df.format(new Date(System
									.currentTimeMillis()))
									+ " : OZ Server " + type, "",
							"Start".equalsIgnoreCase(type)));
					sendMailTask.start();

					// 이미 보낸건데 필요가 없다.. 수동으로 정리
					recentLogs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private static byte[] base64Alphabet = new byte[] { 'A', 'B', 'C', 'D',
			'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
			'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd',
			'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q',
			'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', '+', '/' };

	private static byte[] base64DecodeTable;

	// Base64 디코드 테이블 초기화
	static {
		base64DecodeTable = new byte[128];
		for (int i = 0; i < base64Alphabet.length; i++) {
			base64DecodeTable[base64Alphabet[i]] = (byte) i;
		}
	}
}
