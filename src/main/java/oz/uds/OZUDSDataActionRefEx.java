package oz.uds;

import java.util.Hashtable;

import oz.framework.dac.OZDACData;

/** Like OZUDSDataActionRef, with each row's fields as the typed values the client sent. */
public interface OZUDSDataActionRefEx {

	/**
	 * Each OZDACData holds one field's typed value.
	 */
	String insertRow(String tableName, OZDACData[] source, String extArgument, Hashtable argument)
			throws OZUserDataStoreException;

	String deleteRow(String tableName, OZDACData[] key, String extArgument, Hashtable argument)
			throws OZUserDataStoreException;

	String updateRow(String tableName, OZDACData[] key, OZDACData[] source, String extArgument,
			Hashtable argument) throws OZUserDataStoreException;

	/**
	 * The text commit returns goes back to the client, like the row results.
	 */
	String commit() throws OZUserDataStoreException;

	void rollback() throws OZUserDataStoreException;
}
