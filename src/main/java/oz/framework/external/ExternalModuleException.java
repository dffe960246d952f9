/*
 * Signals a failure while managing the external module configuration.
 */
package oz.framework.external;

import oz.framework.cp.OZCPException;

public class ExternalModuleException extends OZCPException {

    public ExternalModuleException(String msg) {
        super(msg);
    }
}
