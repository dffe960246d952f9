/*
 * Exception that keeps its own copy of the message and cause, and runs that message through
 * ExceptionFactory.maskMessage whenever getMessage or toString is called.
 */
package oz.util.json;

import oz.framework.policy.ExceptionFactory;

public class JSONException extends Exception {
	
	private Throwable cause;
	private String message= "";
	
	public JSONException(String message) {
		super(message);
		this.message = message;
	}


	/**
	 * A null cause throws NullPointerException here, because the cause's message is read before
	 * anything is stored.
	 */
	public JSONException(Throwable cause) {
		super(cause.getMessage());
		this.cause = cause;
		this.message = cause.getMessage();
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

	@Override
    public String toString() {
        return ExceptionFactory.maskMessage(message);
    }
    
	@Override
    public String getMessage() {
        return ExceptionFactory.maskMessage(message);
    }

}
