/*
 * Abstract SAP data factory that adds one method taking a data module, a pool alias, a function
 * name, and arrays of parameter attribute lists and parameter tables.
 */
package oz.framework.sap;

import java.util.Hashtable;

import oz.dm.meta.OZDataModule;
import oz.util.OZAttributeList;

public abstract class SAPDataFactory
  implements ISAPDataFactory
{
  public abstract void getFunctionParametersEx(OZDataModule dataModule, String alias, String functionName, OZAttributeList[] parameterAttributes, Hashtable[] parameterTables)
    throws Exception;
}
