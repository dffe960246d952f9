package oz.framework.ws;

/**
 * Marks a SOAP service of the server whose WSDL is served for "?wsdl" requests.
 */
public interface IWSDL {
}
