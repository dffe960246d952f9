package oz.udl;

/**
 * What a user-defined logger is told of an XML data store, after the document was read.
 */
public interface OZXMLLogTarget extends OZUserDefinedLogTarget {

	String getURL();

	long getURLAccessTime();

	String getURLAccessState();
}
