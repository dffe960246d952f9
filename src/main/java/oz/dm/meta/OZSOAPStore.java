/*
 * Sends one SOAP request over HTTP POST and keeps the parsed response for XPath-based data sets.
 * setAttr stores the operation settings and a Base64-decoded request body. init reads the endpoint
 * and credentials from the SOAP data-source attribute, posts the parameter-substituted request,
 * and parses the reply into either a dom4j or a Xerces document, chosen by the configured XPath
 * parser. Each success or failure is passed to setTrace, which fills the OZSOAPLogTarget fields
 * and hands this object to the user-defined log manager when that log is enabled. free drops both
 * documents.
 */
package oz.dm.meta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.apache.soap.util.xml.XMLParserUtils;
import org.dom4j.io.SAXReader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.policy.ExceptionFactory;
import oz.framework.udl.UserDefinedLogManager;
import oz.server.OZServer;
import oz.server.ResourceManager;
import oz.udl.OZSOAPLogTarget;
import oz.util.StringUtil2;
import oz.xml.ParserFactory;

public class OZSOAPStore extends OZAbstractDataStore implements IXPath, OZSOAPLogTarget
{
	private String wsdlUrl;
	private String namespace;
	private String operation;
	private String soapAction;
	private String request;
	private String endPoint;
	private String service;
	private String port;
	
	/**
	 * init fills only one of the two documents, depending on the parser setting; the other stays
	 * null.
	 */
	private Document xercesDocument = null; 
	private org.dom4j.Document dom4jDocument = null;
	
	private String serviceName;
	/**
	 * Set only by setTrace, as end time minus start time in milliseconds.
	 */
	private long serviceExecuteTime = 0;
	
	private String serviceState;
	private String requestXML;
	
	
	public String getWSDLURL()
	{
		return wsdlUrl;
	}
	public void setWSDLURL(String val)
	{
		wsdlUrl = val;
	}
	
	public String getTNS()
	{
		return namespace;
	}
	public void setTNS(String val)
	{
		namespace = val;
	}

	public String getOperation()
	{
		return operation;
	}
	
	public void setOperation(String val)
	{
		operation = val;
	}
	
	public String getSOAPAction()
	{
		return soapAction;
	}
	
	public void setSOAPAction(String val)
	{
		soapAction = val;
	}

	public String getRequest()
	{
		return request;
	}
	
	public void setRequest(String val)
	{
		request = val;
	}

	public String getEndPoint()
	{
		return endPoint;
	}
	
	public void setEndPoint(String val)
	{
		endPoint = val;
	}

	public void setService(String val)
	{
		service = val;
	}
	
	public String getService()
	{
		return service;
	}
	
	
	public void setPort(String val)
	{
		port = val;
	}
	
	public String getPort()
	{
		return port;
	}
	
	
	public void setAttr(AttributeList atts)
	{
		super.setAttr(atts);
		namespace = atts.getValue("");
		service = atts.getValue("SERVICE");
		port = atts.getValue("PORT");
		operation = atts.getValue("OPERATION");
		soapAction = atts.getValue("SOAPACTION");
		String temp = atts.getValue("REQUEST");
		
		// A missing REQUEST attribute leaves request unchanged, and so does a decode failure,
		// which is only printed.
		if(null != temp){
			// the Base64-decoded request bytes are read as UTF-8
 			try {
				this.request = new String(Base64.decode(temp) , "UTF-8" );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		endPoint = atts.getValue("ENDPOINT");
	}
	/**
	 * No database session applies to a SOAP store, so the id is empty.
	 */
	public String getDBSessionID()
	{
		return "";
	}
	public int getODI_ClassID()
	{
		return 113;
	}

	public int getJavaScriptEventID(){
		return 2006; 
	}
	
	/**
	 * Must run after setAttr, because the request body and SOAP action it sends are set there. The
	 * data-source ENDPOINT overrides the stored endpoint only when it is non-empty.
	 */
	public void init() throws OZBindException
	{	
		AttributeList secondAtt = getDataSourceAttribute("SOAP" , getAttr(), null);
		wsdlUrl = secondAtt.getValue("");
		// In bare standalone mode the WSDL location is resolved as a local path.
		if(OZServer.isBareStandAlone) wsdlUrl = StringUtil2.resolvePath(wsdlUrl);
		
		String temp = secondAtt.getValue("ENDPOINT");
		// The start time is taken before the request, so every setTrace call below reports the
		// full elapsed time.
		long stime = System.currentTimeMillis();
		if(! StringUtil2.isNullOrEmpty(temp))
		{
			endPoint = temp;
		}
		String strAuth = null;
		
		String userId = secondAtt.getValue("");
		// Basic authentication is added only when a user id is present; a null password counts as
		// empty, and the joined text is encoded as ISO-8859-1 bytes before Base64.
		if(!StringUtil2.isNullOrEmpty(userId))
		{
			String password = secondAtt.getValue("PASSWORD");
			try
			{
				strAuth = "Basic " + Base64.encode((userId + "" + ((null != password) ? password : "")).getBytes("ISO-8859-1"));
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		
		OutputStreamWriter wr = null;
		InputStream is = null;
		DocumentBuilder builder = null;
		try
		{
			String temp2 = this.request;	
			// Parameters are substituted for this run only; the request field keeps the raw text,
			// and that raw text is what setTrace logs.
			temp2 = replaceParameter(temp2);	
			String req = temp2;
			URL url = new URL(endPoint);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			// The incoming request's Cookie header, if present and non-empty, is forwarded to the
			// endpoint.
			if(((OZDataModuleImpl)getDataModule()).http_request != null) {
				String cookie = ((OZDataModuleImpl)getDataModule()).http_request.getHeader("Cookie");					
				if(cookie!= null && !"".equals(cookie)){
					conn.setRequestProperty("Cookie",cookie);
				}
			}
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Encoding" , "UTF-8");
			conn.setRequestProperty("Content-Type" , "text/xml; charset=utf-8");
			// The SOAP action is sent in double quotes; string concatenation turns a null
			// soapAction into the quoted text null.
			conn.setRequestProperty("SOAPAction" , "\""+soapAction+"\"");
			
			if(null != strAuth)
			{
				conn.setRequestProperty("Authorization", strAuth);
			}
			// The body is written as UTF-8 to match the declared charset.
			wr = new OutputStreamWriter(conn.getOutputStream() , "UTF-8" );
			wr.write(req);
			wr.flush();

			try{
				is = conn.getInputStream();
                String temp3 = ParserFactory.getProperties().getXPathParser();
                // The configured XPath parser name chooses between dom4j, with DOCTYPE
                // declarations disallowed, and the Xerces builder from the Apache SOAP utilities.
                if("".equalsIgnoreCase(temp3)) {
                	SAXReader reader = new SAXReader();
                	reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                	dom4jDocument = reader.read(is);
	          	    cat.debug("XPath Parser is dom4j.");
                } else {
                	builder = org.apache.soap.util.xml.XMLParserUtils.getXMLDocBuilder();
					xercesDocument = builder.parse(is);
					cat.debug("XPath Parser is xerces.");
                }
                long etime = System.currentTimeMillis();
				setTrace(stime, etime, "true");
				
				if(cat.isDebugEnabled())
				{
					cat.debug("<"+getDataModule().getODIFilename()+" Set Name : "+getName()
					+", "+(etime-stime)+"msec> SOAP EndPoint Connected to "+wsdlUrl);
				}	
				
			}
			catch(IOException ie)
				{
				// an error response may carry a SOAP fault in the error stream
				
				if(conn.getContentLength() == 0) throw ie;
				
				is = conn.getErrorStream();
				// An error reply with content length zero was rethrown just above; otherwise the
				// error stream is parsed with a Xerces builder, which is created here if the
				// success path never got that far.
				if(builder == null) {
					builder = org.apache.soap.util.xml.XMLParserUtils.getXMLDocBuilder();
				}
				Document document = builder.parse(is);
				
				// Only the first faultstring element's first child text becomes the exception
				// message; without such an element, the original IOException is traced and
				// rethrown.
				NodeList temp3 = document.getElementsByTagName("faultstring");
				if(temp3.getLength()>0)
				{
					Node node = temp3.item(0);
					node = node.getFirstChild();
					Exception e = new Exception(node.getNodeValue());
					setTrace(stime, System.currentTimeMillis(),"false:"+e.getMessage());
					throw e;
				}
				else
				{
					setTrace(stime, System.currentTimeMillis(),"false:"+ie.getMessage());
					throw ie;
				}
				
			}
			catch (Throwable t)
			{
				String prefix = "Fail to create XML Parser";
				cat.error(Helper.msg(10110005, getDataModule().getODIFilename(), getName(), prefix), t);
				setTrace(stime, System.currentTimeMillis(),"false:"+t.getMessage());
				throw ExceptionFactory.createBindException(10110005, getName(), prefix, t);				
			}
		}
		catch (java.io.IOException ie)
		{
			String prefix = "IO error occurred during SOAP request. ";
			cat.error(Helper.msg(10101009 , getDataModule().getODIFilename(), getName() , prefix ) , ie);
			setTrace(stime, System.currentTimeMillis(),"false:"+ie.getMessage());
			throw ExceptionFactory.createBindException(10101009 , getName() , prefix , ie );
		}
		catch (org.xml.sax.SAXException se)
		{
			String prefix = "Failed to parse response xml. ";
			cat.error(Helper.msg(10110004 , getDataModule().getODIFilename() ,getName() , prefix ) , se);
			setTrace(stime, System.currentTimeMillis(),"false:"+se.getMessage());
			throw ExceptionFactory.createBindException(10110004 , getName() , prefix , se );
		}
		catch (Exception e)
		{
			cat.error(e.getMessage());
			setTrace(stime, System.currentTimeMillis(),"false:"+e.getMessage());
			throw
					ExceptionFactory.createBindException(
							getName(), e.getMessage());

		}
		finally
		{
			// Close errors are swallowed so they cannot replace a bind exception that is already
			// being thrown.
			try
			{
				if(wr != null) wr.close();
				if(is != null) is.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	public void free()
	{
		xercesDocument = null;
		dom4jDocument = null;
	}
	
	public org.dom4j.Document getDom4jSourceDocument()
	{
		return dom4jDocument;
	}
	
	public String getNamespace()
	{
		return namespace;
	}
	
	public Document getXercesSourceDocument()
	{
		return xercesDocument;
	}
	

	
	public String getODIName()
	{
		return getDataModule().getODIFilename();
	}
	
	public String getDataSetName()
	{
		// dataStore have no dataSets
		return "";
	}
	
	public String getDataStoreName()
	{
		return getName();
	}
	
	/**
	 * Collects the current value of every data and calculated field of the parameter set, keyed by
	 * field name. A calculated field with the same name as a data field overwrites it. Returns an
	 * empty map when there is no parameter set.
	 */
	public HashMap getOZParam(){
		HashMap map = new HashMap();
		OZDataSet paramSet = getDataModule().getParameterSet();
		if (paramSet == null) return map;
		
		OZField[] dFields = paramSet.getDataFields();
		OZField[] cFields = paramSet.getCalcFields();
		int dCount = 0;
		int totalCount = (null==dFields ? 0 : dFields.length) + (null==cFields ? 0 : cFields.length);
		for(int i=0 ; i<dFields.length ; i++) {
			map.put(dFields[i].getFieldName(), getDataModule().getParameterValue(dFields[i].getFieldName()));
		}	
		for(int i=0 ; i<cFields.length ; i++) {
			map.put(cFields[i].getFieldName(), getDataModule().getParameterValue(cFields[i].getFieldName()));
		}
		return map;
	}
	

	public String getIPAddress() {
		return getDataModule().getClientIP();
	}
	
	public HttpServletRequest getHttpRequest() {
		return ((OZDataModuleImpl)getDataModule()).http_request;
	}
	public HttpServlet getHttpServlet() {
		return ((OZDataModuleImpl)getDataModule()).http_servlet;
	}

	public String getUserID() {
		return getDataModule().getUserID();
	}
	public String getProcessorID() {
		return  getDataModule().getProcessorID();
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String string) {
		serviceName = string;
	}

	public long getServiceExecuteTime() {
		return serviceExecuteTime;
	}

	public void setServiceExecuteTime(long i) {
		serviceExecuteTime = i;
	}

	public String getServiceState() {
		return serviceState;
	}

	public void setServiceState(String string) {
		serviceState = string;
	}

	public String getRequestXML() {
		return requestXML;
	}

	public void setRequestXML(String requestXML) {
		this.requestXML = requestXML;
	}
	
	private UserDefinedLogManager udlManager;
	/**
	 * The log manager is looked up once and cached. When user-defined logging is off nothing is
	 * recorded, so the getters keep their earlier values. The state is "true" on success, or
	 * "false:" followed by the error message.
	 */
	public void setTrace(long stime, long etime, String state) {
	    if(udlManager==null) {
	        udlManager = ResourceManager.getInstance().getUDLManager();
	    }
	    if(udlManager.isUserDefinedLogEnabled()) {
	        setServiceName(service);
	        setRequestXML(request);
	        setServiceExecuteTime(etime-stime);
	        setServiceState(state);
			udlManager.traceUserDefinedLog(this);
	    }
	}
}
