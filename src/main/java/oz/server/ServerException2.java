/*
 * An exception carrying an error number and message, both passed unchanged to OZCPException.
 */
package oz.server;

import oz.framework.cp.OZCPException;

public class ServerException2 extends OZCPException {
    
    public ServerException2(int errno, String errmsg) {
        super(errno, errmsg);
    }

}
