/*
 * Exposes a data module transaction to scripts. Execute, commit and rollback calls are forwarded
 * to the wrapped OZTransaction. The transaction's input data is returned as a parsed JSON script
 * value.
 */
package oz.script.js.wrapper;

import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZScriptModule;
import oz.dm.meta.OZTransaction;

import org.mozilla.javascript.NativeJSON;
import ozs.org.mozilla.javascript.NullCallable;
import org.mozilla.javascript.ScriptableObject;

/*
 * Transaction wrapper class for JavaScript
 */
public class This_OZTransaction extends ScriptableObject {
	private OZTransaction transaction = null;

	@Override
	public String getClassName() {
		return "This_OZTransaction";
	}

	public void jsConstructor(Object vtransaction) {
		// The argument must be an OZTransaction, otherwise the cast throws ClassCastException.
		transaction = (OZTransaction) vtransaction;
	}

	/**
	 * Exceptions are rethrown to the script, unlike the rollback call, which swallows failures.
	 */
	public Object jsFunction_ExecuteTransaction(String serverURI, Object startQuery) throws Throwable {
		try {
			return transaction.ExecuteTransaction(serverURI, startQuery);
		} catch (Exception ex) {
			throw ex;
		}
	}

	public Object jsFunction_GetInputData() {
		try {
			OZScriptModule idm = transaction.getDataModule().getScriptModule();
			// Parses the input data as JSON text in the module's context and scope; a missing
			// module or a parse failure yields null instead of an error.
			return NativeJSON.parse(idm.getContext(), idm.getScriptableObject(), transaction.getInputData(),
					new NullCallable());
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Failures are rethrown to the script, so it can tell whether the commit succeeded.
	 */
	public void jsFunction_CommitTransaction() throws Throwable {
		try {
			transaction.CommitTransaction();
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Failures are swallowed.
	 */
	public void jsFunction_RollbackTransaction() {
		try {
			transaction.RollbackTransaction();
		} catch (Exception ex) {
		}
	}

	public Object jsFunction_GetDataModule() {
		try {
			OZDataModule dm = this.transaction.getDataModule();
			OZScriptModule idm = dm.getScriptModule();
			return idm.getEvent()
					.createWrapperClass(dm.getJavaScriptEventID(), dm, idm.getContext(), idm.getScriptableObject());
		} catch (Exception ex) {
		}
		return null;
	}

	public String jsFunction_GetName() {
		return transaction.getName();
	}
}
