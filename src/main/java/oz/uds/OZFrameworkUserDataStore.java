package oz.uds;

/**
 * The first form of a user data store that writes changes: rows as field names and values;
 * what each call returns is handed back to the client as text.
 */
public interface OZFrameworkUserDataStore {

	/**
	 * The text of the returned object goes back to the client.
	 */
	Object insertRow(String tableName, String[] fields, String[] values, String extArgument)
			throws OZUserDataStoreException;

	Object deleteRow(String tableName, String[] keyFields, String[] keyValues, String extArgument)
			throws OZUserDataStoreException;

	Object updateRow(String tableName, String[] keyFields, String[] keyValues, String[] fields,
			String[] values, String extArgument) throws OZUserDataStoreException;

	/**
	 * The row calls are ended by either commit or rollback.
	 */
	void commit() throws OZUserDataStoreException;

	void rollback() throws OZUserDataStoreException;
}
