/*
 * Forwards each viewer request to the SvgExportApi it holds. Every method passes its arguments
 * unchanged to a delegate method and returns that result, and SchedulerException propagates where
 * it is declared. loadProperties and saveProperties map to getHtml5ViewerProperties and
 * setHtml5ViewerProperties, while the other methods use the same names as the delegate's. Each
 * ViewerService builds its own SvgExportApi when it is constructed.
 */
package oz.scheduler.export;

import java.util.Hashtable;

import org.json.simple.JSONObject;

import oz.scheduler.SchedulerException;
import oz.util.SortProperties;

public class ViewerService {
	private static ViewerService instance = null;
	public static ViewerService getInstance() {
		if(instance == null)
			return new ViewerService();
		return instance;
	}
	
	private SvgExportApi delegate = new SvgExportApi();
 
	/**
	 * Passes the report and default properties, uid, export parameters and port straight through.
	 * The JSONObject returned is the one the delegate gave back.
	 */
	public JSONObject startNewFrame(SortProperties reportProp, SortProperties defaultProp, String uid, String exportParam, int expPort) throws SchedulerException {
		return delegate.startNewFrame(reportProp, defaultProp, uid, exportParam, expPort) ;
	}

	/**
	 * Declares no checked exception, unlike most methods here, so callers need not catch
	 * SchedulerException.
	 */
	public JSONObject getDocsStatus(String key, String uid, String docDate) {
		return delegate.getDocsStatus(key, uid, docDate) ;
	}

	/**
	 * The page methods return the delegate's Hashtable as it is, and this class adds no keys.
	 */
	public Hashtable getSvgPage(String key, String uid, String report) throws SchedulerException {
		return delegate.getSvgPage(key, uid, report) ;
	}

	public Hashtable getMhtPage(String key, String uid, String report,
			String exportParam) throws SchedulerException {
		return delegate.getMhtPage(key, uid, report, exportParam) ;
	}

	public Hashtable getPdfPage(String uid, String records, String exportParam) throws SchedulerException {
		return delegate.getPdfPage(uid, records, exportParam) ;
	}

	public JSONObject requestExport(String path, String newUid, String docDate) throws SchedulerException {
		return delegate.requestExport(path, newUid, docDate) ;
	}

	/**
	 * Like getDocsStatus and getExportedFile, this method declares no checked exception.
	 */
	public JSONObject checkExportStatus(String key, String uid) {
		return delegate.checkExportStatus(key, uid) ;
	}

	public Hashtable getExportedFile(String key, String uid, String report, String prefix) {
		return delegate.getExportedFile(key, uid, report, prefix) ;
	}

	public JSONObject requestPrint(String key, String uid, String docDate) throws SchedulerException {
		return delegate.requestPrint(key, uid, docDate) ;
	}

	public JSONObject checkPrintStatus(String key, String uid) throws SchedulerException {
		return delegate.checkPrintStatus(key, uid) ;
	}

	public Hashtable getPrintedFile(String key, String uid, String report) throws SchedulerException {
		return delegate.getPrintedFile(key, uid, report) ;
	}

	public Hashtable getImageGzip(String key, String uid, String req, String start, String count) throws SchedulerException {
		return delegate.getImageGzip(key, uid, req, start, count) ;
	}

	/**
	 * Reads the HTML5 viewer properties through the delegate's getHtml5ViewerProperties.
	 */
	public SortProperties loadProperties() throws SchedulerException {
		return delegate.getHtml5ViewerProperties() ;
	}

	/**
	 * Writes the given properties through setHtml5ViewerProperties, and nothing is cached in this
	 * class.
	 */
	public void saveProperties(SortProperties properties) throws SchedulerException {
		delegate.setHtml5ViewerProperties(properties) ;
	}

	/**
	 * Takes the same five arguments as startNewFrame but calls requestSchedulerPrint.
	 */
	public JSONObject requestSchedulerPrint(SortProperties reportProp, SortProperties defaultProp, String uid, String exportParam, int expPort) throws SchedulerException{
		return delegate.requestSchedulerPrint(reportProp, defaultProp, uid, exportParam, expPort) ;
	}

	public JSONObject checkSchedulerPrint(String exportParams, String client) throws SchedulerException {
		return delegate.checkSchedulerPrint(exportParams, client) ;
	}

	public Hashtable getPdfFile(String client) throws SchedulerException {
		return delegate.getPdfFile(client) ;
	}

	/**
	 * Takes the same five arguments again and forwards them to requestSchedulerExport.
	 */
	public JSONObject requestSchedulerExport(SortProperties reportProp, SortProperties defaultProp, String uid, String exportParam, int expPort) throws SchedulerException {
		return delegate.requestSchedulerExport(reportProp, defaultProp, uid, exportParam, expPort) ;
	}

	public JSONObject checkSchedulerExport(String key, String num) throws SchedulerException {
		return delegate.checkSchedulerExport(key, num) ;
	}

	public Hashtable getExportFiles(String key, String report) throws SchedulerException {
		return delegate.getExportFiles(key, report) ;
	}


}
