/*
 * Binds the rows returned by a SAP function call into the report data model. setAttr reads the
 * function name, type, mapping key and the separator-joined input parameter and table lists from
 * XML attributes. getResultSet resolves those values through _ParamterHandler, reuses a result set
 * the OZSAPDataStore already holds or else calls a JCo connector loaded by reflection, and then
 * records a user-defined log trace. Each bind method pulls a result set through getMappingKey,
 * fills an IDataSet row by row and finishes with endup and endBind: bind, BindBatchApplication and
 * bindWithResultSet add the set to its group, while the real-time methods write tagged row blocks
 * to a stream and to the cache. bind and bindWithResultSet recurse into detail sets, passing each
 * one the detail result set for the current row.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.MemoryOutputStream;
import oz.dm.OZBindException;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.ExceptionFactory;
import oz.framework.sap.ISAPJCO;
import oz.framework.sap.SAPJCO;
import oz.framework.sap.SAPResultSet;
import oz.framework.udl.UserDefinedLogManager;
import oz.util.StringSplitter;
import oz.server.ResourceManager;
import oz.udl.OZSAPLogTarget;

public class OZSAPDataSet extends OZAbstractDataSet implements OZSAPLogTarget
{
	/**
	 * Name of the SAP function to call. getResultSet uses it as the prefix of the data store
	 * lookup key, and setTrace overwrites it with the value it is given.
	 */
	private String functionName = "";
	private String functionType;
	/**
	 * May become null when setAttr finds no MAPPING_KEY attribute. getMappingKey then falls back
	 * to the set name.
	 */
	private String mappingKey = "";
	/**
	 * Raw name/value pairs built in setAttr. They are resolved on each call to getResultSet, and
	 * setTrace logs them unresolved.
	 */
	private String[][] inputParamPairs = null;
	
	/**
	 * Parallel arrays split from the XML attributes. Index i of the names matches index i of the
	 * values.
	 */
	private String[] inputParamNames;
	private String[] inputParamValues;

	/**
	 * Rebuilt by setTrace on every trace as a map of parameter name to raw value.
	 */
	private HashMap inputParameters;

	private String resultSetTypes;
	/**
	 * Milliseconds measured by getResultSet and stored through setTrace.
	 */
	private long functionExecuteTime = 0;
	/**
	 * Holds "true" after a successful getResultSet, or "false:" followed by the error message
	 * after a failure.
	 */
	private String functionState;
	/**
	 * Fetched lazily from ResourceManager on the first setTrace call.
	 */
	private UserDefinedLogManager udlManager;
	
	private String[] inputTableNames;	
	private String[] inputTableValues;	

	/**
	 * Built in setAttr like inputParamPairs, but from the table attributes. getResultSet resolves
	 * these pairs too.
	 */
	private String[][] inputTablePairs = null;	

	public void setFunctionName(String functionName)
	{
		this.functionName = functionName;
	}
	public String getFunctionName()
	{
		return functionName;
	}
	public void setFunctionType(String functionType)
	{
		this.functionType = functionType;
	}
	public String getFunctionType()
	{
		return functionType;
	}
	public void setMapplingKey(String mappingKey)
	{
		this.mappingKey = mappingKey;
	}
	/**
	 * An empty string counts as unset, the same as null, so both fall back to getName().
	 */
	public String getMappingKey()
	{
		if(mappingKey==null || mappingKey.length() <=0)
		{
			return getName();
		}
		return mappingKey;
	}
	public String[] getInputParamNames()
	{
		return this.inputParamNames;
	}
	/**
	 * Does a linear search and returns the value of the first matching name. Returns null for an
	 * unknown name. Also returns null through the catch when the arrays are still null before
	 * setAttr, or when the name's index lies beyond the values array.
	 */
	public String getInputParameter(String parameterName)
	{
		try
		{
			for(int i = 0 ; i < inputParamNames.length ; i++)
			{
				if(inputParamNames[i].equals(parameterName))
				{
					return inputParamValues[i];
				}	
			}
			return null;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	/**
	 * Only the first matching name is updated, and an unknown name changes nothing. The arrays
	 * must already be filled by setAttr. inputParamPairs, which getResultSet resolves, is a
	 * separate array built in setAttr and is not changed here.
	 */
	public void setInputParameter( String parameterName, String parameterValue)
	{
		for(int i = 0 ; i < inputParamNames.length ; i++)
		{
			if( inputParamNames[i].equals( parameterName))
			{
				inputParamValues[i] = parameterValue;
				break;
			}	
		}
	}

	/**
	 * Returns a new array of the same length that keeps each name. Each value is replaced by the
	 * string _ParamterHandler parses against the data module. The input must not be null, so
	 * setAttr has to have run first.
	 */
	private String[][] resolveParams(String[][] params) throws OZBindException{
		String[][] result = new String[params.length][2];
		_ParamterHandler handler = new _ParamterHandler( getName());
		for(int i = 0 ; i < result.length ; i++)
		{
			result[i][0] = params[i][0];
			// A null raw value is fed in as "", and a null parse result is stored as "". The
			// resolved array therefore never holds null values.
			handler.setup( this.dataStore.getDataModule() , params[i][1]==null ? "" : params[i][1] );
			result[i][1] = handler.getParsedString() == null ? "" : handler.getParsedString();
		}
		return result;
	}
	/**
	 * Lookup key example: function "F" with data set name "T" gives "F:T". When the data store
	 * already holds a result set under that key, the SAP call is skipped, but a "true" trace is
	 * still written.
	 */
	public SAPResultSet getResultSet( String dataSetName ) throws OZBindException  {
		String contextName = this.functionName + ":" + dataSetName;
		SAPResultSet result = ((OZSAPDataStore)this.getDataStore()).findResultSet(contextName);
		// The clock starts after the cache lookup, so a cached hit records close to zero
		// milliseconds.
		long startTime = System.currentTimeMillis();
		if( result == null )
		{
			try {
					String[][] param_values = resolveParams(this.inputParamPairs);
					String[][] table_values = resolveParams(this.inputTablePairs);

					// The connector class is loaded by name at call time. If it is absent from the
					// classpath, the failure surfaces through the Throwable catch below as a bind
					// exception.
					Class jcoClass = Class.forName("oz.sap.jco.OZSAPJCO");
					ISAPJCO jco = (ISAPJCO)jcoClass.newInstance();
					// Only a SAPJCO connector accepts the resolved table values. Through the plain
					// ISAPJCO interface in the else branch, the table pairs are resolved but never
					// passed on.
					if(jco instanceof SAPJCO)
					{
						OZSAPDataStore ds = (OZSAPDataStore)this.dataStore;
						result = ((SAPJCO)jco).getResultSet( ds, contextName, this.functionName, param_values, table_values, this.getDataModule().getODIFilename(), this.getName());
					}
					else
					{
						OZSAPDataStore ds = (OZSAPDataStore)this.dataStore;
						result = jco.getResultSet( ds, contextName, this.functionName, param_values, this.getDataModule().getODIFilename(), this.getName());
					}
			}
			catch( Throwable t )
			{
				// Every Throwable, including errors thrown by the parameter resolution, is logged,
				// traced as "false:" plus its message, and rethrown as a bind exception with the
				// same code.
				String errmsg = "SAP Result Set Bind Exception."+t.getMessage();
				cat.error(Helper.msg( 10105000
									, errmsg
									, this.getDataModule().getODIFilename(), this.getName(),contextName),t);
				long endTime = System.currentTimeMillis();
				setTrace(this.functionName, this.functionType, this.inputParamPairs, startTime, endTime, "false:"+t.getMessage());
				throw ExceptionFactory.createBindException(10105000, this.getName(), errmsg, t);
			}       
		}
		long endTime = System.currentTimeMillis();
		if( cat.isDebugEnabled()) 
		{
			 cat.debug( "<"+
			 			this.getDataModule().getODIFilename()+
			 			" Set Name : "+this.getName()+", "+
			 			(endTime - startTime)+
			 			"msec> Success to SAP execute function ");
		}
		// The trace logs the unresolved inputParamPairs, not the values actually sent to SAP.
		setTrace(this.functionName, this.functionType, this.inputParamPairs, startTime, endTime, "true");
		return result;
	}
	
	public void debugInfo(PrintStream out) 
	{
	}
	
	/**
	 * Nothing to prepare here. Configuration arrives through setAttr, and the SAP call is made
	 * lazily in getResultSet.
	 */
	@Override
	public void init() throws OZBindException 
	{
	}
	@Override
	public void close()
	{
	}

	/**
	 * Must run before any bind method or parameter accessor, because those read the arrays and
	 * pairs built here.
	 */
	@Override
	public void setAttr(AttributeList atts) 
	{
		 super.setAttr(atts);
		 
		 // The SAX AttributeList returns null for a missing attribute, so these three fields may
		 // end up null.
		 this.functionType = atts.getValue("FTYPENAME");
		 this.functionName = atts.getValue("FUNCTIONNAME");
		 this.mappingKey = atts.getValue("MAPPING_KEY");

		 // A missing or empty attribute gives an empty array rather than null, which keeps the
		 // loops below and in resolveParams safe to run.
		 if( atts.getValue("INPUTPARAMETERNAME") != null &&
		     !atts.getValue("INPUTPARAMETERNAME").equals("") )
		 	inputParamNames = StringSplitter.split( atts.getValue("INPUTPARAMETERNAME"), "#%$oz*&^");
		 else
		 	inputParamNames = new String[0];
		 	
		 if( atts.getValue("INPUTPARAMETERVALUE") != null &&
		     !atts.getValue("INPUTPARAMETERVALUE").equals("") )
		 	inputParamValues = StringSplitter.split( atts.getValue("INPUTPARAMETERVALUE"), "#%$oz*&^");
		 else
		 	inputParamValues = new String[0];

		 // Pair count follows the names. A name without a matching value entry gets "". Extra
		 // values are ignored.
		 inputParamPairs = new String[this.inputParamNames.length][2];
		 for(int i=0; i < this.inputParamNames.length; i++)
		 {
			 inputParamPairs[i][0] = this.inputParamNames[i];
			 inputParamPairs[i][1] = i < this.inputParamValues.length ? this.inputParamValues[i] : "";
		 }
		 
		 

		 if( atts.getValue("INPUTTABLENAME") != null &&
		     !atts.getValue("INPUTTABLENAME").equals("") )
		 	inputTableNames = StringSplitter.split( atts.getValue("INPUTTABLENAME"), "#%$oz*&^");
		 else
		 	inputTableNames = new String[0];

		 if( atts.getValue("INPUTTABLEVALUE") != null &&
		     !atts.getValue("INPUTTABLEVALUE").equals("") )
		 	inputTableValues = StringSplitter.split( atts.getValue("INPUTTABLEVALUE"), "#%$oz*&^");
		 else
		 	inputTableValues = new String[0];


		 // Table values are read by index without the "" fallback used for parameters, so every
		 // table name needs a matching value entry.
		 inputTablePairs = new String[this.inputTableNames.length][2];
		 for(int i=0; i < this.inputTableNames.length; i++)
		 {
			 inputTablePairs[i][0] = this.inputTableNames[i];
			 inputTablePairs[i][1] = this.inputTableValues[i];
		 }
		 
		
	}
	/**
	 * Binds the whole result set into a data set. The cursor, field values and detail recursion
	 * run row by row, and the set is added to its group only after endup and endBind.
	 */
	@Override
	public void bind(IDataModule dm) throws OZBindException 
	{
		startBind();
		
		SAPResultSet sr = null;
		OZResultSet rs = null;
		try 
		{
			// The result set is looked up under the mapping key, which falls back to the set name.
			sr = getResultSet(getMappingKey());
			rs = new OZResultSet(sr);
			long binding_s_begin = System.currentTimeMillis();
			// Field definitions are rebuilt from the result set before any row is read, so
			// columnSize below reflects them.
			if( this.dynamicFieldInfo )
			{
				makeDataFieldsFromResultSet(sr);
			}
			IDataSetGrp dsg = GetIDataSetGrp(dm);
			IDataSet ids = GetIDataSet();
			ids.SetMetaSet(dsg.GetMetaSet());
			ids.SetOutputStream(dm.GetOutputStream(dsg.GetHidden(), this.getName()));
			setRequest((OZDataModuleImpl)this.getDataModule(),ids);

			OZDataSet[] detail_sets = this.getDetailSets();
			int rowIndex = 0, columnSize = this.dataFields.length;
			int detailSize = detail_sets.length;
			
			Object value = null;
			boolean isXml = "XML".equals( this.getDataModule().getServiceType());
			// A maxRow of 0 means no limit. With maxRow 3, rows are filled while rowIndex is 0, 1
			// and 2 before the increment, giving 3 rows. next() is evaluated first, so the cursor
			// moves one row past the limit before the loop stops.
			while( sr.next() && (maxRow==0 || rowIndex<maxRow) )
			{
				rowIndex++;
				value=null;
				ids.SetStartPosition();
				for( int i=0; i< columnSize; i++ )
				{
					// Fields are read by name from the OZResultSet wrapper. The returned value is
					// kept on the field, where it can be read while the row is current.
					value = ids.fillData(rs, this.dataFields[i].getFieldName(), this.dataFields[i].getFieldType(),this.dataFields[i].isDecrypt);
					this.dataFields[i].setValue(value);
				}
				// Calculated fields are written only for the "XML" service type, and they take the
				// web service value rather than a result set column.
				if( isXml )
				{
					int calcCount = calcFields.length;
					for( int i=0; i< calcCount; i++ )
					{
						ids.fillData(
							this.calcFields[i].getWebServiceValue(),
							this.calcFields[i].getFieldName(), 
							this.calcFields[i].getFieldType(),this.calcFields[i].isDecrypt);
					}
				}

				// The parent row is completed before its detail sets are bound. rowIndex has
				// already been incremented, so rowIndex-1 is the zero-based index of this row.
				ids.next();
				// bind every detail result set that belongs to the current row: detail set i
				// takes the current row's result set of detail list i
				for( int i=0; i< detailSize; i++ )
				{
					((OZSAPDataSet)detail_sets[i]).bindWithResultSet( dm, (SAPResultSet)sr.getDetailResultSet(i, rowIndex-1) );
				}
			}
			// endup and endBind must come before AddDataSet, so the group only receives a finished
			// set.
			ids.endup();
			endBind(ids);

			dsg.AddDataSet(ids);
			long binding_end = System.currentTimeMillis();
			if( cat.isDebugEnabled() ) 
			{
				cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+", "+rowIndex+"rows, "+(binding_end - binding_s_begin)+"msec> data-binding complete.");
			}
		}
		catch(java.sql.SQLException e)
		{
			String errmsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS.";
			cat.error(Helper.msg(10101006,this.getDataModule().getODIFilename(),this.getName(),errmsg),e);
			throw ExceptionFactory.createBindException(10101006, this.getName(), errmsg, e);
		} 
		catch (java.io.IOException e) 
		{
			String errmsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007,this.getDataModule().getODIFilename(),this.getName(),errmsg),e);
			throw ExceptionFactory.createBindException(10101007, this.getName(), errmsg, e);
		} 
		catch(Exception e)
		{
			// Any other exception is logged and rethrown with a generic code and an empty message.
			cat.error(Helper.msg(16001000,this.getDataModule().getODIFilename(),this.getName(),""),e);
			throw ExceptionFactory.createBindException(16001000, this.getName(), "", e);
		}
		finally
		{
			// Runs on success and on failure. releaseResultSet does nothing in this class, and a
			// held connection is returned to its pool and both references are cleared.
			if(sr!=null)
			{
				releaseResultSet(sr);
			}
			if(this.ozconn != null)
			{
				this.connpool.releaseConnection(ozconn);
				this.connpool = null;
				this.ozconn = null;
			}
		}
	}
	
	/**
	 * Streams each row to the real-time output as it is read. Every visible row is written as a
	 * tagged block to both odf and the data module's real-time cache, followed by one end-of-set
	 * block.
	 */
	@Override
	public void BindRealTimeReport( IDataModule dm, OZDataOutputStream odf ) throws OZBindException 
	{
		setBindType(16);
		
		// An invalid set returns before startBind, so nothing is written for it, not even the
		// end-of-set block.
		if(this.getDataModule().IsInvalidSet(this.getName()))return;
		
		startBind();
		
		SAPResultSet rs = null;
		OZResultSet r = null;
		try 
		{
			// Flushes whatever earlier sets wrote before this set's rows begin.
			if(this.getFlushOnStart())
			{
				odf.flush();
				cat.info("<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+"> Flushed on start of data set binding.");
			}
			
			// The group is obtained with the output stream before the SAP call is made.
			IDataSetGrp dsg = GetIDataSetGrp(dm,odf);
			{
				rs = getResultSet(this.getMappingKey());
				r = new OZResultSet(rs);
			}

			long binding_s_begin = System.currentTimeMillis();
			IDataSet ids = GetIDataSet();
			ids.SetSetID(dsg.GetSetIDIndex());
			ids.SetMetaSet(dsg.GetMetaSet());
			boolean isShadow = this.isShadowSetSource(); 
			// A shadow-source set writes its rows to the shadow stream for this set name. Other
			// sets write to the module's real-time stream.
			if( isShadow )
			{
				ids.SetOutputStream(dm.GetShadowSourceStream(this.getName()));
			}
			else
			{
		 		ids.SetOutputStream(dm.GetRTOutputStream());
			}
			setRequest((OZDataModuleImpl)this.getDataModule(),ids);
			OZDataSet[] detail_sets = this.getDetailSets();
			int rowIndex = 0, columnSize = this.dataFields.length;
			int detailSize = detail_sets.length;

			Object value = null;
			// Columns are taken by position: field i reads column label i+1. The result set must
			// therefore list its columns in the same order as dataFields, with at least columnSize
			// of them.
			ResultSetMetaData rsmd = r.getMetaData();
			MemoryOutputStream mos = new MemoryOutputStream();
			boolean isXml = "XML".equals( this.getDataModule().getServiceType());
			while( r.next() && (maxRow==0 || rowIndex<maxRow) ){
				value=null;
				// Only the shadow path calls SetStartPosition and next on the data set. The
				// non-shadow path writes the row solely through odf.
				if( isShadow )
				{
					ids.SetStartPosition();
				}
				
				// each row is first written into a memory buffer
				mos.reset();
				// A new stream over the reused buffer is created for each row. After reset,
				// mos.size() is exactly this row's byte count.
				OZDataOutputStream rowOdf = new OZDataOutputStream(mos);
				
				for( int i=0; i< (isXml ? columnSize : columnSize); i++ )
				{
					value = ids.fillDataRealTime(rowOdf, r, rsmd.getColumnLabel(i+1), this.dataFields[i].getFieldType(),this.dataFields[i].isDecrypt);
					this.dataFields[i].setValue(value);
				}
				
				if( isXml )
				{
					int calcCount = calcFields.length;
					for( int i=0; i< calcCount; i++ )
					{
						ids.fillDataRealTime(rowOdf,
							this.calcFields[i].getWebServiceValue(),
							this.calcFields[i].getFieldName(), 
							this.calcFields[i].getFieldType(),this.calcFields[i].isDecrypt);
					}
				}
				// Length and buffer are taken before the streams are closed. Only the first len
				// bytes of buff belong to this row.
				int len = mos.size();
				byte[] buff = mos.getBuffer();
				mos.close();
				rowOdf.close();
				
				if( isShadow )
				{
					// The shadow copy gets the same row bytes that are sent to odf.
					ids.fillDataForShadowORG(buff, 0, len);
					ids.next();
				}
				
				// A hidden set still fills its data set, but no blocks reach odf or the cache.
				if(!this.hidden)
				{
				 	// row block: tag, set id, length, row bytes
				 	odf.writeByte(18);
				 	odf.writeInt(ids.GetSetID()); 
				 	odf.writeInt(len); 
					if( len > 0 )
						odf.write( buff, 0, len);
					// The cache receives the same tag, set id, length and bytes as odf, in the
					// same order.
					dm.WriteRTCacheByte((byte) 18); 
					dm.WriteRTCacheInt(ids.GetSetID());
					dm.WriteRTCacheInt(len); 
					if( len > 0 ) { dm.WriteRTCache(buff, 0, len); }
				}
				
				for( int i=0; i< detailSize; i++ )
				{
					// Detail sets stream right after each parent row. Unlike bind, they are not
					// given a per-row result set and fetch their own through their own binding.
					detail_sets[i].BindRealTimeReport( dm,odf);
				}
				// Incrementing at the end gives the same row count as bind. With maxRow 3, rows
				// are written for rowIndex 0, 1 and 2.
				rowIndex++; 
			}
			if(!this.hidden)
			{
				// end-of-set block: tag, set id
				odf.writeByte(19);
		        odf.writeInt(ids.GetSetID());
				dm.WriteRTCacheByte((byte) 19);
				dm.WriteRTCacheInt(ids.GetSetID());
			}
			ids.endup();
			endBind(ids);
			
			if( this.getFlushOnEnd() )
			{
				odf.flush();
				cat.info("<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+"> Flushed on end of data set binding.");
			}
			long binding_end = System.currentTimeMillis();
			if( cat.isDebugEnabled() ) 
			{
				cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+", "+rowIndex+"rows, "+(binding_end - binding_s_begin)+"msec> data-binding complete.");
			}
			// Stores the number of rows written, read through the group.
			dsg.rowCountForRealtimeShadow = rowIndex;
		}
		catch(java.sql.SQLException e)
		{
			String errmsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS.";
			cat.error(Helper.msg(10101006,this.getDataModule().getODIFilename(),this.getName(),errmsg),e);
			throw ExceptionFactory.createBindException(10101006, this.getName(), errmsg, e);
		} 
		catch (java.io.IOException e) 
		{
			String errmsg = "Occured I/O error for writing data to a buffer.";
			cat.error("<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+"> "+errmsg, e);
			cat.error(Helper.msg(10101007,this.getDataModule().getODIFilename(),this.getName(),errmsg),e);
			throw ExceptionFactory.createBindException(10101007, this.getName(), errmsg, e);
	    }
		finally
		{
			// The connection is released here even when BindRealTimeReport ended through an
			// exception.
			if(r!= null)
			{
				releaseResultSet(r);
				r = null;
			}
			if(this.ozconn != null)
			{
				this.connpool.releaseConnection(ozconn);
				this.connpool = null;
				this.ozconn = null;
			}
		}
	}
	
	/**
	 * Same row loop as bind, but without meta set, field value tracking or detail sets. The
	 * finished set is added to its group.
	 */
	@Override
	public final void BindBatchApplication(IDataModule dm) throws OZBindException 
	{

		startBind();

		SAPResultSet sr = null;
		OZResultSet rs = null;

		try {
			sr = getResultSet(getMappingKey());
			rs = new OZResultSet(sr);
			long bindingTime = System.currentTimeMillis();
			if( this.dynamicFieldInfo )
			{
				makeDataFieldsFromResultSet(sr);
			}
			IDataSetGrp dsg = GetIDataSetGrp(dm);
			IDataSet ids = GetIDataSet();
			setRequest((OZDataModuleImpl)this.getDataModule(),ids);
			ids.SetOutputStream(dm.GetOutputStream(dsg.GetHidden(), this.getName()));
			int rowIndex = 0, columnSize = this.dataFields.length;
			ResultSetMetaData rsmd = sr.getMetaData();
			boolean isXml = "XML".equals( this.getDataModule().getServiceType());
			// A maxRow of 0 means no limit, exactly as in bind.
			while( sr.next() && (maxRow==0 || rowIndex<maxRow) ){
				rowIndex++;
				ids.SetStartPosition();
				for( int i=0; i< columnSize; i++ ){
					// Unlike bind, the returned values are not stored on the fields.
					ids.fillData(rs, this.dataFields[i].getFieldName(), this.dataFields[i].getFieldType(), this.dataFields[i].isDecrypt);
				}
				if( isXml )
				{
					int calcCount = calcFields.length;
					for( int i=0; i< calcCount; i++ )
					{
						ids.fillData(
							this.calcFields[i].getWebServiceValue(),
							this.calcFields[i].getFieldName(), 
							this.calcFields[i].getFieldType(),this.calcFields[i].isDecrypt);
					}
				}
				
				ids.next();
			}
			
			ids.endup();
			endBind(ids);

			dsg.AddDataSet(ids);
			long binding_end = System.currentTimeMillis();		
			if( cat.isDebugEnabled() ) {
				cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+", "+rowIndex+"rows, "+(binding_end - bindingTime)+"msec> data-binding complete.");
			}
		}
		catch(java.sql.SQLException se)
		{
			String errmsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS.";
			cat.error(Helper.msg(10101006,this.getDataModule().getODIFilename(),this.getName(),errmsg),se);
			throw ExceptionFactory.createBindException(10101006, this.getName(), errmsg, se);
		} 
		catch (java.io.IOException e) 
		{
			String errmsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007,this.getDataModule().getODIFilename(),this.getName(),errmsg),e);
			throw ExceptionFactory.createBindException(10101007, this.getName(), errmsg, e);
	    }
		finally
		{
			if(sr!=null)
			{
				releaseResultSet(sr);
			}
			if(this.ozconn != null)
			{
				this.connpool.releaseConnection(ozconn);
				this.connpool = null;
				this.ozconn = null;
			}
		}
	}
	
	/**
	 * Writes the same real-time row and end-of-set blocks as BindRealTimeReport. Instead of
	 * binding detail sets, it flushes odf once, after a configured number of first rows.
	 */
	@Override
	public final void BindRealTimeApplication( IDataModule dm, OZDataOutputStream odf ) throws OZBindException 
	{
		setBindType(16);
		if(this.getDataModule().IsInvalidSet(this.getName())) return;

		startBind();
		
		OZResultSet r = null;
		try 
		{
			SAPResultSet sr = getResultSet(getMappingKey());
			r = new OZResultSet(sr);
			long binding_s_begin = System.currentTimeMillis();
			IDataSetGrp dsg = GetIDataSetGrp(dm,odf);

			IDataSet ids = GetIDataSet();
			ids.SetSetID(dsg.GetSetIDIndex());
			ids.SetMetaSet(dsg.GetMetaSet());
			boolean isShadow = this.isShadowSetSource(); 
			if( isShadow )
			{
				ids.SetOutputStream(dm.GetShadowSourceStream(this.getName()));
			}
			else
			{
		 		ids.SetOutputStream(dm.GetRTOutputStream());
			}
			setRequest((OZDataModuleImpl)this.getDataModule(),ids);
			OZDataSet[] detail_sets = this.getDetailSets();
			int rowIndex = 0, columnSize = this.dataFields.length;
			int detailSize = detail_sets.length;
			
			// A set-level value of 0 falls back to the global first-row setting. If that is also 0
			// or negative, no early flush ever happens, because rowIndex is at least 1 when
			// checked.
			int firstFlushCount = this.getConcurrentFirstRow();
			if( firstFlushCount == 0 )
			{
				firstFlushCount = oz.framework.config.DataBindInfoManager.getFirstRow();
			}
			
			Object value = null;
			ResultSetMetaData rsmd = r.getMetaData();
			MemoryOutputStream mos = new MemoryOutputStream();
			boolean isXml = "XML".equals( this.getDataModule().getServiceType());
			while( r.next() && (maxRow==0 || rowIndex<maxRow) )
			{
				value=null;
				
				if( isShadow )
				{
					ids.SetStartPosition();
				}
				
				// each row is first written into a memory buffer
				mos.reset();
				OZDataOutputStream rowOdf = new OZDataOutputStream(mos);

				for( int i=0; i< columnSize; i++ ){
					value = ids.fillDataRealTime(rowOdf, r, rsmd.getColumnLabel(i+1), this.dataFields[i].getFieldType(),this.dataFields[i].isDecrypt);
					this.dataFields[i].setValue(value);
				}
				
				if( isXml )
				{
					int calcCount = calcFields.length;
					for( int i=0; i< calcCount; i++ )
					{
						ids.fillDataRealTime(rowOdf,
							this.calcFields[i].getWebServiceValue(),
							this.calcFields[i].getFieldName(), 
							this.calcFields[i].getFieldType(),this.calcFields[i].isDecrypt);
					}
				}
				int len = mos.size();
				byte[] buff = mos.getBuffer();
				mos.close();
				rowOdf.close();
				
				if( isShadow )
				{
					ids.fillDataForShadowORG(buff, 0, len);
					ids.next();
				}
				
				if(!this.hidden)
				{
				 	// row block: tag, set id, length, row bytes
				 	odf.writeByte(18);
				 	odf.writeInt(ids.GetSetID());
				 	odf.writeInt(len);
					if( len > 0 )
						odf.write( buff, 0, len);
					dm.WriteRTCacheByte((byte) 18);
					dm.WriteRTCacheInt(ids.GetSetID());
					dm.WriteRTCacheInt(len);
					if( len > 0 ) { dm.WriteRTCache(buff, 0, len); }
				}
				
				rowIndex++; 
				
				// flush once the configured number of first rows has been written
				if( rowIndex == firstFlushCount )
				{
					// rowIndex is incremented just above, so a firstFlushCount of 50 flushes right
					// after the 50th row is written. The test is for equality, so this flush
					// happens at most once per set.
					odf.flush();
					cat.info("<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+", "+firstFlushCount+"> first flush");
				}
			}
			if(!this.hidden)
			{
				// end-of-set block: tag, set id
				odf.writeByte(19);
		        odf.writeInt(ids.GetSetID());
				dm.WriteRTCacheByte((byte) 19);
				dm.WriteRTCacheInt(ids.GetSetID());
			}
			ids.endup();
			endBind(ids);

			long binding_end = System.currentTimeMillis();
			if( cat.isDebugEnabled() ) {
				cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+", "+rowIndex+"rows, "+(binding_end - binding_s_begin)+"msec> data-binding complete.");
			}
		}
		catch(java.sql.SQLException se)
		{
			String errmsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS.";
			cat.error(Helper.msg(10101006,this.getDataModule().getODIFilename(),this.getName(),errmsg),se);
			throw ExceptionFactory.createBindException(10101006, this.getName(), errmsg, se);
		} 
		catch (java.io.IOException e) 
		{
			String errmsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007,this.getDataModule().getODIFilename(),this.getName(),errmsg),e);
			throw ExceptionFactory.createBindException(10101007, this.getName(), errmsg, e);
			}
		finally
		{
			if(r!=null)
			{
				releaseResultSet(r);
			}
			if(this.ozconn != null)
			{
				this.connpool.releaseConnection(ozconn);
				this.connpool = null;
				this.ozconn = null;
			}
		}
	}
	
	/**
	 * Binds a result set supplied by a parent set, without calling getResultSet or writing a
	 * trace. Recursion through detail sets lets nested detail lists bind level by level.
	 */
	public void bindWithResultSet( IDataModule dm, SAPResultSet rs ) throws OZBindException {
		startBind();
		
		SAPResultSet sr = null;
		OZResultSet r = null;
		try {
			sr = rs;
			r = new OZResultSet(sr);
			long binding_s_begin = System.currentTimeMillis();
			if( this.dynamicFieldInfo )
			{
				makeDataFieldsFromResultSet(sr);
			}
			IDataSetGrp dsg = GetIDataSetGrp(dm);

			IDataSet ids = GetIDataSet();
			ids.SetMetaSet(dsg.GetMetaSet());
			ids.SetOutputStream(dm.GetOutputStream(dsg.GetHidden(), this.getName()));
			setRequest((OZDataModuleImpl)this.getDataModule(),ids);
			
			OZDataSet[] detail_sets = this.getDetailSets();
			int rowIndex = 0, columnSize = this.dataFields.length;
			int detailSize = detail_sets.length;

			Object value = null;
			// Calculated fields are not written here, even for the "XML" service type.
			while( sr.next() && (maxRow==0 || rowIndex<maxRow) )
			{
				rowIndex++; 
				value=null;
				ids.SetStartPosition();
				for( int i=0; i< columnSize; i++ )
				{
					value = ids.fillData(r, this.dataFields[i].getFieldName(), this.dataFields[i].getFieldType(),this.dataFields[i].isDecrypt);
					this.dataFields[i].setValue(value);
				}
				ids.next();
				
				// bind every detail result set that belongs to the current row: detail set i
				// takes the current row's result set of detail list i
				for( int i=0; i< detailSize; i++ )
				{
					((OZSAPDataSet)detail_sets[i]).bindWithResultSet( dm, (SAPResultSet)sr.getDetailResultSet(i, rowIndex-1) );
				}
			}
			
			ids.endup();
			endBind(ids);

			dsg.AddDataSet(ids);
			long binding_end = System.currentTimeMillis();
			if( cat.isDebugEnabled() ) 
			{
				cat.debug( "<"+this.getDataModule().getODIFilename()+" Set Name : "+this.getName()+", "+rowIndex+"rows, "+(binding_end - binding_s_begin)+"msec> data-binding complete.");
			}
		}
		catch(java.sql.SQLException se)
		{
			String errmsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS.";
			cat.error(Helper.msg(10101006,this.getDataModule().getODIFilename(),this.getName(),errmsg),se);
			throw ExceptionFactory.createBindException(10101006, this.getName(), errmsg, se);
		} 
		catch (java.io.IOException e) 
		{
			String errmsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007,this.getDataModule().getODIFilename(),this.getName(),errmsg),e);
			throw ExceptionFactory.createBindException(10101007, this.getName(), errmsg, e);
		} 
		catch (Exception e) 
		{
			cat.error(Helper.msg(16001000,this.getDataModule().getODIFilename(),this.getName(),""),e);
			throw ExceptionFactory.createBindException(16001000, this.getName(), "", e);
		} 
		finally
		{
			// The result set passed in goes through releaseResultSet, which does nothing in this
			// class.
			if(sr!=null)
			{
				releaseResultSet(sr);
			}

			if(this.ozconn != null)
			{
				this.connpool.releaseConnection(ozconn);
				this.connpool = null;
				this.ozconn = null;
			}
		}
	}
	
	/**
	 * Shadow binding from an OZResultSet is not offered by this set, and every call throws a bind
	 * exception.
	 */
	public HCDataSet bindORGRealTimeForShadow( OZResultSet rs) throws OZBindException 
	{
		throw ExceptionFactory.createBindException("unsupported");
	}

	/**
	 * Does nothing, so the release calls in the bind methods have no effect for SAP result sets.
	 */
	public void releaseResultSet(ResultSet rs)
	{
	}
	@Override
	public int getODI_ClassID() {
		return 211;
	}
	@Override
	public int getJavaScriptEventID(){
		return 3008;
	}
	public String getODIName() {
		return this.getDataModule().getODIFilename();
	}
	public String getDataSetName() {
		return "";
	}
	public String getDataStoreName() {
		return this.getName();
	}
	/**
	 * Collects the data module's parameter values keyed by field name. An absent parameter set
	 * gives an empty map.
	 */
	public HashMap getOZParam() {

		HashMap ozParam = new HashMap();
		OZDataSet parameterDS = this.getDataModule().getParameterSet();
		if(parameterDS == null) {
			return ozParam;
		}
		OZField[] dataField = parameterDS.getDataFields();
		OZField[] calcField = parameterDS.getCalcFields();

		int fieldSize = 0;
		fieldSize = ( null == dataField ? 0 : dataField.length ) + ( null == calcField ? 0 : calcField.length ) ;  
		for( int i=0; i< dataField.length; i++ ) {
			ozParam.put( dataField[i].getFieldName(), this.getDataModule().getParameterValue(dataField[i].getFieldName()) );
		}
		for( int i=0; i< calcField.length; i++ ) {
			// Calculated fields are put after data fields, so on a shared name the calculated
			// field's entry replaces the earlier one.
			ozParam.put( calcField[i].getFieldName(), this.getDataModule().getParameterValue(calcField[i].getFieldName()) );
		}
		return ozParam;
	}
	public String getIPAddress()
	{
		return this.getDataModule().getClientIP();
	}
	/**
	 * Assumes the data module is an OZDataModuleImpl. Any other implementation makes the cast
	 * fail.
	 */
	public HttpServletRequest getHttpRequest()
	{
		return ((OZDataModuleImpl)this.getDataModule()).http_request;
	}
	public HttpServlet getHttpServlet()
	{
		return ((OZDataModuleImpl)this.getDataModule()).http_servlet;
	}
	public String getUserID()
	{
		return this.getDataModule().getUserID();
	}

	public String getProcessorID() {
		return getDataModule().getProcessorID();
	}
	
	public HashMap getInputParameters()
	{
		return this.inputParameters;
	}

	public void setInputParameters(HashMap inputParameters)
	{
		this.inputParameters = inputParameters;
	}
	
	public String getResultSetTypes()
	{
		return resultSetTypes;
	}

	public void setResultSetTypes(String resultSetTypes)
	{
		this.resultSetTypes = resultSetTypes;
	}

	public long getFunctionExecuteTime()
	{
		return functionExecuteTime;
	}

	public void setFunctionExecuteTime(long functionExecuteTime)
	{
		this.functionExecuteTime = functionExecuteTime;
	}

	public String getFunctionState()
	{
		return functionState;
	}

	public void setFunctionState(String functionState)
	{
		this.functionState = functionState;
	}
	
	/**
	 * Copies a function call's details into this object's fields and passes the object, as an
	 * OZSAPLogTarget, to the user-defined log manager. Returns early when that logging is
	 * disabled, so the fields then keep their old values.
	 */
	public void setTrace(String functionName, String functionType,
			String[][] inputParamPairs, long startTime, long endTime, String returnCode)
	{
		if(this.udlManager == null)this.udlManager = ResourceManager.getInstance().getUDLManager();
		if(!this.udlManager.isUserDefinedLogEnabled())return ;
		HashMap map = new HashMap();
		// For duplicate parameter names, the later pair's value replaces the earlier one in the
		// map.
		for(int i=0; i<inputParamPairs.length; i++)
		{
			map.put(inputParamPairs[i][0], inputParamPairs[i][1]);
		}
		this.setFunctionName(functionName);
		this.setFunctionType(functionType);
		this.setInputParameters(map);
		this.setResultSetTypes(resultSetTypes);
		this.setFunctionExecuteTime(endTime - startTime);
		this.setFunctionState(returnCode);
		// The manager receives this object itself, so the fields set above are what its accessors
		// report.
		this.udlManager.traceUserDefinedLog(this);
	}
}
