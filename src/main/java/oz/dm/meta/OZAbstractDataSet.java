/*
 * Base behavior shared by data set components: the set collects data and calculated field
 * definitions while its definition is loaded, freezes them into arrays at endLoading, links itself
 * to a master set, and builds the group and meta description that an IDataModule keeps under the
 * set's name at bind time. setAttr reads the set's configuration (row limit, output set type,
 * insert/delete/update queries with their script and prepared flags, concurrent fetch settings),
 * and the getExecute*Query methods turn those queries into executable text, optionally by
 * evaluating them as a Query script. Fields can also be rebuilt from a JDBC result set's metadata.
 * Binding, row actions and prepared statement creation are left to subclasses, and the defaults
 * here throw a bind exception. setParent must run before anything that calls getDataModule, and
 * endLoading before any lookup on dataFields or calcFields.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.hc.HCDataSet;
import oz.dm.intermediate.IBasicField;
import oz.dm.intermediate.IByteArrayDataSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.intermediate.IMetaSet;
import oz.dm.intermediate.IUTFDataSet;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.dac.OZDACData;
import oz.framework.dac.OZDACItem;
import oz.framework.db.OZConnection;
import oz.framework.db.ConnectionPool;
import oz.framework.policy.ExceptionFactory;
import oz.script.builtin.Query;
import oz.server.ResourceManager;

public abstract class OZAbstractDataSet extends OZAbstractComponent implements OZDataSet
{
	/**
	 * Filled from the MASTERSET attribute and set to an empty string when it is absent; an empty
	 * name makes linkMasterSet skip linking.
	 */
	private String masterSetName;

	/**
	 * Definitions in load order; addField sends type 1 fields here and type 2 fields to _calcFlds,
	 * and endLoading copies both vectors into the dataFields and calcFields arrays.
	 */
	protected Vector _dataFlds = new Vector(); // element : OZField
	protected Vector _calcFlds = new Vector(); // element : OZField

	/**********************************************
	 *values related to bind time
	 **********************************************/
	protected OZConnection ozconn = null;
	/**
	 * Assigned only by setRequest, and only when multi security is enabled.
	 */
	protected ConnectionPool connpool = null;

	/**
	 * Read from LOADSFIELDINFODYNAMICALLY; while it is false, isMetaOutdated accepts any group
	 * already registered without comparing its fields.
	 */
	protected boolean dynamicFieldInfo;

	protected boolean hidden;
	/**
	 * Read from SDMTYPE and left unchanged when the attribute is missing; GetIDataSet maps 0 to
	 * defaultBCSet, 1 to byte array, 2 to UTF and any other value to byte array.
	 */
	protected int sdmtype;
	/**
	 * Set to 0 by setAttr when MAXROW is missing.
	 */
	protected int maxRow;
	protected boolean sign;

	protected OZStatement statement;

	/**
	 * Null until endLoading runs and again after close; makeDataFieldsFromResultSet, SetDataFields
	 * and updateFields replace it outright.
	 */
	protected OZAbstractField[] dataFields;
	protected OZCalculatedField[] calcFields;

	/**
	 * Null means this set is a master, which is what isMaster tests.
	 */
	protected OZDataSet masterSet;
	protected OZDataStore dataStore;
	protected Vector detailSets = new Vector();

	/**
	 * startBind sets 1 and endBind or either dummy bind sets 2; setState and SetState write any
	 * value directly.
	 */
	protected int state;
	/**
	 * Recorded by endBind and returned by getBindSet.
	 */
	private IDataSet bindSet;

	protected HCDataSet hcdsForShadowRealTime = null;
	public HCDataSet getORGRealTimeForShadow()
	{
		return hcdsForShadowRealTime;
	}
	protected IDataSet idsForShadowRealTime = null;

	protected OZResultSet ozrst = null;
	/**********************************************
	 * values related to DAC
	 **********************************************/
	// use prepared statements for DAC actions rather than plain statements
	protected boolean m_DACisPrepared = false;

	/**
	 * setAttr stores these already decoded, and as an empty string rather than null when the
	 * attribute is missing.
	 */
	protected String insertQueryString = null;
	protected String deleteQueryString = null;
	protected String updateQueryString = null;

	// evaluate the DAC queries as scripts
	protected boolean m_IScript = false;
	protected boolean m_DScript = false;
	protected boolean m_UScript = false;
	private boolean shadowSetSource = false;
	public void setShadowSetSource(boolean b)
	{
		shadowSetSource = b;
	}
	public boolean isShadowSetSource()
	{
		return shadowSetSource;
	}
	/**
	 * Falls back to 0 when CONCURRENTFETCHSIZE is missing or not an integer, because the parse
	 * error is caught in setAttr.
	 */
	private int concurrentFetchSize = 0;
	public int getConcurrentFetchSize()
	{
		return concurrentFetchSize;
	}
	public void setConcurrentFetchSize(int concurrentFetchSize)
	{
		this.concurrentFetchSize = concurrentFetchSize;
	}
	// load data partly for concurrent mode
	private int concurrentFirstRow = 0;
	/**
	 * setAttr sets each flag to true only when its attribute equals "true" in any letter case.
	 */
	private boolean flushOnStart;
	private boolean flushOnEnd;
	public int getConcurrentFirstRow()
	{
		return concurrentFirstRow;
	}
	public void setConcurrentFirstRow(int concurrentFirstRow)
	{
		this.concurrentFirstRow = concurrentFirstRow;
	}
	public boolean getFlushOnStart()
	{
		return flushOnStart;
	}
	public void setFlushOnStart(boolean state)
	{
		this.flushOnStart = state;
	}
	public boolean getFlushOnEnd()
	{
		return flushOnEnd;
	}
	public void setFlushOnEnd(boolean state)
	{
		this.flushOnEnd = state;
	}

	public void init() throws OZBindException {}

	/**
	 * Drops every field reference, so getField, endLoading and the other lookups dereference null
	 * after this call unless the fields are built again.
	 */
	public void close()
	{
		dataFields = null;
		calcFields = null;
		_dataFlds = null;
		_calcFlds = null;
	}

	protected OZAbstractDataSet()
	{
	}

	/**
	 * Marks the set as binding (state 1); endBind later moves it to 2.
	 */
	protected void startBind()
	{
		state = 1;
	}

	protected void endBind(IDataSet bindSet)
	{
		state = 2;
		this.bindSet = bindSet;
	}

	/**
	 * Concrete sets override this; the abstract default always throws a bind exception.
	 */
	public void bind(IDataModule dataModule) throws OZBindException
	{
		throw ExceptionFactory.createBindException("Not supported. just Abstract");
	}

	public final void setMaxRow(int maxRow)
	{
		this.maxRow = maxRow;
	}

	public final int getMaxRow()
	{
		return maxRow;
	}

	public final OZStatement getStatement()
	{
		return statement;
	}

	public final void setHidden(boolean h)
	{
		hidden = h;
	}

	public final boolean getHidden()
	{
		return hidden;
	}

	public final String getInsertQuery()
	{
		return insertQueryString;
	}

	public final void setInsertQuery(String s)
	{
		insertQueryString = s;
	}

	public final String getDeleteQuery()
	{
		return deleteQueryString;
	}

	public final void setDeleteQuery(String s)
	{
		deleteQueryString = s;
	}

	public final String getUpdateQuery()
	{
		return updateQueryString;
	}

	public final void setUpdateQuery(String s)
	{
		updateQueryString = s;
	}

	public final boolean useDACPrepared()
	{
		return m_DACisPrepared;
	}

	public final void setDACUsePrepared(boolean p)
	{
		m_DACisPrepared = p;
	}

	public final void setIScript(boolean f)
	{
		m_IScript = f;
	}

	public final void setDScript(boolean f)
	{
		m_DScript = f;
	}

	public final void setUScript(boolean f)
	{
		m_UScript = f;
	}

	public final boolean useIScript()
	{
		return m_IScript;
	}

	public final boolean useDScript()
	{
		return m_DScript;
	}

	public final boolean useUScript()
	{
		return m_UScript;
	}

	/**********************************************
	 * variable for insert row
	 **********************************************/
	protected String[] _iparams = null;
	protected PreparedStatement m_pstmtInsert = null;
	public String m_preparedInsertQuery = null;

	public final void setInsertParams(String[] fieldnames)
	{
		_iparams = fieldnames;
	}

	public final String[] getInsertParams()
	{
		return _iparams;
	}

	/**
	 * Returns null, after a debug log, when prepared actions are on and m_pstmtInsert already
	 * exists, so the caller can reuse that statement. Otherwise, with ISCRIPT on, the insert query
	 * runs as a script with the update field names and values, extra SQL and its parameters, and
	 * the data set name bound before parse and evaluate, and the evaluated text is returned.
	 * Without the script flag the raw string comes back. Any Throwable from the script is logged
	 * and rethrown as a bind exception with code 10101008.
	 */
	public final String getExecuteInsertQuery(String[] ufields, String[] uparams, String[] esql, String[] eparams, String ds_name) throws OZBindException
	{
		if (useDACPrepared() && m_pstmtInsert != null)
			cat.debug("script [" + insertQueryString + "] is already parsed.");
		else
		{
			if (useIScript())
			{
				try
				{
					Query q = new Query(getDataModule(), null, getName(), insertQueryString);
					q.setParameters(ufields, uparams, esql, eparams, ds_name);
					q.parse();
					q.evaluate();
					return q.getText();
				}
				catch (Throwable e)
				{
					String m = "[Script : " + insertQueryString + "] Error in compiling this script.";
					cat.error(Helper.msg(10101008, getDataModule().getODIFilename(), getName(), m), e);
					throw ExceptionFactory.createBindException(10101008, getName(), m, e);
				}
			}
			else
			{
				return insertQueryString;
			}
		}
		return null;
	}

	/**
	 * Same script handling as the parameterized variant, but with no prepared statement check and
	 * no parameters bound, so the script sees only the data module and the set name.
	 */
	public final String getExecuteInsertQuery() throws OZBindException
	{
		if (useIScript())
		{
			try
			{
				Query q = new Query(getDataModule(), null, getName(), insertQueryString);
				q.parse();
				q.evaluate();
				return q.getText();
			}
			catch (Throwable e)
			{
				String m = "[Script : " + insertQueryString + "] Error in compiling this script.";
				cat.error(Helper.msg(10101008, getDataModule().getODIFilename(), getName(), m), e);
				throw ExceptionFactory.createBindException(10101008, getName(), m, e);
			}
		}
		else
		{
			return insertQueryString;
		}
	}

	/**********************************************
	 * variable for delete row
	 **********************************************/
	protected String[] _dparams = null;
	protected PreparedStatement m_pstmtDelete = null;
	public String m_preparedDeleteQuery = null;

	public final void setDeleteParams(String[] fieldnames)
	{
		_dparams = fieldnames;
	}

	public final String[] getDeleteParams()
	{
		return _dparams;
	}

	/**
	 * Same flow as the parameterized insert variant, driven by deleteQueryString, the DSCRIPT flag
	 * and m_pstmtDelete.
	 */
	public final String getExecuteDeleteQuery(String[] ufields, String[] uparams, String[] esql, String[] eparams, String ds_name) throws OZBindException
	{
		if (useDACPrepared() && m_pstmtDelete != null)
			cat.debug("script [" + deleteQueryString + "] is already parsed.");
		else
		{
			if (useDScript())
			{
				try
				{
					Query q = new Query(getDataModule(), null, getName(), deleteQueryString);
					q.setParameters(ufields, uparams, esql, eparams, ds_name);
					q.parse();
					q.evaluate();
					return q.getText();
				}
				catch (Throwable e)
				{
					String m = "[Script : " + deleteQueryString + "] Error in compiling this script.";
					cat.error(Helper.msg(10101008, getDataModule().getODIFilename(), getName(), m), e);
					throw ExceptionFactory.createBindException(10101008, getName(), m, e);
				}
			}
			else
			{
				return deleteQueryString;
			}
		}
		return null;
	}

	/**
	 * Parameterless delete variant: it never returns null, because it does no prepared statement
	 * check.
	 */
	public final String getExecuteDeleteQuery() throws OZBindException
	{
		if (useDScript())
		{
			try
			{
				Query q = new Query(getDataModule(), null, getName(), deleteQueryString);
				q.parse();
				q.evaluate();
				return q.getText();
			}
			catch (Throwable e)
			{
				String m = "[Script : " + deleteQueryString + "] Error in compiling this script.";
				cat.error(Helper.msg(10101008, getDataModule().getODIFilename(), getName(), m), e);
				throw ExceptionFactory.createBindException(10101008, getName(), m, e);
			}
		}
		else
		{
			return deleteQueryString;
		}
	}

	/**********************************************
	 * variable for update row
	 **********************************************/
	protected String[] _uparams = null;
	protected PreparedStatement m_pstmtUpdate = null;
	public String m_preparedUpdateQuery = null;

	public final void setUpdateParams(String[] fieldnames)
	{
		_uparams = fieldnames;
	}

	public final String[] getUpdateParams()
	{
		return _uparams;
	}

	/**
	 * Same flow as the parameterized insert variant, driven by updateQueryString, the USCRIPT flag
	 * and m_pstmtUpdate.
	 */
	public final String getExecuteUpdateQuery(String[] ufields, String[] uparams, String[] esql, String[] eparams, String ds_name) throws OZBindException
	{
		if (useDACPrepared() && m_pstmtUpdate != null)
			cat.debug("script [" + updateQueryString + "] is already parsed.");
		else
		{
			if (useUScript())
			{
				try
				{
					Query q = new Query(getDataModule(), null, getName(), updateQueryString);
					q.setParameters(ufields, uparams, esql, eparams, ds_name);
					q.parse();
					q.evaluate();
					return q.getText();
				}
				catch (Throwable e)
				{
					String m = "[Script : " + updateQueryString + "] Error in compiling this script.";
					cat.error(Helper.msg(10101008, getDataModule().getODIFilename(), getName(), m), e);
					throw ExceptionFactory.createBindException(10101008, getName(), m, e);
				}
			}
			else
			{
				return updateQueryString;
			}
		}
		return null;
	}

	/**
	 * Parameterless update variant: it has no prepared statement check and binds no parameters.
	 */
	public final String getExecuteUpdateQuery() throws OZBindException
	{
		if (useUScript())
		{
			try
			{
				Query q = new Query(getDataModule(), null, getName(), updateQueryString);
				q.parse();
				q.evaluate();
				return q.getText();
			}
			catch (Throwable e)
			{
				String m = "[Script : " + updateQueryString + "] Error in compiling this script.";
				cat.error(Helper.msg(10101008, getDataModule().getODIFilename(), getName(), m), e);
				throw ExceptionFactory.createBindException(10101008, getName(), m, e);
			}
		}
		else
		{
			return updateQueryString;
		}
	}

	/**********************************************
	 * Data Action
	 **********************************************/
	public int insertRow(OZDACData[] data) throws OZBindException { throw ExceptionFactory.createBindException("Not supported"); }
	/**
	 * Like insertRow above, the array-based row actions throw unless a subclass overrides them.
	 */
	public int deleteRow(OZDACData[] data) throws OZBindException { throw ExceptionFactory.createBindException("Not supported"); }
	public int updateRow(OZDACData[] data) throws OZBindException { throw ExceptionFactory.createBindException("Not supported"); }

	/**********************************************
	 * PrepareStatement
	 **********************************************/
	public void createInsertPreparedStatement(Connection con, String pquery) throws OZBindException { throw ExceptionFactory.createBindException("Not supported"); }
	/**
	 * Prepared statement creation is also left to subclasses; releasePreparedStatement is a no-op
	 * here, so it is safe to call on any set.
	 */
	public void createDeletePreparedStatement(Connection con, String pquery) throws OZBindException { throw ExceptionFactory.createBindException("Not supported"); }
	public void createUpdatePreparedStatement(Connection con, String pquery) throws OZBindException { throw ExceptionFactory.createBindException("Not supported"); }
	public void releasePreparedStatement() { }

	/**********************************************
	 * Data Action by file name and item
	 **********************************************/
	public String insertRow(String filename, OZDACItem diff, Hashtable hashGIDFIDMap) throws OZBindException { throw ExceptionFactory.createBindException("Not supported"); }
	public String deleteRow(String filename, OZDACItem diff, Hashtable hashGIDFIDMap) throws OZBindException { throw ExceptionFactory.createBindException("Not supported"); }
	public String updateRow(String filename, OZDACItem diff, Hashtable hashGIDFIDMap) throws OZBindException { throw ExceptionFactory.createBindException("Not supported"); }

	/**
	 * Chooses the implementation from the server-wide type in ResourceManager rather than from
	 * this set: 2 gives a UTF set and every other value a byte array set. GetIDataSet uses this
	 * when the set's own sdmtype is 0.
	 */
	public final IDataSet defaultBCSet()
	{
		if (ResourceManager.getInstance().getDataBindInfoManager().getSdmType() == 2)
			return new IUTFDataSet();
		else
			return new IByteArrayDataSet();
	}

	public void setState(int s)
	{
		state = s;
	}

	public final int getState() { return state; }

	public final IDataSet getBindSet()
	{
		return bindSet;
	}

	public final OZField[] getDataFields() { return dataFields; }

	public final boolean isMaster()
	{
		return masterSet == null;
	}

	public OZDataStore getDataStore()
	{
		return dataStore;
	}

	/**
	 * Goes through dataStore, so it throws until setParent has assigned the store.
	 */
	public OZDataModule getDataModule()
	{
		return dataStore.getDataModule();
	}

	/**
	 * Does not check for duplicate names; callers use isSameFieldExist first. Any type other than
	 * 1 or 2 is logged and raised as a RuntimeException.
	 */
	public final void addField(OZField field)
	{
		if (field.getType() == 1)
			_dataFlds.addElement(field);
		else if (field.getType() == 2)
			_calcFlds.addElement(field);
		else
		{
			String m = "[OZ Internal Error]. Not Support Filed Type. Must be OZField.DATA or OZField.CALCULATED.";
			cat.error(m);
			throw new RuntimeException(m);
		}
	}

	/**
	 * Compares names with case-sensitive equals on the load-time vectors, unlike the getRaw*Field
	 * lookups; for example, an existing "Name" does not match a new "NAME" here, but
	 * getRawDataField("NAME") finds it.
	 */
	public final boolean isSameFieldExist(OZField field)
	{
		OZField f = null;
		if (field.getType() == 1)
		{
			for (int i = 0; i < _dataFlds.size(); i++)
			{
				f = (OZField)_dataFlds.elementAt(i);
				if (f.getFieldName().equals(field.getFieldName())) return true;
			}
		}
		else if (field.getType() == 2)
		{
			for (int i = 0; i < _calcFlds.size(); i++)
			{
				f = (OZField)_calcFlds.elementAt(i);
				if (f.getFieldName().equals(field.getFieldName())) return true;
			}
		}
		else
		{
			String m = "[OZ Internal Error]. Not Support Filed Type. Must be OZField.DATA or OZField.CALCULATED.";
			cat.error(m);
			throw new RuntimeException(m);
		}

		return false;
	}

	public final void setStatement(OZStatement statement)
	{
		this.statement = statement;
	}

	/**
	 * Searches data fields before calculated fields, ignoring case, so a data field hides a
	 * calculated field with the same name; this needs the arrays built by endLoading.
	 */
	public final OZField getField(String fieldName)
	{
		int length = dataFields.length;
		for (int i = 0; i < length ; i++)
		{
			if (dataFields[i].getFieldName().equalsIgnoreCase(fieldName))
				return dataFields[i];
		}
		length = calcFields.length;
		for (int i = 0; i < length ; i++)
		{
			if (calcFields[i].getFieldName().equalsIgnoreCase(fieldName))
				return calcFields[i];
		}

		return null;
	}

	public final OZField getDataField(String fieldName)
	{
		int length = dataFields.length;
		for (int i = 0; i < length ; i++)
		{
			if (dataFields[i].getFieldName().equalsIgnoreCase(fieldName))
				return dataFields[i];
		}
		return null;
	}

	/**
	 * Searches the load-time vector instead of the array, so it works before endLoading and after
	 * updateFields has added fields.
	 */
	public final OZField getRawDataField(String fieldName)
	{
		int size = _dataFlds.size();
		OZField f = null;
		for (int i = 0; i < size; i++)
		{
			f = (OZField)_dataFlds.elementAt(i);
			if (f.getFieldName().equalsIgnoreCase(fieldName))
				return f;
		}
		return null;
	}

	public final OZField getCalField(String fieldName)
	{
		int length = calcFields.length;
		for (int i = 0; i < length ; i++)
		{
			if (calcFields[i].getFieldName().equalsIgnoreCase(fieldName))
				return calcFields[i];
		}
		return null;
	}

	public final OZField getRawCalField(String fieldName)
	{
		int size = _calcFlds.size();
		OZField f = null;
		for (int i = 0; i < size; i++)
		{
			f = (OZField)_calcFlds.elementAt(i);
			if (f.getFieldName().equalsIgnoreCase(fieldName))
				return f;
		}
		return null;
	}

	/**
	 * Called by a detail set's linkMasterSet, once for each detail that names this set as its
	 * master.
	 */
	public final void addDetailSet(OZDataSet dataSet)
	{
		detailSets.addElement(dataSet);
	}

	/**
	 * Registers or reuses the meta group, creates an empty IDataSet and ends it at once, then
	 * marks the set bound (state 2) without reading any data. The debug message falls back to the
	 * set name alone if reading the file name throws.
	 */
	public void dummyBind(IDataModule dm)
	{
		GetIDataSetGrp(dm);
		IDataSet ids = GetIDataSet();
		ids.endup();

		state = 2;

		if (cat.isDebugEnabled())
		{
			try
			{
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Dummy bind complete.");
			}
			catch (Exception e)
			{
				cat.debug("<" + getName() + "> Dummy bind complete.");
			}
		}
	}

	/**
	 * Uses the stream overload, which writes a group header only when it builds a new group, then
	 * writes byte 20 and the set name both to the client stream and to the module's real-time
	 * cache so the two outputs carry the same sequence.
	 */
	public final void dummyBindRealTime(IDataModule dm, OZDataOutputStream out) throws IOException
	{
		GetIDataSetGrp(dm, out);

		state = 2;

		out.writeByte(20);
		out.writeUTF2(name);

		dm.WriteRTCacheByte((byte)20);
		dm.WriteRTCacheUTF(name);

		if (cat.isDebugEnabled())
		{
			try
			{
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Dummy bind complete.");
			}
			catch (Exception e)
			{
				cat.debug("<" + getName() + "> Dummy bind complete.");
			}
		}
	}

	/**
	 * Returns a new array on each call, so changing it does not alter detailSets.
	 */
	public final OZDataSet[] getDetailSets()
	{
		OZDataSet[] ds = new OZDataSet[detailSets.size()];
		detailSets.copyInto(ds);
		return ds;
	}

	// true when the registered group is missing or its meta no longer matches the fields
	private boolean isMetaOutdated(IDataSetGrp grp)
	{
		if (grp == null)
			return true; // new creation
		  
		if (!dynamicFieldInfo)
			return false; // static fields

		// Comparison is positional and case-sensitive: the same fields in a different order, or a
		// name that differs only in case, count as changed, and a calculated field also counts as
		// changed when its expression differs.
		IBasicField[] f1 = grp.GetMetaSet().GetDataFields();
		IBasicField[] f2 = grp.GetMetaSet().GetCalcFields();

		if (f1.length != dataFields.length || f2.length != calcFields.length)
			return true; // changed

		for (int i = 0, len = f1.length; i < len; i++)
		{
			if (!(f1[i].GetFieldName().equals(dataFields[i].getFieldName())))
				return true; // changed

			if (f1[i].GetFieldType() != dataFields[i].getFieldType())
				return true; // changed
		}

		for (int i = 0, len = f2.length; i < len; i++)
		{
			if (!(f2[i].GetFieldName().equals(calcFields[i].getFieldName())))
				return true; // changed

			if (f2[i].GetFieldType() != calcFields[i].getFieldType())
				return true; // changed

			if (!(f2[i].GetExpr().equals(calcFields[i].getExpression())))
				return true; // changed
		}

		return false;
	}

	/**
	 * Reuses the group registered under this set's name unless isMetaOutdated rejects it.
	 * Otherwise it builds a new group carrying sign, hidden and the master name, marks each data
	 * field as a parameter, collects each field's getBCField description into a new IMetaSet, and
	 * registers the group so later calls find it. It reads the arrays, so endLoading must have
	 * run.
	 */
	protected final IDataSetGrp GetIDataSetGrp(IDataModule dm)
	{
		IDataSetGrp dsg = dm.GetDataSetGrp(name);
		if (isMetaOutdated(dsg))
		{
			dsg = new IDataSetGrp(name);
			dsg.SetDoSign(sign);
			dsg.SetHidden(hidden);
			dsg.SetMasterSetName(masterSetName);

			IMetaSet ms = new IMetaSet();

			int len = dataFields.length;
			IBasicField[] f1 = new IBasicField[len];
			String prefix = null;
			OZDataModule dataModule = getDataModule();
	
			for (int i = 0; i < len; i++)
			{
				prefix = new String(name + "#" + dataFields[i].getFieldName());
				dataFields[i].setIsParameter(true);
				f1[i] = dataFields[i].getBCField();
			}

			len = calcFields.length;

			IBasicField[] f2 = new IBasicField[len];

			for (int i = 0; i < len; i++)
			{
				f2[i] = calcFields[i].getBCField();
			}

			ms.SetDataFields(f1);
			ms.SetCalcFields(f2);

			dsg.SetMetaSet(ms);
			dm.AddDataSetGrp(dsg);
		}

		return dsg;
	}

	/**
	 * Adds three things to the single-argument version: the group id from SetGrpID, a protocol
	 * name, and a header written to the stream and the cache. All three happen only when a new
	 * group is built, so an unchanged group is announced once.
	 */
	protected final IDataSetGrp GetIDataSetGrp(IDataModule dm, OZDataOutputStream out) throws IOException
	{
		IDataSetGrp dsg = dm.GetDataSetGrp(name);
		if (isMetaOutdated(dsg))
		{
			dsg = new IDataSetGrp(name);
			dsg.SetSetGrpID(grpId);
			dsg.SetDoSign(sign);
			dsg.SetHidden(hidden);
			dsg.SetMasterSetName(masterSetName);

			IMetaSet ms = new IMetaSet();

			int len = dataFields.length;
			IBasicField[] f1 = new IBasicField[len];

			getDataModule();
	
			for (int i = 0; i < len; i++)
			{
				dataFields[i].setIsParameter(true);
				f1[i] = dataFields[i].getBCField();
			}

			len = calcFields.length;

			IBasicField[] f2 = new IBasicField[len];

			for (int i = 0; i < len; i++)
			{
				f2[i] = calcFields[i].getBCField();
			}

			ms.SetDataFields(f1);
			ms.SetCalcFields(f2);

			dsg.SetMetaSet(ms);
			dm.AddDataSetGrp(dsg);

			//protocol decision

			if (dataStore instanceof OZShadowDataStore)
			{
				OZShadowDataStore shadowDataStore = (OZShadowDataStore)dataStore;

				String subjectName = shadowDataStore.getSubjectSetName();

				if (getDataModule().getDataSet(subjectName).defaultBCSet().GetDataSetType() == 1)
					dsg.SetProtocolName("ByteArraySet");
				else
					dsg.SetProtocolName("UTFSet");
			}
			else
			{
				if (sdmtype == 0)
				{
					if (defaultBCSet().GetDataSetType() == 1)
						dsg.SetProtocolName("ByteArraySet");
					else
						dsg.SetProtocolName("UTFSet");
				}
				else if (sdmtype == 2)
					dsg.SetProtocolName("UTFSet");
				else
					dsg.SetProtocolName("ByteArraySet");
			}

			// The header goes first to the client stream and then, identically, to the real-time
			// cache: byte 17, then the name, then the group header.
			out.writeByte(17);
			out.writeUTF2(name);
			dsg.WriteHeader(out);

			dm.WriteRTCacheByte((byte)17);
			dm.WriteRTCacheUTF(name);
			dsg.WriteCacheHeader(dm.GetRTOutputStream());
		}

		return dsg;
	}

	/**
	 * A missing attribute yields an empty string, so the query getters never return null after
	 * setAttr; present values pass through Query.decodeTokens.
	 */
	private String getDecodedAttr(AttributeList atts, String key)
	{
		String v = atts.getValue(key);
		if (v == null) return "";
		return Query.decodeTokens(v);
	}

	/**
	 * Reads this set's attributes after the base component's. Missing MAXROW and HIDDEN reset to 0
	 * and false, while missing SDMTYPE and SIGN keep their current values. A non-numeric MAXROW or
	 * SDMTYPE throws NumberFormatException, but the concurrent values fall back to 0 because their
	 * parse errors, including a missing attribute, are caught. Each boolean is true only for
	 * "true" in any case, so "yes" reads as false.
	 */
	@Override
	public void setAttr(AttributeList atts)
	{
		super.setAttr(atts);
		masterSetName = atts.getValue("MASTERSET");

		if (masterSetName == null)
			masterSetName = "";

		String v = atts.getValue("MAXROW");

		if (v == null)
			maxRow = 0;
		else
			maxRow = Integer.parseInt(v);

		v = atts.getValue("SDMTYPE");

		if (v != null)
			sdmtype = Integer.parseInt(v);

		v = atts.getValue("SIGN");

		if (v != null)
			sign = (v.equalsIgnoreCase("true"));

		v = atts.getValue("HIDDEN");

		if (v == null)
			hidden = false;
		else
			hidden = v.equalsIgnoreCase("true");

		v = atts.getValue("LOADSFIELDINFODYNAMICALLY");
		dynamicFieldInfo = (v == null) ? false : "true".equalsIgnoreCase(v);

		setInsertQuery(getDecodedAttr(atts, "INSERT_ROW_QUERY"));
		setDeleteQuery(getDecodedAttr(atts, "DELETE_ROW_QUERY"));
		setUpdateQuery(getDecodedAttr(atts, "UPDATE_ROW_QUERY"));

		// parsing script flags
		v = null;
		v = atts.getValue("ISCRIPT");
		m_IScript = (v == null) ? false : v.equalsIgnoreCase("true");
		v = atts.getValue("DSCRIPT");
		m_DScript = (v == null) ? false : v.equalsIgnoreCase("true");
		v = atts.getValue("USCRIPT");
		m_UScript = (v == null) ? false : v.equalsIgnoreCase("true");

		// parsing the prepared DAC flag
		v = null;
		v = atts.getValue("PREPAREDACTION");
		m_DACisPrepared = (v == null) ? false : v.equalsIgnoreCase("true");

		v = null;
		// concurrent mode settings
		try
		{
			concurrentFetchSize = Integer.parseInt(atts.getValue("CONCURRENTFETCHSIZE"));
		}
		catch (Exception e)
		{
			concurrentFetchSize = 0;
		}
		
		try
		{
			concurrentFirstRow = Integer.parseInt(atts.getValue("CONCURRENTFIRSTROW"));
		}
		catch (Exception e)
		{
			concurrentFirstRow = 0;
		}
		flushOnStart = "true".equalsIgnoreCase(atts.getValue("FLUSHONSTART"));
		flushOnEnd = "true".equalsIgnoreCase(atts.getValue("FLUSHONEND"));
	}

	/**
	 * Casts the parent to OZDataStore, so any other parent type throws ClassCastException, then
	 * registers the set with its module; getDataModule needs this step first.
	 */
	public void setParent(OZComponent parent)
	{
		dataStore = (OZDataStore)parent;
		OZDataModule dataModule = getDataModule();
		dataModule.addDataSet(this);
	}

	/**
	 * Links the master before freezing the fields. The data field array is typed OZBasicDataField,
	 * so copyInto throws ArrayStoreException if the vector holds any other field class.
	 */
	@Override
	public void endLoading()
	{
		linkMasterSet();
		dataFields = new OZBasicDataField[_dataFlds.size()];
		_dataFlds.copyInto(dataFields);
		calcFields = new OZCalculatedField[_calcFlds.size()];
		_calcFlds.copyInto(calcFields);
	}

	/**
	 * Replaces dataFields with one field per result set column and leaves calculated fields
	 * untouched. It prefers the column label and falls back to the column name when the label is
	 * null or the driver lacks getColumnLabel. A DBMS store converts the name before checks. An
	 * empty name, or a name already seen (exact match, so "ID" and "Id" both pass), aborts with
	 * SQLException.
	 */
	protected final void makeDataFieldsFromResultSet(ResultSet resultSet) throws SQLException, OZBindException
	{
		try
		{
			cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Loads fields information dynamically");
		}
		catch (Exception e)
		{
			cat.debug("<" + getName() + "> Loads fields information dynamically");
		}
		ResultSetMetaData metaData = resultSet.getMetaData();
		if (metaData == null)
		{
			String m = "Can't get fields information. Turn off 'DynamicLoadFieldInfo' option";
			cat.error(Helper.msg(10101005, m));
			throw ExceptionFactory.createBindException(10101005, getName(), m);
		}
		int size = metaData.getColumnCount();
		dataFields = new OZBasicDataField[size];
		String cname = null;
		Enumeration enum1 = null;
		HashMap colInfo = new HashMap();

		for (int i = 0; i < size; i++)
		{
			try
			{
				cname = metaData.getColumnLabel(i + 1);
			}
			catch (AbstractMethodError ame)
			{
				cname = null;
			}
			finally
			{
				// The finally block also runs when the label call succeeds; it only fills in cname
				// when it is still null.
				if (cname == null) cname = metaData.getColumnName(i + 1);
			}

			if (dataStore instanceof OZDBMS)
				cname = ((OZDBMS)dataStore).stringFromStore(cname);

			if (cname == null || "".equals(cname)) throw new SQLException("Column name is empty.");

			if (colInfo.containsKey(cname))
			{
				throw new SQLException("Already [" + cname + "] column name is exist.");
			}
			else
			{
				colInfo.put(cname, cname);
			}
			dataFields[i] = new OZBasicDataField();
			dataFields[i].setFieldName(cname);
			// Unsupported JDBC types become VARCHAR here; the decrypt flag comes from the declared
			// field whose name matches, ignoring case.
			dataFields[i].setFieldType(toSupportedSqlType(metaData.getColumnType(i + 1)));
			enum1 = _dataFlds.elements();
			while (enum1.hasMoreElements())
			{
				OZBasicDataField ozbdf = (OZBasicDataField)enum1.nextElement();
				if (ozbdf.fldName.equalsIgnoreCase(dataFields[i].getFieldName()))
				{
					dataFields[i].setDecrypt(ozbdf.isDecrypt);
					break;
				}
			}
		}
	}
	
	/**
	 * Builds fields for the selected procedure parameters whose direction is not 1, in parameter
	 * order, instead of one per column. For example, parameters P_IN (direction 1), OUT_A
	 * (selected, direction 2) and OUT_B (not selected) give one field; if column 3 has the label
	 * "out_a", the field is named "out_a" and takes its type from column 3.
	 */
	protected final void makeDataFieldsFromResultSet(ResultSet resultSet, ArrayList argInfo) throws SQLException, OZBindException
	{
		try
		{
			cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Loads fields information dynamically");
		}
		catch (Exception e)
		{
			cat.debug("<" + getName() + "> Loads fields information dynamically");
		}
		ResultSetMetaData metaData = resultSet.getMetaData();
		if (metaData == null)
		{
			String m = "Can't get fields information. Turn off 'DynamicLoadFieldInfo' option";
			cat.error(Helper.msg(10101005, m));
			throw ExceptionFactory.createBindException(10101005, getName(), m);
		}
		int size = 0;
		ArrayList argArr = new ArrayList();
		for (int i =0; i< argInfo.size(); i++) //count for return real column count
		{
			OZProcedureParameter o = (OZProcedureParameter)argInfo.get(i);
			if (o.isSelected() && o.getDirection() != 1)
			{
				argArr.add(o.getName().toUpperCase());
				size++;
			}
		}
		
		dataFields = new OZBasicDataField[size];
		String cname = null;
		Enumeration enum1 = null;
		HashMap colInfo = new HashMap();
		String onlyUpper = "";
		String onlyUpper2 = "";
		for (int i = 0; i < size; i++)
		{
			onlyUpper = (String)argArr.get(i);
			// This index stays at i + 1 when no label matches the parameter, so the type then
			// comes from the column in the same position.
			int col = i + 1;
			try
			{
				for ( int j = 0 ; j < metaData.getColumnCount() ; j++ )
				{
					onlyUpper2 = metaData.getColumnLabel(j+1).toUpperCase();
					if (onlyUpper2.equals(onlyUpper))
					{
						cname = metaData.getColumnLabel(j+1);
						col = j + 1;
						break;
					}
				}
			}
			catch (AbstractMethodError ame)
			{
			}

			if (dataStore instanceof OZDBMS)
				cname = ((OZDBMS)dataStore).stringFromStore(cname);

			if (cname == null || "".equals(cname)) throw new SQLException("Column name is empty.");

			if (colInfo.containsKey(cname))
			{
				throw new SQLException("Already [" + cname + "] column name is exist.");
			}
			else
			{
				colInfo.put(cname, cname);
			}
			dataFields[i] = new OZBasicDataField();
			dataFields[i].setFieldName(cname);
			dataFields[i].setFieldType(toSupportedSqlType(metaData.getColumnType(col)));
			enum1 = _dataFlds.elements();
			while (enum1.hasMoreElements())
			{
				OZBasicDataField ozbdf = (OZBasicDataField)enum1.nextElement();
				if (ozbdf.fldName.equalsIgnoreCase(dataFields[i].getFieldName()))
				{
					dataFields[i].setDecrypt(ozbdf.isDecrypt);
					break;
				}
			}
		}
	}

	//OZ에서 지원하는가, 아닌가만 판단.
	// jdbcType supported case only simply return same type
	private int toSupportedSqlType(int jdbcType)
	{
		// Codes not listed, such as Types.NVARCHAR or Types.BOOLEAN, come back as Types.VARCHAR.
		switch (jdbcType)
		{
			case Types.BIGINT :
			case Types.BINARY :
			case Types.BIT :
			case Types.CHAR :
			case Types.DATE :
			case Types.DECIMAL :
			case Types.DOUBLE :
			case Types.FLOAT :
			case Types.INTEGER :
			case Types.NUMERIC :
			case Types.REAL :
			case Types.SMALLINT :
			case Types.TIME :
			case Types.TIMESTAMP :
			case Types.TINYINT :
			case Types.VARBINARY :
			case Types.VARCHAR :
			case Types.LONGVARCHAR :
			case Types.LONGVARBINARY:
			case Types.BLOB :
			case Types.CLOB :
				return jdbcType;
			default :
				// unsupported types are exported as VARCHAR
				return Types.VARCHAR;
		}
	}
	//--------------------------------
	// link master set relation
	//--------------------------------
	private final void linkMasterSet()
	{
		// Only a non-empty master name creates a link; the master is found through the module and
		// records this set as one of its details.
		if (masterSetName == null || masterSetName.equals("")) return;
		masterSet = getDataModule().getDataSet(masterSetName);
		if (masterSet == null)
		{
			cat.error("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> [OZ InternalError] Can't find master set : " + masterSetName);
		}
		masterSet.addDetailSet(this);
	}

	/**
	 * Marks this set invalid in the module when its master is marked invalid; only a null name
	 * skips the check, so an empty name is still looked up.
	 */
	public void MakeInvalidSetRelation()
	{
		if (masterSetName == null) return;

		OZDataModule dm = getDataModule();

		if (dm.IsInvalidSet(masterSetName)) dm.SetInvalidSet(name);

		return;
	}

	/**
	 * Chooses the implementation by sdmtype; for a DBMS store it also copies that store's encode
	 * and decode sets and the connection's bytes flag onto the new set.
	 */
	protected final IDataSet GetIDataSet()
	{
		IDataSet ids = null;

		if (sdmtype == 0)
			ids = defaultBCSet();
		else if (sdmtype == 1)
			ids = new IByteArrayDataSet();
		else if (sdmtype == 2)
			ids = new IUTFDataSet();
		else //otherwise bytearray
			ids = new IByteArrayDataSet();

		if (getDataStore() instanceof OZDBMS)
		{
			OZDBMS currentDBMS = (OZDBMS)getDataStore();
			ids.setEncodeSet(currentDBMS.getEncodeSet());
			ids.setDecodeSet(currentDBMS.getDecodeSet());
			ids.setBytes(currentDBMS.getOZConnection().getIsBytes());
		}

		if (ids == null) cat.error("[getIDataSet]: out of memory");

		return ids;
	}

	/**
	 * Uses the same type mapping on the given argument, but copies only the encode and decode
	 * sets, not the bytes flag.
	 */
	protected final IDataSet GetIDataSet(int setType)
	{
		IDataSet ids = null;

		if (setType == 0)
		{
			ids = defaultBCSet();
		}
		else if (setType == 1)
		{
			ids = new IByteArrayDataSet();
		}
		else if (setType == 2)
		{
			ids = new IUTFDataSet();
		}
		else //otherwise bytearray
		{
			ids = new IByteArrayDataSet();
		}

		if (getDataStore() instanceof OZDBMS)
		{
			OZDBMS currentDBMS = (OZDBMS)getDataStore();
			ids.setEncodeSet(currentDBMS.getEncodeSet());
			ids.setDecodeSet(currentDBMS.getDecodeSet());
		}

		if (ids == null) cat.error("[getIDataSet]: out of memory");

		return ids;
	}

	/**
	 * Holds 17 until setBindType changes it.
	 */
	int bindType = 17;
	/**
	 * Set through SetGrpID and written only into groups built by the stream variant of
	 * GetIDataSetGrp.
	 */
	private int grpId;

	public void setBindType(int type)
	{
		this.bindType = type;
	}

	public int getBindType()
	{
		return bindType;
	}
	public void BindBatchApplication(IDataModule ids) throws OZBindException
	{
		throw ExceptionFactory.createBindException("error");
	}
	/**
	 * Replaces only the array; _dataFlds and calcFields are left as they were.
	 */
	public void SetDataFields(OZAbstractField[] fields)
	{
		dataFields = fields;
	}
	public void SetState(int state)
	{
		this.state = state;
	}
	public void BindRealTimeReport(IDataModule dataModule, OZDataOutputStream out) throws OZBindException
	{
		throw ExceptionFactory.createBindException("unsupported");
	}
	public void BindRealTimeApplication(IDataModule dataModule, OZDataOutputStream out) throws OZBindException
	{
		throw ExceptionFactory.createBindException("unsupported");
	}

	public Vector getRawDataFields()
	{
		return _dataFlds;
	}

	public Vector getRawCalFields()
	{
		return _calcFlds;
	}

	/**
	 * Merges the clone's raw fields: names not found (ignoring case) are appended with the given
	 * include tag, and names already present take the clone field's attributes. Unless the clone
	 * is a parameter set, the data field array and vector are then rebuilt from the clone's
	 * dataFields, so the data fields end up exactly the clone's, while the calculated-field merge
	 * stands.
	 */
	public void updateFields(OZDataSet fclone, String include)
	{
		OZField newF = null, mainF = null;
		Vector v = fclone.getRawDataFields();
		for (int i = 0; i < v.size(); i++)
		{
			newF = (OZField)v.elementAt(i);
			mainF = getRawDataField(newF.getFieldName());
			if (mainF == null)
			{
				((OZAbstractField)newF).setInclude(include);
				addField(newF);
			}
			else
			{
				((OZAbstractField)mainF).setAttr(((OZAbstractField)newF).getAttr());
			}
		}

		v = fclone.getRawCalFields();
		for (int i = 0; i < v.size(); i++)
		{
			newF = (OZField)v.elementAt(i);
			mainF = getRawCalField(newF.getFieldName());
			if (mainF == null)
			{
				((OZAbstractField)newF).setInclude(include);
				addField(newF);
			}
			else
			{
				((OZAbstractField)mainF).setAttr(((OZAbstractField)newF).getAttr());
			}
		}

		// data fields of a parameter set are kept; otherwise take the clone's data fields
		if (!(fclone instanceof OZParameterSet))
		{
			// The cast requires the clone's array to be an OZBasicDataField array; any other array
			// type throws ClassCastException.
			this.dataFields = (OZBasicDataField[])fclone.getDataFields();
			this._dataFlds = new Vector();
			for (int i = 0; i < this.dataFields.length; i++)
				_dataFlds.addElement(dataFields[i]);
			if ((fclone instanceof OZDBQuerySet) && (this instanceof OZDBQuerySet))
			{
				((OZDBQuerySet)this).query = ((OZDBQuerySet)fclone).query; // update query
			}
		}
	}
	
	/**
	 * Prints the vector counts and, when they exist, the array counts, which differ after
	 * updateFields or dynamic field loading.
	 */
	@Override
	public void PrintInfo(PrintStream out)
	{
		out.println("<<OZAbstractDataSet Info>>");
		super.PrintInfo(out);
		out.println("master set name   : " + masterSetName);
		out.println("data field count  : " + _dataFlds.size());
		out.println("calc field count  : " + _calcFlds.size());
		out.println("dynamic field info: " + dynamicFieldInfo);
		out.println("hidden            : " + hidden);
		out.println("sdmtype           : " + sdmtype);
		out.println("maxRow            : " + maxRow);
		out.println("sign              : " + sign);
		
		if (dataFields != null)
		out.println("data field count: " + dataFields.length);
		if (calcFields != null)
		out.println("calc field count: " + calcFields.length);
		out.println("<</OZAbstractDataSet Info>>");
		out.println();
	}

	/**
	 * Tags each raw field with the include value and does not call the base implementation.
	 */
	@Override
	public void setInclude(String include)
	{
		for (int i = 0; i < _dataFlds.size(); i++)
			((OZField)_dataFlds.elementAt(i)).setInclude(include);
		for (int i = 0; i < _calcFlds.size(); i++)
			((OZField)_calcFlds.elementAt(i)).setInclude(include);
	}

	public IDataSet GetBindedIDataSet(IDataModule ozdm) throws OZBindException
	{
		throw ExceptionFactory.createBindException("unsupported");
	}

	/**
	 * for concurrent dataset.
	 */
	public OZResultSet getOZResultSet(OZShadowDataStore shadowdatastore) throws OZBindException
	{
		throw ExceptionFactory.createBindException("unsupported");
	}

	public void releaseOZResultSet(OZResultSet ozrst) throws OZBindException
	{
		throw ExceptionFactory.createBindException("unsupported");
	}

	public String getMasterSetName()
	{
		return masterSetName;
	}
	public void SetGrpID(int id)
	{
		this.grpId = id;
	}
	public void setDynamicFieldLoading(boolean dynamic)
	{
		dynamicFieldInfo = dynamic;
	}
	public final OZField[] getCalcFields()
	{
		return calcFields;
	}
	private boolean dynamicSourceSet = false;
	public void setDynamicSourceSet(boolean dynamicSourceSet)
	{
		this.dynamicSourceSet = dynamicSourceSet;
	}
	public boolean isDynamicSourceSet()
	{
		return dynamicSourceSet;
	}
	private OZDACItem currentDataActionElement;
	public void setCurrentDataActionElement(OZDACItem currentDataActionElement)
	{
		this.currentDataActionElement = currentDataActionElement;
	}
	public OZDACItem getCurrentDataActionElement()
	{
		return this.currentDataActionElement;
	}
	/**
	 * Does nothing unless multi security is on. Otherwise it passes the HTTP request to ids, looks
	 * up a pool by the policy's database alias and takes a connection from it. Failures are only
	 * logged, so ids then receives the previous ozconn, which may be null.
	 */
	public void setRequest(OZDataModuleImpl dmi, IDataSet ids)
	{
		if (ResourceManager.getInstance().getSecurityPolicyManagerEx().useMultiSecurity())
		{
			ids.setHttpRequest(dmi.http_request);
			
			try 
			{
				connpool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(
					ResourceManager.getInstance().getSecurityPolicyManagerEx().getSecurityPolicy().getOZDBAlias());
			
				if (connpool != null) ozconn = connpool.getConnection();
			}
			catch (Exception e)
			{
				cat.error(e.getMessage());
			}
			
			ids.setOZConnection(ozconn);
		}
	}
}
