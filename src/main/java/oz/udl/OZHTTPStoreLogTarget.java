package oz.udl;

/**
 * What a user-defined logger is told of an HTTP data source, after the URL was read.
 */
public interface OZHTTPStoreLogTarget extends OZUserDefinedLogTarget {

	long getHTTPAccessTime();

	String getHTTPAccessState();
}
