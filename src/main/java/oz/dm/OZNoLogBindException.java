/*
 * Variant of OZBindException that adds only the NoLoggable interface; each constructor forwards
 * its arguments unchanged, so code fallback, chain walking and formatting are inherited as they
 * are.
 */
package oz.dm;

import com.ralreto.log4oz.NoLoggable;

/**
 * Being a subclass, it is also caught by any handler for OZBindException or OZCPException.
 */
public class OZNoLogBindException extends OZBindException implements NoLoggable {
    public OZNoLogBindException(int errorCode, String occuredComponentName, String message, Throwable originError) {
        	super(errorCode, occuredComponentName, message, originError);
    }
    public OZNoLogBindException(int errorCode, String occuredComponentName, String message) {
    	super(errorCode, occuredComponentName, message);
    }
    
    public OZNoLogBindException(String occuredComponentName, String message, Throwable originError) {
    	super(occuredComponentName, message, originError);
    }
    
    public OZNoLogBindException(String occuredComponentName, String message) {
    	super(occuredComponentName, message);
    }
    
    public OZNoLogBindException(String message) {
    	super(message);
    }
}
