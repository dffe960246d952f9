/*
 * Serves a document viewer's export requests against a repository directory tree whose root comes
 * from PropertiesManager. It starts SVGExportTask jobs for pages, exports, prints and frames, and
 * records a trace target for each. It then answers later calls by checking the marker files those
 * jobs leave under the document folder. Page and file calls return a Hashtable of "result",
 * "errMsg"/"fileName" and "file", and status and request calls return JSON carrying errcode and
 * errmsg. Every path built from a caller's id or token is first checked with isInsideRepository.
 * Request methods poll PropertiesManager's idle flag before stamping a new idle time, so they
 * share that global state with the scheduler.
 */
package oz.scheduler.export;

import com.ralreto.log4oz.OZLog;
import com.ralreto.zip.ZipEntry;
import com.ralreto.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import oz.framework.cp.ParamCipher;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.LogConfigurator2;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.result.PeriodicCheckThread;
import oz.scheduler.udl.impl.OZEndTargetImpl;
import oz.scheduler.udl.impl.OZRequestTargetImpl;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.StreamUtil;
import oz.version.OZSCHEDULERVER;

/**
 * Holds no per-instance state; all methods work on the file system, the static file-name fields
 * and PropertiesManager's shared settings.
 */
public class SvgExportApi {

	/**
	 * apiLog takes errors and configuration notices, while monitorLog takes the tab-separated
	 * request lines built by formatLogLine.
	 */
	private static final OZLog apiLog = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".SVGOutterProcAPI"); 
	private static final OZLog monitorLog = OZLogManager.getLogger("scheduler_monitor"); 
	
	/**
	 * Marker and data file names read from report, document and export folders. Callers test that
	 * a .mark file exists before they read the .json of the same stage, so a .json is never read
	 * for a stage whose mark is absent.
	 */
	private static String docInitJsonName = "doc_init.json";
	private static String docEndJsonName = "doc_end.json";
	private static String frameEndJsonName = "frame_end.json";
	private static String frameInitJsonName = "frame_init.json";
	private static String exportEndMarkName = "export_end.mark";
	private static String frameEndMarkName = "frame_end.mark";
	private static String docInitMarkName = "doc_init.mark";
	private static String docEndMarkName = "doc_end.mark";
	private static String frameInitMarkName  = "frame_init.mark";
	
	/**
	 * When error.mark exists in a folder, error.json beside it holds the message returned to the
	 * caller or served as the result file.
	 */
	private static String errorJsonName = "error.json";
	private static String errorMarkName = "error.mark";

	/**
	 * Builds one monitor line: state, used heap, total heap, the two counters and the task id,
	 * joined by tab and "|" separators.
	 */
	private String formatLogLine(String taskID, String state, int queue, int run) {
		Runtime tRuntime = Runtime.getRuntime();
		long totalVal = tRuntime.totalMemory();
		long freeVal = tRuntime.freeMemory();
		// Each division is done on longs before the float cast, so the MB figures are whole
		// numbers. For example, 157,286,400 bytes used gives 150, printed as "150.0MB".
		return state + "\t | " + 
				(float)((totalVal - freeVal)/1024/1024) + "MB\t | " + 
				(float)(totalVal/1024/1024) + "MB\t | " + 
				queue + "\t | " + 
				run + "\t | " + 
				 taskID + "\t";
	}
	
	/**
	 * Runs a synchronous SVG page request. It returns an "expired" error map when the document
	 * folder is outside the repository or gone, and otherwise fills "result", "errMsg" and "file"
	 * from the three-element array that SVGExportTask.getSvgPage returns.
	 */
	public Hashtable getSvgPage(String documentId, String pageDescription, String usrnoSession) throws SchedulerException {
		Hashtable result = new Hashtable();
		
		// paths[1] becomes the per-request segment of the task id, so the same call also names the
		// svgs sub-folder for this request.
		String[] paths = ViewerPaths.buildExportPaths(4, documentId);
		String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
		String documentPath = rootPath + File.separator + documentId;
		File rootDir = new File(documentPath);
		// Containment is tested before existence, so an id such as "../x" is rejected even if that
		// folder exists elsewhere.
		if (!isInsideRepository(rootPath, documentPath) || !rootDir.exists()) {
			JSONObject tJson = new JSONObject();
			tJson.put(errCodeKey, new Integer(20705011));
			tJson.put(errMsgKey, documentId+" is expired.");
			result.put("result", "false");
			result.put("errMsg", tJson.toString());
			result.put("file", "");
			return result;
		}

		// Task ids have the form "<documentId>/svgs/<paths[1]>;GetPage", and the same id goes to
		// the trace target and the task.
		String taskID = documentId+ "/svgs/" + paths[1] + ";" + "GetPage";
		SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
		OZRequestTargetImpl trgt = new OZRequestTargetImpl();
		trgt.setTaskID(taskID);
		trgt.setSVGType("GetPage");
		trgt.setExportMap(rpCfg);
		PropertiesManager.setTraceUDL(trgt);
		// Stamping the idle time on every request keeps the scheduler's idle timer current.
		PropertiesManager.setIdleTime(System.currentTimeMillis());
			// Monitor lines are written only when pointFlags is 1, 3, 5 or 7. Those are the odd
			// values, so within 0 to 7 the test holds exactly when the lowest bit is set.
			if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
			{	
				monitorLog.info(formatLogLine(taskID, "REQ",
						getRunningCount(), getLoad()));
		}
		SVGExportTask scf = new SVGExportTask();
		scf.setTaskID(taskID);
		scf.setProcessorId(usrnoSession);
		scf.setExportMap(rpCfg);
		scf.actionName = "GetPage";
		// The task runs on the calling thread, and its array is read by position: index 0 is the
		// result flag, 1 the error text and 2 the file path.
		String[] executeResult = scf.getSvgPage(documentId, paths, pageDescription);
		result.put("result", executeResult[0]);
		result.put("errMsg", executeResult[1]);
		result.put("file", executeResult[2]);
		
		return result;
	}
	
	/**
	 * Fetches one page as MHT. The page description is parsed here so that docindex and pagenum
	 * can build the page key, and a parse failure returns a false result with its own error code
	 * and no task.
	 */
	public Hashtable getMhtPage(String documentId, String pageDescription, String cacheSession, String usrnoSession) throws SchedulerException {
		Hashtable result = new Hashtable();
		String pagenum;
		
		String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
		String documentPath = rootPath + File.separator + documentId;
		
		File rootDir = new File(documentPath);
		// Existence is tested before containment here, and both branches build the same "expired"
		// reply.
		if (!rootDir.exists()) {
			JSONObject tJson = new JSONObject();
			tJson.put(errCodeKey, new Integer(20705011));
			tJson.put(errMsgKey, documentId+" is expired.");
			result.put("result", "false");
			result.put("errMsg", tJson.toString());
			result.put("file", "");
			return result;
		}

		if (!isInsideRepository(rootPath, documentPath)) {
			JSONObject tJson = new JSONObject();
			tJson.put(errCodeKey, new Integer(20705011));
			tJson.put(errMsgKey, documentId+" is expired.");
			result.put("result", "false");
			result.put("errMsg", tJson.toString());
			result.put("file", "");
			return result;
		}

		HashMap data = null;
		try {
			// The parsed map is used twice: to build the page key and, through mapToProperties, as
			// the export configuration.
			data = JsonUtils.parseJsonObject(pageDescription);
		} catch (ParseException e) {
			String errMsg = "Fail to create export file." + e.getMessage();
			JSONObject tJson = new JSONObject();
			tJson.put(errCodeKey, new Integer(20705012));
			tJson.put(errMsgKey, errMsg);
			result.put("result", "false");
			result.put("errMsg", tJson.toString());
			result.put("file", "");
			return result;
		}
		
		// A missing docindex or pagenum defaults to "0".
		String docIndex = (data.get("docindex") == null) ? "0" : data.get("docindex").toString();
		String docPageStr = docIndex + "-";
		pagenum = data.get("pagenum") == null ? "0" : data.get("pagenum").toString();
		// The page key is "<docindex>-<pagenum>". For example, docindex 1 and pagenum 4 give
		// "1-4", and a description with neither key gives "0-0".
		pagenum = docPageStr+pagenum;
		
		// The page key appears in the task id as "<documentId>/html/1-4;GetMHTPage".
		String taskID = documentId+ "/html/" + pagenum + ";" + "GetMHTPage";
		
		OZRequestTargetImpl trgt = new OZRequestTargetImpl();
		SortProperties rpCfg = JsonUtils.mapToProperties(data, usrnoSession);
		trgt.setTaskID(taskID);
		trgt.setSVGType("GetMHTPage");
		trgt.setExportMap(rpCfg);
		PropertiesManager.setTraceUDL(trgt);
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
		{	
			monitorLog.info(formatLogLine(taskID, "REQ",
					getRunningCount(), getLoad()));
	}
		SVGExportTask scf = new SVGExportTask();
		scf.setTaskID(taskID);
		scf.setProcessorId(usrnoSession);
		scf.setExportMap(rpCfg);
		scf.actionName = "GetMHTPage";
		// cacheSession is passed only to the task, and the parsed map goes along with the page
		// key.
		String[] executeResult = scf.getMhtPage(documentId, data, pagenum, cacheSession);
		result.put("result", executeResult[0]);
		result.put("errMsg", executeResult[1]);
		result.put("file", executeResult[2]);
		
		return result;
	}
	
	/**
	 * Same flow as getSvgPage, but it uses path kind 8, the pdfs segment in the task id, and
	 * SVGExportTask.getPdfPage.
	 */
	public Hashtable getPdfPage(String documentId, String pageDescription, String usrnoSession) throws SchedulerException {
		Hashtable result = new Hashtable();
		
		String[] paths = ViewerPaths.buildExportPaths(8, documentId);
		String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
		String documentPath = rootPath + File.separator + documentId;
		File rootDir = new File(documentPath);
		if (!isInsideRepository(rootPath, documentPath) || !rootDir.exists()) {
			JSONObject tJson = new JSONObject();
			tJson.put(errCodeKey, new Integer(20705011));
			tJson.put(errMsgKey, documentId+" is expired.");
			result.put("result", "false");
			result.put("errMsg", tJson.toString());
			result.put("file", "");
			return result;
		}

		// Produces ids of the form "<documentId>/pdfs/<paths[1]>;GetPDFPage".
		String taskID = documentId+ "/pdfs/" + paths[1] + ";" + "GetPDFPage";
		SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
		OZRequestTargetImpl trgt = new OZRequestTargetImpl();
		trgt.setTaskID(taskID);
		trgt.setSVGType("GetPDFPage");
		trgt.setExportMap(rpCfg);
		PropertiesManager.setTraceUDL(trgt);
		PropertiesManager.setIdleTime(System.currentTimeMillis());
			if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
			{	
				monitorLog.info(formatLogLine(taskID, "REQ",
						getRunningCount(), getLoad()));
		}
		SVGExportTask scf = new SVGExportTask();
		scf.setTaskID(taskID);
		scf.setProcessorId(usrnoSession);
		scf.setExportMap(rpCfg);
		scf.actionName = "GetPDFPage";
		String[] executeResult = scf.getPdfPage(documentId, paths, pageDescription);
		result.put("result", executeResult[0]);
		result.put("errMsg", executeResult[1]);
		result.put("file", executeResult[2]);
		
		return result;
	}	
	
	
	/**
	 * Writes every existing file in sources as a flat entry, named by its file name only, into a
	 * new zip at filePath. A non-empty comment is attached to the archive. Sources that do not
	 * exist are skipped, so an empty array or all-missing sources still produces an archive with
	 * no entries.
	 */
	public void zipFiles(File[] sources, String filePath, String comment) throws RepositoryCleanException{
    	
    	ZipOutputStream output = null;
        InputStream input = null;
        File dest = null;
        File src = null;
        
        // Any earlier archive at filePath is deleted first, so each call starts from a fresh file.
        dest = new File(filePath);
        if (dest.exists()){
        	dest.delete();
        }
        dest = null;
        
        try {
        	// StringUtil2.isNullOrEmpty decides which constructor is used, so a null or empty
        	// comment yields an archive without one.
        	if (!StringUtil2.isNullOrEmpty(comment))
        		output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)), comment);
        	else
        		output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(filePath)));
        	// The loop keeps one input stream at a time and closes it after its entry is written.
        	for(int i=0; i<sources.length; i++){
        		src = sources[i];
        		if (!src.exists()){
        			continue;
        		}
                input = new BufferedInputStream(new FileInputStream(src));
                String fileName = src.getName();
                // Because entries carry only the base name, two sources with the same name in
                // different folders would produce two entries with that name.
                ZipEntry entry = new ZipEntry(fileName);
                // deflated
                entry.setMethod(8);

                output.putNextEntry(entry);

                int len = 0;
                byte[] buff = new byte[4096];
                // read returns -1 at end of file, which ends the loop. Each chunk of up to 4096
                // bytes is written as it arrives.
                while ((len = input.read(buff)) >= 0) {
                    output.write(buff, 0, len);
                }
                
                output.closeEntry();
                if (output != null) 
                	output.flush();
                
                if (input != null) 
                	input.close();
        	}
        } catch (FileNotFoundException e) {
            // Both file-not-found and other I/O errors surface as RepositoryCleanException
            // carrying the original message, which callers turn into an errorfile.json.
            throw new RepositoryCleanException("Error occured during compressing file : "+e.getMessage());
        } catch (IOException e) {
        	throw new RepositoryCleanException("Error occured during compressing file : "+e.getMessage());
		} finally {
            // The output is flushed and closed even after an error, and close failures are ignored
            // so they do not hide the exception already thrown.
            try {
                if (output != null) {
                	output.flush();
                	output.close();
                }
                if (input != null) input.close();
            } catch (IOException e) {}
        }
    }
	
	/**
	 * Returns the finished export for a folder. folderName is either a token from an earlier
	 * requestExport or, when it is wrapped in braces, a JSON page description. In that case the
	 * export is run here first and its new folder is read.
	 */
	public Hashtable getExportedFile(String documentId, String folderName, String comment, String usrnoSession){
		Hashtable result = new Hashtable();
		File errorMarkFile = null;
        File exportEndFile = null;

        String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
        String destPath;
        // A leading "{" and trailing "}" are the only test for treating folderName as a page
        // description rather than a folder token.
        if((folderName.startsWith("{"))&&(folderName.endsWith("}"))) {
        	String[] paths = ViewerPaths.buildExportPaths(3, documentId);
        	String pageDescription = folderName;
        	// From here on folderName is the generated folder, so the code below reads the export
        	// this call produced.
        	folderName = paths[1];
        	String documentPath = rootPath + File.separator + documentId;
        	// An id outside the repository returns empty fileName and file, with no error file
        	// written.
        	if (!isInsideRepository(rootPath, documentPath)) {
        		result.put("result", "false");
        		result.put("fileName", "");
        		result.put("file", "");
        		return result;
        	}
        	File rootDir = new File(documentPath);
        	if (!rootDir.exists()) {
        		result.put("result", "false");
        		result.put("fileName", "");
        		String errfilepath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + folderName + File.separator;
     			writeText(errfilepath+"errorfile.json", "File Not Fount.");
        		result.put("file", errfilepath + "errorfile.json");
        		return result;
        	}

        	// Polls every 100 ms until PropertiesManager clears its idle-active flag, with no time
        	// limit. Interrupts are swallowed and the wait continues.
        	while (PropertiesManager.getIdleTimeActive()){
        		try {
        			Thread.sleep(100);
        		} catch (Exception e) {
        		}
        	}

        	// The idle time is stamped only after the wait ends, so a new stamp is not set while
        	// the flag is active.
        	PropertiesManager.setIdleTime(System.currentTimeMillis());
        	String taskID = documentId+ "/exports/" + paths[1] + ";" + "RequestExport";
        	SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
        	OZRequestTargetImpl trgt = new OZRequestTargetImpl();
        	trgt.setTaskID(taskID);
        	trgt.setSVGType("RequestExport");
        	trgt.setExportMap(rpCfg);
        	PropertiesManager.setTraceUDL(trgt);
        	if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
        	{	
        		monitorLog.info(formatLogLine(taskID, "REQ",
        				PeriodicCheckThread.waiter.inUse(), PeriodicCheckThread.waiter.queueLength()));
        	}
        	// Path kind 3 and task type 2 match requestExport, so this branch produces the same
        	// export in the same kind of folder.
        	SVGExportTask scf = new SVGExportTask(documentId, paths, pageDescription, 2);
        	scf.setTaskID(taskID);
        	scf.setProcessorId(usrnoSession);
        	scf.setExportMap(rpCfg);
        	// run() is called directly, so the export finishes before the folder below is checked.
        	scf.run();
        } 
		
		// Paths always end with a separator so that marker and file names can be appended
		// directly.
		destPath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + folderName + File.separator;
		
        if (!isInsideRepository(rootPath, destPath)) {
        	result.put("result", "false");
        	result.put("fileName", "");
        	result.put("file", "");
        	return result;
        }
        // The two markers are checked in order: error.mark wins even if export_end.mark also
        // exists.
        errorMarkFile = new File(destPath+ errorMarkName);
        exportEndFile = new File(destPath+ exportEndMarkName);

        // On error the caller gets error.json itself as the file to send back.
        if (errorMarkFile.exists()) {
        	result.put("result", "false");
        	result.put("fileName", "");
        	result.put("file", destPath + errorJsonName);
        	return result;
        }else if (exportEndFile.exists()){
    		// Only files ExcludedExtensionFilter accepts are offered, and the export is treated as
    		// ready only once export_end.mark exists.
    		File[] files = (new File(destPath)).listFiles(new ExcludedExtensionFilter());
    		result.put("result", "true");
    		try {
    			// An empty folder is routed through the same catch as a zip failure, so the caller
    			// gets an errorfile.json with "File Not Fount.".
    			if (files.length == 0){
        	        throw new RepositoryCleanException("File Not Fount.");
    			}else if (files.length > 1){
    				zipFiles(files, destPath+"noname"+".zip", comment);
    				File destFile = new File(destPath+"noname"+".zip");
    				result.put("fileName", "noname"+".zip");
    				result.put("file", destFile.getAbsolutePath());
    			}else {
    				result.put("fileName", files[0].getName());
    				File destFile = files[0];
    				result.put("file", files[0].getAbsolutePath());
    			}
    		} catch (RepositoryCleanException ex) {
        		result.put("result", "false");
    			result.put("fileName", "");
    			writeText(destPath+"errorfile.json", ex.getMessage());
    			result.put("file", destPath + "errorfile.json");
    		}
    	} else {
    		// With neither marker present the export is not finished, and the caller gets an
    		// errorfile.json written into the folder.
    		result.put("result", "false");
    		result.put("fileName", "");
    		writeText(destPath+"errorfile.json", "File Not Fount.");
			result.put("file", destPath + "errorfile.json");
    	}
		return result;
	}
	
	/**
	 * Overwrites fileName with text encoded as UTF-8. Any failure, including a missing parent
	 * folder, is swallowed, so callers cannot tell whether the file was written.
	 */
	public void writeText(String fileName, String text){
		BufferedOutputStream baos = null;
		try {
			baos = new BufferedOutputStream(new FileOutputStream(fileName));
			// Encoding as UTF-8 matches readText, which decodes the same way.
			baos.write(text.getBytes("UTF-8"));
		}catch(Exception e){
		}finally{
			if(baos != null){
				try{
					baos.flush();
					baos.close();
				}catch(Exception e){
				}
			}
		}
	}
	
	/**
	 * Print counterpart of getExportedFile: a braced folderName runs a print task (type 5)
	 * synchronously, and then the first accepted file in the folder is returned.
	 */
	public Hashtable getPrintedFile(String documentId, String folderName, String usrnoSession){
		Hashtable result = new Hashtable();
        String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
        String destPath;
        
        // As in getExportedFile, a braced value is a page description and anything else is a
        // folder token.
        if((folderName.startsWith("{"))&&(folderName.endsWith("}"))) {
        	String[] paths = ViewerPaths.buildExportPaths(3, documentId);
            String pageDescription = folderName;
            folderName = paths[1];
            
        	String documentPath = rootPath + File.separator + documentId;
        	if (!isInsideRepository(rootPath, documentPath)) {
        		result.put("result", "false");
        		result.put("fileName", "");
        		result.put("file", "");
        		return result;
        	}
        	File rootDir = new File(documentPath);
        	if (!rootDir.exists()) {
        		result.put("result", "false");
        		result.put("fileName", "");
        		String errfilepath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + folderName + File.separator;
     			writeText(errfilepath+"errorfile.json", "File Not Fount.");
        		result.put("file", errfilepath + "errorfile.json");
        	}
        	
        	while (PropertiesManager.getIdleTimeActive()){
    			try {
    				Thread.sleep(100);
    			} catch (Exception e) {
    			}
    		}

    		PropertiesManager.setIdleTime(System.currentTimeMillis());
    		String taskID = documentId+ "/exports/" + paths[1] + ";" + "RequestPrint";
    		OZRequestTargetImpl trgt = new OZRequestTargetImpl();
    		SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
    		trgt.setTaskID(taskID);
    		trgt.setSVGType("RequestPrint");
    		trgt.setExportMap(rpCfg);
    		PropertiesManager.setTraceUDL(trgt);
    		if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
    			{	
    				monitorLog.info(formatLogLine(taskID, "REQ",
    						PeriodicCheckThread.waiter.inUse(), PeriodicCheckThread.waiter.queueLength()));
    		}
    		SVGExportTask scf = new SVGExportTask(documentId, paths, pageDescription, 5);
    		scf.setTaskID(taskID);
    		scf.setProcessorId(usrnoSession);
    		scf.setExportMap(rpCfg);
    		
    		scf.run();
        }
        
        // From here on the folder is either the one the print run just used or the one named by
        // the caller's token.
        destPath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + folderName + File.separator;
        if (!isInsideRepository(rootPath, destPath)) {
        	result.put("result", "false");
        	result.put("fileName", "");
        	result.put("file", "");
        	return result;
        }
        // listFiles returns null when the folder does not exist, and the null check below covers
        // that.
        File[] files = new File(destPath).listFiles(new ExcludedExtensionFilter());
        
        File errorMarkFile = new File(destPath+ errorMarkName);
        // Unlike the export case, no end marker is needed: any accepted file counts as the result,
        // and only the first in listing order is returned.
        if (errorMarkFile.exists()) {
        	result.put("result", "false");
        	result.put("fileName", "");
			result.put("file", destPath + errorJsonName);
        }else if ((files != null) && (files.length > 0) && files[0].exists()) {
    		try {
    			result.put("result", "true");
    			result.put("fileName", files[0].getName());
    			result.put("file", files[0].getAbsolutePath());
    		} catch (Exception ex) {
        		result.put("result", "false");
    			result.put("fileName", "");
    			writeText(destPath+"errorfile.json", ex.getMessage());
    			result.put("file", destPath + "errorfile.json");
    		}
    	} else {
    		// A missing folder or an empty listing ends here with "File Not Fount." in
    		// errorfile.json.
    		result.put("result", "false");
    		result.put("fileName", "");
    		writeText(destPath+"errorfile.json", "File Not Fount.");
			result.put("file", destPath + "errorfile.json");
    	}
		return result;
	}
	
	/**
	 * Gzips one rendered page image and returns the path of the .gzip copy. The error marker is
	 * checked in the folder level above the page directories.
	 */
	public Hashtable getImageGzip(String documentId, String folderName, String docIndex, String pageNum, String imagefile){
		String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
        String destPath = rootPath+File.separator + documentId + File.separator + folderName + File.separator;
		Hashtable result = new Hashtable();
		// The image lives under "<docIndex>-<pageNum>/images/". For example, docIndex "0", pageNum
		// "3" and "a.png" give ".../0-3/images/a.png", and the output is written next to it as
		// "a.png.gzip".
		String filedestPath = destPath + docIndex + "-" + pageNum + File.separator + "images" + File.separator + imagefile;
		String gzipfiledestPath = filedestPath+".gzip";
		// Both checks are needed: the first keeps documentId and folderName inside the repository,
		// and the second keeps docIndex, pageNum and imagefile inside that folder.
		if (!isInsideRepository(rootPath, destPath) || !isInsideRepository(destPath, filedestPath)) {
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", "");
			return result;
		}
		File reqFile = new File(filedestPath);
		File errorMarkFile = new File(destPath+ errorMarkName);
        FileInputStream fis = null;
        
        // A folder-level error.mark is reported before the image is looked up.
        if (errorMarkFile.exists()) {
        	result.put("result", "false");
        	result.put("fileName", "");
        	result.put("file", destPath + errorJsonName);
        	return result;
        }else if (reqFile.exists()){
			try {
				fis = new FileInputStream(filedestPath);
				// The compressed copy is rewritten on each call, and any failure is reported
				// through errorfile.json with the exception message.
				StreamUtil.gzip(fis, new FileOutputStream(gzipfiledestPath));
				result.put("result", "true");
    			result.put("fileName", imagefile);
				result.put("file", gzipfiledestPath);
			} catch(Exception e) {
				
				result.put("result", "false");
    			result.put("fileName", "");
    			writeText(destPath+"errorfile.json", e.getMessage());
    			result.put("file", destPath + "errorfile.json");
			} finally {
				if (fis != null){
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
				if (fis != null){
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
    	} else {
    		result.put("result", "false");
    		result.put("fileName", "");
    		writeText(destPath+"errorfile.json", "File Not Fount.");
			result.put("file", destPath + "errorfile.json");
    	}
		return result;
	}

	/**
	 * Starts a scheduler print job in the background and returns a token at once. No check is made
	 * that the document folder exists; progress is read later with checkSchedulerPrint.
	 */
	public JSONObject requestSchedulerPrint(SortProperties prop, SortProperties orgprop, String documentId, String userId, int publicKeyIdx) throws SchedulerException {
		String[] paths = ViewerPaths.buildExportPaths(5, documentId);

		// Waits for the shared idle flag in the same way as the other request methods.
		while (PropertiesManager.getIdleTimeActive()){
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		// The task id uses the "/pdf/" segment. orgprop goes to the trace target, while the task
		// receives both prop and orgprop.
		String taskID = documentId+ "/pdf/" + paths[1] + ";" + "RequestSchedulerPrint";
		OZRequestTargetImpl trgt = new OZRequestTargetImpl();
		trgt.setTaskID(taskID);
		trgt.setExportMap(orgprop);
		trgt.setSVGType("RequestSchedulerPrint");
		PropertiesManager.setTraceUDL(trgt);
		if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
		{	
			monitorLog.info(formatLogLine(taskID, "REQ",
					PeriodicCheckThread.waiter.inUse(), PeriodicCheckThread.waiter.queueLength()));
		}
		// start() lets the method return the token without waiting for the print.
		SVGExportTask scf = new SVGExportTask(prop, orgprop, documentId, 6);
		scf.setTaskID(taskID);
		scf.start();
		
		// The token is "<documentId>@SEP@<userId>", for example "d1@SEP@u". It is encrypted with
		// ParamCipher when publicKeyIdx is non-zero and left as plain text when it is 0.
		String encryptedRequestId = null;
		if (publicKeyIdx != 0)
			encryptedRequestId = ParamCipher.encryptWithKey(documentId + "@SEP@" + userId, publicKeyIdx);
		else 
			encryptedRequestId = documentId + "@SEP@" + userId;
		JSONObject result = new JSONObject();
	 	result.put("token", encryptedRequestId);
	 	result.put(errCodeKey, new Integer(0));
	 	result.put(errMsgKey, "");
		
		return result;
	}
	
	/**
	 * Reports the scheduler print status from the fixed exports/pdf folder and records an end
	 * trace carrying the outcome and failure text.
	 */
	public JSONObject checkSchedulerPrint(String documentId, String usrnoSession) {
		JSONObject tResult = new JSONObject();
		String failMsg = "";
		boolean isSuccess = false;
		
		try {
			String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
			// The folder is fixed and not derived from a token, so only the latest scheduler print
			// of a document can be observed.
			String destPath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + "pdf" + File.separator;
			File newDefaultDirectory = new File(destPath);
			File errorMarkFile = new File(destPath + errorMarkName);
			File exportEndFile = new File(destPath + exportEndMarkName);
			// The four outcomes are expired, failed, complete, and in progress; only the last
			// leaves errmsg as JSON null.
			if (!isInsideRepository(rootPath, destPath) || !newDefaultDirectory.exists()) {
				tResult.put(errCodeKey, new Integer(20705011));
				tResult.put(errMsgKey, "Report has expired.");
				tResult.put(completeKey, new Boolean(false));
				failMsg = "Report has expired.";
			} else if (errorMarkFile.exists()) {
				String errMsg = readText(destPath + errorJsonName);
				tResult.put(errCodeKey, new Integer(20705009));
				tResult.put(errMsgKey, errMsg);
				tResult.put(completeKey, new Boolean(false));
				failMsg = errMsg;
			} else if (exportEndFile.exists()) {
				tResult.put(errCodeKey, new Integer(0));
		 		tResult.put(errMsgKey, "");
				tResult.put(completeKey, new Boolean(true));
				isSuccess = true;
		 	} else {
		 		tResult.put(errCodeKey, new Integer(0));
		 		tResult.put(errMsgKey, null);
				tResult.put(completeKey, new Boolean(false));
			}
		} catch (Exception e) {
			SvgExportApi.apiLog.error(e.getMessage(), e);
			failMsg = e.getMessage();
			tResult.put(errCodeKey, new Integer(20705007));
			tResult.put(errMsgKey, e.getMessage());
			tResult.put(completeKey, new Boolean(false));
		}
		
		// The trace is recorded for every outcome, including exceptions, with isSuccess true only
		// on completion.
		OZEndTargetImpl trgt = new OZEndTargetImpl();
		trgt.setTaskID(documentId+";CheckSchedulerPrint");
		trgt.setSVGType("CheckSchedulerPrint");
		trgt.setSuccessfulString(isSuccess+"");
		SortProperties prop = new SortProperties();
		prop.setProperty("global.processorid", usrnoSession);
		trgt.setExportMap(prop);
		trgt.setErrorMsg(failMsg);
		PropertiesManager.setTraceUDL(trgt);
		
		return tResult;
	}

	/**
	 * Returns the first accepted file from exports/pdf, or an error entry. It does not wait for
	 * export_end.mark, so callers check status first.
	 */
	public Hashtable getPdfFile(String documentId){
		String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
        String destPath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + "pdf" + File.separator;
		Hashtable result = new Hashtable();
		if (!isInsideRepository(rootPath, destPath)) {
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", "");
			return result;
		}
		// A null listing, when the folder is missing, falls through to the "File Not Fount."
		// branch.
		File[] files = new File(destPath).listFiles(new ExcludedExtensionFilter());
		File errorMarkFile = new File(destPath + errorMarkName);
        // error.mark takes precedence over any files already written.
        if (errorMarkFile.exists()) {
        	result.put("result", "false");
        	result.put("fileName", "");
			result.put("file", destPath + errorJsonName);
    	}else if ((files != null) && (files.length > 0) && (files[0].exists())) {
    		try {
    			result.put("result", "true");
    			result.put("fileName", files[0].getName());
    			result.put("file", files[0].getAbsolutePath());
    		} catch (Exception ex) {
    			result.put("result", "false");
    			result.put("fileName", "");
    			writeText(destPath + "errorfile.json", ex.getMessage());
    			result.put("file", destPath + "errorfile.json");
    		}
    	} else {
    		result.put("result", "false");
    		result.put("fileName", "");
    		writeText(destPath+"errorfile.json", "File Not Fount.");
			result.put("file", destPath + "errorfile.json");
    	}
		return result;
	}
	
	/**
	 * Export counterpart of requestSchedulerPrint, with path kind 6, task type 7 and the
	 * "/export/" segment. It starts the task in the background and returns the same kind of token.
	 */
	public JSONObject requestSchedulerExport(SortProperties prop, SortProperties orgprop, String documentId, String userId, int publicKeyIdx) throws SchedulerException {
		String[] paths = ViewerPaths.buildExportPaths(6, documentId);

		while (PropertiesManager.getIdleTimeActive()){
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		String taskID = documentId+ "/export/" + paths[1] + ";" + "RequestSchedulerExport";
		OZRequestTargetImpl trgt = new OZRequestTargetImpl();
		trgt.setTaskID(taskID);
		trgt.setExportMap(orgprop);
		trgt.setSVGType("RequestSchedulerExport");
		PropertiesManager.setTraceUDL(trgt);
		if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
		{	
			monitorLog.info(formatLogLine(taskID, "REQ",
					PeriodicCheckThread.waiter.inUse(), PeriodicCheckThread.waiter.queueLength()));
		}
		// start() returns at once, and checkSchedulerExport reports progress later from
		// exports/export.
		SVGExportTask scf = new SVGExportTask(prop, orgprop, documentId, 7);
		scf.setTaskID(taskID);
		scf.start();
		
		String encryptedRequestId = null;
		if (publicKeyIdx != 0)
			encryptedRequestId = ParamCipher.encryptWithKey(documentId + "@SEP@" + userId, publicKeyIdx);
		else
			encryptedRequestId = documentId + "@SEP@" + userId;

		JSONObject result = new JSONObject();
	 	result.put("token", encryptedRequestId);
	 	result.put(errCodeKey, new Integer(0));
	 	result.put(errMsgKey, "");
		
		return result;
	}
	
	/**
	 * Same status logic as checkSchedulerPrint but for exports/export; here a caught exception
	 * reuses the error.mark code rather than a separate one.
	 */
	public JSONObject checkSchedulerExport(String documentId, String usrnoSession) {
		JSONObject tResult = new JSONObject();
		String failMsg = "";
		boolean isSuccess = false;

		try {
			String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
			// This path must match where the type 7 task writes its output and markers.
			String destPath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + "export" + File.separator;
			File newDefaultDirectory = new File(destPath);
			File errorMarkFile = new File(destPath+ errorMarkName);
			File exportEndFile = new File(destPath + exportEndMarkName);
			if (!isInsideRepository(rootPath, destPath) || !newDefaultDirectory.exists()) {
				tResult.put(errCodeKey, new Integer(20705011));
				tResult.put(errMsgKey, "Report has expired.");
				tResult.put(completeKey, new Boolean(false));
				failMsg = "Report has expired.";
			} else if (errorMarkFile.exists()) {
				String errMsg = readText(destPath+ errorJsonName);
				tResult.put(errCodeKey, new Integer(20705005));
				tResult.put(errMsgKey, errMsg);
				tResult.put(completeKey, new Boolean(false));
				failMsg = errMsg;
			} else if (exportEndFile.exists()) {
				tResult.put(errCodeKey, new Integer(0));
		 		tResult.put(errMsgKey, "");
				tResult.put(completeKey, new Boolean(true));
				failMsg = "";
				isSuccess = true;
		 	} else {
		 		tResult.put(errCodeKey, new Integer(0));
		 		tResult.put(errMsgKey, null);
				tResult.put(completeKey, new Boolean(false));
			}
		} catch (Exception e) {
			SvgExportApi.apiLog.error(e.getMessage(), e);
			failMsg = e.getMessage();
			tResult.put(errCodeKey, new Integer(20705005));
			tResult.put(errMsgKey, e.getMessage());
			tResult.put(completeKey, new Boolean(false));
		}

		OZEndTargetImpl trgt = new OZEndTargetImpl();
		trgt.setTaskID(documentId+";CheckSchedulerExport");
		trgt.setSVGType("CheckSchedulerExport");
		trgt.setSuccessfulString(isSuccess+"");
		SortProperties prop = new SortProperties();
		prop.setProperty("global.processorid", usrnoSession);
		trgt.setExportMap(prop);
		trgt.setErrorMsg(failMsg);
		PropertiesManager.setTraceUDL(trgt);
		
		return tResult;
	}
	
	/**
	 * Returns the scheduler export result from exports/export: one file as it is, or several
	 * bundled into noname.zip. Failures are reported through error.json or errorfile.json.
	 */
	public Hashtable getExportFiles(String documentId, String comment){
		String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
        String destPath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + "export" + File.separator;
		Hashtable result = new Hashtable();
		if (!isInsideRepository(rootPath, destPath)) {
			result.put("result", "false");
			result.put("fileName", "");
			result.put("file", "");
			return result;
		}
		// Listing happens before the error check, so a missing folder gives a null array, handled
		// below.
		File[] files = (new File(destPath)).listFiles(new ExcludedExtensionFilter());
		File errorMarkFile = new File(destPath + errorMarkName);
		
        if (errorMarkFile.exists()) {
        	result.put("result", "false");
        	result.put("fileName", "");
			result.put("file", destPath + errorJsonName);
    	}else if ((files != null) && (files.length > 0) && (files[0].exists())) {
    		// Only when zipping is needed can a RepositoryCleanException occur, and it becomes an
    		// errorfile.json reply.
    		if (files.length > 1){
    			try {
    				zipFiles(files, destPath+"noname"+".zip", comment);
    				File destFile = new File(destPath+"noname"+".zip");
    				result.put("result", "true");
    				result.put("fileName", destFile.getName());
    				result.put("file", destFile.getAbsolutePath());
    			} catch (RepositoryCleanException ex) {
    				result.put("result", "false");
    				result.put("fileName", "");
    				writeText(destPath+"errorfile.json", ex.getMessage());
    				result.put("file", destPath + "errorfile.json");
    			}
    		}else {
    			result.put("result", "true");
    			result.put("fileName", files[0].getName());
    			result.put("file", files[0].getAbsolutePath());
    		}
    	} else {
    		result.put("result", "false");
    		result.put("fileName", "");
    		writeText(destPath+"errorfile.json", "File Not Fount.");
			result.put("file", destPath + "errorfile.json");
    	}
		return result;
	}
	
	/**
	 * JSON keys shared by every JSON reply in this class, so changing one changes the reply format
	 * for all callers.
	 */
	static String errCodeKey = "errcode";
	static String errMsgKey = "errmsg";
	static String completeKey = "complete";
	static String infoKey = "info";

	/**
	 * Reports the state of a viewer export whose folder name is the "token" field of
	 * pageDescription, the value requestExport returned.
	 */
	public JSONObject checkExportStatus(String documentId, String pageDescription){
		JSONObject tResult = new JSONObject();
		try {
			HashMap data = JsonUtils.parseJsonObject(pageDescription);
			// A missing token concatenates as "null", so the path points at a folder named "null"
			// and normally reports expired.
			String folderName = (String)data.get("token");
			String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
	        // The token is resolved under exports, and the containment check below rejects tokens
	        // that climb out of the repository.
	        String destPath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + folderName + File.separator;
	        File newDefaultDirectory = null;
	        File errorMarkFile = null;
	        File exportEndFile = null;
	        newDefaultDirectory = new File(destPath);
	 		errorMarkFile = new File(destPath+ errorMarkName);
	 		exportEndFile = new File(destPath + exportEndMarkName);
	 		// Containment is tested before the folder's existence, so a token with "../" parts
	 		// reports expired without touching other folders.
	 		if (!isInsideRepository(rootPath, destPath) || !newDefaultDirectory.exists()) {
	 			tResult.put(errCodeKey, new Integer(20705011));
			 	tResult.put(errMsgKey, "Report has expired.");
			 	tResult.put(completeKey, new Boolean(false));
	 		} else if (errorMarkFile.exists()) {
	 			tResult.put(errCodeKey, new Integer(20705005));
	 			String errMsg = readText(destPath+ errorJsonName);
	 			tResult.put(errMsgKey, errMsg);
	 			tResult.put(completeKey, new Boolean(false));
		 	} else if (exportEndFile.exists()) {
		 		tResult.put(errCodeKey, new Integer(0));
		 		tResult.put(errMsgKey, "");
		 		tResult.put(completeKey, new Boolean(true));
		 	} else {
		 		tResult.put(errCodeKey, new Integer(0));
		 		tResult.put(errMsgKey, null);
		 		tResult.put(completeKey, new Boolean(false));
		 	}
		} catch (Exception e) {
			SvgExportApi.apiLog.error(e.getMessage(), e);
        		tResult.put(errCodeKey, new Integer(20705007));
        		tResult.put(errMsgKey, e.getMessage());
        		tResult.put(completeKey, new Boolean(false));
		}
		
		return tResult;
	}
	
	/**
	 * Print twin of checkExportStatus. The folder and marker logic are identical; only the code
	 * put under errcode when error.mark exists differs.
	 */
	public JSONObject checkPrintStatus(String documentId, String pageDescription){
		JSONObject tResult = new JSONObject();
		try {
			HashMap data = JsonUtils.parseJsonObject(pageDescription);
			String folderName = (String)data.get("token");
			String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
	        String destPath = rootPath+File.separator + documentId + File.separator + "exports" + File.separator + folderName + File.separator;
	        File newDefaultDirectory = null;
	        File errorMarkFile = null;
	        File exportEndFile = null;
	        newDefaultDirectory = new File(destPath);
	 		errorMarkFile = new File(destPath+ errorMarkName);
	 		exportEndFile = new File(destPath + exportEndMarkName);
	 		if (!isInsideRepository(rootPath, destPath) || !newDefaultDirectory.exists()) {
	 			tResult.put(errCodeKey, new Integer(20705011));
			 	tResult.put(errMsgKey, "Report has expired.");
			 	tResult.put(completeKey, new Boolean(false));
	 		} else if (errorMarkFile.exists()) {
	 			// This is the one line where the print check differs from the export check.
	 			tResult.put(errCodeKey, new Integer(20705009));
	 			String errMsg = readText(destPath+ errorJsonName);
	 			tResult.put(errMsgKey, errMsg);
	 			tResult.put(completeKey, new Boolean(false));
		 	} else if (exportEndFile.exists()) {
		 		tResult.put(errCodeKey, new Integer(0));
		 		tResult.put(errMsgKey, "");
		 		tResult.put(completeKey, new Boolean(true));
		 	} else {
		 		tResult.put(errCodeKey, new Integer(0));
		 		tResult.put(errMsgKey, null);
		 		tResult.put(completeKey, new Boolean(false));
		 	}
		} catch (Exception e) {
			SvgExportApi.apiLog.error(e.getMessage(), e);
        		tResult.put(errCodeKey, new Integer(20705007));
        		tResult.put(errMsgKey, e.getMessage());
        		tResult.put(completeKey, new Boolean(false));
		}
		
		return tResult;
	}


	/**
	 * Reads the leading number before the first dot of a file name. For example, "12.data" gives
	 * 12, and "abc.json" throws NumberFormatException and gives 0. Names must contain a dot: with
	 * none, indexOf returns -1 and substring throws an exception that this method does not catch.
	 */
	public static int parsePageNumber(String fileName){
		int pageNum = 0;
		try {
			pageNum = Integer.parseInt(fileName.substring(0, fileName.indexOf(".")));
		} catch (NumberFormatException e) {
			pageNum = 0;
		}
		return pageNum;
	}
	
	/**
	 * Picks one paperinfo JSON file for a document and parses it as an array. It returns null when
	 * either name list is null or empty, and an empty array when no file matches.
	 */
	public JSONArray readPaperInfo(String docDirPath, String[] ingPageNames, String[] infoNames, boolean docEndMarked) {
		String jsonText = "[]";
		
		if ((ingPageNames == null) || (ingPageNames.length == 0))
			return null;
		
		if ((infoNames == null) || (infoNames.length == 0))
			return null;
		
		JSONArray result = new JSONArray();
		// Only the first entry of ingPageNames is used, so the caller's sort order decides which
		// page number is the reference.
		String latestIng = ingPageNames[0];
		int ingPageNum = parsePageNumber(latestIng);
			
		int pageNum = 0;
		String curPinfoPath;
		File curPinfoFile;
		// Scans infoNames in the order given and stops at the first existing file whose page
		// number passes the test, so the list order decides which file wins.
		for (int i=0; i<infoNames.length; i++){
			pageNum = parsePageNumber(infoNames[i]);
			curPinfoPath = docDirPath + "paperinfo" + File.separator + infoNames[i];
			curPinfoFile = new File(curPinfoPath);
			// When the document has ended, the info file for the reference page itself qualifies
			// (<=); otherwise only earlier pages do (<). For example, with reference 5 and names
			// 7, 5, 3: ended picks 5.json, not ended picks 3.json.
			if (docEndMarked) {
				if (ingPageNum >= pageNum){
					if (curPinfoFile.exists()){
						jsonText = readText(curPinfoPath);
						break;
					}
				}
			} else {
				if (ingPageNum > pageNum){
					if (curPinfoFile.exists()){
						jsonText = readText(curPinfoPath);
						break;
					}
				}
			}
		}
		// A file that is not a JSON array, or cannot be parsed, yields the empty array plus one
		// object whose "parser error" key holds the message.
		try {
			result = (JSONArray) (new JSONParser().parse(jsonText));
		} catch (Exception e) {
			e.printStackTrace();
			SvgExportApi.apiLog.error(e.getMessage(), e);
			JSONObject err = new JSONObject();
			err.put("parser error", e.getMessage());
			result.add(err);
		}
		return result;
	}

	/**
	 * Updates each entry of the request's "docinfo" array with the on-disk progress of its
	 * document and returns the request object with errcode and errmsg added. An end trace is
	 * recorded when the whole report is complete or on failure.
	 */
	public JSONObject getDocsStatus(String documentId, String pageDescription, String usrnoSession) {
		if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
		{	
			monitorLog.info(formatLogLine(documentId+";CheckStatus", "CHK",
				PeriodicCheckThread.waiter.inUse(), PeriodicCheckThread.waiter.queueLength()));
		}
		JSONObject tResult = new JSONObject();
		JSONArray tDocArr = new JSONArray();
		try {
			String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
			String reportPath = rootPath+File.separator + documentId + File.separator;

			// The request JSON doubles as the reply, so its own fields reach the caller along with
			// the added status.
			JSONObject data = (JSONObject)(new JSONParser().parse(pageDescription));

			// A missing "docinfo" array makes the loop throw, and the catch at the end turns that
			// into a status error.
			JSONArray docinfos = (JSONArray)data.get("docinfo");
			
			String docDirPath = null;
			String[] ingList = null;
			String[] pinfoList = null;
			
			File reportDir = new File(reportPath);
			// The request echoed back with an error is the reply for a missing or
			// out-of-repository report folder.
			if (!isInsideRepository(rootPath, reportPath) || !reportDir.exists()){
				tResult = data;
	            tResult.put(errCodeKey, new Integer(20705002));
	            tResult.put(errMsgKey, "Directory not found");
				OZEndTargetImpl trgt = new OZEndTargetImpl();
				trgt.setTaskID(documentId+";CheckStatus");
				trgt.setSVGType("CheckStatus");
				trgt.setSuccessfulString("false");
				SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
				if (rpCfg.get("global.processorid") == null) {
					rpCfg.setProperty("global.processorid", usrnoSession);
				}
				trgt.setExportMap(rpCfg);
				trgt.setErrorMsg("Directory not found");
				PropertiesManager.setTraceUDL(trgt);
	            return tResult;
			}
			
			// A report-level error.mark stops all per-document work, and its error.json text
			// becomes errmsg.
			if (new File(reportPath + errorMarkName).exists()) {
				String errMsg = readText(reportPath + errorJsonName);
				tResult = data;
				tResult.put(errCodeKey, new Integer(20705002));
				tResult.put(errMsgKey, errMsg);
				OZEndTargetImpl trgt = new OZEndTargetImpl();
				trgt.setTaskID(documentId+";CheckStatus");
				trgt.setSVGType("CheckStatus");
				trgt.setSuccessfulString("false");
				SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
				if (rpCfg.get("global.processorid") == null) {
					rpCfg.setProperty("global.processorid", usrnoSession);
				}
				trgt.setExportMap(rpCfg);
				trgt.setErrorMsg(errMsg);
				PropertiesManager.setTraceUDL(trgt);
				return tResult;
			}

			// From here errcode 0 is set first, and the catch overwrites it if a later step
			// throws.
			tResult.put(errCodeKey, new Integer(0));
			tResult.put(errMsgKey, "");
			JSONObject docInfo;
			String index;
			boolean init;
			boolean complete;
			int pageCnt;
			
			// Each entry must carry "index", "init" and "complete". The two flags are unboxed from
			// Boolean, so a missing flag throws and ends in the catch.
			for (int i=0; i<docinfos.size(); i++){
				docInfo = (JSONObject)docinfos.get(i);
				index = docInfo.get("index").toString();
				init = (Boolean)docInfo.get("init");
				complete = (Boolean)docInfo.get(completeKey);
				// Documents live under "docs/<index>/", and an index that climbs out of the report
				// folder is rejected as not found.
				docDirPath = reportPath + "docs" + File.separator + index + File.separator;
				if (!isInsideRepository(reportPath, docDirPath)) {
					throw new IOException("Directory not found");
				}
				
				// Entries the caller already marks as initialised are not re-read. Otherwise
				// doc_init.json is attached once doc_init.mark exists.
				if (!init){
					if ((new File(docDirPath + docInitMarkName)).exists()){
						docInfo.put("doc_init", readJsonFile(docDirPath + docInitJsonName));
						docInfo.put("init", new Boolean(true));
					} else {
						docInfo.put("doc_init", null);
						docInfo.put("init", new Boolean(false));
					}
				}
				
				// Already complete entries are passed through unchanged, so each poll repeats only
				// work for documents still running.
				if (!complete){
					boolean hasDocEndMark = (new File(docDirPath + docEndMarkName)).exists();
					// Page count is the number of ".data" files in ingpageinfo, and it stays 0
					// when that folder is missing.
					ingList = (new File(docDirPath + "ingpageinfo")).list(new SuffixFilter(this, ".data"));
					pageCnt =0;
					if (ingList != null) {
						pageCnt = ingList.length;
						Arrays.sort(ingList, new KeyDescendingComparator(this));
					}
					// The two lists are sorted with their own comparators before readPaperInfo,
					// which depends on both orders.
					pinfoList = (new File(docDirPath + "paperinfo")).list(new SuffixFilter(this, ".json"));
					if (pinfoList != null)
						Arrays.sort(pinfoList, new KeyDescendingComparator2(this));
					
					// doc_end.mark decides completion; only then is doc_end.json read and the
					// reference page allowed to match its own paperinfo.
					if (hasDocEndMark){
						docInfo.put(completeKey, new Boolean(true));
						docInfo.put("doc_end", readJsonFile(docDirPath + docEndJsonName));
						docInfo.put("paperinfo", readPaperInfo(docDirPath, ingList, pinfoList, true));
						docInfo.put("pagecnt", new Integer(pageCnt));
					} else {
						docInfo.put(completeKey, new Boolean(false));
						docInfo.put("doc_end", null);
						docInfo.put("paperinfo", readPaperInfo(docDirPath, ingList, pinfoList, false));
						// While running, the newest .data file is not counted, floored at 0. For
						// example, 4 files give pagecnt 3, and 0 files stay at 0.
						pageCnt = pageCnt - 1;
						if(pageCnt <0) pageCnt = 0;
						docInfo.put("pagecnt", new Integer(pageCnt));
					}
				}
				tDocArr.add(docInfo);
			}

			// total_complete depends only on the report-level frame_end.mark, not on each
			// document's complete flag.
			tResult.put("docinfo", tDocArr);
			if ((new File(reportPath + frameEndMarkName)).exists()){
				tResult.put("total_complete", new Boolean(true));
				OZEndTargetImpl trgt = new OZEndTargetImpl();
				trgt.setTaskID(documentId+";CheckStatus");
				trgt.setSVGType("CheckStatus");
				trgt.setSuccessfulString("true");
				SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
				if (rpCfg.get("global.processorid") == null) {
					rpCfg.setProperty("global.processorid", usrnoSession);
				}
				trgt.setExportMap(rpCfg);
				trgt.setErrorMsg("");
				PropertiesManager.setTraceUDL(trgt);
			} else {
				// Until frame_end.mark appears no trace is recorded, so polling in progress leaves
				// no end trace.
				tResult.put("total_complete", new Boolean(false));
				tResult.put("frame_end", null);
			}
		} catch (Exception e) {
			// Any exception, including a failed parse of pageDescription, records a failed
			// CheckStatus trace before replying.
			OZEndTargetImpl trgt = new OZEndTargetImpl();
			trgt.setTaskID(documentId+";CheckStatus");
			trgt.setSVGType("CheckStatus");
			trgt.setSuccessfulString("false");
			SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
			if (rpCfg.get("global.processorid") == null) {
				rpCfg.setProperty("global.processorid", usrnoSession);
			}
			trgt.setExportMap(rpCfg);
			trgt.setErrorMsg(e.getMessage());
			PropertiesManager.setTraceUDL(trgt);
			SvgExportApi.apiLog.error(e.getMessage(), e);
			tResult.put(errCodeKey, new Integer(20705002));
			tResult.put(errMsgKey, e.getMessage());
		}
		
		return tResult;
	}

	/**
	 * Starts a viewer export in the background and returns paths[1] as the token that
	 * checkExportStatus and getExportedFile later take.
	 */
	public JSONObject requestExport(String documentId, String pageDescription, String usrnoSession) throws SchedulerException {
		String[] paths = ViewerPaths.buildExportPaths(3, documentId);
		
		String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
		String documentPath = rootPath + File.separator + documentId;
		File rootDir = new File(documentPath);
		// Even the expired reply carries the token, with its own error code, so callers get the
		// same reply shape.
		if (!isInsideRepository(rootPath, documentPath) || !rootDir.exists()) {
			JSONObject tJson = new JSONObject();
			tJson.put("token", paths[1]);
			tJson.put(errCodeKey, new Integer(27000008));
			tJson.put(errMsgKey, "Report has expired.");
			return tJson;
		}
		
		// Waits on the shared idle flag before stamping, like the other request methods.
		while (PropertiesManager.getIdleTimeActive()){
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

		PropertiesManager.setIdleTime(System.currentTimeMillis());
		// Shares the "RequestExport" task id form with the synchronous branch of getExportedFile.
		String taskID = documentId+ "/exports/" + paths[1] + ";" + "RequestExport";
		SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
		OZRequestTargetImpl trgt = new OZRequestTargetImpl();
		trgt.setTaskID(taskID);
		trgt.setSVGType("RequestExport");
		trgt.setExportMap(rpCfg);
		PropertiesManager.setTraceUDL(trgt);
		if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
		{	
			monitorLog.info(formatLogLine(taskID, "REQ",
					PeriodicCheckThread.waiter.inUse(), PeriodicCheckThread.waiter.queueLength()));
		}
		SVGExportTask scf = new SVGExportTask(documentId, paths, pageDescription, 2);
		scf.setTaskID(taskID);
		scf.setProcessorId(usrnoSession);
		scf.setExportMap(rpCfg);
		
		// start() lets the token return before the export finishes, and completion is shown by
		// export_end.mark in the token's folder.
		scf.start();
	 	
		// errcode 0 here means only that the task was started.
		JSONObject tResult = new JSONObject();
	 	tResult.put("token", paths[1]);
	 	tResult.put(errCodeKey, new Integer(0));
	 	tResult.put(errMsgKey, "");
	 	
		return tResult;
	}
	
	/**
	 * Print counterpart of requestExport, using task type 5 and the "RequestPrint" id. It returns
	 * paths[1] as the token for checkPrintStatus and getPrintedFile.
	 */
	public JSONObject requestPrint(String documentId, String pageDescription, String usrnoSession) throws SchedulerException {
		String[] paths = ViewerPaths.buildExportPaths(3, documentId);
		String rootPath = PropertiesManager.getSVGViewerRepositoryPath();
		String documentPath = rootPath  + File.separator + documentId;
		File rootDir = new File(documentPath);
		if (!isInsideRepository(rootPath, documentPath) || !rootDir.exists()) {
			JSONObject tJson = new JSONObject();
			tJson.put("token", paths[1]);
			tJson.put(errCodeKey, new Integer(27000008));
			tJson.put(errMsgKey, "Report has expired.");
			return tJson;
		}
		
		while (PropertiesManager.getIdleTimeActive()){
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

		PropertiesManager.setIdleTime(System.currentTimeMillis());
		String taskID = documentId+ "/exports/" + paths[1] + ";" + "RequestPrint";
		OZRequestTargetImpl trgt = new OZRequestTargetImpl();
		SortProperties rpCfg = JsonUtils.parseJsonProperties(pageDescription, usrnoSession);
		trgt.setTaskID(taskID);
		trgt.setSVGType("RequestPrint");
		trgt.setExportMap(rpCfg);
		PropertiesManager.setTraceUDL(trgt);
		if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
		{	
			monitorLog.info(formatLogLine(taskID, "REQ",
					PeriodicCheckThread.waiter.inUse(), PeriodicCheckThread.waiter.queueLength()));
		}
		// Path kind 3 is the same as for exports, so print and export tokens name folders of the
		// same form under exports.
		SVGExportTask scf = new SVGExportTask(documentId, paths, pageDescription, 5);
		scf.setTaskID(taskID);
		scf.setProcessorId(usrnoSession);
		scf.setExportMap(rpCfg);
		
		// The print runs in the background, and the caller then polls checkPrintStatus with the
		// returned token.
		scf.start();
	 	
		JSONObject tResult = new JSONObject();
	 	tResult.put("token", paths[1]);
	 	tResult.put(errCodeKey, new Integer(0));
	 	tResult.put(errMsgKey, "");
	 	
		return tResult;
		
	}

	
	/**
	 * Builds a new report frame for documentId. The task runs in the background unless
	 * "html5svgviewer.await" is "true", in which case each document's info is gathered here and
	 * returned along with the token.
	 */
	public JSONObject startNewFrame(SortProperties prop, SortProperties orgprop, String documentId, String userId, int publicKeyIdx) throws SchedulerException {
		JSONObject tResult = null;
		String rootPath = PropertiesManager.getSVGViewerRepositoryPath();

		// Unlike the other request methods, the trace and monitor line are written before the idle
		// time is stamped.
		while (PropertiesManager.getIdleTimeActive()){
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
		// Frame task ids carry no path segment: "<documentId>;NewFrame".
		String taskID = documentId + ";NewFrame";
		OZRequestTargetImpl trgt = new OZRequestTargetImpl();
		trgt.setTaskID(taskID);
		trgt.setSVGType("NewFrame");
		trgt.setExportMap(orgprop);
		PropertiesManager.setTraceUDL(trgt);
		if(LogConfigurator2.pointFlags == 1|| LogConfigurator2.pointFlags == 3|| LogConfigurator2.pointFlags == 5|| LogConfigurator2.pointFlags == 7)
		{	
			monitorLog.info(formatLogLine(taskID, "REQ",
					PeriodicCheckThread.waiter.inUse(), PeriodicCheckThread.waiter.queueLength()));
		}
		PropertiesManager.setIdleTime(System.currentTimeMillis());
		
		// The report folder is created if it is missing, so the task has somewhere to write its
		// markers.
		String reportPath = rootPath+File.separator + documentId + File.separator;
		File reportDir = new File(reportPath);
		if (!reportDir.exists()){
			reportDir.mkdirs();
		}
		
		// Any letter case of "true" turns awaiting on, and a missing property means no waiting.
		String _awaitValue = orgprop.getProperty("html5svgviewer.await", "");
		
		// when awaiting, the frame is built synchronously and its document info is returned at once
		boolean awaitFlag = ("true".compareToIgnoreCase(_awaitValue) == 0 ) ? true : false;
		// Task type 1 receives both property sets, and the token below is built the same way as in
		// the scheduler request methods.
		SVGExportTask scf = new SVGExportTask(prop, orgprop, documentId, 1);
		scf.setTaskID(taskID);
		
		String encryptedRequestId = null;
		if (publicKeyIdx != 0)
			encryptedRequestId = ParamCipher.encryptWithKey(documentId + "@SEP@" + userId, publicKeyIdx);
		else
			encryptedRequestId = documentId + "@SEP@" + userId;
		
		String token = encryptedRequestId;
		tResult = new JSONObject();
	 	tResult.put("token", token);
	 	tResult.put(errCodeKey, new Integer(0));
	 	tResult.put(errMsgKey, "");
	 	String str = "{}";
		tResult.put(infoKey, str);
		// Without awaiting, the reply holds only token, errcode 0, errmsg "" and info "{}".
		if (!awaitFlag){
			scf.start();
			
		} else {
			// The task finishes before the report folder is read, so all documents can be reported
			// as complete.
			scf.run();
			try{
				// A report-level error.mark replaces the reply's errcode and message and skips the
				// document scan.
				if (new File(reportPath + errorMarkName).exists()) {
					String errMsg = readText(reportPath + errorJsonName);
					tResult.put(errCodeKey, new Integer(20705001));
					tResult.put(errMsgKey, errMsg);
					return tResult;
				}
				
				// Documents are assumed to be named "0" to "n-1", where n counts the entries
				// DirectoryFilter accepts. A missing docs folder makes list return null, and the
				// NullPointerException lands in the catch.
				int docCount = (new File(reportPath + "docs")).list(new DirectoryFilter(this)).length;
				
				JSONArray tDocArr = new JSONArray();
				String docDirPath = null;
				JSONObject tDocJson = null;
				for (int i=0; i<docCount; i++){
					tDocJson = new JSONObject();
					String docIndex = "" + i;
					
					// Each document's JSON is built fresh here rather than from a request, with
					// init and complete set to true.
					docDirPath = reportPath + "docs" + File.separator + docIndex + File.separator;
					tDocJson.put("doc_init", readJsonFile(docDirPath + docInitJsonName));
					tDocJson.put("init", new Boolean(true));
					tDocJson.put("idx", new Integer(i));
					
					// The page count uses all ".data" files, with no subtraction, because every
					// document is treated as ended.
					String[] ingList = (new File(docDirPath + "ingpageinfo")).list(new SuffixFilter(this, ".data"));
					int pageCnt = 0;
					if (ingList != null) {
						pageCnt = ingList.length;
						Arrays.sort(ingList, new KeyDescendingComparator3(this));
					}
					String[] pinfoList = (new File(docDirPath + "paperinfo")).list(new SuffixFilter(this, ".json"));
					if (pinfoList != null)
						Arrays.sort(pinfoList, new KeyDescendingComparator4(this));
					
					// doc_end.json is read without first testing doc_end.mark, so a missing file
					// yields an object with "parser error".
					tDocJson.put(completeKey, new Boolean(true));
					tDocJson.put("doc_end", readJsonFile(docDirPath + docEndJsonName));
					tDocJson.put("paperinfo", readPaperInfo(docDirPath, ingList, pinfoList, true));
					tDocJson.put("pagecnt", new Integer(pageCnt));
					tDocArr.add(tDocJson);
				}

				tResult.put("docinfo", tDocArr);
				tResult.put("total_complete", new Boolean(true));
			}catch (Exception e) {
				// Any failure while reading the documents leaves the token in the reply but
				// replaces errcode and errmsg.
				SvgExportApi.apiLog.error(e.getMessage(), e);
        		tResult.put(errCodeKey, new Integer(20705001));
        		tResult.put(errMsgKey, e.getMessage());
			}
		}

		return tResult;
	}
	
	/**
	 * Returns true when path resolves to basePath or to something below it after canonicalisation.
	 * That resolves "..", "." and links, so an I/O failure while resolving counts as outside.
	 */
	private static boolean isInsideRepository(String basePath, String path) {
		try {
			String base = new File(basePath + File.separator).getCanonicalPath();
			// The trailing separator stops sibling folders from matching by prefix. For example,
			// with base "/data/repo", "/data/repo2" fails while "/data/repo/x" passes.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = new File(path).getCanonicalPath();
			// An id of "../etc" under "/data/repo" resolves to "/data/etc", fails both tests and
			// returns false.
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns the whole file decoded as UTF-8. On an I/O error it returns "<fileName> read error :
	 * <message>" instead, so callers always get a string to put in errmsg.
	 */
	private String readText(String fileName) {
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		String errMsg = "";
		try {
		    int len = 0;
		    byte buf[] = new byte[2048];
		    bis = new BufferedInputStream(new FileInputStream(fileName));
			baos = new ByteArrayOutputStream();
		    while ((len = bis.read(buf)) != -1) {
		    	baos.write(buf, 0, len);
		    }
		    errMsg = new String(baos.toByteArray(), "UTF-8");
		} catch (IOException ex) {
			// The fallback message is returned in place of the file text, so callers cannot tell
			// the two apart.
			errMsg = fileName + " read error : "+ex.getMessage();
			apiLog.error(errMsg, ex);
		} finally {
			if (bis != null) {try { bis.close(); } catch (IOException e) {}}
			if (baos != null) {try {baos.close(); }catch (IOException e) {}}
		}
		return errMsg;
	}
	
	/**
	 * Reads and parses a JSON object file. Any failure, including a missing file, bad JSON or a
	 * top-level array, returns an object whose "parser error" key holds the message.
	 */
	private JSONObject readJsonFile(String fileName){
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		JSONObject result = new JSONObject();
		String jsonStr = "{}";
		
		try {
		    int len = 0;
		    byte buf[] = new byte[2048];
		    bis = new BufferedInputStream(new FileInputStream(fileName));
			baos = new ByteArrayOutputStream();
		    while ((len = bis.read(buf)) != -1) {
		    	baos.write(buf, 0, len);
		    }
		    jsonStr = new String(baos.toByteArray(), "UTF-8");
			// The cast throws for JSON that is not an object, and the broad catch below handles it
			// like a parse error.
			result = (JSONObject) (new JSONParser().parse(jsonStr));
		} catch (Exception ex) {
			String errMsg = fileName + " read error : "+ex.getMessage();
			// A fresh object is used so that no partly filled result escapes.
			result = new JSONObject();
			result.put("parser error", errMsg);
			apiLog.error(errMsg, ex);
		} finally {
			if (bis != null) {try { bis.close(); } catch (IOException e) {}}
			if (baos != null) {try {baos.close(); }catch (IOException e) {}}
		}
		return result;
	}
	
	/**
	 * Returns the viewer configuration straight from PropertiesManager and logs that it was handed
	 * out.
	 */
	public SortProperties getHtml5ViewerProperties() throws SchedulerException {
		SortProperties result = PropertiesManager.getHtml5SVGViewerProperties();
		SvgExportApi.apiLog.info("html5svgviewer configuration is returned.");
		return result;
	}
	
	/**
	 * Passes the properties straight to PropertiesManager; whether they are copied or kept is up
	 * to that class.
	 */
	public void setHtml5ViewerProperties(SortProperties properties) throws SchedulerException {
		PropertiesManager.setHtml5SVGViewerProperties(properties);
	}
	
	/**
	 * Counts pending work as the scheduler queue's tasks plus the waiter's queue length.
	 */
	public int getLoad(){
		return OZScheduler.queue.taskCount() + PeriodicCheckThread.waiter.queueLength();
	}

	/**
	 * Number of waiter slots currently in use, as reported by PeriodicCheckThread.
	 */
	public int getRunningCount(){
		return PeriodicCheckThread.waiter.inUse();
	}
}
