/*
 * Turns an XML document from the data store into a java.sql.ResultSet by evaluating a row XPath
 * and one XPath per field. init prepares a parameter handler and, when USESCRIPT is true, compiles
 * the row condition script; it must run before getResultSet, which then takes either the DOM4J or
 * the Xerces (javax.xml.xpath) path. Both paths resolve parameters in the base XPath and add the
 * row condition. For a detail set, they evaluate the row expression relative to the master's
 * current row. The base XPath template can also come from the element's text, collected through
 * addChars and completeText.
 */
package oz.dm.meta;

import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.dom4j.DocumentHelper;
import org.w3c.dom.NodeList;
import org.xml.sax.AttributeList;

import oz.dm.meta.xmldtd.OZDom4jTNSContext;
import oz.util.StringUtil2;
import oz.xml.ParserFactory;


public class OZXMLExDataSet extends OZRSDataSet2 implements oz.dm.meta.OZTextable {
	/**
	 * Created on the first Xerces bind and reused, with a namespace context built from the store's
	 * namespaces.
	 */
	private XPath xercesXPath = null;
	private org.dom4j.XPath dom4jXPath = null;
	/**
	 * Created on the first DOM4J compile and shared by the row expression and every field
	 * expression.
	 */
	private OZDom4jTNSContext dom4jTnsContext = null;
	/**
	 * Latest result set of each kind; a detail set reads its master's current row from these.
	 */
	private OZXMLExResultSet xercesResultSet = null;
	private OZXMLExDom4jResultSet dom4jResultSet = null;

	private java.lang.String baseXpath;
	private java.lang.String condition;
	private java.lang.String useScript;
	private java.lang.String realPath;

	public java.lang.String getBASEXPATH() { return baseXpath; }
	public void setBASEXPATH(java.lang.String s) { baseXpath = s; }
	
	public java.lang.String getCONDITION() { return condition; }
	public void setCONDITION(java.lang.String s) { condition = s; }
	
	public java.lang.String getUSESCRIPT() { return useScript; }
	public void setUSESCRIPT(java.lang.String s) { useScript = s; }

	public java.lang.String getRealPath() {
		return realPath;
	}

	public void setREALPATH(java.lang.String realPath) {
		this.realPath = realPath;
	}
	
	private oz.script.builtin.Query script = null;
	
	/**
	 * Copies the inherited detailSets into a new array; each entry must be an OZXMLExDataSet or
	 * copyInto throws ArrayStoreException.
	 */
	public OZXMLExDataSet[] getOZXMLExDetailSets() {
		OZXMLExDataSet[] result = new OZXMLExDataSet[detailSets.size()];
		detailSets.copyInto(result);
		return result;
	}
	
	/**
	 * Shared by every path-building step: each setup call replaces the previous input, so setup
	 * and getParsedString must be paired with nothing in between.
	 */
	private oz.dm.meta.param._ParamterHandler paramHandler;


	public void init() throws oz.dm.OZBindException
	{
		// A fresh handler on each init; getResultSet and the path builders use this field, so init
		// must come first.
		paramHandler = new oz.dm.meta.param._ParamterHandler(this.getName());
		// The script is compiled and evaluated once here; buildXPath later takes its text as the
		// row condition.
		if ("true".equalsIgnoreCase(this.getUSESCRIPT()))
		{
			try
			{
				script = new oz.script.builtin.Query(getDataModule(),null,this.getName(), this.getCONDITION());
				script.parse();
				script.evaluate();
			}
			catch (Throwable e)
			{
				String msg = "[Script : " + getCONDITION() + "] Error in compiling this script.";
				cat.error(oz.Helper.msg(10101008, getDataModule().getODIFilename(),this.getName(),msg),e);
				throw oz.framework.policy.ExceptionFactory.createBindException(10101008, this.getName(), msg,e);		
			}
		}
	
	}
	
	public void close() {
	}

	/**
	 * These return null until this set has built a result set of that kind, which a detail set
	 * treats as an error.
	 */
	protected org.w3c.dom.Node getCurrentXercesNode() {
		return ( null == xercesResultSet ) ? null:xercesResultSet.getCurrentNode();
	}
	protected org.dom4j.Element getCurrentDom4jElement() {
		return ( null == dom4jResultSet ) ? null: dom4jResultSet.getCurrentElement();	
	}
	
	/**
	 * The store's own XMLParser setting wins when the store is an OZXMLExDataStore and the value
	 * is non-empty; otherwise the global parser property decides. Only "DOM4J" in any case selects
	 * DOM4J; any other value selects Xerces.
	 */
	public java.sql.ResultSet getResultSet(oz.dm.intermediate.IDataModule dataModule) throws oz.dm.OZBindException
	{
		String xmlParser = "";
		if (this.dataStore instanceof OZXMLExDataStore) {
			xmlParser = ((OZXMLExDataStore) dataStore).getXMLParser();
		}
		if (StringUtil2.isNullOrEmpty(xmlParser)) {
			if ("DOM4J".equalsIgnoreCase(ParserFactory.getProperties().getXMLParser())){
				return createDom4jResultSet(dataModule);
			} else {
				return createXercesResultSet(dataModule);
			}
		} else {
			if (xmlParser.equalsIgnoreCase("DOM4J")){
				return createDom4jResultSet(dataModule);
			} else {
				return createXercesResultSet(dataModule);
			}
			
		}
	}
	private java.sql.ResultSet createDom4jResultSet( oz.dm.intermediate.IDataModule dataModule) throws oz.dm.OZBindException {
		org.dom4j.Element dom4jContextNode = null;
		
		// Stores the parameter-substituted path in realPath, so baseXpath keeps the original
		// template with its parameters for later binds.
		paramHandler.setup(this.getDataModule(),this.baseXpath);realPath = paramHandler.getParsedString();

		if (this.masterSet instanceof OZXMLExDataSet) {
			dom4jContextNode = ((OZXMLExDataSet)this.masterSet).getCurrentDom4jElement();
			
			// A null element means the master has no current row, as when the detail is bound on
			// its own rather than row by row under its master.
			if (null == dom4jContextNode) {
				String msg = "Data binding per data set is not supported in xpath data set\'s detail set";
				cat.error(oz.Helper.msg(10101000,getDataModule().getODIFilename(),this.getName(),msg));
				throw oz.framework.policy.ExceptionFactory.createBindException(10101000,this.getName(),msg);	
			} else {
				// An absolute path is made relative to the master's row by cutting the master's
				// base template from the front of this one, e.g. master "/root/order" and detail
				// "/root/order/item" give "./item"; this assumes the detail's template starts with
				// the master's.
				if ('/' == realPath.charAt(0)) {
					paramHandler.setup(this.getDataModule(),"." + baseXpath.substring(((OZXMLExDataSet)masterSet).getBASEXPATH().length()));realPath = paramHandler.getParsedString();
				}
			}
		} else {
			// With no master the set is top level and selects from the whole source document.
			if(null != masterSet){
	 			String message = "Not supported master set type. ";
	 			cat.error(message);
	 			throw oz.framework.policy.ExceptionFactory.createBindException(10110000, this.getName(), message);
	 		}
		}
	
		// Cleared first so a failed bind leaves no earlier result set for detail sets to read.
		this.dom4jResultSet = null;
		
		try {
			oz.dm.meta.OZField[] fields = this.getDataFields();
	
			int fieldSize = fields.length;
	
			String[] fieldNames = new String[fieldSize];
			String[] fieldTypeNames = new String[fieldSize];
			String[] useScripts = new String[fieldSize];
			org.dom4j.XPath[] xercesXPaths = new org.dom4j.XPath[fieldSize];
	
			IXPath xmlDS = (IXPath)this.dataStore;
			String path = null;
			// The compiled row XPath is reused while the built expression stays the same and is
			// compiled again when realPath or the condition changes it.
			path = buildXPath(realPath, getCONDITION());
			if(null == dom4jXPath || !path.equals(dom4jXPath.getText())) {
				dom4jXPath = DocumentHelper.createXPath(path);
				
				// The context is created only once and is set on each newly compiled row
				// expression; the field loop below depends on it already existing.
				if(null == dom4jTnsContext) {
					this.dom4jTnsContext = new oz.dm.meta.xmldtd.OZDom4jTNSContext(xmlDS.getNamespace(),this.cat);
				}
				dom4jXPath.setNamespaceContext(this.dom4jTnsContext);
			}
			
			for (int i = 0; i < fieldSize; i++) {
				OZXMLExField xmlExField = (OZXMLExField) fields[i];
	
				fieldNames[i] = xmlExField.getFieldName();
				fieldTypeNames[i] = xmlExField.getTYPENAME();
				useScripts[i] = xmlExField.getUSESCRIPT();
	
				String condition = xmlExField.getCONDITION();
				condition = xmlExField.getScriptCondition(useScripts[i],xmlExField.getCONDITION());
	
				// Field expressions are compiled again on every bind, unlike the cached row
				// expression.
				xercesXPaths[i] = DocumentHelper.createXPath(buildXPathForField(xmlExField.getXPATH(),condition));
				xercesXPaths[i].setNamespaceContext(this.dom4jTnsContext);
			}
	
			List list = null;
	
			if (dom4jContextNode == null) {
				list = this.dom4jXPath.selectNodes(xmlDS.getDom4jSourceDocument());
			} else {
				list = this.dom4jXPath.selectNodes(dom4jContextNode);
			}
	
			
			Iterator it = list.iterator();
			this.dom4jResultSet = new OZXMLExDom4jResultSet(fieldNames, fieldTypeNames, it,xercesXPaths);
			return this.dom4jResultSet;
		} catch (Exception e) {
			String msg = "Fail to create ResultSet from XML Document.";
			cat.error(oz.Helper.msg(10110004,getDataModule().getODIFilename(),this.getName(),msg), e);
			throw oz.framework.policy.ExceptionFactory.createBindException(10110004, this.getName(), msg, e);
		}
	}
	
	private java.sql.ResultSet createXercesResultSet( oz.dm.intermediate.IDataModule dataModule) throws oz.dm.OZBindException {
		org.w3c.dom.Node contextNode = null;
		
		paramHandler.setup(this.getDataModule(),this.baseXpath);realPath = paramHandler.getParsedString();

		if (this.masterSet instanceof OZXMLExDataSet) {
			contextNode = ((OZXMLExDataSet)this.masterSet).getCurrentXercesNode();
			if (null == contextNode) {
				String msg = "Data binding per data set is not supported in xpath data set\'s detail set";
				cat.error(oz.Helper.msg(10101000,getDataModule().getODIFilename(),this.getName(),msg));
				throw oz.framework.policy.ExceptionFactory.createBindException(10101000,this.getName(),msg);	
			} else {
				if ('/' == realPath.charAt(0)) {
					paramHandler.setup(this.getDataModule(),"." + baseXpath.substring(((OZXMLExDataSet)masterSet).getBASEXPATH().length()));realPath = paramHandler.getParsedString();
				}
			}
		} else {
			if(null != masterSet){
	
	 			String message = "Not supported master set type. ";
	 			cat.error(message);
	 			throw oz.framework.policy.ExceptionFactory.createBindException(10110000, this.getName(), message);
	 		}
		}
	
		this.xercesResultSet = null;
		
		org.w3c.dom.NodeList nodes = null;
		try {
			oz.dm.meta.OZField[] fields = this.getDataFields();
	
			int fieldSize = fields.length;
	
			String[] fieldNames = new String[fieldSize];
			String[] fieldTypeNames = new String[fieldSize];
			String[] useScripts = new String[fieldSize];
			// On this path the field expressions stay strings and go to the result set together
			// with the shared XPath object.
			String[] xercesXPaths = new String[fieldSize];
	
			for (int i = 0; i < fieldSize; i++) {
				OZXMLExField xmlExField = (OZXMLExField) fields[i];
	
				fieldNames[i] = xmlExField.getFieldName();
				fieldTypeNames[i] = xmlExField.getTYPENAME();
				useScripts[i] = xmlExField.getUSESCRIPT();
				
				String condition = xmlExField.getCONDITION();
				condition = xmlExField.getScriptCondition(useScripts[i],xmlExField.getCONDITION());
	
				xercesXPaths[i] = buildXPathForField(xmlExField.getXPATH(),condition);
			}
	
			IXPath xmlDS = (IXPath)this.dataStore;
			// The namespace context is fixed when the XPath object is first created and is not
			// refreshed on later binds.
			if(null == xercesXPath) {
				xercesXPath = XPathFactory.newInstance().newXPath();
				xercesXPath.setNamespaceContext(new oz.dm.meta.xmldtd.OZTNSContext(xmlDS.getNamespace(),this.cat));
			}
			
	
			if (contextNode == null) {
				contextNode = xmlDS.getXercesSourceDocument();
			}
			
	
			// The row expression is rebuilt and evaluated on every bind; only the XPath object is
			// reused.
			nodes = (NodeList) xercesXPath.evaluate(buildXPath(realPath, getCONDITION()),contextNode,XPathConstants.NODESET);

			this.xercesResultSet = new OZXMLExResultSet(fieldNames, fieldTypeNames, xercesXPaths, nodes, this.xercesXPath);
			return this.xercesResultSet;
		} catch (javax.xml.xpath.XPathExpressionException e) {
			String msg = "Fail to create ResultSet from XML Document.";
			cat.error(oz.Helper.msg(10110004,getDataModule().getODIFilename(),this.getName(),msg), e);
			throw oz.framework.policy.ExceptionFactory.createBindException(10110004, this.getName(), msg, e);
		}
	
	}

	private String buildXPath(String path, String condition)throws oz.dm.OZBindException {
		paramHandler.setup(this.dataStore.getDataModule(),path);
		StringBuffer buf = new StringBuffer(paramHandler.getParsedString());

		if (condition != null && condition.length() > 0 ) {
			buf.append("[");
			if ("true".equalsIgnoreCase(this.getUSESCRIPT()))
				condition = this.script.getText();
			
			paramHandler.setup(this.dataStore.getDataModule(), condition);
			buf.append(paramHandler.getParsedString());

			buf.append("]");
		}
		return buf.toString();
	}
	
	/**
	 * Uses the same bracketing as buildXPath but no script substitution, since callers pass a
	 * field condition already resolved by getScriptCondition.
	 */
	private String buildXPathForField(
			String xpath, String condition)throws oz.dm.OZBindException {
		paramHandler.setup(this.dataStore.getDataModule(),xpath);
		StringBuffer buf = new StringBuffer(paramHandler.getParsedString());
		
		if (condition != null && condition.length() > 0 ) {
			buf.append("[");
			paramHandler.setup(this.dataStore.getDataModule(), condition);
			buf.append(paramHandler.getParsedString());
			buf.append("]");
		}
		
		return buf.toString();		
	}

	/**
	 * Closes the given result set and clears the inherited ozrst field; null input does nothing.
	 */
	public void releaseOZResultSet(com.ralreto.jdbc.OZResultSet ozrs) throws oz.dm.OZBindException {
		if (ozrs != null) {
			releaseResultSet(ozrs);
			ozrst = null;
		} 
	}

	/**
	 * SQLException from close is ignored, so releasing never fails the caller.
	 */
	public void releaseResultSet(java.sql.ResultSet rs) {
		try {
			rs.close();
		} catch (java.sql.SQLException e) {
		}
	}

	public void setAttr(AttributeList attributes) {
		super.setAttr(attributes);
		
		baseXpath = attributes.getValue("BASEXPATH");
		condition = attributes.getValue("CONDITION");
		useScript = attributes.getValue("USESCRIPT");
	}

	public int getODI_ClassID() {
		return 212;
	}

	public int getJavaScriptEventID() {
		return 3007;
	}

	private StringBuffer textBuffer = new StringBuffer();

	
	/**
	 * Collects SAX character data, possibly over several calls, into one buffer.
	 */
	public void addChars(char[] arg0, int arg1, int arg2) {
		textBuffer.append(arg0, arg1, arg2);
	}
	
	/**
	 * Element text that is not blank replaces BASEXPATH in trimmed form; blank text leaves the
	 * attribute value in place.
	 */
	public void completeText() {
		String sqlBuf = new String(textBuffer);
		if(sqlBuf!=null && sqlBuf.trim().length()!=0) {
			setBASEXPATH(sqlBuf.trim());
		}
	}


	public String GetText() {
		return textBuffer.toString();	
	}

	/**
	 * Writes the current base path template back, so a saved document reflects the latest value.
	 */
	public org.xml.sax.AttributeList getAttr() {
		// Saves the template rather than realPath, so parameter placeholders survive.
		backupAttributeList.put("BASEXPATH", baseXpath);
		return backupAttributeList;
	}


}
