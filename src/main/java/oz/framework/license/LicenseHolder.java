/*
 * Keeps one process-wide set of license details (key, name, type) and the licensed module list in
 * static fields. Setters store them and getters hand them back, with no copying or validation; no
 * getter returns the key.
 */
package oz.framework.license;

import oz.system2.LicenseInfo;

public class LicenseHolder {
	private static LicenseInfo[] licenseModules;
	private static String licenseKey;
	private static String licenseName;
	private static String licenseType;
	
	public static void setLicenseInfo(String key, String name, String type) {
		licenseKey   = key;
		licenseName  = name;
		licenseType  = type;
	}
	
	public static String getLicenseName() {
		return licenseName;
	}
	
	public static String getLicenseType() {
		return licenseType;
	}
	
	public static void setLicenseModules(LicenseInfo[] modules) {
		licenseModules = modules;
	}
	
	public static LicenseInfo[] getLicenseModules() {
		return licenseModules;	
	}
	
}
