/*
 * Data set that carries web-service metadata: a base XPath, optional insert, update and delete row
 * queries, a description, and the OZWSDAC children that register themselves through addWSDAC. It
 * serves only as a container. Every bind and result-set method throws an OZBindException saying
 * the operation is not supported, while init, close and releaseOZResultSet do nothing. Callers
 * read the DACs back as an array or look one up by its numeric type.
 */
package oz.dm.meta;

import org.xml.sax.AttributeList;

public class OZWSSet extends OZAbstractDataSet {
	private String baseXpath;
	private String insertRowQuery;

	private String updateRowQuery;

	private String deleteRowQuery;
	private String description;
	
	public String getBASEXPATH() { return baseXpath; }
	public void setBASEXPATH(String s) { baseXpath = s; }

	public String getInsertRowQuery() {
		return insertRowQuery;
	}

	public void setInsertRowQuery(String insertRowQuery) {
		this.insertRowQuery = insertRowQuery;
	}

	public String getUpdateRowQuery() {
		return updateRowQuery;
	}

	public void setUpdateRowQuery(String string) {
		updateRowQuery = string;
	}

	public String getDeleteRowQuery() {
		return deleteRowQuery;
	}

	public void setDeleteRowQuery(String string) {
		deleteRowQuery = string;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Filled in parse order by OZWSDAC.setParent; nothing removes entries.
	 */
	private java.util.Vector wsdacs;

	public OZWSSet() {
		wsdacs = new java.util.Vector();
	}
	
	public void addWSDAC(OZWSDAC d) {
		wsdacs.add(d);
	}
	
	/**
	 * Returns a new array sized to the current count, so changing the array does not change the
	 * list.
	 */
	public OZWSDAC[] getWSDAC() {
		OZWSDAC[] result = new OZWSDAC[getWSDACSize()];
		wsdacs.copyInto(result);
		return result;
	}

	public int getWSDACSize() {
		return wsdacs.size();
	}
	
	/**
	 * Returns the first DAC whose DACTYPE equals the argument, or null when none does; if several
	 * share a type, only the earliest added is ever returned.
	 */
	public OZWSDAC getWSDAC(int _type) {
		OZWSDAC dac = null;
		for(int i = 0; i < wsdacs.size(); i++) {
			dac = (OZWSDAC) wsdacs.elementAt(i);
			if (dac.getDACTYPE() == _type) {
				return dac;
			}
		}
		return null;
	}

	public void init() throws oz.dm.OZBindException {
	}

	public void close() {
	}

	/**
	 * Binding is not implemented for this set type; callers get a bind exception instead of data.
	 */
	public void bind(oz.dm.intermediate.IDataModule m) throws oz.dm.OZBindException {
		throw new oz.dm.OZBindException("not supported...");
	}

	public void BindRealTimeReport(
		oz.dm.intermediate.IDataModule m,
		oz.framework.cp.io.OZDataOutputStream out)
		throws oz.dm.OZBindException {
		throw new oz.dm.OZBindException("not supported...");
	}

	public void BindRealTimeApplication(
		oz.dm.intermediate.IDataModule m,
		oz.framework.cp.io.OZDataOutputStream out)
		throws oz.dm.OZBindException {
		throw new oz.dm.OZBindException("not supported...");
	}

	public void BindBatchApplication(oz.dm.intermediate.IDataModule m)
		throws oz.dm.OZBindException {
		throw new oz.dm.OZBindException("not supported...");
	}

	/**
	 * Attributes absent from the element leave the matching field null, since SAX
	 * AttributeList.getValue returns null for unknown names.
	 */
	public void setAttr(AttributeList attributes) {
		super.setAttr(attributes);
		
		baseXpath = attributes.getValue("BASEXPATH");
		insertRowQuery = attributes.getValue("INSERT_ROW_QUERY");
		deleteRowQuery = attributes.getValue("DELETE_ROW_QUERY");
		updateRowQuery = attributes.getValue("UPDATE_ROW_QUERY");
		description = attributes.getValue("DESCRIPTION");
	}

	public int getODI_ClassID() {
		return 215;
	}

	public oz.dm.hc.HCDataSet bindORGRealTimeForShadow(com.ralreto.jdbc.OZResultSet _ozrst)
		throws oz.dm.OZBindException {
		throw new oz.dm.OZBindException("not supported...");
	}

	public com.ralreto.jdbc.OZResultSet getOZResultSet(OZShadowDataStore sds)
		throws oz.dm.OZBindException {
		throw new oz.dm.OZBindException("not supported...");
	}

	/**
	 * Accepts any argument, null included, and does nothing.
	 */
	public void releaseOZResultSet(com.ralreto.jdbc.OZResultSet ozrst) throws oz.dm.OZBindException {
	}
}
