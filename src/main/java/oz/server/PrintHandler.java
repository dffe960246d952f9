/*
 * Runs a report as a server-side PDF export for printing and streams the PDF back, by default for
 * display in the browser. The constructor reads and validates doc.cnt and the ozd<n>/param<n>
 * pairs. buildProperties optionally checks the session and builds open-file URLs and per-document
 * properties. print overlays fixed PDF settings, including html5svgviewer.command=pdf_print, calls
 * oz.api.OZReportAPI.runToServer through reflection, and answers with the one result stored under
 * the expected output path. The reflective method handles and the charset flag are static and
 * shared by all instances.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.UrlEncoder;
import oz.util.json.JSONArray;
import oz.util.json.JSONException;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZ application server에서 print 기능을 간편하게 제공하기 위한 Handler module
 * 
 * <pre>
 * [소스설명]
 * OZ application server의 print interface를 쉽게 이용할 수 있도록 method를 제공함.
 * print 기능을 사용하여 응답페이지를 만드는 페이지의 servlet logic에서 실행되도록 하기 위해서는,
 * servlet에서 print 기능을 위한 parameter를 읽고,
 * PrintHandler를 사용하여 OZ application server에 전달할 properties를 생성한 후,
 * PrintHandler를 통해  OZ application server의 print 기능에 연결 하도록 logic을 작성해야 함.
 *  
 * print 기능을 사용하기 위해 참조 가능한 메소드:
 *   void print(SortProperties props)
 *   SortProperties buildProperties() -> 사전에 doc id및 property값을 변경하지 않고 사용할 경우 
 * </pre>
 */
public class PrintHandler {
	
	private static final OZLog LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION
			+ ".RequestServerPrint");
	
	/**
	 * These are the keys buildProperties writes. Document 0 goes under connection.openfile,
	 * document i of 1 or more under keys such as child1.connection.openfile, and the child total
	 * goes under viewer.childcount.
	 */
	private static String childPrefix = "child";
	private static String openFileKey = "connection.openfile";
	private static	String openFileSuffixKey = ".connection.openfile";
	private static String childCountKey = "viewer.childcount";
	
	/**
	 * Both handles are looked up once and kept in static fields, so every PrintHandler reuses
	 * them.
	 */
	private static Method runToServerMethod = null;
	private static Method makeBinaryUrlMethod = null;
		
	private static String charset = "UTF-8";

	private static Method setCharacterEncodingMethod = null;
	private static boolean charsetInitialized = false;
	
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	
	/**
	 * When true, buildProperties requires at least one configured session key to be present in the
	 * session.
	 */
	private boolean checkSession = true;

	/**
	 * These are parallel arrays: index 0 is the main document and index i is child i. Names are
	 * Base64 text and params are JSON arrays.
	 */
	String[] documentNames = null;
	String[] documentParams = null;
	
	/**
	 * Parsing and validation happen here, so an invalid request fails with a ServletException
	 * before any print call.
	 */
	public PrintHandler (HttpServletRequest req, HttpServletResponse res) throws ServletException{
		this.request = req;
		this.response = res;
		parseParameters();
	}
	
	public PrintHandler (HttpServletRequest req, HttpServletResponse res, boolean checkSession) throws ServletException{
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
				// The flag is set before the lookup. If getMethod throws, the handle stays null
				// and the encoding step is skipped from then on.
				charsetInitialized = true;
				
				setCharacterEncodingMethod = HttpServletRequest.class.getMethod("setCharacterEncoding", new Class[]{String.class});
			}
			// The encoding must be set before the first getParameter call, or the parameters keep
			// the container's default decoding.
			if(setCharacterEncodingMethod != null) {
				setCharacterEncodingMethod.invoke(request, new Object[]{charset});
			}
		}
		catch(Exception ex)
		{
			LOG.warn(ex.getMessage(), ex);
		}
					
		// 변환 대상 인수 값
		int count = StringUtil2.parseIntOrDefault(request.getParameter("doc.cnt"), 0);
		// A missing or non-numeric doc.cnt parses to 0 and is rejected here.
		if (count == 0) {
			throw new ServletException("The \"doc.cnt\" parameter not found."); //$NON-NLS-1$
		}
		// Each document needs two parameters, so doc.cnt=3 with only 5 parameter names is
		// rejected.
		if (count < 0 || count > parameterCount()) {
			throw new ServletException("Document parameters not found."); //$NON-NLS-1$
		}
		
		this.documentNames = new String[count];
		this.documentParams = new String[count];
		// The names are 1-based: slot 0 reads ozd1 and param1. Any empty value rejects the whole
		// request.
		for (int i = 0; i < documentNames.length; i++) {
			documentNames[i] = request.getParameter("ozd"+(i+1));
			documentParams[i] = request.getParameter("param"+(i+1));
			if (StringUtil2.isNullOrEmpty(documentNames[i]) || StringUtil2.isNullOrEmpty(documentParams[i])) {
				throw new ServletException("Document parameters not found."); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The number of distinct parameter names, used only as an upper bound for doc.cnt.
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
	 * 해당 Starter에서 사용되는 properties를 받아, 아래에 해당하는 설정을 부여하고 print 기능을 실행한다.
	 * 
	 * @param properties
	 */
	public void print(SortProperties properties) {
		// export module의 설정값을 조정하고, export 실행에 필요한 값들을 properties 객체로 변환하여 저장
		try {
			// The fixed settings go in first, and the later copy adds only absent keys, so the
			// caller cannot change the format, path or mode.
			Hashtable props = new Hashtable();
			String fileName = "";

			// 전달받은 properties에서 읽은 설정값 설정
			fileName = properties.getProperty("export.filename");
			// Drops any directory part. For "x/y\\z.pdf", max(1,3)+1=4 gives "z.pdf", and a plain
			// name is kept whole.
			fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
			props.put("export.format", "pdf");   // pdf 포멧으로 출력
			props.put("export.path", "C:/");
			props.put("export.filename", fileName);
			props.put("export.saveonefile", "true");
			props.put("information.debug", "debug");
			// The key the result is looked up under. With fileName "out.pdf" it is "C:\\out.pdf"
			// where File.separator is '\\', and "C:/out.pdf" where it is '/'.
			String outPath =	"C:"+File.separator+fileName;// 결과에서 찾을 print 파일 위치.
			props.put("export.mode", "silent");
			props.put("export.confirmsave", "false");
			props.put("applet.mode", "export");
			props.put("applet.useprogressbar", "false");
			props.put("applet.allowmultiframe","true");
			props.put("applet.showerrormessage","false");
			props.put("viewer.errorcommand","true");
			props.put("html5svgviewer.command", "pdf_print");
			

			int count = 0;
			String childCount = properties.getProperty("viewer.childcount","0");
			try {
				count = Integer.parseInt(childCount);
			} 
			catch (NumberFormatException ignore) {
			}
			// Every child in the caller's properties is overwritten to PDF with the main file
			// name, export.saveonefile=true and debug information. These values replace any the
			// caller had set.
			for (int i = 1; i <= count; i++) {
				properties.put("child"+i+".export.saveonefile","true");
				properties.put("child"+i+".export.format","pdf");
				properties.put("child"+i+".export.filename",fileName);
				properties.put("child"+i+".information.debug","debug");					
			}
			
			// Copies the remaining caller keys, including the child keys just set. Missing values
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
			Class ozreportapiClass = Class.forName("oz.api.OZReportAPI");
			reportAPI = ozreportapiClass.newInstance();

			if (runToServerMethod == null) {
				runToServerMethod = reportAPI.getClass().getMethod("runToServer", new Class[]{Object.class, Object.class, Object.class, Hashtable.class, Object.class});
			}
			// print를 실행하면 결과는 results hashtable로 생성됨.
			Hashtable results = (Hashtable)runToServerMethod.invoke(reportAPI, new Object[]{this, request, response, props, LOG});
			LOG.debug("OZ Report api server finish.");
			// Only the entry under outPath is sent. If results has none, writebuf is null, reading
			// its length throws, and the request ends in the 404 below.
			byte[] writebuf = (byte[])results.get(outPath);
			// 클라이언트의 응답을 위한 파라미터 정리 및 변수 생성
			String useragent = request.getHeader("user-agent");
			String attachsType = request.getParameter("OZ-Content-Disposition-Type");
			if ( StringUtil2.isNullOrEmpty(attachsType) ) {
				// The default is inline, so the browser displays the PDF instead of saving it.
				attachsType = "inline";
			}
			// 응답파일의 확장자에 대해 응답헤더를 설정한다.
			String fileType = "application/pdf";
			// browserType gives "MSIE 5.5", "MSIE" or "". Only MSIE 5.5 gets a header without the
			// disposition type.
			String browserType = browserType(useragent);

			disableCache(response);
			response.setContentType(fileType);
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

			// The full PDF is in memory, so its exact length is set before writing.
			response.setContentLength(writebuf.length);
			ServletOutputStream res = null;
			res = response.getOutputStream();
			res.write(writebuf);
			LOG.debug("write Item size = " + writebuf.length );
			res.close();
		} catch (Throwable e) {
			// Every failure becomes a 404, with only the message logged.
			LOG.error("ServerPrint Error :"+e.getMessage());
			try{response.sendError(404);}catch(IOException ignore){}
		}
	}
		
		/**
		 * Cache-Control is set and then extended, so it carries both values. Expires 0 is a date
		 * in the past.
		 */
		private void disableCache(HttpServletResponse response)
		{
			response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1
		
			response.addHeader("Cache-Control", "post-check=0, pre-check=0"); // HTTP 1.1
		
			response.setHeader("Pragma", "no-cache"); // HTTP 1.0
		
			response.setDateHeader("Expires", 0); // Proxies
		}
		
		/**
		 * Trident user-agents without "MSIE" are still treated as MSIE.
		 */
		private String browserType(String userAgent) {
			String browserType = null;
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
		// The session check comes first, so a failing check produces no properties.
		if (checkSession) {
			checkSession(request);
		}
		
		SortProperties props = new SortProperties();
		
		// Document 0 writes unprefixed keys, and document i writes "child"+i+"."-prefixed keys.
		for (int i = 0; i < documentNames.length; i++) {
			if (i == 0) {
				props.setProperty(openFileKey, makeBinaryUrl(documentNames[i]));
			} else {
				props.setProperty(childPrefix+i+openFileSuffixKey, makeBinaryUrl(documentNames[i]));
			}
			JSONArray jo = parseJson(documentParams[i]);
			// Reads alternating key/value entries: ["a","1"] on document 2 gives child2.a=1.
			for (int j = 0; j < jo.length(); j+=2) {
				if (i == 0) {
					props.setProperty(jo.get(j).toString(), jo.get(j+1).toString());	
				} else {
					props.setProperty(childPrefix+i+"."+jo.get(j).toString(), jo.get(j+1).toString());	
				}
			}
		}
		// Counts only the documents after the first, so doc.cnt=1 gives 0.
		props.setProperty(childCountKey, (documentNames.length-1)+"");
		
		return props;
	}
	
	private void checkSession(HttpServletRequest request)
			throws ServletException {
		// An empty key list skips the session check.
		String[] key = ResourceManager.getInstance().getSecurityPolicyManagerEx().getSessionKeys();
		
		if (key.length == 0) {
			LOG.debug("Session does not check."); //$NON-NLS-1$
		} else {
			// getSession(false) does not create a session, so requests without one are rejected.
			HttpSession session = request.getSession(false);
			
			if (session == null) {
				String msg = "session is null."; //$NON-NLS-1$
				LOG.error(msg);				
				throw new ServletException(msg);
			}
			
			// The check succeeds on the first key with a non-null attribute, and throws only if
			// every key is null.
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
	
	/**
	 * Decodes the Base64 name and asks OZReportAPI for the open-file URL. Any failure is logged
	 * and returns "".
	 */
	public String makeBinaryUrl(String docname) {
		String refUrl = "";
		Class ozreportapiClass = null;
		Object reportAPI = null;
		
		try {
			byte[] binary = Base64.decode(docname);
			ozreportapiClass = Class.forName("oz.api.OZReportAPI");
			reportAPI = ozreportapiClass.newInstance();
			
			if (makeBinaryUrlMethod == null) {
				makeBinaryUrlMethod = reportAPI.getClass().getMethod("MakeOZBinaryURL", new Class[]{ byte[].class });
			}
			
			refUrl =	(String)makeBinaryUrlMethod.invoke(reportAPI, new Object[]{binary});
		} catch (Throwable e) {
			LOG.error("OZ Viewer MakeOZBinaryURL Error :"+e.getLocalizedMessage(), e);	
		}
		return refUrl;
	}

	/**
	 * Parses one param<n> value, which buildProperties reads as key/value pairs.
	 */
	public JSONArray parseJson(String jsonString) throws JSONException {
		return new JSONArray(jsonString);
	}

}
