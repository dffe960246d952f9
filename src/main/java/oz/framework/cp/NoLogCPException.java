/*
 * An OZCPException that also carries the NoLoggable marker, keeping the same error code and
 * message.
 */
package oz.framework.cp;

import com.ralreto.log4oz.NoLoggable;

public class NoLogCPException extends OZCPException implements NoLoggable
{
    public NoLogCPException(int errorCode, String message)
    {
        super(errorCode, message);
    }
    
}
