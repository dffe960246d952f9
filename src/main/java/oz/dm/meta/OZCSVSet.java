/*
 * Binds CSV data read from a file or an HTTP source into the report data module. init reads
 * delimiter, null mark, character set, quoting and header options from the data source attributes.
 * getResultSet hands these options to a CSVResultSet, which parses the whole statement stream
 * before returning. The four bind methods then walk that result set row by row. The normal and
 * batch paths write rows through an IDataSet to the module's output stream, while the two
 * real-time paths serialize each row into a memory buffer and emit it as a marked record on the
 * given stream and on the real-time cache. Detail sets are bound once per master row in every path
 * except the batch one.
 */
package oz.dm.meta;

import com.ralreto.jdbc.OZResultSet;

import java.io.IOException;
import java.io.InputStream;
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
 * CSV Data Set Tag Class
 * 
 * This class define methods for data-binding from CSV file.
 * 
 */
public final class OZCSVSet extends OZRSDataSet2 {
	/**
	 * init assigns all seven option fields from the data source attributes, so values set through
	 * the setters before init are overwritten; getResultSet reads whatever the fields hold at call
	 * time.
	 */
	private boolean hasFieldType;
	private String fieldDelimiter;
	private String characterSet;
	private String nullMark;
	/**
	 * Copied unchanged into the CSVResultSet; this class does not interpret it.
	 */
	private String checkError;
	/**
	 * Like fieldDelimiter, passed through the data store's replaceParameter before reaching the
	 * parser, so it may contain parameter references.
	 */
	private String lineDelimiter;
	private boolean hasQuoter;

	/**
	 * Set characterset String
	 * 
	 * @param value
	 *            characterset
	 * @see #getCharacterSet
	 */
	public final void setCharacterSet(String value) {
		characterSet = value;
	}

	/**
	 * Set has field type
	 * 
	 * @param value
	 *            if plain file has field type in the first line, set "true" and otherwise "false"
	 * @see #getHasFieldType
	 */
	public final void setHasFieldType(boolean value) {
		hasFieldType = value;
	}

	/**
	 * Set whether values are enclosed in double quotes
	 * 
	 * @param value
	 *            <code>true</code> : has double quotes
	 * @see #getHasQuoter
	 */
	public final void setHasQuoter(boolean value) {
		hasQuoter = value;
	}

	/**
	 * Set field delimeter of the plain text file
	 * 
	 * @param value
	 *            field delimeter
	 * @see #getFieldDelimeter
	 */
	public final void setFieldDelimeter(String value) {
		fieldDelimiter = value;
	}

	/**
	 * Set Nullmark Character
	 * 
	 * @param value
	 *            nullmark
	 * @see #getNullMark
	 */
	public final void setNullMark(String value) {
		nullMark = value;
	}

	/**
	 * Get characterset String
	 * 
	 * @see #setCharacterSet
	 */
	public final String getCharacterSet() {
		return characterSet;
	}

	/**
	 * Get has field type
	 * 
	 * @see #setHasFieldType
	 */
	public final boolean getHasFieldType() {
		return hasFieldType;
	}

	/**
	 * Get whether values are enclosed in double quotes
	 * 
	 * @see #setHasQuoter
	 */
	public final boolean getHasQuoter() {
		return hasQuoter;
	}

	/**
	 * Get field delimeter
	 * 
	 * @see #setFieldDelimeter
	 */
	public final String getFieldDelimeter() {
		return fieldDelimiter;
	}

	/**
	 * Get NULLMARK
	 * 
	 * @see #setNullMark
	 */
	public final String getNullMark() {
		return nullMark;
	}

	public final String getCheckError() {
		return checkError;
	}

	public final void setCheckError(String value) {
		this.checkError = value;
	}

	public final String getLineDelimiter() {
		return lineDelimiter;
	}

	public final void setLineDelimiter(String value) {
		this.lineDelimiter = value;
	}

	/**
	 * OZCSVSet initialization
	 * 
	 * @throws OZBindException
	 * @exception oz.dm.OZBindException
	 *                in case that exception has been happened
	 */
	@Override
	public void init() throws OZBindException {
		// One-element array used as an out parameter: getDataSourceAttribute sets element 0 to
		// tell whether the returned attributes belong to this set.
		boolean[] isOwnAttr = new boolean[1]; // get variant

		// The source kind is "FILE" only when the data store is an OZFileStore; any other store is
		// looked up as "HTTP". getAttr is evaluated here, so the statement's attributes are merged
		// into backupAttributeList first.
		AttributeList dataSrcAttr = ((OZAbstractDataStore) dataStore).getDataSourceAttribute((dataStore instanceof OZFileStore) ? "FILE" : "HTTP",
				this.getAttr(), isOwnAttr);

		// get attributes
		nullMark = dataSrcAttr.getValue("NULLMARK");
		fieldDelimiter = dataSrcAttr.getValue("FIELDDELIMETER");
		characterSet = dataSrcAttr.getValue("CHARACTERSET");
		// A missing attribute or any value other than a case-insensitive "true" leaves the flag
		// false; HASDOUBLEQUOTES is handled the same way below.
		hasFieldType = "true".equalsIgnoreCase(dataSrcAttr.getValue("HASFIELDTYPE"));
		checkError = dataSrcAttr.getValue("CHECKERROR");
		lineDelimiter = dataSrcAttr.getValue("LINEDELIMITER");
		hasQuoter = "true".equalsIgnoreCase(dataSrcAttr.getValue("HASDOUBLEQUOTES"));

		((OZAbstractStatement) statement).setupDataSource(isOwnAttr[0] ? dataSrcAttr : statement.getAttr());
	}

	/**
	 * Returns Set Tag's Attributes merged with the statement's Attributes. The NAME attribute is
	 * only taken from the statement when none is set yet.
	 * 
	 * @return Sets Tag's Attributes merged with the statement's Attributes
	 */
	@Override
	public AttributeList getAttr() {
		// Statement attributes overwrite same-named entries in backupAttributeList on every call,
		// so the returned list is shared and mutated rather than built fresh.
		AttributeList attrPassedToStatement = statement.getAttr();

		// merge attrs(this & dataSrc)
		for (int i = 0, len = attrPassedToStatement.getLength(); i < len; i++) {
			// NAME is matched case-insensitively but is copied only when the set has no usable
			// name. For example, if the stored NAME is "sales" and the statement's is "q1",
			// "sales" is kept; if the stored NAME is empty, it becomes "q1".
			if (attrPassedToStatement.getName(i).equalsIgnoreCase("NAME")) {
				if (StringUtil2.isNullOrEmpty(backupAttributeList.get("NAME"))) {
					backupAttributeList.put(attrPassedToStatement.getName(i), attrPassedToStatement
							.getValue(i));
				}
			} else {
				backupAttributeList.put(attrPassedToStatement.getName(i), attrPassedToStatement.getValue(i));
			}

		}
		return backupAttributeList;
	}

	/**
	 * Get ResultSet from CSV File (or Servlet Output)
	 * 
	 * @param dmInstance
	 *            Data Model Instance
	 * @throws oz.dm.OZBindException
	 *             Exception while getting ResultSet from the CSV source
	 * @return CSV ResultSet Data ResultSet from CSV File (or Servlet Output)
	 * @see #releaseResultSet(ResultSet)
	 */
	@Override
	public ResultSet getResultSet(IDataModule dmInstance) throws OZBindException {
		// The character set is given to an HTTP statement before its stream is requested on the
		// next line.
		if (statement instanceof OZHTTPStatement) {
			((OZHTTPStatement) statement).setCharset(characterSet);
		}

		InputStream statementStream = statement.getStream();

		// make CSVResultSet Object & set Attributes of OZCSVSet
		CSVResultSet plainResultSet = new CSVResultSet(getName());
		plainResultSet.setHasFieldType(hasFieldType);
		// Only the two delimiters go through replaceParameter; nullMark, characterSet and
		// checkError are passed as stored.
		plainResultSet.setFieldDelimeter(((OZAbstractDataStore) getDataStore())
				.replaceParameter(fieldDelimiter));
		plainResultSet.setNullMark(nullMark);
		plainResultSet.setCharacterSet(characterSet);
		plainResultSet.setCheckError(checkError);
		plainResultSet.setHasQuoter(hasQuoter);
		plainResultSet.setLineDelimiter(((OZAbstractDataStore) getDataStore())
				.replaceParameter(lineDelimiter));

		// The file name is the file path for a file statement or the URL for an HTTP statement;
		// for any other statement type it is left unset.
		if (statement instanceof OZFileStatement) {
			plainResultSet.setFileName(((OZFileStatement) statement).getFileName());

		} else if (statement instanceof OZHTTPStatement) {
			plainResultSet.setFileName(((OZHTTPStatement) statement).getURL());
		}
		plainResultSet.setODIFilename(getDataModule().getODIFilename());

		// parse
		plainResultSet.parse(statementStream);

		return plainResultSet;
	}

	/**
	 * Close the ResultSet returned from getResultSet(IDataModule) and release the statement
	 * 
	 * @param rs
	 *            Result Set
	 * @see #getResultSet(oz.dm.intermediate.IDataModule)
	 */
	@Override
	public void releaseResultSet(ResultSet rs) {
		// Both calls share one try block, so if close throws, statement.release is skipped and
		// only a warning is logged.
		try {
			if (rs != null) {
				rs.close();
			}
			statement.release();
		} catch (SQLException e) {
			cat.warn("<" + getName() + "> " + "Error in closing ResultSet", e);
		}
	}

	/**
	 * Closes only the result set and leaves the statement alone; the bind methods call it on their
	 * failure paths, while releaseResultSet is called on success.
	 */
	private void closeResultSet(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			cat.warn("<" + getName() + "> " + "Error in closing ResultSet", e);
		}
	}

	/**
	 * Bind ResultSet for Normal Report
	 * 
	 * @param dmInstance
	 *            Data Model Instance
	 * @throws OZBindException
	 *             Errors from getResultSet & fillData
	 */
	@Override
	public void bind(IDataModule dmInstance) throws OZBindException {
		// A set marked invalid in the data module is skipped entirely: nothing is written and no
		// detail set is bound.
		if (getDataModule().IsInvalidSet(name)) {
			return;
		}

		startBind();

		OZResultSet dbResultSet = null;
		try {
			// getResultSet parses the full CSV input here, so parse errors surface before any row
			// is written.
			dbResultSet = new OZResultSet(getResultSet(dmInstance));
			// Despite its name, this holds the start time in milliseconds, taken after parsing, so
			// the logged time covers binding only.
			long nanos = System.currentTimeMillis();

			// makeDataFieldsFromResultSet runs before dataFields.length is read below, so the
			// count reflects whatever it sets.
			if (dynamicFieldInfo) {
				makeDataFieldsFromResultSet(dbResultSet);
			}

			IDataSetGrp ds = GetIDataSetGrp(dmInstance);

			IDataSet idataSet = GetIDataSet();
			idataSet.SetMetaSet(ds.GetMetaSet());
			idataSet.SetOutputStream(dmInstance.GetOutputStream(ds.GetHidden(), name));
			idataSet.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			OZDataSet[] dss = getDetailSets();
			int i = 0;
			int fieldCount = dataFields.length;
			int dsCount = dss.length;
			int fetchedRowsCount = 0;

			boolean xml = "XML".equals(getDataModule().getServiceType());

			// next() is evaluated before the limit test, and a maxRow of 0 means no limit. With
			// maxRow = 3, the cursor is advanced a fourth time before the count check ends the
			// loop.
			while (dbResultSet.next() && (maxRow == 0 || fetchedRowsCount < maxRow)) {
				fetchedRowsCount++;

				Object obj = null;

				idataSet.SetStartPosition();

				for (i = 0; i < fieldCount; i++) {
					obj = idataSet.fillData(dbResultSet, dataFields[i].getFieldName(),
							dataFields[i].getFieldType(), dataFields[i].isDecrypt);
					// Each value is also stored on its field before the detail sets bind for this
					// row.
					dataFields[i].setValue(obj);
				}

				// Calculated fields are written only when the module's service type is "XML", and
				// their values come from getWebServiceValue rather than from the CSV row.
				if (xml) {
					int calcCount = calcFields.length;
					for (i = 0; i < calcCount; i++) {
						idataSet.fillData(calcFields[i].getWebServiceValue(),
								calcFields[i].getFieldName(), calcFields[i].getFieldType(),
								calcFields[i].isDecrypt);
					}
				}

				idataSet.next();

				// Every detail set binds once per master row, after the master row has been
				// completed by idataSet.next().
				for (i = 0; i < dsCount; i++) {
					dss[i].bind(dmInstance);
				}
			}
			// endup, endBind and AddDataSet run only after the loop completes normally; an
			// exception skips them, so the set is never added to the group.
			idataSet.endup();
			endBind(idataSet);

			ds.AddDataSet(idataSet);

			if (cat.isDebugEnabled()) {
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", "
						+ fetchedRowsCount + formatElapsed(nanos) + "> data-binding complete.");
			}

		} catch (SQLException e) {
			// Failure paths close the result set but do not release the statement. SQL errors are
			// reported with code 10101006 and I/O errors with 10101007.
			if (dbResultSet != null) {
				closeResultSet(dbResultSet);
			}
			String msg = "Fail to read data.";
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), msg), e);
			throw ExceptionFactory.createBindException(10101006, getName(), msg, e);
		} catch (java.io.IOException ioe) {
			if (dbResultSet != null) {
				closeResultSet(dbResultSet);
			}
			String msg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), msg), ioe);
			throw ExceptionFactory.createBindException(10101007, getName(), msg, ioe);
		}
		if (dbResultSet != null) {
			releaseResultSet(dbResultSet);
		}
	}

	/**
	 * Unlike bind, this path does not check IsInvalidSet, set the meta set, store field values or
	 * bind detail sets; otherwise the row loop is the same.
	 */
	@Override
	public void BindBatchApplication(IDataModule dmInstance) throws OZBindException {
		startBind();
		OZResultSet dbResultSet = null;
		try {
			dbResultSet = new OZResultSet(getResultSet(dmInstance));
			long nanos = System.currentTimeMillis();

			if (dynamicFieldInfo) {
				makeDataFieldsFromResultSet(dbResultSet);
			}

			IDataSetGrp ds = GetIDataSetGrp(dmInstance);

			IDataSet idataSet = GetIDataSet();
			idataSet.SetOutputStream(dmInstance.GetOutputStream(ds.GetHidden(), name));
			idataSet.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			int fetchedRowsCount = 0;
			int fieldCount = dataFields.length;

			boolean xml = "XML".equals(getDataModule().getServiceType());

			while (dbResultSet.next() && (maxRow == 0 || fetchedRowsCount < maxRow)) {
				fetchedRowsCount++;

				idataSet.SetStartPosition();

				for (int j = 0; j < fieldCount; j++) {
					idataSet.fillData(dbResultSet, dataFields[j].getFieldName(), dataFields[j]
							.getFieldType(), dataFields[j].isDecrypt);
				}

				if (xml) {
					int calcCount = calcFields.length;
					for (int j = 0; j < calcCount; j++) {
						idataSet.fillData(calcFields[j].getWebServiceValue(), calcFields[j]
								.getFieldName(), calcFields[j].getFieldType(), calcFields[j]
								.isDecrypt);
					}
				}

				idataSet.next();
			}
			idataSet.endup();
			endBind(idataSet);
			ds.AddDataSet(idataSet);

			if (cat.isDebugEnabled()) {
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", "
						+ fetchedRowsCount + formatElapsed(nanos) + "> data-binding complete.");
			}
		} catch (SQLException e) {
			if (dbResultSet != null) {
				closeResultSet(dbResultSet);
			}
			String msg = "Fail to read data.";
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), msg), e);
			throw ExceptionFactory.createBindException(10101006, getName(), msg, e);
		} catch (java.io.IOException ioe) {
			if (dbResultSet != null) {
				closeResultSet(dbResultSet);
			}
			String msg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), msg), ioe);
			throw ExceptionFactory.createBindException(10101007, getName(), msg, ioe);
		}
		if (dbResultSet != null) {
			releaseResultSet(dbResultSet);
		}
	}

	/*
	 * Bind ResultSet for Real-Time Report
	 */
	@Override
	public void BindRealTimeReport(IDataModule IDM, OZDataOutputStream os) throws OZBindException {
		// The bind type is set before the invalid-set check, so it is recorded even for a skipped
		// set.
		setBindType(16);
		if (getDataModule().IsInvalidSet(name)) {
			return;
		}
		startBind();
		OZResultSet dbResultSet = null;
		try {
			// The optional start flush happens before the group is obtained and before the CSV
			// input is parsed.
			if (getFlushOnStart()) {
				os.flush();
				cat.info("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
						+ "> Flushed on start of data set binding.");
			}
			IDataSetGrp ds = GetIDataSetGrp(IDM, os);

			dbResultSet = new OZResultSet(getResultSet(IDM));
			long nanos = System.currentTimeMillis();

			if (dynamicFieldInfo) {
				makeDataFieldsFromResultSet(dbResultSet);
			}

			IDataSet idataSet = GetIDataSet();

			// The group's set ID index becomes this set's ID, which is written with every record
			// and end marker below.
			idataSet.SetSetID(ds.GetSetIDIndex());
			idataSet.SetMetaSet(ds.GetMetaSet());

			// A shadow source set writes its rows to the module's shadow source stream and also
			// advances the data set per row; otherwise rows go to the real-time output stream and
			// idataSet.next() is not called in the loop.
			boolean restoreSource = isShadowSetSource();

			if (restoreSource) {
				idataSet.SetOutputStream(IDM.GetShadowSourceStream(getName()));
			} else {
				idataSet.SetOutputStream(IDM.GetRTOutputStream());
			}
			idataSet.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			OZDataSet[] dss = getDetailSets();
			int i = 0;
			int fieldCount = dataFields.length;
			int dsCount = dss.length;
			Object value = null;
			int rowsCount = 0;

			MemoryOutputStream mbos = new MemoryOutputStream();

			boolean xml = "XML".equals(getDataModule().getServiceType());

			while (dbResultSet.next() && (maxRow == 0 || rowsCount < maxRow)) {

				Object obj = null;
				rowsCount++;

				if (restoreSource) {
					idataSet.SetStartPosition();
				}

				// The buffer is reset for each row, and a new stream wraps it, so each record
				// holds exactly one row's field bytes.
				mbos.reset();
				OZDataOutputStream localstream = new OZDataOutputStream(mbos);

				for (i = 0; i < fieldCount; i++) {
					obj = idataSet.fillDataRealTime(localstream, dbResultSet,
							dataFields[i].getFieldName(), dataFields[i].getFieldType(),
							dataFields[i].isDecrypt);
					dataFields[i].setValue(obj);
				}

				if (xml) {
					int calcCount = calcFields.length;
					for (i = 0; i < calcCount; i++) {
						idataSet.fillDataRealTime(localstream, calcFields[i].getWebServiceValue(),
								calcFields[i].getFieldName(), calcFields[i].getFieldType(),
								calcFields[i].isDecrypt);
					}
				}

				// Size and backing array are taken before close. Only the first size bytes of the
				// array belong to the current row.
				int size = mbos.size();
				byte[] internalbuf = mbos.getBuffer();
				mbos.close();
				localstream.close();

				if (restoreSource) {
					idataSet.fillDataForShadowORG(internalbuf, 0, size);
					idataSet.next();
				}

				// Each visible row is written as byte 18, the set ID, the payload length and the
				// payload, and the same sequence is mirrored into the real-time cache. A hidden
				// set emits nothing to either.
				if (!hidden) {
					// record marker
					os.writeByte(18);
					os.writeInt(idataSet.GetSetID());

					os.writeInt(size);
					if (size > 0) {
						os.write(internalbuf, 0, size);
					}

					IDM.WriteRTCacheByte((byte) 18);
					IDM.WriteRTCacheInt(idataSet.GetSetID());
					IDM.WriteRTCacheInt(size);
					if (size > 0) {
						IDM.WriteRTCache(internalbuf, 0, size);
					}
				}

				// Detail sets bind after the parent record is written, so their records follow it
				// on the same stream.
				for (i = 0; i < dsCount; i++) {
					dss[i].BindRealTimeReport(IDM, os);
				}
			}

			// The end marker is byte 19 plus the set ID, with no length, and is written only for
			// visible sets, including one with zero rows.
			if (!hidden) {
				// end-of-set marker
				os.writeByte(19);

				os.writeInt(idataSet.GetSetID());

				IDM.WriteRTCacheByte((byte) 19);

				IDM.WriteRTCacheInt(idataSet.GetSetID());
			}

			idataSet.endup();
			endBind(idataSet);

			if (getFlushOnEnd()) {
				os.flush();
				cat.info("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
						+ "> Flushed on end of data set binding.");
			}

			if (cat.isDebugEnabled()) {
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", "
						+ rowsCount + formatElapsed(nanos) + "> data-binding complete.");
			}
			// The row count is stored on the group for shadow use only after a successful run.
			ds.rowCountForRealtimeShadow = rowsCount;
		} catch (SQLException e) {
			if (dbResultSet != null) {
				closeResultSet(dbResultSet);
			}
			String msg = "Fail to read data.";
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), msg), e);
			throw ExceptionFactory.createBindException(10101006, getName(), msg, e);
		} catch (java.io.IOException ioe) {
			if (dbResultSet != null) {
				closeResultSet(dbResultSet);
			}
			String msg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), msg), ioe);
			throw ExceptionFactory.createBindException(10101007, getName(), msg, ioe);
		}
		if (dbResultSet != null) {
			releaseResultSet(dbResultSet);
		}
	}

	/*
	 * Bind ResultSet for Real-Time Application
	 */
	@Override
	public void BindRealTimeApplication(IDataModule IDM, OZDataOutputStream os)
			throws OZBindException {
		setBindType(16);
		if (getDataModule().IsInvalidSet(name)) {
			return;
		}
		startBind();
		OZResultSet dbResultSet = null;
		try {
			// Unlike the report path, the CSV input is parsed before the group is obtained, and
			// there is no flush at start or end.
			dbResultSet = new OZResultSet(getResultSet(IDM));
			long nanos = System.currentTimeMillis();

			if (dynamicFieldInfo) {
				makeDataFieldsFromResultSet(dbResultSet);
			}

			IDataSetGrp ds = GetIDataSetGrp(IDM, os);

			IDataSet idataSet = GetIDataSet();

			idataSet.SetSetID(ds.GetSetIDIndex());
			idataSet.SetMetaSet(ds.GetMetaSet());

			boolean restoreSource = isShadowSetSource();

			if (restoreSource) {
				idataSet.SetOutputStream(IDM.GetShadowSourceStream(getName()));
			} else {
				idataSet.SetOutputStream(IDM.GetRTOutputStream());
			}
			idataSet.setNumericDeciamlDisplayZero(getDataModule().getNumericDecimalDisplayZero());

			OZDataSet[] dss = getDetailSets();
			int i = 0;
			int fieldCount = dataFields.length;
			int dsCount = dss.length;
			int rowsCount = 0;
			// If the set's own first-row count is 0, the global setting is used. For example, with
			// 50, the stream is flushed once, right after the fiftieth row is written.
			int linePerFlush = getConcurrentFirstRow();

			if (linePerFlush == 0) {
				linePerFlush = DataBindInfoManager.getFirstRow();
			}

			Object value = null;

			MemoryOutputStream mbos = new MemoryOutputStream();

			boolean xml = "XML".equals(getDataModule().getServiceType());

			while (dbResultSet.next() && (maxRow == 0 || rowsCount < maxRow)) {

				Object obj = null;

				if (restoreSource) {
					idataSet.SetStartPosition();
				}

				mbos.reset();
				OZDataOutputStream localstream = new OZDataOutputStream(mbos);

				for (i = 0; i < fieldCount; i++) {
					obj = idataSet.fillDataRealTime(localstream, dbResultSet,
							dataFields[i].getFieldName(), dataFields[i].getFieldType(),
							dataFields[i].isDecrypt);
					dataFields[i].setValue(obj);
				}

				if (xml) {
					int calcCount = calcFields.length;
					for (i = 0; i < calcCount; i++) {
						idataSet.fillDataRealTime(localstream, calcFields[i].getWebServiceValue(),
								calcFields[i].getFieldName(), calcFields[i].getFieldType(),
								calcFields[i].isDecrypt);
					}
				}

				int size = mbos.size();
				byte[] internalbuf = mbos.getBuffer();
				mbos.close();
				localstream.close();

				if (restoreSource) {
					idataSet.fillDataForShadowORG(internalbuf, 0, size);
					idataSet.next();
				}

				if (!hidden) {
					// record marker
					os.writeByte(18);
					os.writeInt(idataSet.GetSetID());

					os.writeInt(size);
					if (size > 0) {
						os.write(internalbuf, 0, size);
					}

					IDM.WriteRTCacheByte((byte) 18);
					IDM.WriteRTCacheInt(idataSet.GetSetID());
					IDM.WriteRTCacheInt(size);
					if (size > 0) {
						IDM.WriteRTCache(internalbuf, 0, size);
					}
				}

				// The count is incremented after the row is written, so the flush check below sees
				// the number of rows already sent.
				rowsCount++;

				// The equality test fires at most once per bind, because rowsCount only grows;
				// later rows are not flushed here.
				if (rowsCount == linePerFlush) {
					os.flush();
					cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName()
							+ ", " + linePerFlush + "> first flush");
				}
			}

			if (!hidden) {
				// end-of-set marker
				os.writeByte(19);

				os.writeInt(idataSet.GetSetID());

				IDM.WriteRTCacheByte((byte) 19);

				IDM.WriteRTCacheInt(idataSet.GetSetID());
			}

			idataSet.endup();
			endBind(idataSet);

			if (cat.isDebugEnabled()) {
				cat.debug("<" + getDataModule().getODIFilename() + " Set Name : " + getName() + ", "
						+ rowsCount + formatElapsed(nanos) + "> data-binding complete.");
			}
		} catch (SQLException e) {
			if (dbResultSet != null) {
				closeResultSet(dbResultSet);
			}
			String msg = "Fail to read data.";
			cat.error(Helper.msg(10101006, getDataModule().getODIFilename(), getName(), msg), e);
			throw ExceptionFactory.createBindException(10101006, getName(), msg, e);
		} catch (java.io.IOException ioe) {
			if (dbResultSet != null) {
				closeResultSet(dbResultSet);
			}
			String msg = "Occured I/O error for writing data to a buffer.";
			cat.error(Helper.msg(10101007, getDataModule().getODIFilename(), getName(), msg), ioe);
			throw ExceptionFactory.createBindException(10101007, getName(), msg, ioe);
		}
		if (dbResultSet != null) {
			releaseResultSet(dbResultSet);
		}
	}

	/*
	 * Returns the ID of this OZDataSet.
	 */
	@Override
	public int getODI_ClassID() {
		return 203;
	}

	/*
	 * Returns the Event ID of this OZDataSet.
	 */
	@Override
	public int getJavaScriptEventID() {
		return 3005;
	}

	/**
	 * Called with the start time from the bind methods; it appends to a row count, so 120 rows
	 * bound in 35 ms log as "120rows, 35msec".
	 */
	private String formatElapsed(long nanos) {
		return "rows, " + (System.currentTimeMillis() - nanos) + "msec";
	}
}
