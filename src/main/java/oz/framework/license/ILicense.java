package oz.framework.license;

import java.util.Map;

/**
 * A special license checker. Its class is named by the MAIN item of a signed special license and
 * loaded from the license's MODULEPATH jar by oz.system2.LicenseChecker.
 */
public interface ILicense {
	/**
	 * Checks the license of the given product.
	 * @return null when the license passes, otherwise the error message
	 */
	String check(String productName, String productVersion, Map trackInfo);

	/** Called before each service request is handled; throws to refuse it. */
	void confirmService(Map args) throws OZSpecialLicenseException;

	/** Called before a connection is taken from a pool; throws to refuse it. */
	void confirmConnection(Map args) throws OZSpecialLicenseException;

	/** Called before a user data store is created; throws to refuse it. */
	void confirmUDS(Map args) throws OZSpecialLicenseException;
}
