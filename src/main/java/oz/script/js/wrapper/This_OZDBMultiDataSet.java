/*
 * Exposes a multi-statement RDB data set group to scripts. The constructor replaces the object it
 * receives with the first data set of that object's group. All later property and function calls
 * therefore act on that first member, whichever member was passed in. The name returned is the
 * group name, and GetDrivenDataSets returns wrappers for every group member that has a non-zero
 * event ID.
 */
package oz.script.js.wrapper;

import java.util.List;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZRDBMultiDataSet;
import oz.dm.meta.OZScriptModule;
import oz.script.js.Event;

import org.mozilla.javascript.ScriptableObject;

/*
 * Multi data set wrapper class for JavaScript
 */
public class This_OZDBMultiDataSet extends ScriptableObject {
	private OZRDBMultiDataSet rdbMultiDataSet = null;

	@Override
	public String getClassName() {
		return "This_OZDBMultiDataSet";
	}

	public void jsConstructor(Object vmultiDataSet) {
		rdbMultiDataSet = (OZRDBMultiDataSet) vmultiDataSet;
		// wrap the first data set of the group
		List<OZDataSet> dataSets = rdbMultiDataSet.getGroup().getDataSets();
		// The group must be non-empty and hold only OZRDBMultiDataSet instances; otherwise toArray
		// or the [0] index throws out of the constructor.
		rdbMultiDataSet = dataSets.toArray(new OZRDBMultiDataSet[] {})[0];
	}

	public boolean jsGet_UseCompiledSQL() {
		return rdbMultiDataSet.getUsePrepared();
	}

	public void jsSet_UseCompiledSQL(boolean vuseCompiledSQL) {
		rdbMultiDataSet.setUsePrepared(vuseCompiledSQL);
	}

	public boolean jsGet_UseOZScript() {
		return rdbMultiDataSet.useScript();
	}

	public void jsSet_UseOZScript(boolean vuseOZScript) {
		rdbMultiDataSet.setUseScript(vuseOZScript);
	}

	public String jsGet_QueryString() {
		// If building the executable query throws, the stored raw query text is returned instead.
		try {
			return rdbMultiDataSet.getExecuteQuery();
		} catch (Exception ex) {
			return rdbMultiDataSet.getQuery();
		}
	}

	public void jsSet_QueryString(String query) {
		rdbMultiDataSet.setQuery(query);
	}

	public Object jsFunction_GetDataModule() {
		try {
			OZDataModule dm = this.rdbMultiDataSet.getDataModule();
			OZScriptModule idm = dm.getScriptModule();
			return idm.getEvent()
					.createWrapperClass(dm.getJavaScriptEventID(), dm, idm.getContext(), idm.getScriptableObject());
		} catch (Exception ex) {
		}
		return null;
	}

	public String jsFunction_GetName() {
		// Returns the group's name, not the name of the individual first data set.
		return rdbMultiDataSet.getGroupName();
	}

	public Object jsFunction_GetDataStore() {
		try {
			OZDataModule dm = rdbMultiDataSet.getDataModule();
			OZDataStore ds = rdbMultiDataSet.getDataStore();
			OZScriptModule idm = dm.getScriptModule();
			return idm.getEvent()
					.createWrapperClass(ds.getJavaScriptEventID(), ds, idm.getContext(), idm.getScriptableObject());
		} catch (Exception ex) {
		}
		return null;
	}

	public String jsFunction_GetMasterDataSetName() {
		return rdbMultiDataSet.getMasterSetName();
	}

	public Object[] jsFunction_GetDrivenDataSets() {
		try {
			OZScriptModule idm = rdbMultiDataSet.getDataModule().getScriptModule();
			Event ev = idm.getEvent();
			// Iterates the whole group, including the wrapped first set itself, keeping members
			// with a non-zero event ID, using the same two-pass count-then-fill scheme as the
			// detail-set lookup.
			List<OZDataSet> ds = rdbMultiDataSet.getGroup().getDataSets();
			int cnt = ds.size();
			int cnt2 = 0;
			for (int i = 0; i < cnt; i++) {
				if (ds.get(i).getJavaScriptEventID() != 0) {
					cnt2++;
				}
			}
			Object[] rds = new Object[cnt2];
			cnt2 = 0;
			for (int i = 0; i < cnt; i++) {
				OZDataSet ds2 = ds.get(i);
				if (ds2.getJavaScriptEventID() != 0) {
					// Every member is wrapped with fixed ID 3001 rather than its own event ID.
					rds[cnt2] = ev.createWrapperClass(3001, ds2,
							idm.getContext(), idm.getScriptableObject());
					cnt2++;
				}
			}
			return rds;
		} catch (Exception ex) {
		}
		// Any exception during either pass yields null rather than a partial array.
		return null;
	}

	public int jsGet_QueryTimeout() {
		return rdbMultiDataSet.getQueryTimeout();
	}

	public boolean jsGet_IgnoreQueryError() {
		return rdbMultiDataSet.getIgnoreQueryError();
	}
}
