package oz.framework.scheduler;

import oz.framework.policy.ExceptionFactory;

/**
 * Exception with an optional numeric code whose text is masked by ExceptionFactory whenever it is
 * read.
 */
public class SchedulerException extends Exception {

	/**
	 * Kept here rather than passed to super, so every read of the text goes through the masking
	 * below.
	 */
	private String message = "";
	/**
	 * Stays 0 when the one-argument constructor is used.
	 */
	private int code = 0;
	
	public SchedulerException(String message) {
		super();
		this.message = message;
	}

	public SchedulerException(int code, String message) {
		super();
		this.message = message;
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
	@Override
	public String toString() {
		// Gives only the masked text, without the class name that Throwable.toString adds.
		return ExceptionFactory.maskMessage(message);
	}

	@Override
	public String getMessage() {
		return ExceptionFactory.maskMessage(message);
	}
}
