package oz.uds;

import java.util.Hashtable;

/**
 * A user data store that writes the changes that a client sends for its data sets (DAC):
 * each row as field names and values, then commit or rollback. The String results are handed
 * back to the client.
 */
public interface OZUDSDataActionRef {

	/**
	 * The text returned for each row goes back to the client.
	 */
	String insertRow(String tableName, String[] fields, String[] values, String extArgument,
			Hashtable argument) throws OZUserDataStoreException;

	String deleteRow(String tableName, String[] keyFields, String[] keyValues, String extArgument,
			Hashtable argument) throws OZUserDataStoreException;

	String updateRow(String tableName, String[] keyFields, String[] keyValues, String[] fields,
			String[] values, String extArgument, Hashtable argument) throws OZUserDataStoreException;

	/**
	 * Unlike rollback, commit returns text for the client.
	 */
	String commit() throws OZUserDataStoreException;

	void rollback() throws OZUserDataStoreException;
}
