/*
 * Reads a product license through LicenseChecker and LicenseHolder and copies its items into
 * static fields that the rest of the server reads: feature switches, allowed viewer types, viewer
 * count limits, the allowed request URI and two numeric limits. loadLicense first registers the
 * license file with LicenseHolder and then checks it. For each passing module it applies the
 * matching LicenseInfo items, then sets the ResourceManager license type from the module name's
 * suffix. loadLicenseOrMessage runs nearly the same sequence and returns every failure as a
 * message. checkViewerLicense reads the viewer set filled during loading, so a load must happen
 * first.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.license.LicenseHolder;
import oz.framework.log.OZLogManager;
import oz.system2.LicenseChecker;
import oz.system2.LicenseException;
import oz.system2.LicenseInfo;
import oz.system2.LicenseViewerRegistry;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class LicenseManager {

	protected final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION);

	/**
	 * Feature switches taken from license items; each matching module reassigns the boolean ones,
	 * while submonitorFlags only gains bits and daemonMode is only ever set to true.
	 */
	public static boolean useClearQuest = false;
	public static boolean useWebService = false;
	public static boolean useServerBind = false;
	public static boolean useEForm = false;
	public static boolean daemonMode = false;
	public static int submonitorFlags = 0;

	// Viewer type, as expected by "ALLOW-VIEWER="
	private static HashMap viewerTypeCodes = new HashMap();
	/**
	 * Maps codes back to display names for error messages; iPhone and iOS share one code, which is
	 * named iOS here.
	 */
	private static HashMap viewerTypeNames = new HashMap();
	/**
	 * Keyed by viewer code with the lowercased name as value; filled only from ALLOW-VIEWER and
	 * never cleared in this class, so repeated loads add to it.
	 */
	private static HashMap licensedViewers = new HashMap();
	/**
	 * Viewer count limits filled by applyMaxClientLimits and exposed through getLicenseLimits.
	 */
	private static LicenseViewerRegistry licenseLimits = new LicenseViewerRegistry();

	public static LicenseViewerRegistry getLicenseLimits() {
		return licenseLimits;
	}

	/**
	 * Null until a non-daemon, non-standalone load assigns it from REQUEST-URI; "any" is stored as
	 * an empty string.
	 */
	public static String requestUri = null;

	/**
	 * Filled from OZPAPER-USERS and OZPAPER-OZRCOUNT through parseIntOrDefault with 0 as the
	 * default.
	 */
	private static int primaryLimit = 0;
	private static int secondaryLimit = 0;

	static {
		// Keys are lowercase because ALLOW-VIEWER tokens are lowercased before lookup; e.g. " Html
		// " becomes "html" and maps to 0x10000000.
		viewerTypeCodes.put("ActiveX".toLowerCase(), new Integer(0x00000001));
		viewerTypeCodes.put("Applet".toLowerCase(), new Integer(0x00000100));
		viewerTypeCodes.put("WPF".toLowerCase(), new Integer(0x00001000));
		viewerTypeCodes.put("Silverlight".toLowerCase(), new Integer(0x00002000));
		viewerTypeCodes.put("Flash".toLowerCase(), new Integer(0x00010000));
		viewerTypeCodes.put("Android".toLowerCase(), new Integer(0x01000000));
		viewerTypeCodes.put("iPhone".toLowerCase(), new Integer(0x00100000));
		viewerTypeCodes.put("iOS".toLowerCase(), new Integer(0x00100000));
		viewerTypeCodes.put("HTML".toLowerCase(), new Integer(0x10000000));
		viewerTypeCodes.put("WinRT".toLowerCase(), new Integer(0x00200000));

		viewerTypeNames.put(new Integer(0x00000000), "NONE");
		viewerTypeNames.put(new Integer(0x00000001), "ActiveX");
		viewerTypeNames.put(new Integer(0x00000100), "Applet");
		viewerTypeNames.put(new Integer(0x00001000), "WPF");
		viewerTypeNames.put(new Integer(0x00002000), "Silverlight");
		viewerTypeNames.put(new Integer(0x00010000), "Flash");
		viewerTypeNames.put(new Integer(0x01000000), "Android");
		viewerTypeNames.put(new Integer(0x00100000), "iOS");
		viewerTypeNames.put(new Integer(0x10000000), "HTML");
		viewerTypeNames.put(new Integer(0x00200000), "WinRT");
	}

	/**
	 * Returns quietly unless the viewer type is 1, licensedViewers is non-empty and the reported
	 * code is nonzero; then the code must be a key in licensedViewers. E.g. with
	 * ALLOW-VIEWER=HTML, a code of 0x00000001 throws 10611001 with "The ActiveX Viewer does not
	 * have a license."
	 */
	public static void checkViewerLicense(Environment env) throws OZCPException {
		if (env.getViewerType() != 1) {
			// Only viewer type 1 is checked
			return;
		}
		if (LicenseManager.licensedViewers.size() == 0) {
			// no viewer restriction configured
			return;
		}
		if (env.getRViewerType() == 0) {
			// Unknown viewer type is not checked here
			return;
		}
		if (LicenseManager.licensedViewers.containsKey(new Integer(env.getRViewerType()))) {
			return;
		}
		throw new OZCPException(10611001, "The " + LicenseManager.viewerTypeNames.get(new Integer(env.getRViewerType())) + " Viewer does not have a license.");

	}

	/**
	 * Loads and checks the license of the given product.
	 * @param licenseFile license file path
	 * @param prodKey product name, e.g. OZ-SERVER-FRAMEWORK-DAEMON
	 * @param version product (major) version
	 * @param flags not used
	 * @param data values passed to the license check
	 * @return String (null if succeeded, otherwise the error message)
	 */
	public static final String loadLicense(String licenseFile,
			String prodKey,
			String version,
			int flags,
			Map data) {

		boolean isSuccess = false;
		String message = "";

		// Daemon mode is set before the check and later keeps REQUEST-URI from being read.
		if (prodKey.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-DAEMON")) {
			LicenseManager.daemonMode = true;
		}

		try {
			/**
			 * License Initialize.
			 */
			LicenseHolder.setLicenseInfo(licenseFile, prodKey, version);

			// A null map is replaced so the version and logger entries can be added; a map from
			// the caller gets these entries put into it.
			LicenseChecker lc = new LicenseChecker();
			if (data == null) {
				data = new Hashtable();
			}
			data.put("MAJOR_VERSION", OZServer.MAJOR_VERSION);
			data.put("MINOR_VERSION", OZServer.MINOR_VERSION);
			data.put("VERSION", OZServer.VERSION);
			data.put("OZLOG", logger);

			// results[0][i] is null when module i passed and otherwise holds its error text, and
			// results[1][i] is that module's product name; the two rows are read in step.
			String[][] results = lc.checkLicenses(licenseFile, prodKey, version, data);

			for (int i = 0; i < results[0].length; i++) {
				if (results[0][i] == null) {
					String subModuleToken = results[1][i];

					// For a regular module the token becomes the name minus the product key, e.g.
					// OZ-SERVER-FRAMEWORK-REPORT with key OZ-SERVER-FRAMEWORK gives "-REPORT"; the
					// special module keeps its full name.
					if (subModuleToken.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-SPECIAL") == false) {
						subModuleToken = (results[1][i]).substring(prodKey.length()); // suffix after the product key
					}

					// Load values associated with the given license
					LicenseInfo[] lInfos = LicenseHolder.getLicenseModules();
					// Every LicenseInfo whose product name equals the passing module is applied;
					// if several match, the later one overwrites the switches.
					for (int j = 0; j < lInfos.length; j++) {
						if (lInfos[j].getProductName().equals(results[1][i])) {

							// A missing item reads as false, since equalsIgnoreCase returns false
							// for a null argument.
							LicenseManager.useWebService = "true".equalsIgnoreCase(lInfos[j].getItemValue("USE-WEBSERVICE"));

							// Use Clear Quest
							LicenseManager.useClearQuest = "true".equalsIgnoreCase(lInfos[j].getItemValue("USE-CLEARQUEST"));
							LicenseManager.useServerBind = "true".equalsIgnoreCase(lInfos[j].getItemValue("USE-SERVERBIND"));
							LicenseManager.useEForm = "true".equalsIgnoreCase(lInfos[j].getItemValue("USE-EFORM"));

							// Use submonitor
							String str = lInfos[j].getItemValue("USE-SUBMONITOR");
							if ((str != null) && ("true".equalsIgnoreCase(str))) {
								LicenseManager.submonitorFlags |= 0x01;
							}

							// Manage viewer licensing
							String str3s = lInfos[j].getItemValue("ALLOW-VIEWER");
							if ((str3s != null) && (!"".equals(str3s))) {

								// ALLOW-VIEWER is a comma list; unknown names are skipped, so
								// "HTML, android, foo" adds 0x10000000 and 0x01000000 only.
								String[] str4 = StringUtil2.tokenize(str3s, ",");
								for (int k = 0; k < str4.length; k++) {
									String str5 = str4[k].trim().toLowerCase();
									if (viewerTypeCodes.containsKey(str5)) {
										Integer str6 = (Integer) viewerTypeCodes.get(str5);
										licensedViewers.put(str6, str5);
									}
								}
							}

							// For the special module FOR-ALLOW chooses type 1 REPORT, 2
							// APPLICATION or otherwise 0; its full name matches none of the suffix
							// checks below, so this choice stands.
							if (subModuleToken.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-SPECIAL")) {
								/**
								 * Special license: the license type is taken from FOR-ALLOW.
								 */
								String forAllow = lInfos[j].getItemValue("FOR-ALLOW");
								if ("REPORT".equalsIgnoreCase(forAllow)) {
									ResourceManager.setLicenseType(1, "REPORT");
								}
								else if ("APPLICATION".equalsIgnoreCase(forAllow)) {
									ResourceManager.setLicenseType(2, "APPLICATION");
								}
								else {
									ResourceManager.setLicenseType(0, "");
								}
							}

							// Count limits are applied for every matching module, so a later match
							// replaces the settings it covers.
							applyMaxClientLimits(lInfos[j]);

							/**
							 * Allowed request URI ("any" means no restriction)
							 */
							if (!LicenseManager.daemonMode) {
								// REQUEST-URI is trimmed, and "any" in any case becomes an empty
								// string.
								if (!OZServer.isBareStandAlone) {
									LicenseManager.requestUri = lInfos[j].getItemValue("REQUEST-URI");
									if (LicenseManager.requestUri != null) {
										LicenseManager.requestUri = LicenseManager.requestUri.trim();
									}
									if (LicenseManager.requestUri != null && LicenseManager.requestUri.equalsIgnoreCase("any")) {
										LicenseManager.requestUri = "";
									}
								}
							}
							/**
							 * OZPaper limits
							 */
							LicenseManager.setPrimaryLimit(StringUtil2.parseIntOrDefault(lInfos[j].getItemValue("OZPAPER-USERS"), 0));
							LicenseManager.setSecondaryLimit(StringUtil2.parseIntOrDefault(lInfos[j].getItemValue("OZPAPER-OZRCOUNT"), 0));

						}
					}

					// The suffix picks the license type: none gives 0, "-REPORT" gives 1 and
					// "-APPLICATION" gives 2; any other suffix leaves the type unchanged.
					if (subModuleToken.equals("")) {
						ResourceManager.setLicenseType(0, subModuleToken);
					}
					else if (subModuleToken.equals("-REPORT")) {
						ResourceManager.setLicenseType(1, "REPORT");
					}
					else if (subModuleToken.equals("-APPLICATION")) {
						ResourceManager.setLicenseType(2, "APPLICATION");
					}
					// One passing module is enough for success; messages from failing modules are
					// joined with no separator and returned only when no module passed.
					isSuccess = true;
				}
				else {
					message += results[0][i];
				}
			}
		}
		catch (LicenseException e) {
			// Raised by registering or checking the license; its full information is logged and
			// returned, and nothing after the failing call runs.
			message = e.getAllInformation();
			logger.error(message);
			return message;
		}

		return (isSuccess) ? null : message;
	}

	// Same check as loadLicense without initializing the license holder or the allowed viewers; errors are returned as messages
	public static final String loadLicenseOrMessage(String licenseFile,
			String prodKey,
			String version,
			int flags,
			Map data) {
		// Unlike loadLicense, this never sets daemonMode or useClearQuest, so their values from
		// earlier loads stay in effect.
		boolean isSuccess = false;
		String message = "";

		try {
			LicenseChecker lc = new LicenseChecker();
			if (data == null) {
				data = new Hashtable();
			}
			data.put("MAJOR_VERSION", OZServer.MAJOR_VERSION);
			data.put("MINOR_VERSION", OZServer.MINOR_VERSION);
			data.put("VERSION", OZServer.VERSION);
			data.put("OZLOG", logger);

			String[][] results = null;
			try {
				// Any Throwable from the check returns its message, which can be null.
				results = lc.checkLicenses(licenseFile, prodKey, version, data);
			} catch (Throwable t) {
				return t.getMessage();
			}
			for (int i = 0; i < results[0].length; i++) {
				if (results[0][i] == null) {
					String subModuleToken = results[1][i];

					if (subModuleToken.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-SPECIAL") == false) {
						subModuleToken = (results[1][i]).substring(prodKey.length()); // suffix after the product key
					}

					// Load values associated with the given license
					LicenseInfo[] lInfos = LicenseHolder.getLicenseModules();
					for (int j = 0; j < lInfos.length; j++) {
						if (lInfos[j].getProductName().equals(results[1][i])) {

							LicenseManager.useWebService = "true".equalsIgnoreCase(lInfos[j].getItemValue("USE-WEBSERVICE"));

							LicenseManager.useServerBind = "true".equalsIgnoreCase(lInfos[j].getItemValue("USE-SERVERBIND"));
							LicenseManager.useEForm = "true".equalsIgnoreCase(lInfos[j].getItemValue("USE-EFORM"));

							// Use submonitor
							String str = lInfos[j].getItemValue("USE-SUBMONITOR");
							if ((str != null) && ("true".equalsIgnoreCase(str))) {
								LicenseManager.submonitorFlags |= 0x01;
							}


							if (subModuleToken.equalsIgnoreCase("OZ-SERVER-FRAMEWORK-SPECIAL")) {
								/**
								 * Special license: the license type is taken from FOR-ALLOW.
								 */
								String forAllow = lInfos[j].getItemValue("FOR-ALLOW");
								if ("REPORT".equalsIgnoreCase(forAllow)) {
									ResourceManager.setLicenseType(1, "REPORT");
								}
								else if ("APPLICATION".equalsIgnoreCase(forAllow)) {
									ResourceManager.setLicenseType(2, "APPLICATION");
								}
								else {
									ResourceManager.setLicenseType(0, "");
								}
							}

							applyMaxClientLimits(lInfos[j]);

							/**
							 * Allowed request URI ("any" means no restriction)
							 */
							if (!LicenseManager.daemonMode) {
								if (!OZServer.isBareStandAlone) {
									LicenseManager.requestUri = lInfos[j].getItemValue("REQUEST-URI");
									if (LicenseManager.requestUri != null) {
										LicenseManager.requestUri = LicenseManager.requestUri.trim();
									}
									if (LicenseManager.requestUri != null && LicenseManager.requestUri.equalsIgnoreCase("any")) {
										LicenseManager.requestUri = "";
									}
								}
							}
							/**
							 * OZPaper limits
							 */
							LicenseManager.setPrimaryLimit(StringUtil2.parseIntOrDefault(lInfos[j].getItemValue("OZPAPER-USERS"), 0));
							LicenseManager.setSecondaryLimit(StringUtil2.parseIntOrDefault(lInfos[j].getItemValue("OZPAPER-OZRCOUNT"), 0));
						}
					}

					isSuccess = true;

					if (subModuleToken.equals("")) {
						ResourceManager.setLicenseType(0, subModuleToken);
					}
					else if (subModuleToken.equals("-REPORT")) {
						ResourceManager.setLicenseType(1, "REPORT");
					}
					else if (subModuleToken.equals("-APPLICATION")) {
						ResourceManager.setLicenseType(2, "APPLICATION");
					}
				}
				else {
					message += results[0][i];
				}
			}
		}
		catch (Exception e) {
			// Other exceptions thrown while applying the results, runtime ones included, are also
			// returned as a message.
			return e.getMessage();
		}

		return (isSuccess) ? null : message;
	}

	/// <summary>
	/// Applies the viewer count limits of the license.
	/// </summary>
	/// <param name="info"></param>
	/// <remarks>
	///	"MAX-CLIENT", field can be as follows
	/// e.g. 'TOTAL:<number>[;MOBILE:<number>;PC:<number>]'
	/// </remarks>
	public static void applyMaxClientLimits(LicenseInfo info) {
		String s = info.getItemValue("MAX-CLIENT");
		// MAX-CLIENT is split on ';' into entries and each entry on ':' into a name and a value; a
		// missing or empty item turns the limits off.
		if ((s != null) && (!"".equals(s))) {

			// Enabled before parsing, so the limits stay enabled even when no entry parses.
			LicenseManager.licenseLimits.setEnabled(true);

			String[] limits = StringUtil2.tokenize(s, ";");
			for (int x = 0; x < limits.length; x++) {
				String[] parts = StringUtil2.tokenize(limits[x], ":");
				// TOTAL sets the overall limit, or -1 when the value is not a number, registers
				// the four names and ends the loop. E.g. "MOBILE:5;TOTAL:20;PC:3" applies MOBILE 5
				// and TOTAL 20 but never reaches PC.
				if (StringUtil2.equalsNullSafe(parts[0], "TOTAL")) {
					try {
						LicenseManager.licenseLimits.setMaxViewers(Integer.parseInt(parts[1]));
						LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
						LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
						LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
						LicenseManager.licenseLimits.registerViewerName(1, "ActiveX");
					}
					catch (NumberFormatException nfe) {
						LicenseManager.licenseLimits.setMaxViewers(-1);
						LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
						LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
						LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
						LicenseManager.licenseLimits.registerViewerName(1, "ActiveX");
					}
					// No more checks
					break;
				}

				// MOBILE and PC set their group limit, or -1 for a value that is not a number, and
				// register their names; PC also registers the three mobile names.
				if (StringUtil2.equalsNullSafe(parts[0], "MOBILE")) {
					try {
						LicenseManager.licenseLimits.setMaxMobileViewers(Integer.parseInt(parts[1]));
						LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
						LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
						LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
					}
					catch (NumberFormatException nfe) {
						LicenseManager.licenseLimits.setMaxMobileViewers(-1);
						LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
						LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
						LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
					}
				}
				else {
					if (StringUtil2.equalsNullSafe(parts[0], "PC")) {
						try {
							LicenseManager.licenseLimits.setMaxDesktopViewers(Integer.parseInt(parts[1]));
							LicenseManager.licenseLimits.registerViewerName(1, "ActiveX");
							LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
							LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
							LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
						}
						catch (NumberFormatException nfe) {
							LicenseManager.licenseLimits.setMaxDesktopViewers(-1);
							LicenseManager.licenseLimits.registerViewerName(1, "ActiveX");
							LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
							LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
							LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
						}
					}
				}

				// IOS, ANDROID, WINRT and ACTIVEX take a number, or UNLIMITED in any case for -1;
				// other text leaves that limit and its name untouched.
				if (StringUtil2.equalsNullSafe(parts[0], "IOS")) {
					try {
						LicenseManager.licenseLimits.setMaxIosViewers(Integer.parseInt(parts[1]));
						LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
					}
					catch (NumberFormatException nfe) {
						if (parts[1].equalsIgnoreCase("UNLIMITED")) {
							LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
							LicenseManager.licenseLimits.setMaxIosViewers(-1);
						}
					}
				}

				if (StringUtil2.equalsNullSafe(parts[0], "ANDROID")) {
					try {
						LicenseManager.licenseLimits.setMaxAndroidViewers(Integer.parseInt(parts[1]));
						LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
					}
					catch (NumberFormatException nfe) {
						if (parts[1].equalsIgnoreCase("UNLIMITED")) {
							LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
							LicenseManager.licenseLimits.setMaxAndroidViewers(-1);
						}
					}
				}

				if (StringUtil2.equalsNullSafe(parts[0], "WINRT")) {
					try {
						LicenseManager.licenseLimits.setMaxWinrtViewers(Integer.parseInt(parts[1]));
						LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
					}
					catch (NumberFormatException nfe) {
						if (parts[1].equalsIgnoreCase("UNLIMITED")) {
							LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
							LicenseManager.licenseLimits.setMaxWinrtViewers(-1);
						}
					}
				}

				// ACTIVEX also registers the three mobile names, as PC does.
				if (StringUtil2.equalsNullSafe(parts[0], "ACTIVEX")) {
					try {
						LicenseManager.licenseLimits.setMaxActivexViewers(Integer.parseInt(parts[1]));
						LicenseManager.licenseLimits.registerViewerName(1, "ActiveX");
						LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
						LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
						LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
					}
					catch (NumberFormatException nfe) {
						if (parts[1].equalsIgnoreCase("UNLIMITED")) {
							LicenseManager.licenseLimits.setMaxActivexViewers(-1);
							LicenseManager.licenseLimits.registerViewerName(1, "ActiveX");
							LicenseManager.licenseLimits.registerViewerName(1048576, "iOS");
							LicenseManager.licenseLimits.registerViewerName(16777216, "Android");
							LicenseManager.licenseLimits.registerViewerName(2097152, "WinRT");
						}
					}
				}
			}
		}
		else {
			LicenseManager.licenseLimits.setEnabled(false);
		}
	}

	public static void initLimits() {

		LicenseManager.licenseLimits.purgeIfExpired(1);
	}

	/**
	 * Plain static setters and getters with no range check; any int, negative ones included, is
	 * stored as given.
	 */
	public static void setPrimaryLimit(final int primary) {
		LicenseManager.primaryLimit = primary;
	}

	public static int getPrimaryLimit() {
		return LicenseManager.primaryLimit;
	}

	public static void setSecondaryLimit(final int secondary) {
		LicenseManager.secondaryLimit = secondary;
	}

	public static int getSecondaryLimit() {
		return LicenseManager.secondaryLimit;
	}
}
