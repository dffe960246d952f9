/*
 * Static helpers for the web service layer. They name SQL types, find child data sets, read a data
 * module definition from the repository and build the SOAP request that asks for a module's data.
 * buildSoapRequest merges request parameters with the defaults that loadParameters reads from the
 * definition. CsvDataExporter uses the type names, the child lookup and the stream wrapper when it
 * turns returned data into CSV. No member keeps state between calls.
 */
package oz.framework.ws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZBasicDataField;
import oz.dm.meta.OZCalculatedField;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataModuleImpl;
import oz.dm.meta.OZDataSet;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.ResourceManager;
import oz.util.PathUtils;
import oz.util.StringUtil2;

public class DataModuleUtil {
	
	/**
	 * Maps java.sql.Types codes to names for the CSV type row and the SOAP TYPE element; any
	 * unlisted code, BOOLEAN included, becomes VARCHAR.
	 */
	public static String sqlTypeName(int dataType) {
		String sqlTypeName = "";
		switch (dataType) {
			case Types.CHAR:
				sqlTypeName = "CHAR";
	            break;
	        case Types.VARCHAR:
	        	sqlTypeName = "VARCHAR";
	            break;
	        case Types.LONGVARCHAR:
	        	sqlTypeName = "LONGVARCHAR";
	            break;
	            
	        case Types.BIT: 
	        	sqlTypeName = "BIT";
				break;
			
	        case Types.NUMERIC:
	        	sqlTypeName = "NUMERIC";
	            break;
	        case Types.DECIMAL:
	        	sqlTypeName = "DECIMAL";
	            break;
	        case Types.INTEGER:
	        	sqlTypeName = "INTEGER";
	            break;
	        case Types.SMALLINT:
	        	sqlTypeName = "SMALLINT";
	            break;
	        case Types.TINYINT:
	        	sqlTypeName = "TINYINT";
	            break;
	        case Types.BIGINT:
	        	sqlTypeName = "BIGINT";
	            break;
	        case Types.REAL:
	        	sqlTypeName = "REAL";
	            break;
	        case Types.FLOAT:
	        	sqlTypeName = "FLOAT";
	            break;
	        case Types.DOUBLE:
	        	sqlTypeName = "DOUBLE";
	            break;
	        case Types.BINARY:
	        	sqlTypeName = "BINARY";
	            break;
	        case Types.VARBINARY:
	        	sqlTypeName = "VARBINARY";
	            break;
	        case Types.LONGVARBINARY:
	        	sqlTypeName = "LONGVARBINARY";
	            break;
	        case Types.DATE:
	        	sqlTypeName = "DATE";
	            break;
	        case Types.TIME:
	        	sqlTypeName = "TIME";
	            break;
	            
	        case Types.TIMESTAMP:
	        	sqlTypeName = "TIMESTAMP";
	            break;
	        case Types.BLOB:
	        	sqlTypeName = "BLOB";
	            break;
	        case Types.CLOB:
	        	sqlTypeName = "CLOB";
	            break;
	        default: //String
	        	sqlTypeName = "VARCHAR";
	            break;
		}
		return sqlTypeName;
	}
	
	/**
	 * Returns only direct children, in data set group order, which is also the order the exporter
	 * reads their rows. It returns an empty array when the set has no children.
	 */
	public static String[] getChildDataSetNames(IDataModule dm, String master) {
		int dsSize = dm.GetDataSetGrpSize(); 
		Vector vector = new Vector();
		for (int i = 0 ; i < dsSize; i++) { 
			IDataSetGrp currDS = dm.GetDataSetGrp(i);
			String currGDSName = currDS.GetDataSetName();
			String masterDS = currDS.GetMasterSetName();
			
			if (master.equals(masterDS)) {
				vector.add(currGDSName);
			}
		}
		String[] childds =  new String[vector.size()];
		vector.copyInto(childds);
		return childds;
	}
	
	/**
	 * Builds a new map on every call, from each set name to one Parameter per field, data fields
	 * first and then calc fields. Name and description come from attribute slots 0 and 4. Only for
	 * the set named OZParam, compared ignoring case, is slot 5 copied as the value. Every failure,
	 * including the data service checks, is rethrown as an OZCPException that carries only the
	 * message.
	 */
	public static Hashtable loadParameters(String ordFullPath, String appName) throws OZCPException {
		ResourceManager.getInstance().getWebServiceManager();
		boolean isDataServiceDefaultType = WebServiceManager.isDataServiceDefaultType();
		Hashtable params = new Hashtable();
		
		try {
			OZRepositoryAdapterManager rmi = OZRepositoryAdapterFactory.getInstance();
			rmi.getOZRepository().updateSesssionState ( appName, 2 );
			OZDataModule dm = DataModuleLoaderFactory.getLoader(appName).getDataModule(rmi.getItem(appName, ordFullPath, 1),true);
			
			String dataServiceType = ((OZDataModuleImpl)dm).getDataServiceType();
			// A type of false always rejects the module; default is accepted only when the
			// server's default setting allows it, and any other value passes.
			if (dataServiceType.equalsIgnoreCase("false")) {
				throw new ServletException("OZ Dataservice is not supported.");
			} else if (dataServiceType.equalsIgnoreCase("default")) {
				if (!isDataServiceDefaultType) {
					throw new ServletException("OZ Dataservice is not supported.");
				}
			}
			
			Vector dataSets = dm.getDataSets();
			for (int i=0; i < dataSets.size(); i++) {
				OZDataSet set = (OZDataSet)dataSets.get(i);
				
				OZBasicDataField[] fields = (OZBasicDataField[])set.getDataFields();
				OZCalculatedField[] calcs = (OZCalculatedField[])set.getCalcFields();
				
				Parameter[] ps = new Parameter[fields.length + calcs.length];
				
				int count = 0;
				for (int f = 0; f < fields.length; f++, count++) {
					ps[count] = new Parameter();
					ps[count].name = fields[f].getAttr().getValue(0);
					ps[count].desc = fields[f].getAttr().getValue(4);
					
					if (set.getName().equalsIgnoreCase("OZParam")) {
						ps[count].value = fields[f].getAttr().getValue(5);
					}
				}
				for (int f = 0; f < calcs.length; f++, count++) {
					ps[count] = new Parameter();
					ps[count].name = calcs[f].getAttr().getValue(0);
					ps[count].desc = calcs[f].getAttr().getValue(4);
					
					if (set.getName().equalsIgnoreCase("OZParam")) {
						ps[count].value = calcs[f].getAttr().getValue(5);
					}
				}
				
				params.put(set.getName(), ps);
			}
			
		} catch (Exception e) {
			throw new OZCPException(e.getMessage());
		}
		
		return params;
	}
	
	/**
	 * Returns null for an absent parameter. Otherwise it URL-decodes the value with the platform
	 * default charset, so a+b%21 becomes "a b!". A malformed percent sequence throws
	 * IllegalArgumentException.
	 */
	public static String getDecodedParameter(HttpServletRequest req, String uiName) {
		if (req.getParameter(uiName) == null) {
			return null;
		}
		
		return URLDecoder.decode(req.getParameter(uiName));
	}
	
	// escapes request supplied text placed into the SOAP envelope
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		// & is replaced first so that the ampersands of the later entities are not doubled: a<b&c
		// becomes a&lt;b&amp;c. Quotes are left unchanged, which element content allows.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Builds the SOAP envelope text for one module fetch: the path split into name and category,
	 * the OZParam parameters, and optional data set lists under INVALIDSET and MAXROWSOFSET.
	 * Failures after the path split surface as a ServletException that carries the original
	 * message.
	 */
	public static String buildSoapRequest(HttpServletRequest req, Object appName) throws ServletException {
		String odiFullPath = req.getParameter("ozds.odifullpath");
		
		// res[0] becomes CATEGORY and res[1] becomes ODINAME below.
		String[] res = PathUtils.splitPath(odiFullPath);
		
		// Both lists are pipe-separated; when a parameter is absent or empty, its element is left
		// out entirely.
		String invalidSet = req.getParameter("ozds.invalidset");
		String maxRowsOfSet = req.getParameter("ozds.maxrowsofset");
		
		String[] invalidDataSets = null;
		String[] maxRowsDataSets = null;
		
		if (!StringUtil2.isNullOrEmpty(invalidSet)) {
			invalidDataSets = StringUtil2.tokenize(req.getParameter("ozds.invalidset"), "|");
		}
		if (!StringUtil2.isNullOrEmpty(maxRowsOfSet)) {
			maxRowsDataSets = StringUtil2.tokenize(req.getParameter("ozds.maxrowsofset"), "|");
		}
		
		StringBuffer buffer = new StringBuffer();
		
		try {
			// loadParameters returns new Parameter objects on each call, so overriding their
			// values below affects only this request.
			Hashtable hashParams = loadParameters(req.getParameter("ozds.odifullpath"), appName.toString());
			Parameter[] dsParams = (Parameter[])hashParams.get("OZParam");
			
			if (dsParams != null) {
				for (int p=0; p < dsParams.length; p++) {
					// A request parameter with the same name replaces the default; when it is
					// absent, the value from the definition is kept.
					String paramValue = DataModuleUtil.getDecodedParameter(req, dsParams[p].name);
					if (paramValue != null) {
						dsParams[p].value = paramValue;
					}					
				}
			}
			
			String soapContent1 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><requestDataModule xmlns=\"http://ws.ralreto.com\"><OZDATA xmlns=\"\">";
			String soapContent2 = "</OZDATA></requestDataModule></soapenv:Body></soapenv:Envelope>";
			
			buffer.append(soapContent1);
			buffer.append("<ODINAME>");
			buffer.append(escapeXml(res[1]));
			buffer.append("</ODINAME>");			
			
			
			buffer.append("<CATEGORY>");
			buffer.append(escapeXml(res[0]));
			buffer.append("</CATEGORY>");
			buffer.append("<FETCHUNIT>PER_DATAMODULE</FETCHUNIT>");
			
			
			buffer.append("<OZPARAMS>");
			
			for (int r = 0; dsParams != null && r < dsParams.length; r++) {
				buffer.append("<PARAM>");
				buffer.append("<NAME>");
				buffer.append(dsParams[r].name);
				buffer.append("</NAME>");
				buffer.append("<TYPE>");
				buffer.append((DataModuleUtil.sqlTypeName(dsParams[r].type)));
				buffer.append("</TYPE>");
				buffer.append("<VALUE>");
				buffer.append(escapeXml(dsParams[r].value));
				buffer.append("</VALUE>");
				buffer.append("</PARAM>");
			}
			
			buffer.append("</OZPARAMS>");
			
			if (invalidDataSets != null) {
				buffer.append("<INVALIDSET>");
				
				for (int i = 0; i < invalidDataSets.length; i++) {
					if (invalidDataSets[i] != null) {
						buffer.append("<DATASET>");
						
						buffer.append("<NAME>");
						buffer.append(escapeXml(invalidDataSets[i]));
						buffer.append("</NAME>");						
						
						buffer.append("</DATASET>");
					}
				}
				
				buffer.append("</INVALIDSET>");
			}
			
			if (maxRowsDataSets != null) {
				buffer.append("<MAXROWSOFSET>");
				
				for (int i = 0; i < maxRowsDataSets.length; i++) {
					if (maxRowsDataSets[i] != null) {					
						// Each entry has the form name:rows. With ozds.maxrowsofset=a:100|b:|c:50,
						// entries are written for a and c, and b is skipped because its count is
						// empty.
						String[] dsMaxRow = StringUtil2.tokenize(maxRowsDataSets[i], ":");
						if (dsMaxRow == null || dsMaxRow.length < 2 || 
								StringUtil2.isNullOrEmpty(dsMaxRow[0]) || StringUtil2.isNullOrEmpty(dsMaxRow[1])) {
							continue;
						}
						
						buffer.append("<DATASET>");
						
							buffer.append("<NAME>");
							buffer.append(escapeXml(dsMaxRow[0]));
							buffer.append("</NAME>");
							
							buffer.append("<MAXROW>");
							buffer.append(escapeXml(dsMaxRow[1]));
							buffer.append("</MAXROW>");						
						
						buffer.append("</DATASET>");
					}
				}
				
				buffer.append("</MAXROWSOFSET>");
			}
			
			buffer.append(soapContent2);
			
			
		} catch (Exception e){
			throw new ServletException(e.getMessage());
		}
		
		return buffer.toString();
	}
	
	/**
	 * Reading starts at the first byte, and each read moves the position on for the next reader.
	 */
	public static OZDataInputStream toDataInputStream(byte[] bytes) throws IOException {
		return (new OZDataInputStream(new ByteArrayInputStream(bytes)));
	}


}
