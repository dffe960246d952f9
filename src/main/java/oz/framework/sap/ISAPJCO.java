package oz.framework.sap;

import oz.dm.meta.OZSAPDataStore;

/**
 * Runs a SAP function for a data set (OZSAPDataSet) and returns its result.
 */
public interface ISAPJCO {
	/**
	 * Runs functionName through the connection of dataStore with the given import parameters
	 * (name/value pairs).
	 */
	SAPResultSet getResultSet(OZSAPDataStore dataStore, String alias, String functionName,
			String[][] importParameters, String outputTable, String outputStructure) throws Throwable;
}
