/*
 * Exposes a stored-procedure data set group to scripts. Like the multi-set wrapper, the
 * constructor replaces the object it receives with the first set of its group. Procedure name and
 * type are plain forwarding properties. Parameters are listed by name or fetched as new
 * OZProcedureParameter script objects. They are added, replaced and removed through
 * oz.script.js.OZProcedureParameter arguments, whose clones are stored on the data set.
 */
package oz.script.js.wrapper;

import java.util.ArrayList;
import java.util.List;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZProcedureDataSet;
import oz.dm.meta.OZProcedureParameter;
import oz.dm.meta.OZScriptModule;
import oz.script.js.Event;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/*
 * ProcedureDataSet wrapper class for JavaScript
 */
public class This_OZDBProcedureDataSet extends ScriptableObject {
	private OZProcedureDataSet procedureDataSet = null;

	@Override
	public String getClassName() {
		return "This_OZDBProcedureDataSet";
	}

	public void jsConstructor(Object vprocedureDataSet) {
		procedureDataSet = (OZProcedureDataSet) vprocedureDataSet;
		// wrap the first data set of the group
		List<OZDataSet> dataSets = procedureDataSet.getGroup().getDataSets();
		// The group must be non-empty and contain only OZProcedureDataSet instances; otherwise
		// toArray or the [0] index throws out of the constructor.
		procedureDataSet = dataSets.toArray(new OZProcedureDataSet[] {})[0];
	}

	public String jsGet_ProcedureName() {
		return procedureDataSet.getProcedureName();
	}

	public void jsSet_ProcedureName(String name) {
		procedureDataSet.setProcedureName(name);
	}

	public int jsGet_ProcedureType() {
		return procedureDataSet.getProcedureType();
	}

	public void jsSet_ProcedureType(int value) {
		procedureDataSet.setProcedureType(value);
	}

	public Object jsFunction_GetDataModule() {
		try {
			OZDataModule dm = this.procedureDataSet.getDataModule();
			OZScriptModule idm = dm.getScriptModule();
			return idm.getEvent()
					.createWrapperClass(dm.getJavaScriptEventID(), dm, idm.getContext(), idm.getScriptableObject());
		} catch (Exception ex) {
		}
		return null;
	}

	public String jsFunction_GetName() {
		return procedureDataSet.getGroupName();
	}

	public Object jsFunction_GetDataStore() {
		try {
			OZDataModule dm = procedureDataSet.getDataModule();
			OZDataStore ds = procedureDataSet.getDataStore();
			OZScriptModule idm = dm.getScriptModule();
			return idm.getEvent()
					.createWrapperClass(ds.getJavaScriptEventID(), ds, idm.getContext(), idm.getScriptableObject());
		} catch (Exception ex) {
		}
		return null;
	}

	public String jsFunction_GetMasterDataSetName() {
		return procedureDataSet.getMasterSetName();
	}

	public Object[] jsFunction_GetDrivenDataSets() {
		try {
			OZScriptModule idm = procedureDataSet.getDataModule().getScriptModule();
			Event ev = idm.getEvent();
			List<OZDataSet> ds = procedureDataSet.getGroup().getDataSets();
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
					// Members are wrapped with fixed ID 3001, regardless of their own non-zero
					// event ID.
					rds[cnt2] = ev.createWrapperClass(3001, ds2,
							idm.getContext(), idm.getScriptableObject());
					cnt2++;
				}
			}
			return rds;
		} catch (Exception ex) {
		}
		return null;
	}

	public NativeArray jsFunction_GetProcedureParameterNames() {
		ArrayList<OZProcedureParameter> ps = procedureDataSet.getParamters();
		// Names are index-aligned with the parameter list; an empty list gives an empty script
		// array.
		String[] str = new String[ps.size()];
		for (int i = 0; i < ps.size(); i++) {
			str[i] = ps.get(i).getName();
		}
		return new NativeArray(str);
	}

	/**
	 * Not wrapped in try, so failures such as a missing data module reach the script as
	 * exceptions.
	 */
	public Object jsFunction_GetProcedureParameter(String parameterName) {
		OZScriptModule idm = procedureDataSet.getDataModule().getScriptModule();
		ArrayList<OZProcedureParameter> ps = procedureDataSet.getParamters();
		for (int i = 0; i < ps.size(); i++) {
			OZProcedureParameter p = ps.get(i);
			// Case-sensitive exact match; the first parameter with that name wins, and null is
			// returned when none matches.
			if (p.getName().equals(parameterName)) {
				// Builds a fresh script object of class OZProcedureParameter in the module's
				// scope, constructed around a new wrapper for the stored parameter.
				return idm.getContext()
						.newObject(idm.getScriptableObject(), "OZProcedureParameter",
								new Object[] { new oz.script.js.OZProcedureParameter(p) });
			}
		}
		return null;
	}

	public void jsFunction_AddProcedureParameter(Object parameter) {
		// The argument must be an oz.script.js.OZProcedureParameter, otherwise the cast throws;
		// the value of its getClone() is added, not the argument itself.
		procedureDataSet.addParameter(((oz.script.js.OZProcedureParameter) parameter).getClone());
	}

	public void jsFunction_SetProcedureParameter(int index, Object parameter) {
		// Same cast rule as adding; the value of getClone() is handed to setParameter at the given
		// index.
		procedureDataSet.setParameter(index, ((oz.script.js.OZProcedureParameter) parameter).getClone());
	}

	public void jsFunction_RemoveProcedureParameter(String parameterName) {
		procedureDataSet.removeParameter(parameterName);
	}

	public void jsFunction_RemoveAllProcedureParameter() {
		procedureDataSet.removeAllParameter();
	}

	public int jsGet_QueryTimeout() {
		return procedureDataSet.getQueryTimeout();
	}

	public boolean jsGet_IgnoreQueryError() {
		return procedureDataSet.getIgnoreQueryError();
	}
}
