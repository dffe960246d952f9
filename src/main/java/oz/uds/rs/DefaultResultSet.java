package oz.uds.rs;

import oz.uds.AbstractResultSet;

/**
 * Base of the result sets that user data stores return: rows kept in memory, read by column
 * name; columns by index and typed values come from AbstractResultSet.
 */
public abstract class DefaultResultSet extends AbstractResultSet {
}
