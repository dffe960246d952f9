/*
 * Runs report-viewer jobs for an HTML5/SVG viewer session. Each job builds a list of key=value
 * pairs, each ending with the "^OZSEP^" token, under the session's directory in the SVG viewer
 * repository. It then hands that list to the viewer through executeViewer, which is gated by the
 * shared ThrottleGate. The viewer runs in an in-process ReportThread for the "Applet" viewer type
 * and as an external process otherwise. run picks one job by taskType, while getSvgPage,
 * getMhtPage and getPdfPage are called directly and return a three-element result array. The
 * builders set the shared fields outputDir, viewerParamString and timedOut, which the calling job
 * then reads to check marker and output files before it records successful, markType and
 * executeTime for PropertiesManager.setTraceUDL.
 */
package oz.scheduler.export;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ThrottleGate;
import oz.scheduler.main.LogConfigurator2;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.result.PeriodicCheckThread;
import oz.scheduler.udl.OZEndTarget;
import oz.scheduler.udl.OZExecuteTarget;
import oz.util.AppenderLoader;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSCHEDULERVER;

/**
 * Runs as a Thread for the run-dispatched jobs; the getters near the end of the class expose its
 * state to the scheduler through OZEndTarget and OZExecuteTarget.
 */
public class SVGExportTask extends Thread implements OZEndTarget, OZExecuteTarget {

	static OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".SVGExcute");

	private String taskName;

	/**
	 * Holds the text the viewer run produces. The external-process path appends stdout lines here
	 * without line separators, and the buffer is handed to ReportThread. It is never cleared, so
	 * on a retry the "oz app error" checks see output from every earlier run of this object.
	 */
	private StringBuffer outputBuffer = new StringBuffer(); 
	
	/**
	 * Set by executeViewer after each viewer run. The page getters reset it to false before a
	 * retry, so after the last run it reflects only that run.
	 */
	private boolean timedOut = false;
	
	private static OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor");

	private String sessionId;
	private String exportName;
	private String outputDir;
	/**
	 * Selects the branch in run: 1, 2, 5, 6 or 7. Any other value runs no job, but the finally
	 * block in run still records END and the trace.
	 */
	private int taskType;
	/**
	 * JSON text that JsonUtils.parseJsonObject turns into the request map (docindex, pagenum,
	 * param and so on).
	 */
	private String paramSource;

	/**
	 * Set by run before the job starts and written into the EXE and END monitor lines. It stays
	 * null when a page getter is called without run.
	 */
	public String actionName;

	/**
	 * Used only by the new-frame job, which rewrites clientdmtype values in it in place before
	 * copying it out.
	 */
	private SortProperties sourceProperties;

	/**
	 * The builders change this map: they add connection-servlet overrides and childN.* keys, and
	 * those entries stay for later calls on the same object.
	 */
	private SortProperties exportMap;

	/**
	 * When set, each page and request builder appends it as global.processorid.
	 */
	private String processorId;

	/**
	 * Leaves every field at its default; a caller must set the maps or directories that the chosen
	 * job reads.
	 */
	public SVGExportTask() {
	}

	/**
	 * Constructor for the jobs that build their own output path (types 1, 6 and 7). These jobs
	 * read prop and exportMap, so both must be non-null for the job to get past its builder.
	 */
	public SVGExportTask(SortProperties prop, SortProperties exportMap, String sessionId, int taskType) {
		this.sourceProperties = prop;
		this.exportMap = exportMap;
		this.sessionId = sessionId;
		this.taskType = taskType;
	}

	/**
	 * outputs[0] is the output directory and outputs[1] the export name; an array with fewer than
	 * two elements throws ArrayIndexOutOfBoundsException.
	 */
	public SVGExportTask(String sessionId, String[] outputs, String paramSource, int taksType) {
		this.sessionId = sessionId;
		this.taskType = taksType;
		this.outputDir = outputs[0];
		this.exportName = outputs[1];
		this.paramSource = paramSource;
	}

	/**
	 * Job methods catch and log their own failures, so run ends normally and the result is read
	 * through isSuccessfulString and getErrorMsg.
	 */
	public void run() {
		long st = System.currentTimeMillis();
		try {
			switch (taskType) {
                            case 1:
                                actionName = "NewFrame";
                                log.debug("SVGExcute Start NewFrame...");
                                runNewFrame(sessionId);
                                break;
                            case 2:
                                actionName = "ReqeustExport";
                                log.debug("SVGExcute Request export ...");
                                requestExport(sessionId, new String[] {
                                    outputDir, exportName
                                }, paramSource);
                                break;
                            case 6:
                                actionName = "ReqeustSchedulerPrint";
                                log.debug("SVGExcute Request Scheduler print ...");
                                requestSchedulerPrint(sessionId);
                                break;
                            case 5:
                                actionName = "ReqeustPrint";
                                log.debug("SVGExcute Request print ...");
                                requestPrint(sessionId, new String[] {
                                    outputDir, exportName
                                }, paramSource);
                                break;
                            case 7:
                                actionName = "ReqeustSchedulerExport";
                                log.debug("SVGExcute Request Scheduler Export ...");
                                requestSchedulerExport(sessionId);
                                break;
			}
		} finally {
			// The END monitor line is written only for pointFlags 4 to 7, while executeViewer
			// writes its EXE line for 2, 3, 6 and 7. With 6 or 7 both lines appear.
			if (LogConfigurator2.pointFlags == 4  || LogConfigurator2.pointFlags == 5 ||
					LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7) {
				monitorLog.info(buildStatusLine(taskName + ";"+ actionName , "END", this.getConcurrentCount(), this.getWaitQueueCount()));
			}
			this.markType = "END";
			// Overwrites the executeTime set by the job method, so the trace time runs from the
			// start of run.
			this.executeTime = System.currentTimeMillis() - st;
			PropertiesManager.setTraceUDL(this);
			PropertiesManager.setIdleTime(System.currentTimeMillis());
		}
	}

	/**
	 * Creates dir with retries and throws IOException if it still does not exist afterwards; null
	 * is a no-op. dir.substring(0, 2) throws StringIndexOutOfBoundsException when dir is shorter
	 * than two characters.
	 */
	private void ensureDirectory(final String dir) throws IOException {
		if (dir == null) {
			return;
		}
		File d = null;
		final String temp = dir.substring(0, 2);
        // A path that starts with two backslashes keeps that prefix as is, and only the rest goes
        // through PathNormalizer.
        if(temp.equalsIgnoreCase("\\\\")) {
        d = new File("\\\\" + PathNormalizer.normalize(dir.substring(2)));
        }else {
                d = new File( PathNormalizer.normalize(dir) );
        }
		if (!d.exists()) {
			// mkdirs returns false when another thread created the directory first, so exists is
			// checked as well. The loop stops at the first success and gives up after 10 tries.
			for (int i = 0; i < 10; i++) {
				if (d.mkdirs() || d.exists())
					break;
			}

		}
		if (d.exists() || d.mkdirs() || d.exists())
			return;
		throw new IOException(dir + ": Can't make directory");
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first. With base /data/repo,
	 * "/data/repo/s1/x" passes, while "/data/repo/../other" becomes /data/other and fails. Any
	 * IOException counts as outside.
	 */
	private boolean isWithinRepository(final String path) {
		try {
			final String base = new File(PropertiesManager.getSVGViewerRepositoryPath()).getCanonicalPath();
			final String target = new File(path).getCanonicalPath();
			// The trailing separator keeps a sibling such as /data/repo2 from matching base
			// /data/repo.
			final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fixed export settings shared by every job. Each pair already ends with the separator token,
	 * so callers append their own pairs straight after it.
	 */
	private String buildCommonParams() {
		StringBuffer params = new StringBuffer();
		params.append("viewer.mode=export");
		params.append("^OZSEP^");
		params.append("applet.mode=export");
		params.append("^OZSEP^");
		params.append("viewer.useprogressbar=false");
		params.append("^OZSEP^");
		params.append("applet.useprogressbar=false");
		params.append("^OZSEP^");
		params.append("applet.showerrormessage=false");
		params.append("^OZSEP^");
		params.append("viewer.showerrormessage=false");
		params.append("^OZSEP^");

		params.append("applet.allowmultiframe=true");
		params.append("^OZSEP^");
		params.append("viewer.allowmultiframe=true");
		params.append("^OZSEP^");

		params.append("export.mode=silent");
		params.append("^OZSEP^");
		params.append("export.confirmsave=false");
		params.append("^OZSEP^");
		params.append("information.debug=debug");
		params.append("^OZSEP^");
		params.append("viewer.errorcommand=true");
		params.append("^OZSEP^");
		params.append("repository_agent.try_license_count_check=true");
		params.append("^OZSEP^");

		return params.toString();
	}

	/**
	 * Prepares the new-frame run. Page 1 matches no case in buildExportPath, so outputDir is the
	 * session root, for example "/data/repo/s1/". The method then copies sourceProperties and
	 * exportMap pairs and adds the common settings, the newframe command and the root path before
	 * starting the viewer.
	 */
	private void buildNewFrameParams(String sessionId) throws IOException, OZCPException, Exception {
		outputDir = buildExportPath(1, sessionId);
		// Rejects a sessionId that resolves outside the repository (for example one containing
		// "..") before any directory is created.
		if (!isWithinRepository(outputDir)) {
			throw new IOException(outputDir + ": Invalid output directory");
		}
		// ディレクトリの作成
		ensureDirectory(outputDir);

		StringBuffer params = new StringBuffer();
		SortProperties tempProperties;
		tempProperties = normalizeFetchType(sourceProperties);

		String paramKey = "", paramValue = "";

		// Pairs are emitted in the order SortProperties.propertyNames gives, each as key=value
		// followed by the separator.
		Enumeration<?> e = tempProperties.propertyNames().elements();

		String prefix = "";
		while (e.hasMoreElements()) {
			paramKey = (String) e.nextElement();
			if( !(prefix.equals("")) ) {
				params.append(prefix + ".");
			}
			paramValue = tempProperties.getProperty(paramKey, "");
			params.append(paramKey + "=" + paramValue);
			params.append("^OZSEP^");
		}

		// 接続サーブレットのプロパティを上書き
		if(!StringUtil2.isNullOrEmpty(PropertiesManager.getConnectionServlet())) {
			exportMap.put("connection.servlet", PropertiesManager.getConnectionServlet());
			int cCount = 0;
			String viewerChildcount = exportMap.getProperty("viewer.childcount", "0");
			try {
				cCount = Integer.parseInt(viewerChildcount);
			} catch (NumberFormatException e1) {
			}

			String childServletKey;
			for(int i = 1; i <= cCount; i++) {
				childServletKey = "child" + i + ".connection.servlet";
				exportMap.put(childServletKey, PropertiesManager.getConnectionServlet());
			}
		}
		// exportMap pairs follow the sourceProperties pairs, so a key present in both maps appears
		// twice in the string.
		e = exportMap.propertyNames().elements();
		while (e.hasMoreElements()) {
			paramKey = (String) e.nextElement();
			if( !(prefix.equals("")) ) {
				params.append(prefix + ".");
			}
			if(paramKey.endsWith("export.format")) {
				paramValue = exportMap.getProperty(paramKey, "");

				params.append(paramKey + "=" + paramValue);
				params.append("^OZSEP^");
			} else {
				paramValue = exportMap.getProperty(paramKey, "");

				params.append(paramKey + "=" + paramValue);
				params.append("^OZSEP^");
			}
		}

		params.append(buildCommonParams());
		params.append("html5svgviewer.command=newframe");
		params.append("^OZSEP^");
		params.append("html5svgviewer.rootpath=");
		params.append(buildRootPath(sessionId));
		params.append("^OZSEP^");

		String paramFile = outputDir + File.separator + "param.oz";

		// Stored in the field because executeViewer and writeParamFile read the parameters from
		// viewerParamString, not from an argument.
		viewerParamString = params.toString();
		execute(sessionId, paramFile);
	}

	/**
	 * Writes viewerParamString to paramFile as UTF-8 with a leading U+FEFF byte-order mark. Any
	 * failure is logged and rethrown as OZCPException, and errors while closing are ignored.
	 */
	private void writeParamFile(String paramFile) throws OZCPException {
		OutputStreamWriter out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(paramFile), "UTF-8");
			out.write('\ufeff'); 
			out.write(viewerParamString);
			out.flush();

		} catch (Exception ie) {
			log.error(ie.getMessage());
			throw new OZCPException("Param file write error : " + ie.getMessage());
		} finally {
			try {
				out.close();
			} catch (Exception ie) {
			}
		}
	}

	/**
	 * Builds a requestexport run into the outputDir given to the constructor. docindex defaults to
	 * "0", and the optional "param" array is read as alternating keys and values.
	 */
	private void buildExportRequest(String sessionId, String paramSource) throws IOException, OZCPException, Exception {
		// ディレクトリの作成
		ensureDirectory(outputDir);

		HashMap reqMap = JsonUtils.parseJsonObject(paramSource);

		StringBuffer params = new StringBuffer();

		params.append(buildCommonParams());
		params.append("html5svgviewer.command=requestexport");
		params.append("^OZSEP^");
		params.append("html5svgviewer.rootpath=");
		params.append(buildRootPath(sessionId));
		params.append("^OZSEP^");
		params.append("html5svgviewer.exportpath=");
		params.append(outputDir);
		params.append("^OZSEP^");
		params.append("html5svgviewer.docindex=");
		params.append(reqMap.get("docindex") == null ? "0" : reqMap.get("docindex").toString());
		params.append("^OZSEP^");

		JSONArray listFields = (JSONArray) reqMap.get("param");
		// Pairs are taken two at a time. ["a","1","b","2"] gives a=1 and b=2. An odd-length array
		// makes get(i + 1) throw IndexOutOfBoundsException on its last key, and a non-String
		// element throws ClassCastException.
		if(listFields != null && listFields.size() >= 2) {

			for (int i = 0; i < listFields.size(); i = i + 2) {
				params.append((String) listFields.get(i));
				params.append("=");
				params.append((String) listFields.get(i + 1));
				params.append("^OZSEP^");
			}

		}

		if(!StringUtil2.isNullOrEmpty(processorId)) {
			params.append("global.processorid=" + processorId);
			params.append("^OZSEP^");
		}

		// Joined without a separator, so outputDir must already end with one for the file to land
		// inside it.
		final String paramFile = outputDir + "param.oz";

		this.viewerParamString = params.toString();
		// This name becomes taskName in executeViewer, for example "s1/exports/abc", and is used
		// in monitor lines.
		execute(sessionId + "/exports/" + exportName, paramFile);
	}

	/**
	 * Same steps as buildExportRequest except that the command is requestprint.
	 */
	private void buildPrintRequest(String sessionId, String paramSource) throws IOException, OZCPException, Exception {
		// ディレクトリの作成
		ensureDirectory(outputDir);

		HashMap reqMap = JsonUtils.parseJsonObject(paramSource);

		StringBuffer params = new StringBuffer();

		params.append(buildCommonParams());
		params.append("html5svgviewer.command=requestprint");
		params.append("^OZSEP^");
		params.append("html5svgviewer.rootpath=");
		params.append(buildRootPath(sessionId));
		params.append("^OZSEP^");
		params.append("html5svgviewer.exportpath=");
		params.append(outputDir);
		params.append("^OZSEP^");
		params.append("html5svgviewer.docindex=");
		params.append(reqMap.get("docindex") == null ? "0" : reqMap.get("docindex").toString());
		params.append("^OZSEP^");

		JSONArray listFields = (JSONArray) reqMap.get("param");
		if(listFields != null && listFields.size() >= 2) {

			for (int i = 0; i < listFields.size(); i = i + 2) {
				params.append((String) listFields.get(i));
				params.append("=");
				params.append((String) listFields.get(i + 1));
				params.append("^OZSEP^");
			}

		}

		if(!StringUtil2.isNullOrEmpty(processorId)) {
			params.append("global.processorid=" + processorId);
			params.append("^OZSEP^");
		}

		final String paramFile = outputDir + "param.oz";

		this.viewerParamString = params.toString();
		execute(sessionId + "/exports/" + exportName, paramFile);
	}

	/**
	 * Repository path plus the session directory, ending with a separator. For example,
	 * "/data/repo" and "s1" give "/data/repo/s1/".
	 */
	public String buildRootPath(String sessionId) {
		StringBuffer buff = new StringBuffer();
		buff.append(PropertiesManager.getSVGViewerRepositoryPath());
		buff.append(File.separator);
		buff.append(sessionId);
		buff.append(File.separator);
		return buff.toString();
	}

	/**
	 * Extends the session root for three page values. 3 adds exports/ plus a new unique id, 6 adds
	 * exports/pdf/, and 7 adds exports/export/, each ending with a separator and each also setting
	 * exportName. For example, page 6 with session s1 gives "/data/repo/s1/exports/pdf/". Any
	 * other page, such as 1, returns the session root.
	 */
	public String buildExportPath(int page, String sessionId) {
		StringBuffer buff = new StringBuffer();
		buff.append(PropertiesManager.getSVGViewerRepositoryPath());
		buff.append(File.separator);
		buff.append(sessionId);
		buff.append(File.separator);

		switch (page) {
		case 3:
                        {
                            // 一意な名前の出力フォルダ
                            final String uniqueId = ViewerPaths.newUniqueId();
                            exportName = uniqueId;
                            buff.append("exports");
                            buff.append(File.separator);
                            buff.append(exportName);
                            buff.append(File.separator);
                            break;
                        }
				
		case 6:
			exportName = "pdf";
			buff.append("exports");
			buff.append(File.separator);
			buff.append(exportName);
			buff.append(File.separator);
			break;
		case 7:
			exportName = "export";
			buff.append("exports");
			buff.append(File.separator);
			buff.append(exportName);
			buff.append(File.separator);
			break;
		}
		return buff.toString();
	}

	/**
	 * Builds and runs a getpage request for one page as SVG into outputs[0]/tmp.svg. getSvgPage
	 * calls it again for a retry, which rewrites the parameters and runs the viewer again.
	 */
	private void buildSvgParams(String sessionId, String[] outputs, String paramSource) throws IOException, OZCPException, Exception {
		this.outputDir = outputs[0];
		this.exportName = outputs[1];

		// ディレクトリの作成
		ensureDirectory(outputDir);

		HashMap reqMap = JsonUtils.parseJsonObject(paramSource);

		StringBuffer params = new StringBuffer();

		params.append(buildCommonParams());
		params.append("export.format=svg");
		params.append("^OZSEP^");
		params.append("svg.filename=tmp.svg");
		params.append("^OZSEP^");

		params.append("html5svgviewer.command=getpage");
		params.append("^OZSEP^");
		params.append("html5svgviewer.rootpath=");
		params.append(buildRootPath(sessionId));
		params.append("^OZSEP^");
		params.append("html5svgviewer.exportpath=");
		params.append(outputDir);
		params.append("^OZSEP^");
		params.append("html5svgviewer.docindex=");
		params.append(reqMap.get("docindex") == null ? "0" : reqMap.get("docindex").toString());
		params.append("^OZSEP^");
		params.append("html5svgviewer.pageindex=");
		params.append(reqMap.get("pagenum") == null ? "0" : reqMap.get("pagenum").toString());
		params.append("^OZSEP^");

		// Convert option for SVG
		if(reqMap.get("savealternativetext") != null) {
			params.append("svg.savealternativetext=");
			params.append(reqMap.get("savealternativetext").toString());
			params.append("^OZSEP^");
		}
		if(reqMap.get("framebylink") != null) {
			params.append("svg.framebylink=");
			params.append(reqMap.get("framebylink").toString());
			params.append("^OZSEP^");
		}
		if(reqMap.get("imagedpi") != null) {
			params.append("svg.convertedimagedpi=");
			params.append(reqMap.get("imagedpi").toString());
			params.append("^OZSEP^");
		}

		if(!StringUtil2.isNullOrEmpty(processorId)) {
			params.append("global.processorid=" + processorId);
			params.append("^OZSEP^");
		}
		final String paramFile = outputDir + "param.oz";

		this.viewerParamString = params.toString();
		execute(sessionId + "/svgs/" + outputs[1], paramFile);
	}


	/**
	 * HTML variant of the page request. reqMap arrives already parsed, and htmlDir becomes
	 * outputDir. html.imagepath is outputDir + "images", so htmlDir must end with a separator;
	 * getMhtPage passes one that does.
	 */
	private void buildHtmlParams(String sessionId, String htmlDir, String exportFile, final HashMap reqMap, String iEUrl)
			throws IOException, OZCPException, Exception {
		this.outputDir = htmlDir;

		// ディレクトリの作成
		ensureDirectory(outputDir);

		StringBuffer params = new StringBuffer();

		params.append(buildCommonParams());
		params.append("export.format=html");
		params.append("^OZSEP^");
		params.append("html.filename=tmp.html");
		params.append("^OZSEP^");
		params.append("html.imagepath=" + outputDir + "images");
		params.append("^OZSEP^");

		params.append("html5svgviewer.command=getpage");
		params.append("^OZSEP^");
		params.append("html5svgviewer.getpage_format=mht");
		params.append("^OZSEP^");
		params.append("html5svgviewer.rootpath=");
		params.append(buildRootPath(sessionId));
		params.append("^OZSEP^");
		params.append("html5svgviewer.exportpath=");
		params.append(outputDir);
		params.append("^OZSEP^");
		params.append("html5svgviewer.docindex=");
		params.append(reqMap.get("docindex") == null ? "0" : reqMap.get("docindex").toString());
		params.append("^OZSEP^");
		params.append("html5svgviewer.pageindex=");
		params.append(reqMap.get("pagenum") == null ? "0" : reqMap.get("pagenum").toString());
		params.append("^OZSEP^");

		// iEUrl already carries the docindex, pagenum, htmlstatus and filename query parts added
		// by getMhtPage.
		params.append("ie_image_url="); // IE用imageのURL
		params.append(iEUrl);
		params.append("^OZSEP^");

		// Convert option for HTML
		if(reqMap.get("imagedpi") != null) {
			params.append("html.convertedimagedpi=");
			params.append(reqMap.get("imagedpi").toString());
			params.append("^OZSEP^");
		}

		if(!StringUtil2.isNullOrEmpty(processorId)) {
			params.append("global.processorid=" + processorId);
			params.append("^OZSEP^");
		}

		final String paramFile = outputDir + "param.oz";

		this.viewerParamString = params.toString();
		execute(sessionId + "/html/" + exportFile, paramFile);
	}

	/**
	 * PDF variant. It sets export.format=svg together with getpage_format=pdf and
	 * pdf.filename=tmp.pdf, and getPdfPage then looks for outputs[0]/tmp.pdf.
	 */
	private void buildPdfParams(String sessionId, String[] outputs, String paramSource) throws IOException, OZCPException, Exception {
		this.outputDir = outputs[0];
		this.exportName = outputs[1];

		// ディレクトリの作成
		ensureDirectory(outputDir);

		HashMap reqMap = JsonUtils.parseJsonObject(paramSource);

		StringBuffer params = new StringBuffer();

		params.append(buildCommonParams());
		params.append("export.format=svg");
		params.append("^OZSEP^");
		params.append("pdf.filename=tmp.pdf");
		params.append("^OZSEP^");

		params.append("html5svgviewer.command=getpage");
		params.append("^OZSEP^");
		params.append("html5svgviewer.getpage_format=pdf");
		params.append("^OZSEP^");
		params.append("html5svgviewer.rootpath=");
		params.append(buildRootPath(sessionId));
		params.append("^OZSEP^");
		params.append("html5svgviewer.exportpath=");
		params.append(outputDir);
		params.append("^OZSEP^");
		params.append("html5svgviewer.docindex=");
		params.append(reqMap.get("docindex") == null ? "0" : reqMap.get("docindex").toString());
		params.append("^OZSEP^");
		params.append("html5svgviewer.pageindex=");
		params.append(reqMap.get("pagenum") == null ? "0" : reqMap.get("pagenum").toString());
		params.append("^OZSEP^");

		if(reqMap.get("imagedpi") != null) {
			params.append("pdf.convertedimagedpi=");
			params.append(reqMap.get("imagedpi").toString());
			params.append("^OZSEP^");
		}


		if(!StringUtil2.isNullOrEmpty(processorId)) {
			params.append("global.processorid=" + processorId);
			params.append("^OZSEP^");
		}
		final String paramFile = outputDir + "param.oz";

		this.viewerParamString = params.toString();
		execute(sessionId + "/pdfs/" + outputs[1], paramFile);
	}


	/**
	 * Writes comment as UTF-8 to filePath, replacing any existing file. Every exception is
	 * ignored, so the caller never learns of a failed write.
	 */
	public void writeFile(String filePath, String comment) {
		BufferedOutputStream bufferedOutputStream = null;
		try {
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(filePath));
			bufferedOutputStream.write(comment.getBytes("UTF-8"));

		} catch (Exception ex) {
		} finally {
			if (bufferedOutputStream != null) {
				try {
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				} catch (Exception ex) {
				}
			}

		}
	}

	/**
	 * File names inside the output directory: error.json holds the viewer's error text,
	 * error_init.mark signals a failed run, and frame_end.mark signals a completed new frame.
	 */
	static String ERROR_JSON_FILE = "error.json";
	static String ERROR_INIT_MARK = "error_init.mark";
	static String FRAME_END_MARK = "frame_end.mark";

	/**
	 * Success requires that error_init.mark is absent, unless the run timed out, and that
	 * frame_end.mark exists after the run. Every failure is caught and logged, never thrown; the
	 * outcome is left in successful and errorMessage.
	 */
	public void runNewFrame(String sessionId) {
		long st = System.currentTimeMillis();
		File f = null;
		boolean successful = false;
		try {
			this.checkViewerType();
			try {
				buildNewFrameParams(sessionId);
				f = new File(outputDir, ERROR_INIT_MARK);

				final File frameEndExportPng = new File(outputDir, FRAME_END_MARK);
                                // Sampled right after the run, before the time-out branch writes
                                // any mark.
                                final boolean doneExportPng = frameEndExportPng.exists();

				if (timedOut) {
					// On a time-out, error_init.mark is written for others to see. The
					// frame_end.mark check below still decides this job's result.
					writeFile(outputDir + ERROR_INIT_MARK, "Viewer time out " + "process in scheduler.");
				} else if (f.exists()) {
					String errorMessege = readFileText(outputDir + ERROR_JSON_FILE);
					errorMessage = "[ opz ] is not exported properly :" + errorMessege;
					throw new OZCPException(errorMessage);
				}

				if (!doneExportPng) {
					errorMessage = "frame_end.mark not found.";
					throw new OZCPException(errorMessage);
				}

				successful = true;
				log.info("Making opz Export files was successful.");
			} catch (Exception e) {
				errorMessage = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMessage, e);
			} finally {
				removeParamFile(successful, outputDir + "param.oz");
			}
		} catch(Throwable t) {
			// A SchedulerException is logged with its wrapped origin exception, so the log shows
			// the underlying cause.
			if ( t instanceof SchedulerException) {
				log.error(t.getMessage(), ((SchedulerException)t).getOriginEx());
			} else {
				log.error(t.getMessage(), t);
			}
		} finally {
			long et = System.currentTimeMillis();
			// Stored as the text "true" or "false" for isSuccessfulString.
			this.successful = "" + successful;
			this.markType = "END";
			executeTime = et - st;
		}
	}

	/**
	 * After the viewer run, outputs[0] must list at least one file accepted by
	 * ExcludedExtensionFilter. Otherwise the job fails with the collected viewer output. A
	 * timed-out run only writes error_init.mark and still reaches successful = true.
	 */
	public void requestExport(String sessionId, String[] outputs, String paramSource) {
		long st = System.currentTimeMillis();
		boolean successful = false;
		try {
			this.checkViewerType();
			try {
				buildExportRequest(sessionId, paramSource);
				if (timedOut) {
					writeFile(outputDir + ERROR_INIT_MARK, "Viewer time out process in scheduler.");
				} else {
					String validPath = outputs[0];
					File validFile = new File(validPath);
					File[] files = validFile.listFiles(new ExcludedExtensionFilter());
					// listFiles returns null when the directory is missing, which is treated the
					// same as an empty directory.
					if(files == null || files.length == 0) {
						String lastError = outputBuffer.toString();
						errorMessage = "[ ] is not exported properly :" + lastError;
						throw new OZCPException(errorMessage);
					}
				}
				successful = true;
				log.info("Making opz Export files was successful.");
			} catch(Exception e) {
				errorMessage = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMessage, e);
			} finally {
				removeParamFile(successful, outputDir + "param.oz");
			}
		} catch(Throwable t) {
			if ( t instanceof SchedulerException) {
				log.error(t.getMessage(), ((SchedulerException)t).getOriginEx());
			} else {
				log.error(t.getMessage(), t);
			}
		} finally {
			long et = System.currentTimeMillis();
			this.markType = "END";
			this.successful = "" + successful;
			executeTime = et - st;
		}
	}

	/**
	 * Rejects the viewer type "NONE" in any letter case. A null viewer type throws
	 * NullPointerException instead.
	 */
	private void checkViewerType() throws SchedulerException {
		String type = PropertiesManager.getViewerType();
		if(type.equalsIgnoreCase("NONE")) {
			errorMessage = "It's not supported when ViewType is NONE.";
			throw new SchedulerException(errorMessage);
		}
	}

	/**
	 * Same flow as requestExport, with a requestprint run.
	 */
	public void requestPrint(String sessionId, String[] outputs, String paramSource) {
		long st = System.currentTimeMillis();
		boolean successful = false;
		try {
			this.checkViewerType();
			try {
				buildPrintRequest(sessionId, paramSource);
				if (timedOut) {
					writeFile(outputDir + ERROR_INIT_MARK, "Viewer time out process in scheduler.");
				} else {
					String validPath = outputs[0];
					File validFile = new File(validPath);
					File[] files = validFile.listFiles(new ExcludedExtensionFilter());
					if(files == null || files.length == 0) {
						String lastError = outputBuffer.toString();
						errorMessage = "[ ] is not exported properly :" + lastError;
						throw new OZCPException(errorMessage);
					}
				}
				successful = true;
				log.info("Making opz Export files was successful.");
			} catch(Exception e) {
				errorMessage = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMessage, e);
			} finally {
				removeParamFile(successful, outputDir + "param.oz");
			}
		} catch(Throwable t) {
			if ( t instanceof SchedulerException) {
				log.error(t.getMessage(), ((SchedulerException)t).getOriginEx());
			} else {
				log.error(t.getMessage(), t);
			}
		} finally {
			long et = System.currentTimeMillis();
			this.markType = "END";
			this.successful = "" + successful;
			executeTime = et - st;
		}
	}

	/**
	 * No output file is checked, so only an exception from the builder makes this job fail; a
	 * time-out writes error_init.mark and still counts as success.
	 */
	public void requestSchedulerPrint(String sessionId) {
		long st = System.currentTimeMillis();
		boolean successful = false;
		try {
			this.checkViewerType();
			try {
				buildSchedulerPrintParams(sessionId);
				if (timedOut) {
					writeFile(outputDir + ERROR_INIT_MARK, "Viewer time out process in scheduler.");
				}

				successful = true;
				log.info("Making html5 print files was successful.");

			} catch (Exception e) {
				errorMessage = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMessage, e);
			} finally {
				removeParamFile(successful, outputDir + File.separator + "param.oz");
			}
		} catch(Throwable t) {
			if ( t instanceof SchedulerException) {
				log.error(t.getMessage(), ((SchedulerException)t).getOriginEx());
			} else {
				log.error(t.getMessage(), t);
			}
		} finally {
			long et = System.currentTimeMillis();
			this.markType = "END";
			this.successful = "" + successful;
			executeTime = et - st;

		}
	}

	/**
	 * Builds a PDF print run into exports/pdf/ under the session. It adds fixed PDF settings and
	 * forces saveonefile, pdf format and debug for each child report before copying exportMap.
	 */
	private void buildSchedulerPrintParams(String sessionId) throws IOException, OZCPException, Exception {
		outputDir = buildExportPath(6, sessionId);
		if (!isWithinRepository(outputDir)) {
			throw new IOException(outputDir + ": Invalid output directory");
		}

		// ディレクトリの作成
		ensureDirectory(outputDir);

		StringBuffer params = new StringBuffer();
		String paramKey = "", paramValue = "";
		String prefix = "";

		// Some keys from buildCommonParams (information.debug, export.mode and others) are
		// appended again below, so they appear twice in the string.
		params.append(buildCommonParams());
		params.append("export.format=pdf");
		params.append("^OZSEP^");
		params.append("export.saveonefile=true");
		params.append("^OZSEP^");
		params.append("information.debug=debug");
		params.append("^OZSEP^");
		params.append("export.mode=silent");
		params.append("^OZSEP^");
		params.append("export.confirmsave=false");
		params.append("^OZSEP^");

		params.append("applet.mode=export");
		params.append("^OZSEP^");
		params.append("applet.useprogressbar=false");
		params.append("^OZSEP^");

		params.append("applet.allowmultiframe=true");
		params.append("^OZSEP^");
		params.append("applet.showerrormessage=false");
		params.append("^OZSEP^");
		params.append("viewer.errorcommand=true");
		params.append("^OZSEP^");

		params.append("html5svgviewer.command=requestschedulerprint");
		params.append("^OZSEP^");

		params.append("html5svgviewer.rootpath=");
		params.append(buildRootPath(sessionId));
		params.append("^OZSEP^");
		params.append("html5svgviewer.exportpath=");
		params.append(outputDir);
		params.append("^OZSEP^");

		int cCount = 0;
		String viewerChildcount = exportMap.getProperty("viewer.childcount", "0");
		try {
			cCount = Integer.parseInt(viewerChildcount);
		} catch (NumberFormatException e1) {
		}
		String childFormat, childDebug, childSaveOneFile;

		// For a viewer.childcount of 2, this puts child1.* and child2.* entries into exportMap
		// itself, and they remain for later calls.
		for(int i = 1; i <= cCount; i++) {

			childSaveOneFile = "child" + i + ".export.saveonefile";
			exportMap.put(childSaveOneFile, "true");
			childFormat = "child" + i + ".export.format";
			exportMap.put(childFormat, "pdf");
			childDebug = "child" + i + ".information.debug";
			exportMap.put(childDebug, "debug");
		}

		// exportMap pairs, including the child keys just added, follow the fixed export.format=pdf
		// entry.
		Enumeration<?> e = exportMap.propertyNames().elements();
		while (e.hasMoreElements()) {
			paramKey = (String) e.nextElement();
			if( !(prefix.equals("")) ) {
				params.append(prefix + ".");
			}
			if(paramKey.endsWith("export.format")) {
				paramValue = exportMap.getProperty(paramKey, "");

				params.append(paramKey + "=" + paramValue);
				params.append("^OZSEP^");
			} else {

				paramValue = exportMap.getProperty(paramKey, "");


				params.append(paramKey + "=" + paramValue);
				params.append("^OZSEP^");
			}

		}

		final String paramFile = outputDir + File.separator + "param.oz";

		viewerParamString = params.toString();
		execute(sessionId, paramFile);
	}

	/**
	 * Same flow as requestSchedulerPrint, with the export builder.
	 */
	public void requestSchedulerExport(String sessionId) {
		long st = System.currentTimeMillis();
		boolean successful = false;
		try {
			this.checkViewerType();
			try {
				buildSchedulerExportParams(sessionId);
				if (timedOut) {
					writeFile(outputDir + ERROR_INIT_MARK, "Viewer time out process in scheduler.");
				}

				successful = true;
				log.info("Making html5 print files was successful.");

			} catch (Exception e) {
				errorMessage = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMessage, e);
			} finally {
				removeParamFile(successful, outputDir + File.separator + "param.oz");
			}
		} catch(Throwable t) {
			if ( t instanceof SchedulerException) {
				log.error(t.getMessage(), ((SchedulerException)t).getOriginEx());
			} else {
				log.error(t.getMessage(), t);
			}
		} finally {
			long et = System.currentTimeMillis();
			this.markType = "END";
			this.successful = "" + successful;
			executeTime = et - st;

		}
	}

	/**
	 * Same as buildSchedulerPrintParams, but writes into exports/export/ and takes the format from
	 * exportMap's export.format, which defaults to an empty string.
	 */
	private void buildSchedulerExportParams(String sessionId) throws IOException, OZCPException, Exception {
		outputDir = buildExportPath(7, sessionId);
		if (!isWithinRepository(outputDir)) {
			throw new IOException(outputDir + ": Invalid output directory");
		}

		// ディレクトリの作成
		ensureDirectory(outputDir);

		StringBuffer params = new StringBuffer();
		String paramKey = "", paramValue = "";
		String prefix = "";

		params.append(buildCommonParams());
		String format = exportMap.getProperty("export.format", "");
		params.append("export.format=" + format);
		params.append("^OZSEP^");
		params.append("^OZSEP^");
		params.append("information.debug=debug");
		params.append("^OZSEP^");
		params.append("export.mode=silent");
		params.append("^OZSEP^");
		params.append("export.confirmsave=false");
		params.append("^OZSEP^");

		params.append("applet.mode=export");
		params.append("^OZSEP^");
		params.append("applet.useprogressbar=false");
		params.append("^OZSEP^");

		params.append("applet.allowmultiframe=true");
		params.append("^OZSEP^");
		params.append("applet.showerrormessage=false");
		params.append("^OZSEP^");
		params.append("viewer.errorcommand=true");
		params.append("^OZSEP^");

		params.append("html5svgviewer.command=requestschedulerexport");
		params.append("^OZSEP^");

		params.append("html5svgviewer.rootpath=");
		params.append(buildRootPath(sessionId));
		params.append("^OZSEP^");
		params.append("html5svgviewer.exportpath=");
		params.append(outputDir);
		params.append("^OZSEP^");

		int cCount = 0;
		String viewerChildcount = exportMap.getProperty("viewer.childcount", "0");
		try {
			cCount = Integer.parseInt(viewerChildcount);
		} catch (NumberFormatException e1) {
		}
		String childFormat, childDebug;

		// Each child report gets the same format as the main report, along with debug.
		for(int i = 1; i <= cCount; i++) {

			childFormat = "child" + i + ".export.format";
			exportMap.put(childFormat, format);
			childDebug = "child" + i + ".information.debug";
			exportMap.put(childDebug, "debug");
		}

		Enumeration<?> e = exportMap.propertyNames().elements();
		while (e.hasMoreElements()) {
			paramKey = (String) e.nextElement();
			if( !(prefix.equals("")) ) {
				params.append(prefix + ".");
			}
			if(paramKey.endsWith("export.format")) {
				paramValue = exportMap.getProperty(paramKey, "");
				params.append(paramKey + "=" + paramValue);
				params.append("^OZSEP^");
			} else {
				paramValue = exportMap.getProperty(paramKey, "");
				params.append(paramKey + "=" + paramValue);
				params.append("^OZSEP^");
			}

		}

		final String paramFile = outputDir + File.separator + "param.oz";

		viewerParamString = params.toString();
		execute(sessionId, paramFile);
	}

	/**
	 * Reads the whole file and decodes it as UTF-8. result is only set after a complete read, so a
	 * missing or unreadable file gives "".
	 */
	private String readFileText(final String filePath) {
		BufferedInputStream bufferedInputStream = null;
		ByteArrayOutputStream baos = null;
		byte[] buf = new byte[2048];
		int cp = 0;
		String result = "";

		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(filePath));
			baos = new ByteArrayOutputStream();
			while ((cp = bufferedInputStream.read(buf)) != -1) {
				baos.write(buf, 0, cp);
			}
			result = new String(baos.toByteArray(), "UTF-8");

		} catch (IOException e) {
		} finally {
			try {
				if (bufferedInputStream != null)
					bufferedInputStream.close();
			} catch (IOException ex) {
			}
			try {
				if (baos != null)
					baos.close();
			} catch (IOException ex) {
			}
		}
		return result;
	}

	/**
	 * Renders one page to tmp.svg and gzips it to tmp.gzip. The result is ["true", "", gzip path]
	 * on success, or ["false", JSON with errcode and errmsg, ""] when an exception reaches the
	 * outer handler.
	 */
	public String[] getSvgPage(String sessionId, String[] outputs, String paramSource) throws SchedulerException {
		long st = System.currentTimeMillis();
		String[] rtnStrs = new String[3];
		boolean successful = false;
		try {
			this.checkViewerType();
			try {
				this.buildSvgParams(sessionId, outputs, paramSource);

				boolean retry = false;

				File f = new File(outputs[0], "tmp.svg");
				// A timed-out first run deletes any partial tmp.svg. The time-out check below then
				// reruns the builder once.
				if (timedOut) {
					if (f.exists()) {
						f.delete();
					}
				} else if (!f.exists()) {
					String vmsg = outputBuffer.toString();
					// The substring "oz app error" in the collected output marks a failure
					// reported by the viewer. A missing file without it gets one retry.
					if (vmsg.indexOf("oz app error") >= 0) {

						errorMessage = "[ " + "tmp.svg" + " ] is not exported properly :" + vmsg;
						throw new OZCPException(errorMessage);
					}
					log.debug("Retry direct export.");
					retry = true;
					this.buildSvgParams(sessionId, outputs, paramSource);
				} else {

					String vmsg = outputBuffer.toString();

					if (vmsg.indexOf("oz app error") >= 0) {
						errorMessage = "Making Export files was successful. but the error occurred : " + vmsg;
						throw new SchedulerException(errorMessage);

					}
				}

				// The viewer can run up to three times. For example, if the first run yields no
				// file, the retry runs; if that retry then times out, this branch runs it a third
				// time.
				if (timedOut) {
					log.debug("Viewer direct export time out. Retry export");
					timedOut = false;
					this.buildSvgParams(sessionId, outputs, paramSource);
					retry = true;
				}

				// Only a retried run can fail here. The time-out note is added only when the last
				// run timed out and no viewer output was collected.
				if (retry && !new File(outputs[0], "tmp.svg").exists()) {
					String errmsg = "[tmp.svg] is not exported properly";
					String vmsg = outputBuffer.toString();
					if (timedOut) {
						if (StringUtil2.isNullOrEmpty(vmsg)) {
							errmsg += " : Viewer direct export time out.";
						}
					}
					throw new OZCPException(errmsg);
				}

				successful = true;
				log.info("Making Export files was successful.");
			}

			catch (OZCPException e) {
				errorMessage = "Fail to create export files. :\n" + e.getMessage();
				throw new SchedulerException(errorMessage, e);

			} catch (IOException ioe) {
				errorMessage = "Fail to create export file." + ioe.getMessage();
				throw new SchedulerException(errorMessage, ioe);
			} catch (Exception e) {
				errorMessage = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMessage, e);
			} finally {
				// Uses the same path the builder wrote, outputDir + "param.oz".
				removeParamFile(successful, outputDir + "param.oz");
			}

			// Reached only when tmp.svg was produced; the gzip copy sits beside it as tmp.gzip.
			FileInputStream fis = new FileInputStream(new File(outputs[0], "tmp.svg"));
			File gzipFile = new File(outputs[0], "tmp.gzip");
			StreamUtil.gzip(fis, new FileOutputStream(gzipFile));



			rtnStrs[0] = "true";
			rtnStrs[1] = "";
			rtnStrs[2] = gzipFile.getAbsolutePath();

			long et = System.currentTimeMillis();
		} catch (Exception e) {
			long et = System.currentTimeMillis();

			errorMessage = "Fail to create export file." + e.getMessage();
			log.error(errorMessage, e);
			JSONObject errJ = new JSONObject();
			errJ.put("errcode", new Integer(20705003));
			errJ.put("errmsg", errorMessage);
			rtnStrs[0] = "false";
			rtnStrs[1] = errJ.toString();
			rtnStrs[2] = "";
		} finally {
			if (LogConfigurator2.pointFlags == 4 || LogConfigurator2.pointFlags == 5 ||
					LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7) {			
				monitorLog.info(buildStatusLine(
						taskName + ";GetPage", "END", this.getConcurrentCount(), this.getWaitQueueCount()));
			}			
			this.successful = "" + successful;
			this.markType = "END";
			executeTime = System.currentTimeMillis() - st;
			PropertiesManager.setTraceUDL(this);
		}

		return rtnStrs;
	}

	/**
	 * Returns one page as gzipped HTML from a per-page cache directory shared between callers. The
	 * directory sits under html_end when the session root holds frame_end.mark and under html_ing
	 * otherwise, followed by docindex-pagenum. For example, "/data/repo/s1/html_end/0-3/" with
	 * iEUrl extended by "&docindex=0&pagenum=3&htmlstatus=html_end&filename=contains_img_".
	 */
	public String[] getMhtPage(String sessionId, final HashMap reqMap, final String exportFile, final String iEUrl) throws SchedulerException {

		long st = System.currentTimeMillis();
		String[] rtnStrs = new String[3];

		FileInputStream fis = null;
		FileOutputStream fos = null;
		String iEImageUrl = iEUrl;
		String docIdx = reqMap.get("docindex") == null ? "0" : reqMap.get("docindex").toString();
		String pgIdx = reqMap.get("pagenum") == null ? "0" : reqMap.get("pagenum").toString();
		iEImageUrl += "&docindex=" + docIdx;
		iEImageUrl += "&pagenum=" + pgIdx;

		StringBuffer buff = new StringBuffer();
		buff.append(PropertiesManager.getSVGViewerRepositoryPath());
		buff.append(File.separator);
		buff.append(sessionId);
		buff.append(File.separator);
		String htmlStatus;

		if( new File(buff.toString() + FRAME_END_MARK).exists()) {
			htmlStatus = "html_end";
			buff.append(htmlStatus);
			iEImageUrl += "&htmlstatus=" + htmlStatus;
		} else {
			htmlStatus = "html_ing";
			buff.append(htmlStatus);
			iEImageUrl += "&htmlstatus=" + htmlStatus;
		}
		buff.append(File.separator);

		iEImageUrl += "&filename=" + "contains_img_";

		buff.append(reqMap.get("docindex") == null ? "0" : reqMap.get("docindex").toString());
		buff.append("-");
		buff.append(reqMap.get("pagenum") == null ? "0" : reqMap.get("pagenum").toString());
		buff.append(File.separator);

		String outPutPath = buff.toString();

		// Thrown before the main try, so this case ends the method with SchedulerException instead
		// of an error array, and without the monitor line or mark cleanup.
		if (!isWithinRepository(outPutPath)) {
			throw new SchedulerException("Invalid output path : " + outPutPath);
		}

		boolean successful = false;

		// viewer_start.mark means another caller is rendering this page, and viewer_success.mark
		// means tmp.gzip is ready to reuse.
		File f = new File(outPutPath + "viewer_start.mark");
		int time = PropertiesManager.getViewerTimeout();
		if(time > 0) {
			// Minutes to milliseconds; a configured 5 gives 300000. Zero or a negative value
			// leaves no limit.
			time = time * 60 * 1000;
		}

		// 同じページを処理中の他のビューアの終了を待つ
		long wst = System.currentTimeMillis();
		// Polls every 500 ms while another render is in progress. Once the limit passes, the stale
		// mark is deleted and this caller goes ahead.
		while(f.exists()) {
			try {
				long wet = System.currentTimeMillis();
				if(time > 0 && (wet - wst) > time) {
					new File(outPutPath + "viewer_start.mark").delete();
					break;
				}
				Thread.sleep(500);
			} catch (InterruptedException ie) {
				continue;
			}
		}

		// An earlier successful render is reused without running the viewer, and this call records
		// "true".
		if(new File(outPutPath + "viewer_success.mark").exists()) {
			successful = true;
		}

		try {

			if(!successful) {
				try {
					// Claims the page by creating viewer_start.mark. Failure to create the
					// directory or the mark is ignored, and the build below then reports any
					// problem.
					ensureDirectory(outPutPath);
					new FileOutputStream(outPutPath + "viewer_start.mark").close();
				} catch (IOException ie) {
				}

				this.checkViewerType();
				try {
					this.buildHtmlParams(sessionId, outPutPath, exportFile, reqMap, iEImageUrl);

					boolean retry = false;

					File f1 = new File(outPutPath, "tmp.html");
					// Same retry logic as getSvgPage, applied to tmp.html.
					if (timedOut) {
						if (f1.exists()) {
							f1.delete();
						}
					} else if (!f1.exists()) {
						String vmsg = outputBuffer.toString();
						if (vmsg.indexOf("oz app error") >= 0) {
							errorMessage = "[ " + "tmp.html" + " ] is not exported properly :" + vmsg;
							throw new OZCPException(errorMessage);
						}
						log.debug("Retry direct export.");
						retry = true;
						this.buildHtmlParams(sessionId, outPutPath, exportFile, reqMap, iEImageUrl);
					} else {

						String vmsg = outputBuffer.toString();

						if (vmsg.indexOf("oz app error") >= 0) {
							errorMessage = "Making Export files was successful. but the error occurred : " + vmsg;
							throw new SchedulerException(errorMessage);

						}
					}

					if (timedOut) {
						log.debug("Viewer direct export time out. Retry export");
						timedOut = false;
						this.buildHtmlParams(sessionId, outPutPath, exportFile, reqMap, iEImageUrl);
						retry = true;
					}

					if (retry && !new File(outPutPath, "tmp.html").exists()) {
						String errmsg = "[tmp.html] is not exported properly";
						String vmsg = outputBuffer.toString();
						if (timedOut) {
							if (StringUtil2.isNullOrEmpty(vmsg)) {
								errmsg += " : Viewer direct export time out.";
							}
						}
						throw new OZCPException(errmsg);
					}

					successful = true;
					log.info("Making Export files was successful.");
				}

				catch (OZCPException e) {
					errorMessage = "Fail to create export files. :\n" + e.getMessage();
					throw new SchedulerException(errorMessage, e);

				} catch (IOException ioe) {
					errorMessage = "Fail to create export file." + ioe.getMessage();
					throw new SchedulerException(errorMessage, ioe);
				} catch (Exception e) {
					errorMessage = "Fail to create export file." + e.getMessage();
					throw new SchedulerException(errorMessage, e);
				} finally {
					// outputDir was set to outPutPath by buildHtmlParams, so this is the same
					// param.oz that was written.
					removeParamFile(successful, outputDir + "param.oz");
				}

				fis = new FileInputStream(new File(outPutPath, "tmp.html"));

				File gzipFile = new File(outPutPath, "tmp.gzip");

				fos = new FileOutputStream(gzipFile);
				StreamUtil.gzip(fis, fos);

				try {
					// Written only after tmp.gzip is complete, so callers that see the mark can
					// return the cached file.
					new FileOutputStream(outPutPath + "viewer_success.mark").close();
				} catch (IOException ie) {
				}
				rtnStrs[0] = "true";
				rtnStrs[1] = "";
				rtnStrs[2] = gzipFile.getAbsolutePath();

			} else {
				// Cached branch: it returns the tmp.gzip left by the render that wrote
				// viewer_success.mark.
				File gzipFile = new File(outPutPath, "tmp.gzip");

				rtnStrs[0] = "true";
				rtnStrs[1] = "";
				rtnStrs[2] = gzipFile.getAbsolutePath();

			}

			long et = System.currentTimeMillis();
		} catch (Exception e) {

			// Streams are closed here when an exception ends the render.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ie) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ie) {
				}
			}

			long et = System.currentTimeMillis();

			errorMessage = "Fail to create export file." + e.getMessage();
			log.error(errorMessage, e);
			JSONObject errJ = new JSONObject();
			errJ.put("errcode", new Integer(20705012));
			errJ.put("errmsg", errorMessage);
			rtnStrs[0] = "false";
			rtnStrs[1] = errJ.toString();
			rtnStrs[2] = "";
		} finally {
			if (LogConfigurator2.pointFlags == 4 || LogConfigurator2.pointFlags == 5 ||
					LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7) {
				monitorLog.info(buildStatusLine(
						taskName + ";GetMHTPage", "END", this.getConcurrentCount(), this.getWaitQueueCount()));
			}			
			this.markType = "END";
			this.successful = "" + successful;
			executeTime = System.currentTimeMillis() - st;

			PropertiesManager.setTraceUDL(this);

			// The start mark is removed on every path through this try, so waiting callers can
			// continue.
			new File(outPutPath + "viewer_start.mark").delete();
		}
		return rtnStrs;
	}

	/**
	 * Same flow as getSvgPage for tmp.pdf, but the successful result is the uncompressed PDF path.
	 */
	public String[] getPdfPage(String sessionId, String[] outputs, String paramSource) throws SchedulerException {

		long st = System.currentTimeMillis();
		boolean successful = false;
		String[] rtnStrs = new String[3];

		try {
			this.checkViewerType();
			try {
				this.buildPdfParams(sessionId, outputs, paramSource);
				boolean retry = false;

				File f = new File(outputs[0], "tmp.pdf");
				if (timedOut) {
					if (f.exists()) {
						f.delete();
					}
				} else if (!f.exists()) {
					String vmsg = outputBuffer.toString();
					if (vmsg.indexOf("oz app error") >= 0) {
						errorMessage = "[ " + "tmp.pdf" + " ] is not exported properly :" + vmsg;
						throw new OZCPException(errorMessage);
					}
					log.debug("Retry direct export.");
					retry = true;
					this.buildPdfParams(sessionId, outputs, paramSource);
				} else {

					String vmsg = outputBuffer.toString();

					if (vmsg.indexOf("oz app error") >= 0) {
						errorMessage = "Making Export files was successful. but the error occurred : " + vmsg;
						throw new SchedulerException(errorMessage);

					}
				}

				if (timedOut) {
					log.debug("Viewer direct export time out. Retry export");
					timedOut = false;
					this.buildPdfParams(sessionId, outputs, paramSource);
					retry = true;
				}

				if (retry && !new File(outputs[0], "tmp.pdf").exists()) {
					String errmsg = "[tmp.pdf] is not exported properly";
					String vmsg = outputBuffer.toString();
					if (timedOut) {
						if (StringUtil2.isNullOrEmpty(vmsg)) {
							errmsg += " : Viewer direct export time out.";
						}
					}
					throw new OZCPException(errmsg);
				}

				successful = true;
				log.info("Making Export files was successful.");
			}

			catch (OZCPException e) {
				errorMessage = "Fail to create export files. :\n" + e.getMessage();
				throw new SchedulerException(errorMessage, e);

			} catch (IOException ioe) {
				errorMessage = "Fail to create export file." + ioe.getMessage();
				throw new SchedulerException(errorMessage, ioe);
			} catch (Exception e) {
				errorMessage = "Fail to create export file." + e.getMessage();
				throw new SchedulerException(errorMessage, e);
			} finally {
				removeParamFile(successful, outputDir + "param.oz");
			}

			File file = new File(outputs[0], "tmp.pdf");

			rtnStrs[0] = "true";
			rtnStrs[1] = "";
			rtnStrs[2] = file.getAbsolutePath();

			long et = System.currentTimeMillis();
		} catch (Exception e) {
			long et = System.currentTimeMillis();

			errorMessage = "Fail to create export file." + e.getMessage();
			log.error(errorMessage, e);
			JSONObject errJ = new JSONObject();
			errJ.put("errcode", new Integer(20705013));
			errJ.put("errmsg", errorMessage);
			rtnStrs[0] = "false";
			rtnStrs[1] = errJ.toString();
			rtnStrs[2] = "";
		} finally {
			if (LogConfigurator2.pointFlags == 4 || LogConfigurator2.pointFlags == 5 ||
					LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7) {
				monitorLog.info(buildStatusLine(
						taskName + ";GetPDFPage", "END", this.getConcurrentCount(), this.getWaitQueueCount()));
			}			
			this.successful = "" + successful;
			this.markType = "END";
			executeTime = System.currentTimeMillis() - st;

			PropertiesManager.setTraceUDL(this);
		}
		return rtnStrs;
	}

	/**
	 * Uses the viewer name "default", so ActiveX mode takes the ozcViewer.exe branch of
	 * buildViewerCommand.
	 */
	private boolean execute(String sessionName,String paramFile) throws OZCPException {
		return executeViewer(sessionName, paramFile, "default");
	}

	/**
	 * Runs the viewer once while holding a slot of the shared ThrottleGate and sets timedOut for
	 * the caller. The gate is released in each shown exit: a failed parameter-file write, the end
	 * of the ReportThread, or the finally of the process path. The process path returns the local
	 * successful, which stays false. The builders ignore the return value and judge success by
	 * output files.
	 */
	private boolean executeViewer(String sessionName,String paramFile, String viewerName) throws OZCPException {
		final ThrottleGate waiter = PeriodicCheckThread.waiter;
		waiter.acquire();
		Process target = null;
		boolean successful = false;
		ProcessTimeoutWatcher watcher = null;
		String taskName = PathNormalizer.normalize(sessionName);
		// Stored so the END monitor lines in run and the page getters can name the same task.
		this.taskName = taskName;
		this.markType = "EXE";
		if (LogConfigurator2.pointFlags == 2 || LogConfigurator2.pointFlags == 3 ||
				LogConfigurator2.pointFlags == 6 || LogConfigurator2.pointFlags == 7) {
			monitorLog.info(buildStatusLine(taskName + ";"+ this.actionName, "EXE", this.getConcurrentCount(), this.getWaitQueueCount()));
		}
		String cmd = null;
		final String viewerType = PropertiesManager.getViewerType();
		if (viewerType.equalsIgnoreCase("Applet")) {
			int tm = PropertiesManager.getViewerTimeout();
			ReportThread rt = null;
			// With a removal setting below 2 and the API available, ReportThread receives the
			// parameter string itself (flag false) and no file is written. Otherwise the file is
			// written and its path is passed (flag true).
			if (PropertiesManager.isRemoveParamFile() < 2 && ReportThread.isApiAvailable()) {
				rt = new ReportThread(log, outputBuffer, viewerParamString, false);
			} else {
				try {
					writeParamFile(paramFile);
				} catch (OZCPException e) {
					waiter.release();
					throw e;
				}
				rt = new ReportThread(log, outputBuffer, paramFile, true);
			}
			PropertiesManager.setTraceUDL(this);
			// The timeout is in minutes. A thread still alive after join(tm * 60000) marks
			// timedOut and is interrupted; a timeout of 0 waits without limit.
			if (tm > 0) {

				rt.start();
				log.debug("Time out check start...");
				try {
					rt.join(tm * 60 * 1000);
				} catch (InterruptedException e) {
					log.error(e.getMessage());
				}
				if(rt.isAlive()) {
					timedOut = true; 
					log.debug("process is remove.");
					rt.interrupt();
					log.debug("Time out check finish...");
				} else {
					log.debug("Time out check finish...");
					timedOut = false;
				}
			} else {
				rt.start();
				try {
					rt.join();
				} catch (InterruptedException e) {
					log.error(e.getMessage());
				}
				timedOut = false;
				log.debug("Time out check is false.");
			}

			waiter.release();
			// A run that ended on its own but reported failure throws, while a timed-out run
			// returns and leaves the retry decision to the caller.
			if (!timedOut && !rt.isSuccess()) throw new OZCPException("Viewer execution error : the report engine failed.");
			return rt.isSuccess();
		}

		try {
			writeParamFile(paramFile);
		} catch (OZCPException e) {
			waiter.release();
			throw e;
		}
		// For the default ActiveX viewer found under viewer/, this gives: viewer/ozcViewer.exe
		// /file "<paramFile>" /token "^OZSEP^".
		cmd = buildViewerCommand(viewerName) + "\"" + paramFile + "\" /token \"" + "^OZSEP^" + "\"";
		try {
			PropertiesManager.setTraceUDL(this);
			if(AppenderLoader.useCommandLine) {
				// The array form passes the viewer path, the switch, the quoted file, /token and
				// the quoted token as separate arguments.
				target = Runtime.getRuntime().exec(buildViewerCommandParts(cmd, paramFile));
			} else {
				target = Runtime.getRuntime().exec(cmd);
			}

			// タイムアウト監視用スレッド
			watcher = new ProcessTimeoutWatcher(this, target);
			watcher.start();
			PeriodicCheckThread.registerProcess(target);
			BufferedReader br = null;
			try {
				String line;

				br = new BufferedReader(new InputStreamReader(target.getInputStream()));
				// Reads stdout until the process closes it, then waitFor collects the exit.
				while ((line = br.readLine()) != null) {
					outputBuffer.append(line); 
				}
			} catch (Exception exp) {
				log.error("Error : " + exp.getMessage());
			} finally {
				try { br.close(); } catch (Exception ex) { }
			}
			target.waitFor();

		} catch (Exception e) {
			throw new OZCPException("Viewer execution error : " + e.getMessage());
		} finally {
			try {
				// The process is destroyed only when unregisterProcess returns true for it.
				if (PeriodicCheckThread.unregisterProcess(target)) {
					target.destroy();
				}
				waiter.release();
				if (watcher != null) {
					timedOut = watcher.isTimedOut();
					watcher.setStopped(true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		return successful;
	}

	/**
	 * Splits cmd around the last "ozcViewer.exe". cmds[1] is the five characters after the name
	 * and one space. With "viewer/ozcViewer.exe /file ..." this gives cmds[0] =
	 * "viewer/ozcViewer.exe" and cmds[1] = "/file". The rest of the arguments are rebuilt from
	 * pramFile.
	 */
	private String[] buildViewerCommandParts(String cmd, String pramFile) {
		String[] cmds = new String[5];
		int paraIndex = cmd.lastIndexOf("ozcViewer.exe");
		cmds[0] = cmd.substring(0, paraIndex + "ozcViewer.exe".length());
		cmds[1] = cmd.substring(paraIndex + "ozcViewer.exe".length() + 1, paraIndex + "ozcViewer.exe".length() + 6);
		cmds[2] = "\"" + pramFile + "\"";
		cmds[3] = "/token";
		cmds[4] = "\"^OZSEP^\"";

		return cmds;
	}

	/**
	 * Builds the command prefix up to and including the file switch. ActiveX uses a viewer
	 * executable and Sun1.3 a JavaW launch; any other type returns "".
	 */
	private String buildViewerCommand(final String viewerName) {

		StringBuffer cmd = new StringBuffer();
		String viewerType = PropertiesManager.getViewerType();
		String ozcViewerDir = PropertiesManager.getViewerDir();

		if (viewerType.equalsIgnoreCase("ActiveX")) {
			if (viewerName.equalsIgnoreCase("AViewer")) {
				String aViewerExeName = "OZAViewer.exe";
				String aViewerDir = PropertiesManager.getAViewerDir();

				// A local viewer/ directory is preferred. Otherwise the configured directory is
				// used, with a trailing "/" added when it lacks one.
				if (new File("viewer/" + aViewerExeName).exists()) {
					cmd.append("aviewer/");

				} else if (aViewerDir != null && aViewerDir.length() > 0) {
					if (aViewerDir.toLowerCase().endsWith(aViewerExeName)) {
						cmd.append(aViewerDir.substring(0, aViewerDir.length() - aViewerExeName.length()));

					} else if (!aViewerDir.endsWith("/")) {
						cmd.append(aViewerDir + "/");

					} else {
						cmd.append(aViewerDir);

					}
				} else {
					cmd.append("");

				}

				cmd.append(aViewerExeName + " /file ");

			} else {
				if (new File("viewer/ozcViewer.exe").exists()) {
					cmd.append("viewer/");

				} else if (ozcViewerDir != null && ozcViewerDir.length() > 0) {
					if (ozcViewerDir.toLowerCase().endsWith("ozcViewer.exe")) {
						cmd.append(ozcViewerDir.substring(0, ozcViewerDir.length() - "ozcViewer.exe".length()));
					} else if (!ozcViewerDir.endsWith("/")) {
						cmd.append(ozcViewerDir + "/");
					} else {
						cmd.append(ozcViewerDir);
					}
				} else {
					cmd.append("");
				}

				cmd.append("ozcViewer.exe /file ");
			}
		} else if (viewerType.equalsIgnoreCase("Sun1.3")) {

			String javaPath = System.getProperty("java.home");
			String binDir = "";

			if (javaPath != null && javaPath.length() >= 1) {
				// A java.home ending in "jre" becomes the sibling bin directory, so
				// "C:\\java\\jre" gives "C:\\java\\bin\\". Any other value gives "", which leaves
				// JavaW to be found on the path.
				javaPath = javaPath.endsWith("jre") ? javaPath.substring(0, javaPath.length() - 3) + "bin\\" : "";
				binDir = javaPath;
			}

			if (new File("viewer/oz13app.jar").exists()) {
				cmd.append(binDir);

				cmd.append("JavaW -cp viewer/oz13app.jar oz.application.OZIEApplication");
				cmd.append(" /ozpath viewer/");
			} else {
				String ozcViewerPath;

				if (ozcViewerDir != null && ozcViewerDir.length() > 0) {
					if (ozcViewerDir.toLowerCase().endsWith("oz13app.jar")) {
						ozcViewerPath = ozcViewerDir;
					} else {
						if (!ozcViewerDir.endsWith("/")) {
							ozcViewerPath = ozcViewerDir + "/oz13app.jar";
						} else {
							ozcViewerPath = ozcViewerDir + "oz13app.jar";
						}
					}
				} else {
					ozcViewerPath = "oz13app.jar";
				}

				cmd.append(binDir);
				cmd.append("JavaW -cp " + ozcViewerPath + " oz.application.OZIEApplication");
			}
			cmd.append(" /slp false");
		}

		return cmd.toString();
	}

	/**
	 * Formats a tab-and-bar separated line of mode, used MB, total MB, running count, waiting
	 * count and name. The MB values come from integer division before the float cast, so 536870912
	 * bytes prints as 512.0.
	 */
	private String buildStatusLine(final String fileName, final String mode, int executeCount, int waitCount) {
		Runtime runtime = Runtime.getRuntime();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		long use = total - free;
		float mbUse = (float)(use / 1024 / 1024);
		float mbTotal = (float)(total / 1024 / 1024);
		StringBuffer sb = new StringBuffer();
		sb.append(mode);
		sb.append("\t | ");
		sb.append(mbUse);
		sb.append("MB\t | ");
		sb.append(mbTotal);
		sb.append("MB\t | ");
		sb.append(executeCount);
		sb.append("\t | ");
		sb.append(waitCount);
		sb.append("\t | ");
		sb.append(fileName);
		sb.append("\t");
		return sb.toString();
	}

	/**
	 * Handles the parameter file after a run according to isRemoveParamFile. A value of 2 or more
	 * leaves everything as it is.
	 */
	private void removeParamFile(final boolean successful, final String paramFile) {
		if(PropertiesManager.isRemoveParamFile() < 2) {
			// In API mode no file was written during the run. It is written now only when the run
			// failed and the setting is not 1; for example, setting 0 with a failure writes it.
			if(PropertiesManager.getViewerType().equalsIgnoreCase("Applet") && ReportThread.isApiAvailable()) {
				if(PropertiesManager.isRemoveParamFile() == 1 || successful) {
				} else {
					try {
						writeParamFile(paramFile);
					} catch (OZCPException e) {
					}
				}
			} else {
				// In file mode the file is deleted when the run succeeded or the setting is 1.
				// Setting 0 with a failure keeps it.
				if(successful || PropertiesManager.isRemoveParamFile() == 1) {
				} else {
					return;
				}

				File pro = new File(paramFile);
				if(pro.exists()) {
					if(pro.delete()) {
						log.debug("Remove parameter file :" + pro.getAbsolutePath()); 
					} else {
						log.debug("Fail to remove parameter file :" + pro.getAbsolutePath()); 

					}
				}
			}
		}
	}

	/**
	 * Changes sp in place and returns the same object. For each key ending ".fetchtype" whose
	 * value is "concurrent", every key ending ".clientdmtype" with value "normal" becomes
	 * "memory", whatever its prefix. For example, a.fetchtype=concurrent turns
	 * b.clientdmtype=normal into memory.
	 */
	private SortProperties normalizeFetchType(SortProperties sp) {

		SortProperties rtnProperties = sp;
		String clientDMType = "";
		String fetchType = "";
		String key = "";
		String clientDMTypeKey = "";

		Enumeration<?> e = sp.propertyNames().elements();
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			if(key.toLowerCase().endsWith(".fetchtype")) {
				fetchType = sp.getProperty(key, "batch");
				Enumeration<?> e2 = sp.propertyNames().elements();
				while (e2.hasMoreElements()) {
					key = (String) e2.nextElement();
					if(key.toLowerCase().endsWith(".clientdmtype")) {
						clientDMTypeKey = key;
						clientDMType = sp.getProperty(key, "memory");

						if(fetchType.equalsIgnoreCase("concurrent") && clientDMType.equalsIgnoreCase("normal")) {

							rtnProperties.setProperty(clientDMTypeKey, "memory");
							log.debug("FETCH_MODE='CONCURRENT' AND CLIENTDMTYPE='NORMAL' does not supported.");
							log.debug("CLIENTDMTYPE value is converted 'MEMORY'.");
						}
					}
				}
			}
		}
		return rtnProperties;
	}

	/**
	 * Milliseconds of the last job, overwritten by run with the time from its own start.
	 */
	private long executeTime = 0;

	public long getExecuteTime() {
		return executeTime;
	}

	private Vector exportedFiles = null;

	/**
	 * Returns a new array copied from exportedFiles, or null when the list is null or empty.
	 */
	public String[] getExportedFileName() {
		String[] rtnStrs = null;
		if(null != exportedFiles && exportedFiles.size() > 0) {
			rtnStrs = new String[exportedFiles.size()];
			exportedFiles.copyInto(rtnStrs);
			return rtnStrs;
		}
		return null;
	}

	/**
	 * Empty until a job finishes, then "true" or "false".
	 */
	private String successful = "";

	public String isSuccessfulString() {
		return successful;
	}

	/**
	 * Holds the last failure text set by any job step; it is not cleared when a later job
	 * succeeds.
	 */
	private String errorMessage = "";

	public String getErrorMsg() {
		return errorMessage;
	}

	public String getSchedulingType() {
		return "";
	}

	/**
	 * The full parameter string of the most recent build, shared by every builder.
	 */
	private String viewerParamString = "";
	private String taskId;

	public String getViewerParamString() {
		return viewerParamString;
	}

	public void setTaskID(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskID() {
		return this.taskId;
	}

	public void setProcessorId(String processorId) {
		this.processorId = processorId;
	}

	public String getSVGType() {
		return this.actionName;
	}

	public String[] getReportFiles() {
		return new String[] { "", "" };
	}
	
	/**
	 * Number of slots in use in the ThrottleGate shared by all tasks.
	 */
	public int getConcurrentCount() {
		return PeriodicCheckThread.waiter.inUse();
	}

	/**
	 * Counts both tasks still queued in the scheduler and tasks waiting at the gate.
	 */
	public int getWaitQueueCount() {
		return OZScheduler.queue.taskCount() + PeriodicCheckThread.waiter.queueLength();
	}

	/**
	 * Empty at first, then "EXE" while executeViewer runs, and "END" once a job finishes.
	 */
	private String markType = "";

	public String getMarkType() {
		return markType;
	}

	public long getFreeMemory() {
		return java.lang.Runtime.getRuntime().freeMemory();
	}

	public long getTotalMemory() {
		return java.lang.Runtime.getRuntime().totalMemory();
	}

	/**
	 * Returns the current clock time in milliseconds, not a duration.
	 */
	public long getServiceTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns the same map the builders change, so any additions they made are visible to the
	 * caller.
	 */
	public SortProperties getExportMap() {
		return exportMap;
	}

	public void setExportMap(SortProperties exportMap) {
		this.exportMap = exportMap;
	}

}
