/*
 * Checked exception carrying a message and an optional numeric error code, whose text is passed
 * through ExceptionFactory.maskMessage each time it is read.
 */
package oz.framework.cp;

import oz.framework.policy.ExceptionFactory;

public class OZCPException extends Exception
{
    String message;
    /**
     * Stays 0 when the message-only constructor is used.
     */
    int errorCode = 0;
    
    public OZCPException(String message)
    {
        // A null message is replaced by a placeholder, so the stored message is not null after
        // construction.
        if( message == null )
        	message = "<<no message>>";
        
        this.message = message;
    }

    public OZCPException(int errorCode, String message)
    {
        if( message == null )
        	message = "<<no message>>";
        
        this.errorCode = errorCode;
        this.message = message;
    }

    public String toString()
    {
        return ExceptionFactory.maskMessage(message);
    }
    
    public String getMessage()
    {
        return ExceptionFactory.maskMessage(message);
    }

	public int getErrorCode() {
		return errorCode;
	}
}
