/*
 * Opens the file behind an OZFile data statement and records each open for user-defined logging.
 * The file name comes from the FILENAME attribute in setupDataSource. Unless a design-time file is
 * used, getStreamInternal resolves that name through getDynamicValue on every call. setTrace fills
 * filePath, fileAccessTime and fileAccessState and hands this object, as an OZFileStoreLogTarget,
 * to the user-defined log manager, which can read those fields and the data module's request, user
 * and parameter values.
 */
package oz.dm.meta;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.framework.policy.ExceptionFactory;
import oz.server.ResourceManager;
import oz.udl.OZFileStoreLogTarget;

/**
 * <EM>OZFIle Element</EM>의 <EM>DataStatement</EM>에 대한 metaData를 갖고 있는 class
 */
public final class OZFileStatement extends OZAbstractStatement implements OZFileStoreLogTarget {

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileName() {
		return this.fileName;
	}
	/**
	 * @return It is not likely null.
	 */
	public InputStream getStreamInternal() throws OZBindException {
		// Design-time mode skips name resolution, timing and tracing.
		if (useDesignFile()) {
			return getDesignTimeStream();
		}
		
		String filename = null;
		FileInputStream fis = null;
		long startTime = System.currentTimeMillis();
		try {
			// The stored name may contain dynamic parts resolved per call; the resolved path, not
			// the template, is what is opened and traced.
			filename = getDynamicValue(fileName);
			fis = new FileInputStream(filename);
			long endTime = System.currentTimeMillis();
			cat.debug("<" + getDataModule().getODIFilename()+" Set Name : "+getName() + ", "+(endTime - startTime) + "msec> Open the file " + filename);
			setTrace(filename, startTime, endTime, "true");
		} catch (FileNotFoundException fe) {
			String message = "[File Name : "+name+"] Can't find this file.";
			cat.error(oz.Helper.msg(10101011, getDataModule().getODIFilename(), getName(), message), fe);
			setTrace(filename, startTime, System.currentTimeMillis(), "false:" + fe.getMessage());
			throw ExceptionFactory.createBindException(10101011, getName(), message, fe);
		} catch (IOException ie) {
			String message = "[File Name : "+name+"] Occured I/O error during read this file.";
			cat.error(oz.Helper.msg(10101012, getDataModule().getODIFilename(), getName(), message), ie);
			setTrace(filename, startTime, System.currentTimeMillis(), "false:" + ie.getMessage());
			throw ExceptionFactory.createBindException(10101012, getName(), message, ie);
		}
		// The caller receives the open stream; release does nothing for this statement.
		return fis;
	}

	public void release() {}
	
	protected void setupDataSource(AttributeList attrlist) {
		super.setupDataSource(attrlist);
		fileName = attrlist.getValue(VAR_FILENAME);
	}
	
	private final String VAR_FILENAME = "FILENAME";
	private String fileName;

	private String filePath;
	private long fileAccessTime = 0;
	private String fileAccessState;
	//사용자가 직접 Log를 쌓기 위한 인터페이스
	private oz.framework.udl.UserDefinedLogManager udlManager;
	
	public String getODIName() {
		return getDataModule().getODIFilename();
	}
	public String getDataSetName() {
		return "";
	}
	public String getDataStoreName() {
		return set.getDataStore().getName();
	}
	/**
	 * Builds a name-to-value map of the parameter set's data and calculated fields, looking each
	 * value up by field name; a missing parameter set gives an empty map. Calculated fields are
	 * put after data fields, so a name present in both keeps the calculated field's value.
	 */
	public HashMap getOZParam() {
		HashMap paramMap = new HashMap();
			OZDataSet paramSet = getDataModule().getParameterSet();
			if(paramSet == null) return paramMap;
			OZField[] dataFields = paramSet.getDataFields();
			OZField[] calcFields = paramSet.getCalcFields();
	
			int fieldCount = ((null == dataFields) ? 0 : dataFields.length) + ((null == calcFields) ? 0 : calcFields.length);
	
			for(int i = 0; i < dataFields.length; i++){ 
				paramMap.put(dataFields[i].getFieldName(), getDataModule().getParameterValue(dataFields[i].getFieldName()));
			}
	
			for(int i = 0; i < calcFields.length; i++){
				paramMap.put(calcFields[i].getFieldName(), getDataModule().getParameterValue(calcFields[i].getFieldName()));
			}
		return paramMap;
	}
	public String getIPAddress() {
		return getDataModule().getClientIP();
	}
	public HttpServletRequest getHttpRequest() {
		// The cast requires the data module to be an OZDataModuleImpl and throws
		// ClassCastException otherwise.
		return ((OZDataModuleImpl)getDataModule()).http_request;
	}
	public HttpServlet getHttpServlet() {
		return ((OZDataModuleImpl)getDataModule()).http_servlet;
	}
	public String getUserID() {
		return getDataModule().getUserID();
	}
	public String getProcessorID(){
		return getDataModule().getProcessorID();
	}

	public String getFilePath(){
		return this.filePath;
	}
	public void setFilePath(String filePath){
		this.filePath = filePath;
	}
	public long getFileAccessTime(){
		return this.fileAccessTime;
	}
	public void setFileAccessTime(long fileAccessTime){
		this.fileAccessTime = fileAccessTime;
	}
	public String getFileAccessState(){
		return this.fileAccessState;
	}
	public void setFileAccessState(String fileAccessState){
		this.fileAccessState = fileAccessState;
	}
	
	public void setTrace(String filePath, long startTime, long endTime, String fileAccessState){
		// The log manager is fetched on first use and cached. The fields are updated and the trace
		// sent only while user-defined logging is enabled; with it off they keep earlier values.
		// Example: start 1000 and end 1250 store an access time of 250 ms.
		if(udlManager == null) udlManager = ResourceManager.getInstance().getUDLManager();
		if(udlManager.isUserDefinedLogEnabled()){
			setFilePath(filePath);
			setFileAccessTime(endTime - startTime);
			setFileAccessState(fileAccessState);
			udlManager.traceUserDefinedLog(this);
		}
	}
}
