/*
 * Runs named transaction sets of the parent OZDataModule and commits or rolls back all of them.
 * ExecuteTransaction fires script event 7003, initializes the set's data store the first time this
 * instance uses it, fills the set's parameters through the QueryParameterBuilder, takes the set's
 * JSON as its result and fires event 7004. setParent and setDataActionModuler must be called
 * before ExecuteTransaction, since it uses both. Script errors are only logged.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.sql.SQLException;
import java.util.Vector;

import oz.dm.OZBindException;
import oz.framework.cp.OZCPException;
import oz.framework.dac.QueryParameterBuilder;
import oz.framework.log.OZLogManager;
import oz.script.js.OZJavaScriptException;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZTransaction extends OZAbstractComponent {
	private static final OZLog	log	= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Transaction");

	
	/**
	 * Only stored and returned here; no method of this class reads it.
	 */
	private String						inputData;

	/**
	 * Turns the caller's object into the transaction set's parameters in ExecuteTransaction.
	 */
	private QueryParameterBuilder		dataActionHandler;

	/**
	 * Set by setParent; every transaction method reads the transaction sets from it.
	 */
	public OZDataModule					module;

	public void init() throws OZBindException {
	}

	public void free() {
	}

	public String getInputData() {
		return inputData;
	}

	public void setInputData(String data) {
		inputData = data;
	}

	public void setDataActionModuler(QueryParameterBuilder dataActionModuler) {
		this.dataActionHandler = dataActionModuler;
	}

	public void _write(java.io.PrintStream out) {
		out.println("  <OZTransaction [NAME:" + getName() + "]");
	}

	public void PrintInfo(java.io.PrintStream out) {
		out.println("<<OZTransaction Info>>");
		super.PrintInfo(out);
		out.println("<</OZTransaction Info>>");
		out.println();
	}

	public int getODI_ClassID() {
		return 0x02BC; // OZTRANSACTION
	}

	public int getJavaScriptEventID() {
		return 0x1389;
	}

	
	/**
	 * Data stores already initialized by this instance, so each store's init runs once per
	 * instance; getStoreList returns this same Vector.
	 */
	Vector	_StoreList	= new Vector();

	public Vector getStoreList() {
		return _StoreList;
	}

	/**
	 * The object passed in is handed only to the parameter builder. The return value is whatever
	 * the transaction set's getJSON produces after its parameters are set.
	 */
	public Object ExecuteTransaction(String transactionName, Object obj) throws OZCPException {
		
		boolean scriptRunning = false;
		// Script events fire only when the module has a script module.
		if( module.getScriptModule() != null )
			scriptRunning = true;

		try {
			if( scriptRunning )
				module.getScriptModule().executeScriptEvent(
						7003,
						transactionName,module.getTransactionSet(transactionName));
		} catch (OZJavaScriptException e) {
			// A failing pre-event is logged and the transaction still runs.
			log.error("<"+module.getName()+"> Java Script TransactionSet OnPreExecuteTransaction error :"+e.getMessage());
		}

		OZTransactionSet qac = null;
		OZAbstractDataStore dataStore = null;

		Object resPonsed = null;

		qac = module.getTransactionSet(transactionName);
		dataStore = (OZAbstractDataStore) qac.getDataStore();

		if (!_StoreList.contains(dataStore)) {
			_StoreList.add(dataStore);
			dataStore.init();
		}

		qac = module.getTransactionSet(transactionName);
		
		qac.getQuery();

		// Parameters are built from the module, the set and the caller's object, then stored on
		// the set.
		qac.setParameters(dataActionHandler.parseQuery(module,qac,obj));

		resPonsed = qac.getJSON();

		try {
			if( scriptRunning )
				module.getScriptModule().executeScriptEvent(
					7004,
							transactionName, module.getTransactionSet(transactionName));
		} catch (OZJavaScriptException e) {
			log.error("<"+module.getName()+"> Java Script TransactionSet OnPostExecuteTransaction error :"+e.getMessage());
		}

		return resPonsed;
	}

	/**
	 * Goes through every transaction set of the module, not only those executed here, and each
	 * data store is cast to OZDBMS. Stores with a connection are committed with their auto-commit
	 * flag, then the connection's auto-commit is set back to that flag.
	 */
	public void CommitTransaction() throws OZBindException {
		OZTransactionSet[] tss = module.getTransactionSets();
		for (int i = 0; i < tss.length; i++) {
			OZDBMS ds = (OZDBMS) tss[i].getDataStore();
			if (ds.getDBConnection() != null)
				ds.commit(ds.getAutoCommit());
			
			// The rollback mark is cleared even for stores without a connection.
			tss[i].setRollback(false);
			
			if (ds.getDBConnection() != null) {
				try {
					ds.getDBConnection().setAutoCommit(ds.getAutoCommit());;
				} catch (SQLException e) {
				}
			}
			
		}
	}

	/**
	 * Same loop as CommitTransaction but rolls back each connected store.
	 */
	public void RollbackTransaction() throws OZBindException {
		OZTransactionSet[] tss = module.getTransactionSets();
		for (int i = 0; i < tss.length; i++) {
			OZDBMS ds = (OZDBMS) tss[i].getDataStore();
			if (ds.getDBConnection() != null){
				ds.rollback(ds.getAutoCommit());
			}
			

			
			tss[i].setRollback(false);
			
			if (ds.getDBConnection() != null) {
				try {
					ds.getDBConnection().setAutoCommit(ds.getAutoCommit());;
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * The parent must be an OZDataModule, and this transaction registers itself with it.
	 */
	public void setParent(OZComponent parentComp) {
		module = (OZDataModule) parentComp;
		module.addTransaction(this);
	}

	public final OZDataModule getDataModule() {
		return module;
	}
}
