package oz.uds;

import java.sql.ResultSet;

/**
 * A user data store: a class named in a data module (OZUDSTORE) that hands the rows of a
 * user data set's query to the binding.
 */
public interface OZUserDataStore {

	/**
	 * This is called before the store is asked for rows.
	 */
	void init() throws OZUserDataStoreException;

	/** The rows for a query written in the store's own terms. */
	ResultSet getResultSet(String queryString) throws OZUserDataStoreException;

	/**
	 * This takes back a result set that getResultSet returned.
	 */
	void freeResultSet(ResultSet rs);

	void close();
}
