package oz.udl;

/**
 * What a user-defined logger is told of a SOAP data store, after the service was called.
 */
public interface OZSOAPLogTarget extends OZUserDefinedLogTarget {

	String getServiceName();

	long getServiceExecuteTime();

	String getServiceState();

	String getRequestXML();
}
