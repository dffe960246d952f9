/*
 * Decides whether the product may run by checking the entries of a license file, and keeps the
 * outcome in static fields that the rest of the process reads. checkLicenses picks which product
 * names to load for the running product. If any special entry is present, it verifies the entry's
 * hash, loads the named ILicense class from the module jar and lets it judge. Otherwise it
 * compares each ordinary entry with a description of this machine from LicenseInfo.createLicense
 * and verifies the keys of the entries that match. getLicenseStatus, isAllowedHost and the confirm
 * methods rely on state set by checkLicenses, so they should be called after it.
 */
package oz.system2;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.framework.license.ILicense;
import oz.framework.license.OZSpecialLicenseException;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.server.PathProperties;
import oz.util.AppenderLoader;
import oz.util.StringUtil2;

public class LicenseChecker {
	/**
	 * Set to true as soon as any entry passes in checkLicenses; nothing here sets it back to
	 * false.
	 */
	public static boolean validated = false;
	public static int contentLength = 0;
	public static Vector allowedIps = null;
	/**
	 * EXPIRE-DATE of the last entry examined by checkLicenseDetails; each entry overwrites it, so
	 * with several entries the last one wins.
	 */
	private static String expireDate = null;
	
	/**
	 * Dates are yyyy-MM-dd strings, so string order is date order; a date ten or more years ahead
	 * is reported as Unlimited, and so is "any", because 'a' sorts after every digit. Special
	 * License is returned when no ordinary entry set a date but a module was loaded; an empty
	 * string means nothing was checked.
	 */
	public static String getLicenseStatus() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar now = Calendar.getInstance();
		now.add(Calendar.YEAR, 10);
		String exp10years = sdf.format(now.getTime());
		if(expireDate == null && hasLicense()) {
			return "Special License";
		}
		if(expireDate == null) {
			return "";
		} else {
			if(expireDate.compareTo(exp10years) < 0) {
				return expireDate;
			} else {
				return "Unlimited";
			}
		}
	}
	
	/**
	 * Synchronized because the first call may append to the shared list. When the list is only the
	 * loopback address, this machine's other addresses are added; later calls see more than one
	 * element and skip the step. A failure while listing addresses is ignored, leaving only
	 * loopback. Hosts match by exact string equality.
	 */
	public static synchronized boolean isAllowedHost(String host) {
		if(allowedIps == null) return true;
		if(allowedIps.size() == 1 && "127.0.0.1".equals(allowedIps.elementAt(0))) {
			try {
				String[] ips = getLocalIps();
				for(int i=0; i<ips.length; i++) {
					if("127.0.0.1".equals(ips[i]))
						continue;
					allowedIps.add(ips[i]);
				}
			} catch(RuntimeException e) {}
		}
		Enumeration e = allowedIps.elements();
		while(e.hasMoreElements()) {
			if(host.equals(e.nextElement())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The checker loaded from a special license module; while it stays null, the three confirm
	 * methods do nothing.
	 */
	public static ILicense license = null;
	
	/**
	 * @return true if a special license checker has been loaded
	 */
	public static boolean hasLicense() {
		return null != LicenseChecker.license;
	}
	
	/**
	 * Any OZSpecialLicenseException from the loaded checker passes straight to the caller.
	 */
	public static void confirmService(
		Map args) throws OZSpecialLicenseException {
			
		if(LicenseChecker.license != null) {
			LicenseChecker.license.confirmService(args);
		}
	}
	
	public static void confirmConnection(
		Map args) throws OZSpecialLicenseException {
		if(LicenseChecker.license != null) {
			LicenseChecker.license.confirmConnection(args);
		}
	}
	
	public static void confirmUds(
		Map args) throws OZSpecialLicenseException {
		if(LicenseChecker.license != null) {
			LicenseChecker.license.confirmUDS(args);
		}
	}
	
	/**
	 * Accepted when running as the daemon; both spellings of the word are listed so that entries
	 * using either one are loaded.
	 */
	private final String[] daemonProducts = {
		"OZ-SERVER-FRAMEWORK-DAEMON", 
		"OZ-SERVER-FRAMEWORK-DAEMON-REPORT",
		"OZ-SERVER-FRAMEWORK-DAEMON-APPLICATION",
		"OZ-SERVER-FRAMEWORK-DEAMON",
		"OZ-SERVER-FRAMEWORK-DEAMON-REPORT",
		"OZ-SERVER-FRAMEWORK-DEAMON-APPLICATION"
		};
	private final String[] servletProducts = {
		"OZ-SERVER-FRAMEWORK-SERVLET",
		"OZ-SERVER-FRAMEWORK-SERVLET-REPORT",
		"OZ-SERVER-FRAMEWORK-SERVLET-APPLICATION"
	};
	/**
	 * Loaded for any product other than the daemon or servlet; the entry at index 1 is also exempt
	 * from the product-name check in checkLicenseDetails.
	 */
	private final String[] schedulerProducts = {
		"OZSCHEDULER",
		"OZHTML5MANAGER"	
	};
	private final String specialProduct = "OZ-SERVER-FRAMEWORK-SPECIAL";
	/**
	 * filterSpecialLicenses reads these by fixed index 0 and 1.
	 */
	private final String[] specialProducts = {
		"OZSCHEDULER-SPECIAL",
		"OZHTML5MANAGER-SPECIAL"
	};

	/**
	 * Checks the license key for validity against the product name and version. 
	 * @param fileName The actual license file name.
	 * @param productName The name of the current product.
	 * @param productVersion The version of the current product.
	 * @param trackInfo Information passed to a special license checker.
	 * @return An array of error messages (null where a license passed) and an
	 * array of the matching product names.
	 * @throws LicenseException
	 */
	public String[][] checkLicenses(String fileName, String productName, String productVersion, Map trackInfo)
		throws LicenseException {
		
		// A null name fails with an unchecked exception rather than LicenseException.
		if(fileName == null) {
			throw new RuntimeException("File name is null");
		}
		
		LicenseXmlLoader licenseLoader = new LicenseXmlLoader();

		
		LicenseInfo[] lis = null;
		boolean isOz = false;
		// Daemon and servlet products share the single special name; every other product uses the
		// scheduler group with its own special names.
		if("OZ-SERVER-FRAMEWORK-DAEMON".equals(productName)) {
			isOz = true;
			lis = licenseLoader.loadLicenses(fileName, daemonProducts, specialProduct);
		} else if("OZ-SERVER-FRAMEWORK-SERVLET".equals(productName)) {
			isOz = true;
			lis = licenseLoader.loadLicenses(fileName, servletProducts, specialProduct);
		} else {
			isOz = false;
			lis = licenseLoader.loadLicenses(fileName, schedulerProducts, specialProducts);
		}
		// Row 0 holds an error message per entry (null means it passed), and row 1 holds the
		// matching product name.
		String[][] msg = null;
		
		//Special라이센스 필터
		LicenseInfo[] specialLis = filterSpecialLicenses(lis);

		// Special entries take precedence: when at least one is present, ordinary entries are not
		// checked at all.
		if(specialLis != null && specialLis.length != 0) {
			msg = new String[2][specialLis.length]; // msg[0] = error!!, msg[1] = productName
			for(int i=0; i<specialLis.length; i++) {
				try {
					String moduleName = "";
					if(isOz) {
						// MODULEPATH may contain a home-directory placeholder, which is resolved
						// before hashing and loading.
						moduleName = PathProperties.getInstance().replaceOZHOME(specialLis[i].getItemValue("MODULEPATH"));
					} else {
						moduleName = PropertiesManager.replaceSCHHOME(specialLis[i].getItemValue("MODULEPATH"));
					}
					// The hash covers the resolved module path and all items, and it must equal
					// KEY before any code from the module is loaded.
					String key = LicenseVerifier.computeLicenseHash(moduleName, specialLis[i].getItems());
					if(key.equals(specialLis[i].getKey())) {
						try {
							URL[] urls = new URL[1];
							urls[0] = new File(moduleName).toURL();
							// The module jar gets its own class loader whose parent is this
							// class's loader; MAIN names the class, which is built with its
							// no-argument constructor.
							Object licenseObj = new URLClassLoader(urls, getClass().getClassLoader()).loadClass(specialLis[i].getItemValue("MAIN")).newInstance();
							if(licenseObj instanceof ILicense) {
								license = (ILicense)licenseObj;
							} else {
								throw new Exception("License checker must implement ILicense interface");
							}
							// The loaded checker returns null to accept, or a message explaining
							// the refusal.
							msg[0][0] = license.check(
								specialLis[i].getProductName(),
								productVersion,
								trackInfo);
							if(isOz) {
								msg[1][0] = this.specialProduct;
							} else {
								msg[1][0] = specialLis[i].getProductName();
							}
						} catch(Throwable t) {
							// Any failure while loading or checking, including Errors, is rethrown
							// with its stack trace as text; the outer catch then stores that text
							// as the entry's message.
							StringWriter sw = new StringWriter();
							t.printStackTrace(new PrintWriter(sw));
							throw new Exception(sw.getBuffer().toString());
						}
						if(msg[0][0] == null) {
							validated = true;
						}
					} else {
						msg[0][0] = "The license key is invalid";
					}
				} catch (Exception e) {
					msg[0][0] = e.toString();
				}
			}
		} else {
			// Ordinary path: every entry is first compared with this machine, and only entries
			// with no mismatch go on to have KEY1 and KEY2 verified.
			msg = checkLicenseDetails(lis, productName, productVersion);
			for(int i=0; i<msg[0].length; i++) {
				if(msg[0][i] != null) continue;
				try {
					if(LicenseVerifier.verify(
						lis[i].getItems(),
						lis[i].getKey1(),
						lis[i].getKey2(),
						fileName
						)) {
						validated = true;
					} else {
						msg[0][i] = "The license key is invalid";
					}
				} catch(Throwable e) {
					// The message keeps the stack trace so a failed verification can be diagnosed
					// from the output alone.
					msg[0][i] = e.getLocalizedMessage() + "\n" + StringUtil2.stackTraceToString(e);
				}
			}
		}
		
		return msg;
	}
	
	/**
	 * 전체 라이센스리스트 중 Special라이센스 
	 */
	private LicenseInfo[] filterSpecialLicenses(LicenseInfo[] lis) {
		// Both the framework special name and both scheduler special names are matched, whichever
		// group was loaded; when none match, an empty array is returned, not null.
		List<LicenseInfo> rtns = new ArrayList<LicenseInfo>();
		for(int i=0; i<lis.length; i++) {
			if(this.specialProduct.equals(lis[i].getProductName()) || 
				specialProducts[0].equals(lis[i].getProductName()) || 
				specialProducts[1].equals(lis[i].getProductName())) {
				rtns.add(lis[i]);
			}
		}
		return (LicenseInfo[])rtns.toArray(new LicenseInfo[rtns.size()]);
	}

	/**
	 * @return the IP addresses of this machine
	 */
	public static String[] getLocalIps() {
		try {
			// With network-interface lookup enabled, the interface list, which leaves out
			// loopback, is preferred; otherwise, or when that yields null, the addresses of the
			// resolved local host name are used. If the host name cannot be resolved, the
			// interface list is the fallback, and a RuntimeException is thrown when that is
			// unavailable too.
			if (AppenderLoader.useNetworkInterface) {
				String[] ips = getNonLocalIps();
				if(ips != null) return ips;
			}
			InetAddress[] inetAddresses =
				InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			String[] ips = new String[inetAddresses.length];
			for (int i = 0; i < inetAddresses.length; i++) {
				ips[i] = inetAddresses[i].getHostAddress();
			}
			return ips;
		} catch (UnknownHostException e) {
			String[] ips = getNonLocalIps();
			if(ips == null) throw new RuntimeException("HostName Error - Can't detect IP Address of this machine : " + e.getMessage());
			else return ips;
		}
	}

	/**
	 * Compares each license against the current machine: product name,
	 * version, OS name(s), host name(s), IP address(es), expiration date and
	 * CPU count. The string 'any' matches every value.
	 * @param lis the licenses to check
	 * @param productName the product name
	 * @param version the product version
	 * @return error messages (null where a license passed) and product names
	 */
	private String[][] checkLicenseDetails(
		LicenseInfo[] lis,
		String productName,
		String version) {
		// Describes this machine: product version, OS name, host name, first local IP, and today's
		// date stored as EXPIRE-DATE.
		LicenseInfo li = LicenseInfo.createLicense(productName, version);
		
		String[][] errorLicenses = new String[2][lis.length];
		// Declared outside the loop, so message numbering continues across entries: if the first
		// entry has two mismatches, the second entry's first message is numbered 3.
		int count = 1;
		String ips[] = null;
		for (int i = 0; i < lis.length; i++) {
			ips = null;
			StringBuffer errmsg = new StringBuffer();
			String odp = lis[i].getProductName();
			// The licensed name must start with the running product's name, so a REPORT or
			// APPLICATION variant of the servlet product passes for the servlet product; HTML5
			// manager entries skip this check.
			if(!odp.equalsIgnoreCase(this.schedulerProducts[1]) && !odp.startsWith(productName)) {
				errmsg.append(count++).append(". ").append(". The current product name is ").append(productName);
				errmsg.append(". But the licensed one is ").append(odp);
				errmsg.append("\r\n");
			}
			String licpv = lis[i].getItemValue("PRODUCT-VERSION");

			// When the versions differ, only the part before the first dot and the part after the
			// dot plus one more character are compared. For licensed 7.0.1 against running 7.5.1,
			// both majors are 7 and both tails are ".1", so no mismatch is reported. Versions
			// without a dot past position 0 must match exactly.
			if(!version.equals(licpv)) {
				int dIdx0 = licpv.indexOf(".");
				int dIdx1 = version.indexOf(".");
				if(dIdx0 > 0 && dIdx1 > 0) {
					String ver0 = licpv.substring(0, dIdx0);
					String ver1 = version.substring(0, dIdx1);
					
					String ver0Rest = licpv.substring(dIdx0 + 2);
					String ver1Rest = version.substring(dIdx1 + 2);
					
					if(!ver0.equals(ver1) || !ver0Rest.equals(ver1Rest)) {
						errmsg.append(count++);
						errmsg.append(". The current product version is ").append(version).append(". But the licensed one is ");
						errmsg.append(licpv);
						errmsg.append("\r\n");
					}
				} else {
					errmsg.append(count++);
					errmsg.append(". The current product version is ").append(version).append(". But the licensed one is ");
					errmsg.append(licpv);
					errmsg.append("\r\n");
				}
			} 
			// OS-NAME is a semicolon-separated list; a single "any" accepts every OS, and any
			// Windows name on this machine matches any listed Windows entry regardless of edition.
			String ldos = lis[i].getItemValue("OS-NAME");
			String[] ldoss = StringUtil2.tokenize(ldos, ";");
			boolean found = false;
			if(ldoss == null || ldoss.length == 0) found = true;
			if(ldoss.length == 1 && ldoss[0].equals("any")) found = true;
			if(found == false && ldoss != null) {
				for(int k=0; k<ldoss.length; k++) {
					if(li.getItemValue("OS-NAME").equals(ldoss[k].trim()) ||
						(li.getItemValue("OS-NAME").toLowerCase().startsWith("windows") && 
							ldoss[k].trim().toLowerCase().startsWith("windows"))) {
						found = true;
						break;
					}
				}
			}				
			if (found == false) {
				errmsg.append(count++);
				errmsg.append(". The current OS name is ").append(li.getItemValue("OS-NAME"));
				errmsg.append(". But the licensed one is ").append(ldos);
				errmsg.append("\r\n");
			}
			// HOSTNAME is read with lookupItemValue, so an absent item gives null here rather than
			// an empty string; listed names are trimmed and compared exactly, and a single "any"
			// accepts every host.
			String ldhs = lis[i].lookupItemValue("HOSTNAME");
			String[] ldhss = StringUtil2.tokenize(ldhs, ";");
			found = false;
			if(ldhss == null || ldhss.length == 0) found = true;
			if(ldhss.length == 1 && ldhss[0].equals("any")) found = true;
			if(found == false && ldhss != null) {
				for(int k=0; k<ldhss.length; k++) {
					if(li.getItemValue("HOSTNAME").equals(ldhss[k].trim())) {
						found = true;
						break;
					}
				}
			}
			if (found == false) {
				errmsg.append(count++);
				errmsg.append(". The current host name is ").append(li.getItemValue("HOSTNAME"));
				errmsg.append(". But the licensed one is ").append(ldhs);
				errmsg.append("\r\n");
			}
			// A LOCAL value must split into exactly three colon-separated tokens. A valid one
			// skips the machine IP check and restricts allowed hosts to loopback, which
			// isAllowedHost widens later.
			if (lis[i].getItemValue("IP").startsWith("LOCAL")) {
				StringTokenizer st = new StringTokenizer(lis[i].getItemValue("IP"), ":");
				
				if (st.countTokens() != 3) {
					errmsg.append(count++).append(". Incorrect Client-License Format : ").append(lis[i].getItemValue("IP"));
					errmsg.append("\r\n");
				} else {
					allowedIps = new Vector();
					allowedIps.add("127.0.0.1");
				}
			} else {
				String ldip = lis[i].getItemValue("IP");
				// Otherwise, unless the value is "any", the entry passes if its IP item contains
				// this machine's first address or any other local address as a substring.
				if(!ldip.equals("any") && !lis[i].matchesIp(li.getItemValue("IP"))) {

					ips = getLocalIps();
					boolean ipsFound = false;
					
					for(int k=0; k<ips.length; k++) {
						if(lis[i].matchesIp(ips[k])) {
							
							ipsFound = true;
							break;
						}
					}

					if (!ipsFound) {
						errmsg.append(count++).append(". Any of the licensed IP address [").append(ldip);
						errmsg.append("] is not found in current machine's IP address(es) [");
						
						int k=0;
						for(k=0; k<ips.length-1; k++) {
							errmsg.append(ips[k] + ",");
						}
						errmsg.append(ips[k] + "]");
						errmsg.append("\r\n");
					}
				} 
			}
			// An entry that expires today still passes, because only a licensed date strictly
			// earlier than today counts as expired.
			String exp1 = lis[i].getItemValue("EXPIRE-DATE");
			if (!exp1.equals("any") &&
					exp1.compareTo(li.getItemValue("EXPIRE-DATE")) < 0) {
				errmsg.append(count++).append(". The licensed date is expired");
				errmsg.append("\r\n");
			}
			expireDate = exp1;
			
			// CPU-COUNT is optional, and a limit is enforced only when the processor count is
			// known; a value that is not a number throws NumberFormatException, which leaves
			// checkLicenses uncaught.
			String cpuCountStr = lis[i].getItemValue("CPU-COUNT");
			if(cpuCountStr != null && !"".equals(cpuCountStr)) {
				int cpuCount = getCpuCount();
				int cpuCountValue = Integer.parseInt(cpuCountStr.trim());
				if(cpuCount > 0 && cpuCount > cpuCountValue) {
					errmsg.append(count++).append(". The licensed cpu count is [" + cpuCountValue + "] but the current machine's cpu count is [" + cpuCount + "]");
					errmsg.append("\r\n");
				}
			}
			
			// Daemon 실행대기 해제.
			String launchType = lis[i].getItemValue("LAUNCH-TYPE");
			// An entry with LAUNCH-TYPE IMMEDIATELY switches the scheduler to start without
			// waiting.
			if(launchType != null && !"".equals(launchType) && launchType.equals("IMMEDIATELY")) {
				OZScheduler.setImmediately(true);
			}
			if(errmsg.length() > 0) {
				// The final two characters removed are the trailing CRLF of the last message.
				errorLicenses[0][i] = "License is Fail : " + errmsg.toString().substring(0, errmsg.length() - 2);
			} else {
				errorLicenses[0][i] = null;
			}
			errorLicenses[1][i] = lis[i].getProductName();
		}
		
		return errorLicenses;
	}
	
	/**
	 * -1 means not yet known; failed lookups are not cached, so they are retried on the next call.
	 */
	private static int cachedCpuCount = -1;
	
	/**
	 * @return the number of available processors (cached), or -1 if it cannot be determined
	 */
	public static int getCpuCount() {
		if(cachedCpuCount > -1) return cachedCpuCount;
		try {
			Runtime rt = Runtime.getRuntime();
			// Looked up by reflection, so a runtime without the method yields -1 instead of
			// failing.
			Method av = rt.getClass().getMethod("availableProcessors");
			cachedCpuCount = ((Integer)av.invoke(rt)).intValue();
			return cachedCpuCount;
		} catch(Exception e) {
			return -1;
		}
	}
	
	private static String cachedHostName = null;

	/**
	 * Caches the first host name obtained, and both branches end with the local host's name. When
	 * resolution fails, the text before the first colon of the exception message, trimmed, is used
	 * as the name; with no colon, null is returned and nothing is cached.
	 */
	public static String getHostName2() {
		if (cachedHostName != null) return cachedHostName;
		try {
			if (AppenderLoader.useNetworkInterface) {
				try {
					Class nif = Class.forName("java.net.NetworkInterface");
					Method gni = nif.getMethod("getNetworkInterfaces", new Class[0]);
					Enumeration e = (Enumeration)gni.invoke(nif, new Object[0]);
					while (e.hasMoreElements()) {
						Object networkInterface = e.nextElement();
						Method gia =
							networkInterface.getClass().getMethod("getInetAddresses", new Class[0]);
						Enumeration ias = (Enumeration)gia.invoke(networkInterface, new Object[0]);
						while (ias.hasMoreElements()) {
							InetAddress addr = (InetAddress)ias.nextElement();
							cachedHostName = InetAddress.getLocalHost().getHostName();
							break;
						}
					}
				} catch (Exception e) {
					cachedHostName =  InetAddress.getLocalHost().getHostName();
				}
			} else {
				cachedHostName =  InetAddress.getLocalHost().getHostName();
			}
			return cachedHostName;
		} catch (UnknownHostException e) {
			// the host name is taken from the part of the message before ':'
			String errMsg = e.getMessage();
			int delimiterIdx = errMsg.indexOf(":");
			if (delimiterIdx > -1) {
				cachedHostName = errMsg.substring(0, delimiterIdx);
				if (cachedHostName != null) {
					cachedHostName = cachedHostName.trim();
				}
			}
			return cachedHostName;
		}

	}

	public static String[] getNonLocalIps() {
		try {
			// Null signals that interface lookup is disabled or failed; callers fall back to
			// host-name resolution.
			if (!AppenderLoader.useNetworkInterface) return null;
			Vector ips = new Vector();
			Class nif = Class.forName("java.net.NetworkInterface");
			Method gni = nif.getMethod("getNetworkInterfaces", new Class[0]);
			Enumeration e = (Enumeration)gni.invoke(nif, new Object[0]);
			while (e.hasMoreElements()) {
				Object networkInterface = e.nextElement();
				Method gia = networkInterface.getClass().getMethod("getInetAddresses", new Class[0]);
				Enumeration ias = (Enumeration)gia.invoke(networkInterface, new Object[0]);
				while (ias.hasMoreElements()) {
					InetAddress addr = (InetAddress)ias.nextElement();
					String hstr = addr.getHostAddress();
					// Both textual forms of the IPv6 loopback, along with the IPv4 one, are
					// skipped, so only non-loopback addresses remain, in interface enumeration
					// order.
					if(hstr.equals("::1") || hstr.equals("0:0:0:0:0:0:0:1")) {
						continue;
					}
					if (hstr.equalsIgnoreCase("localhost") || hstr.equals("127.0.0.1")) continue;
					ips.add(addr.getHostAddress());
				}
			}
			String[] ipa = new String[ips.size()];
			ips.copyInto(ipa);
			return ipa;
		} catch (Exception e) {
			return null;
		}
	}
}
