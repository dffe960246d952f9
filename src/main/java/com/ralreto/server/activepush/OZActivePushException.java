package com.ralreto.server.activepush;

/**
 * Thrown by an OZActivePushWorker when its service fails; the connector sends the error to the
 * client and ends the push loop.
 */
public class OZActivePushException extends Exception {
	public OZActivePushException(String message) {
		super(message);
	}

	/**
	 * Keeps the service's own failure as the cause.
	 */
	public OZActivePushException(String message, Throwable cause) {
		super(message, cause);
	}
}
