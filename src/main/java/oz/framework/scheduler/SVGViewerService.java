/*
 * Bridges HTTP calls from a browser report viewer to back-end scheduler servers over TCP, and
 * relays JSON status replies, streamed pages (SVG, PDF, JPEG, HTML) or downloadable files back to
 * the client. dispatch picks exactly one handler from the query parameter present. Each handler
 * reads the optional processor id, checks its inputs and the session, and builds an
 * OZSCHDRequestSVGViewer with a fixed type number. The three handlers that start work pick a
 * scheduler with nextScheduler; the rest split the client's token on a separator to find the
 * scheduler again with findScheduler. Failures become small JSON error bodies or a 404. The object
 * also acts as the RequestContext, holding per-instance values such as the decoded request body.
 */
package oz.framework.scheduler;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.framework.context.RequestContext;
import oz.framework.cp.ParamCipher;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.log.LogRecord;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestSVGViewer;
import oz.scheduler.cp.message.OZSCHDResponseSVGViewer;
import oz.server.ResourceManager;
import oz.util.AppenderLoader;
import oz.util.StreamUtil;
import oz.util.StringSplitter;
import oz.util.StringUtil2;
import oz.util.UrlEncoder;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Besides dispatching, the instance keeps request-scoped values (servlet, request, start time,
 * client IP, parameter string) in plain instance fields. readRequestBody writes
 * serviceParameterString, so getServiceParameterString returns whatever body this instance read
 * most recently.
 */
public class SVGViewerService implements OZFrameworkConst, RequestContext {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".SVGViewrService");
	private static String jsonContentType = "application/json; charset=utf-8";
	/**
	 * Used for JSON response bytes, the reflective URL decode and file-name encoding; the reader
	 * in readRequestBody and the non-reflective branch of decodeUrl use the platform default
	 * charset instead.
	 */
	private static String charset = "UTF-8";
	/**
	 * Client tokens are split on this marker: part 0 is sent to the scheduler as the token and
	 * part 1 is passed to findScheduler. For example "abc@SEP@s1" gives {"abc", "s1"}.
	 */
	private static String separator = "@SEP@";
	/**
	 * Query parameter names: token is required by every handler except the three that start a job;
	 * exporttoken and printtoken are also required by the getExport and getPrint downloads.
	 */
	private static String tokenParam = "token";
	private static String exportTokenParam = "exporttoken";
	private static String printTokenParam = "printtoken";

	// parts of the error bodies written back to the client
	private String jsonErrorPrefix = "{\"token\":\"\",\"errcode\":";
	private String errMsgPrefix = ",\"errmsg\":\"";
	/**
	 * Put together for a missing token this gives {"token":"","errcode":27000006,"errmsg":"Token
	 * Value does not exist.","info":null}; errorPrefix and errorSuffix give the shorter
	 * {"errcode":...,"errmsg":"..."} form used by the streaming handlers.
	 */
	private String jsonErrorSuffix = "\",\"info\":null}";
	private String errorPrefix = "{\"errcode\":";
	private String errorSuffix = "\"}";

	/**
	 * Taken once from the ResourceManager singleton in the constructor; every handler reaches the
	 * SVG viewer manager and its scheduler list through it.
	 */
	ResourceManager resourceManager;
	/**
	 * Read by getServiceCode, which maps it to a numeric code by prefix through serviceCode.
	 */
	public String serviceName;

	public SVGViewerService(String name) {
		this.serviceName = name;
		this.resourceManager = ResourceManager.getInstance();
	}

	/**
	 * The parameters are tested in a fixed order and only the first one present is handled, so a
	 * request carrying both newFrame and getPage runs only handleNewFrame. Only presence matters,
	 * not the value. When no known parameter is present the method returns without writing
	 * anything to the response.
	 */
	public void dispatch(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

		if (request.getParameter("newFrame") != null)
			handleNewFrame(request, response);
		else

		if (request.getParameter("checkStatus") != null)
			handleCheckStatus(request, response);
		else
		if (request.getParameter("getPage") != null)
			handleGetPage(request, response);
		else if (request.getParameter("requestExport") != null)
			handleRequestExport(request, response);
		else if (request.getParameter("checkExport") != null)
			handleCheckExport(request, response);
		else if (request.getParameter("getExport") != null)
			handleGetExport(request, response);
		else if (request.getParameter("requestPrint") != null)
			handleRequestPrint(request, response);
		else if (request.getParameter("checkPrint") != null)
			handleCheckPrint(request, response);
		else if (request.getParameter("getPrint") != null)
			handleGetPrint(request, response);

		else if (request.getParameter("requestSchedulerPrint") != null)
			this.handleRequestSchedulerPrint(request, response);
		else if (request.getParameter("checkSchedulerPrint") != null)
			this.handleCheckSchedulerPrint(request, response);
		else if (request.getParameter("getSchedulerPrint") != null)
			this.handleGetSchedulerPrint(request, response);
		else if (request.getParameter("requestSchedulerExport") != null)
			this.handleRequestSchedulerExport(request, response);
		else if (request.getParameter("checkSchedulerExport") != null)
			this.handleCheckSchedulerExport(request, response);
		else if (request.getParameter("getSchedulerExport") != null)
			this.handleGetSchedulerExport(request, response);

		else if (request.getParameter("getMHTPage") != null) {
			this.handleGetMHTPage(request, response);
		}

		else if (request.getParameter("getIMAGE") != null)
			this.handleGetImage(request, response);

		else if (request.getParameter("getPDFPage") != null)
			this.handleGetPDFPage(request, response);
	}

	/**
	 * Cached URLDecoder.decode(String, String) method, shared by all instances and looked up on
	 * the first reflective decode.
	 */
	private static Method decodeMethod = null;

	/**
	 * Returns the URL-decoded form of data, for example "a%20b+c" becomes "a b c". With
	 * AppenderLoader.useReflection set it calls the two-argument decode with UTF-8; otherwise it
	 * uses the one-argument decode. On any exception the input is returned unchanged and the error
	 * is logged, so callers never get null back for a non-null input.
	 */
	public String decodeUrl(String data) {
		String newData = "";
		try {
			if (AppenderLoader.useReflection) {
				Class[] paramTypes = new Class[2];
				paramTypes[0] = String.class;
				paramTypes[1] = String.class;

				Object[] paramValues = new Object[2];
				paramValues[0] = data;
				paramValues[1] = charset;

				Class c = Class.forName("java.net.URLDecoder");

				if (decodeMethod == null) {
					decodeMethod = c.getMethod("decode", paramTypes);
				}

				// decode is static, so the first argument to invoke is ignored by reflection;
				// passing the Class object there has no effect.
				newData = (String) decodeMethod.invoke(c, paramValues);
			} else {
				newData = URLDecoder.decode(data);
			}
		} catch (Exception e) {
			newData = data;
			logger.error(e.getMessage(), e);
		}
		return newData;
	}

	/**
	 * Reads the whole request body as characters, URL-decodes it, and falls back to the q
	 * parameter when the body is empty. The result is also stored through
	 * setServiceParameterString. It returns "" when neither a body nor q is present, and every
	 * caller then reports code 27000003 for that. A read failure becomes SchedulerException2 with
	 * code 27000002.
	 */
	private String readRequestBody(final HttpServletRequest request, final String serviceName) throws SchedulerException2 {
		ServletInputStream requestStream = null;
		BufferedReader reader = null;
		StringBuffer buffer = new StringBuffer();

		try {
			requestStream = request.getInputStream();

			if (requestStream != null) {

				reader = new BufferedReader(new InputStreamReader(requestStream));
				// Reads in 128-character chunks; Reader.read blocks until at least one character
				// is available or returns -1 at the end, so the loop ends only at end of stream.
				char[] arr = new char[128];
				int countRead = -1;

				while ((countRead = reader.read(arr)) > 0) {
					buffer.append(arr, 0, countRead);
				}
			}

		} catch (IOException ioe) {
			throw new SchedulerException2(27000002, ioe.getMessage());
		} finally {

			// Closing the reader also closes the servlet input stream underneath it. An exception
			// thrown here replaces any exception already leaving the try block.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ioe) {
					throw new SchedulerException2(27000002, ioe.getMessage());
				}

		}

		String data = buffer.toString();

		// Only a non-empty body is decoded; an empty one falls through to the q parameter below.
		if (!StringUtil2.isNullOrEmpty(data)) {
			data = this.decodeUrl(data);
		}
		logger.debug(serviceName + " post : " + data);
		// fall back to the "q" query parameter when the body is empty
		if (StringUtil2.isNullOrEmpty(data)) {
			data = request.getParameter("q") != null ? this.decodeUrl(request.getParameter("q")) : "";
			logger.debug(serviceName + " get : " + data);
		}

		// Called on every path, including the empty-string case, so the context always reflects
		// the latest read.
		this.setServiceParameterString(data);

		return data;

	}

	/**
	 * Returns null when channel construction throws anything, because the Throwable is discarded;
	 * callers use the result directly.
	 */
	private SCHDTCPChannel createChannel(SchedulerInfo info) {
		SCHDTCPChannel channel = null;
		try {
			channel = new SCHDTCPChannel(info);
		} catch (Throwable e) {
		}
		return channel;
	}

	/**
	 * Turns the JSON reply into UTF-8 bytes and passes them through gzipIfAccepted, so the length
	 * callers set afterwards is the length of the bytes actually written, compressed or not.
	 */
	private byte[] encodeBody(final HttpServletRequest request, final HttpServletResponse response, final String jsonResponse)
			throws IOException {
		return gzipIfAccepted(request, response, jsonResponse.getBytes(charset));
	}

	/**
	 * Sets Content-Encoding: gzip whenever the Accept-Encoding header contains "gzip" as a
	 * substring, for example "gzip, deflate". The data is compressed only when it is also
	 * non-null. It must run before anything is written to the output stream, because headers
	 * cannot change once the response is committed.
	 */
	private byte[] gzipIfAccepted(HttpServletRequest request, HttpServletResponse response, byte[] data) throws IOException {
		String acceptEncoding = request.getHeader("Accept-Encoding");
		boolean acceptGzip = false;

		if (acceptEncoding != null && acceptEncoding.indexOf("gzip") > -1) {
			response.setHeader("Content-Encoding", "gzip");
			acceptGzip = true;
		}

		if (data != null && acceptGzip) {

			logger.debug("GZIP data compression.");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Closing the GZIP stream writes the trailer; taking the bytes before close would give
			// an incomplete gzip member.
			GZIPOutputStream gzipos = new GZIPOutputStream(baos);
			gzipos.write(data);
			gzipos.close();

			data = baos.toByteArray();
			baos.close();
		}

		return data;
	}

	/**
	 * Returns "MSIE 5.5", "MSIE" or "". Any user agent containing "Trident" also counts as MSIE,
	 * which covers Internet Explorer 11, for example "Mozilla/5.0 (Windows NT 6.1; Trident/7.0;
	 * rv:11.0)". The 5.5 test comes first because "MSIE 5.5" also contains "MSIE".
	 */
	private String detectBrowser(String ua) {
		String browser = "";
		if (ua.indexOf("MSIE 5.5") > -1) {
			browser = "MSIE 5.5";
		} else if (ua.indexOf("MSIE") > -1 || ua.indexOf("Trident") > -1) {
			browser = "MSIE";
		}
		return browser;
	}

	/**
	 * Maps a file extension to a content type, ignoring case: "Pdf" gives application/pdf and
	 * "MHT" gives text/html. An extension not in the chain, such as "docx", gives "", which
	 * callers then pass to setContentType unchanged.
	 */
	private String mimeTypeOf(String extention) {
		String types[] = { "HTML", "PDF", "DOC", "PPT", "XLS", "HWP", "TIF", "CSV", "TXT", "JPG", "GIF", "PNG", "SVG", "xlsx",
				"zip" };
		String mime = "";
		if (extention.equalsIgnoreCase(types[0])) {
			mime = "text/html";
		} else if (extention.equalsIgnoreCase("MHT")) {
			mime = "text/html";
		} else if (extention.equalsIgnoreCase(types[1])) {
			mime = "application/pdf";
		} else if (extention.equalsIgnoreCase(types[2])) {
			mime = "application/doc";
		} else if (extention.equalsIgnoreCase(types[3])) {
			mime = "application/ppt";
		} else if (extention.equalsIgnoreCase(types[4])) {
			mime = "application/excel";
		} else if (extention.equalsIgnoreCase(types[5])) {
			mime = "application/hwp";
		} else if (extention.equalsIgnoreCase(types[6])) {
			mime = "image/tiff";
		} else if (extention.equalsIgnoreCase(types[7])) {
			mime = "text/plain";
		} else if (extention.equalsIgnoreCase(types[8])) {
			mime = "text/plain";
		} else if (extention.equalsIgnoreCase(types[9])) {
			mime = "image/jpeg";
		} else if (extention.equalsIgnoreCase(types[10])) {
			mime = "image/gif";
		} else if (extention.equalsIgnoreCase(types[11])) {
			mime = "image/png";
		} else if (extention.equalsIgnoreCase(types[12])) {
			mime = "image/svg+xml";
		} else if (extention.equalsIgnoreCase(types[13])) {
			mime = "application/xlsx";
		} else if (extention.equalsIgnoreCase(types[14])) {
			mime = "application/zip";
		}
		return mime;
	}

	/**
	 * Writes text as UTF-8 to the response stream and closes it. No content type or length is set,
	 * and any exception, such as a stream already closed, is ignored. The handlers use it to send
	 * error bodies after a failure.
	 */
	private void writeText(final HttpServletResponse response, final String text) {
		try {
			byte[] body = text.getBytes(charset);
			System.out.println(new String(body, "utf-8"));
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Does nothing when the security policy lists no session keys. Otherwise it needs an existing
	 * session (it never creates one) in which at least one listed key has a non-null attribute.
	 * With keys ["A","B"], A unset and B set, the check passes at i = 1. With both unset it throws
	 * at i = 1 with the message naming B. It throws code 27000007 in both failure cases.
	 */
	private void checkSession(HttpServletRequest request) throws SchedulerException2 {

		int sessionCheckCount = 0;
		String[] attrNames = ResourceManager.getInstance().getSecurityPolicyManagerEx().getSessionKeys();

		if (attrNames.length == 0)
			logger.debug("Session does not check.");
		else {
			HttpSession session = request.getSession(false);
			String message = "";
			if (session == null) {
				message = "session is null.";
				logger.error(message);
				throw new SchedulerException2(27000007, message);
			} else {
				// passes as soon as one of the keys has a value in the session
				for (int i = 0; i < attrNames.length; i++) {
					if (session.getAttribute(attrNames[i]) == null) {
						if (i == attrNames.length - 1) {
							message = "Session key [" + attrNames[i] + "] is null.";
							logger.error(message);
							throw new SchedulerException2(27000007, message);
						}
						continue;
					}
					break;
				}

				logger.debug("session check is successed.");
			}
		}

	}

	/**
	 * Turns a missing parameter into "", so the processor id passed to logPrefix and
	 * setProcessorID is never null.
	 */
	private String getParamOrEmpty(HttpServletRequest request, String key) {
		String value = request.getParameter(key);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Formats the processor id for log lines: "p1" gives "[p1] " and an empty or null id gives "".
	 */
	public String logPrefix(String processorID) {
		String result = "";
		if (!StringUtil2.isNullOrEmpty(processorID)) {
			result = "[" + processorID + "] ";
		}

		return result;
	}

	private static String processorIdParam = "processorid";

	/**
	 * Starts a viewer job: the body must hold JSON, the session must pass checkSession, and a
	 * scheduler is taken from nextScheduler rather than from a token. It sends type 110 with that
	 * scheduler's alias, the JSON and a session hash, and then relays the scheduler's JSON reply,
	 * gzipped when the client accepts it. The later handlers rely on the token in that reply to
	 * find the same scheduler.
	 */
	private void handleNewFrame(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);
		logger.debug(logPrefix(processorID) + "Function Type [newFrame]");

		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		String jsonResponse = "";
		try {
			String jsonStr = readRequestBody(request, "newFrame");
			if (StringUtil2.isNullOrEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			// Stays 0 unless session tokens are enabled and a session exists. It is the same
			// session-id hash that later handlers pass to ParamCipher.decryptWithKey when they
			// read the token.
			int hashCode = 0;
			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					String sessionId = session.getId();
					hashCode = sessionId.hashCode();
				}
			}

			SchedulerInfo schedulerInfo = manager.getSchedulerList().nextScheduler();

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket;
			// Without the health-check flag a single connect attempt is made, and its failure goes
			// straight to the SchedulerException handler below.
			if (this.resourceManager.getSVGViewerManager().isHealthCheckActive()) {
				// try the next scheduler until the list wraps around to the first one
				SchedulerInfo firstInfo = schedulerInfo;
				while (true) {
					try {
						socket = channel.connect();
						break;
					} catch (SchedulerException e) {
						schedulerInfo = manager.getSchedulerList().nextScheduler();
						// The loop stops when nextScheduler returns the very same object it
						// started with, which is an identity test. With schedulers A, B and C
						// starting at A: A fails, then B, then C; the next call returns A again,
						// and the last SchedulerException is rethrown. A is not tried a second
						// time.
						if (schedulerInfo == firstInfo) {
							throw e;
						}
						channel = this.createChannel(schedulerInfo);
					}
				}
			} else {
				socket = channel.connect();
			}

			final int type = 110;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			// Only this handler and the two doc.cnt handlers send an alias and a hash code; all
			// other handlers send the first part of the client token instead.
			schdRequest.setAlias(schedulerInfo.getAlias());
			schdRequest.setJsonString(jsonStr);
			schdRequest.setHashCode(hashCode);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			// receiveMessage is used where the whole reply is a JSON string. The streaming
			// handlers use receiveMessageNotClose and close the stream and socket themselves.
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			// The body is built before the headers are set, so Content-Length matches the possibly
			// compressed bytes.
			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			jsonResponse = jsonErrorPrefix + 27000005 + errMsgPrefix + ioe.getMessage()
					+ jsonErrorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = jsonErrorPrefix + 27000004 + errMsgPrefix
					+ se.getMessage() + jsonErrorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = jsonErrorPrefix + +se.getCode() + errMsgPrefix + se.getMessage() + jsonErrorSuffix;
			writeText(response, jsonResponse);
		} finally {
			logger.debug("newFrmae return value=" + jsonResponse);
		}
	}

	/**
	 * Polls a running job with type 111. It needs both the token parameter and a JSON body. It
	 * routes through the token's second part and relays the scheduler's JSON reply. Unlike the
	 * plain connect used by most handlers, it calls the connect overload that takes 5000.
	 */
	private void handleCheckStatus(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [checkStatus]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		String jsonResponse = "";

		try {
			String tokenStr = request.getParameter(tokenParam);
			logger.debug("token:" + tokenStr);
			// The body is read before the token is checked, so even a request without a token
			// records its decoded body in the context.
			String jsonStr = readRequestBody(request, "checkStatus");
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			// With session tokens enabled the client token arrives encrypted with the session-id
			// hash and is decrypted here. Without a session it is split as received.
			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);

			// entries[1] is the scheduler lookup key for findScheduler, and entries[0] goes out as
			// the token.
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect(5000);

			final int type = 111;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setJsonString(jsonStr);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			// Error bodies for this poll also carry docinfo, doc_init, doc_end, paperinfo and
			// frame_end as null, and complete and total_complete as false, next to errcode and
			// errmsg.
			jsonResponse = "{\"docinfo\":null,\"complete\":false,\"doc_init\":null,\"doc_end\":null,\"paperinfo\":null,\"errcode\":"
					+ 27000005 + ",\"errmsg\":\"" + ioe.getMessage()
					+ "\",\"total_complete\":false,\"frame_end\":null}";
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = "{\"docinfo\":null,\"complete\":false,\"doc_init\":null,\"doc_end\":null,\"paperinfo\":null,\"errcode\":"
					+ 27000004 + ",\"errmsg\":\"" + se.getMessage()
					+ "\",\"total_complete\":false,\"frame_end\":null}";
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = "{\"docinfo\":null,\"complete\":false,\"doc_init\":null,\"doc_end\":null,\"paperinfo\":null,\"errcode\":"
					+ +se.getCode() + ",\"errmsg\":\"" + se.getMessage()
					+ "\",\"total_complete\":false,\"frame_end\":null}";
			writeText(response, jsonResponse);
		} finally {
			logger.debug("checkStatus return value=" + jsonResponse);
		}
	}

	/**
	 * Streams one rendered page as SVG for type 112. The scheduler's reply is read with
	 * receiveMessageNotClose so the page bytes can be copied straight from its input stream. A
	 * result other than "true" becomes an error body: code 27000008 ("Report has expired.") when
	 * the scheduler's message is exactly that code, otherwise 27000004 with the scheduler's
	 * message as text.
	 */
	private void handleGetPage(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [getPage]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		boolean complete = false;
		String jsonResponse = "";
		int totalBytes = 0;

		try {
			String tokenStr = request.getParameter(tokenParam);
			logger.debug("token:" + tokenStr);
			String jsonStr = readRequestBody(request, "getPage");
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);

			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect();

			final int type = 112;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setJsonString(jsonStr);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);

			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
			OZDataInputStream inputstream = schdResponse.getInputStream();
			// result and errMsg are read before the inner try, so the finally that closes the
			// stream and socket covers only the steps after them.
			String result = schdResponse.getResult();
			String errMsg = schdResponse.getErrMsg();
			try {
				if (!result.equalsIgnoreCase("true")) {

					if (errMsg.equalsIgnoreCase("27000008")) {
						String message = "Report has expired.";
						logger.error("getPage Error :" + message);
						throw new SchedulerException2(27000008, message);
					} else {
						logger.error("getPage Error :" + errMsg);
						throw new SchedulerException2(27000004, errMsg);
					}
				} else {

					// The leading int is the size reported by the scheduler; it is only logged
					// next to the number of bytes actually written.
					int srcSize = inputstream.readInt();

					setNoCacheHeaders(response);
					response.setContentType("image/svg+xml; charset=utf-8");

					ServletOutputStream out = response.getOutputStream();

					String acceptEncoding = request.getHeader("Accept-Encoding");
					boolean acceptGzip = false;

					// The gzip decision is made here instead of through gzipIfAccepted, because
					// the page arrives already compressed and only the unpacking side depends on
					// it.
					if (acceptEncoding != null && acceptEncoding.indexOf("gzip") > -1) {
						response.setHeader("Content-Encoding", "gzip");
						acceptGzip = true;
					}

					// the page arrives compressed; unpack it only for clients without gzip support
					if (acceptGzip) {
						totalBytes = StreamUtil.copyStream(inputstream, out);
					} else {
						totalBytes = StreamUtil.gunzipTo(inputstream, out);
					}

					// Content-Length is set from the count after the copy; once the copy has
					// committed the response, the container may no longer apply it.
					response.setContentLength(totalBytes);

					logger.debug("write Item size = " + totalBytes + ", source size = " + srcSize);

					out.close();

					complete = true;
				}
			} finally {
				if (inputstream != null) {
					try {
						inputstream.close();
						logger.debug("Closed a input-stream.");
						if (socket != null) {
							try {
								socket.close();
								logger.debug("Released Socket");
							} catch (IOException e) {
								logger.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException ioe) {
						logger.warn("Fail to close a inpu-stream.", ioe);
					}
				}
			}

		} catch (IOException ioe) {
			jsonResponse = errorPrefix + 27000005 + errMsgPrefix + ioe.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = errorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = errorPrefix + +se.getCode() + errMsgPrefix + se.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} finally {
			// On success only the byte count is logged; otherwise the error body that was written
			// is logged.
			if (complete) {
				logger.debug("svg size = " + totalBytes);
			} else {
				logger.debug("getPage return value=" + jsonResponse);
			}

		}
	}

	/**
	 * Asks the scheduler to start an export (type 116 is print, this is 113). Inputs, session
	 * check, token decryption and routing are the same as in handleCheckStatus, and the JSON reply
	 * is relayed the same way. Its error bodies start with jsonErrorPrefix but close with
	 * errorSuffix.
	 */
	private void handleRequestExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [requestExport]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		String jsonResponse = "";
		try {
			String tokenStr = request.getParameter(tokenParam);
			logger.debug("token:" + tokenStr);
			String jsonStr = readRequestBody(request, "requestExport");
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect();

			final int type = 113;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setJsonString(jsonStr);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			jsonResponse = jsonErrorPrefix + 27000005 + errMsgPrefix + ioe.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = jsonErrorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = jsonErrorPrefix + se.getCode() + errMsgPrefix + se.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} finally {
			logger.debug("requestExport return value=" + jsonResponse);
		}
	}

	/**
	 * Polls an export with type 114, using the plain connect. Its error bodies end with
	 * "complete":false so a polling client sees the job as not finished.
	 */
	private void handleCheckExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [checkExport]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		String jsonResponse = "";
		try {
			String tokenStr = request.getParameter(tokenParam);
			logger.debug("token:" + tokenStr);
			String jsonStr = readRequestBody(request, "checkExport");
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);
			SCHDTCPChannel channel = this.createChannel(schedulerInfo);

			Socket socket = channel.connect();

			final int type = 114;
			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setJsonString(jsonStr);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			jsonResponse = errorPrefix + 27000005 + errMsgPrefix + ioe.getMessage()
					+ "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = errorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = errorPrefix + se.getCode() + errMsgPrefix + se.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} finally {
			logger.debug("checkExport return value=" + jsonResponse);
		}
	}

	/**
	 * Downloads a finished export (type 115). It needs token and exporttoken but reads no body.
	 * zip.encoding is passed on as the charset, and "" when it is absent. Every failure path ends
	 * in a 404 with no body text, including a missing token or a failed session check.
	 */
	private void handleGetExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [getExport]");
		SvgViewerManager manager = this.resourceManager.getSVGViewerManager();
		try {

			String tokenStr = request.getParameter(tokenParam);
			String exportTokenStr = request.getParameter(exportTokenParam);
			String charSet = request.getParameter("zip.encoding");

			if (StringUtil2.isNullOrEmpty(charSet))
				charSet = ""; // default
			logger.debug("token:" + tokenStr);
			logger.debug("export token:" + exportTokenStr);
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(exportTokenStr)) {
				throw new SchedulerException2(27000006, "Export token Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);
			SCHDTCPChannel channel = this.createChannel(schedulerInfo);

			Socket socket = channel.connect();

			final int type = 115;
			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setExportToken(exportTokenStr);
			schdRequest.setCharSet(charSet);
			schdRequest.setProcessorID(processorID);

			channel.sendMessage(socket, schdRequest);

			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
			OZDataInputStream inputstream = schdResponse.getInputStream();
			try {
				// The first int is a byte count. When result is not "true" it is the length of the
				// UTF-8 error text that follows; otherwise it is only logged next to the copied
				// count.
				int size = inputstream.readInt();
				String result = schdResponse.getResult();
				String fileName = schdResponse.getExportFileName();

				if (result.equalsIgnoreCase("true") == false) {
					byte[] errorBytes = new byte[size];
					int offset = 0;
					// Loops until size bytes are in the array, because a single read may return
					// fewer bytes than asked for.
					while (offset < size)
						offset += inputstream.read(errorBytes, offset, size - offset);
					logger.error("getExport Error :" + new String(errorBytes, "UTF-8"));
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					logger.debug("fileName =" + fileName);
					String ua = request.getHeader("user-agent");

					String contentDownField = "attachment";
					// Rebuilds the name with a lower-case extension while choosing the MIME type
					// from the original spelling. For "Report.PDF": idx = 7, orgExtension = "PDF",
					// filename = "Report.pdf", contentType = application/pdf.
					int idx = fileName.lastIndexOf(".") + 1;
					String orgExtension = fileName.substring(idx);
					String extension = orgExtension.toLowerCase();
					String filename = fileName.substring(0, idx - 1) + "." + extension;

					String contentType = mimeTypeOf(orgExtension);
					String browser = detectBrowser(ua);

					// For MHT output, browsers not detected as MSIE get the name with ".mht"
					// replaced by ".html" (so "a.mht" becomes "a.html") and keep text/html. MSIE
					// gets message/rfc822 instead.
					if (extension.equalsIgnoreCase("MHT")) {
						if (browser.indexOf("MSIE") == -1) { // only IE can use mht file
							filename = StringUtil2.replaceAll(filename, ".mht", ".html");
						} else {
							contentType = "message/rfc822";
						}
					}

					// IE8
					if (request.getHeader("user-agent").indexOf("MSIE 8") > -1) {
						setNoCacheHeadersIE8(response);
					} else {
						setNoCacheHeaders(response);
					}

					response.setContentType(contentType);

					// MSIE 5.5 gets a header without a disposition type, and MSIE gets a
					// URL-encoded name. Other browsers get the UTF-8 bytes re-read as ISO-8859-1,
					// so the container writes the original UTF-8 bytes out unchanged; "é" in a
					// name becomes the two chars "Ã©", sent as bytes C3 A9.
					if (browser.indexOf("MSIE 5.5") > -1) {
						String encodedFileName = UrlEncoder.encode(filename, charset);
						response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
					} else if (browser.indexOf("MSIE") > -1) {
						String encodedFileName = UrlEncoder.encode(filename, charset);
						response.setHeader("Content-Disposition", contentDownField + "; filename=" + encodedFileName + ";");
					} else {
						String encodedFileName = new String(filename.getBytes("UTF-8"), "8859_1");
						response.setHeader("Content-Disposition", contentDownField + "; filename=" + encodedFileName + ";");
					}

					ServletOutputStream out = response.getOutputStream();
					// Unlike the print downloads, no Content-Length is set, so the length is left
					// to the container.
					int totalBytes = StreamUtil.copyStream(inputstream, out);

					logger.debug("write Item size = " + totalBytes + ", source size = " + size);

					out.close();
				}
			} finally {
				if (inputstream != null) {
					try {
						inputstream.close();
						logger.debug("Closed a input-stream.");
						if (socket != null) {
							try {
								socket.close();
								logger.debug("Released Socket");
							} catch (IOException e) {
								logger.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException ioe) {
						logger.warn("Fail to close a inpu-stream.", ioe);
					}
				}
			}

		} catch (Exception e) {
			logger.error("getExport Error :" + e.getMessage());
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException ioe) {

			}
		}
	}

	/**
	 * Starts a print job with type 116. It needs a token and a JSON body and relays the
	 * scheduler's JSON reply; otherwise it follows handleRequestExport, including the mixed error
	 * prefix and suffix.
	 */
	private void handleRequestPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [requestPrint]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		String jsonResponse = "";
		try {
			String tokenStr = request.getParameter(tokenParam);
			logger.debug("token:" + tokenStr);
			String jsonStr = readRequestBody(request, "requestPrint");
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect();

			final int type = 116;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setJsonString(jsonStr);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			jsonResponse = jsonErrorPrefix + 27000005 + errMsgPrefix + ioe.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = jsonErrorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = jsonErrorPrefix + se.getCode() + errMsgPrefix + se.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} finally {
			logger.debug("requestPrint return value=" + jsonResponse);
		}
	}

	/**
	 * Polls a print job with type 117 through the connect overload taking 5000. Its error bodies
	 * end with "complete":false like handleCheckExport.
	 */
	private void handleCheckPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [checkPrint]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		String jsonResponse = "";
		try {
			String tokenStr = request.getParameter("token");
			logger.debug("token:" + tokenStr);
			String jsonStr = readRequestBody(request, "checkPrint");
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect(5000);

			final int type = 117;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setJsonString(jsonStr);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			jsonResponse = errorPrefix + 27000005 + errMsgPrefix + ioe.getMessage()
					+ "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = errorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = errorPrefix + se.getCode() + errMsgPrefix + se.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} finally {
			logger.debug("checkPrint return value=" + jsonResponse);
		}
	}

	/**
	 * Downloads a finished print (type 118). It needs token and printtoken; the print token goes
	 * out through setExportToken. A missing printtoken reports "Export token Value does not
	 * exist.". All failures end in a 404.
	 */
	private void handleGetPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [getPrint]");
		SvgViewerManager manager = this.resourceManager.getSVGViewerManager();
		try {
			String tokenStr = request.getParameter(tokenParam);
			String printTokenStr = request.getParameter(printTokenParam);

			logger.debug("token:" + tokenStr);
			logger.debug("print token:" + printTokenStr);
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(printTokenStr)) {
				throw new SchedulerException2(27000006, "Export token Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect();

			final int type = 118;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setExportToken(printTokenStr);
			schdRequest.setProcessorID(processorID);

			channel.sendMessage(socket, schdRequest);

			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
			OZDataInputStream inputstream = schdResponse.getInputStream();
			try {
				int size = inputstream.readInt();
				String result = schdResponse.getResult();
				String fileName = schdResponse.getExportFileName();
				if (result.equalsIgnoreCase("true") == false) {
					byte[] errorBytes = new byte[size];
					int offset = 0;
					while (offset < size)
						offset += inputstream.read(errorBytes, offset, size - offset);
					logger.error("getExport Error :" + new String(errorBytes, "UTF-8"));
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					logger.debug("fileName =" + fileName);
					String ua = request.getHeader("user-agent");
					// The disposition type comes from the OZ-Content-Disposition-Type parameter.
					// It defaults to inline, and dispositionType below replaces any value that is
					// not a plain token with inline.
					String contentDownField = request.getParameter("OZ-Content-Disposition-Type");
					if (StringUtil2.isNullOrEmpty(contentDownField))
						contentDownField = "inline";
					// print output is always PDF
					String contentType = "application/pdf";
					int idx = fileName.lastIndexOf(".") + 1;
					String orgExtension = fileName.substring(idx);
					String extension = orgExtension.toLowerCase();
					String filename = fileName.substring(0, idx - 1) + "." + extension;

					String browser = detectBrowser(ua);

					// IE8
					if (request.getHeader("user-agent").indexOf("MSIE 8") > -1) {
						setNoCacheHeadersIE8(response);
					} else {
						setNoCacheHeaders(response);
					}

					response.setContentType(contentType);

					contentDownField = dispositionType(contentDownField);
					// The name is URL-encoded for every browser here; only MSIE 5.5 gets a header
					// without the disposition type.
					String encodedFileName = UrlEncoder.encode(filename, charset);
					if (browser.indexOf("MSIE 5.5") > -1) {
						response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
					} else if (browser.indexOf("MSIE") > -1) {
						response.setHeader("Content-Disposition", contentDownField + "; filename=" + encodedFileName + ";");
					} else {
						response.setHeader("Content-Disposition", contentDownField + "; filename=" + encodedFileName + ";");
					}

					// Uses the scheduler's leading size as Content-Length before copying, so the
					// copy is expected to produce exactly that many bytes.
					response.setContentLength(size);

					ServletOutputStream out = response.getOutputStream();
					int totalBytes = StreamUtil.copyStream(inputstream, out);
					logger.debug("write Item size = " + totalBytes + ", source size = " + size);

					out.close();
				}
			} finally {
				if (inputstream != null) {
					try {
						inputstream.close();
						logger.debug("Closed a input-stream.");
						if (socket != null) {
							try {
								socket.close();
								logger.debug("Released Socket");
							} catch (IOException e) {
								logger.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException ioe) {
						logger.warn("Fail to close a inpu-stream.", ioe);
					}
				}
			}

		} catch (Exception e) {
			logger.error("getPrint Error :" + e.getMessage());
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException ioe) {

			}
		}
	}

	/**
	 * setCharacterEncodingMethod caches HttpServletRequest.setCharacterEncoding, found by
	 * reflection. charEncodingSet makes sure the lookup is tried once per class even if it fails.
	 */
	private static Method setCharacterEncodingMethod = null;
	private static boolean charEncodingSet = false;
	/**
	 * Holds the servlet passed in through setHttpServlet; nothing else in this class reads it
	 * apart from getHttpServlet.
	 */
	private HttpServlet httpServlet;

	/**
	 * Starts a scheduler print from request parameters instead of a JSON body: doc.cnt documents,
	 * each given by ozd<n> and param<n>. Scheduler selection and the health-check retry follow
	 * handleNewFrame. It sends type 122 with the alias, the document arrays and the session hash,
	 * then relays the JSON reply.
	 */
	private void handleRequestSchedulerPrint(HttpServletRequest request, HttpServletResponse response) {

		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [requestSchedulerPrint]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		try {
			if (charEncodingSet == false && setCharacterEncodingMethod == null) {// 1회만 수행
				charEncodingSet = true;
				setCharacterEncodingMethod = HttpServletRequest.class.getMethod("setCharacterEncoding",
						new Class[] { String.class });
			}

			// Runs on every request once the method has been found, asking the request to decode
			// its parameters as UTF-8; a failure is only logged as a warning and the handler
			// carries on.
			if (setCharacterEncodingMethod != null)
				setCharacterEncodingMethod.invoke(request, new Object[] { "UTF-8" });
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		String jsonResponse = "";
		try {

			// A missing or non-numeric doc.cnt gives 0 and is rejected with code 27000003.
			int docCnt = StringUtil2.parseIntOrDefault(request.getParameter("doc.cnt"), 0);
			if (docCnt == 0) {
				throw new SchedulerException2(27000003, "The \"doc.cnt\" parameter not found.");
			}

			String ozds[] = new String[docCnt];
			String params[] = new String[docCnt];

			// Parameter names count from 1: doc.cnt=2 needs ozd1, param1, ozd2 and param2. The
			// first empty one stops the request with code 27000003.
			for (int i = 0; i < ozds.length; i++) {
				ozds[i] = request.getParameter("ozd" + (i + 1));
				params[i] = request.getParameter("param" + (i + 1));
				if (StringUtil2.isNullOrEmpty(ozds[i]) || StringUtil2.isNullOrEmpty(params[i])) {
					throw new SchedulerException2(27000003, "Document parameters not found.");
				}
			}

			checkSession(request);

			int hashCode = 0;
			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					String sessionId = session.getId();
					hashCode = sessionId.hashCode();
				}
			}

			SchedulerInfo schedulerInfo = manager.getSchedulerList().nextScheduler();

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket;
			if (this.resourceManager.getSVGViewerManager().isHealthCheckActive()) {
				// try the next scheduler until the list wraps around to the first one
				SchedulerInfo firstInfo = schedulerInfo;
				while (true) {
					try {
						socket = channel.connect();
						break;
					} catch (SchedulerException e) {
						schedulerInfo = manager.getSchedulerList().nextScheduler();
						if (schedulerInfo == firstInfo) {
							throw e;
						}
						channel = this.createChannel(schedulerInfo);
					}
				}
			} else {
				socket = channel.connect();
			}

			final int type = 122;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setAlias(schedulerInfo.getAlias());
			schdRequest.setDocCnt(docCnt);
			schdRequest.setOZDS(ozds);
			schdRequest.setParmas(params);
			schdRequest.setHashCode(hashCode);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			jsonResponse = jsonErrorPrefix + 27000005 + errMsgPrefix + ioe.getMessage()
					+ jsonErrorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = jsonErrorPrefix + 27000004 + errMsgPrefix
					+ se.getMessage() + jsonErrorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = jsonErrorPrefix + +se.getCode() + errMsgPrefix + se.getMessage() + jsonErrorSuffix;
			writeText(response, jsonResponse);
		} finally {
			logger.debug("requestHTML5Print return value=" + jsonResponse);
		}
	}

	/**
	 * Polls a scheduler print with type 123. Only the token is needed, and no body is read, so
	 * this handler leaves serviceParameterString as it was. The reply JSON is relayed with gzip
	 * when accepted, and errors end with "complete":false.
	 */
	private void handleCheckSchedulerPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [checkSchedulerPrint]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		String jsonResponse = "";
		try {
			String tokenStr = request.getParameter("token");
			logger.debug("token:" + tokenStr);
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect(5000);

			final int type = 123;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			jsonResponse = errorPrefix + 27000005 + errMsgPrefix + ioe.getMessage()
					+ "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = errorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = errorPrefix + se.getCode() + errMsgPrefix + se.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} finally {
			logger.debug("checkPrint return value=" + jsonResponse);
		}
	}

	/**
	 * Downloads a finished scheduler print (type 124) with only the token. It streams the file as
	 * application/pdf and uses the scheduler's size as Content-Length. It always uses
	 * setNoCacheHeaders, even for IE8, and sets them after Content-Disposition. Every failure ends
	 * in a 404.
	 */
	private void handleGetSchedulerPrint(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [getSchedulerPrint]");
		SvgViewerManager manager = this.resourceManager.getSVGViewerManager();
		try {
			String tokenStr = request.getParameter("token");
			logger.debug("token:" + tokenStr);
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect();

			final int type = 124;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setProcessorID(processorID);

			channel.sendMessage(socket, schdRequest);

			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
			OZDataInputStream inputstream = schdResponse.getInputStream();
			try {
				int size = inputstream.readInt();
				String result = schdResponse.getResult();
				String fileName = schdResponse.getExportFileName();
				if (result.equalsIgnoreCase("true") == false) {
					byte[] errorBytes = new byte[size];
					int offset = 0;
					while (offset < size)
						offset += inputstream.read(errorBytes, offset, size - offset);
					logger.error("getExport Error :" + new String(errorBytes, "UTF-8"));
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					logger.debug("fileName =" + fileName);
					String ua = request.getHeader("user-agent");
					String contentDownField = request.getParameter("OZ-Content-Disposition-Type");
					if (StringUtil2.isNullOrEmpty(contentDownField))
						contentDownField = "inline";
					// print output is always PDF
					String contentType = "application/pdf";
					int idx = fileName.lastIndexOf(".") + 1;
					String orgExtension = fileName.substring(idx);
					String extension = orgExtension.toLowerCase();
					String filename = fileName.substring(0, idx - 1) + "." + extension;

					String browser = detectBrowser(ua);
					// Called even when the MSIE 5.5 branch below does not use the result.
					contentDownField = dispositionType(contentDownField);

					response.setContentType(contentType);

					if (browser.indexOf("MSIE 5.5") > -1) {
						String encodedFileName = UrlEncoder.encode(filename, charset);
						response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
					} else if (browser.indexOf("MSIE") > -1) {
						String encodedFileName = UrlEncoder.encode(filename, charset);
						response.setHeader("Content-Disposition", contentDownField + "; filename=" + encodedFileName + ";");
					} else {
						String encodedFileName = UrlEncoder.encode(filename, charset);
						response.setHeader("Content-Disposition", contentDownField + "; filename=" + encodedFileName + ";");
					}

					setNoCacheHeaders(response);

					response.setContentLength(size);
					ServletOutputStream out = response.getOutputStream();
					int totalBytes = StreamUtil.copyStream(inputstream, out);
					logger.debug("write Item size = " + totalBytes + ", source size = " + size);

					out.close();
				}
			} finally {
				if (inputstream != null) {
					try {
						inputstream.close();
						logger.debug("Closed a input-stream.");
						if (socket != null) {
							try {
								socket.close();
								logger.debug("Released Socket");
							} catch (IOException e) {
								logger.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException ioe) {
						logger.warn("Fail to close a inpu-stream.", ioe);
					}
				}
			}

		} catch (Exception e) {
			logger.error("getPrint Error :" + e.getMessage());
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException ioe) {

			}
		}
	}

	/**
	 * Starts a scheduler export from doc.cnt, ozd<n> and param<n>, with the same UTF-8 request
	 * setup, validation, health-check retry and JSON relay as handleRequestSchedulerPrint, but
	 * with type 125.
	 */
	private void handleRequestSchedulerExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [requestSchedulerExport]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		try {
			if (charEncodingSet == false && setCharacterEncodingMethod == null) {// 1회만 수행
				charEncodingSet = true;
				setCharacterEncodingMethod = HttpServletRequest.class.getMethod("setCharacterEncoding",
						new Class[] { String.class });
			}

			if (setCharacterEncodingMethod != null)
				setCharacterEncodingMethod.invoke(request, new Object[] { "UTF-8" });
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}

		String jsonResponse = "";
		try {
			int docCnt = StringUtil2.parseIntOrDefault(request.getParameter("doc.cnt"), 0);
			if (docCnt == 0) {
				throw new SchedulerException2(27000003, "The \"doc.cnt\" parameter not found.");
			}

			String ozds[] = new String[docCnt];
			String params[] = new String[docCnt];

			for (int i = 0; i < ozds.length; i++) {
				ozds[i] = request.getParameter("ozd" + (i + 1));
				params[i] = request.getParameter("param" + (i + 1));
				if (StringUtil2.isNullOrEmpty(ozds[i]) || StringUtil2.isNullOrEmpty(params[i])) {
					throw new SchedulerException2(27000003, "Document parameters not found.");
				}
			}

			checkSession(request);

			int hashCode = 0;
			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					String sessionId = session.getId();
					hashCode = sessionId.hashCode();
				}
			}

			SchedulerInfo schedulerInfo = manager.getSchedulerList().nextScheduler();
			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket;
			// Retries the next scheduler until the list wraps to the first one, then rethrows the
			// last connect failure.
			if (this.resourceManager.getSVGViewerManager().isHealthCheckActive()) {
				// try the next scheduler until the list wraps around to the first one
				SchedulerInfo firstInfo = schedulerInfo;
				while (true) {
					try {
						socket = channel.connect();
						break;
					} catch (SchedulerException e) {
						schedulerInfo = manager.getSchedulerList().nextScheduler();
						if (schedulerInfo == firstInfo) {
							throw e;
						}
						channel = this.createChannel(schedulerInfo);
					}
				}
			} else {
				socket = channel.connect();
			}

			final int type = 125;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setAlias(schedulerInfo.getAlias());
			schdRequest.setDocCnt(docCnt);
			schdRequest.setOZDS(ozds);
			schdRequest.setParmas(params);
			schdRequest.setHashCode(hashCode);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			jsonResponse = jsonErrorPrefix + 27000005 + errMsgPrefix + ioe.getMessage()
					+ jsonErrorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = jsonErrorPrefix + 27000004 + errMsgPrefix
					+ se.getMessage() + jsonErrorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = jsonErrorPrefix + +se.getCode() + errMsgPrefix + se.getMessage() + jsonErrorSuffix;
			writeText(response, jsonResponse);
		} finally {
			logger.debug("requestSchedulerExport return value=" + jsonResponse);
		}
	}

	/**
	 * Polls a scheduler export with type 126 through the connect overload taking 5000. It needs
	 * only the token, and errors end with "complete":false.
	 */
	private void handleCheckSchedulerExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [checkSchedulerExport]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		String jsonResponse = "";
		try {
			String tokenStr = request.getParameter("token");
			logger.debug("token:" + tokenStr);
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);
			SCHDTCPChannel channel = this.createChannel(schedulerInfo);

			Socket socket = channel.connect(5000);

			final int type = 126;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setProcessorID(processorID);
			channel.sendMessage(socket, schdRequest);
			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessage(socket);
			jsonResponse = schdResponse.getJsonString();

			byte[] body = encodeBody(request, response, jsonResponse);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(body.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(body, 0, body.length);
			out.close();

		} catch (IOException ioe) {
			jsonResponse = errorPrefix + 27000005 + errMsgPrefix + ioe.getMessage()
					+ "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = errorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = errorPrefix + se.getCode() + errMsgPrefix + se.getMessage() + "\",\"complete\":false}";
			writeText(response, jsonResponse);
		} finally {
			logger.debug("checkExport return value=" + jsonResponse);
		}
	}

	/**
	 * Downloads a finished scheduler export (type 127) with only the token and the optional
	 * zip.encoding. The content type comes from mimeTypeOf on the file's extension, and
	 * Content-Length comes from the scheduler's leading size. Every failure ends in a 404.
	 */
	private void handleGetSchedulerExport(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [getSchedulerExport]");
		SvgViewerManager manager = this.resourceManager.getSVGViewerManager();
		try {
			String tokenStr = request.getParameter(tokenParam);
			String charSet = request.getParameter("zip.encoding");
			if (StringUtil2.isNullOrEmpty(charSet))
				charSet = ""; // default
			logger.debug("token:" + tokenStr);
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);
			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);
			SCHDTCPChannel channel = this.createChannel(schedulerInfo);

			Socket socket = channel.connect();

			final int type = 127;
			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setCharSet(charSet);
			schdRequest.setProcessorID(processorID);

			channel.sendMessage(socket, schdRequest);

			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
			OZDataInputStream inputstream = schdResponse.getInputStream();
			try {
				int size = inputstream.readInt();
				String result = schdResponse.getResult();
				String fileName = schdResponse.getExportFileName();

				if (result.equalsIgnoreCase("true") == false) {
					byte[] errorBytes = new byte[size];
					int offset = 0;
					while (offset < size)
						offset += inputstream.read(errorBytes, offset, size - offset);
					logger.error("getSchedulerExport Error :" + new String(errorBytes, "UTF-8"));
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					logger.debug("fileName =" + fileName);
					String ua = request.getHeader("user-agent");
					String contentDownField = request.getParameter("OZ-Content-Disposition-Type");
					if (StringUtil2.isNullOrEmpty(contentDownField))
						contentDownField = "inline";

					int idx = fileName.lastIndexOf(".") + 1;
					String orgExtension = fileName.substring(idx);
					String extension = orgExtension.toLowerCase();
					String filename = fileName.substring(0, idx - 1) + "." + extension;

					String contentType = mimeTypeOf(orgExtension);
					String browser = detectBrowser(ua);
					contentDownField = dispositionType(contentDownField);

					response.setContentType(contentType);

					if (browser.indexOf("MSIE 5.5") > -1) {
						String encodedFileName = UrlEncoder.encode(filename, charset);
						response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
					} else if (browser.indexOf("MSIE") > -1) {
						String encodedFileName = UrlEncoder.encode(filename, charset);
						response.setHeader("Content-Disposition", contentDownField + "; filename=" + encodedFileName + ";");
					} else {
						String encodedFileName = UrlEncoder.encode(filename, charset);
						response.setHeader("Content-Disposition", contentDownField + "; filename=" + encodedFileName + ";");
					}

					setNoCacheHeaders(response);

					response.setContentLength(size);

					ServletOutputStream out = response.getOutputStream();
					int totalBytes = StreamUtil.copyStream(inputstream, out);

					logger.debug("write Item size = " + totalBytes + ", source size = " + size);

					out.close();
				}
			} finally {
				if (inputstream != null) {
					try {
						inputstream.close();
						logger.debug("Closed a input-stream.");
						if (socket != null) {
							try {
								socket.close();
								logger.debug("Released Socket");
							} catch (IOException e) {
								logger.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException ioe) {
						logger.warn("Fail to close a inpu-stream.", ioe);
					}
				}
			}

		} catch (Exception e) {
			logger.error("getExport Error :" + e.getMessage());
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException ioe) {

			}
		}
	}

	/**
	 * Streams one page as HTML for type 128, with a URL the generated page can use to fetch its
	 * images through getIMAGE. Result handling, the gzip choice and the cleanup match
	 * handleGetPage. The response is sent inline as text/html.
	 */
	private void handleGetMHTPage(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [getMHTPage]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		boolean complete = false;
		String jsonResponse = "";
		int totalBytes = 0;

		try {
			String tokenStr = request.getParameter(tokenParam);
			logger.debug("token:" + tokenStr);
			String jsonStr = readRequestBody(request, "getMHTPage");
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			// URL the generated page uses to fetch its images, built with the token as received
			String requestURI = this.buildRequestUrl(request) + "?getIMAGE" + "&token=" + tokenStr;

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);

			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect();

			final int type = 128;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setJsonString(jsonStr);
			schdRequest.setRequestURI(requestURI);
			schdRequest.setProcessorID(processorID);

			channel.sendMessage(socket, schdRequest);

			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
			OZDataInputStream inputstream = schdResponse.getInputStream();
			String result = schdResponse.getResult();
			String errMsg = schdResponse.getErrMsg();
			try {
				
				if(!result.equalsIgnoreCase("true")) {

					if(errMsg.equalsIgnoreCase("27000008")) {
						String message = "Report has expired.";
						logger.error("getPage Error :" + message);
						throw new SchedulerException2(27000008, message);
					}
					else {
						logger.error("getPage Error :" + errMsg);
						throw new SchedulerException2(27000004, errMsg);
					}
				}
				else {

				int srcSize = inputstream.readInt();

				setNoCacheHeaders(response);
				response.setContentType("message/rfc822");
				// The second call replaces the first, so the response goes out as text/html.
				response.setContentType("text/html");

				ServletOutputStream out = response.getOutputStream();

				String acceptEncoding = request.getHeader("Accept-Encoding");
				boolean acceptGzip = false;

				if (acceptEncoding != null && acceptEncoding.indexOf("gzip") > -1) {
					response.setHeader("Content-Encoding", "gzip");
					acceptGzip = true;
				}
				// A disposition with no file name, so the browser shows the page instead of saving
				// it.
				response.setHeader("Content-Disposition", "inline;");

				if (acceptGzip) {
					totalBytes = StreamUtil.copyStream(inputstream, out);
				} else {
					totalBytes = StreamUtil.gunzipTo(inputstream, out);
				}
				response.setContentLength(totalBytes);

				logger.debug("write Item size = " + totalBytes + ", source size = " + srcSize);

				out.close();

				complete = true;
			} }finally {
				if (inputstream != null) {
					try {
						inputstream.close();
						logger.debug("Closed a input-stream.");
						if (socket != null) {
							try {
								socket.close();
								logger.debug("Released Socket");
							} catch (IOException e) {
								logger.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException ioe) {
						logger.warn("Fail to close a inpu-stream.", ioe);
					}
				}
			}
		} catch (IOException ioe) {
			jsonResponse = errorPrefix + 27000005 + errMsgPrefix + ioe.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = errorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = errorPrefix + +se.getCode() + errMsgPrefix + se.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} finally {
			if (complete) {
				logger.debug("mht size = " + totalBytes);
			} else {
				logger.debug("getPage return value=" + jsonResponse);
			}

		}
	}

	/**
	 * Streams one image for type 129. It needs only the token and passes docindex, pagenum,
	 * htmlstatus and filename through to the scheduler unchecked, null included. It always unpacks
	 * the scheduler's gzip data and answers image/jpeg, whatever the client's Accept-Encoding
	 * says.
	 */
	private void handleGetImage(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [getImage]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();
		boolean complete = false;
		String jsonResponse = "";
		int totalBytes = 0;

		try {
			String tokenStr = request.getParameter(tokenParam);
			String docIndex = request.getParameter("docindex");
			String pageNum = request.getParameter("pagenum");
			String htmlStatus = request.getParameter("htmlstatus");
			String fileName = request.getParameter("filename");
			logger.debug("token;" + tokenStr + ";docindex=" + docIndex + ";pagenum=" + pageNum + ";htmlstatus=" + htmlStatus
					+ ";filename=" + fileName);
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);

			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect();

			final int type = 129;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setDocindex(docIndex);
			schdRequest.setPagenum(pageNum);
			schdRequest.setHtmlStatus(htmlStatus);
			schdRequest.setFileName(fileName);
			schdRequest.setProcessorID(processorID);

			channel.sendMessage(socket, schdRequest);

			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
			OZDataInputStream inputstream = schdResponse.getInputStream();
			String result = schdResponse.getResult();
			String errMsg = schdResponse.getErrMsg();
			try {
				
				if(!result.equalsIgnoreCase("true")) {

					if(errMsg.equalsIgnoreCase("27000008")) {
						String message = "Report has expired.";
						logger.error("getPage Error :" + message);
						throw new SchedulerException2(27000008, message);
					}
					else {
						logger.error("getPage Error :" + errMsg);
						throw new SchedulerException2(27000004, errMsg);
					}
				}
				else {

				int srcSize = inputstream.readInt();

				setNoCacheHeaders(response);
				response.setContentType("image/jpeg");

				ServletOutputStream out = response.getOutputStream();

				// Always unpacks, so no Content-Encoding header is set on this path.
				totalBytes = StreamUtil.gunzipTo(inputstream, out);
				response.setContentLength(totalBytes);

				logger.debug("write Item size = " + totalBytes + ", source size = " + srcSize);

				out.close();

				complete = true;
			} }finally {
				if (inputstream != null) {
					try {
						inputstream.close();
						logger.debug("Closed a input-stream.");
						if (socket != null) {
							try {
								socket.close();
								logger.debug("Released Socket");
							} catch (IOException e) {
								logger.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException ioe) {
						logger.warn("Fail to close a inpu-stream.", ioe);
					}
				}
			}

		} catch (IOException ioe) {
			jsonResponse = errorPrefix + 27000005 + errMsgPrefix + ioe.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = errorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = errorPrefix + +se.getCode() + errMsgPrefix + se.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} finally {
			if (complete) {
				logger.debug("svg size = " + totalBytes);
			} else {
				logger.debug("getPage return value=" + jsonResponse);
			}

		}
	}

	/**
	 * Streams a page as PDF for type 130. It needs a token and a JSON body and copies the
	 * scheduler's bytes unchanged with an inline disposition. There is no gzip handling, so
	 * Accept-Encoding is ignored. Error handling and cleanup follow handleGetPage.
	 */
	private void handleGetPDFPage(HttpServletRequest request, HttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParam);

		logger.debug(logPrefix(processorID) + "Function Type [getPDFPage]");
		SvgViewerManager manager = resourceManager.getSVGViewerManager();

		boolean complete = false;
		String jsonResponse = "";
		int totalBytes = 0;
		try {
			String tokenStr = request.getParameter(tokenParam);
			logger.debug("token:" + tokenStr);
			String jsonStr = readRequestBody(request, "getPDFPage");
			if (StringUtil2.isNullOrEmpty(tokenStr)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isNullOrEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionTokenEnabled() == true) {
				HttpSession session = request.getSession(false);
				if (session != null) {
					tokenStr = ParamCipher.decryptWithKey(tokenStr, session.getId().hashCode());
				}
			}

			String entries[] = StringSplitter.split(tokenStr, separator);

			SchedulerInfo schedulerInfo = manager.getSchedulerList().findScheduler(entries[1]);

			SCHDTCPChannel channel = this.createChannel(schedulerInfo);
			Socket socket = channel.connect();

			final int type = 130;

			OZSCHDRequestSVGViewer schdRequest = new OZSCHDRequestSVGViewer();
			schdRequest.setType(type);
			schdRequest.setToken(entries[0]);
			schdRequest.setJsonString(jsonStr);
			schdRequest.setProcessorID(processorID);

			channel.sendMessage(socket, schdRequest);

			OZSCHDResponseSVGViewer schdResponse = (OZSCHDResponseSVGViewer) channel.receiveMessageNotClose(socket);
			OZDataInputStream inputstream = schdResponse.getInputStream();
			String result = schdResponse.getResult();
			String errMsg = schdResponse.getErrMsg();
			try {

				if (!result.equalsIgnoreCase("true")) {

					if (errMsg.equalsIgnoreCase("27000008")) {
						String message = "Report has expired.";
						logger.error("getPage Error :" + message);
						throw new SchedulerException2(27000008, message);
					} else {
						logger.error("getPage Error :" + errMsg);
						throw new SchedulerException2(27000004, errMsg);
					}
				} else {
					int srcSize = inputstream.readInt();

					setNoCacheHeaders(response);
					response.setContentType("application/pdf");

					ServletOutputStream out = response.getOutputStream();

					response.setHeader("Content-Disposition", "inline;");

					totalBytes = StreamUtil.copyStream(inputstream, out);

					// Set after the copy from the counted bytes; the scheduler's leading size is
					// only logged.
					response.setContentLength(totalBytes);

					logger.debug("write Item size = " + totalBytes + ", source size = " + srcSize);

				out.close();

				complete = true;
			} }finally {
				if (inputstream != null) {
					try {
						inputstream.close();
						logger.debug("Closed a input-stream.");
						if (socket != null) {
							try {
								socket.close();
								logger.debug("Released Socket");
							} catch (IOException e) {
								logger.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException ioe) {
						logger.warn("Fail to close a inpu-stream.", ioe);
					}
				}
			}

		} catch (IOException ioe) {
			jsonResponse = errorPrefix + 27000005 + errMsgPrefix + ioe.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException se) {
			jsonResponse = errorPrefix + 27000004 + errMsgPrefix + se.getMessage()
					+ errorSuffix;
			writeText(response, jsonResponse);
		} catch (SchedulerException2 se) {
			jsonResponse = errorPrefix + +se.getCode() + errMsgPrefix + se.getMessage() + errorSuffix;
			writeText(response, jsonResponse);
		} finally {
			if (complete) {
				logger.debug("pdf size = " + totalBytes);
			} else {
				logger.debug("getPage return value=" + jsonResponse);
			}

		}
	}

	/**
	 * Maps a service name to a numeric code by prefix, so "getPage" and "getPageX" both give 1903.
	 * Names are tested in the order shown; null, "" and unmatched names give -1.
	 */
	public int serviceCode(String serviceName) {
		if (serviceName == null || "".equals(serviceName))
			return -1;

		if (serviceName.startsWith("newFrame")) {
			return 1901;
		} else if (serviceName.startsWith("checkStatus")) {
			return 1902;
		} else if (serviceName.startsWith("getPage")) {
			return 1903;
		} else if (serviceName.startsWith("requestExport")) {
			return 1904;
		} else if (serviceName.startsWith("checkExport")) {
			return 1905;
		} else if (serviceName.startsWith("getExport")) {
			return 1906;
		} else if (serviceName.startsWith("requestPrint")) {
			return 1907;
		} else if (serviceName.startsWith("checkPrint")) {
			return 1908;
		} else if (serviceName.startsWith("getPrint")) {
			return 1909;

		} else if (serviceName.startsWith("requestSchedulerPrint")) {
			return 1914;
		} else if (serviceName.startsWith("checkSchedulerPrint")) {
			return 1915;
		} else if (serviceName.startsWith("getSchedulerPrint")) {
			return 1916;
		} else if (serviceName.startsWith("requestSchedulerExport")) {
			return 1918;
		} else if (serviceName.startsWith("checkSchedulerExport")) {
			return 1919;
		} else if (serviceName.startsWith("getSchedulerExport")) {
			return 1920;

		} else if (serviceName.startsWith("getMHTPage")) {
			return 1922;

		} else if (serviceName.startsWith("getIMAGE")) {
			return 1922;

		} else if (serviceName.startsWith("getPDFPage")) {
			return 1924;
		}

		return -1;
	}

	private String buildRequestUrl(HttpServletRequest request) {
		String requestURL = request.getScheme() + "://" + request.getServerName();

		if (request.getServerPort() != 80 && request.getServerPort() != 443) {
			requestURL = requestURL + ":" + request.getServerPort();
		}

		requestURL = requestURL + request.getRequestURI();

		return requestURL;
	}

	/**
	 * Keeps type only if every character is a printable ASCII token character, meaning no control
	 * characters, space, non-ASCII or any of ()<>@,;:\"/[]?={}. Otherwise it returns "inline".
	 * "attachment" passes, "attachment; x" becomes "inline", and "" is returned as "" because the
	 * loop does not run.
	 */
	private String dispositionType(String type) {
		for (int i = 0; i < type.length(); i++) {
			char c = type.charAt(i);
			if (c <= 0x20 || c >= 0x7f || "()<>@,;:\\\"/[]?={}".indexOf(c) > -1) {
				return "inline";
			}
		}
		return type;
	}

	/**
	 * setHeader followed by addHeader leaves two Cache-Control header lines. Expires 0 is the
	 * start of the epoch, a date already past.
	 */
	private void setNoCacheHeaders(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}

	private void setNoCacheHeadersIE8(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "");
		response.setDateHeader("Expires", 0);
	}

	// ** RequestContext implementation Method
	public void setHttpServlet(HttpServlet httpServlet) {
		this.httpServlet = httpServlet;
	}

	public HttpServlet getHttpServlet() {
		return httpServlet;
	}

	private HttpServletRequest httpRequest = null;

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	/**
	 * No user is known here, so an empty string is returned.
	 */
	public String getUser() {
		return "";
	}

	long startTime = 0;

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTime() {
		return startTime;
	}

	String clientIP = null;

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getClientIP() {
		return this.clientIP;
	}

	/**
	 * Derived on each call from the constructor's name through serviceCode, so it does not depend
	 * on which handler dispatch actually ran.
	 */
	public int getServiceCode() {
		return serviceCode(this.serviceName);
	}

	String serviceParameterString;

	public void setServiceParameterString(String serviceParameterString) {
		this.serviceParameterString = serviceParameterString;
	}

	public String getServiceParameterString() {
		return this.serviceParameterString;
	}

	private int serviceStatus;

	public int getServiceStatus() {
		return this.serviceStatus;
	}

	public String getDBSessionIDList() {
		return "";
	}

	private LogRecord recentLogData;

	public void setRecentLogData(LogRecord ld) {
		this.recentLogData = ld;
	}

	public LogRecord getRecentLogData() {
		return recentLogData;
	}

	private String errorMsg;

	public String getErrorMsg() {
		return this.errorMsg;
	}

	private int errorCode = -1905;

	public int getErrorCode() {
		return this.errorCode;
	}

	private String errorStackTrace;

	public String getErrorStackTrace() {
		return errorStackTrace;
	}

	/**
	 * Reports the thread calling this method, which is the request thread only when it is called
	 * during the request.
	 */
	public String getThreadName() {
		return Thread.currentThread().getName();
	}

	/**
	 * No database connections are used here, so an empty string is returned, as in
	 * getDBSessionIDList.
	 */
	public String getDBConns() {
		return "";
	}

}// class
