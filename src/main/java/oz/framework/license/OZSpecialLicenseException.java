package oz.framework.license;

import oz.system2.LicenseException;

/**
 * Thrown by a special license checker ({@link ILicense}) when it refuses a service, a connection
 * or a user data store.
 */
public class OZSpecialLicenseException extends LicenseException {
	/**
	 * The error code and message pass unchanged to LicenseException.
	 */
	public OZSpecialLicenseException(int errorCode, String message) {
		super(errorCode, message);
	}

	public OZSpecialLicenseException(String message) {
		super(message);
	}
}
