/*
 * Exposes a pivoting data set to Rhino scripts. jsConstructor stores the wrapped set, and each
 * jsGet_/jsSet_ pair forwards a script property read or write to it. The jsFunction_ members
 * either return plain names or build script wrappers for the data module, data store, detail sets
 * and fields. Those wrappers all come from the script module's Event.createWrapperClass, using
 * that module's context and scope. Every property and function dereferences pivotingSet, so
 * jsConstructor must run first. The wrapper-building functions catch any exception and return
 * null.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZPivotingSet;
import oz.dm.meta.OZScriptModule;
import oz.script.js.Event;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/*
 * Pivoting data set wrapper class for JavaScript
 */
public class This_DynamicDataSet extends ScriptableObject {
	/**
	 * The single wrapped set, shared by all members; it stays null until jsConstructor assigns it.
	 */
	private OZPivotingSet pivotingSet = null;

	@Override
	public String getClassName() {
		return "This_DynamicDataSet";
	}

	public void jsConstructor(Object vpivotingSet) {
		// The argument must be an OZPivotingSet, otherwise the cast throws ClassCastException back
		// to the caller.
		pivotingSet = (OZPivotingSet) vpivotingSet;
	}

	public int jsGet_ConcurrentFetchSize() {
		return pivotingSet.getConcurrentFetchSize();
	}

	public void jsSet_ConcurrentFetchSize(int vconcurrentFetchSize) {
		pivotingSet.setConcurrentFetchSize(vconcurrentFetchSize);
	}

	public int jsGet_ConcurrentFirstRow() {
		return pivotingSet.getConcurrentFirstRow();
	}

	public void jsSet_ConcurrentFirstRow(int vconcurrentFirstRow) {
		pivotingSet.setConcurrentFirstRow(vconcurrentFirstRow);
	}

	public boolean jsGet_Hidden() {
		return pivotingSet.getHidden();
	}

	public void jsSet_Hidden(boolean vhidden) {
		pivotingSet.setHidden(vhidden);
	}

	public int jsGet_MaxRowCount() {
		return pivotingSet.getMaxRow();
	}

	public void jsSet_MaxRowCount(int vmaxRowCount) {
		pivotingSet.setMaxRow(vmaxRowCount);
	}

	public String jsGet_SourceDataSetName() {
		return pivotingSet.getSourceSetName();
	}

	public void jsSet_SourceDataSetName(String vsourceDataSetName) {
		pivotingSet.setSourceSetName(vsourceDataSetName);
	}

	public int jsGet_StartRowIndex() {
		return pivotingSet.getStartIndex();
	}

	public void jsSet_StartRowIndex(int vstartRowIndex) {
		pivotingSet.setStartIndex(vstartRowIndex);
	}

	public boolean jsGet_FlushDataBeforeBinding() {
		return pivotingSet.getFlushOnStart();
	}

	public void jsSet_FlushDataBeforeBinding(boolean vflush) {
		pivotingSet.setFlushOnStart(vflush);
	}

	public boolean jsGet_FlushDataAfterBinding() {
		return pivotingSet.getFlushOnEnd();
	}

	public void jsSet_FlushDataAfterBinding(boolean vflush) {
		pivotingSet.setFlushOnEnd(vflush);
	}

	public Object jsFunction_GetDataModule() {
		try {
			// The data module supplies its own event ID, and that ID chooses which wrapper type
			// createWrapperClass builds for it.
			OZDataModule dm = this.pivotingSet.getDataModule();
			OZScriptModule idm = dm.getScriptModule();
			return idm.getEvent()
					.createWrapperClass(dm.getJavaScriptEventID(), dm, idm.getContext(), idm.getScriptableObject());
		} catch (Exception ex) {
		}
		return null;
	}

	public String jsFunction_GetName() {
		return pivotingSet.getName();
	}

	public Object jsFunction_GetDataStore() {
		try {
			OZDataModule dm = pivotingSet.getDataModule();
			OZDataStore ds = pivotingSet.getDataStore();
			OZScriptModule idm = dm.getScriptModule();
			return idm.getEvent()
					.createWrapperClass(ds.getJavaScriptEventID(), ds, idm.getContext(), idm.getScriptableObject());
		} catch (Exception ex) {
		}
		return null;
	}

	public String jsFunction_GetMasterDataSetName() {
		return pivotingSet.getMasterSetName();
	}

	public boolean jsFunction_IsMasterDataSet() {
		return pivotingSet.isMaster();
	}

	public Object[] jsFunction_GetDetailDataSets() {
		try {
			OZScriptModule idm = pivotingSet.getDataModule().getScriptModule();
			Event ev = idm.getEvent();
			// Two passes over the detail sets: the first counts the sets with a non-zero event ID
			// so the result array has exact length, and the second fills it in the original order;
			// for IDs 7, 0, 7 the result holds two wrappers.
			OZDataSet[] ds = pivotingSet.getDetailSets();
			int cnt = ds.length;
			int cnt2 = 0;
			for (int i = 0; i < cnt; i++) {
				if (ds[i].getJavaScriptEventID() != 0) {
					cnt2++;
				}
			}
			Object[] rds = new Object[cnt2];
			cnt2 = 0;
			for (int i = 0; i < cnt; i++) {
				if (ds[i].getJavaScriptEventID() != 0) {
					rds[cnt2] = ev.createWrapperClass(ds[i].getJavaScriptEventID(), ds[i], idm.getContext(),
							idm.getScriptableObject());
					cnt2++;
				}
			}
			// Any exception during either pass discards the partial result, so the caller gets
			// null instead of a shorter array.
			return rds;
		} catch (Exception ex) {
		}
		return null;
	}

	public NativeArray jsFunction_GetDataFieldNames() {
		// Not wrapped in try, so a failure here reaches the script as an exception; no fields
		// yields an empty script array with names index-aligned to getDataFields.
		OZField[] fields = pivotingSet.getDataFields();
		String[] fieldNames = new String[fields.length];
		for (int i = 0; i < fieldNames.length; i++) {
			fieldNames[i] = fields[i].getFieldName();
		}
		return new NativeArray(fieldNames);
	}

	public NativeArray jsFunction_GetCalculatedFieldNames() {
		OZField[] fields = pivotingSet.getCalcFields();
		String[] fieldNames = new String[fields.length];
		for (int i = 0; i < fieldNames.length; i++) {
			fieldNames[i] = fields[i].getFieldName();
		}
		return new NativeArray(fieldNames);
	}

	public Object jsFunction_GetField(String name) {
		try {
			OZDataModule dm = pivotingSet.getDataModule();
			OZField field = pivotingSet.getField(name);
			OZScriptModule idm = dm.getScriptModule();
			Event ev = idm.getEvent();
			// Fields of type 2 get wrapper ID 4001 and all others 4002; any exception in the
			// lookup or wrapping yields null.
			if (field.getType() == 2) {
				return ev.createWrapperClass(4001, field,
						idm.getContext(), idm.getScriptableObject());
			} else {
				return ev.createWrapperClass(4002, field,
						idm.getContext(), idm.getScriptableObject());
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Read-only: this class defines no setter for QueryTimeout or IgnoreQueryError.
	 */
	public int jsGet_QueryTimeout() {
		return pivotingSet.getQueryTimeout();
	}

	public boolean jsGet_IgnoreQueryError() {
		return pivotingSet.getIgnoreQueryError();
	}
}
