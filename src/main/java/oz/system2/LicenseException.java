/*
 * Licensing error carried as an OZBindException with an error code, a message and an optional
 * wrapped cause; the constructors that take no code use -1905.
 */
package oz.system2;

import oz.dm.OZBindException;

public class LicenseException extends OZBindException {
  public LicenseException(int errorCode, String message, Exception wrapped) {
    super(errorCode, null, message, wrapped);
  }
  public LicenseException(int errorCode, String message) {
    this(errorCode, message, null);
  }
  public LicenseException(String message, Exception wrapped) {
    this(-1905, message, wrapped);
  }
  public LicenseException(String message) {
    this(-1905, message, null);
  }
}
