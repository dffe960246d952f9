/*
 * Binds a data set whose rows come from XML read through a file or HTTP statement, and writes each
 * row to the data module's output in one of four bind modes. init resolves the data-source
 * attributes and node names, and getResultSet turns the statement's stream into a parsed
 * XMLResultSet. Each bind method wraps that result set in an OZResultSet, optionally derives the
 * fields from it, and walks its rows filling an IDataSet. All four share the same loop: a maxRow
 * cap, one fillData call per field, calculated fields only for the "XML" service type, and a
 * finally block that releases the result set, the statement and any pooled connection.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.MemoryOutputStream;
import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.config.DataBindInfoManager;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.ExceptionFactory;
import oz.util.StringUtil2;

/**
 * The two node-name fields are the only state declared here; statement, dataStore, the field
 * arrays, maxRow, hidden and the connection fields are inherited.
 */
public final class OZXMLSet extends OZRSDataSet2 {

	/**
	 * Name of the element wrapping the whole data set. init fills it from the DATASETNODENAME
	 * attribute, or the setter fills it, and getResultSet hands it to each new XMLResultSet; it is
	 * null when the attribute is absent.
	 */
	private String datasetNodeName;
	/**
	 * Name of the element for one record, read from RECORDNODENAME and passed on the same way as
	 * the data set node name.
	 */
	private String recordNodeName ;
	
	/**
	 * init overwrites both node names, so a value set before init is replaced; a value set after
	 * init is used by the next getResultSet.
	 */
	public final void setDatasetNodeName(String name){
		this.datasetNodeName = name;
	}

	public final void setRecordNodeName(String name){
		this.recordNodeName  = name;
	}
	
	public final String getDatasetNodeName(){
		return datasetNodeName;
	}

	public final String getRecordNodeName() {
		return recordNodeName;
	}
	
	/**
	 * Picks the "FILE" attribute group when the store is an OZFileStore and "HTTP" for any other
	 * store. The one-element boolean array is an out-parameter: the value getDataSourceAttribute
	 * leaves in it decides what setupDataSource receives. True passes the returned attributes and
	 * false passes the statement's own. The node names are always read from the returned
	 * attributes.
	 */
	@Override
	public void init() throws OZBindException {
		boolean[] useStatementAttr = new boolean[1];
		AttributeList attrs = ((OZAbstractDataStore)dataStore).getDataSourceAttribute(dataStore instanceof OZFileStore ? "FILE" : "HTTP", getAttr(), useStatementAttr);
		this.datasetNodeName = attrs.getValue("DATASETNODENAME");
		this.recordNodeName  = attrs.getValue("RECORDNODENAME");
		((OZAbstractStatement)statement).setupDataSource(useStatementAttr[0] ? attrs : statement.getAttr());
	}	
	
	/**
	 * Merges the statement's attributes into backupAttributeList and returns that list itself, so
	 * entries build up over repeated calls. Every attribute overwrites its entry except NAME,
	 * matched ignoring case, which is copied only while the stored "NAME" value is null or empty.
	 * For example, a first call stores NAME=A, and a later statement carrying NAME=B leaves A in
	 * place.
	 */
	@Override
	public AttributeList getAttr() {
		AttributeList attrs = statement.getAttr();
		int length = attrs.getLength();
		for (int i = 0; i < length; i++) {
			if (attrs.getName(i).equalsIgnoreCase("NAME")){
				if ( StringUtil2.isNullOrEmpty(backupAttributeList.get("NAME"))){
					backupAttributeList.put(attrs.getName(i), attrs.getValue(i));
				}
			}else{
				backupAttributeList.put(attrs.getName(i), attrs.getValue(i));
			}
		}
		return backupAttributeList;
	}	
	
	/**
	 * Builds a new XMLResultSet on each call from the statement's stream. Node names, the source's
	 * file path or URL and the ODI file name are set before parse reads the stream; the file name
	 * stays unset for other statement types. Data fields are attached only after parsing. The
	 * parent argument is not used.
	 */
	@Override
	public ResultSet getResultSet(IDataModule parent) throws OZBindException {
		java.io.InputStream is = statement.getStream();

		XMLResultSet rs = new XMLResultSet(getName());
		rs.setDatasetNodeName(this.datasetNodeName);
		rs.setRecordNodeName (this.recordNodeName );
		
		if (statement instanceof OZFileStatement ) 
			rs.setFileName(((OZFileStatement)statement).getFileName());
		else if (statement instanceof OZHTTPStatement)	
			rs.setFileName(((OZHTTPStatement)statement).getURL());
		
		rs.setODIFilename(getDataModule().getODIFilename());
		
		rs.parse(is);
		rs.setDataFields(getDataFields());
		
		return rs;
	}
	
	/**
	 * The close and the statement release share one try. A SQLException from close is only logged
	 * as a warning, and statement.release is not reached in that case. A null result set still
	 * releases the statement.
	 */
	@Override
	public void releaseResultSet(ResultSet rs) {
		try {
			if (rs != null) rs.close();
			statement.release();
		} catch(SQLException e ){
			cat.warn("<"+getName()+"> Error in closing ResultSet",e);
		}
	}	
	
	/**
	 * Close-only variant used in the catch blocks. The finally block's releaseResultSet runs right
	 * after and releases the statement.
	 */
	private void closeResultSet(ResultSet rs){
		try {
			if (rs != null) rs.close();
		} catch(SQLException e ){
			cat.warn("<"+getName()+"> Error in closing ResultSet",e);
		}		
	}	
	
	/**
	 * Full binding for a master set, skipped entirely when the data module lists this set's name
	 * as invalid. Each master row is written to the data set and its values are stored on the
	 * OZField objects. Every detail set is then bound once for that row, so detail binding runs
	 * inside the master loop. SQL failures become bind exception 10101006 and I/O failures
	 * 10101007; in both cases the set is not added to its group.
	 */
	@Override
	public void bind(IDataModule parent) throws OZBindException {
		OZDataModule dm = getDataModule();
		if (dm.IsInvalidSet(name)) return;
		startBind();
		ResultSet irs = null;
		OZResultSet rs = null;
		try {
			irs = getResultSet(parent);
			rs = new OZResultSet(irs);
			// Timing starts after getResultSet has already parsed the XML, so the logged msec
			// covers field setup and row writing only.
			long start = System.currentTimeMillis();
			// With dynamic field info the field list is rebuilt from the result set, which is why
			// fieldCount is read only after this call.
			if ( dynamicFieldInfo) {
				makeDataFieldsFromResultSet(rs);
			}			
			IDataSetGrp set = GetIDataSetGrp(parent);
			IDataSet thisset = GetIDataSet();
			thisset.SetMetaSet(set.GetMetaSet());

			// Output goes to the stream the parent hands out for this set's name and the group's
			// hidden flag.
			thisset.SetOutputStream(parent.GetOutputStream(set.GetHidden(), name));		
			thisset.setNumericDeciamlDisplayZero( getDataModule().getNumericDecimalDisplayZero());
						
			setRequest((OZDataModuleImpl)dm,thisset); 
			
			OZDataSet[] dss = getDetailSets();
			int rows = 0;
			int fieldCount = dataFields.length;
			int subSetLength = dss.length;
			// Calculated fields are written only when the data module's service type is exactly
			// "XML"; for any other type each row holds the data fields alone.
			boolean isServiceTypeWS = "XML".equals(getDataModule().getServiceType());
			outer:while (rs.next() ) {
				// The cap is checked after next() has already advanced. With maxRow 3, rows 1 to 3
				// are written, and the fourth next() is followed by the break. maxRow 0 means no
				// cap.
				if (maxRow != 0 && rows >= maxRow) break outer;
				rows++;
				Object obj = null;
				thisset.SetStartPosition();
				for(int i = 0; i < fieldCount;i++){
					obj = thisset.fillData(rs,dataFields[i].getFieldName(),dataFields[i].getFieldType(),dataFields[i].isDecrypt);
					// The value is stored on the field, so the OZField objects hold the current
					// master row while the detail sets bind below.
					dataFields[i].setValue(obj);
				}
				if ( isServiceTypeWS ){
					int calCFieldLengh = calcFields.length;
					for(int i = 0; i < calCFieldLengh;i++){
						thisset.fillData(calcFields[i].getWebServiceValue(),calcFields[i].getFieldName(),calcFields[i].getFieldType(),calcFields[i].isDecrypt);
					}
				}				
				
				// The row is closed with next() before the detail sets bind for it.
				thisset.next();
				for (int i = 0; i < subSetLength;i++) {
					dss[i].bind(parent);
				}																						
			}
			// Only a loop that ends without exception reaches endup, endBind and AddDataSet.
			thisset.endup();
			endBind(thisset);
			set.AddDataSet(thisset);
			if (cat.isDebugEnabled()){
				StringBuilder sb = new StringBuilder();
				cat.debug(sb.append("<").append(getDataModule().getODIFilename()).append(" Set Name : ").append(this.getName()).append(", " ).append(rows).append(formatElapsed(start)).append("> data-binding complete.").toString());
			}	
		} catch (java.sql.SQLException e) {
			if (rs != null) closeResultSet(rs);
			String oneString = "Fail to read data:" + e.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), this.getName(), oneString), e);
			throw ExceptionFactory.createBindException(10101006, getName(), oneString, e);
		} catch (java.io.IOException e) {
			if (rs != null) closeResultSet(rs);
			String oneString = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), this.getName(), oneString), e);
			throw ExceptionFactory.createBindException(10101007, getName(), oneString, e);
		} finally {
			// Runs on success and failure alike. A pooled connection, if one was taken, is
			// returned, and both fields are nulled so the check skips the release on a later bind.
			releaseResultSet(rs);
			if ( ozconn != null ) {
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
		}

	}
	
	/**
	 * Same row loop as bind, but without the invalid-set check, the meta set, the detail sets or
	 * storing values on the fields. Each row carries only its data fields, plus calculated fields
	 * for the "XML" service type.
	 */
	@Override
	public void BindBatchApplication(IDataModule parent) throws OZBindException {
		startBind();
		ResultSet irs = null;
		OZResultSet rs = null;
		try {
			irs = getResultSet(parent);
			rs = new OZResultSet(irs);			
			long start = System.currentTimeMillis();
			if ( dynamicFieldInfo) {
				makeDataFieldsFromResultSet(rs);
			}						
			IDataSetGrp set = GetIDataSetGrp(parent);
			IDataSet thisset = GetIDataSet();

			thisset.SetOutputStream(parent.GetOutputStream(set.GetHidden(), name));		
			thisset.setNumericDeciamlDisplayZero( getDataModule().getNumericDecimalDisplayZero());
			setRequest((OZDataModuleImpl)getDataModule(),thisset); 
			

			int rows = 0;
			int count = dataFields.length;
			boolean isServiceTypeWS = "XML".equals(getDataModule().getServiceType());
			outer:while (rs.next()) {
				if (maxRow != 0 && rows >= maxRow) break outer;		
				rows++;
				thisset.SetStartPosition();
				for(int i = 0; i < count;i++){
					thisset.fillData(rs,dataFields[i].getFieldName(),dataFields[i].getFieldType(),dataFields[i].isDecrypt);
				}
				if ( isServiceTypeWS ){
					int calCFieldLengh = calcFields.length;
					for(int i = 0; i < calCFieldLengh;i++){
						thisset.fillData(calcFields[i].getWebServiceValue(),calcFields[i].getFieldName(),calcFields[i].getFieldType(),calcFields[i].isDecrypt);
					}
				}				
				thisset.next();
			}
			thisset.endup();
			endBind(thisset);
			set.AddDataSet(thisset);
			if (cat.isDebugEnabled()){
				StringBuilder sb = new StringBuilder();
				cat.debug(sb.append("<").append(getDataModule().getODIFilename()).append(" Set Name : ").append(this.getName()).append(", " ).append(rows).append(formatElapsed(start)).append("> data-binding complete.").toString());
			}			
		} catch (java.sql.SQLException e) {
			if (rs != null) closeResultSet(rs);
			String oneString = "Fail to read data:" + e.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), this.getName(), oneString), e);
			throw ExceptionFactory.createBindException(10101006, getName(), oneString, e);
		} catch (java.io.IOException e) {
			if (rs != null) closeResultSet(rs);
			String oneString = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), this.getName(), oneString), e);
			throw ExceptionFactory.createBindException(10101007, getName(), oneString, e);			
		} finally {
			releaseResultSet(rs);			
			if ( ozconn != null ) {
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
		}
	}	
		
	/**
	 * Streams rows as they are read. Each row's fields are first serialized into a reused memory
	 * buffer. Unless the set is hidden, the row is then written as a record of a 0x12 byte, the
	 * set ID, the byte length and the bytes, both to out and to the data module's real-time cache.
	 * Detail sets are bound in real-time mode after each master record, and a 0x13 byte plus the
	 * set ID closes the set.
	 */
	@Override
	public void BindRealTimeReport(IDataModule dm,OZDataOutputStream out) throws OZBindException {
		
		setBindType(16);
		OZDataModule parent = getDataModule();
		if (parent.IsInvalidSet(name)) return;
		
		startBind();

		ResultSet irs = null;
		OZResultSet rs = null;
		try {

				// Optional flush before this set reads any rows, pushing out whatever was already
				// written.
				if (getFlushOnStart()) {
					out.flush();
					cat.info("<"+getDataModule().getODIFilename()+" Set Name : "+this.getName()+"> Flushed on start of data set binding.");
				}

				IDataSetGrp set = GetIDataSetGrp(dm,out);
				irs = getResultSet(dm);
				rs = new OZResultSet(irs);
				
				long start = System.currentTimeMillis();
				if ( dynamicFieldInfo) {
					makeDataFieldsFromResultSet(rs);
				}
				
				IDataSet thisset = GetIDataSet();
				// The set ID taken from the group tags every row record and the closing marker
				// written below.
				thisset.SetSetID(set.GetSetIDIndex());
				thisset.SetMetaSet(set.GetMetaSet());
				setRequest((OZDataModuleImpl)parent,thisset);
				// A shadow-set source writes to its own shadow stream and keeps row positions;
				// otherwise the IDataSet gets the module's real-time stream.
				boolean isShadowSetSrc = isShadowSetSource();
				if (isShadowSetSrc) thisset.SetOutputStream(dm.GetShadowSourceStream(getName()));
				else thisset.SetOutputStream(dm.GetRTOutputStream());
				thisset.setNumericDeciamlDisplayZero( getDataModule().getNumericDecimalDisplayZero());
				
				OZDataSet[] dss = getDetailSets();
				int rows = 0;
				int fieldCount = dataFields.length;
				int subSetLength = dss.length;
				Object obj = null;

				// One buffer serves every row; reset() empties it at the start of each row, and a
				// fresh OZDataOutputStream wraps it each time.
				MemoryOutputStream rts = new MemoryOutputStream();
				boolean isServiceTypeWS = "XML".equals(getDataModule().getServiceType());

				outer:while (rs.next()){
					if (maxRow != 0 && rows >= maxRow) break outer;
					rows++;				
					obj = null;	
					if (isShadowSetSrc) thisset.SetStartPosition();
					rts.reset();
					OZDataOutputStream ox = new OZDataOutputStream(rts);
					for(int i = 0; i < fieldCount;i++){
						obj = thisset.fillDataRealTime(ox,rs,dataFields[i].getFieldName(),dataFields[i].getFieldType(),dataFields[i].isDecrypt);
						dataFields[i].setValue(obj);
					}
					if ( isServiceTypeWS ){
						int calCFieldLengh = calcFields.length;
						for(int i = 0; i < calCFieldLengh;i++){
							thisset.fillDataRealTime(ox,calcFields[i].getWebServiceValue(),calcFields[i].getFieldName(),calcFields[i].getFieldType(),calcFields[i].isDecrypt);
						}
					}					
					// Length and array are taken before closing, and only the first lengthRTBUFF
					// bytes of the array are used. An empty row writes length 0 with no payload.
					int lengthRTBUFF = rts.size();
					byte buff[] = rts.getBuffer();
					rts.close();ox.close();
					// For a shadow-set source the same serialized bytes are also fed to the
					// IDataSet and the row is closed there.
					if (isShadowSetSrc) {
						thisset.fillDataForShadowORG(buff,0,lengthRTBUFF);
						thisset.next();
					}
					// Hidden sets still fill their IDataSet but emit no record to out or to the
					// cache.
					if ( !hidden){
							out.writeByte((byte)0x12);					
							out.writeInt(thisset.GetSetID());				
							out.writeInt(lengthRTBUFF);
							if(lengthRTBUFF>0) out.write(buff,0,lengthRTBUFF);
							dm.WriteRTCacheByte((byte)0x12);
							dm.WriteRTCacheInt(thisset.GetSetID());				
							dm.WriteRTCacheInt(lengthRTBUFF);
							if(lengthRTBUFF>0) dm.WriteRTCache(buff,0,lengthRTBUFF);
					}
					for (int i = 0; i < subSetLength;i++){
						dss[i].BindRealTimeReport(dm,out);
					}						
				}
				if (!hidden) {
					out.writeByte((byte)0x13);				
					out.writeInt(thisset.GetSetID());
					dm.WriteRTCacheByte((byte)0x13);
					dm.WriteRTCacheInt(thisset.GetSetID());
				}
				thisset.endup();
				endBind(thisset);
				
				if (getFlushOnEnd()) {
					out.flush();
					cat.info("<"+getDataModule().getODIFilename()+" Set Name : "+this.getName()+"> Flushed on end of data set binding.");
				}
				if (cat.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder();
					cat.debug(sb.append("<").append(getDataModule().getODIFilename()).append(" Set Name : ").append(this.getName()).append(", " ).append(rows).append(formatElapsed(start)).append("> data-binding complete.").toString());
				}
				// Reached only on success; the row count is stored on the group.
				set.rowCountForRealtimeShadow = rows;
		} catch (java.sql.SQLException e) {
			if (rs != null) closeResultSet(rs);
			String oneString = "Fail to read data:" + e.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), this.getName(), oneString), e);
			throw ExceptionFactory.createBindException(10101006, getName(), oneString, e);
		} catch (java.io.IOException e) {
			if (rs != null) closeResultSet(rs);
			String oneString = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), this.getName(), oneString), e);
			throw ExceptionFactory.createBindException(10101007, getName(), oneString, e);
	  } finally {
			releaseResultSet(rs);			
			if ( ozconn != null ) {
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
		}
	}
	
	/**
	 * Real-time variant with the same record format and shadow handling as BindRealTimeReport. It
	 * has no flush-on-start or flush-on-end options, binds no detail sets, and does one early
	 * flush once a cut-off row count is reached.
	 */
	@Override
	public void BindRealTimeApplication(IDataModule dm,OZDataOutputStream out) throws OZBindException {
		
		setBindType(16);
		OZDataModule parent = getDataModule();
		if (parent.IsInvalidSet(name)) return;

		startBind();

		ResultSet irs = null;
		OZResultSet rs = null;
		try {				
				irs = getResultSet(dm);
				rs = new OZResultSet(irs);
				long start = System.currentTimeMillis();
				if ( dynamicFieldInfo) {
					makeDataFieldsFromResultSet(rs);
				}	
				IDataSetGrp set = GetIDataSetGrp(dm,out);
				IDataSet thisset = GetIDataSet();
				thisset.SetSetID(set.GetSetIDIndex());
				thisset.SetMetaSet(set.GetMetaSet());
				boolean isShadowSetSrc = isShadowSetSource();
				if (isShadowSetSrc) thisset.SetOutputStream(dm.GetShadowSourceStream(getName()));
				else thisset.SetOutputStream(dm.GetRTOutputStream());
				setRequest((OZDataModuleImpl)parent,thisset);
				thisset.setNumericDeciamlDisplayZero( getDataModule().getNumericDecimalDisplayZero());
				
				OZDataSet[] dss = getDetailSets();
				int rows = 0;
				int fieldCount = dataFields.length;
				int subSetLength = dss.length;
				// The cut-off comes from this set's own setting, falling back to the global
				// first-row value when that is 0. With a cut-off of 50, out is flushed once, right
				// after the 50th row record. A cut-off still 0 or below after the fallback never
				// matches, so no early flush happens.
				int flushCutOffCnt  = getConcurrentFirstRow();
				if (flushCutOffCnt==0) flushCutOffCnt = DataBindInfoManager.getFirstRow();				
				Object obj = null;

				MemoryOutputStream rts = new MemoryOutputStream();
				boolean isServiceTypeWS = "XML".equals(getDataModule().getServiceType());

				outer:while (rs.next()){
					// rows is incremented at the bottom of this loop, yet with maxRow 3 the check
					// still stops before a fourth row is written.
					if (maxRow != 0 && rows >= maxRow) break outer;
					obj = null;	
					if (isShadowSetSrc) thisset.SetStartPosition();
					rts.reset();
					OZDataOutputStream ox = new OZDataOutputStream(rts);
					for(int i = 0; i < fieldCount;i++){
						obj = thisset.fillDataRealTime(ox,rs,dataFields[i].getFieldName(),dataFields[i].getFieldType(),dataFields[i].isDecrypt);
						dataFields[i].setValue(obj);
					}
					if ( isServiceTypeWS ){
						int calCFieldLengh = calcFields.length;
						for(int i = 0; i < calCFieldLengh;i++){
							thisset.fillDataRealTime(ox,calcFields[i].getWebServiceValue(),calcFields[i].getFieldName(),calcFields[i].getFieldType(),calcFields[i].isDecrypt);
						}
					}						
					int lengthRTBUFF = rts.size();
					byte buff[] = rts.getBuffer();
					rts.close();ox.close();
					if (isShadowSetSrc) {
						thisset.fillDataForShadowORG(buff,0,lengthRTBUFF);
						thisset.next();
					}
									
					if ( !hidden){
						out.writeByte((byte)0x12);					
						out.writeInt(thisset.GetSetID());				
						out.writeInt(lengthRTBUFF);
						if(lengthRTBUFF>0) out.write(buff,0,lengthRTBUFF);
						dm.WriteRTCacheByte((byte)0x12);			
						dm.WriteRTCacheInt(thisset.GetSetID());				
						dm.WriteRTCacheInt(lengthRTBUFF);
						if(lengthRTBUFF>0) dm.WriteRTCache(buff,0,lengthRTBUFF);
					}
					// send the first rows to the client as soon as the cut-off is reached
					if (++rows == flushCutOffCnt){
						out.flush();
						cat.debug("<"+getDataModule().getODIFilename()+" Set Name : "+this.getName()+", " + flushCutOffCnt + "> first flush");
					}
				}
				if (!hidden) {
					out.writeByte((byte)0x13);				
					out.writeInt(thisset.GetSetID());
					dm.WriteRTCacheByte((byte)0x13);			
					dm.WriteRTCacheInt(thisset.GetSetID());				
				}

				thisset.endup();
				endBind(thisset);
				if (cat.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder();
					cat.debug(sb.append("<").append(getDataModule().getODIFilename()).append(" Set Name : ").append(this.getName()).append(", " ).append(rows).append(formatElapsed(start)).append("> data-binding complete.").toString());
				}				

		} catch (java.sql.SQLException e) {
			if (rs != null) closeResultSet(rs);
			String oneString = "Fail to read data:" + e.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), this.getName(), oneString), e);
			throw ExceptionFactory.createBindException(10101006, getName(), oneString, e);		
		} catch (java.io.IOException e) {
			if (rs != null) closeResultSet(rs);
			String oneString = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), this.getName(), oneString), e);
			throw ExceptionFactory.createBindException(10101007, getName(), oneString, e);
		} finally {
			releaseResultSet(rs);
			if ( ozconn != null ) {
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
		}
		
	}
		
	@Override
	public int getODI_ClassID() {

			return 204;
		
	}	
	
	@Override
	public int getJavaScriptEventID(){
		return 3004;
	}
	
	/**
	 * Supplies the text after the row count in the debug line. For example, 120 rows in 35 ms
	 * gives ", 120rows, 35msec> data-binding complete.".
	 */
	private String formatElapsed(long start){
		return "rows, " + (System.currentTimeMillis() - start) + "msec"; 
	}	
}
