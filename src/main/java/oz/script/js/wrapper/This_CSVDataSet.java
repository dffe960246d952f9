/*
 * Makes a CSV data set scriptable from Rhino JavaScript. jsConstructor stores the wrapped
 * OZCSVSet, and every other member except getClassName reads or writes that set. Properties owned
 * by the source statement are routed by checking whether it is an OZHTTPStatement. Functions that
 * return related objects (data module, detail sets, fields) build new script wrappers through the
 * script module's Event, and any exception on those paths returns null instead of reaching the
 * script.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZCSVSet;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.dm.meta.OZFileStatement;
import oz.dm.meta.OZFileStore;
import oz.dm.meta.OZHTTPStatement;
import oz.dm.meta.OZHTTPStore;
import oz.dm.meta.OZScriptModule;
import oz.dm.meta.OZStatement;
import oz.script.js.Event;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class This_CSVDataSet extends ScriptableObject {

	/**
	 * Null until jsConstructor runs, so calling any accessor before construction throws
	 * NullPointerException.
	 */
	private OZCSVSet csvSet = null;

	public String getClassName() {
		return "This_CSVDataSet";
	}

	/**
	 * The argument must be an OZCSVSet, or the cast throws ClassCastException.
	 */
	public void jsConstructor(Object csvSet) {
		this.csvSet = (OZCSVSet) csvSet;
	}

	public int jsGet_ConcurrentFetchSize() {
		return csvSet.getConcurrentFetchSize();
	}

	public void jsSet_ConcurrentFetchSize(int csFetchSize) {
		csvSet.setConcurrentFetchSize(csFetchSize);
	}

	public int jsGet_ConcurrentFirstRow() {
		return csvSet.getConcurrentFirstRow();
	}

	public void jsSet_ConcurrentFirstRow(int csFirstRow) {
		csvSet.setConcurrentFirstRow(csFirstRow);
	}

	public boolean jsGet_Hidden() {
		return csvSet.getHidden();
	}

	public void jsSet_Hidden(boolean hidden) {
		csvSet.setHidden(hidden);
	}

	/**
	 * MaxRowCount maps onto the set's MaxRow. Other script names below are renamed in the same
	 * way: ColumnDelimiter maps to FieldDelimeter, RowDelimiter to LineDelimiter, ParseErrorCode
	 * to CheckError, and the flush flags to FlushOnStart and FlushOnEnd.
	 */
	public int jsGet_MaxRowCount() {
		return csvSet.getMaxRow();
	}

	public void jsSet_MaxRowCount(int maxRowCount) {
		csvSet.setMaxRow(maxRowCount);
	}

	public String jsGet_CharacterSet() {
		return csvSet.getCharacterSet();
	}

	public void jsSet_CharacterSet(String charset) {
		csvSet.setCharacterSet(charset);
	}

	public boolean jsGet_HasFieldType() {
		return csvSet.getHasFieldType();
	}

	public void jsSet_HasFieldType(boolean hasFieldType) {
		csvSet.setHasFieldType(hasFieldType);
	}

	public String jsGet_ColumnDelimiter() {
		return csvSet.getFieldDelimeter();
	}

	public void jsSet_ColumnDelimiter(String colDelimiter) {
		csvSet.setFieldDelimeter(colDelimiter);
	}

	public String jsGet_RowDelimiter() {
		return csvSet.getLineDelimiter();
	}

	public void jsSet_RowDelimiter(String rowDelimiter) {
		csvSet.setLineDelimiter(rowDelimiter);
	}

	public String jsGet_NullMark() {
		return csvSet.getNullMark();
	}

	public void jsSet_NullMark(String nullMark) {
		csvSet.setNullMark(nullMark);
	}

	public String jsGet_ParseErrorCode() {
		return csvSet.getCheckError();
	}

	public void jsSet_ParseErrorCode(String parseErrorCode) {
		csvSet.setCheckError(parseErrorCode);
	}

	/**
	 * One URL property serves both sources: an HTTP statement gives its URL, and any other
	 * statement is cast to a file statement and gives its file name.
	 */
	public String jsGet_URL() {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			return ((OZHTTPStatement) statement).getURL();
		else
			return ((OZFileStatement) statement).getFileName();

	}

	/**
	 * Writes the same string to the HTTP URL or the file name, depending on the statement's class
	 * at call time.
	 */
	public void jsSet_URL(String URL) {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			((OZHTTPStatement) statement).setURL(URL);
		else
			((OZFileStatement) statement).setFileName(URL);

	}

	/**
	 * The HTTP-only settings follow one pattern: for a non-HTTP statement the getters return a
	 * fixed value (false, null, or 5 for the retry count) and the setters do nothing.
	 */
	public boolean jsGet_EncodingURL() {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			return ((OZHTTPStatement) statement).getURLEncode();
		else
			return false;
	}

	public void jsSet_EncodingURL(boolean r) {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			((OZHTTPStatement) statement).setURLEncode(r);

	}

	public String jsGet_HTTPLogFileName() {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			return ((OZHTTPStatement) statement).getFileNameToLog();
		else
			return null;
	}

	public void jsSet_HTTPLogFileName(String HTTPLogFileName) {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			((OZHTTPStatement) statement).setFileNameToLog(HTTPLogFileName);
	}

	public boolean jsGet_DoPost() {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			return ((OZHTTPStatement) statement).getDoPost();
		else
			return false;
	}

	public void jsSet_DoPost(boolean doPost) {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			((OZHTTPStatement) statement).setDoPost(doPost);
	}

	public int jsGet_ConnectionRetryCount() {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			return ((OZHTTPStatement) statement).getErrorRetryCount();
		else
			return 5;
	}

	public void jsSet_ConnectionRetryCount(int count) {
		OZStatement statement = csvSet.getStatement();
		if (statement instanceof OZHTTPStatement)
			((OZHTTPStatement) statement).setErrorRetryCount(count);

	}

	public boolean jsGet_FlushDataBeforeBinding() {
		return csvSet.getFlushOnStart();
	}

	public void jsSet_FlushDataBeforeBinding(boolean flushDataBeforeBinding) {
		csvSet.setFlushOnStart(flushDataBeforeBinding);
	}

	public boolean jsGet_FlushDataAfterBinding() {
		return csvSet.getFlushOnEnd();
	}

	public void jsSet_FlushDataAfterBinding(boolean flushDataAfterBinding) {
		csvSet.setFlushOnEnd(flushDataAfterBinding);
	}

	/**
	 * Wraps the owning data module, keyed by the module's JavaScript event ID and bound to the
	 * script module's context and scope.
	 */
	public Object jsFunction_GetDataModule() {
		try {
			OZDataModule module = csvSet.getDataModule();
			OZScriptModule script = module.getScriptModule();
			return script.getEvent().createWrapperClass(module.getJavaScriptEventID(), module, script.getContext(), script.getScriptableObject());
		} catch (Exception e) {
			return null;
		}
	}

	public String jsFunction_GetName() {
		return csvSet.getName();
	}

	public String jsFunction_GetMasterDataSetName() {
		return csvSet.getMasterSetName();
	}

	public boolean jsFunction_IsMasterDataSet() {
		return csvSet.isMaster();
	}

	/**
	 * Returns wrappers only for detail sets with a nonzero JavaScript event ID, keeping their
	 * order. For example, IDs [0, 7, 3] give two wrappers, for the second and third sets.
	 */
	public Object[] jsFunction_GetDetailDataSets() {
		try {
			OZDataModule module = csvSet.getDataModule();
			OZScriptModule script = module.getScriptModule();
			Event event = script.getEvent();
			OZDataSet[] childs = csvSet.getDetailSets();
			int l = childs.length;
			// The first pass counts the qualifying children so the array has no empty slots. The
			// second pass fills it in the same order.
			int L = 0;
			for (int i = 0; i < l; i++) {
				if (childs[i].getJavaScriptEventID() != 0)
					L++;
			}
			Object[] o = new Object[L];
			int counter = 0;
			for (int i = 0; i < l; i++) {
				if (childs[i].getJavaScriptEventID() != 0) {
					o[counter] = event.createWrapperClass(childs[i].getJavaScriptEventID(), childs[i], script.getContext(), script.getScriptableObject());
					counter++;
				}
			}

			return o;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies the field names in the set's field order into a Rhino array. With no fields the array
	 * is empty.
	 */
	public NativeArray jsFunction_GetDataFieldNames() {
		OZField[] fields = csvSet.getDataFields();
		String[] f = new String[fields.length];
		for (int i = 0; i < f.length; i++)
			f[i] = fields[i].getFieldName();
		return new NativeArray(f);
	}

	public NativeArray jsFunction_GetCalculatedFieldNames() {
		OZField[] fields = csvSet.getCalcFields();
		String[] f = new String[fields.length];
		for (int i = 0; i < f.length; i++)
			f[i] = fields[i].getFieldName();
		return new NativeArray(f);
	}

	/**
	 * If getField yields null, the getType call throws and the catch returns null, as it does for
	 * any other failure.
	 */
	public Object jsFunction_GetField(String fieldName) {
		try {
			OZDataModule dm = csvSet.getDataModule();
			OZField field = csvSet.getField(fieldName);

			OZScriptModule script = dm.getScriptModule();
			Event event = script.getEvent();
			// field type 2 is wrapped with event id 4001, all others with 4002
			if (field.getType() == 2)
				return event.createWrapperClass(4001, field, script.getContext(), script.getScriptableObject());
			else
				return event.createWrapperClass(4002, field, script.getContext(), script.getScriptableObject());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * These are independent instanceof tests, so both return false for a null store or a store of
	 * another class.
	 */
	public boolean jsFunction_ISFileStore() {
		return (csvSet.getDataStore() instanceof OZFileStore);
	}

	public boolean jsFunction_ISHTTPStore() {
		return (csvSet.getDataStore() instanceof OZHTTPStore);
	}
}
