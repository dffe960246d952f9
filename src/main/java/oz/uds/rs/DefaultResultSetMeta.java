package oz.uds.rs;

import oz.uds.AbstractResultSetMeta;
import oz.uds.ResultSetMetaSkeleton;

/** Base of the column descriptions of the user data stores' result sets. */
public abstract class DefaultResultSetMeta extends AbstractResultSetMeta {

	/**
	 * java.sql.Types code of a column type given as a type name ("VARCHAR", "INTEGER"...) or as
	 * the code itself ("12").
	 */
	protected int getDataType(String type) {
		// With no type given, the column is text.
		if (type == null)
			return java.sql.Types.VARCHAR;
		try {
			// A number is taken as the code itself, with no check that it names a type.
			return Integer.parseInt(type.trim());
		} catch (NumberFormatException e) {
			// Anything else goes to decodeType as a type name.
			return ResultSetMetaSkeleton.decodeType(type.trim());
		}
	}
}
