/*
 * Exposes a database query set to Rhino JavaScript. A script constructs the wrapper with the query
 * set object; after that, jsGet_/jsSet_ pairs forward properties straight to it, and jsFunction_
 * methods return names, values or further wrapper objects. Related objects (data module, store,
 * detail sets, fields) are wrapped by asking the data module's script module for its Event and
 * calling createWrapperClass with an event id, the target, and the script context and scope.
 * Exceptions there are swallowed and give null. The data-action getters read the current data
 * action element and convert its entries through a converter built on first use.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZDBMS;
import oz.dm.meta.OZDBQuerySet;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZProcedureDataSet;
import oz.dm.meta.OZRDBMultiDataSet;
import oz.dm.meta.OZScriptModule;
import oz.framework.dac.OZDACData;
import oz.framework.dac.OZDACItem;
import oz.script.js.Event;
import oz.script.js.OZJSConverter;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class This_DBQuerySet extends ScriptableObject {
	/**
	 * Every accessor dereferences querySet, so jsConstructor must run before any property or
	 * function is used; until then it is null.
	 */
	private OZDBQuerySet querySet;
	private OZJSConverter converter;
	
	public This_DBQuerySet() {
		querySet = null;
		converter = null;
	}
	public String getClassName() {
		return "This_DBQuerySet";
	}
	public void jsConstructor(Object object) {
		// Rhino calls this when a script uses new with this class; an argument that is not an
		// OZDBQuerySet raises ClassCastException.
		querySet = (OZDBQuerySet)object;
	}
	
	public int jsGet_ConcurrentFetchSize() {
		return querySet.getConcurrentFetchSize();
	}
	public void jsSet_ConcurrentFetchSize(int size) {
		querySet.setConcurrentFetchSize(size);
	}
	public int jsGet_ConcurrentFirstRow() {
		return querySet.getConcurrentFirstRow();
	}
	public void jsSet_ConcurrentFirstRow(int first_row) {
		querySet.setConcurrentFirstRow(first_row);
	}
	public boolean jsGet_Hidden() {
		return querySet.getHidden();
	}
	public void jsSet_Hidden(boolean hidden) {
		querySet.setHidden(hidden);
	}
	public int jsGet_MaxRowCount() {
		return querySet.getMaxRow();
	}
	public void jsSet_MaxRowCount(int max_row_count) {
		querySet.setMaxRow(max_row_count);
	}
	public int jsGet_JDBCFetchRow() {
		// The fetch row setting lives on the data store, not the query set; the cast throws
		// ClassCastException when the store is not an OZDBMS.
		return ((OZDBMS)querySet.getDataStore()).getFetchRow();
	}
	public void jsSet_JDBCFetchRow(int fetch_row) {
		((OZDBMS)querySet.getDataStore()).setFetchRow(fetch_row);
	}
	public boolean jsGet_UseCompiledSQL() {
		return querySet.getUsePrepared();
	}
	public void jsSet_UseCompiledSQL(boolean use) {
		querySet.setUsePrepared(use);
	}
	public boolean jsGet_UseOZScript() {
		return querySet.useScript();
	}
	public void jsSet_UseOZScript(boolean use) {
		querySet.setUseScript(use);
	}
	public boolean jsGet_UseCompiledDataAction() {
		return querySet.useDACPrepared();
	}
	public void jsSet_UseCompiledDataAction(boolean use) {
		querySet.setDACUsePrepared(use);
	}
	public boolean jsGet_UseOZScriptOnInsert() {
		return querySet.useIScript();
	}
	public void jsSet_UseOZScriptOnInsert(boolean use) {
		querySet.setIScript(use);
	}
	public boolean jsGet_UseOZScriptOnDelete() {
		return querySet.useDScript();
	}
	public void jsSet_UseOZScriptOnDelete(boolean use) {
		querySet.setDScript(use);
	}
	public boolean jsGet_UseOZScriptOnUpdate() {
		return querySet.useUScript();
	}
	public void jsSet_UseOZScriptOnUpdate(boolean use) {
		querySet.setUScript(use);
	}
	public String jsGet_QueryString() {
		// Prefers the executable query; if reading it throws, the stored query text is returned
		// instead.
		try {
			return querySet.getExecuteQuery();
		} catch (Exception e) {			
		}
		return querySet.getQuery();
	}
	public void jsSet_QueryString(String query_string) {
		// Same fallback when writing: if setExecuteQuery throws, the text is stored with setQuery
		// so the assignment is not lost.
		try {
			querySet.setExecuteQuery(query_string);
		} catch (Exception e) {
			querySet.setQuery(query_string);			
		}
	}
	public String jsGet_InsertQueryString() {
		return querySet.getInsertQuery();
	}
	public void jsSet_InsertQueryString(String insert_query_string) {
		querySet.setInsertQuery(insert_query_string);
	}
	public String jsGet_DeleteQueryString() {
		return querySet.getDeleteQuery();
	}
	public void jsSet_DeleteQueryString(String delete_query_string) {
		querySet.setDeleteQuery(delete_query_string);
	}
	public String jsGet_UpdateQueryString() {
		return querySet.getUpdateQuery();
	}
	public void jsSet_UpdateQueryString(String update_query_string) {
		querySet.setUpdateQuery(update_query_string);
	}
	public boolean jsGet_FlushDataBeforeBinding() {
		return querySet.getFlushOnStart();
	}
	public void jsSet_FlushDataBeforeBinding(boolean flush) {
		querySet.setFlushOnStart(flush);
	}
	public boolean jsGet_FlushDataAfterBinding() {
		return querySet.getFlushOnEnd();
	}
	public void jsSet_FlushDataAfterBinding(boolean flush) {
		querySet.setFlushOnEnd(flush);
	}
	public String jsGet_TargetParameter() {
		// Only procedure data sets carry a target parameter; for any other query set this getter
		// returns null and the setter below does nothing.
		if (querySet instanceof OZProcedureDataSet) {
			return ((OZProcedureDataSet)querySet).getTargetParameter();
		}
		return null;		
	}
	public void jsSet_TargetParameter(String targetParameter) {
		if (querySet instanceof OZProcedureDataSet) {
			((OZProcedureDataSet)querySet).setTargetParameter(targetParameter);
		}
	}
	
	public Object jsFunction_GetDataModule() {
		try {
			OZDataModule dataModule = querySet.getDataModule();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			// The wrapper is built with the script module's context and scope, so it joins the
			// same script environment as this object; any exception, including a null script
			// module, gives null.
			return scriptModule.getEvent().createWrapperClass(dataModule.getJavaScriptEventID(), dataModule, scriptModule.getContext(), scriptModule.getScriptableObject());			
		} catch (Exception e) {
		}
		return null;
	}
	public String jsFunction_GetName() {
		return querySet.getName();
	}
	public Object jsFunction_GetDataStore() {
		try {
			OZDataModule dataModule = querySet.getDataModule();
			// The store wrapper uses the store's own event id but the data module's script module.
			OZDataStore dataStore = querySet.getDataStore();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			return scriptModule.getEvent().createWrapperClass(dataStore.getJavaScriptEventID(), dataStore, scriptModule.getContext(), scriptModule.getScriptableObject());			
		} catch (Exception e) {
		}
		return null;
	}
	public String jsFunction_GetMasterDataSetName() {
		return querySet.getMasterSetName();
	}
	public boolean jsFunction_IsMasterDataSet() {
		return querySet.isMaster();
	}
	public Object[] jsFunction_GetDetailDataSets() {
		try {
			OZDataModule dataModule = querySet.getDataModule();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();
			OZDataSet[] dataSets = querySet.getDetailSets();
			// Two passes: the first counts detail sets with a nonzero event id so the array is
			// sized exactly, and the second fills it in order. For event ids 5, 0, 7 the result
			// holds two wrappers, for the first and third sets.
			int length = dataSets.length;
			int validWrappers = 0;
			for (int i = 0; i < length; i++) {
				if (dataSets[i].getJavaScriptEventID() != 0) {
					validWrappers++;
				}
			}
			Object[] detailWrappers = new Object[validWrappers];
			for (int i = 0, j = 0; i < length; i++) {
				if (dataSets[i].getJavaScriptEventID() != 0) {
					detailWrappers[j] = event.createWrapperClass(dataSets[i].getJavaScriptEventID(), dataSets[i], scriptModule.getContext(), scriptModule.getScriptableObject());
					j++;
				}
			}
			return detailWrappers;
		} catch (Exception e) {
		}
		// Reached only after an exception, so scripts see null rather than an empty array.
		return null;
	}
	public NativeArray jsFunction_GetDataFieldNames() {
		// Names keep the order getDataFields returns; an empty field list gives an empty array.
		OZField[] fields = querySet.getDataFields();
		String[] names = new String[fields.length];
		for (int x=0; x < names.length; x++) {
			names[x] = fields[x].getFieldName();
		}
		return new NativeArray(names);
	}
	public NativeArray jsFunction_GetCalculatedFieldNames() {
		OZField[] fields = querySet.getCalcFields();
		String[] names = new String[fields.length];
		for (int x=0; x < names.length; x++) {
			names[x] = fields[x].getFieldName();
		}
		return new NativeArray(names);
	}
	public Object jsFunction_GetField(String fieldName) {
		try {
			OZDataModule dataModule = querySet.getDataModule();
			// If getField returns null, the getType call below throws, the exception is caught and
			// null is returned.
			OZField field = querySet.getField(fieldName);
			OZScriptModule scriptModule = dataModule.getScriptModule();
			Event event = scriptModule.getEvent();
			// calculated fields (type 2) and data fields use different wrapper ids
			if (field.getType() == 2) {
				return event.createWrapperClass(4001, field, scriptModule.getContext(), scriptModule.getScriptableObject());
			}
			return event.createWrapperClass(4002, field, scriptModule.getContext(), scriptModule.getScriptableObject());
		} catch (Exception e) {
		}
		return null;
	}
	public Object jsFunction_GetMultiDataSet() {
		// Wraps this same query set under wrapper id 3009, but only when it is an
		// OZRDBMultiDataSet; otherwise the result is null.
		if (querySet instanceof OZRDBMultiDataSet) {
			try {
				OZDataModule dataModule = querySet.getDataModule();
				OZScriptModule scriptModule = dataModule.getScriptModule();
				return scriptModule.getEvent().createWrapperClass(3009, querySet, scriptModule.getContext(), scriptModule.getScriptableObject());
			} catch (Exception e) {
			}
		}
		return null;
	}
	public Object jsFunction_GetProcedureDataSet() {
		// Same pattern with wrapper id 3010, limited to procedure data sets.
		if (querySet instanceof OZProcedureDataSet) {
			try {
				OZDataModule dataModule = querySet.getDataModule();
				OZScriptModule scriptModule = dataModule.getScriptModule();
				return scriptModule.getEvent().createWrapperClass(3010, querySet, scriptModule.getContext(), scriptModule.getScriptableObject());
			} catch (Exception e) {
			}
		}
		return null;
	}
	public int jsFunction_GetDrivenDataSetIndex() {
		if (querySet instanceof OZRDBMultiDataSet) {
			try {
				return ((OZRDBMultiDataSet)querySet).getIndex();
			} catch (Exception e) {
			}
		}
		// -1 means the query set is not a multi data set or getIndex threw.
		return -1;
	}
	/**
	 * Positions line up with toValueArray over the same array, so a script can pair names and
	 * values by index.
	 */
	private NativeArray toFieldNames(OZDACData[] datas) {
		int n = datas.length;
		String[] s = new String[n];
		for (int i=0; i < n; i++) {
			s[i] = datas[i].getFieldName();
		}
		return new NativeArray(s);
	}
	private NativeArray toValueArray(OZDACData[] datas) {
		int n = datas.length;
		Object[] s = new Object[n];
		for (int i=0; i < n; i++) {
			s[i] = toJsValue(datas[i]);
		}
		return new NativeArray(s);
	}
	/**
	 * Compares names exactly and case-sensitively and returns the first match; with no match the
	 * result is null.
	 */
	private Object findValue(OZDACData[] datas, String name) {
		int n = datas.length;
		for (int i=0; i < n; i++) {
			if (datas[i].getFieldName().equals(name) == true) {
				return toJsValue(datas[i]);
			}
		}
		return null;
	}	
	private Object toJsValue(OZDACData data) {
		// The converter needs the script module's context and scope, so it is created on the first
		// conversion and cached for every later one.
		if (null == converter) {
			OZDataModule dataModule = querySet.getDataModule();
			OZScriptModule scriptModule = dataModule.getScriptModule();
			converter = new OZJSConverter(scriptModule.getContext(), scriptModule.getScriptableObject());			
		}
		return converter.convertToJavascriptValue(data.getFieldType(), data.getFieldData());
	}
	
	public NativeArray jsFunction_GetSourceFields() {
		// Each data-action getter returns null when no data action element is current; otherwise
		// it reads that element's m_source or m_destination array.
		OZDACItem dacItem = querySet.getCurrentDataActionElement();
		if (null == dacItem) {
			return null;
		} else {
			return toFieldNames(dacItem.m_source);
		}
	}
	public NativeArray jsFunction_GetSourceValues() {
		OZDACItem dacItem = querySet.getCurrentDataActionElement();
		if (null == dacItem) {
			return null;
		} else {
			return toValueArray(dacItem.m_source);
		}
	}
	public NativeArray jsFunction_GetDestinationFields() {
		OZDACItem dacItem = querySet.getCurrentDataActionElement();
		if (null == dacItem) {
			return null;
		} else {
			return toFieldNames(dacItem.m_destination);
		}
	}
	public NativeArray jsFunction_GetDestinationValues() {
		OZDACItem dacItem = querySet.getCurrentDataActionElement();
		if (null == dacItem) {
			return null;
		} else {
			return toValueArray(dacItem.m_destination);
		}
	}
	public Object jsFunction_GetSourceValue(String fieldName) {
		OZDACItem dacItem = querySet.getCurrentDataActionElement();
		if (null == dacItem) {
			return null;
		} else {
			return findValue(dacItem.m_source, fieldName);
		}
	}
	public Object jsFunction_GetDestinationValue(String fieldName) {
		OZDACItem dacItem = querySet.getCurrentDataActionElement();
		if (null == dacItem) {
			return null;
		} else {
			return findValue(dacItem.m_destination, fieldName);
		}
	}
	/**
	 * Only read access is exposed for the timeout and the ignore-error flag.
	 */
	public int jsGet_QueryTimeout() {
		return querySet.getQueryTimeout();
	}
	public boolean jsGet_IgnoreQueryError() {
		return querySet.getIgnoreQueryError();
	}
}
