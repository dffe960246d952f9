/*
 * Produces a pivoted view of another data set in the same data module. setAttr reads the source
 * set name and the query options, and endLoading resolves that name to the source set and passes
 * the timeout on to it. init reads the source's attributes to fix the start index, so it needs
 * endLoading to have run first. getResultSet makes sure the source is bound, converts its bound
 * data into an HCResultSet and wraps that, with the source's field names, in a PivotingResultSet.
 * releaseResultSet closes both the wrapper and the set underneath it.
 */
package oz.dm.meta;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCResultSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.framework.policy.ExceptionFactory;
import oz.util.StringUtil2;

/**
* OZPivotingSet Class
*/

public final class OZPivotingSet extends OZRSDataSet2{

	/**
	 * Set by endLoading and null until then, so init and getResultSet both depend on that call
	 * having run.
	 */
	public OZDataSet source;
	private String sourceSetName;
	private int startIndex;
	/**
	 * Kept so releaseResultSet can close the set beneath the pivoting wrapper it hands out; each
	 * getResultSet call replaces it.
	 */
	private ResultSet currentResultSet; // 實際使用的ResultSet
	
	//For 查詢指定秒數
	private int queryTimeout=0;
	//For 忽略錯誤的SQL指令
	private boolean ignoreQueryError=false;
	
	public void init() throws OZBindException {
		
		// One-element array used as an out parameter: getDataSourceAttribute sets it to tell
		// whether any inherited attributes were found.
		boolean mkSign[] = new boolean[1];
		// Uses the FILE attributes when the data store is an OZFileStore and the HTTP attributes
		// otherwise, looked up from the source set's attributes.
		AttributeList attrL=((OZAbstractDataStore)this.dataStore).getDataSourceAttribute(this.dataStore instanceof OZFileStore?"FILE":"HTTP",this.source.getAttr(),mkSign);
		
		//如果沒有繼承到任何屬性存活就用自己的屬性
		if(!mkSign[0])attrL=this.getAttr();
		
		// Integer.parseInt throws NumberFormatException when STARTINDEX is absent or not a whole
		// number, so the chosen attribute list must carry it.
		startIndex =Integer.parseInt(attrL.getValue("STARTINDEX"));
	}
	
	public ResultSet getResultSet(IDataModule iDM) throws OZBindException  {

		// Binds the source first if needed, and throws OZBindException if the source is itself
		// binding at this moment.
		currentResultSet = bindSourceResultSet(iDM);
		
		String[] optKeyArray =getSourceFieldNames();
		
		// Field names come from the source set's own field definitions in their declared order;
		// for example, fields A, B and C give {"A","B","C"}.
		PivotingResultSet pivotingRs = new PivotingResultSet(currentResultSet, optKeyArray);
			pivotingRs.setName(this.getName());
			pivotingRs.setStartIndex(this.startIndex);
			
		return pivotingRs;
	}
	
	public void releaseResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}

			// Both closes share one try block, so an SQLException from the first close is logged
			// and the second close is then not attempted.
			if (currentResultSet != null) {
				currentResultSet.close();
			}
		} catch (SQLException e) {
			cat.warn("<" + this.getName() + "> Error in closing ResultSet", e);
		}
	}
	
	public void setAttr(AttributeList attList) {
		super.setAttr(attList);

		this.sourceSetName = attList.getValue("SOURCESET");
		
		//For 查詢指定秒數
		String strQueryTimeout = attList.getValue("QUERYTIMEOUT");
		if(strQueryTimeout != null) {
			// Text that does not parse falls back to 0, which getQueryTimeout treats as "use the
			// data store's timeout".
			this.queryTimeout = StringUtil2.parseIntOrDefault(strQueryTimeout, 0);
		}
		
		//For 忽略錯誤的SQL指令
		String tmpFlag = attList.getValue("IGNOREQUERYERROR");
		if(tmpFlag != null) {
			this.ignoreQueryError = StringUtil2.isTrue(tmpFlag);
		}
	}
	
	public void endLoading() {
		super.endLoading();
		
		this.source = this.getDataModule().getDataSet(this.sourceSetName);
		
		if (this.source == null) {
			String msg = "<" + this.getName() + "> Can't find the source data set has name '" + this.sourceSetName + "'";

			cat.error(msg);
			// Fails the load at once, because every later call dereferences source.
			throw new RuntimeException(msg);
		}		

		//For 查詢指定秒數
		if(this.source instanceof OZDBQuerySet) {
			((OZDBQuerySet)this.source).setQueryTimeout(this.queryTimeout);
		}

		this.source.setDynamicSourceSet(true);
	}

	/**
	 * A source in state 1 is rejected with bind error 10106005. Bind type 16 or state 0 triggers a
	 * bind through the module's bind module before use, and any other state reuses the existing
	 * bound set. The bound IDataSet is then converted by ConvertI2HC, and an IOException from that
	 * conversion becomes an OZBindException.
	 */
	private ResultSet bindSourceResultSet(IDataModule iDM) throws OZBindException  {

		// 來源DataSet正在Binding中時不能使用
		if (this.source.getState() == 1) {
			String msg = "Source data set is binding now. So can't use source set.";
		    cat.error(Helper.msg(
			            10106005, msg,this.getDataModule().getODIFilename(), this.getName(),"SourceName : " + this.getSourceSetName()));
		    throw ExceptionFactory.createBindException(10106005, this.getName(), msg);
		} 
		else if (this.source.getBindType() == 16 || this.source.getState() == 0) {
			if(cat.isDebugEnabled()){
				cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + "> Source dataset diden't bind yet. So bind now.");
			}
			this.source.bind(this.getDataModule().getBindModule());
		}

		if(cat.isDebugEnabled()){
			cat.debug("<" + this.getDataModule().getODIFilename() + " Set Name : " + this.getName() + "> Copy source set.");
		}

		// 從source處取得DataSet, 複製一份HCResultSet
		IDataSet iDS = this.source.getBindSet();
		HCAbstractDataSet hcDS = null;
		try {
			ConvertI2HC clsHCone = new ConvertI2HC();
			if (clsHCone != null) {
				hcDS = clsHCone.Transe(iDS, iDM,this.source.getName());
			} else {
				throw new IOException("out of memory");
			}
		} catch (IOException ioE) {
			throw ExceptionFactory.createBindException(ioE.getMessage());
		}

		return new HCResultSet(hcDS);
	}
	
	private String[] getSourceFieldNames() {

		// An empty field list yields an empty array.
		OZField[] fields = this.source.getDataFields();

		String[] fieldNames = new String[fields.length];
		for (int i=0; i<fieldNames.length; i++) {
			fieldNames[i] = fields[i].getFieldName();
		}
		return fieldNames;
	}

	//{{{ Getter&Setter

	public String getSourceSetName() {
		return sourceSetName;
	}

	public final void setSourceSetName(String s) {
		this.sourceSetName = s;
	}

	public int getStartIndex() {
		return this.startIndex;
	}

	public void setStartIndex(int n) {
		this.startIndex = n;
	}

	public int getJavaScriptEventID() {
		return 3006;
	}

	public int getODI_ClassID() {
		return 206;
	}
	
	//For 查詢指定秒數
	public int getQueryTimeout() {
		//設定為0表示繼承上一層處理
		int iT = 0;
		if(this.dataStore instanceof OZDBMS) {
			iT = ((OZDBMS)this.dataStore).getQueryTimeout();
		}
		// A non-zero value on this set wins; otherwise the OZDBMS store's timeout is used, or 0
		// for any other store. For example, own 0 with store 30 gives 30, and own 15 gives 15.
		return (this.queryTimeout != 0 ? this.queryTimeout:iT);
	}

	//For 忽略錯誤的SQL指令
	public boolean getIgnoreQueryError() {
		boolean bT = false;
		if(this.dataStore instanceof OZDBMS) {
			bT = ((OZDBMS)this.dataStore).getIgnoreQueryError();
		}
		// True if either this set's flag or an OZDBMS store's flag is true; for any other store
		// only this set's flag counts.
		return (this.ignoreQueryError ? this.ignoreQueryError:bT);
	}

	//}}}
}
