package oz.uds;

import java.util.HashMap;

/** A user data store that is lent connections of several pools. */
public interface OZRDBPoolRefEX {

	/**
	 * These are the aliases to borrow from, and setDBConnections is keyed by them.
	 */
	String[] getDBAliasArray();

	/** By alias: {java.sql.Connection, session id}; aliases that failed are left out. */
	void setDBConnections(HashMap connections);
}
