package oz.uds;

/** A user data store that is lent a connection of the server's pool of that alias. */
public interface OZRDBPoolRef {

	/** The pool alias to borrow from, or null for none. */
	String getDBAlias();

	/** {java.sql.Connection, session id} of the borrowed connection. */
	void setDBConnection(Object[] connection);
}
