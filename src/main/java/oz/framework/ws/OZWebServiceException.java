/*
 * Exception for the web service layer that carries an optional numeric error code and exposes its
 * text only in masked form, through ExceptionFactory.maskMessage.
 */
package oz.framework.ws;

import oz.framework.policy.ExceptionFactory;

public class OZWebServiceException extends Exception {
	private String message = "";
	/**
	 * Stays 0 when the exception is built from a message and a cause.
	 */
	private int errorCode = 0;
	
	public OZWebServiceException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}
	
	public OZWebServiceException(int errorCode, String message){
		super();
		this.message = message;
		this.errorCode = errorCode;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
    @Override
    public String toString(){
        return ExceptionFactory.maskMessage(message);
    }

    @Override
    public String getMessage() {
        return ExceptionFactory.maskMessage(message);
    }

}
