/*
 * Checked exception whose message is passed through ExceptionFactory.maskMessage each time
 * getMessage or toString reads it.
 */
package oz.framework.cp.client;

import oz.framework.policy.ExceptionFactory;

public class  OZDMException extends Exception {
	/**
	 * Holds the unmasked text that both overrides mask.
	 */
	private String message = "";

	public OZDMException(String message) {
		super(message);
		this.message = message;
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
