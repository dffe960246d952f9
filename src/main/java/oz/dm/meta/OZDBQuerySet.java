/*
 * Runs a data set's SQL over JDBC through the connection of its OZDBMS data store, either as a
 * plain Statement or as a PreparedStatement whose parameters a parser binds, and applies DAC row
 * inserts, updates and deletes. The flow is: setAttr reads the ODI attributes, endLoading takes
 * the data store as dbms, init fetches the connection, and the first getResultSet after each init
 * creates the statement that later calls reuse until close. Each execution is reported through
 * setDBHistoryTrace, which copies the run's details into fields and then passes the object itself
 * to the user-defined log manager. That manager reads the details back through the public getters
 * at the end. A failed query either throws a bind exception or, when ignore-query-error applies,
 * returns an empty result set with the data fields as columns.
 */
package oz.dm.meta;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.dac.OZDACData;
import oz.framework.dac.OZDACItem;
import oz.framework.policy.ExceptionFactory;
import oz.framework.udl.UserDefinedLogManager;
import oz.server.ResourceManager;
import oz.udl.OZRDBLogTarget;
import oz.uds.ResultSetMetaSkeleton;
import oz.uds.rs.ArrResultSet;
import oz.util.StringUtil2;

/**
 * The object is its own OZRDBLogTarget, so the getters at the end describe whichever query was
 * traced last.
 */
public class OZDBQuerySet extends oz.dm.meta.OZRSDataSet implements OZRDBLogTarget
{
	// DB Connection
	private Connection connection;

	// execute
	protected Statement stmt;

	// DB MS
	protected OZDBMS dbms;

	// Whether to run the query through a PreparedStatement
	private boolean usePrepared;
	public static final String EMPTY_QUERY = "OZEMPTY_QUERY";

	/**
	 * Fetched lazily on the first trace call and kept for later calls.
	 */
	private UserDefinedLogManager udlManager;

	// Fetch row.
	private int fetchRow = 0;
	// Query Timeout
	private int queryTimeout = 0;

	// Ignore query error. (skip query)
	private boolean ignoreQueryError = false;

	// Set once the statement has been created for the current run
	private boolean queryStarted = false;

	// DBHistoryTrace
	private String dbAlias;
	/**
	 * Together with dbAlias, these are overwritten by every traced execution, so they describe
	 * only the latest one.
	 */
	private String ipAddress;
	private HttpServletRequest httpRequest;
	private HttpServlet httpServlet;
	private String dbExecuteQuery;
	private Vector preparedQueryValue;

	public OZDBQuerySet()
	{
	}

	/**
	 * In prepared mode without a script, the query is rewritten by inQuery before super.init
	 * parses it, so the parse sees the converted text. The connection comes from dbms, which
	 * endLoading must already have set. The fetch row is pushed to dbms again here because setAttr
	 * may have run while dbms was still null.
	 */
	@Override
	public void init() throws OZBindException
	{
		if(usePrepared)
		{
			if( !useScript() )
				query = inQuery( query, getDataModule().getParameterFlag() ); //Convert inQuery
		}

		super.init();

		connection = dbms.getDBConnection();

		// Set StateMent fetch row.
		if( fetchRow > 0 )
			dbms.setFetchRow( fetchRow );

		// Clearing this makes the next getResultSet build a fresh statement for this run.
		queryStarted = false;
	}

	/**
	 * Only the first call after init creates the statement: linkMasterSet prepares it, or
	 * executeScript creates a plain one. Every call, first or later, executes it again. In
	 * prepared mode each call binds the current inValues again.
	 */
	@Override
	public ResultSet getResultSet() throws OZBindException
	{
		if(usePrepared)
		{
			if( !queryStarted )
			{
				queryStarted = true;
				linkMasterSet();
			}

			return executePreparedStatement();
		}
		else
		{
			if( !queryStarted )
			{
				queryStarted = true;
				executeScript();
			}
			return executeStatement();
		}
	}

	// Release statement
	@Override
	public void close()
	{
		// The statement field is nulled in finally, even if closing fails, so a second close does
		// nothing and getResultSet cannot reuse a closed statement without a new init.
		super.close();

		try
		{
			if(stmt != null)
				stmt.close();
		}
		catch(SQLException e)
		{
			cat.warn("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Fail to close Statement" , e);
		}
		finally
		{
			stmt = null;
		}

		inValues = null;
	}

	// close Resultset
	@Override
	public void releaseResultSet(ResultSet rs)
	{
		// Closes only the result set; the statement stays open for further getResultSet calls
		// until close.
		try
		{
			if(rs != null)
				rs.close();
		}
		catch(SQLException e)
		{
			cat.warn("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Fail to close ResultSet" , e);
		}
	}

	/**
	 * Prints a tag-style dump of the set's name, store, master, detail sets and SQL, followed by
	 * each data and calc field's own dump.
	 */
	@Override
	public void _write(PrintStream out)
	{
		out.print("  <DBQuery");
		out.print(" [NAME:"+getName() + "]");
		out.print(" [DataStore:"+this.dataStore.getName() + "] ");
		out.print(" [MasterSet:"+( masterSet == null ? "" : masterSet.getName() ) + "] ");
		out.print(" [DynamicLoadFields:" + dynamicFieldInfo + "]");
		OZDataSet[] detailSet = getDetailSets();
		for(int i=0;i<detailSet.length;i++)
			out.print("  [Detail " + i + ":" + detailSet[i].getName() + "]");

		out.println("\n    [SQL:" + query + "] ");

		// print data fields and calc fields
		for(int i=0; i < dataFields.length; i++)
			dataFields[i]._write(System.out);

		for(int i=0; i < calcFields.length; i++)
			calcFields[i]._write(System.out);

		out.println("  </DBQuery>");
	}

	@Override
	public void setAttr(AttributeList attrs)
	{
		super.setAttr(attrs);

		String attr;
		// PREPARED turns prepared mode on only for a case-insensitive "true"; a missing or
		// different value turns it off.
		attr = attrs.getValue("PREPARED");

		usePrepared = (attr != null && attr.equalsIgnoreCase("true"))? true : false;

		attr = attrs.getValue("JDBCFETCHROW");
		// Set Fetch row.
		if(attr != null)
		{
			// A non-numeric JDBCFETCHROW gives 0, which leaves the store's fetch row unchanged.
			// During loading dbms can still be null, so the value is applied again in endLoading
			// and init.
			fetchRow = StringUtil2.parseIntOrDefault(attr, 0);
			if(fetchRow > 0)
				if(dbms != null)
					if(fetchRow > 0)
						dbms.setFetchRow( fetchRow );
		}

		attr = attrs.getValue("QUERYTIMEOUT");
		// Set Query Timeout.
		if(attr != null)
		{
			// 0 means no own timeout, so getQueryTimeout falls back to the store's value.
			queryTimeout = StringUtil2.parseIntOrDefault(attr, 0);
		}

		attr = attrs.getValue("IGNOREQUERYERROR");
		if(attr != null)
		{
			// Changed only when the attribute is present, so an absent IGNOREQUERYERROR keeps the
			// current setting.
			ignoreQueryError = StringUtil2.isTrue(attr);

		}
    }

	public void setUsePrepared(boolean use)
	{
		usePrepared = use;
	}

	public boolean getUsePrepared()
	{
		return usePrepared;
	}

	@Override
	public void endLoading()
	{
		super.endLoading();
		// The data store must be an OZDBMS; any other store type makes this cast throw
		// ClassCastException.
		this.dbms = (OZDBMS)this.dataStore;

		// Set fecth row.
		if( fetchRow > 0 )
			dbms.setFetchRow( fetchRow );
	}

	/**
	 * With a script, a new parser is built from the script's current execute query on every run.
	 * Otherwise the existing parser field supplies the placeholder query. The text goes through
	 * stringToStore before it is prepared. If prepare fails, error 10102004 is logged and thrown
	 * as a bind exception.
	 */
	private void linkMasterSet() throws OZBindException
	{
		// parse execute script
		String prepareQuery = "";
		if( useScript() )
		{
			parser = new _ParamterHandler( getName() );
			parser.setup( dataStore.getDataModule(), getExecuteQuery( true ) );
		}
		prepareQuery = parser.getPrepareQuery();

		try
		{
			if( cat.isDebugEnabled() )
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Query to prepare : " + prepareQuery);

			prepareQuery = dbms.stringToStore( prepareQuery );
			stmt = connection.prepareStatement( prepareQuery );
			// A driver that rejects the fetch size or timeout only causes a warning, and the
			// statement is still used.
			if( dbms.getFetchRow() > 0 )
			{
				try
				{
					stmt.setFetchSize( dbms.getFetchRow() );
					cat.debug( "PreparedStatement Fetch row : " + dbms.getFetchRow() );
				}
				catch( SQLException sqle )
				{
					cat.warn( "PrepareStatement Fetch Size value [" + dbms.getFetchRow() + "] setting error. : " + sqle.getMessage());
				}
			}
			if( getQueryTimeout() > 0 )
			{
				try
				{
					stmt.setQueryTimeout( getQueryTimeout() );
					cat.debug( "PreparedStatement query timeout : " + getQueryTimeout() );
				}
				catch( SQLException sqle )
				{
					cat.warn( "PrepareStatement query timeout value [" + getQueryTimeout() + "] setting error. : " + sqle.getMessage());
				}
			}
		}
		catch(SQLException e)
		{
			String errmsg = "[Prepare query : " + prepareQuery + "] Fail to prepare this query.";
			cat.error(Helper.msg(10102004, errmsg, getDataModule().getODIFilename(), getName(),
				prepareQuery), e);
			throw ExceptionFactory.createBindException(10102004, getName(),
				errmsg, e);
		}
	}

	/**
	 * Creates the plain Statement and applies the store's fetch row and the resolved timeout to
	 * it, with the same warn-only handling as the prepared path. The SQL text is chosen later, in
	 * executeStatement.
	 */
	private void executeScript() throws OZBindException
	{
		// create the plain statement
		try
		{
			stmt = connection.createStatement();
			if( dbms.getFetchRow() > 0 )
			{
				try
				{
					stmt.setFetchSize( dbms.getFetchRow() );
					cat.debug( "Statement Fetch row : " + dbms.getFetchRow() );
				}
				catch( SQLException sqle )
				{
					cat.warn( "Statement Fetch Size value [" + dbms.getFetchRow() + "] setting error. : " + sqle.getMessage());
				}
			}
			if( getQueryTimeout() > 0 )
			{
				try
				{
					stmt.setQueryTimeout( getQueryTimeout() );
					cat.debug( "Statement query timeout : " + getQueryTimeout() );
				}
				catch( SQLException sqle )
				{
					cat.warn( "Statement query timeout value [" + getQueryTimeout() + "] setting error. : " + sqle.getMessage());
				}
			}
		}
		catch(SQLException e)
		{
			String errmsg = "Fail to get statement.";
			cat.error(Helper.msg(10102005,
				getDataModule().getODIFilename(), getName(), errmsg), e);
			throw ExceptionFactory.createBindException(10102005, getName(),
				errmsg, e);
		}
	}

	/**
	 * The query is fetched again on every call, so a setExecuteQuery since the last run takes
	 * effect here. The start time is taken before stringToStore, so the traced duration includes
	 * the conversion as well as the execution.
	 */
	private ResultSet executeStatement() throws OZBindException
	{
		String query = getExecuteQuery();
		long targetTimeBefore = System.currentTimeMillis();
		try
		{
			if( cat.isDebugEnabled() )
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + "> Query to run:"   + query);

			query = dbms.stringToStore( query );
			ResultSet result = stmt.executeQuery( query );

			long targetTimeAfter = System.currentTimeMillis();
			if( cat.isDebugEnabled() )
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", " + (targetTimeAfter - targetTimeBefore) + "msec> Success to execute query.");

			// The trace records the converted query text, with no parameter values, as a select
			// that succeeded.
			setDBHistoryTrace(query,null,targetTimeBefore,
								 targetTimeAfter,"true",false,"select");
			return result;
		}
		catch(SQLException e)
		{
			String errmsg = "Fail to execute the query.";
			cat.error(Helper.msg(10102007, errmsg, getDataModule().getODIFilename(), getName(),
				query), e);
			// The failure is traced before the decision. Instead of throwing error 10102007, an
			// empty result set is returned only when getIgnoreQueryError resolves true and the
			// data module is not in QD execute mode.
			setDBHistoryTrace(query,null,targetTimeBefore,System.currentTimeMillis(),
								 "false:" + e.getMessage(),false,"select");
			// ignore query error: return an empty result set
			if(!getDataModule().getIsQDExecute() && getIgnoreQueryError() )
				return getArrResultSet();
			else
			{
			throw ExceptionFactory.createBindException(10102007, getName(),
				errmsg + '\n'+e.getMessage() + "\n[Query : " + query + "] ", e);
			}
		}
	}

	/**
	 * Relies on linkMasterSet having stored a PreparedStatement in stmt. The parser binds inValues
	 * and returns the bound values, which are used for the debug line and the trace. If binding
	 * throws, values stays null and the error message shows "null".
	 */
	private ResultSet executePreparedStatement() throws OZBindException
	{
		String values = null;
		Vector paramValues = null;
		PreparedStatement prepared = (PreparedStatement)stmt;

		// DB history: start time
		long targetTimeBefore = System.currentTimeMillis();

		try
		{
			paramValues = parser.setPrepareValue(prepared, inValues);
			values = formatParamValues(paramValues);

			ResultSet result = prepared.executeQuery();

			long targetTimeAfter = System.currentTimeMillis();

			if( cat.isDebugEnabled() )
			{
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() +  ", " + (targetTimeAfter - targetTimeBefore) + "msec> Success to execute prepared query.");
				cat.debug("<Continued> Paramter Values: " + values);
			}

			//set DBHistoryTrace
			setDBHistoryTrace(parser.getPrepareQuery(),
								 paramValues,
								 targetTimeBefore,
								 targetTimeAfter,
								 "true",true,"select");

			// The trace records the placeholder query together with the bound values rather than a
			// query with the values filled in.
			return result;
		}
		catch(SQLException e)
		{
			String errmsg = "[Parameter Values : " + values + "] Fail to execute prepared query.";
			cat.error(Helper.msg(10102006, errmsg, getDataModule().getODIFilename(), getName(),
				parser.getPrepareQuery()), e);

			long targetTimeAfter = System.currentTimeMillis();

			//set DBHistoryTrace
			setDBHistoryTrace(parser.getPrepareQuery(),
								 paramValues,
								 targetTimeBefore,
								 targetTimeAfter,
								 "false:" + e.getMessage(),true,"select");
			// ignore query error: return an empty result set
			if(!getDataModule().getIsQDExecute() && getIgnoreQueryError() )
				return getArrResultSet();
			else
				throw ExceptionFactory.createBindException(10102006, getName(), errmsg, e);
		}
	}

	/**
	 * Appends each element followed by ";". For example, the values 10 and "A" give "10;A;", and
	 * an empty vector gives "".
	 */
	private String formatParamValues(Vector values)
	{
		int size = values.size();
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < size; i++)
		{
			sb.append( values.elementAt(i)+";" );
		}
		return sb.toString();
	}

	/**
	 * When user-defined logging is disabled, nothing is recorded. Otherwise every field is set
	 * before traceUserDefinedLog, because the manager reads them back through this object's
	 * getters. The data module must be an OZDataModuleImpl for the servlet and request casts.
	 * Execution time is the difference of the two stamps, so 1000 and 1250 give 250 ms.
	 */
	protected void setDBHistoryTrace(String query,Vector paramValues,long targetTimeBefore ,
											long targetTimeAfter,String execute_state,
											boolean is_prepared,String crud_flag_name)
	{
		if(udlManager == null)
			udlManager = ResourceManager.getInstance().getUDLManager();

		if(udlManager.isUserDefinedLogEnabled())
		{
			this.setDBAlias2( dbms.getPoolAlias() );
			this.setIPAddress( this.getDataModule().getClientIP() );
			this.setDBExecuteQuery( query );
			this.setQueryExecuteTime( (targetTimeAfter - targetTimeBefore) );
			this.setExecuteQueryState( execute_state );
			this.preparedQueryValue = paramValues;
			this.setHttpServlet( ( (OZDataModuleImpl)this.getDataModule() ).http_servlet );
			this.setHttpRequest( ( (OZDataModuleImpl)this.getDataModule() ).http_request );
			this.setCRUDFlagName( crud_flag_name );
			this.prepared = is_prepared;

			udlManager.traceUserDefinedLog(this);
		}
	}

	@Override
	public void PrintInfo(java.io.PrintStream out)
	{
		// Wraps the superclass's info between the class's own markers and adds the prepared flag.
		out.println("<<OZDBQuerySet Info>>");
		super.PrintInfo(out);
		out.println("prepare: "+usePrepared);
		out.println("<</OZDBQuerySet Info>>");
		out.println();
	}

	@Override
	public int getODI_ClassID()
	{ return 201; }

	@Override
	public int getJavaScriptEventID() { return 3001; }

	/**
	 * Runs a complete DAC insert SQL string on dbms.oz_conn, calling dbms.init first when that
	 * connection is null, rather than on this set's connection. The local stmt shadows the field,
	 * so the set's query statement is not touched.
	 */
	@Override
	public String insertRow(String query , OZDACItem item , Hashtable colums)
		throws OZBindException
	{
		if ( dbms.oz_conn == null ) {
			dbms.init();
		}

		Statement stmt = null;
		// DB history: start time
		long targetTimeBefore = System.currentTimeMillis();
		try
		{
			stmt = dbms.oz_conn.createStatement();
			if( getQueryTimeout() > 0 )
			{
				stmt.setQueryTimeout( getQueryTimeout() );
				cat.debug( "Statement query timeout : " + getQueryTimeout() );
			}

			cat.debug("exeucte insert row DAC query: " + query );

			int result = stmt.executeUpdate( query );
			setDBHistoryTrace(query,null,targetTimeBefore,
								 System.currentTimeMillis(),"true",false,"insert");
			// The update count is returned as text, so 3 affected rows give "3".
			return "" + result;
		}
		catch( java.lang.Exception e) {
			setDBHistoryTrace(query,null,targetTimeBefore,
				System.currentTimeMillis(),"false:" + e.getMessage(),false,"insert");
			// Exceptions are traced as failures and rethrown with the query appended. Errors that
			// are not Exceptions are only logged, without a trace entry.
			throw ExceptionFactory.createBindException(e.getMessage()+":"+query);
		}
		catch( java.lang.Throwable t )
		{
			cat.error("unknown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		}
		finally
		{
			// The statement is closed on every path, and an error while closing is ignored.
			try { if(stmt != null) stmt.close(); stmt = null; }
			catch(java.sql.SQLException se) {}
		}
	}

	/**
	 * Same flow as the string insertRow, traced as "delete". Throwables that are not Exceptions
	 * propagate unchanged here.
	 */
	@Override
	public String deleteRow(String query ,OZDACItem item , Hashtable colums)
		throws OZBindException
	{
		if ( dbms.oz_conn == null ) {
			dbms.init();
		}

		Statement stmt = null;
		// DB history: start time
		long targetTimeBefore = System.currentTimeMillis();
		try
		{
			stmt = dbms.oz_conn.createStatement();
			if( getQueryTimeout() > 0 )
			{
				stmt.setQueryTimeout( getQueryTimeout() );
				cat.debug( "Statement query timeout : " + getQueryTimeout() );
			}

			cat.debug("exeucte delete row DAC query: " + query );

			int result = stmt.executeUpdate( query );
			setDBHistoryTrace(query,null,targetTimeBefore,
								 System.currentTimeMillis(),"true",false,"delete");

			return "" + result;
		}
		catch( java.lang.Exception e) {
			setDBHistoryTrace(query,null,targetTimeBefore,
				System.currentTimeMillis(),"false:" + e.getMessage(),false,"delete");
			throw ExceptionFactory.createBindException(e.getMessage()+":"+query);
		}
		finally
		{
			try { if(stmt != null) stmt.close(); stmt = null; }
			catch(java.sql.SQLException se) {}
		}
	}

	/**
	 * Same flow as the string insertRow, traced as "update".
	 */
	@Override
	public String updateRow( String query ,OZDACItem item , Hashtable colums) throws OZBindException
	{
		if ( dbms.oz_conn == null ) {
			dbms.init();
		}

		Statement stmt = null;
		// DB history: start time
		long targetTimeBefore = System.currentTimeMillis();
		try
		{
			stmt = dbms.oz_conn.createStatement();
			if( getQueryTimeout() > 0 )
			{
				stmt.setQueryTimeout( getQueryTimeout() );
				cat.debug( "Statement query timeout : " + getQueryTimeout() );
			}

			cat.debug("exeucte update row DAC query: " + query );

			int result = stmt.executeUpdate( query );
			setDBHistoryTrace(query,null,targetTimeBefore,
								 System.currentTimeMillis(),"true",false,"update");

			return "" + result;
		}
		catch( java.lang.Exception e) {
			setDBHistoryTrace(query,null,targetTimeBefore,
				System.currentTimeMillis(),"false:" + e.getMessage(),false,"update");
			throw ExceptionFactory.createBindException(e.getMessage()+":"+query);
		}
		catch( java.lang.Throwable t )
		{
			cat.error("unknown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		}
		finally {
			try { if(stmt != null) stmt.close(); stmt = null; }
			catch(java.sql.SQLException se) {}
		}
	}

	/**
	 * createInsertPreparedStatement must have run first. Clearing the parameters keeps the
	 * previous row's values from carrying over. The data entries bind to positions in array order,
	 * starting at 1, so data[0] fills the first placeholder.
	 */
	@Override
	public int insertRow(OZDACData[] data) throws OZBindException
	{
		StringBuffer sb = new StringBuffer();
		// bound values for the DB history
		Vector paramValues = new Vector();

		// DB history: start time
		long targetTimeBefore = System.currentTimeMillis();

		try
		{
			m_pstmtInsert.clearParameters();

			for( int i = 0 ; i < data.length ; i++)
			{
				// sb collects "[NAME:value]" pieces that are used only for the debug line and the
				// exception message.
				sb.append( formatDataField(m_pstmtInsert, i + 1, data[i] ) );

				paramValues.add( data[i] );
			}

			cat.debug("exeucte insert row DAC query :" + sb.toString() );

			int result = m_pstmtInsert.executeUpdate();

			// DB history: end time
			long targetTimeAfter = System.currentTimeMillis();

			// The history stores the prepared query with the OZDACData objects as its values.
			setDBHistoryTrace(m_preparedInsertQuery,paramValues,
				targetTimeBefore,targetTimeAfter,"true",true,"insert");

			return result;
		}
		catch(SQLException se)
		{
			// DB history: end time
			long targetTimeAfter = System.currentTimeMillis();

			setDBHistoryTrace(m_preparedInsertQuery,paramValues,
				targetTimeBefore,targetTimeAfter,"false:" +se.getMessage(),true,"insert");

			throw ExceptionFactory.createBindException(se.getMessage()+":"+sb.toString());
		}
		catch( java.lang.Throwable t )
		{
			cat.error("unknown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		}
	}

	/**
	 * Same flow as the array insertRow, using the delete statement and the query saved by
	 * createDeletePreparedStatement.
	 */
	@Override
	public int deleteRow(OZDACData[] data)  throws OZBindException
	{
		StringBuffer sb = new StringBuffer();
		// bound values for the DB history
		Vector paramValues = new Vector();

		// DB history: start time
		long targetTimeBefore = System.currentTimeMillis();

		try
		{
			m_pstmtDelete.clearParameters();

			for( int i = 0 ; i < data.length ; i++)
			{
				sb.append( formatDataField(m_pstmtDelete, i + 1, data[i]) );
				paramValues.add( data[i] );
			}

			cat.debug("exeucte insert row DAC query :" + sb.toString() );

			int result = m_pstmtDelete.executeUpdate();

			// DB history: end time
			long targetTimeAfter = System.currentTimeMillis();

			setDBHistoryTrace(m_preparedDeleteQuery,paramValues,
				targetTimeBefore,targetTimeAfter,"true",true,"delete");
			return result;
		}
		catch(SQLException se)
		{
			// DB history: end time
			long targetTimeAfter = System.currentTimeMillis();

			setDBHistoryTrace(m_preparedDeleteQuery,paramValues,
				targetTimeBefore,targetTimeAfter,"false:" +se.getMessage(),true,"delete");

			throw ExceptionFactory.createBindException(se.getMessage()+":"+sb.toString());
		}
		catch( java.lang.Throwable t )
		{
			cat.error("unknown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		}
	}

	/**
	 * Same flow as the array insertRow, using the update statement and the query saved by
	 * createUpdatePreparedStatement.
	 */
	@Override
	public int updateRow(OZDACData[] data)  throws OZBindException
	{
		StringBuffer sb = new StringBuffer();
		// bound values for the DB history
		Vector paramValues = new Vector();

		// DB history: start time
		long targetTimeBefore = System.currentTimeMillis();

		try
		{
			m_pstmtUpdate.clearParameters();

			for( int i = 0 ; i < data.length ; i++)
			{
				sb.append( formatDataField(m_pstmtUpdate, i + 1, data[i] ) );
				paramValues.add( data[i] );
			}

			cat.debug("exeucte update row DAC query: " + sb.toString() );

			int result = m_pstmtUpdate.executeUpdate();

			// DB history: end time
			long targetTimeAfter = System.currentTimeMillis();

			setDBHistoryTrace(m_preparedUpdateQuery,paramValues,
				targetTimeBefore,targetTimeAfter,"true",true,"update");

			return result;
		}
		catch(SQLException se)
		{
			// DB history: end time
			long targetTimeAfter = System.currentTimeMillis();

			setDBHistoryTrace(m_preparedUpdateQuery,paramValues,
				targetTimeBefore,targetTimeAfter,"false:" +se.getMessage(),true,"update");
			throw ExceptionFactory.createBindException(se.getMessage()+":"+sb.toString());
		}
		catch( java.lang.Throwable t )
		{
			cat.error("unknown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		}
	}

	/**
	 * Binds one value and returns its log text. For example, a non-null field AMT holding 5 gives
	 * "[AMT:5]", and a null one gives "[AMT:null]".
	 */
	private String formatDataField(PreparedStatement pstmt, int pos, OZDACData data)
		     throws SQLException
	{
		StringBuffer sb = new StringBuffer();

		// null data is bound with setNull
		sb.append("[" + data.getFieldName() );

		if (data.isNull()) {
	        	// Null values are bound with setNull and the field's own type code, whatever that
	        	// type is.
	        	pstmt.setNull(pos, data.getFieldType());
			sb.append(":null");
		}
	        else {
			switch (data.getFieldType())  {
			    case 93:
			    case 92:
			    case 91:
			    case 5:
			    case 4:
			    case 3:
			    case 8:	// real type
			    case 7:	// float type
			    case 6:	// double type
			    case 2: //NUMERIC
		    	    	// For this group of type codes, the value is passed with its type code so
		    	    	// the driver does the conversion.
		    	    	pstmt.setObject(pos, data.getFieldData(), data.getFieldType());
	        		break;
			    case 2004 : //BLOB
		    	case -2 :
		    	case -3 :
	    	    case -4 :
	    	    	// For these codes the field data must be a byte[]; anything else throws
	    	    	// ClassCastException, which the calling row method catches as a Throwable.
	    	    	pstmt.setBytes(pos, (byte[])data.getFieldData());
	    	    	break;
    	    	case -7 : //BIT
    	    	case -6 : //TINYINT
    	    	case -5 : //BIGINT
    	    		pstmt.setObject(pos, data.getFieldData(), data.getFieldType());
    	    		break;
			    default:
		    	    	// Every other type code is bound as the value's string form.
		    	    	pstmt.setString(pos, data.toStringData() );
	        		break;
			}
			sb.append(":" + data.toStringData());
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * A null connection is rejected before any prepare. The resolved timeout is set on the
	 * statement even when it is 0. The query is kept so the history can show it next to the bound
	 * values.
	 */
	@Override
	public void createInsertPreparedStatement(Connection conn, String query) throws OZBindException {
		if( conn == null ) {
			throw ExceptionFactory.createBindException("Connection is null");
		}
		try
		{
			m_pstmtInsert = conn.prepareStatement( query );
			m_pstmtInsert.setQueryTimeout( getQueryTimeout() );
			cat.debug("create PreparedStatement for insert row DAC query: " + query );
			m_preparedInsertQuery = query;
		}
		catch(Exception e)
		{
			throw ExceptionFactory.createBindException(e.getMessage()+":"+query);
		}
		catch( java.lang.Throwable t )
		{
			cat.error("unknown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		}
	}
	/**
	 * Same as the insert variant, for the delete statement.
	 */
	@Override
	public void createDeletePreparedStatement(Connection conn, String query) throws OZBindException {
		if( conn == null ) {
			throw ExceptionFactory.createBindException("Connection is null");
		}
		try
		{
			m_pstmtDelete = conn.prepareStatement( query );
			m_pstmtDelete.setQueryTimeout( getQueryTimeout() );
			cat.debug("create PreparedStatement for insert row DAC query: " + query );
			m_preparedDeleteQuery = query;
		}
		catch(Exception e)
		{
			throw ExceptionFactory.createBindException(e.getMessage()+":"+query);
		}
		catch( java.lang.Throwable t )
		{
			cat.error("unknown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		}
	}
	/**
	 * Same as the insert variant, for the update statement.
	 */
	@Override
	public void createUpdatePreparedStatement(Connection conn, String query) throws OZBindException {
		if( conn == null ) {
			throw ExceptionFactory.createBindException("Connection is null");
		}

		try
		{
			m_pstmtUpdate = conn.prepareStatement( query );
			m_pstmtUpdate.setQueryTimeout( getQueryTimeout() );
			cat.debug("create PreparedStatement for update row DAC query: " + query );
			m_preparedUpdateQuery = query;
		}
		catch(Exception e)
		{
			throw ExceptionFactory.createBindException(e.getMessage()+":"+query);
		}
		catch( java.lang.Throwable t )
		{
			cat.error("unknown error", t);
			throw ExceptionFactory.createBindException("unknown error");
		}
	}

	/**
	 * Each statement is closed on its own, so one failure does not stop the others. A field is
	 * nulled only when its close succeeds.
	 */
	@Override
	public void releasePreparedStatement() {

		if( m_pstmtInsert != null )
		{
			try{
				m_pstmtInsert.close();
				m_pstmtInsert = null;
			} catch( SQLException sqlex) { }
		}
		if( m_pstmtDelete != null )
		{
			try{
				m_pstmtDelete.close();
				m_pstmtDelete = null;
			} catch( SQLException sqlex) { }
		}
		if( m_pstmtUpdate != null )
		{
			try{
				m_pstmtUpdate.close();
				m_pstmtUpdate = null;
			} catch( SQLException sqlex) { }
		}
	}

	/**
	 * These defaults are what the getters report before any execution has been traced.
	 */
	private String executeQueryState="false";
	private long queryExecuteTime=0;
	private boolean prepared;
	private String crudFlagName;

	/**
	 * The private setters are called only from setDBHistoryTrace; the public getters make up the
	 * view the log manager reads.
	 */
	private void setDBAlias2(String dbAlias){this.dbAlias = dbAlias;}
	public String getDBAlias(){return this.dbAlias;}

	private void setIPAddress(String ipAddress){this.ipAddress = ipAddress;}
	public String getIPAddress(){return this.ipAddress;}

	private void setHttpRequest(HttpServletRequest httpRequest){this.httpRequest= httpRequest;}
	public HttpServletRequest getHttpRequest(){return this.httpRequest;}

	private void setHttpServlet(HttpServlet httpServlet){this.httpServlet = httpServlet;}
	public HttpServlet getHttpServlet(){return this.httpServlet;}

	private void setDBExecuteQuery(String dbExecuteQuery){this.dbExecuteQuery = dbExecuteQuery;}
	public String getDBExecuteQuery(){return this.dbExecuteQuery;}
	public Vector getPreparedQueryValue(){return this.preparedQueryValue;}

	private void setExecuteQueryState(String executeQueryState){this.executeQueryState = executeQueryState;}
	public String getExecuteQueryState(){return this.executeQueryState;}

	private void setQueryExecuteTime(long queryExecuteTime){this.queryExecuteTime = queryExecuteTime;}
	public long getQueryExecuteTime(){return this.queryExecuteTime;}

	/**
	 * Unlike the fields above, these values are read live from the data module and the store
	 * instead of being copied at trace time.
	 */
	public String getODIName(){return this.getDataModule().getODIFilename();}
	public String getDataSetName(){return this.getName();}
	public String getDataStoreName(){return this.dbms.getName();}
	public String getUserID(){return this.getDataModule().getUserID();}
	public boolean isPrepared(){return this.prepared;}

	public String getCRUDFlagName(){return this.crudFlagName;}
	private void setCRUDFlagName(String crud){this.crudFlagName = crud;}

	public String getProcessorID(){return this.dbms.getDataModule().getProcessorID();}
	
	/**
	 * Maps each parameter-set field name to its current parameter value, or returns an empty map
	 * when the module has no parameter set. Calc fields are added after data fields, so for a name
	 * that appears in both, the calc field's value is kept.
	 */
	public HashMap getOZParam() {
		HashMap hmap = new HashMap();
		
		OZDataSet parameterSet = this.getDataModule().getParameterSet();
		if( parameterSet == null ) return hmap;
		
		oz.dm.meta.OZField[] dataFields = parameterSet.getDataFields();
		oz.dm.meta.OZField[] calcFields = parameterSet.getCalcFields();

		int count = (null==dataFields? 0: dataFields.length)
			+ (null==calcFields? 0: calcFields.length);
		for( int i=0; i < dataFields.length; i++ )
			hmap.put(dataFields[i].getFieldName(), this.getDataModule().getParameterValue(dataFields[i].getFieldName()));
		for( int i=0; i < calcFields.length; i++ )
			hmap.put(calcFields[i].getFieldName(), this.getDataModule().getParameterValue(calcFields[i].getFieldName()));
		return hmap; 
	}

	/**
	 * Builds a result set with zero rows whose columns match this set's data fields in order, with
	 * type names from ResultSetMetaSkeleton. It is returned in place of a failed query when errors
	 * are ignored, so readers still find the expected columns.
	 */
	public ResultSet getArrResultSet()
	{
		// empty result set with the data fields as columns
		OZField[] field = this.getDataFields();

		String[] columnNames = new String[field.length];
		String[] columnTypes = new String[field.length];
		for(int i = 0 ; i < field.length ; i++)
		{
			columnNames[i] = field[i].getFieldName();
			columnTypes[i] = ResultSetMetaSkeleton.typeName(field[i].getFieldType());
		}

		String[][] rows = new String[0][0];

		return new ArrResultSet(columnNames,columnTypes,rows);
	}

	/**
	 * Any non-zero own value wins, and 0 defers to the store. For example, own 0 with store 30
	 * gives 30, while own 10 gives 10.
	 */
	public int getQueryTimeout()
	{
		return queryTimeout != 0? queryTimeout: dbms.getQueryTimeout();
	}
	/**
	 * sets the query timeout
	 */
	public void setQueryTimeout( int seconds ) {
		queryTimeout = seconds;
	}
	/**
	 * An own true wins, and an own false defers to the store. A set therefore cannot turn off
	 * ignore-query-error when its store has it on.
	 */
	public boolean getIgnoreQueryError()
	{
		return ignoreQueryError != false? ignoreQueryError: dbms.getIgnoreQueryError();
	}

	/**
	 * Replaces the query and parses it again.
	 */
	public final void setExecuteQuery(String sqlQuery) throws OZBindException
	{
		// The query is replaced before parsing and stays replaced even if parsing fails. Only
		// super.init runs, so inQuery conversion, fetching the connection and resetting
		// queryStarted are not repeated. On failure, error 10101008 is logged and the same
		// exception is rethrown.
		this.query = sqlQuery;
		try
		{
			super.init(); // init for query parsing again.
		}
		catch(OZBindException e)
		{
			String errmsg = "[Script : " + query + "] Error in compiling this script.";
			cat.error(Helper.msg(10101008,
				getDataModule().getODIFilename(), getName(), errmsg), e);
			throw e;
		}
	}



}
