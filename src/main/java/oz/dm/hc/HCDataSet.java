package oz.dm.hc;

import java.sql.ResultSet;
import java.util.Hashtable;

import oz.dm.OZBindException;

/** One data set of an hc data module, read row by row. */
public interface HCDataSet {

	String getName();

	int getRowCount();

	int getRowNo2();

	/**
	 * Moves to the next row and may fail with OZBindException while rows are read.
	 */
	boolean next() throws OZBindException;

	boolean EOF();

	HCField getField(String name);

	HCField[] getFields();

	ResultSet getResultSet();

	Hashtable getCalfieldScriptHash();

	void setCalfieldScriptHash(Hashtable calfieldScriptHash);
}
