package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZScriptModule;
import oz.dm.meta.OZTransactionSet;

import org.mozilla.javascript.ScriptableObject;

/*
 * Transaction set wrapper class for JavaScript
 */
public class This_OZTransactionSet extends ScriptableObject {
	/**
	 * Null until jsConstructor runs; every method but GetDataModule then throws
	 * NullPointerException.
	 */
	private OZTransactionSet transactionSet = null;

	@Override
	public String getClassName() {
		return "This_OZTransactionSet";
	}

	public void jsConstructor(Object vtransactionSet) {
		// The argument must be an OZTransactionSet; anything else throws ClassCastException.
		transactionSet = (OZTransactionSet) vtransactionSet;
	}

	/**
	 * The set's result as a script object: the rows it selected, or "affectedrows" for an update.
	 */
	public Object jsFunction_GetJSON() throws Throwable {
		return transactionSet.getJSON();
	}

	public String jsFunction_GetText() {
		return transactionSet.GetText();
	}

	public boolean jsGet_Rollback() {
		return transactionSet.getRollback();
	}

	public void jsSet_Rollback(boolean rollback) {
		transactionSet.setRollback(rollback);
	}

	public Object jsFunction_GetDataModule() {
		// Any failure here, a set without a data module included, gives null to the script.
		try {
			OZDataModule dm = this.transactionSet.getDataModule();
			OZScriptModule idm = dm.getScriptModule();
			return idm.getEvent()
					.createWrapperClass(dm.getJavaScriptEventID(), dm, idm.getContext(), idm.getScriptableObject());
		} catch (Exception ex) {
		}
		return null;
	}

	public String jsFunction_GetName() {
		return transactionSet.getName();
	}
}
