package oz.udd;

import java.sql.Connection;

/** A delegate of a database store, given the store's connection. */
public interface IRDBDelegate extends IDelegate {

	void setConnection(Connection connection);
}
