/*
 * Exposes a data module to Rhino scripts. jsConstructor stores the module, and the properties
 * forward to it. The name lists leave out built-in stores and the OZParam data set. GetDataStore
 * and GetDataSet wrap the looked-up object through the script module's Event and return null on
 * any failure. The fetch and module-type getters substitute fixed defaults when the module holds
 * zero or, for most of them, any non-positive value.
 */
package oz.script.js.wrapper;

import java.util.Vector;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZDataStore;
import oz.dm.meta.OZField;
import oz.dm.meta.OZScriptModule;
import oz.server.OZServlet;
import oz.server.ResourceManager;
import oz.server.ServerControl;
import oz.server.StandaloneServer;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class This_DataModule extends ScriptableObject {
	private OZDataModule dataModule;
				
	public This_DataModule() {
		dataModule = null;
	}
	public String getClassName() {
		return "This_DataModule";
	}
	public void jsConstructor(Object object) {
		dataModule = (OZDataModule)object;
	}
	
	public int jsGet_ConcurrentFetchSize() {
		return dataModule.getConcurrentFetchSize();
	}
	public void jsSet_ConcurrentFetchSize(int size) {
		dataModule.setConcurrentFetchSize(size);
	}
	
	public String jsGet_OZParamMark() {
		return dataModule.getParameterFlag();
	}
	public void jsSet_OZParamMark(String flag) {
		dataModule.setParameterFlag(flag);
	}
	public int jsGet_ShowZeroDecimalPoint() {
		return dataModule.getNumericDecimalDisplayZero();
	}
	public void jsSet_ShowZeroDecimalPoint(int flag) {
		dataModule.setNumericDecimalDisplayZero(flag);
	}
	
	public boolean jsFunction_IsDesignTime() {
		return dataModule.isDesignTime();
	}
	// 1: standalone server, 2: servlet, -1: other
	public int jsFunction_GetServerType() {
		// The result depends only on the runtime class of the service that ResourceManager
		// returns.
		ServerControl serverControl = ResourceManager.getInstance().getService();
		if (serverControl instanceof StandaloneServer) {
			return 1;
		} else if (serverControl instanceof OZServlet) {
			return 2;
		} else {
			return -1;
		}
	}
	public String jsFunction_GetFileName() {
		return dataModule.getODIFilename();
	}
	public NativeArray jsFunction_GetOZParamNames() {
		// Parameter names come from the data fields of the module's parameter set, in that order.
		OZField[] fields = dataModule.getParameterSet().getDataFields();
		String[] names = new String[fields.length];
		for (int x=0; x < names.length; x++) {
			names[x] = fields[x].getFieldName();
		}
		return new NativeArray(names);
	}
	public String jsFunction_GetOZParam(String paramName) {
		// getField runs outside the try; if it returns null, the call below throws, the exception
		// is caught and null is returned.
		OZField field = dataModule.getParameterSet().getField(paramName);
		try {
			return field.getStringFromSession();
		} catch (Exception e) {
		}
		return null;
	}
	public NativeArray jsFunction_GetDataStoreNames() {
		Vector vector = dataModule.getDataStores();
		Vector names = new Vector();
		for (int x=0; x < vector.size(); x++) {
			String name = ((OZDataStore)vector.elementAt(x)).getName();
			// The three built-in stores are skipped by case-insensitive name, so "paramstore" is
			// left out as well.
			if (!name.equalsIgnoreCase("PARAMSTORE") &&
			    !name.equalsIgnoreCase("HTTPSTORE") &&
			    !name.equalsIgnoreCase("FILESTORE")) {
				names.addElement(name);
			}
		}
		String[] s = new String[names.size()];
		names.copyInto(s);	
		return new NativeArray(s);
	}
	public Object jsFunction_GetDataStore(String storeName) {
		try {
			OZScriptModule scriptModule = dataModule.getScriptModule();
			OZDataStore store = dataModule.getDataStore(storeName);
			return scriptModule.getEvent().createWrapperClass(store.getJavaScriptEventID(), store, scriptModule.getContext(), scriptModule.getScriptableObject());
		} catch (Exception e) {
		}
		return null;
	}
	public NativeArray jsFunction_GetDataSetNames() {
		Vector vector = dataModule.getDataSets();
		Vector names = new Vector();
		for (int x=0; x < vector.size(); x++) {
			String name = ((OZDataSet)vector.elementAt(x)).getName();
			// The OZParam data set is left out, matched case-insensitively.
			if (!name.equalsIgnoreCase("OZParam")) {
				names.addElement(name);
			}
		}
		String[] s = new String[names.size()];
		names.copyInto(s);	
		return new NativeArray(s);		
	}
	public Object jsFunction_GetDataSet(String dataSetName) {
		try {
			OZScriptModule scriptModule = dataModule.getScriptModule();
			OZDataSet dataSet = dataModule.getDataSet(dataSetName);
			// Uses the data set's own event id, so the wrapper class follows the kind of data set;
			// an unknown name or any failure gives null.
			return scriptModule.getEvent().createWrapperClass(dataSet.getJavaScriptEventID(), dataSet, scriptModule.getContext(), scriptModule.getScriptableObject());
		} catch (Exception e) {
		}
		return null;
	}
	public boolean jsFunction_IsEnableDataSet(String dataSetName) {
		// Inverts IsInvalidSet, so true means the set is enabled.
		return !dataModule.IsInvalidSet(dataSetName);
	}
	public int jsFunction_GetFetchType() {
		// Only exactly 0 is replaced, by 17, and negative values pass through. The getters below
		// replace anything at or below 0; for example, a fetch unit of -1 returns 383.
		if (dataModule.getFetchType() == 0) {
			return 17;
		} else {
			return dataModule.getFetchType();
		}	
	}
	public int jsFunction_GetFetchUnit() {
		if (dataModule.getFetchUnit() <= 0) {
			return 383;
		} else {
			return dataModule.getFetchUnit();
		}
	}
	public int jsFunction_GetClientDataModuleType() {
		if (dataModule.getClientDMType() <= 0) {
			return 2;
		} else {
			return dataModule.getClientDMType();
		}
	}
	public int jsFunction_GetServerDataModuleType() {
		if (dataModule.getServerDMType() <= 0) {
			return 32;
		} else {
			return dataModule.getServerDMType();
		}
	}
	public boolean jsFunction_IsCompressedDataRequest() {
		return dataModule.isCompress();
	}
	public boolean jsFunction_IsCachedDataRequest() {
		return dataModule.useCache();
	}
}
