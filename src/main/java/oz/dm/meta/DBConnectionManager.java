package oz.dm.meta;

import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.OZConnection;

/** Hands out database connections to the data stores, by key or by pool alias. */
public interface DBConnectionManager {

	/**
	 * A connection goes back through the free method of the same kind, key or alias, under the
	 * same name it was got with.
	 */
	OZConnection getConnection(String key, String password) throws Exception;

	void freeConnection(String key, OZConnection conn);

	OZConnection getConnectionByAlias(String alias) throws Exception;

	/** alias looked up in the given alias file. */
	OZConnection getConnectionByAlias(String alias, String file) throws Exception;

	void freeConnectionByAlias(String alias, OZConnection conn);

	/** The pool of the last connection handed out, or null. */
	ConnectionPoolInfo getConnectionPoolInfo();
}
