package oz.framework.sap;

import oz.uds.OZMSIResultSet;

/**
 * The result of a SAP function call (ISAPJCO.getResultSet): the rows of its output table or
 * structure, with the rows of nested tables as detail result sets.
 */
public abstract class SAPResultSet extends OZMSIResultSet {
}
