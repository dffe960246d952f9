/*
 * OZBindException tagged with the XML-Parser-Configurator source; the message-only constructor
 * uses error code -1905 and no cause.
 */
package oz.xml;

import oz.dm.OZBindException;

@SuppressWarnings("serial")
public class OZXmlException extends OZBindException {

	public OZXmlException(int errorCode, String msg, Throwable rootCause){
		super(errorCode, "XML-Parser-Configurator", msg, rootCause);
	}
		
	public OZXmlException(String msg) {
		this(-1905, msg, null);
	}
}
