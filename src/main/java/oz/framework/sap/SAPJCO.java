/*
 * Abstract SAP call layer that adds one method which, given a data store, an alias, a function
 * name, two-dimensional import and table parameters, and output table and structure names, returns
 * a SAPResultSet.
 */
package oz.framework.sap;

import oz.dm.meta.OZSAPDataStore;

public abstract class SAPJCO
  implements ISAPJCO
{
  public abstract SAPResultSet getResultSet(OZSAPDataStore dataStore, String alias, String functionName, String[][] importParameters, String[][] tableParameters, String outputTable, String outputStructure)
    throws Throwable;
}
