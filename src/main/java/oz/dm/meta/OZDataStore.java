package oz.dm.meta;

import oz.dm.OZBindException;

/** A data source of a data module (database, file, HTTP, user data store...). */
public interface OZDataStore extends OZComponent {

	/** Opens the source before the sets are bound. */
	void init() throws OZBindException;

	/** Releases the source after binding. */
	void free();

	/** Session id of the database connection, "" when there is none. */
	String getDBSessionID();
}
