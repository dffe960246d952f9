/*
 * Turns an HTTP request that names one or more report documents into a server-side report export,
 * and streams the produced file back as a download. The constructor decodes and validates the
 * doc.cnt, ozd<n>, param<n> and zip.encoding parameters. buildProperties optionally checks the
 * session and turns those values into open-file URLs and per-document properties. export merges
 * them with forced silent-export settings, runs oz.api.OZReportAPI.runToServer through reflection,
 * and sends either the single matching result file or a zip of several. Calls go in this order:
 * constructor, then buildProperties or a SortProperties built by the caller, then export. The
 * reflective method handles and the charset flag are static and shared by every instance.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;
import com.ralreto.zip.ZipEntry;
import com.ralreto.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.framework.scheduler.SchedulerException2;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.UrlEncoder;
import oz.util.json.JSONArray;
import oz.util.json.JSONException;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZ application server에서 export 기능을 간편하게 제공하기 위한 Handler module
 * 
 * <pre>
 * [소스설명]
 * OZ application server의 export interface를 쉽게 이용할 수 있도록 method를 제공함.
 * export 기능을 사용하여 응답페이지를 만드는 페이지의 servlet logic에서 실행되도록 하기 위해서는, 
 * servlet에서 export 기능을 위한 parameter를 읽고,
 * ExportHandler를 사용하여 OZ application server에 전달할 properties를 생성한 후,
 * ExportHandler를 통해  OZ application server의 export 기능에 연결 하도록 logic을 작성해야 함.
 *  
 * export 기능을 사용하기 위해 참조 가능한 메소드:
 *   void export(SortProperties props)
 *   SortProperties buildProperties() -> 사전에 doc id및 property값을 변경하지 않고 사용할 경우
 * </pre>
 */
public class ExportHandler {
	
	private static final OZLog LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION
			+ ".RequestServerExport");
	
	/**
	 * These are the keys buildProperties writes. The first document's URL goes under openFileKey,
	 * and each later document i goes under childPrefix+i+openFileSuffixKey, for example
	 * child2.connection.openfile. The number of later documents goes under childCountKey.
	 */
	private static String childPrefix = "child";
	private static String openFileKey = "connection.openfile";
	private static	String openFileSuffixKey = ".connection.openfile";
	private static String childCountKey = "viewer.childcount";

	/**
	 * Both handles are looked up on first use and kept in static fields, so later calls from any
	 * instance skip the getMethod lookup.
	 */
	private static Method runToServerMethod = null;
	private static Method makeBinaryUrlMethod = null;
	
	/**
	 * The same charset decodes the request parameters and URL-encodes the download file name.
	 */
	private static String charset = "UTF-8";

	/**
	 * The lookup happens at most once per class load. charsetInitialized is set before getMethod
	 * runs, so if the lookup throws, the handle stays null and later requests skip the encoding
	 * step.
	 */
	private static Method setCharacterEncodingMethod = null;
	private static boolean charsetInitialized = false;
	
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;

	/**
	 * When true, buildProperties first requires the HTTP session to hold at least one configured
	 * session key.
	 */
	private boolean checkSession = true;

	
	/**
	 * These are parallel arrays filled by parseParameters. Index 0 is the main document and index
	 * i of 1 or more becomes child i. A name is Base64 text decoded in makeBinaryUrl, and a param
	 * is a JSON array.
	 */
	String[] documentNames = null;
	String[] documentParams = null;
	/**
	 * An empty value means no zip entry-name encoding was requested, so zipResults uses the
	 * one-argument ZipOutputStream constructor.
	 */
	private String zipEncoding = "";
	private static String zipEncodingKey = "zip.encoding";
	
	/**
	 * The request is validated here, so a handler only exists when doc.cnt and every
	 * ozd<n>/param<n> pair are present. Session checking stays on.
	 */
	public ExportHandler (HttpServletRequest req, HttpServletResponse res) throws ServletException {
		this.request = req;
		this.response = res;
		parseParameters();
	}
	
	/**
	 * Same as the two-argument constructor, but checkSession=false lets buildProperties skip the
	 * session-key check.
	 */
	public ExportHandler (HttpServletRequest req, HttpServletResponse res, boolean checkSession) throws ServletException {
		this.request = req;
		this.response = res;
		this.checkSession = checkSession;
		parseParameters();
	}

	private void parseParameters() throws ServletException {
		// 설정된 character encoding으로 파라매터를 읽는다.
			try
			{
				// HttpServletRequest.setCharacterEncoding(String charset) method는 reflection으로 호출한다.
				if(!charsetInitialized && (setCharacterEncodingMethod == null)) {
					charsetInitialized = true;
					
					setCharacterEncodingMethod = HttpServletRequest.class.getMethod("setCharacterEncoding", new Class[]{String.class});
				}
				// The encoding has to be set before the first getParameter call. Once the
				// container has parsed the parameters, a later setCharacterEncoding no longer
				// changes how they were decoded.
				if(setCharacterEncodingMethod != null) {
					setCharacterEncodingMethod.invoke(request, new Object[]{charset});
				}
			}
			catch(Exception ex)
			{
				// A failure is only logged, and parameters are then read with the container's
				// default encoding.
				LOG.warn(ex.getMessage(), ex);
			}
			
		// 변환 대상 인수 값
		int count = StringUtil2.parseIntOrDefault(request.getParameter("doc.cnt"), 0);
		// parseIntOrDefault maps both a missing and a non-numeric doc.cnt to 0, so both cases end
		// here.
		if (count == 0) {
			throw new ServletException("The \"doc.cnt\" parameter not found."); //$NON-NLS-1$
		}
		// Each document needs two parameters, so a count above the total number of parameter names
		// can never be satisfied. For example, doc.cnt=5 with only 4 parameter names is rejected
		// before the arrays are sized.
		if (count < 0 || count > parameterCount()) {
			throw new ServletException("Document parameters not found."); //$NON-NLS-1$
		}
		
		documentNames = new String[count];
		documentParams = new String[count];
		zipEncoding = request.getParameter(zipEncodingKey);
		if (StringUtil2.isNullOrEmpty(zipEncoding)) {
			zipEncoding = "";
		}
		// Parameter names are 1-based: slot i reads ozd(i+1) and param(i+1), so doc.cnt=2 reads
		// ozd1/param1 and ozd2/param2. One null or empty value rejects the whole request.
		for (int i = 0; i < documentNames.length; i++) {
			documentNames[i] = request.getParameter("ozd"+(i+1));
			documentParams[i] = request.getParameter("param"+(i+1));
			if (StringUtil2.isNullOrEmpty(documentNames[i]) || StringUtil2.isNullOrEmpty(documentParams[i])) {
				throw new ServletException("Document parameters not found."); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Counts the distinct parameter names, which serves only as an upper bound for doc.cnt.
	 */
	private int parameterCount() {
		int n = 0;
		Enumeration names = request.getParameterNames();
		while (names != null && names.hasMoreElements()) {
			names.nextElement();
			n++;
		}
		return n;
	}

	/**
	 * 해당 Starter에서 사용되는 properties를 받아, oz.api.OZReportAPI를 사용하여 서버에서 export 기능을 실행하고 결과를 응답으로 전송한다.
	 * 
	 * @param properties
	 */
	public void export(SortProperties properties) {
		// export module의 설정값을 조정하고, export 실행에 필요한 값들을 properties 객체로 변환하여 저장
		try {
			// props is what runToServer receives. The fixed settings go in first because the later
			// copy from properties only adds keys that are still absent, so the caller cannot
			// override them.
			Hashtable props = new Hashtable();

			// 전달받은 properties에서 읽은 설정값 설정
			String fileName = properties.getProperty("export.filename");
			// Keeps only the text after the last '/' or '\\'. For "a/b\\c.pdf", max(1,3)+1=4 gives
			// "c.pdf". A name with neither separator gives max(-1,-1)+1=0, which is the whole
			// name.
			fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
			String exportFormat = properties.getProperty("export.format");
			props.put("export.format", exportFormat);
			props.put("export.path", "C:/");
			props.put("export.filename", fileName);
			props.put("information.debug", "debug");
			// Silent mode, no save confirmation, no progress bar and no error dialog: these
			// settings let the export run without a user.
			props.put("export.mode", "silent");
			props.put("export.confirmsave", "false");
			props.put("applet.mode", "export");
			props.put("applet.useprogressbar", "false");
			props.put("applet.allowmultiframe","true");
			props.put("applet.showerrormessage","false");
			props.put("viewer.errorcommand","true");

			// A missing or non-numeric viewer.childcount leaves count at 0, so no child entry is
			// adjusted.
			int count = 0;
			String childCount = properties.getProperty("viewer.childcount","0");
			try {
				count = Integer.parseInt(childCount);
			} 
			catch (NumberFormatException ignore) {
			}
			// Children are adjusted in the caller's own properties object: the same fixed path,
			// and a file name stripped of directories. A child with no export.filename is left
			// without one.
			for (int i = 1; i <= count; i++) {
				properties.put("child"+i+".export.path","C:/");
				String childName = properties.getProperty("child"+i+".export.filename");
				if (childName != null) properties.put("child"+i+".export.filename", childName.substring(Math.max(childName.lastIndexOf('/'), childName.lastIndexOf('\\')) + 1));
			}
			
			// Copies every caller key that the fixed settings did not already set. Missing values
			// become "".
			Enumeration enums = properties.propertyNames().elements();
			String key = "";
			while (enums.hasMoreElements()) {
				key = (String)enums.nextElement();
				if (!props.containsKey(key)) {
					props.put(key, properties.getProperty(key,""));
				}
			}

			LOG.debug("OZ Report api server start.");
			Object reportAPI = null;
			// OZReportAPI is loaded by name and instantiated on every call, while the runToServer
			// handle is cached statically.
			Class ozreportapiClass = Class.forName("oz.api.OZReportAPI");
			reportAPI = ozreportapiClass.newInstance();
			
			if (runToServerMethod == null) {
				runToServerMethod = reportAPI.getClass().getMethod("runToServer", new Class[]{Object.class, Object.class, Object.class, Hashtable.class, Object.class});
			}
			// Export를 실행하면 결과는 results hashtable로 생성됨.
			Hashtable results = (Hashtable)runToServerMethod.invoke(reportAPI, new Object[]{this, request, response, props, LOG});
			LOG.debug("OZ Report api server finish.");
			Enumeration resultsEnum = results.keys();  // 결과에 포함된 파일 목록에서 export 포맷과 일치하는 파일을 구한다.
			ArrayList exportFiles = new ArrayList();		// client에 전송할 파일 목록 (이름)
			// This is the same case-sensitive suffix filter zipResults applies. Here it only
			// decides whether the response is announced as a zip.
			while (resultsEnum.hasMoreElements()) {
				String fName = (String)resultsEnum.nextElement();
				if (fName.endsWith(exportFormat)) exportFiles.add(fName);
			}

			byte[] res;
			// When no result name ends with exportFormat, zipResults throws SchedulerException2
			// and the request ends in the 404 below.
			res = this.zipResults(results, exportFormat); // 포맷이 일치하는 파일이 1개이면 그대로, 아니면 zip으로 압축하여 생성한다.
			// 클라이언트의 응답을 위한 파라미터 정리 및 변수 생성
			if (exportFiles.size() > 1) {
				// For example, "report.pdf" becomes "report.zip" and "report" becomes
				// "report.zip". The format switches so contentType returns application/zip.
				int dot = fileName.lastIndexOf(".");
				fileName = (dot >= 0 ? fileName.substring(0, dot) : fileName)+".zip";
				exportFormat = "zip";
			}
			String useragent = request.getHeader("user-agent");
			// The client may choose the disposition type. Without one, attachment makes the
			// browser save the file instead of displaying it.
			String attachsType = request.getParameter("OZ-Content-Disposition-Type");
			
			if ( StringUtil2.isNullOrEmpty(attachsType) ) {
				attachsType = "attachment";
			}
			// 응답파일의 확장자에 대해 응답헤더를 설정한다.
			String fileType = contentType(exportFormat);
			// browserType reduces the user-agent to "MSIE 5.5", "MSIE" or "". Below, only MSIE 5.5
			// gets a Content-Disposition without the type. The other two branches both send
			// "<type>; filename=<name>;".
			String browserType = browserType(useragent);
			
			disableCache(response);
			response.setContentType(fileType);
			// URL-encoding with the handler charset keeps non-ASCII file names intact inside the
			// header.
			fileName = UrlEncoder.encode(fileName,charset);
			// 사용 browser에 대해 응답헤더를 설정한다.
			if(browserType.indexOf("MSIE 5.5") > -1) {
				response.setHeader("Content-Disposition", "filename=" + fileName + ";");
			}
			else if(browserType.indexOf("MSIE") > -1) {
				response.setHeader("Content-Disposition",
					attachsType + "; filename=" + fileName + ";");
			}
			else {
				response.setHeader("Content-Disposition",
					attachsType + "; filename=" + fileName+ ";");
			}
			// The whole result is held in memory, so the exact length is known before any body
			// byte is written.
			response.setContentLength(res.length);

			ServletOutputStream outputStream= null;
			outputStream = response.getOutputStream();
			outputStream.write(res);
			LOG.debug("write Item size = " + res.length );
			outputStream.close();
		} catch (Throwable e) {
			// Every failure is answered with a 404 and only the message is logged. This includes a
			// missing export.filename, reflection errors, an unmatched format and I/O errors.
			LOG.error("ServerExport Error :"+e.getMessage());
			try{response.sendError(404);}catch(IOException ignore){}
		}
	}

	/**
	 * Cache-Control is set once and then extended with addHeader, so it carries both values.
	 * Expires 0 is the epoch, a date already in the past.
	 */
	private void disableCache(HttpServletResponse response)
	{
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1

		response.addHeader("Cache-Control", "post-check=0, pre-check=0"); // HTTP 1.1

		response.setHeader("Pragma", "no-cache"); // HTTP 1.0

		response.setDateHeader("Expires", 0); // Proxies
	}





	/**
	 * 인수에 지정한 결과값중 포멧이 일치하는 파일을 선택하여 zip으로 압축한다.
	 * 
	 * @param results
	 * @param format
	 * @return res
	 * @throws SchedulerException2
	 */
	private byte[] zipResults(Hashtable results, String format) throws SchedulerException2 {
		// A single matching file is returned unchanged, and two or more are packed into one zip
		// held in memory. No match is an error.
		byte[] res = null;
		
		Enumeration enumeration = results.keys(); // 파일들의 이름을 받아온다.
		ArrayList exportFiles = new ArrayList();
		while (enumeration.hasMoreElements()) {
			String fName = (String)enumeration.nextElement();
			if (fName.endsWith(format)) exportFiles.add(fName);
		}
		
		if (exportFiles.isEmpty()) {
			throw new SchedulerException2("Export result file not found."); //$NON-NLS-1$
		}
		
		// export file이 1개이면, 그냥 파일을 리턴한다.
		if (exportFiles.size() == 1) {
			// A single file keeps its own bytes and is not wrapped in a zip, which is why export
			// switches to a .zip name only when more than one file matches.
			res = (byte[])results.get(((String)exportFiles.get(0)));
			return res;
		}
		
		// 그 외의 경우 zip package로 생성한다.	
		ZipOutputStream zos = null;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		try {
			// zipEncoding comes from the zip.encoding request parameter and is passed to the
			// two-argument constructor.
			if (!StringUtil2.isNullOrEmpty(zipEncoding)) {
				zos = new ZipOutputStream(new BufferedOutputStream(byteOut), zipEncoding);
			} else {
				zos = new ZipOutputStream(new BufferedOutputStream(byteOut));
			}
			for (int i = 0; i < exportFiles.size(); i++) {
				// 결과 key의 앞 3글자를 제외한 이름을 zip entry 이름으로 사용한다.
				ZipEntry zipEntry = new ZipEntry(((String)exportFiles.get(i)).substring(3));
				zipEntry.setMethod(8); // deflate
				zos.putNextEntry(zipEntry);
				byte[] file = (byte[])results.get((String)exportFiles.get(i));
				zos.write(file, 0, file.length);
				zos.flush();
				zos.closeEntry();
				zos.flush();
			}
		} catch (FileNotFoundException e) {
			throw new SchedulerException2("Error occured during compressing file : " + e.getMessage()); //$NON-NLS-1$
		} catch (IOException e) {
			throw new SchedulerException2("Error occured during compressing file : " + e.getMessage()); //$NON-NLS-1$
		} finally {
			// Closing happens before toByteArray below, so the buffer holds everything written
			// through the BufferedOutputStream. Errors while closing are ignored.
			try { if (zos != null) { zos.flush(); zos.close(); } } catch (IOException ignore) {}
		}
		res = byteOut.toByteArray();
		return res;
	}

	/**
	 * 확장자명을 기준으로 응답파일의 contentType을 구한다.
	 * 
	 * @param format-확장자명
	 * @return contentType
	 */
		private String contentType(String format) {
			// The comparison ignores case, so "pdf" and "PDF" both match. Any unlisted format
			// returns "", and that empty string becomes the content type.
			String contentType = "";
			
			if (format.equalsIgnoreCase("HTML")) {
				contentType = "text/html";
			} else if (format.equalsIgnoreCase("MHT")) {
				contentType = "text/html";
			} else if (format.equalsIgnoreCase("PDF")) {
				contentType = "application/pdf";
			} else if (format.equalsIgnoreCase("DOC")) {
				contentType = "application/doc";
			} else if (format.equalsIgnoreCase("PPT")) {
				contentType = "application/ppt";
			} else if (format.equalsIgnoreCase("XLS")) {
				contentType = "application/excel";
			} else if (format.equalsIgnoreCase("HWP")) {
				contentType = "application/hwp";
			} else if (format.equalsIgnoreCase("TIF")) {
				contentType = "image/tiff";
			} else if (format.equalsIgnoreCase("CSV")) {
				contentType = "text/plain";
			} else if (format.equalsIgnoreCase("TXT")) {
				contentType = "text/plain";
			} else if (format.equalsIgnoreCase("JPG")) {
				contentType = "image/jpeg";
			} else if (format.equalsIgnoreCase("GIF")) {
				contentType = "image/gif";
			} else if (format.equalsIgnoreCase("PNG")) {
				contentType = "image/png";
			} else if (format.equalsIgnoreCase("SVG")) {
				contentType = "image/svg+xml";
			}else if (format.equalsIgnoreCase("xlsx")) {
				contentType = "application/xlsx";
			} else if (format.equalsIgnoreCase("zip")) {
				contentType = "application/zip";
			}
			return contentType;
		}
		
		/**
		 * A user-agent containing "Trident" without "MSIE" is also classed as MSIE. The check
		 * order puts "MSIE 5.5" before plain "MSIE".
		 */
		private String browserType(String userAgent) {
			String browserType;
			if(userAgent.indexOf("MSIE 5.5") > -1) {
				browserType = "MSIE 5.5";
			}
			else if(userAgent.indexOf("MSIE") > -1 || userAgent.indexOf("Trident") > -1) {
				browserType = "MSIE";
			}
			else {
				browserType = "";
			}
			return browserType;
		}
		
	/**
	 * request로 넘어온 doc id및 parameter를  json으로 변환된 값을 토대로 OZ application의 properties 형태로 변환하여 반환한다.   
	 * 
	 * @exception Exception
	 * @return sort properties
	 */
	public SortProperties buildProperties() throws Exception {
		// The session check runs before any document is decoded, so a failed check throws a
		// ServletException and produces no properties.
		if (checkSession) {
			checkSession(request);
		}
		
		SortProperties props = new SortProperties();
		
		// Document 0 writes its keys unprefixed. Document i of 1 or more writes under
		// "child"+i+".", for example child1.connection.openfile.
		for (int i = 0; i < documentNames.length; i++) {
			if (i == 0) {
				props.setProperty(openFileKey, makeBinaryUrl(documentNames[i]));
			} else {
				props.setProperty(childPrefix+i+openFileSuffixKey, makeBinaryUrl(documentNames[i]));
			}
			JSONArray jo = parseJson(documentParams[i]);
			// The JSON array is read as alternating key and value. For ["a","1","b","2"] on
			// document 1 this gives child1.a=1 and child1.b=2.
			for (int j = 0; j < jo.length(); j+=2) {
				if (i == 0) {
					props.setProperty(jo.get(j).toString(), jo.get(j+1).toString());	
				} else {
					props.setProperty(childPrefix+i+"."+jo.get(j).toString(), jo.get(j+1).toString());	
				}
			}
		}
		// The child count excludes the main document: doc.cnt=3 gives viewer.childcount=2.
		props.setProperty(childCountKey, (documentNames.length-1)+"");
		
		return props;
	}
	
	private void checkSession(HttpServletRequest request)
			throws ServletException {
		String[] key = ResourceManager.getInstance().getSecurityPolicyManagerEx().getSessionKeys();
		
		// An empty key list from the security policy disables the check.
		if (key.length == 0) {
			LOG.debug("Session does not check."); //$NON-NLS-1$
		} else {
			// getSession(false) never creates a session, so a request without one is rejected.
			HttpSession session = request.getSession(false);
			
			if (session == null) {
				String msg = "session is null."; //$NON-NLS-1$
				LOG.error(msg);				
				throw new ServletException(msg);
			}
			
			// The check passes as soon as any one key has a non-null attribute. It throws only
			// when the last key is reached and every key was null.
			for (int i = 0; i < key.length; i++) {
				if (session.getAttribute(key[i]) == null) {
					if (i == key.length - 1) {
						String msg = "Session key [" + key[i] + "] is null."; //$NON-NLS-1$ //$NON-NLS-2$
						LOG.error(msg);	
						throw new ServletException(msg);
					}
					
					continue;
				}
				
				break;
			}
			
			LOG.debug("session check is successed."); //$NON-NLS-1$
		}
	}
	
	@SuppressWarnings("unchecked") //$NON-NLS-1$
	public String makeBinaryUrl(String docname) {
		String refUrl = "";
		Class ozreportapiClass = null;
		Object reportAPI = null;
		
		try {
			// The document name arrives as Base64 text, and its decoded bytes are what
			// MakeOZBinaryURL receives.
			byte[] binary = Base64.decode(docname);
			ozreportapiClass = Class.forName("oz.api.OZReportAPI");
			reportAPI = ozreportapiClass.newInstance();
			
			if (makeBinaryUrlMethod == null) {
				makeBinaryUrlMethod = reportAPI.getClass().getMethod("MakeOZBinaryURL", new Class[]{ byte[].class });
			}
			
			refUrl =	(String)makeBinaryUrlMethod.invoke(reportAPI, new Object[]{binary});
		} catch (Throwable e) {
			// Any failure, including bad Base64 or a missing OZReportAPI, is logged and leaves
			// refUrl as "". That value is then stored as the open-file URL.
			LOG.error("OZ Viewer MakeOZBinaryURL Error :"+e.getLocalizedMessage(), e);	
		}
		return refUrl;
	}

	/**
	 * Parses one param<n> value. buildProperties reads the result as alternating key/value
	 * entries.
	 */
	public JSONArray parseJson(String jsonString) throws JSONException {
		return new JSONArray(jsonString);
	}

}
