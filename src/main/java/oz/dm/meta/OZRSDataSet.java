/*
 * Binds rows from a JDBC result set into the data module's intermediate data sets, for a query
 * that is either a script or parameterized text. The query text is collected through addChars and
 * completeText, and init then either compiles it as a script or prepares a parameter handler;
 * subclasses supply getResultSet and releaseResultSet. Each bind method follows the same order:
 * startBind, take the result set from script event 3003 or from getResultSet, match column labels
 * to fields, copy every row, then endBind. In the finally block it fires event 3007, releases the
 * result set and returns the pooled connection. The real-time variants serialize each row into a
 * byte record written to both the stream and the module's cache. inQuery, addDelim, join and
 * splitByWChar expand a multi-valued parameter after IN into one reference per value.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.MemoryOutputStream;
import oz.dm.OZBindException;
import oz.dm.convert.ConvertI2HC;
import oz.dm.hc.HCAbstractDataSet;
import oz.dm.hc.HCDataSet;
import oz.dm.hc.HCMetaSet;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSet;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.meta.param._ParamterHandler;
import oz.framework.config.DataBindInfoManager;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.policy.ExceptionFactory;
import oz.script.builtin.Query;
import oz.script.js.OZJSResultSet;
import oz.server.OZServer;
import oz.uds.rs.NullResultSet;
import oz.util.StringSplitter;

/**
 * Abstract base for query-backed data sets; subclasses decide where the ResultSet comes from and
 * how it is released, while this class owns query preparation and row copying.
 */
public abstract class OZRSDataSet extends OZAbstractDataSet implements
		OZTextable {
	/**
	 * Attribute read in setAttr; only the value "true", in any letter case, turns script mode on.
	 */
	public final static String ATTR_SCRIPT = "SCRIPT";

	/**
	 * Collects query text across addChars calls until completeText trims it into query; GetText
	 * and PrintInfo show it untrimmed.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	/**
	 * Either script source or parameterized query text, depending on scriptEnabled; init reads it
	 * once to build ozscript or parser.
	 */
	protected String query;
	/**
	 * Built by init only in non-script mode; linkMasterSet calls init lazily while it is null.
	 */
	protected _ParamterHandler parser;
	/**
	 * Built and parsed by init only in script mode; executeScript evaluates it on every call.
	 */
	protected Query ozscript;

	/**
	 * Selects which of ozscript and parser init builds, and which path getExecuteQuery takes.
	 */
	private boolean scriptEnabled;

	protected HCMetaSet hms;

	// //////////////////////////////////////////////////////////////
	protected OZRSDataSet() {
	}

	// //////////////////////////////////////////////////////////////

	public static String toHex(int n) {
		// Maps 0 to 15 onto one uppercase hex digit, for example 12 gives "C"; every other value,
		// negatives and 16 included, falls through to "x".
		switch (n) {
		case 0:
			return "0";
		case 1:
			return "1";
		case 2:
			return "2";
		case 3:
			return "3";
		case 4:
			return "4";
		case 5:
			return "5";
		case 6:
			return "6";
		case 7:
			return "7";
		case 8:
			return "8";
		case 9:
			return "9";
		case 10:
			return "A";
		case 11:
			return "B";
		case 12:
			return "C";
		case 13:
			return "D";
		case 14:
			return "E";
		case 15:
			return "F";
		}
		return "x";
	}

	/**
	 * In script mode the query is compiled and parsed here once, and any Throwable is logged and
	 * rethrown as a bind exception carrying the query text. Otherwise a parameter handler is set
	 * up over the query. Changing query after init does not rebuild either object.
	 */
	@Override
	public void init() throws OZBindException {
		if (scriptEnabled) {
			try {
				if (cat.isDebugEnabled()) {
					cat.debug("<" + getDataModule().getODIFilename()
							+ " Set Name : " + getName()
							+ "> Compiling script : " + query);
				}
				ozscript = new Query(getDataModule(), null, "ScriptedQuery",
						query);
				ozscript.parse();
			} catch (Throwable e) {
				String errMsg = "[Script : " + query
						+ "] Error in compiling this script.";
				cat.error(Helper.msg(10101008, getDataModule().getODIFilename(),
						getName(), errMsg), e);
				throw ExceptionFactory.createBindException(10101008,
						getName(), errMsg, e);
			}
		} else {
			// The handler is bound to the data store's module and takes the query at setup, so
			// getParsedString later returns it with parameters resolved.
			parser = new _ParamterHandler(getName());
			parser.setup(dataStore.getDataModule(), query);
		}

	}

	/**
	 * Only replaces the text; a parser or script already built by init keeps the earlier query.
	 */
	public final void setQuery(String query) {
		this.query = query;
	}

	public final String getQuery() {
		return query;
	}

	public abstract ResultSet getResultSet() throws OZBindException;

	public abstract void releaseResultSet(ResultSet rs);

	/**
	 * Appends one slice of characters; text may arrive in several chunks, so each call adds to the
	 * same buffer.
	 */
	public final void addChars(char[] chs, int start, int length) {
		textBuffer.append(chs, start, length);
	}

	/**
	 * Call after the last addChars and before init. The buffer is not cleared, so a later call
	 * includes all earlier text again.
	 */
	public final void completeText() {
		setQuery(new String(textBuffer).trim());
	}

	@Override
	public void setAttr(AttributeList attr) {
		super.setAttr(attr);

		// A missing attribute or any value other than "true" leaves script mode off, even if
		// setUseScript turned it on earlier.
		String script = attr.getValue(ATTR_SCRIPT);

		scriptEnabled = (script != null && "true".equalsIgnoreCase(script)) ? true
				: false;
	}

	/**
	 * Adds QUERYSTRING only in bare standalone mode and when asked. The entry stays in
	 * backupAttributeList, so later calls with false still return it.
	 */
	public AttributeList getAttr(boolean quertIncluded) {

		if (OZServer.isBareStandAlone && quertIncluded) {
			backupAttributeList.put("QUERYSTRING", query);
		}

		return backupAttributeList;
	}

	public boolean useScript() {
		return scriptEnabled;
	}

	public final void setUseScript(boolean useScript) {
		this.scriptEnabled = useScript;
	}

	/**
	 * 입력 파라미터가 적용되지 않은 쿼리를 획득.
	 * 
	 * @throws OZBindException
	 */
	public String getExecuteQuery() throws OZBindException {
		// Passes false, so no IN-list expansion is applied to the script output.
		return getExecuteQuery(false);
	}

	/**
	 * Script mode evaluates the script and, when hasParameter is true, expands IN parameters using
	 * the module's parameter flag as the delimiter keyword. Non-script mode returns the handler's
	 * resolved query and ignores hasParameter.
	 */
	public String getExecuteQuery(boolean hasParameter) throws OZBindException {
		String executeQuery = "";

		if (useScript()) {
			executeQuery = executeScript();
			if (hasParameter)
				executeQuery = inQuery(executeQuery, getDataModule().getParameterFlag());
		} else {
			executeQuery = linkMasterSet();
		}
		return executeQuery;
	}

	/**
	 * Returns the query with its parameters resolved by the parameter handler.
	 * 
	 * @throws OZBindException
	 */
	private String linkMasterSet() throws OZBindException {
		// Lazily prepares the parser if init has not run yet.
		if (parser == null) {
			init();
		}
		return parser.getParsedString();
	}

	/**
	 * Runs the query script and returns the text it produced.
	 * 
	 * @throws OZBindException
	 */
	private String executeScript() throws OZBindException {
		try {
			// Lazily compiles the script; evaluate then runs on every call, not just the first.
			if (ozscript == null) {
				init();
			}
			ozscript.evaluate();
			
			return ozscript.getText();
		} catch (Exception e) {
			String errMsg = "[Scripted Query] Runtime error in script:\n"
					+ e.getMessage() + "\n" + query;
			cat.error(Helper.msg(25001000, getDataModule().getODIFilename(),
					getName(), errMsg), e);
			throw ExceptionFactory.createBindException(25001000, getName(),
					errMsg, e);
		} catch (Throwable e) {
			String errMsg = "[Script : " + query
					+ "] Runtime error in this script.";
			cat.error(Helper.msg(25001000, getDataModule().getODIFilename(),
					getName(), errMsg), e);
			throw ExceptionFactory.createBindException(25001000, getName(),
					errMsg, e);
		}
	}

	/**
	 * Returns the cached ozrst when one exists, so a repeat call neither re-queries nor moves the
	 * cursor. Otherwise it resets the shadow real-time state, opens a new result set and advances
	 * it once, so the caller receives a cursor already on the first row. releaseOZResultSet clears
	 * the cache.
	 */
	@Override
	public OZResultSet getOZResultSet(OZShadowDataStore uds)
			throws OZBindException {
		if (ozrst != null) {
			return ozrst;
		}
		// real time shadow에 사용되는 변수들
		hcdsForShadowRealTime = null;
		idsForShadowRealTime = null;
		getDataModule();

		startBind();
		try {
			ozrst = new OZResultSet(getResultSet());
		
			if (dynamicFieldInfo) {
				makeDataFieldsFromResultSet(ozrst);
			}

			// While the shadow store is not yet ended, an empty result (first next returns false)
			// marks it ended; once ended, the cursor is still advanced to keep the same position.
			if (!uds.isEndUp())
				uds.setEndUp(ozrst.next() == false);
			else
				ozrst.next();

		} catch (SQLException e) {
			// The partial result set is released and the cache cleared, so the next call queries
			// again instead of returning a broken cursor.
			if (ozrst != null) {
				releaseResultSet(ozrst);
				ozrst = null;
			}
			String errMsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS:"
					+ e.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(),
					getName(), errMsg), e);
			throw ExceptionFactory.createBindException(10101006, getName(),
					errMsg, e);
		}
		return ozrst;
	}

	/**
	 * Copies one row per call: it advances rsClient and, when no row remains, calls endBind and
	 * returns false. Fields are read by their plain field name, with no encoded name and no
	 * positional fallback. Values go through SetRowData with the field count and index, and
	 * ids.next is not called here.
	 */
	public boolean Next(IDataSet ids, OZResultSet rsClient)
			throws OZBindException {
		try {
			long start = System.currentTimeMillis();
			int cLine = 0;
			int nFieldCnt = dataFields.length;
			Object data;

			OZDataSet[] detailDataSets = getDetailSets();

			if (!rsClient.next()
					|| (maxRow != 0) && cLine >= maxRow) {
				endBind(ids);

				if (cat.isDebugEnabled()) {
					cat.debug("<"
							+ getDataModule().getODIFilename()
							+ " Set Name : "
							+ getName()
							+ ", "
							+ cLine
							+ getExecuteTime(start)
							+ "> data-binding complete.");
				}
				return false;
			} else {
				cLine++;
				data = null;
				// Starts a new row in the target before any field of it is filled.
				ids.SetStartPosition();
				for (int i = 0; i < nFieldCnt; i++) {
					data = ids.fillData(rsClient, dataFields[i].getFieldName(),
							dataFields[i].getFieldType(),
							dataFields[i].isDecrypt);
					ids.SetRowData(dataFields[i].getFieldName(),
							dataFields[i].getFieldType(), data, nFieldCnt, i);
				}

				return true;

			}
		} catch (java.sql.SQLException sqle) {
			String errMsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS:"
					+ sqle.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(),
					getName(), errMsg), sqle);
			throw ExceptionFactory.createBindException(10101006, getName(),
					errMsg, sqle);
		} catch (IOException ioe) {
			String errMsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(),
					getName(), errMsg), ioe);
			throw ExceptionFactory.createBindException(10101007, getName(),
					errMsg, ioe);
		}

	}

	/**
	 * A null argument does nothing, and the cached ozrst stays set.
	 */
	@Override
	public void releaseOZResultSet(OZResultSet rsClient)
			throws OZBindException {
		if (rsClient != null) {
			releaseResultSet(rsClient);
			ozrst = null;
		}
	}

	/* DataSet에 대한 데이터를 읽어서 가져가기 */
	@Override
	public final void bind(IDataModule dm) throws OZBindException {
		OZDataModule ozd = getDataModule();
		if (ozd.IsInvalidSet(name))
			return;

		startBind();

		OZResultSet rsClient = null;
		OZJSResultSet rsJS = null;

		try {
			// 2. Database 접속하기
			if (((OZDataModuleImpl) ozd).fireScriptEvent(3003, this)) {
				try {
					rsJS = (OZJSResultSet) ozd.getScriptModule()
							.getEventResult();
					rsClient = new OZResultSet(rsJS.getResultSet());
				} catch (Throwable ie) {
					cat.error("<" + getName()
							+ "> Java Script Data Set JSResultSet error :"
							+ ie.getMessage());
					if (!ozd.isIgnoreJavaScriptError())
						throw ExceptionFactory.createBindException(25001000,
								getName(), ie.getMessage());
				}
			}

			if (rsClient == null) {
				rsClient = new OZResultSet(getResultSet());
			}

			long start = System.currentTimeMillis();

			// 3. 데이터를 읽어서 전송이 가능한 형태로 변환하기
			// 3.1 RDS에서 데이터를 추출 가능하도록 처리하기

			// 테이블의 컬롬 정보 구하기
			if (dynamicFieldInfo) {
				// Builds dataFields from the result set's metadata, so it must run before the
				// field count is read below.
				makeDataFieldsFromResultSet(rsClient);
			}

			IDataSetGrp idsg = GetIDataSetGrp(dm);
			IDataSet ids = GetIDataSet();
			ids.SetMetaSet(idsg.GetMetaSet());
			ids.SetOutputStream(dm.GetOutputStream(idsg.GetHidden(), name));
			ids.setNumericDeciamlDisplayZero(getDataModule()
					.getNumericDecimalDisplayZero());

			setRequest((OZDataModuleImpl) ozd, ids);

			OZDataSet[] detailDataSets = getDetailSets();

			int fetchCount = 0;
			int nFieldCnt = dataFields.length;
			int detailsetCount = detailDataSets.length;
			Object data = null;

			ResultSetMetaData rsmd = rsClient.getMetaData();
			int dbmsColCount = rsmd.getColumnCount();

			// Used as a set of available labels. For a DBMS store each label is first decoded with
			// stringFromStore, so field names are compared in decoded form.
			HashMap<String, String> dbmsFieldMapper = new HashMap<String, String>();
			for (int i = 0; i < dbmsColCount; i++) {
				String colName = rsmd.getColumnLabel(i + 1);
				if (this.dataStore instanceof OZDBMS) {
					colName = ((OZDBMS) this.dataStore)
							.stringFromStore(colName);
				}
				dbmsFieldMapper.put(colName, colName);
			}

			// For a DBMS store, each field whose decoded name matches gets the store-encoded form
			// as its encoding name, so fillData asks the result set for the label as the driver
			// reports it.
			if (dataStore instanceof OZDBMS) {
				for (int i = 0; i < nFieldCnt; i++) {
					if (dbmsFieldMapper.containsKey(dataFields[i].getFieldName())) {
						dataFields[i].setEncodingFieldName(((OZDBMS) dataStore)
								.stringToStore(dbmsFieldMapper
										.get(dataFields[i].getFieldName())));
					}
				}
			}

			OZResultSet ozDummyRS = null;
			boolean isXML = "XML".equals(getDataModule().getServiceType());
			// maxRow 0 means no limit. next() is evaluated before the count test, so when the
			// limit stops the loop one further row has already been fetched; for example, with
			// maxRow 2 the third next() call ends the loop.
			while (rsClient.next() && (maxRow == 0 || fetchCount < maxRow)) {
				fetchCount++;
				data = null;

				ids.SetStartPosition();

				for (int i = 0; i < nFieldCnt; i++) {
					// Fields matched by label are read by their encoded name.
					if (dbmsFieldMapper.containsKey(dataFields[i].getFieldName())) {
						data = ids.fillData(rsClient, dataFields[i].getEncFieldName(),
								dataFields[i].getFieldType(),
								dataFields[i].isDecrypt);
					} else {
						// A field with no matching label falls back to the column at its own
						// position. If there is no such column, it reads from an empty result set
						// and a warning is logged once.
						if (i + 1 > dbmsColCount) {
							if (ozDummyRS == null) {
								// fields beyond the result set's columns are read from an empty result set
								ozDummyRS = new OZResultSet(new NullResultSet());

								cat.warn("ODI column count["
										+ nFieldCnt
										+ "] is greater than the Resultset column count["
										+ dbmsColCount + "].");
							}
							data = ids.fillData(ozDummyRS,
									dataFields[i].getFieldName(), dataFields[i]
											.getFieldType(),
									dataFields[i].isDecrypt);
						} else {
							// Positional fallback: the field at index i reads the column whose
							// 1-based position is i + 1. For example, unmatched field index 3 with
							// 5 columns reads column 4's label.
							data = ids.fillData(rsClient, rsmd
									.getColumnLabel(i + 1), dataFields[i]
									.getFieldType(), dataFields[i].isDecrypt);
						}
					}
					// Keeps the row's value on the field itself, where it remains after the row is
					// written, for example while detail sets are bound below.
					dataFields[i].setValue(data);
				}

				// Only for the XML service type are calculated fields filled, from their web
				// service values, after the regular fields of the same row.
				if (isXML) {
					int calcFieldsCount = calcFields.length;
					for (int i = 0; i < calcFieldsCount; i++) {
						data = ids.fillData(calcFields[i]
								.getWebServiceValue(), calcFields[i]
								.getFieldName(), calcFields[i].getFieldType(),
								calcFields[i].isDecrypt);
					}
				}

				// Completes the current row in ids before any detail sets run.
				ids.next();

				// get detail set
				for (int i = 0; i < detailsetCount; i++) {
					// Each detail set runs its own full bind once per master row.
					detailDataSets[i].bind(dm);
				}
			}

			// 4. dm에 데이터 세트를 입력하기
			ids.endup();
			endBind(ids);
			idsg.AddDataSet(ids);

			if (cat.isDebugEnabled()) {
				cat.debug("<" + getDataModule().getODIFilename()
						+ " Set Name : " + getName() + ", " + fetchCount
						+ getExecuteTime(start) + "> data-binding complete.");
			}

		} catch (java.sql.SQLException sqle) {
			String errMsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS:"
					+ sqle.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(),
					getName(), errMsg), sqle);
			throw ExceptionFactory.createBindException(10101006, getName(),
					errMsg, sqle);
		} catch (IOException ioe) {
			String errMsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(),
					getName(), errMsg), ioe);

			throw ExceptionFactory.createBindException(10101007, getName(),
					errMsg, ioe);
		} finally {
			try {
				((OZDataModuleImpl) getDataModule()).fireScriptEvent(3007, this);
			} finally {
				if (rsClient != null)
					releaseResultSet(rsClient);
			}
			// ozconn and connpool are inherited; both are cleared after release, so a later bind
			// will not release the same connection again.
			if (ozconn != null) {
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// 행 단위로 데이터를 실시간 전송하기
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public final void BindRealTimeReport(IDataModule dm, OZDataOutputStream oos)
			throws OZBindException {

		// The bind type is set before the invalid-set check, so it changes even when the set is
		// skipped.
		setBindType(16);

		OZDataModule ozd = getDataModule();
		if (ozd.IsInvalidSet(name))
			return;

		startBind();

		try {
			// Optionally pushes anything already buffered to the client before this set's rows
			// begin.
			if (getFlushOnStart()) {
				oos.flush();
				cat.info("<" + getDataModule().getODIFilename()
						+ " Set Name : " + getName()
						+ "> Flushed on start of data set binding.");
			}

			// The group is obtained with the output stream, unlike bind which passes only the
			// module.
			IDataSetGrp idsg = GetIDataSetGrp(dm, oos);
			// 2. Database 접속하기
			boolean hasScripResultSet = 
				((OZDataModuleImpl) getDataModule()).fireScriptEvent(3003, this);

			// Uses the shared ozrst field rather than a local, so this replaces any cursor cached
			// by getOZResultSet and clears it in the finally block.
			if (hasScripResultSet) {
				OZJSResultSet rsJS = null;
				try {
					rsJS = (OZJSResultSet) ozd.getScriptModule()
							.getEventResult();
					ozrst = new OZResultSet(rsJS.getResultSet());
				} catch (Throwable ie) {
					cat.error("<" + getName()
							+ "> Java Script Data Set JSResultSet error :"
							+ ie.getMessage());
					if (!ozd.isIgnoreJavaScriptError())
						throw ExceptionFactory.createBindException(25001000,
								getName(), ie.getMessage());
				}
			} else {
				ozrst = new OZResultSet(getResultSet());
			}

			// Falls back to the normal query when the script event claimed the rows but no result
			// set was produced and the error was ignored.
			if (hasScripResultSet && ozrst == null) {
				ozrst = new OZResultSet(getResultSet());
			}

			long start = System.currentTimeMillis();

			// 3. 데이터를 읽어서 전송이 가능한 형태로 변환하기
			// 3.1 RDS에서 데이터를 추출 가능하도록 처리하기

			// 테이블의 컬롬 정보 구하기
			if (dynamicFieldInfo) {
				makeDataFieldsFromResultSet(ozrst);
			}

			IDataSet ids = GetIDataSet();
			// This set ID is written into every row and end record so the receiver can tell which
			// set the record belongs to.
			ids.SetSetID(idsg.GetSetIDIndex());
			ids.SetMetaSet(idsg.GetMetaSet());
			boolean isShadowSet = this.isShadowSetSource();
			// A shadow source writes to the module's shadow stream and also keeps each row in ids;
			// otherwise rows go to the real-time stream, and ids only receives rows through
			// fillDataRealTime.
			if (isShadowSet) {
				ids.SetOutputStream(dm.GetShadowSourceStream(this.getName()));
			} else {
				ids.SetOutputStream(dm.GetRTOutputStream());
			}
			setRequest((OZDataModuleImpl) getDataModule(), ids);
			ids.setNumericDeciamlDisplayZero(getDataModule()
					.getNumericDecimalDisplayZero());
			
			OZDataSet[] detailDataSets = getDetailSets();

			int fetchCount = 0;
			int nFieldCnt = dataFields.length;
			int detailsetCount = detailDataSets.length;

			Object data = null;

			ResultSetMetaData rsmd = ozrst.getMetaData();
			int dbmsColCount = rsmd.getColumnCount();
			HashMap<String, String> dbmsFieldMapper = new HashMap<String, String>();
			for (int i = 0; i < dbmsColCount; i++) {
				String colName = rsmd.getColumnLabel(i + 1);
				if (this.dataStore instanceof OZDBMS) {
					colName = ((OZDBMS) this.dataStore)
							.stringFromStore(colName);
				}
				dbmsFieldMapper.put(colName, colName);
			}

			if (dataStore instanceof OZDBMS) {
				for (int i = 0; i < nFieldCnt; i++) {
					if (dbmsFieldMapper.containsKey(dataFields[i].getFieldName())) {
						dataFields[i].setEncodingFieldName(((OZDBMS) dataStore)
								.stringToStore(dbmsFieldMapper
										.get(dataFields[i].getFieldName())));
					}
				}
			}

			// A single memory stream is reused for every row by reset; a new OZDataOutputStream
			// wraps it each row, so each row is serialized on its own.
			MemoryOutputStream mos = new MemoryOutputStream();
			OZDataOutputStream dos = null;
			byte[] rowBuff = null;
			int rowLen = 0;
			OZResultSet ozDummyRS = null;

			boolean isXML = "XML".equals(getDataModule().getServiceType());
			while (ozrst.next() && (maxRow == 0 || fetchCount < maxRow)) {
				data = null;

				if (isShadowSet)
					ids.SetStartPosition();

				mos.reset();
				dos = new OZDataOutputStream(mos);

				for (int i = 0; i < nFieldCnt; i++) {
					if (dbmsFieldMapper.containsKey(dataFields[i].getFieldName())) {
						// Each value is serialized into dos as well as returned for setValue.
						data = ids.fillDataRealTime(dos, ozrst, dataFields[i]
								.getEncFieldName(), dataFields[i]
								.getFieldType(), dataFields[i].isDecrypt);
					} else {
						if ((i + 1) > dbmsColCount) {
							if (ozDummyRS == null) {
								// fields beyond the result set's columns are read from an empty result set
								ozDummyRS = new OZResultSet(new NullResultSet());
								cat.warn("ODI column count["
										+ nFieldCnt
										+ "] is greater than the Resultset column count["
										+ dbmsColCount + "].");
							}
							data = ids.fillDataRealTime(dos, ozDummyRS,
									dataFields[i].getFieldName(), dataFields[i]
											.getFieldType(),
									dataFields[i].isDecrypt);
						} else {
							data = ids.fillDataRealTime(dos, ozrst, rsmd
									.getColumnLabel(i + 1), dataFields[i]
									.getFieldType(), dataFields[i].isDecrypt);
						}
					}
					dataFields[i].setValue(data);
				}

				if (isXML) {
					int calcFieldsCount = calcFields.length;
					for (int i = 0; i < calcFieldsCount; i++) {
						data = ids.fillDataRealTime(dos, calcFields[i]
								.getWebServiceValue(), calcFields[i]
								.getFieldName(), calcFields[i].getFieldType(),
								calcFields[i].isDecrypt);
					}
				}
				
				// Only the first rowLen bytes of the buffer hold the current row.
				rowBuff = mos.getBuffer();
				rowLen = mos.size();
				mos.close();
				dos.close();

				// Shadow sources also store the serialized row in ids and advance it, so the
				// shadow data matches what was streamed.
				if (isShadowSet) {
					ids.fillDataForShadowORG(rowBuff, 0, rowLen);
					ids.next();
				}

				// Row record: byte 18, set ID, payload length, then payload, written identically
				// to the stream and to the module's real-time cache. Hidden sets write neither.
				if (!hidden) {
					oos.writeByte(18);
					oos.writeInt(ids.GetSetID());
					oos.writeInt(rowLen);
					if (rowLen > 0)
						oos.write(rowBuff, 0, rowLen);
					dm.WriteRTCacheByte((byte) 18);
					dm.WriteRTCacheInt(ids.GetSetID());
					dm.WriteRTCacheInt(rowLen);
					if (rowLen > 0)
						dm.WriteRTCache(rowBuff, 0, rowLen);
				}

				// Counted after the row is written; detail rows are streamed right after their
				// master row, so their records interleave.
				fetchCount++;
				// get detail set
				for (int i = 0; i < detailsetCount; i++) {
					detailDataSets[i].BindRealTimeReport(dm, oos);
				}
			}

			// 4. dm에 데이터 세트를 입력하기
			if (!hidden) {
				oos.writeByte(19);
				oos.writeInt(ids.GetSetID());
				dm.WriteRTCacheByte((byte) 19);
				dm.WriteRTCacheInt(ids.GetSetID());
			}
			ids.endup();
			endBind(ids);

			if (getFlushOnEnd()) {
				oos.flush();
				cat.info("<" + getDataModule().getODIFilename()
						+ " Set Name : " + getName()
						+ "> Flushed on end of data set binding.");
			}

			if (cat.isDebugEnabled()) {
				cat.debug("<" + getDataModule().getODIFilename()
						+ " Set Name : " + getName() + ", " + fetchCount
						+ getExecuteTime(start) + "> data-binding complete.");
			}

			// The group records how many rows were streamed, including the case of zero.
			idsg.rowCountForRealtimeShadow = fetchCount;

		} catch (java.sql.SQLException sqle) {
			String errMsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS:"
					+ sqle.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(),
					getName(), errMsg), sqle);
			throw ExceptionFactory.createBindException(10101006, getName(),
					errMsg, sqle);
		} catch (IOException ioe) {
			String errMsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(),
					getName(), errMsg), ioe);

			throw ExceptionFactory.createBindException(10101007, getName(),
					errMsg, ioe);
		} finally {
			try {
				((OZDataModuleImpl) getDataModule()).fireScriptEvent(3007, this);
			} finally {
				// Clearing ozrst keeps getOZResultSet from returning an already released cursor.
				if (ozrst != null) {
					releaseResultSet(ozrst);
					ozrst = null;
				}
			}

			if (ozconn != null) {
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
		}
	}

	/**
	 * Unlike bind, this does not check IsInvalidSet, does not set a meta set on ids and does not
	 * bind detail sets; rows are copied the same way and the data set is added to the group at the
	 * end.
	 */
	@Override
	public final void BindBatchApplication(IDataModule dm)
			throws OZBindException {

		startBind();

		OZResultSet rsClient = null;
		OZJSResultSet rsJS = null;

		try {
			// 2. Database 접속하기
			if (((OZDataModuleImpl) getDataModule()).fireScriptEvent(3003, this)) {
				try {
					rsJS = (OZJSResultSet) getDataModule().getScriptModule()
							.getEventResult();
					rsClient = new OZResultSet(rsJS.getResultSet());
				} catch (Throwable ie) {
					cat.error("<" + getName()
							+ "> Java Script Data Set JSResultSet error :"
							+ ie.getMessage());
					if (!getDataModule().isIgnoreJavaScriptError())
						throw ExceptionFactory.createBindException(25001000,
								getName(), ie.getMessage());
				}
			}

			if (rsClient == null) {
				rsClient = new OZResultSet(getResultSet());
			}

			long start = System.currentTimeMillis();

			// 3. 데이터를 읽어서 전송이 가능한 형태로 변환하기
			// 3.1 RDS에서 데이터를 추출 가능하도록 처리하기

			// 테이블의 컬롬 정보 구하기
			if (dynamicFieldInfo) {
				makeDataFieldsFromResultSet(rsClient);
			}

			IDataSetGrp idsg = GetIDataSetGrp(dm);
			IDataSet ids = GetIDataSet();
			// Here the request is applied before the output stream is set, the reverse of bind's
			// order.
			setRequest((OZDataModuleImpl) getDataModule(), ids);
			ids.SetOutputStream(dm.GetOutputStream(idsg.GetHidden(), name));
			ids.setNumericDeciamlDisplayZero(getDataModule()
					.getNumericDecimalDisplayZero());

			int fetchCount = 0;
			int nFieldCnt = dataFields.length;

			Object data = null;

			ResultSetMetaData rsmd = rsClient.getMetaData();
			int dbmsColCount = rsmd.getColumnCount();
			HashMap<String, String> dbmsFieldMapper = new HashMap<String, String>();
			for (int i = 0; i < dbmsColCount; i++) {
				String colName = rsmd.getColumnLabel(i + 1);
				if (this.dataStore instanceof OZDBMS) {
					colName = ((OZDBMS) this.dataStore)
							.stringFromStore(colName);
				}
				dbmsFieldMapper.put(colName, colName);
			}

			if (dataStore instanceof OZDBMS) {
				for (int i = 0; i < nFieldCnt; i++) {
					if (dbmsFieldMapper.containsKey(dataFields[i].getFieldName())) {
						dataFields[i].setEncodingFieldName(((OZDBMS) dataStore)
								.stringToStore(dbmsFieldMapper
										.get(dataFields[i].getFieldName())));
					}
				}
			}
			boolean isXML = "XML".equals(getDataModule().getServiceType());
			OZResultSet ozDummyRS = null;
			while (rsClient.next() && (maxRow == 0 || fetchCount < maxRow)) {
				fetchCount++;
				data = null;

				ids.SetStartPosition();

				for (int i = 0; i < nFieldCnt; i++) {
					if (dbmsFieldMapper.containsKey(dataFields[i].getFieldName())) {
						data = ids.fillData(rsClient,
								dataFields[i].getEncFieldName(), dataFields[i]
										.getFieldType(),
								dataFields[i].isDecrypt);
					} else {
						if ((i + 1) > dbmsColCount) {
							if (ozDummyRS == null) {
								// fields beyond the result set's columns are read from an empty result set
								ozDummyRS = new OZResultSet(new NullResultSet());
								cat.warn("ODI column count["
										+ nFieldCnt
										+ "] is greater than the Resultset column count["
										+ dbmsColCount + "].");
							}
							data = ids.fillData(ozDummyRS,
									dataFields[i].getFieldName(), dataFields[i]
											.getFieldType(),
									dataFields[i].isDecrypt);
						} else {
							data = ids.fillData(rsClient, rsmd
									.getColumnLabel(i + 1), dataFields[i]
									.getFieldType(), dataFields[i].isDecrypt);
						}
					}
					dataFields[i].setValue(data);
				}

				if (isXML) {
					int calcFieldsCount = calcFields.length;
					for (int i = 0; i < calcFieldsCount; i++) {
						data = ids.fillData(calcFields[i]
								.getWebServiceValue(), calcFields[i]
								.getFieldName(), calcFields[i].getFieldType(),
								calcFields[i].isDecrypt);
					}
				}

				ids.next();
			}

			// 4. dm에 데이터 세트를 입력하기
			ids.endup();
			endBind(ids);
			idsg.AddDataSet(ids);

			if (cat.isDebugEnabled()) {
				cat.debug("<" + getDataModule().getODIFilename()
						+ " Set Name : " + getName() + ", " + fetchCount
						+ getExecuteTime(start) + "> data-binding complete.");
			}

		} catch (java.sql.SQLException sqle) {
			String errMsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS:"
					+ sqle.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(),
					getName(), errMsg), sqle);
			throw ExceptionFactory.createBindException(10101006, getName(),
					errMsg, sqle);
		} catch (IOException ioe) {
			String errMsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(),
					getName(), errMsg), ioe);
			throw ExceptionFactory.createBindException(10101007, getName(),
					errMsg, ioe);
		} finally {
			try {
				((OZDataModuleImpl) getDataModule()).fireScriptEvent(3007, this);
			} finally {
				if (rsClient != null)
					releaseResultSet(rsClient);
			}

			if (ozconn != null) {
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// 행 단위로 데이터를 실시간 전송하기
	// //////////////////////////////////////////////////////////////////////////
	@Override
	public final void BindRealTimeApplication(IDataModule dm,
			OZDataOutputStream oos) throws OZBindException {

		// Like BindRealTimeReport but reads through a local cursor, leaving the cached ozrst
		// untouched. It has no flush on start or end, and it does not record
		// rowCountForRealtimeShadow.
		setBindType(16);

		OZDataModule ozd = getDataModule();
		if (ozd.IsInvalidSet(name))
			return;

		startBind();
		OZResultSet rsClient = null;
		OZJSResultSet rsJS = null;

		try {
			// 2. Database 접속하기
			if (((OZDataModuleImpl) getDataModule()).fireScriptEvent(3003, this)) {
				try {
					rsJS = (OZJSResultSet) ozd.getScriptModule()
							.getEventResult();
					rsClient = new OZResultSet(rsJS.getResultSet());
				} catch (Throwable ie) {
					cat.error("<" + getName()
							+ "> Java Script Data Set JSResultSet error :"
							+ ie.getMessage());
					if (!ozd.isIgnoreJavaScriptError())
						throw ExceptionFactory.createBindException(25001000,
								getName(), ie.getMessage());
				}
			}

			if (rsClient == null) {
				rsClient = new OZResultSet(getResultSet());
			}

			long start = System.currentTimeMillis();

			// 3. 데이터를 읽어서 전송이 가능한 형태로 변환하기
			// 3.1 RDS에서 데이터를 추출 가능하도록 처리하기

			// 테이블의 컬롬 정보 구하기
			if (dynamicFieldInfo) {
				makeDataFieldsFromResultSet(rsClient);
			}

			IDataSetGrp idsg = GetIDataSetGrp(dm, oos);
			IDataSet ids = GetIDataSet();
			ids.SetSetID(idsg.GetSetIDIndex());
			ids.SetMetaSet(idsg.GetMetaSet());
			boolean isShadowSet = this.isShadowSetSource();
			if (isShadowSet) {
				ids.SetOutputStream(dm.GetShadowSourceStream(this.getName()));
			} else {
				ids.SetOutputStream(dm.GetRTOutputStream());
			}
			setRequest((OZDataModuleImpl) getDataModule(), ids);
			ids.setNumericDeciamlDisplayZero(getDataModule()
					.getNumericDecimalDisplayZero());
			
			OZDataSet[] detailDataSets = getDetailSets();

			int fetchCount = 0;
			int nFieldCnt = dataFields.length;
			int detailsetCount = detailDataSets.length;
			// The set's own setting wins; 0 falls back to the global first-row value.
			int reportingFrequent = getConcurrentFirstRow();
			if (reportingFrequent == 0) {
				reportingFrequent = DataBindInfoManager.getFirstRow();
			}
			Object data = null;

			ResultSetMetaData rsmd = rsClient.getMetaData();
			int dbmsColCount = rsmd.getColumnCount();
			HashMap<String, String> dbmsFieldMapper = new HashMap<String, String>();
			for (int i = 0; i < dbmsColCount; i++) {
				String colName = rsmd.getColumnLabel(i + 1);
				if (this.dataStore instanceof OZDBMS) {
					colName = ((OZDBMS) this.dataStore)
							.stringFromStore(colName);
				}
				dbmsFieldMapper.put(colName, colName);
			}

			if (dataStore instanceof OZDBMS) {
				for (int i = 0; i < nFieldCnt; i++) {
					if (dbmsFieldMapper.containsKey(dataFields[i].getFieldName())) {
						dataFields[i].setEncodingFieldName(((OZDBMS) dataStore)
								.stringToStore(dbmsFieldMapper
										.get(dataFields[i].getFieldName())));
					}
				}
			}

			MemoryOutputStream mos = new MemoryOutputStream();
			OZDataOutputStream dos = null;
			byte[] rowBuff = null;
			int rowLen = 0;
			boolean isXML = "XML".equals(getDataModule().getServiceType());

			OZResultSet ozDummyRS = null;
			while (rsClient.next() && (maxRow == 0 || fetchCount < maxRow)) {
				data = null;

				if (isShadowSet)
					ids.SetStartPosition();

				mos.reset();
				dos = new OZDataOutputStream(mos);

				for (int i = 0; i < nFieldCnt; i++) {
					if (dbmsFieldMapper.containsKey(dataFields[i].getFieldName())) {
						data = ids.fillDataRealTime(dos, rsClient, dataFields[i]
								.getEncFieldName(), dataFields[i]
								.getFieldType(), dataFields[i].isDecrypt);
					} else {
						if ((i + 1) > dbmsColCount) {
							if (ozDummyRS == null) {
								// fields beyond the result set's columns are read from an empty result set
								ozDummyRS = new OZResultSet(new NullResultSet());
								cat.warn("ODI column count["
										+ nFieldCnt
										+ "] is greater than the Resultset column count["
										+ dbmsColCount + "].");
							}
							data = ids.fillDataRealTime(dos, ozDummyRS,
									dataFields[i].getFieldName(), dataFields[i]
											.getFieldType(),
									dataFields[i].isDecrypt);
						} else {
							data = ids.fillDataRealTime(dos, rsClient, rsmd
									.getColumnLabel(i + 1), dataFields[i]
									.getFieldType(), dataFields[i].isDecrypt);
						}
					}
					dataFields[i].setValue(data);
				}

				if (isXML) {
					int calcFieldsCount = calcFields.length;
					for (int i = 0; i < calcFieldsCount; i++) {
						data = ids.fillDataRealTime(dos, calcFields[i]
								.getWebServiceValue(), calcFields[i]
								.getFieldName(), calcFields[i].getFieldType(),
								calcFields[i].isDecrypt);
					}
				}
				
				rowBuff = mos.getBuffer();
				rowLen = mos.size();
				mos.close();
				dos.close();

				if (isShadowSet) {
					ids.fillDataForShadowORG(rowBuff, 0, rowLen);
					ids.next();
				}

				if (!hidden) {
					oos.writeByte(18);
					oos.writeInt(ids.GetSetID());
					oos.writeInt(rowLen);
					if (rowLen > 0)
						oos.write(rowBuff, 0, rowLen);

					dm.WriteRTCacheByte((byte) 18);
					dm.WriteRTCacheInt(ids.GetSetID());
					dm.WriteRTCacheInt(rowLen);
					if (rowLen > 0)
						dm.WriteRTCache(rowBuff, 0, rowLen);
				}

				// flush once the first rows have been written
				if (++fetchCount == reportingFrequent) {
					oos.flush();
					cat.debug("<" + getDataModule().getODIFilename()
							+ " Set Name : " + getName() + ", "
							+ reportingFrequent + "> first flush");
				}
			}

			if (!hidden) {
				oos.writeByte(19);
				oos.writeInt(ids.GetSetID());
				dm.WriteRTCacheByte((byte) 19);
				dm.WriteRTCacheInt(ids.GetSetID());
			}
			// 4. dm에 데이터 세트를 입력하기
			ids.endup();
			endBind(ids);

			if (cat.isDebugEnabled()) {
				cat.debug("<" + getDataModule().getODIFilename()
						+ " Set Name : " + getName() + ", " + fetchCount
						+ getExecuteTime(start) + "> data-binding complete.");
			}
		} catch (java.sql.SQLException sqle) {
			String errMsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS:"
					+ sqle.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(),
					getName(), errMsg), sqle);
			throw ExceptionFactory.createBindException(10101006, getName(),
					errMsg, sqle);
		} catch (IOException ioe) {
			String errMsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(),
					getName(), errMsg), ioe);

			throw ExceptionFactory.createBindException(10101007, getName(),
					errMsg, ioe);
		} finally {
			try {
				((OZDataModuleImpl) getDataModule()).fireScriptEvent(3007, this);
			} finally {
				if (rsClient != null)
					releaseResultSet(rsClient);
			}

			if (ozconn != null) {
				connpool.releaseConnection(ozconn);
				connpool = null;
				ozconn = null;
			}
		}
	}

	/**
	 * Copies the single row rsClient is already positioned on; it does not call next or release
	 * the cursor. The row is converted into an HC data set that is reused across calls, and null
	 * is returned for an invalid set. Fields are read by plain field name.
	 */
	public HCDataSet bindORGRealTimeForShadow(OZResultSet rsClient)
			throws OZBindException {

		OZDataModule ozd = getDataModule();
		if (ozd.IsInvalidSet(name))
			return null;

		startBind();

		try {
			if (dynamicFieldInfo) {
				makeDataFieldsFromResultSet(rsClient);
			}

			IDataSetGrp idsg = GetIDataSetGrp(ozd.getBindModule());

			// Reused between calls and reset to null only by getOZResultSet, so each shadow cycle
			// starts with one data set.
			if (this.idsForShadowRealTime == null) {
				this.idsForShadowRealTime = GetIDataSet();
			}
			this.idsForShadowRealTime.SetMetaSet(idsg.GetMetaSet());
			this.idsForShadowRealTime.SetOutputStream(ozd.getBindModule()
					.GetOutputStream(idsg.GetHidden(), name));
			this.idsForShadowRealTime.setNumericDeciamlDisplayZero(getDataModule()
					.getNumericDecimalDisplayZero());

			int nFieldCnt = dataFields.length;
			Object data = null;

			// The single row is written, ended and closed in this call, so each call produces a
			// one-row data set.
			this.idsForShadowRealTime.SetStartPosition();
			for (int i = 0; i < nFieldCnt; i++) {
				data = this.idsForShadowRealTime.fillData(rsClient,
						dataFields[i].getFieldName(), dataFields[i]
								.getFieldType(), dataFields[i].isDecrypt);
				dataFields[i].setValue(data);
			}
			this.idsForShadowRealTime.SetRecordInfo(null);
			this.idsForShadowRealTime.next();
			this.idsForShadowRealTime.endup();

			endBind(this.idsForShadowRealTime);

			// First call converts into a new HC data set. Later calls close the previous one and
			// convert the new row into that same object, which is returned again.
			if (this.hcdsForShadowRealTime == null) {
				ConvertI2HC conv = new ConvertI2HC();
				if (conv == null) {
					throw new IOException("out of memory");
				}
				this.hcdsForShadowRealTime = conv.Transe(
						this.idsForShadowRealTime, ozd.getBindModule(),
						idsg.GetDataSetName());
			} else {
				((HCAbstractDataSet) this.hcdsForShadowRealTime).Close();
				this.hcdsForShadowRealTime = ConvertI2HC.Transe(
						(HCAbstractDataSet) this.hcdsForShadowRealTime,
						this.idsForShadowRealTime, ozd
								.getBindModule());
			}
			return this.hcdsForShadowRealTime;
		} catch (java.sql.SQLException sqle) {
			String errMsg = "Fail to read data from java.sql.ResultSet of UDS or DBMS:"
					+ sqle.getMessage();
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(),
					getName(), errMsg), sqle);
			throw ExceptionFactory.createBindException(10101006, getName(),
					errMsg, sqle);
		} catch (IOException ioe) {
			String errMsg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(),
					getName(), errMsg), ioe);
			throw ExceptionFactory.createBindException(10101007, getName(),
					errMsg, ioe);
		}
	}

	/**
	 * Returns the buffered text untrimmed, unlike query.
	 */
	public String GetText() {
		return this.textBuffer.toString();
	}

	@Override
	public void PrintInfo(PrintStream ps) {
		ps.println("<<OZRSDataSet Info>>");
		super.PrintInfo(ps);
		ps.println("_text buffer : " + textBuffer.toString());
		ps.println("query: " + query);
		ps.println("use script: " + scriptEnabled);
		ps.println("<</OZRSDataSet Info>>");
		ps.println();
	}

	/**
	 * Builds the tail of the completion log line. For example, a start 250 ms ago gives "rows,
	 * 250msec", with the caller placing the row count before it.
	 */
	protected String getExecuteTime(long start) {
		return "rows, " + (System.currentTimeMillis() - start) + "msec";
	}

	/**
	 * Holds the values that inQuery splits out, keyed by the running reference number as a string.
	 * inQuery only adds to it, and a repeated key replaces the earlier value.
	 */
	protected Hashtable inValues = new Hashtable();
	/**
	 * Separates the prefix from the parameter name inside a reference, as in "OZParam.ids" giving
	 * "ids".
	 */
	private String delimiter = ".";
	/**
	 * Matched against the lowercased text before a parameter reference.
	 */
	private String inKeyword = "in";
	/**
	 * Tokens starting with this text are treated as parameter references.
	 */
	private String paramPrefix = "OZParam";

	/**
	 * Expands parameters used after an IN keyword into one parameter
	 * reference per value; the values are kept in inValues.
	 */
	public String inQuery(String source, String keyword) {
		// Splits on keyword and reinserts it, so pieces alternate text, keyword, text. A reference
		// at index i has its opening keyword at i-1 and the preceding text at i-2. For example,
		// with keyword "#", "id in (#OZParam.ids#)" and value "1,2,3", the reference becomes
		// "#OZParam.ids# , #OZParam.ids# , #OZParam.ids#". inValues then gets "1","2","3" under
		// the keys "1","2","3".
		Vector indexs = new Vector();
		String[] splited = addDelim(StringSplitter.split(source, keyword), keyword);
		int off = 0;
		try {
			for (int i = 0; i < splited.length; i++) {
				if (!splited[i].startsWith(paramPrefix))
					continue;
				// off numbers every reference in output order; each expanded copy takes one
				// number, so later references keep counting after the expansion.
				off++;
				StringReader reader = new StringReader(splited[i - 2]
						.toLowerCase());
				StringBuffer buffer = new StringBuffer();
				int r = -1;
				// Scans the preceding text. Whenever the buffer ends in "in", it reads ahead past
				// spaces, tabs, line breaks, '(' and quotes. Any other character clears the buffer
				// and resumes scanning, so the buffer still ends in "in" only when "in" is
				// followed by nothing but those characters up to the reference.
				LOOP1: while ((r = reader.read()) != -1) {
					buffer.append((char) r);
					if (buffer.toString().endsWith(inKeyword)) {
						boolean isIn = false;
						while ((r = reader.read()) != -1) {
							char ch = (char) r;
							switch (ch) {
							case ' ':
							case '(':
							case '\'':
							case '\t':
							case '\r':
							case '\n':
								continue;
							}
							isIn = true;
							buffer.delete(0, buffer.length());
							if (isIn) {
								continue LOOP1;
							}
						}
					}
				}
				reader.close();
				if (buffer.toString().endsWith(inKeyword)) {
				
					// Takes the text after the first delimiter; with no delimiter, indexOf gives
					// -1 and the whole token is used.
					String param = splited[i].substring(splited[i]
							.indexOf(delimiter) + 1);
				
					String val = getDataModule().getParameterValue(param);

					String[] vals = splitByWChar(val);

					// A value with one entry or none leaves the reference unchanged and
					// unrecorded, so join keeps its surrounding keywords.
					if (vals == null || vals.length <= 1)
						continue;
					// Recording the index makes join drop the keywords on both sides, since newVal
					// already wraps each copy in them.
					indexs.add(i + "");
					String newVal = "";
					for (int k = 0; k < vals.length; k++) {
						if (newVal.length() == 0) {
							newVal = keyword + splited[i] + keyword;
						} else {
							newVal += " , " + keyword + splited[i] + keyword;
						}
						inValues.put(off++ + "", vals[k]);
					}
					// The loop leaves off one past the last value; stepping back keeps the next
					// reference's increment from skipping a number.
					off--;
					splited[i] = newVal;
				}
			}
		} catch (IOException e) {
		}
		return join(splited, indexs);
	}

	/**
	 * Rebuilds the split pieces with delim between neighbours and not at the ends; ["a","b","c"]
	 * and "#" give ["a","#","b","#","c"]. An empty array gives an empty array.
	 */
	public String[] addDelim(String[] org, String delim) {
		ArrayList buffer = new ArrayList();
		for (int i = 0; i < org.length; i++) {
			buffer.add(org[i]);
			if (i != org.length - 1) {
				buffer.add(delim);
			}
		}
		return (String[]) buffer.toArray(new String[0]);
	}

	/**
	 * Concatenates every piece except those directly before or after a recorded index. The last
	 * piece is always appended without that check. For ["x","#","R","#",")"] with index 2,
	 * elements 1 and 3 are dropped, leaving "xR)".
	 */
	public String join(String[] orgin, Vector indexs) {
		StringBuffer buffer = new StringBuffer();
		int off = orgin.length - 1;
		for (int i = 0; i < off; i++) {
			boolean find = false;
			for (int k = 0; k < indexs.size(); k++) {
				int index = Integer.parseInt(indexs.get(k).toString());
				if (i == index - 1 || i == index + 1) {
					find = true;
					break;
				}
			}
			if (!find) {
				buffer.append(orgin[i]);
			}
		}
		if (off >= 0) {
			buffer.append(orgin[off]);
		}
		return buffer.toString();
	}

	// Splits a comma separated value; a comma after a leading double quote stays in the value.
	public String[] splitByWChar(String src) {
		ArrayList buffer = new ArrayList();
		if (src.length() < 1)
			return new String[0];
		
		StringReader reader = new StringReader(src);
		try {
			int r = -1;
			boolean check = false;
			StringBuffer sBuffer = new StringBuffer();
			
			while ((r = reader.read()) != -1) {
				char ch = (char)r;
				switch(ch){
				case '\"':
					sBuffer.append((char)r);
					// A quote protects commas only when it is the first character of the current
					// value; a second quote, or one in any other position, ends the protection.
					if(sBuffer.length() == 1){
						check = true;
					}else{
						check = false;
					}
					break;
				case ',':
					if(check){
						sBuffer.append((char)r);
						break;
					}
					
					buffer.add(sBuffer.toString());

					sBuffer.delete(0, sBuffer.length());
					break;
				default:
					sBuffer.append((char)r);
					break;
				}
				
			}
			// Adds the text after the last comma, so a value with no comma returns one element.
			buffer.add(sBuffer.toString());
		} catch (IOException e) {
			
		}
		return (String[]) buffer.toArray(new String[0]);
	}

}
