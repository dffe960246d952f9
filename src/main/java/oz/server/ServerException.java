/*
 * Defines the error raised for server configuration failures, passing an error code, module name,
 * message and optional cause to OZBindException.
 */
package oz.server;

import oz.ImmediateError;
import oz.dm.OZBindException;

/**
 * Server configuration error. Uses error code -1905 when none is given.
 */
public final class ServerException extends OZBindException implements ImmediateError {

	public ServerException(int errCode, String moduleName, String errMsg, Throwable ex) {
		super(errCode, moduleName, errMsg, ex);
	}

	public ServerException(int errCode, String moduleName, String errMsg) {
		this(errCode, moduleName, errMsg, null);
	}

	/**
	 * Constructors given no code use -1905 with a null module name.
	 */
	public ServerException(String errMsg, Throwable ex) {
		this(-1905, null, errMsg, ex);
	}

	public ServerException(String errMsg) {
		this(-1905, null, errMsg, null);
	}
}
