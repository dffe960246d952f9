/*
 * Exposes a DBMS connection definition to scripts. Its properties forward to the wrapped OZDBMS,
 * and connection key items are read and written by name. GetConnection builds one OZJSConnection
 * on first use and returns that same object on later calls.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZDBMS;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZScriptModule;
import oz.script.js.builtin.db.OZJSConnection;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

/*
 * DBMS wrapper class for JavaScript
 */
public class This_OZDBStore extends ScriptableObject {
	private OZDBMS dbms = null;

	@Override
	public String getClassName() {
		return "This_OZDBStore";
	}

	public void jsConstructor(Object vdbms) {
		// The argument must be an OZDBMS, otherwise the cast throws ClassCastException.
		dbms = (OZDBMS) vdbms;
	}

	public String jsGet_VendorName() {
		return dbms.getVendorName();
	}

	public void jsSet_VendorName(String vendor) {
		dbms.setVendorName(vendor);
	}

	public boolean jsGet_UseConnectionPoolAlias() {
		return dbms.getUseAlias();
	}

	public void jsSet_UseConnectionPoolAlias(boolean asUsePoolAlias) {
		dbms.setUseAlias(asUsePoolAlias);
	}

	public String jsGet_ConnectionPoolAlias() {
		return dbms.getPoolAlias();
	}

	public void jsSet_ConnectionPoolAlias(String apAlias) {
		dbms.setPoolAlias(apAlias);
	}

	public boolean jsGet_AutoCommit() {
		return dbms.getAutoCommit();
	}

	public void jsSet_AutoCommit(boolean asAutoCommit) {
		dbms.setAutoCommit(asAutoCommit);
	}

	public String jsGet_EncodeCharacterSet() {
		return dbms.getEncodeSet();
	}

	public void jsSet_EncodeCharacterSet(String asEncodeCharSet) {
		dbms.setEncodeSet(asEncodeCharSet);
	}

	public String jsGet_DecodeCharacterSet() {
		return dbms.getDecodeSet();
	}

	public void jsSet_DecodeCharacterSet(String asDecodeCharSet) {
		dbms.setDecodeSet(asDecodeCharSet);
	}

	public Object jsFunction_GetDataModule() {
		try {
			OZDataModule dm = dbms.getDataModule();
			OZScriptModule idm = dm.getScriptModule();
			return idm.getEvent()
					.createWrapperClass(dm.getJavaScriptEventID(), dm, idm.getContext(), idm.getScriptableObject());
		} catch (Exception ex) {
		}
		return null;
	}

	public String jsFunction_GetName() {
		return dbms.getName();
	}

	public int jsFunction_GetConnectionKeyItemCount() {
		return dbms.getItemCount();
	}

	public NativeArray jsFunction_GetConnectionKeyItemNames() {
		return new NativeArray(dbms.getItemKeys());
	}

	public String jsFunction_GetConnectionKeyItemValue(String as_name) {
		return dbms.getItemValue(as_name);
	}

	public void jsFunction_SetConnectionKeyItem(String as_name, String as_value) {
		dbms.putItemValue(as_name, as_value);
	}

	public String jsFunction_GetConnectionKey() {
		// The key is only returned when no connection pool alias is in use; with an alias this
		// returns null.
		if (!dbms.getUseAlias()) {
			return dbms.getKey();
		}
		return null;
	}

	/**
	 * Cached per wrapper instance; it stays null until the first GetConnection call.
	 */
	private OZJSConnection jsConnection = null;

	public OZJSConnection jsFunction_GetConnection() {
		if (jsConnection == null) {
			// The query timeout is read once here, so changing the DBMS timeout after the first
			// call does not affect the cached connection.
			jsConnection = new OZJSConnection(dbms.getOZConnection(), dbms.getQueryTimeout());
		}
		return jsConnection;
	}
}
