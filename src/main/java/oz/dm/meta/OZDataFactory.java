/*
 * Wraps one server-side data module, built in the constructor from a definition byte array, and
 * runs design-time operations on it: data set previews, DBMS table and procedure metadata,
 * connection checks, SAP function lookups and a jar scan for delegate classes. Apart from the jar
 * scan, the public methods act on the single dataModule field, and many of them first overwrite
 * its parameters and connection manager, so one call's settings carry into the next. The metadata
 * methods open a DBMS store, create the vendor handler named in configuration (falling back to a
 * general handler), serialize the result into a byte array and free the store in a finally block.
 * The multi data set methods run a host procedure or query, walk its successive result sets and
 * key field lists or bound modules by names derived from the group, firing numbered script events
 * around each stage.
 */
package oz.dm.meta;

import com.ralreto.db.CrossReference;
import com.ralreto.db.DBMetaInfo;
import com.ralreto.db.IResolveProcedure;
import com.ralreto.db.IVendorHandler;
import com.ralreto.db.IVendorHandlerEx;
import com.ralreto.db.OZProcedureInfo;
import com.ralreto.db.OZTableInfo;
import com.ralreto.jdbc.OZResultSet;
import com.ralreto.log4oz.OZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.Address;
import oz.dm.OZBindException;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataModuleFactory;
import oz.dm.meta.policy.DataModuleCoordinator;
import oz.dm.meta.xmldtd.NodeEntry;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.PoolManager;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.framework.sap.ISAPDataFactory;
import oz.framework.sap.SAPDataFactory;
import oz.script.js.Event;
import oz.script.js.OZJSResultSet;
import oz.script.js.OZJavaScriptException;
import oz.server.ResourceManager;
import oz.udd.IRDBDelegate;
import oz.udd.ISAPDelegate;
import oz.uds.ResultSetMetaSkeleton;
import oz.util.OZAttributeList;
import oz.util.OZMap;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/** The first API wrapper layer class for communicating server-side OZD objects. Through an instance of this class, a server-side data module can be instantiated from a data module definition in form of a byte array and the components (data sets) in the data module definition can be manipulated almost independently.
<p>
@see oz.dm.intermediate.IDataModuleFactory
@see oz.dm.meta.DataModuleLoader
@see oz.dm.meta.DataModuleLoaderFactory
**/
public class OZDataFactory {
	/**
	 * Category name is the framework log version followed by ".dm.DataModule"; used for script,
	 * binding and multi data set errors.
	 */
	private final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.DataModule");
	/**
	 * Set once in the constructor and never replaced, so parameters, fetch unit and connection
	 * manager set by one call stay in effect for later calls on the same factory.
	 */
	private OZDataModule dataModule;

	/**
	 * Builds the data module, seeds its parameters from session values of the parameter set's
	 * fields, and attaches client IP, user ID, servlet and request.
	 */
	public OZDataFactory(Object o, byte[] b, String clientIP, HttpServlet servlet, HttpServletRequest req, String userID) throws Exception{
		// The loader is chosen from o; the byte array b is the whole data module definition.
		DataModuleLoader loader = DataModuleLoaderFactory.getLoader(o);
		try {
			dataModule = loader.getDataModule(new ByteArrayInputStream(b), false);
			// Uses the shared pool manager instance; the metadata and preview methods set the same
			// manager again before each use.
			dataModule.setDBConnMgr(PoolManager.getInstance(null, null));
			// getDamoMetaInfo refuses to run unless this flag is true, so it must stay set here.
			dataModule.setIsQDExecute(true);

			// The parameter set must be initialised before its data fields are read on the next
			// line.
			dataModule.getParameterSet().init();
			OZField[] fields = dataModule.getParameterSet().getDataFields();
			OZAttributeList p = new OZAttributeList();
			// A null field array leaves the parameter list empty instead of failing.
			for (int i = 0; fields != null && i < fields.length; i++) {
				p.put(fields[i].getFieldName(), fields[i].getStringFromSession());
			}
			dataModule.setParameters(p);
			dataModule.setClientIP(clientIP);
			// After this, the request and servlet are written straight into the implementation's
			// fields, which needs the loader to return an OZDataModuleImpl; any other type fails
			// with a ClassCastException.
			dataModule.setUserID(userID);
			((OZDataModuleImpl)dataModule).http_request = req;
			((OZDataModuleImpl)dataModule).http_servlet = servlet;
		}
		catch (OZBindException e) {
			// The bind error's messages are carried over into a plain Exception, so callers see
			// this constructor throw only Exception.
			throw new Exception(e.getMessages());
		}
	}

	/** Returns previewing data of a data set in the data module definition.
	@param dataSetName name of data set to preview
	@param noOfRows number of rows to be fetched
	@param params parameter list
	@param args fetched data will be returned in this object
	@param lastComponent is this data set last one to be executed in the qdbind operation
	@param logs data module log will be returned in this object. [0] is log
	**/
	public IDataModule getPreviewData(String dataSetName, int noOfRows, OZAttributeList params, Object[] args, boolean lastComponent, String[] logs) throws OZBindException {
		// Runs a quick-design query for one data set through the pooled connections and returns it
		// as a filled, addressed module, with any script log text in logs[0].
		IDataModule dataSet = null;
		// The same fetch unit is set by getMultiDataSetMetaPreview, getDamoMetaInfo and
		// getTransactioSet before their queries.
		dataModule.setFetchUnit(383);
		// Script output is captured only when a script module exists; without one logs[0] receives
		// an empty string.
		StringWriter logWriter = new StringWriter();
		if (dataModule.getScriptModule() != null)
			dataModule.getScriptModule().setLogWriter(new PrintWriter(logWriter));
		// args and lastComponent pass straight through; getMultiDataSetPreview sets lastComponent
		// true only for the last set of a group.
		dataSet = dataModule.getQDDataModule(PoolManager.getInstance(null, null), dataSetName, noOfRows, params, args, lastComponent);
		// Every module handed out by this class is addressed as OZBINDEDDATAMODULE before FillUp,
		// as in getXmlPreview, getDataModule(OZAttributeList) and createBindingModule.
		dataSet.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);
		dataSet.FillUp();
		// logs needs at least one element; an empty array fails here, after the module has already
		// been filled.
		logs[0] = logWriter.toString();
		return dataSet;
	}

	/** Returns an instance of data module created from the data module definition.
	**/
	public OZDataModule getDataModule() {
		return this.dataModule;
	}

	/** Checks whether a database connection is ok.
	@param storeName
	@param p parameter list
	**/
	public boolean checkConnection(String storeName, OZAttributeList p) throws Exception {
		// Parameters are set first so the store can resolve parameterised connection settings when
		// it is created and initialised.
		this.dataModule.setParameters(p);

		this.dataModule.setDBConnMgr(PoolManager.getInstance(null, null));

		// The store is looked up by name in the data module definition.
		OZDataStore dataStore = this.dataModule.getDataStore(storeName);
		boolean succeeded = false;
		try {
			// A failing init propagates its exception after the finally block frees the store, so
			// in practice failure is reported by throwing and the method returns only true.
			dataStore.init();
			succeeded = true;
		}
		finally {
			try {
				// Errors while freeing are swallowed so they cannot hide the outcome of init.
				dataStore.free();
			}
			catch (Exception e) {}
		}
		return succeeded;
	}

	/** Returns meta information of a DBMS.
	@param storeName custom data store name
	@param p parameter list
	@param needIndex flag passed to the vendor handler
	@param filters filter values passed to the vendor handler
	@return meta information as a byte[]
	**/
	public byte[] getPartialTableInfo(String storeName, OZAttributeList p, boolean needIndex, String[] filters) throws Exception {
		// Writes, in order: cross-reference flag, numeric, string, system and time/date function
		// lists, vendor name, current schema, schema count, then for each schema its name, table
		// count and each table's own serialized form; getAllTableInfo writes the same layout.
		this.dataModule.setParameters(p);
		this.dataModule.setDBConnMgr(PoolManager.getInstance(null, null));
		OZDataStore dataStore = this.dataModule.getDataStore(storeName);
		// Only OZDBMS stores carry a JDBC connection and vendor name, so any other store type is
		// rejected before opening.
		if (false == dataStore instanceof OZDBMS) {
			throw new Exception("Illegal store type");
		}

		OZDBMS dbms = (OZDBMS)dataStore;

		OZDataOutputStream dos = new OZDataOutputStream(new ByteArrayOutputStream());
		try {
			// init opens the store's connection, which the vendor handler uses through oz_conn
			// below.
			dbms.init();

			// fall back to the general handler when the vendor handler cannot be created
	        String resolveProcedureHandler = ResourceManager.getInstance().getOZDBConfigManager().getVendor(dbms.getVendorName()).getHandlerClass();
	        IVendorHandlerEx ovh = null;
	        try {
	        	// A missing class or one that does not implement IVendorHandlerEx both throw here
	        	// (ClassNotFoundException or ClassCastException) and lead to the general handler.
	        	ovh = (IVendorHandlerEx)Class.forName(resolveProcedureHandler).newInstance();
	        }
	        catch(Exception e) {
	        	ovh = (IVendorHandlerEx)Class.forName("com.ralreto.db.OZGeneralHandler").newInstance();
	        }

			DBMetaInfo metaInfo =
			ovh.getPartialTables(dbms.oz_conn.getConnection(), dbms.getUsername(), needIndex,filters);

			dos.writeBoolean(metaInfo.getCrossReference());
			dos.writeString(metaInfo.getNumericFunctions());
			dos.writeString(metaInfo.getStringFunctions());
			dos.writeString(metaInfo.getSystemFunctions());
			dos.writeString(metaInfo.getTimeDateFunctions());
			dos.writeString(dbms.getVendorName());
			dos.writeString(metaInfo.getCurrentSchema());

			// Schema name maps to a Vector of OZTableInfo; HashMap order is unspecified, so
			// schemas may arrive in any order and readers must rely on the written names.
			HashMap schemas = metaInfo.getSchemas();
			int schemaNumber = 0;
			if (schemas != null) {
				schemaNumber = schemas.size();
			}
			// A null schema map is written as count 0 and nothing follows, so the stream always
			// ends cleanly.
			dos.writeInt(schemaNumber);

			if (schemaNumber > 0) {
				String schemaName = null;
				Vector vts = null;
				OZTableInfo tableInfo = null;
				Iterator keys = schemas.keySet().iterator();
				while (keys.hasNext()) {
					schemaName = (String)keys.next();
					vts = (Vector)schemas.get(schemaName);
					int tableNumber = vts.size();
					dos.writeString(schemaName);
					dos.writeInt(tableNumber);
					for(int loop = 0; loop < vts.size(); loop++) {
						tableInfo = (OZTableInfo)vts.elementAt(loop);
						tableInfo.write(dos);
					}
				}
			}

		}
		catch (Exception e) {
			// Rethrown as is; the catch only lets the finally block free the store.
			throw e;
		}
		finally {
			if (null != dbms) {
				dbms.free();
			}
		}

		// The stream wraps the ByteArrayOutputStream created above, so its bytes are the whole
		// serialized result.
		return ((ByteArrayOutputStream)dos.getOriginalOutputStream()).toByteArray();
	}

	/** Returns procedure information available for a DBMS.<br>
	@param storeName custom data store name
	@param p parameter list
	@param procedureName procedure name pattern
	@return byte[] of procedure.
	**/
	public byte[] getProcedureInfo(String storeName, OZAttributeList p, String procedureName) throws Exception {
		// Writes a procedure count followed by each OZProcedureInfo's serialized form; a null list
		// from the handler becomes a count of 0.
		this.dataModule.setParameters(p);
		this.dataModule.setDBConnMgr(PoolManager.getInstance(null, null));
		OZDataStore dataStore = this.dataModule.getDataStore(storeName);
		if (false == dataStore instanceof OZDBMS) {
			throw new Exception("Illegal store type");
		}

		OZDBMS dbms = (OZDBMS)dataStore;

		OZDataOutputStream dos = new OZDataOutputStream(new ByteArrayOutputStream());
		try {
			dbms.init();

			// fall back to the general handler when the vendor handler cannot be created
	        String resolveProcedureHandler = ResourceManager.getInstance().getOZDBConfigManager().getVendor(dbms.getVendorName()).getHandlerClass();
	        IResolveProcedure rProcedure = null;
	        try {
	        	// Same fallback rule as the table methods: failure to create or cast the
	        	// configured handler selects the general handler.
	        	rProcedure = (IResolveProcedure)Class.forName(resolveProcedureHandler).newInstance();
	        }
	        catch(Exception e) {
	        	rProcedure = (IResolveProcedure)Class.forName("com.ralreto.db.OZGeneralHandler").newInstance();
	        }

			DBMetaInfo metaInfo =
			rProcedure.getProcedures(dbms.oz_conn.getConnection(), dbms.getVendorName(), null, procedureName, null);

			ArrayList al = metaInfo.getProcedureInfos();
			if (al==null) {
				dos.writeInt(0);
			}
			else {
				dos.writeInt(al.size());
				OZProcedureInfo pi = null;
				for (int i=0; i<al.size(); i++) {
					pi = (OZProcedureInfo)al.get(i);
					pi.write(dos);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (null != dbms) {
				dbms.free();
			}
		}

		return ((ByteArrayOutputStream)dos.getOriginalOutputStream()).toByteArray();
	}

	/** Returns meta information of a DBMS. The information represents table and its column's information, not really the table data.
	@param storeName custom data store name
	@param p parameter list
	@return meta information as a byte[]
	**/
	public byte[] getAllTableInfo(String storeName, OZAttributeList p) throws Exception {
		// Same stream layout as getPartialTableInfo, but the handler lists all tables reachable
		// for the store's user, with no index flag or filters.
		this.dataModule.setParameters(p);
		this.dataModule.setDBConnMgr(PoolManager.getInstance(null, null));
		OZDataStore dataStore = this.dataModule.getDataStore(storeName);
		if (false == dataStore instanceof OZDBMS) {
			throw new Exception("Illegal store type");
		}

		OZDBMS dbms = (OZDBMS)dataStore;

		OZDataOutputStream dos = new OZDataOutputStream(new ByteArrayOutputStream());
		try {
			dbms.init();

			// fall back to the general handler when the vendor handler cannot be created
	        String resolveProcedureHandler = ResourceManager.getInstance().getOZDBConfigManager().getVendor(dbms.getVendorName()).getHandlerClass();
	        IVendorHandler ovh = null;
	        try {
	        	// Here the handler only needs IVendorHandler, a narrower cast than
	        	// getPartialTableInfo uses.
	        	ovh = (IVendorHandler)Class.forName(resolveProcedureHandler).newInstance();
	        }
	        catch(Exception e) {
	        	ovh = (IVendorHandler)Class.forName("com.ralreto.db.OZGeneralHandler").newInstance();
	        }

			DBMetaInfo metaInfo =
			ovh.getAllTables(dbms.oz_conn.getConnection(), dbms.getUsername());

			dos.writeBoolean(metaInfo.getCrossReference());
			dos.writeString(metaInfo.getNumericFunctions());
			dos.writeString(metaInfo.getStringFunctions());
			dos.writeString(metaInfo.getSystemFunctions());
			dos.writeString(metaInfo.getTimeDateFunctions());
			dos.writeString(dbms.getVendorName());
			dos.writeString(metaInfo.getCurrentSchema());

			HashMap schemas = metaInfo.getSchemas();
			int schemaNumber = 0;
			if (schemas != null) {
				schemaNumber = schemas.size();
			}
			dos.writeInt(schemaNumber);

			if (schemaNumber > 0) {
				String schemaName = null;
				Vector vts = null;
				OZTableInfo tableInfo = null;
				Iterator keys = schemas.keySet().iterator();
				while (keys.hasNext()) {
					schemaName = (String)keys.next();
					vts = (Vector)schemas.get(schemaName);
					int tableNumber = vts.size();
					dos.writeString(schemaName);
					dos.writeInt(tableNumber);
					for(int loop = 0; loop < vts.size(); loop++) {
						tableInfo = (OZTableInfo)vts.elementAt(loop);
						tableInfo.write(dos);
					}
				}
			}

		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (null != dbms) {
				dbms.free();
			}
		}

		return ((ByteArrayOutputStream)dos.getOriginalOutputStream()).toByteArray();
	}


	/** Gets table information. This method can be used for learning table information of a DBMS.
	@param storeName custom data store name
	@param p parameter list
	@param isCrossReference include cross reference
	@param tableName schema name pattern
	@param tableInfo return object
	**/
	public void getTableInfo(String storeName, OZAttributeList p, boolean [] isCrossReference, String tableName, OZTableInfo tableInfo) throws Exception {
		// Fills tableInfo in place with column names and JDBC types and, if asked, cross
		// references; tableInfo must already hold the table name and type, and tableName is used
		// as the schema pattern.
		this.dataModule.setParameters(p);
		this.dataModule.setDBConnMgr(PoolManager.getInstance(null, null));
		OZDataStore dataStore = this.dataModule.getDataStore(storeName);
		if (false == dataStore instanceof OZDBMS) {
			throw new Exception("Illegal store type");
		}

		OZDBMS dbms = (OZDBMS)dataStore;

		try {
			dbms.init();

			Connection con = dbms.getDBConnection();
			ResultSet rs = null;
			DatabaseMetaData dmd = null;
			// The table name comes from tableInfo, not from the tableName argument.
			String tableNamePattern = tableInfo.getName();

			boolean processMS = false;
			// For vendor names beginning with MSSQL and a table type of 64, columns come from a
			// one-row query instead of DatabaseMetaData.
			if (dbms.getVendorName().toUpperCase().startsWith("MSSQL")) {
				processMS = (tableInfo.getTableType() == 64? true: false);
				if (processMS) {
					addColumnsFromQuery(con, tableInfo, dbms.getEncodeSet(), dbms.getDecodeSet());
				}
			}
			if (!processMS) {
				// Without a connection the method returns before setValid, leaving tableInfo
				// invalid; the finally block still frees the store.
				if (con == null) {
					return;
				}
				dmd = con.getMetaData();
				try {
					// Some drivers reject the schema pattern, so on SQLException the lookup is
					// retried with a null schema that matches any schema.
					rs = dmd.getColumns(null, tableName, tableNamePattern, null);
				}
				catch (java.sql.SQLException e) {
					rs = dmd.getColumns(null, null, tableNamePattern, null);
				}

				while (rs.next()) {
					String colname = rs.getString("COLUMN_NAME");
					// Column names are re-encoded using the store's encode and decode sets before
					// being stored.
					colname = StringUtil2.convertEncoding(colname, dbms.getEncodeSet(), dbms.getDecodeSet());
					tableInfo.addColName(colname);
					// Types are the java.sql.Types codes from the DATA_TYPE column.
					tableInfo.addColType(rs.getShort("DATA_TYPE"));
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			}
			if (isCrossReference[0]) {
				try {
					// Foreign keys referring to the table are read as (primary key column, foreign
					// table, foreign key column) triples.
					rs = dmd.getCrossReference(null, tableName, tableNamePattern, null, null, null);
					while (rs.next()) {
						tableInfo.addCrossReference(new CrossReference(rs.getString("PKCOLUMN_NAME"), rs.getString("FKTABLE_NAME"), rs.getString("FKCOLUMN_NAME")));
					}
				}
				catch (java.sql.SQLException e) {
					// A failing cross-reference lookup is printed and ignored, so the column
					// information is still returned as valid.
					e.printStackTrace();
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			}
			// Reached only when every step above completed, so a true valid flag means columns
			// were read.
			tableInfo.setValid(true);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (null != dbms) {
				dbms.free();
			}
		}

		return;
	}

	// reads the column information of an MS SQL table by querying a single row
	private void addColumnsFromQuery(Connection con, OZTableInfo tableInfo, String encodeSet, String decodeSet) {
		// Reads one row so the result set metadata can be queried; the table name is
		// bracket-quoted so dots and brackets in names survive.
		String sql = "Select Top 1 * from " + quoteMSSQLName(tableInfo.getName());
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
            try {
				stmt = con.createStatement();
				rs = stmt.executeQuery(sql);
				rsmd = rs.getMetaData();
				String colName = null;
			    // JDBC columns are 1-based, hence j+1; labels are used so aliases appear as column
			    // names.
			    for (int j = 0; j < rsmd.getColumnCount(); j++) {
					colName = rsmd.getColumnLabel(j+1);
					colName = StringUtil2.convertEncoding(colName, encodeSet, decodeSet);
					tableInfo.addColName(colName);
					tableInfo.addColType(rsmd.getColumnType(j+1));
      			}
			}
			catch (java.sql.SQLException e) {
				//skip exception
			}
			finally {
				try {
					if (rs != null) {rs.close();}
				} catch (Exception e) {}
				try {
					if (stmt != null) {stmt.close();}
				} catch (Exception e) {}
			}
	}

	// quotes each part of a (possibly qualified) MS SQL object name with brackets
	private static String quoteMSSQLName(String name) {
		// Limit -1 keeps trailing empty parts, so "a." splits into "a" and "".
		String[] parts = name.split("\\.", -1);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append('.');
			String part = parts[i];
			// An empty part still gets its dot but no brackets: "db..t" becomes "[db]..[t]".
			if (part.length() == 0) continue;
			// A part already bracketed is unwrapped and its doubled "]]" undone before requoting,
			// so "[x]]y]" stays "[x]]y]" instead of being quoted twice.
			if (part.length() >= 2 && part.startsWith("[") && part.endsWith("]")) {
				part = part.substring(1, part.length() - 1).replace("]]", "]");
			}
			// Closing brackets inside a part are doubled: "a]b" becomes "[a]]b]".
			sb.append('[').append(part.replace("]", "]]")).append(']');
		}
		return sb.toString();
	}

	/**
	 * Runs the script handler for an event code on a component and returns true only when the
	 * script module reports it handled the event; with no script module it returns false.
	 */
	private boolean fireScriptEvent(int event, OZComponent component) throws OZBindException {
		boolean evented = false;
		try {
			if (this.dataModule.getScriptModule() != null) {
				evented = this.dataModule.getScriptModule().executeScriptEvent(event, component.getName(), component);
			}
		}
		catch (OZJavaScriptException je) {
			// Script errors are logged and swallowed here, so the caller continues and sees false.
			logger.error("<" + component.getName() + "> Java Script " + Event.getEventDescription(event) + " error :" + je.getMessage());
		}
		catch (OZCPException oz) {
			// rethrow bind exception
			throw ExceptionFactory.createBindException(25001000, component.getName(), oz.getMessage());
		}

		return evented;
	}


	/** Instantiates a data set from the data module definition and returns field information of the data set
	@param dataSetName name of data set
	@return field information
	**/
	public OZField[] getFieldInfo(String dataSetName) throws Exception {
		// Opens the set's store and runs its query to read the result set metadata, then closes
		// everything and returns one OZBasicDataField per column in column order.
		OZDataSet dataSet = this.dataModule.getDataSet(dataSetName);
		this.dataModule.setDBConnMgr(PoolManager.getInstance(null, null));
		// Only OZRSDataSet sets pass this check; the others fail before any store is opened.
		if (false == dataSet instanceof OZRSDataSet) {
			throw new Exception("Data set must be a set uses result set");
		}

		OZDataStore dataStore = dataSet.getDataStore();
		java.sql.ResultSet rs = null;
		Vector fields = null;
		try {
			// Events fire in this order: module start, store start, store after init, set start;
			// the matching end events follow the field loop.
			fireScriptEvent(1002, this.dataModule);
			fireScriptEvent(2001, dataStore);
			dataStore.init();
			fireScriptEvent(2006, dataStore);
			fireScriptEvent(3001, dataSet);
			dataSet.init();
			if (dataSet instanceof OZRSDataSet) {
				rs = ((OZRSDataSet)dataSet).getResultSet();
			}
			else if (dataSet instanceof OZRSDataSet2) {
				rs = ((OZRSDataSet2)dataSet).getResultSet(null);
			}
			// Only the metadata is read; no rows are fetched.
			java.sql.ResultSetMetaData md = rs.getMetaData();
			int count = md.getColumnCount();
			fields = new Vector(count);
			OZField field = null;
			for (int i = 1; i <= count; i++) {
				String colName = null;
				try {
					field = new OZBasicDataField();
					field.setName(md.getColumnLabel(i));
					field.setType(md.getColumnType(i));
					fields.add(field);
				}
				catch (AbstractMethodError ame) {
				}
				finally {
					if (colName == null) colName = md.getColumnName(i);
				}
				// A column whose name comes back null or empty aborts the whole call with an
				// SQLException.
				if (StringUtil2.isNullOrEmpty(colName))
					throw new SQLException("Column name is empty.");
			}
			fireScriptEvent(3002, dataSet);
			fireScriptEvent(3002, dataStore);
			fireScriptEvent(1003, this.dataModule);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Cleanup order is result set, data set, store, then the script module; a failure in
			// an earlier step skips the later ones.
			if (null != rs)
				rs.close();

			dataSet.close();

			dataStore.free();

			if(dataModule.getScriptModule() != null)
				dataModule.getScriptModule().release();
		}

		// Reached only after a successful try, so fields is non-null here.
		OZField[] fields2 = new OZField[fields.size()];

		fields.copyInto(fields2) ;
		return fields2;
	}

	/** Returns a list of SAP (SAP JCo) functions. Functions(i.e., RFMs in SAP term) are bounded to a SAP data store.
	Therefore destination name of a SAP data store should be specified in order to get functions belongs to it.<br><br>
	@param destName destination name or data store name
	@param functionName function name pattern to match against
	@return list of function names
	@see #getFunctionParameters(String,String,OZAttributeList[],Hashtable[])
	    **/
	public List getFunctions(String destName, String functionName) throws Exception {
		// The SAP implementation is loaded by name on each call, so this class builds without it
		// and a missing class surfaces only when the method is used.
		ISAPDataFactory factory = (ISAPDataFactory)Class.forName("oz.sap.jco.OZSAPDataFactory").newInstance();
		return factory.getFunctions(dataModule, destName, functionName);
	}

	/** Gets the parameters of a SAP function.
	@param destName destination name or data store name
	@param functionName name of SAP function
	@param parameterLists filled with parameter meta-data
	@param parameterMetaData filled with table meta-data of the parameters
	**/
	public void getFunctionParameters(String destName, String functionName, OZAttributeList[] parameterLists, Hashtable[] parameterMetaData) throws Exception {
		// parameterLists and parameterMetaData are output arrays that the SAP factory fills in
		// place.
		ISAPDataFactory factory = (ISAPDataFactory)Class.forName("oz.sap.jco.OZSAPDataFactory").newInstance();
		factory.getFunctionParameters(dataModule, destName, functionName, parameterLists, parameterMetaData);
		return;
	}


	/**
	 * Same as getFunctionParameters but casts to the SAPDataFactory class instead of the
	 * ISAPDataFactory interface and calls its Ex variant.
	 */
	public void getFunctionParametersEx(String destName, String functionName, OZAttributeList[]parameterLists, Hashtable[] parameterMetaData) throws Exception {
		SAPDataFactory factory = (SAPDataFactory)Class.forName("oz.sap.jco.OZSAPDataFactory").newInstance();
		factory.getFunctionParametersEx(dataModule, destName, functionName, parameterLists, parameterMetaData);
		return;
	}


	/** Returns parameter list of a TABLES type parameter of a function.
	@param destName destination or data store name
	@param functionName function name
	@param parameterName name of TABLES parameter
	@return list of parameters
	**/
	public OZAttributeList getTableParameters(String destName, String functionName, String parameterName) throws Exception {
		// Same reflective load as the other SAP methods; the lookup is bound to the given
		// destination or store.
		ISAPDataFactory factory = (ISAPDataFactory)Class.forName("oz.sap.jco.OZSAPDataFactory").newInstance();
		return factory.getTableParameters(dataModule, destName, functionName, parameterName);
	}

	/** Returns node entries in a DTD/XSD data store for designer use.
	*/
	public NodeEntry getNodeEntries(String storeName, OZAttributeList p) throws Exception {
		// Unlike the DBMS methods, no connection manager is set here.
		this.dataModule.setParameters(p);
		// just get an instance of a data store. don't need to init() it.
		OZDataStore dataStore = this.dataModule.getDataStore(storeName);
		if (false == dataStore instanceof OZDTDStore) {
			throw new Exception("Illegal data store. It's not a DTD/XSD store");
		}
		OZDTDStore dtdStore = (OZDTDStore)dataStore;

		// The design-time environment must be initialised before node entries are read.
		dtdStore.initDesignTimeEnvironment();
		return dtdStore.getNodeEntries();
	}

	/** Returns an instance of a BC(Business component) data module.
	*/
	public IDataModule getXmlPreview(OZAttributeList p) throws OZBindException
	{
		IDataModule dataSet = null;
		// No connection manager is passed, unlike getDataModule(OZAttributeList) which passes the
		// pool manager; parameters are handed over as a Hashtable.
		dataSet = this.dataModule.getBCDataModule(null, p.toHashtable());
		dataSet.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);
		dataSet.FillUp();
		return dataSet;
	}

	/** Returns an instance of BC(Business component) data module, using pooled database connections.
	@param p parameter list
	@return a bc data module.
	**/
	public IDataModule getDataModule(OZAttributeList p) throws OZBindException
	{

		IDataModule dataSet = null;
		// Same build as getXmlPreview except that the pooled connection manager is supplied.
		dataSet = this.dataModule.getBCDataModule(PoolManager.getInstance(null, null), p.toHashtable());
		dataSet.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);
		dataSet.FillUp();
		return dataSet;
	}

	/**
	 * Opens the jar at xmlPath and returns the names of its classes that implement ISAPDelegate
	 * (delegateType 1) or IRDBDelegate (delegateType 2); any other type throws.
	 */
	public String[] analyzeLibrary(int delegateType, String xmlPath) throws Exception {
		Class delegateClass = null;
		switch(delegateType)
		{
		case 1	:
			delegateClass = ISAPDelegate.class;
			break;
		case 2	:
			delegateClass = IRDBDelegate.class;
			break;
		default :
			throw new Exception("Requested service is not supported in this version");
		}
		String b = ".class";
		// The jar is read twice: as a stream to list entries and through a class loader over the
		// same file to load each class.
		FileInputStream stream = new FileInputStream(xmlPath);
		URL [] urls = new URL[1];
		File f = new File(xmlPath);			//full path here
		urls[0] = f.toURL();
		URLClassLoader cloader = new URLClassLoader(urls);
		JarInputStream jstream = new JarInputStream(stream);
		JarEntry entry = null;
		String name = null, className = null;
		Vector result = new Vector();
		try{
			while (null != (entry = jstream.getNextJarEntry())) {
				// Directory entries are skipped; only names ending in ".class" are checked.
				if (entry.isDirectory()) continue;

				name = entry.getName();
				if (name.endsWith(b)) {
					// obtain class name
					className = name.substring(0, name.length() - b.length()).replace('/', '.');
					// A class that fails to load throws out of the method, so one bad entry aborts
					// the whole scan.
					Class clazz = cloader.loadClass(className);

					if (delegateClass.isAssignableFrom(clazz)) {
						result.add(className);
					}
				}
			}
		}
		finally{
			// Closes only the jar stream; the class loader is left as is.
			jstream.close();
		}
		String [] resultStrings = new String[result.size()];
		result.copyInto(resultStrings);
		return resultStrings;
	}

	/**
	 * Runs the group's host data set and returns its field lists keyed as groupName_1, groupName_2
	 * and so on, one per result set, cursor parameter or output-parameter block, in that order.
	 */
	public OZMap getMultiDataSetMeta(String multiDataSetGroupName, OZAttributeList p) throws Exception {
		OZMap result = new OZMap();
		OZMultiDataSetGroup multiDataSetGroup = dataModule.getMultiDataSetGroup(multiDataSetGroupName);
		// An unknown group name is logged and thrown before any event fires or parameters change.
		if (null == multiDataSetGroup) {
			String message = "Cannot find multi data set group of " + multiDataSetGroupName;
			logger.error(message);
			throw new Exception(message);
		}

		fireScriptEvent(1002, dataModule);
		dataModule.setParameters(p);
		// A procedure host reads result sets, cursor OUT parameters and scalar OUT parameters; any
		// other host is cast to OZRDBMultiDataSet and reads only statement result sets.
		if ((multiDataSetGroup.getHostDataSet()) instanceof OZProcedureDataSet) {
			OZProcedureDataSet host = (OZProcedureDataSet)multiDataSetGroup.getHostDataSet();
			ResultSet rs = null;
			int index = 1;

			try {
				fireScriptEvent(2001, host.getDataStore());
				host.getDataStore().init();
				fireScriptEvent(2006, host.getDataStore());
				fireScriptEvent(3001, host);

				host.init();

				// A script handling event 3003 may supply the result set; if its result cannot be
				// read, the error is rethrown unless the module ignores script errors, otherwise
				// the host's own result set is used.
				if (fireScriptEvent(3003, host)) {
					try {
						OZJSResultSet jsRs = (OZJSResultSet)dataModule.getScriptModule().getEventResult();
						rs = new OZResultSet(jsRs.getResultSet());
					}
					catch (Throwable e) {
						logger.error("<" + host.getName() + "> Java Script Data Set JSResultSet error :" + e.getMessage());
						if (!dataModule.isIgnoreJavaScriptError()) {
							throw ExceptionFactory.createBindException(25001000, host.getName(), e.getMessage());
						}
					}
				}
				if (rs == null)
					rs = host.getResultSet();

				// first host result set!
				if (host.isReturnValue()) {
					// Each pass consumes one result set: the first may already be in rs, later
					// ones come from the statement after getMoreResults; a null result ends the
					// loop early.
					do {
						try {
							if (null == rs) {
								rs = host.stmt.getResultSet();
							}
							if (rs == null) break;
							host.makeDataFieldsFromResultSet(rs);
							result.put(multiDataSetGroup.getName() + "_" + index++, host.getDataFields());
						}
						finally {
							if (rs != null)
								rs.close();
							rs = null;
						}
					} while(host.stmt.getMoreResults());
				}


				int size = host.getParamters().size();
				boolean fetched = false;

				// Without a return value, a procedure-built result set counts as the single output
				// and marks fetched so the scalar OUT block below is skipped.
				if (host.isReturnValue() == false && (rs instanceof OZProcedureResultSet)) {
					try {
						host.makeDataFieldsFromResultSet(rs);
						result.put(multiDataSetGroup.getName() + "_" + index++, host.getDataFields());
					}
					finally {
						if (rs != null)
							rs.close();
						rs = null;
					}
					fetched = true;
				}

				// Only selected, registered parameters whose type name contains CURSOR add an
				// entry; the target parameter reuses the current rs instead of reading its
				// registered index.
				for(int i = 0; i < size; i++) {
					OZProcedureParameter param = (OZProcedureParameter)host.getParamters().get(i);
					if ((param.isSelected() && (param.getRegisterIndex() != -1))) {
						if (param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0) {
							try {
								if (host.getTargetParameter().equalsIgnoreCase(param.getName()) == false) {
									rs = (ResultSet)((CallableStatement)host.stmt).getObject(param.getRegisterIndex());
								}
								host.makeDataFieldsFromResultSet(rs);
								result.put(multiDataSetGroup.getName() + "_" + index++, host.getDataFields());
							}
							finally {
								if (rs != null)
									rs.close();
								rs = null;
							}
						}
					}
				}
				// When no procedure result set was consumed, selected registered non-cursor OUT
				// parameters are gathered into one synthetic result set, which adds a single entry
				// if any exist.
				if (fetched == false) {
					HashMap parameterList = new HashMap();
					Vector names = new Vector();
					Vector types = new Vector();
					OZProcedureParameter param = null;
					for(int i = 0; i < size; i++) {
						param = (OZProcedureParameter)host.getParamters().get(i);
						if ((param.getRegisterIndex() != -1) && param.getDataTypeName().toUpperCase().indexOf("CURSOR") == -1 && param.isSelected()) {
							putProcedureParameter(host.stmt, parameterList, param.getName(), param.getDataType(), param.getRegisterIndex());
							names.add(param.getName());
							types.add(ResultSetMetaSkeleton.typeName(param.getDataType()));
						}
					}
					if (parameterList.size() > 0 && names.size() > 0 && types.size() > 0) {
						rs = new OZProcedureResultSet(parameterList, names, types);
						try {
							host.makeDataFieldsFromResultSet(rs);
							result.put(multiDataSetGroup.getName() + "_" + index++, host.getDataFields());
						}
						finally {
							if (rs != null)
								rs.close();
							rs = null;
						}
					}
				}
			}
			catch (SQLException se) {
				logger.error("Error getting multiple result sets", se);
				throw se;
			}
			finally {
				// close result set
				try {
					// Cleanup closes any open rs, fires the end events, frees the host store and
					// fires module end; SQLExceptions here are ignored so they cannot replace an
					// earlier error.
					if (null != rs) {
						rs.close();
						rs = null;
					}

					fireScriptEvent(3007, host);

					fireScriptEvent(3002, host);

					fireScriptEvent(2002, host.getDataStore());

					multiDataSetGroup.getHostDataSet().getDataStore().free();

					fireScriptEvent(1003, dataModule);
				}
				catch (SQLException ignore) {
					// ignore the error
				}
			}
		}
		else {
			OZRDBMultiDataSet host = (OZRDBMultiDataSet)multiDataSetGroup.getHostDataSet();
			ResultSet rs = null;
			int index = 1;

			try {
				fireScriptEvent(2001, host.getDataStore());
				host.getDataStore().init();
				fireScriptEvent(2006, host.getDataStore());
				fireScriptEvent(3001, host);

				host.init();

				if (fireScriptEvent(3003, host)) {
					try {
						OZJSResultSet jsRs = (OZJSResultSet)dataModule.getScriptModule().getEventResult();
						rs = new OZResultSet(jsRs.getResultSet());
					}
					catch (Throwable e) {
						logger.error("<" + host.getName() + "> Java Script Data Set JSResultSet error :" + e.getMessage());
						if (!dataModule.isIgnoreJavaScriptError()) {
							throw ExceptionFactory.createBindException(25001000, host.getName(), e.getMessage());
						}
					}
				}
				if (rs == null)
					rs = host.getResultSet();

				// Unlike the procedure path there is no null check, so this loop expects each
				// result set to exist.
				do {
					try {
						if (null == rs) {
							rs = host.stmt.getResultSet();
						}
						host.makeDataFieldsFromResultSet(rs);
						result.put(multiDataSetGroup.getName() + "_" + index++, host.getDataFields());
					}
					finally {
						rs.close();
						rs = null;
					}
				} while(host.stmt.getMoreResults());
			}
			catch (SQLException se) {
				logger.error("Error getting multiple result sets", se);
				throw se;
			}
			finally {
				// close result set
				try {
					if (null != rs) {
						rs.close();
						rs = null;
					}

					fireScriptEvent(3007, host);

					fireScriptEvent(3002, host);

					fireScriptEvent(2002, host.getDataStore());

					multiDataSetGroup.getHostDataSet().getDataStore().free();

					fireScriptEvent(1003, dataModule);
				}
				catch (SQLException ignore) {
					// ignore the error
				}
			}

		}
		return result;
	}


	/**
	 * Reads one OUT parameter at position from the callable statement with a getter matching its
	 * java.sql.Types code and stores it under name as an OZProcedureData.
	 */
	private void putProcedureParameter(Statement stmt, HashMap parameters, String name, int type, int position) {
		OZProcedureData val = null;
		try {
			val = new OZProcedureData();
			val.setName(name);
			val.setType(type);
			// wasNull is checked after each primitive getter because those return 0 or false for
			// SQL NULL; for example an INTEGER NULL reads as 0 and is stored with the null flag
			// set.
			switch (type) {
			case Types.BINARY:
			case Types.LONGVARBINARY:
			case Types.VARBINARY:
				byte[] bytes = ((CallableStatement)stmt).getBytes(position);
				if ((bytes == null) || (((CallableStatement)stmt).wasNull())) {
					val.setNull(true);
				}
				else {
					val.setData(bytes);
					val.setNull(false);
				}
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NUMERIC:
			case Types.DECIMAL:
				String s = ((CallableStatement)stmt).getString(position);
				if ((s == null) || (((CallableStatement)stmt).wasNull())) {
					val.setNull(true);
				}
				else {
					val.setData(s);
					val.setNull(false);
				}
				break;
			case Types.BIT:
				boolean flag = ((CallableStatement)stmt).getBoolean(position);
				if (((CallableStatement)stmt).wasNull()) {
					val.setNull(true);
				}
				else {
					val.setData(new Boolean(flag));
					val.setNull(false);
				}
				break;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				int i = ((CallableStatement)stmt).getInt(position);
				if (((CallableStatement)stmt).wasNull()) {
					val.setNull(true);
				}
				else {
					val.setData(new Integer(i));
					val.setNull(false);
				}
				break;
			case Types.BIGINT:
				long l = ((CallableStatement)stmt).getLong(position);
				if (((CallableStatement)stmt).wasNull()) {
					val.setNull(true);
				}
				else {
					val.setData(new Long(l));
					val.setNull(false);
				}
				break;
			case Types.REAL:
				float f = ((CallableStatement)stmt).getFloat(position);
				if (((CallableStatement)stmt).wasNull()) {
					val.setNull(true);
				}
				else {
					val.setData(new Float(f));
					val.setNull(false);
				}
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				double d = ((CallableStatement)stmt).getDouble(position);
				if (((CallableStatement)stmt).wasNull()) {
					val.setNull(true);
				}
				else {
					val.setData(new Double(d));
					val.setNull(false);
				}
				break;
			case Types.DATE:
				Date dt = ((CallableStatement)stmt).getDate(position);
				if (((CallableStatement)stmt).wasNull()) {
					val.setNull(true);
				}
				else {
					val.setData(dt);
					val.setNull(false);
				}
				break;
			case Types.TIME:
				Time t = ((CallableStatement)stmt).getTime(position);
				if (((CallableStatement)stmt).wasNull()) {
					val.setNull(true);
				}
				else {
					val.setData(t);
					val.setNull(false);
				}
				break;
			case Types.TIMESTAMP:
				Timestamp ts = ((CallableStatement)stmt).getTimestamp(position);
				if (((CallableStatement)stmt).wasNull()) {
					val.setNull(true);
				}
				else {
					val.setData(ts);
					val.setNull(false);
				}
				break;
			case Types.BLOB:
				Blob b = ((CallableStatement)stmt).getBlob(position);
				if ((b == null) || (((CallableStatement)stmt).wasNull())) {
					val.setNull(true);
				}
				else {
					val.setData(b);
					val.setNull(false);
				}
				break;
			case Types.CLOB:
				Clob c = ((CallableStatement)stmt).getClob(position);
				if ((c == null) || (((CallableStatement)stmt).wasNull())) {
					val.setNull(true);
				}
				else {
					val.setData(c);
					val.setNull(false);
				}
				break;
			// Unlisted types are read as strings.
			default:
				String s1 = ((CallableStatement)stmt).getString(position);
				if ((s1 == null) || (((CallableStatement)stmt).wasNull())) {
					val.setNull(true);
				}
				else {
					val.setData(s1);
					val.setNull(false);
				}
				break;
			}
			parameters.put(name, val);
		}
		catch (SQLException e) {
			// A failing getter still records the parameter, marked null, so names and values stay
			// aligned with the names and types lists built by the caller.
			val.setNull(true);
			parameters.put(name, val);
		}
	}

	/**
	 * Previews each data set of the group in turn through getPreviewData and returns them keyed by
	 * set name, with their logs joined by newlines into logs[0].
	 */
	public OZMap getMultiDataSetPreview(String multiDataSetGroupName, int noOfRows, OZAttributeList p, String[] logs) throws OZBindException {
		IDataModule dataSet = null;

		OZMap map = new OZMap();

		OZMultiDataSetGroup group = dataModule.getMultiDataSetGroup(multiDataSetGroupName);
		Iterator iterator = group.getDataSets().iterator();
		StringBuffer sb = new StringBuffer();
		String[] tmpLog = new String[1];
		while(iterator.hasNext()) {
			OZDataSet set = (OZDataSet)iterator.next();

			// reset the state of the data sets before each preview
			OZAbstractDataSet copySet = null;
			// Before each preview every data set from index 1 on has its state reset to 0; index 0
			// is left untouched.
			for(int i=1;i<dataModule.getDataSets().size();i++) {
				copySet = ((OZAbstractDataSet)dataModule.getDataSets().get(i));
				copySet.state = 0;
			}

			// Only the last set of the group is flagged as the last component.
			dataSet = getPreviewData(set.getName(), noOfRows, p, new Object[1], !iterator.hasNext(), tmpLog);
			map.put(set.getName(), dataSet);

			// The script module's event state is reset after each set so the next preview starts
			// fresh.
			if (dataModule.getScriptModule() != null)
				dataModule.getScriptModule().setEventInit();
			// append log text.
			sb.append(tmpLog[0]);
			sb.append("\n");
		}

		logs[0] = sb.toString();
		return map;
	}

	public OZMap getMultiDataSetMetaPreview(String multiDataSetGroupName, int noOfRows, OZAttributeList p, String[] logs) throws OZBindException {
		// Keeps generated names as created, without the last-set renaming.
		return getMultiDataSetMetaPreview(multiDataSetGroupName, noOfRows, p, false, logs);
	}

	/**
	 * Returns a map with "META" (set name to field list) and "DATA" (set name to bound, filled
	 * module), built from each result set the host produces; group sets are matched by position
	 * and missing ones are created.
	 */
	public OZMap getMultiDataSetMetaPreview(String multiDataSetGroupName, int noOfRows, OZAttributeList p, boolean lastSetOnly, String[] logs) throws OZBindException {
		OZMap metaMap = new OZMap();
		OZMap dataMap = new OZMap();

		OZMultiDataSetGroup multiDataSetGroup = dataModule.getMultiDataSetGroup(multiDataSetGroupName);
		// Unlike getMultiDataSetMeta, an unknown group is reported as a bind exception.
		if (null == multiDataSetGroup) {
			String message = "Cannot find multi data set group of " + multiDataSetGroupName;
			logger.error(message);
			throw ExceptionFactory.createBindException(25001000, multiDataSetGroupName, message);
		}

		dataModule.setFetchUnit(383);
		StringWriter logWriter = new StringWriter();
		if (dataModule.getScriptModule() != null)
			dataModule.getScriptModule().setLogWriter(new PrintWriter(logWriter));
		fireScriptEvent(1002, dataModule);
		dataModule.setParameters(p);

		List dataSets = multiDataSetGroup.getDataSets();
		Object[] retDataModule = null;
		retDataModule = new Object[1];
		ResultSet rs = null;
		int index = 0;
		if ((multiDataSetGroup.getHostDataSet()) instanceof OZProcedureDataSet) {
			OZProcedureDataSet host = (OZProcedureDataSet)multiDataSetGroup.getHostDataSet();
			try {
				fireScriptEvent(2001, host.getDataStore());
				host.getDataStore().init();
				fireScriptEvent(2006, host.getDataStore());

				for(int i = 0; i < dataSets.size(); i++) {
					fireScriptEvent(3001, (OZDataSet)dataSets.get(i));
				}

				host.init();

				if (rs == null)
					rs = host.getResultSet();

				// first host result set!
				if (host.isReturnValue()) {

					OZDataSet set;
					OZProcedureParameter parm = null;

					// With lastSetOnly, the first selected parameter whose direction is
					// procedureColumnOut names the generated sets.
					if (lastSetOnly) {
						ArrayList params = host.getParamters();
						for(int i = 0; i < params.size(); i++) {
							OZProcedureParameter p0 = (OZProcedureParameter)params.get(i);
							if (p0.isSelected() && (p0.getDirection() == DatabaseMetaData.procedureColumnOut)) {
								parm = (OZProcedureParameter)params.get(i);
								break;
							}
						}
					}

					do {
						try {
							if (null == rs) {
								rs = host.stmt.getResultSet();
							}

							if (rs == null) break;


							// Host databases whose name begins with INFORMIX build fields with the
							// parameter list as well.
							if (host.getDatabaseName().toUpperCase().startsWith("INFORMIX"))
								host.makeDataFieldsFromResultSet(rs, host.getParamters()); // for informix support
							else
								host.makeDataFieldsFromResultSet(rs);

							// A result set at position index uses the group's set at that
							// position; past the end of the list a new set is created from the
							// result set.
							if (index < multiDataSetGroup.getDataSets().size() && multiDataSetGroup.getDataSets().get(index) != null) {
								set = (OZDataSet)multiDataSetGroup.getDataSets().get(index);
							}
							else {
								set = createMultiDataSet(multiDataSetGroup, index, "PROCEDURE", noOfRows, rs);
							}
							if (set instanceof OZProcedureDataSet){
								((OZProcedureDataSet)set).setDatabaseName(host.getDatabaseName());
							}

							if (lastSetOnly) {
								// With no OUT parameter the name is the procedure name after its
								// first dot: "OWNER.PROC" gives "PROC"; with no dot indexOf
								// returns -1, so the whole name is used.
								String baseName = (parm != null) ? parm.name : host.getProcedureName().substring(host.getProcedureName().indexOf(".")+1);
								((OZAbstractComponent)set).name = nextUniqueDataSetName(baseName, baseName, 1);
							}

							// The one-element array carries the live result set into
							// createBindingModule, which binds it before the finally block closes
							// it.
							retDataModule[0] = rs;
							if (host.getDatabaseName().toUpperCase().startsWith("INFORMIX"))
								host.makeDataFieldsFromResultSet((ResultSet)retDataModule[0], host.getParamters()); // for informix support
							else
								host.makeDataFieldsFromResultSet((ResultSet)retDataModule[0]);

							dataMap.put(set.getName(), createBindingModule(set, retDataModule));
							metaMap.put(set.getName(), host.getDataFields());
							index++;
						}
						finally {
							if (rs != null) {
								rs.close();
								rs = null;
							}
						}
					} while(host.stmt.getMoreResults());
				}

				int size = host.getParamters().size();
				boolean fetched = false;
				if (host.isReturnValue() == false && (rs instanceof OZProcedureResultSet)) {
					try {
						OZDataSet set;
						if (index < multiDataSetGroup.getDataSets().size() && multiDataSetGroup.getDataSets().get(index) != null) {
							set = (OZDataSet)multiDataSetGroup.getDataSets().get(index);
						}
						else {
							set = createMultiDataSet(multiDataSetGroup, index, "PROCEDURE", noOfRows, rs);
							if (set instanceof OZProcedureDataSet){
								((OZProcedureDataSet)set).setDatabaseName(host.getDatabaseName());
							}
						}
						if (set instanceof OZProcedureDataSet){
								((OZProcedureDataSet)set).setDatabaseName(host.getDatabaseName());
						}

						// Same naming rule as above, always based on the procedure name here.
						if (lastSetOnly) {
							((OZAbstractComponent)set).name = nextUniqueDataSetName(host.getProcedureName().substring(host.getProcedureName().indexOf(".")+1),host.getProcedureName().substring(host.getProcedureName().indexOf(".")+1), 1);
						}

						retDataModule[0] = rs;
						dataMap.put(set.getName(), createBindingModule(set, retDataModule));

						host.makeDataFieldsFromResultSet((ResultSet)retDataModule[0]);
						metaMap.put(set.getName(), host.getDataFields());
						index++;
					}

					finally {

						if (rs != null) {
							rs.close();
							rs = null;
						}
					}
					fetched = true;
				}

				for(int i = 0; i < size; i++) {
					OZProcedureParameter param = (OZProcedureParameter)host.getParamters().get(i);

					if ((param.isSelected() && (param.getRegisterIndex() != -1))) {
						if (param.getDataTypeName().toUpperCase().indexOf("CURSOR") >= 0) {
							try {
								if (host.getTargetParameter().equalsIgnoreCase(param.getName()) == false) {
									rs = (ResultSet)((CallableStatement)host.stmt).getObject(param.getRegisterIndex());
								}

								OZDataSet set;
								if (index < multiDataSetGroup.getDataSets().size() && multiDataSetGroup.getDataSets().get(index) != null) {
									set = (OZDataSet)multiDataSetGroup.getDataSets().get(index);
								}
								else {
									set = createMultiDataSet(multiDataSetGroup, index, "PROCEDURE", noOfRows, rs);
									if (set instanceof OZProcedureDataSet){
										((OZProcedureDataSet)set).setDatabaseName(host.getDatabaseName());
									}
								}

								// Cursor sets are named after their own parameter when lastSetOnly
								// is set.
								if (lastSetOnly) {
									((OZAbstractComponent)set).name = nextUniqueDataSetName(param.name,param.name, 1);
								}

								if (set instanceof OZProcedureDataSet){
										((OZProcedureDataSet)set).setDatabaseName(host.getDatabaseName());
									}

								retDataModule[0] = rs;
								dataMap.put(set.getName(), createBindingModule(set, retDataModule));

								host.makeDataFieldsFromResultSet((ResultSet)retDataModule[0]);
								metaMap.put(set.getName(), host.getDataFields());
								index++;
							}
							finally {
								if (rs != null) {
									rs.close();
									rs = null;
								}
							}
						}
					}
				}

				// Output parameters that are not cursors are combined into a single
				// OZProcedureResultSet entry, as in getMultiDataSetMeta.
				if (fetched == false) {
					// stores non cursor result as a single result set
					HashMap parameterList = new HashMap();
					Vector names = new Vector();
					Vector types = new Vector();
					OZProcedureParameter param = null;
					for(int i = 0; i < size; i++) {
						param = (OZProcedureParameter)host.getParamters().get(i);
						if ((param.getRegisterIndex() != -1) && param.getDataTypeName().toUpperCase().indexOf("CURSOR") == -1 && param.isSelected()) {
							putProcedureParameter(host.stmt, parameterList, param.getName(), param.getDataType(), param.getRegisterIndex());
							names.add(param.getName());
							types.add(ResultSetMetaSkeleton.typeName(param.getDataType()));
						}
					}

					if ((parameterList.size() > 0) && (names.size() > 0) && (types.size() > 0)) {
						rs = new OZProcedureResultSet(parameterList, names, types);
						try {
							OZDataSet set;
							if (index < multiDataSetGroup.getDataSets().size() && multiDataSetGroup.getDataSets().get(index) != null) {
								set = (OZDataSet)multiDataSetGroup.getDataSets().get(index);
							}
							else {
								set = createMultiDataSet(multiDataSetGroup, index, "PROCEDURE", noOfRows, rs);
								if (set instanceof OZProcedureDataSet){
										((OZProcedureDataSet)set).setDatabaseName(host.getDatabaseName());
									}
							}

							if (lastSetOnly) {
								((OZAbstractComponent)set).name = nextUniqueDataSetName(host.getProcedureName().substring(host.getProcedureName().indexOf(".")+1),host.getProcedureName().substring(host.getProcedureName().indexOf(".")+1), 1);
							}

							retDataModule[0] = rs;
							dataMap.put(set.getName(), createBindingModule(set, retDataModule));

							host.makeDataFieldsFromResultSet((ResultSet)retDataModule[0]);
							metaMap.put(set.getName(), host.getDataFields());
							index++;
						}
						finally {
							if (rs != null) {
								rs.close();
								rs = null;
							}
						}
					}
				}
			}
			catch (SQLException se) {
				logger.error("Error getting multiple result sets", se);
				// SQLExceptions become bind exceptions carrying the group name; logs[0] is then
				// never set.
				throw ExceptionFactory.createBindException(25001000, multiDataSetGroup.getName(), se.getMessage());
			}
			finally {
				// close result set
				try {
					if (null != rs) {
						rs.close();
						rs = null;
					}

					// End events fire for every group set that received a start event, whether or
					// not it produced data.
					for(int i = 0; i < dataSets.size(); i++) {
						fireScriptEvent(3002, (OZDataSet)dataSets.get(i));
					}

					fireScriptEvent(2002, host.getDataStore());

					multiDataSetGroup.getHostDataSet().getDataStore().free();

					fireScriptEvent(1003, dataModule );
				}
				catch (SQLException ignore) {
					// ignore the error
				}
			}
		}
		else {
			OZRDBMultiDataSet host = (OZRDBMultiDataSet)multiDataSetGroup.getHostDataSet();
			try {
				fireScriptEvent(2001, host.getDataStore());
				host.getDataStore().init();
				fireScriptEvent(2006, host.getDataStore());

				for(int i = 0; i < dataSets.size(); i++) {
					fireScriptEvent(3001, (OZDataSet)dataSets.get(i));
				}

				host.init();

				if (rs == null)
					rs = host.getResultSet();

				OZDataSet set;
				do {
					try {
						if (null == rs) {
							rs = host.stmt.getResultSet();
						}
						if (index < multiDataSetGroup.getDataSets().size() && multiDataSetGroup.getDataSets().get(index) != null) {
							set = (OZDataSet)multiDataSetGroup.getDataSets().get(index);
						}
						else {
							// Generated sets here are OZRDBMultiDataSet instances, chosen by the
							// "MULTIDATASET" type.
							set = createMultiDataSet(multiDataSetGroup, index, "MULTIDATASET", noOfRows, rs);
						}

						retDataModule[0] = rs;
						dataMap.put(set.getName(), createBindingModule(set, retDataModule));
						host.makeDataFieldsFromResultSet((ResultSet)retDataModule[0]);
						metaMap.put(set.getName(), host.getDataFields());
						index++;
					}
					finally {
						// As in getMultiDataSetMeta, this closes rs without a null check.
						rs.close();
						rs = null;
					}
				} while(host.stmt.getMoreResults());
			}
			catch (SQLException se) {
				logger.error("Error getting multiple result sets", se);
				throw ExceptionFactory.createBindException(25001000, multiDataSetGroup.getName(), se.getMessage());
			}
			finally {
				// close result set
				try {
					if (null != rs) {
						rs.close();
						rs = null;
					}

					for(int i = 0; i < dataSets.size(); i++) {
						fireScriptEvent(3002, (OZDataSet)dataSets.get(i));
					}

					fireScriptEvent(2002, host.getDataStore());

					multiDataSetGroup.getHostDataSet().getDataStore().free();

					fireScriptEvent(1003, dataModule );
				}
				catch (SQLException ignore) {
					// ignore the error
				}
			}
		}

		// Log text is available only on success.
		logs[0] = logWriter.toString();

		OZMap res = new OZMap();
		res.put("META", metaMap);
		res.put("DATA", dataMap);

		return res;
	}

	/**
	 * Creates an empty module of type 32, binds the given result set into it for OZRDBMultiDataSet
	 * sets, then addresses and fills it; other set types are returned unbound.
	 */
	private IDataModule createBindingModule(OZDataSet set, Object[] parameter) throws OZBindException {
		IDataModule dataSet = null;
		try {
			// Dynamic field loading lets the set take its fields from the bound result set.
			set.setDynamicFieldLoading(true);
			try {
				dataSet = IDataModuleFactory.GetInstance(DataModuleCoordinator.GetDataModuleType(32));
			}
			catch (IOException ioe) {
				throw ExceptionFactory.createBindException("Fail to create data module: " + ioe.getMessage());
			}

			// bind dynamic data source
			if (set instanceof OZRDBMultiDataSet) {
				((OZRDBMultiDataSet)set).QDBindBatchApplication(set, dataSet, parameter);
			}
		}
		catch (OZBindException e) {
			String message = "Binding Job Failure - ";
			// On bind failure any cached data of the partly built module is cleaned up and the
			// outcome logged before the original exception is rethrown.
			try {
				if (null != dataSet) {
					dataSet.CleanUpHiddenSet();
					dataSet.CleanUp();

					message += "Removed cache data.";
				}
				else {
					message += "There's no cache data.";
				}
			}
			catch (IOException ie) {
				message += "Failed to remove cache data;" + ie.getMessage();
			}
			logger.error(message);
			throw e;
		}
		dataSet.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);

		dataSet.FillUp();
		return dataSet;
	}

	/**
	 * Builds a set for a result set that has no matching set in the group; it shares the host's
	 * store and its fields come from rs.
	 */
	private OZDataSet createMultiDataSet(OZMultiDataSetGroup group, int index, String setType, int noOfRows, ResultSet rs) throws SQLException, OZBindException {
		OZDataSet set = null;
		if (setType.equalsIgnoreCase("PROCEDURE")) {
			set = new OZProcedureDataSet();
		}
		else {
			set = new OZRDBMultiDataSet();
		}

		OZAttributeList attr = new OZAttributeList();
		// For group "G" at index 0 the name is "G_1", or "G_1_" if a set with that name already
		// exists.
		attr.put("NAME", uniqueDataSetName(group.getName() + "_" + (index+1)));
		attr.put("MULTIINDEX", index + "");
		attr.put("MULTISETNAME", group.getName());
		attr.put("MAXROW", noOfRows + "");
		// An empty master set and SDMTYPE "0" make the set standalone.
		attr.put("MASTERSET", "");
		attr.put("SDMTYPE", "0");

		set.setAttr(attr);
		((OZAbstractDataSet)set).makeDataFieldsFromResultSet(rs);

		((OZAbstractDataSet)set).dataStore = group.getHostDataSet().getDataStore();
		((OZAbstractDataSet)set).calcFields = new OZCalculatedField[0];

		return set;
	}


	/**
	 * Appends "_" until no data set in the module has the name: "G_1" taken gives "G_1_", then
	 * "G_1__".
	 */
	private String uniqueDataSetName(String proposedName) {
		OZDataSet set = dataModule.getDataSet(proposedName);
		return (set == null) ? proposedName : uniqueDataSetName(proposedName + "_");
	}

	/**
	 * Names given out by reserveUniqueName; it lives as long as this factory and entries are never
	 * removed, so repeated previews keep moving to higher suffixes.
	 */
	private Hashtable usedNames = new Hashtable();

	/**
	 * Returns proposedName if no module data set uses it, otherwise tries parameterName_1,
	 * parameterName_2 and so on; the accepted name is then reserved against earlier returns.
	 */
	private String nextUniqueDataSetName(String parameterName, String proposedName, int index) {
		OZDataSet dataSet = dataModule.getDataSet(proposedName);
		if (dataSet == null) {
			return reserveUniqueName(parameterName, proposedName, index);
		}
		else
			return nextUniqueDataSetName(parameterName, parameterName + "_" + index++, index);
	}

	/**
	 * If "P" was already returned it tries "P_1", then "P_2", until a name not in usedNames is
	 * found, and records it.
	 */
	private String reserveUniqueName(String parameterName, String proposedName, int index) {
		if (usedNames.containsKey(proposedName)) {
			return reserveUniqueName(parameterName, parameterName + "_" + index++, index);
		}
		else {
			usedNames.put(proposedName,proposedName);
			return proposedName;
		}
	}

	/**
	 * Same byte layout as getProcedureInfo, but catalogName and procedureName fill the fourth and
	 * fifth arguments of the handler call.
	 */
	public byte[] getProcedureInfoEx(String storeName, OZAttributeList p, String catalogName, String procedureName) throws Exception {
		this.dataModule.setParameters(p);
		this.dataModule.setDBConnMgr(PoolManager.getInstance(null, null));
		OZDataStore dataStore = this.dataModule.getDataStore(storeName);
		if (false == dataStore instanceof OZDBMS) {
			throw new Exception("Illegal store type");
		}

		OZDBMS dbms = (OZDBMS)dataStore;

		OZDataOutputStream dos = new OZDataOutputStream(new ByteArrayOutputStream());
		try {
			dbms.init();

			// fall back to the general handler when the vendor handler cannot be created
	        String resolveProcedureHandler = ResourceManager.getInstance().getOZDBConfigManager().getVendor(dbms.getVendorName()).getHandlerClass();
	        IResolveProcedure rProcedure = null;
	        try {
	        	rProcedure = (IResolveProcedure)Class.forName(resolveProcedureHandler).newInstance();
	        }
	        catch(Exception e) {
	        	rProcedure = (IResolveProcedure)Class.forName("com.ralreto.db.OZGeneralHandler").newInstance();
	        }

			DBMetaInfo metaInfo =
			rProcedure.getProcedures(dbms.oz_conn.getConnection(), dbms.getVendorName(), null, catalogName, procedureName);

			ArrayList al = metaInfo.getProcedureInfos();
			if (al==null) {
				dos.writeInt(0);
			}
			else {
				dos.writeInt(al.size());
				OZProcedureInfo pi = null;
				for (int i=0; i<al.size(); i++) {
					pi = (OZProcedureInfo)al.get(i);
					pi.write(dos);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (null != dbms) {
				dbms.free();
			}
		}

		return ((ByteArrayOutputStream)dos.getOriginalOutputStream()).toByteArray();
	}


	/**
	 * Writes the same procedure-count and info layout; the handler also receives the parameter
	 * list p.
	 */
	public byte[] getProcedureOutput(String storeName, OZAttributeList p, String catalogName, String procedureName) throws Exception {
		this.dataModule.setParameters(p);
		this.dataModule.setDBConnMgr(PoolManager.getInstance(null, null));
		OZDataStore dataStore = this.dataModule.getDataStore(storeName);
		if (false == dataStore instanceof OZDBMS) {
			throw new Exception("Illegal store type");
		}

		OZDBMS dbms = (OZDBMS)dataStore;

		OZDataOutputStream dos = new OZDataOutputStream(new ByteArrayOutputStream());
		try {
			dbms.init();

			// fall back to the general handler when the vendor handler cannot be created
	        String resolveProcedureHandler = ResourceManager.getInstance().getOZDBConfigManager().getVendor(dbms.getVendorName()).getHandlerClass();
	        IResolveProcedure rProcedure = null;
	        try {
	        	rProcedure = (IResolveProcedure)Class.forName(resolveProcedureHandler).newInstance();
	        }
	        catch(Exception e) {
	        	rProcedure = (IResolveProcedure)Class.forName("com.ralreto.db.OZGeneralHandler").newInstance();
	        }
			DBMetaInfo metaInfo =
			rProcedure.getProcedureInfo(dbms.oz_conn.getConnection(), dbms.getVendorName(), null, catalogName, procedureName, p);

			ArrayList al = metaInfo.getProcedureInfos();
			if (al==null) {
				dos.writeInt(0);
			}
			else {
				dos.writeInt(al.size());
				OZProcedureInfo pi = null;
				for (int i=0; i<al.size(); i++) {
					pi = (OZProcedureInfo)al.get(i);
					pi.write(dos);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (null != dbms) {
				dbms.free();
			}
		}

		return ((ByteArrayOutputStream)dos.getOriginalOutputStream()).toByteArray();
	}


	/**
	 * Same layout as getProcedureInfo, with the handler's getDamoFunctions choosing the entries.
	 */
	public byte[] getDamoFunctions(String storeName, OZAttributeList p, String name1, String procedureName) throws Exception {
		this.dataModule.setParameters(p);
		this.dataModule.setDBConnMgr(PoolManager.getInstance(null, null));
		OZDataStore dataStore = this.dataModule.getDataStore(storeName);
		if (false == dataStore instanceof OZDBMS) {
			throw new Exception("Illegal store type");
		}

		OZDBMS dbms = (OZDBMS)dataStore;


		OZDataOutputStream dos = new OZDataOutputStream(new ByteArrayOutputStream());
		try {
			dbms.init();

			// fall back to the general handler when the vendor handler cannot be created
	        String resolveProcedureHandler = ResourceManager.getInstance().getOZDBConfigManager().getVendor(dbms.getVendorName()).getHandlerClass();
	        IResolveProcedure rProcedure = null;
	        try {
	        	rProcedure = (IResolveProcedure)Class.forName(resolveProcedureHandler).newInstance();
	        }
	        catch(Exception e) {
	        	rProcedure = (IResolveProcedure)Class.forName("com.ralreto.db.OZGeneralHandler").newInstance();
	        }

			DBMetaInfo metaInfo =
			rProcedure.getDamoFunctions(dbms.oz_conn.getConnection(), dbms.getVendorName(), null, name1, procedureName);

			ArrayList al = metaInfo.getProcedureInfos();
			if (al==null) {
				dos.writeInt(0);
			}
			else {
				dos.writeInt(al.size());
				OZProcedureInfo pi = null;
				for (int i=0; i<al.size(); i++) {
					pi = (OZProcedureInfo)al.get(i);
					pi.write(dos);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (null != dbms) {
				dbms.free();
			}
		}

		return ((ByteArrayOutputStream)dos.getOriginalOutputStream()).toByteArray();
	}


	/** damo portion
	*/
	public IDataModule getDamoMetaInfo(String dataSetName, int noOfRows, OZAttributeList params, Object[] sDataModule, boolean yesOrNo, String[] logs) throws OZBindException {
		IDataModule dataSet = null;
		// Requires the quick-design flag that the constructor sets; otherwise a bind exception is
		// thrown before any query.
		if (!this.dataModule.getIsQDExecute())
			throw ExceptionFactory.createBindException("Illegal parameters values - must not be null");
		this.dataModule.setFetchUnit(383);
		StringWriter logWriter = new StringWriter();
		if (this.dataModule.getScriptModule() != null)
			this.dataModule.getScriptModule().setLogWriter(new PrintWriter(logWriter));
		// Same flow as getPreviewData, with sDataModule and yesOrNo passing through as its args
		// and lastComponent.
		dataSet = this.dataModule.getQDDataModule(PoolManager.getInstance(null, null), dataSetName, noOfRows, params, sDataModule, yesOrNo);
		dataSet.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);
		dataSet.FillUp();
		logs[0] = logWriter.toString();
		return dataSet;
	}

	/** damo portion OUT parameter
	*/
	public IDataModule getTransactioSet(String dataSetName, int noOfRows, OZAttributeList params,OZAttributeList OutParams, Object[] sDataModule, boolean yesOrNo, String[] logs) throws OZBindException {
		IDataModule dataSet = null;
		this.dataModule.setFetchUnit(383);
		StringWriter logWriter = new StringWriter();
		if (this.dataModule.getScriptModule() != null)
			this.dataModule.getScriptModule().setLogWriter(new PrintWriter(logWriter));
		// Like getDamoMetaInfo but also passes OutParams to the query, and skips the quick-design
		// flag check.
		dataSet = this.dataModule.getQDDataModule(PoolManager.getInstance(null, null), dataSetName, noOfRows, params, OutParams, sDataModule, yesOrNo);
		dataSet.GetAddress().SetAddress("OZBINDEDDATAMODULE", Address.DEFAULT_VERSION, "", 0);
		dataSet.FillUp();
		logs[0] = logWriter.toString();
		return dataSet;
	}

}
