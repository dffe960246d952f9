/*
 * Reads one of several result sets that a single statement returns, as a member of an
 * OZMultiDataSetGroup. The member with index 0 is the host and runs the query. Every other member
 * uses the host's stmt and calls getMoreResults to reach its own result set. The group's
 * activation flag is shared by all members, so init and close do their work once per group, and
 * members other than the host delegate to the host. QDBindBatchApplication copies the rows of a
 * result set into an IDataSet output stream. It then fires an end script event and releases the
 * pooled connection.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.framework.policy.ExceptionFactory;
import oz.script.js.OZJSResultSet;

/**
 * Data set that reads one of several result sets returned by the statement of a host data set.<br>
 * The data set with index 0 is the host; the others move on to the next result set of the host's statement.<br>
 */
public class OZRDBMultiDataSet extends OZDBQuerySet implements IMultiDataSet{
	private String groupName=null;
	/**
	 * Stays -1 when MULTIINDEX is missing or not numeric; a positive value counts how many result
	 * sets this member lies past the host's first one.
	 */
	private int index=-1;
	/**
	 * Shared by every member of the group; it holds the host and the activated flag.
	 */
	private OZMultiDataSetGroup group;
	public int getIndex(){return index;}
	
	/**
	 * index set as 0 means host
	 */
	public void setIndex(int idx){index=idx;}
	public String getGroupName(){return groupName;}
	public void setGroupName(String nm){groupName=nm;}
	public OZMultiDataSetGroup getGroup(){return group;}
	public void setGroup(OZMultiDataSetGroup v){group=v;}
	
	@Override
	public void init() throws OZBindException{
		// Once any member has activated the group, later init calls return at once, so the host
		// query runs only one time per group.
		if(true==group.IsActivated()) return;
		try{
			if(0==index){ // host OZRDBMultiDataSet gets ResultSet
				if(cat.isDebugEnabled()) cat.debug("Initializing multi data set's host data set");
				super.init();	
			}else // participant MultiDataSet initializes through the host
				group.getHostDataSet().init();
		}finally{
			// Set in finally, so the group counts as activated even when init throws, and other
			// members do not retry.
			group.setActivated(true);
		}
	}
	
	
	@Override
	public int getJavaScriptEventID() {
		return 3009;
	}
	@Override
	public void setAttr(AttributeList attrs){
		super.setAttr(attrs);
		String idx=attrs.getValue("MULTIINDEX");
		try{
			// parseInt throws on null or non-numeric text; the catch logs the value and falls back
			// to -1.
			setIndex(Integer.parseInt(idx));
		}catch(Exception ex){
			cat.error("Invalid multi data set index - "+idx);
			setIndex(-1);
		}
		setGroupName(attrs.getValue("MULTISETNAME"));
	}
	
	@Override
	public void close() {
		// Mirrors init: only the first close after activation closes the host, and the flag is
		// cleared even if that close throws.
		if(false==group.IsActivated()) return;
		try{
			if(0==index) super.close();	
			else // participant MultiDataSet closes through the host
				group.getHostDataSet().close();
		}finally{
			group.setActivated(false);
		}
	}
	
	
	
	@Override
	public ResultSet getResultSet() throws OZBindException{
		try{
			long start = System.currentTimeMillis();
			if(0 != index){ // move a ResultSet
				OZRDBMultiDataSet host=(OZRDBMultiDataSet)group.getHostDataSet();
				
        // With fetch unit 383 the position is recomputed from the host's result set: each pass
        // closes the current set and advances one, so index 2 closes twice, advances twice and
        // returns the third set.
        if (getDataModule().getFetchUnit()==383) {
        	// step from the host's first result set to this data set's one
        	ResultSet rs = host.getResultSet();
        	for(int i=0;i<index;i++) {
            if(null != rs) {
                rs.close();
                rs=null;
            }
                    
            if (!host.stmt.getMoreResults())
                throw new SQLException("There is no more result sets");
            rs = host.stmt.getResultSet();
          }
        	return rs;
        } else {
			  // Otherwise each call advances the shared statement by exactly one, so members must
			  // ask in index order; a second call by the same member would skip a set.
			  if(!host.stmt.getMoreResults()) throw new SQLException("There is no more result sets");
				long finished = System.currentTimeMillis(); 
				if(cat.isDebugEnabled()) cat.debug("<" +
						getDataModule().getODIFilename()+" Set Name : "+getName()+", "+(finished-start)+"msec>"
						+" Success to get next result set. ");
        return host.stmt.getResultSet();
      }
			}else return super.getResultSet(); // get a first result set
		}catch(SQLException ex){
			// Outside QD-execute mode with query errors ignored, an array result set is returned
			// instead of the bind exception.
			if(!getDataModule().getIsQDExecute() && getIgnoreQueryError()){
				// query errors are ignored: return the array result set
				return getArrResultSet();
			}
			String errMsg = "Fail to get MultiResultSet :"+ex.getMessage();
			throw ExceptionFactory.createBindException(
					10102007, getName(), errMsg, ex);
		}
	}
	@Override
	public int getODI_ClassID() {
		return 217;
	}

	/**
	 * preProcessingResults[0] is both input and output: a script result overwrites it before it is
	 * read.
	 */
	public void QDBindBatchApplication(OZDataSet qrs,IDataModule dataModule, Object[] preProcessingResults)
	throws OZBindException{
		startBind();
		OZResultSet ozrs=null;
		int fieldSize=0;
		int validSize=0;
		ResultSetMetaData metaData;
		int columnCount;
		HashMap map;
		try{
			// call script
			if(((OZDataModuleImpl)getDataModule()).fireScriptEvent(
					3003, this)){
				try{
					OZJSResultSet jsrs=(OZJSResultSet)getDataModule().getScriptModule().getEventResult();
					ozrs=new OZResultSet(jsrs.getResultSet());
					preProcessingResults[0]=ozrs;
				}catch(Throwable ex){
					cat.error("<"+ getName() + "> Java Script Data Set JSResultSet error :" + ex.getMessage());
					// skip this error when JavaScript errors are ignored
					if (!getDataModule().isIgnoreJavaScriptError()) {
						throw ExceptionFactory.createBindException(
								25001000, getName(),
								ex.getMessage());
					}
				}
			}
			
				// With no script result, element 0 must hold a java.sql.ResultSet or the cast
				// fails.
				if (ozrs==null) ozrs = new OZResultSet((java.sql.ResultSet)preProcessingResults[0]);
			long start = System.currentTimeMillis();
			// static or dynamic field info
				if(dynamicFieldInfo){ 
					// Informix procedures also pass their parameters
					if(qrs instanceof OZProcedureDataSet &&
						((OZProcedureDataSet)qrs).getDatabaseName().toUpperCase().startsWith("INFORMIX"))
						makeDataFieldsFromResultSet(ozrs,((OZProcedureDataSet)qrs).getParamters());
					else
						makeDataFieldsFromResultSet(ozrs);
				}
			IDataSetGrp dataSetGrp = GetIDataSetGrp(dataModule);
			IDataSet dataSet = GetIDataSet();
			setRequest((OZDataModuleImpl)getDataModule(), dataSet);
			dataSet.SetOutputStream(dataModule.GetOutputStream(
				dataSetGrp.GetHidden(), name));
			dataSet.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			fieldSize=dataFields.length;
			metaData=ozrs.getMetaData();
			columnCount=metaData.getColumnCount();
			// The keys are column labels used for membership tests; the values are always null.
			map=new HashMap();
			for(int i=0;i<columnCount;i++){
				map.put(metaData.getColumnLabel(i+1),null);
			}
			boolean isXml="XML".equals(getDataModule().getServiceType());
			while(ozrs.next()){
				// MaxRow property check
				if(maxRow!= 0 && validSize>=maxRow) break;
				validSize++;
				dataSet.SetStartPosition();
				
				for(int j=0; j<fieldSize; j++){
					Object obj=null;
					// A field whose name matches a column label is read by name; otherwise field j
					// reads the label of column j+1, so field 3 reads column 4's label.
					if(map.containsKey(dataFields[j].getFieldName()))
						obj=dataSet.fillData(ozrs,dataFields[j].getFieldName(),
							dataFields[j].getFieldType(),dataFields[j].isDecrypt);
					else
						obj=dataSet.fillData(ozrs,metaData.getColumnLabel(j+1),
							dataFields[j].getFieldType(),dataFields[j].isDecrypt);
					dataFields[j].setValue(obj);
				}
				
				// Only for the XML service type are calculated fields written per row, from their
				// web service values.
				if(isXml){
					int calcSize=calcFields.length;
					for(int j=0;j<calcSize;j++){
						dataSet.fillData(calcFields[j].getWebServiceValue(),
							calcFields[j].getFieldName(),
							calcFields[j].getFieldType(),calcFields[j].isDecrypt);
					}
				}				
				dataSet.next();
			}		

			dataSet.endup();
			endBind(dataSet);
			dataSetGrp.AddDataSet(dataSet);

			if (cat.isDebugEnabled()) cat.debug("<" + 
				getDataModule().getODIFilename()+" Set Name : "+getName()+", "
				+validSize+ getExecuteTime(start)
				+ "> data-binding complete.");
		}catch(SQLException ex){				
			String errMsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS:"
				+ex.getMessage();
			cat.error(Helper.msg(10101006, 
				getDataModule().getODIFilename(),
				getName(),errMsg),ex);
			// Read failures map to 10101006 and buffer write failures to 10101007, each logged
			// before being thrown.
			throw ExceptionFactory.createBindException(
					10101006,getName(),errMsg,ex);
		}catch(IOException ex){
			String errMsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007,
				getDataModule().getODIFilename(),getName(),errMsg),ex);
			throw ExceptionFactory.createBindException(
					10101007,getName(),errMsg,ex);
		}finally{
			// call script
			try{
				((OZDataModuleImpl)getDataModule()).fireScriptEvent(
					3007,this);
			}catch(Throwable ex){
          // Script errors at the end are rethrown after the connection below is released.
          throw ex;              
			}finally{
			// Runs even when the end script throws, and nulling both fields keeps a second call
			// from releasing the connection again.
			if(ozconn != null){
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
			}
		}

	}
}
