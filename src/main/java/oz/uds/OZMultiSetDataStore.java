package oz.uds;

/** A store that reads one source into several named result sets (multi-set data sets). */
public interface OZMultiSetDataStore {

	/** Reads the source described by argument. */
	void init(String argument) throws OZUserDataStoreException;

	/**
	 * These are the result sets that init read, one for each name.
	 */
	OZMSIResultSet[] getResultSetList();

	/** The result set of that name, or null. */
	OZMSIResultSet getResultSet(String name);
}
