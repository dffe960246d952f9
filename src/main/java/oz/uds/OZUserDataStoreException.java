/*
 * Keeps its own copy of the message and returns it only after passing it through
 * ExceptionFactory.maskMessage, both from toString and from getMessage.
 */
package oz.uds;

import oz.framework.policy.ExceptionFactory;

public class OZUserDataStoreException extends Exception{

    private String message = "";

    public OZUserDataStoreException(String message){
    
        super(message);
        
        this.message = message;
    }
    
    public String toString(){
    
        return ExceptionFactory.maskMessage(message);
    }

    public String getMessage(){
    
        return ExceptionFactory.maskMessage(message);
    }
}
