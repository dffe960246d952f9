/*
 * Holds one license entry — product name, key fields and an ordered list of name/value items — and
 * writes it out to a stream. addItem routes KEY, KEY1 and KEY2 into fields and keeps every other
 * name as an item. Item lookups ignore case and return the first match. createLicense builds the
 * same structure describing the current machine so LicenseChecker can compare an entry with it
 * item by item. writeTo emits an item count followed by name/value string pairs, whose content
 * depends on whether the entry is special and whether device limits are enabled.
 */
package oz.system2;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import oz.framework.cp.io.OZDataOutputStream;
import oz.server.LicenseManager;

public class LicenseInfo {
	private String productName;
	private String key;
	private String key1;
	private String key2;
	private boolean special;
	private Vector items;
	
	public LicenseInfo(String productName) {
		this.productName = productName;
		this.items = new Vector();
		// Special whenever the name contains SPECIAL anywhere, e.g. OZSCHEDULER-SPECIAL.
		this.special = productName.indexOf("SPECIAL") >= 0;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public boolean isSpecial() {
		return this.special;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getKey1() {
		return key1;
	}

	public String getKey2() {
		return key2;
	}
	
	/**
	 * Key names are matched with exact case here, unlike lookups; duplicate item names are all
	 * kept, and lookups see only the first.
	 */
	public void addItem(String name, String value) {
		if (name.equals("KEY")) key = value;
		else if (name.equals("KEY1")) key1 = value;
		else if (name.equals("KEY2")) key2 = value;
		else items.add(new LicenseItem(name, value)); 
	}
	
	/**
	 * Returns an empty string when the item is absent, so callers can call string methods
	 * directly; lookupItemValue returns null instead, to tell absent from empty.
	 */
	public String getItemValue(String name) {
		Enumeration e = items.elements();
		LicenseItem li = null;
		while(e.hasMoreElements()) {
			li = (LicenseItem)e.nextElement();
			if (name.equalsIgnoreCase(li.getName())) {
				return li.getValue();
			}
		}
		return "";
	} 
	
	public String lookupItemValue(String name) {
		Enumeration e = items.elements();
		LicenseItem li = null;
		while(e.hasMoreElements()) {
			li = (LicenseItem)e.nextElement();
			if (name.equalsIgnoreCase(li.getName())) {
				return li.getValue();
			}
		}
		return null;
	}
	
	public Vector getItems() {
		return items;
	}
	
	/**
	 * Plain substring containment in the IP item, so a semicolon-separated list accepts any
	 * address written inside it.
	 */
	public boolean matchesIp(String ip) {
		if (ip == null || "".equals(ip)) 
			return false;
		String ips = this.getItemValue("IP");
		return ips.indexOf(ip) >= 0;
	}
	
	public static LicenseInfo createLicense(String productName, String productVersion) {
		DateFormat df = null;
		// Under a Thai default locale a Korean-locale formatter is used, so the date is not
		// written in the Buddhist calendar and stays comparable with license dates.
		if(Locale.getDefault().getCountry().equalsIgnoreCase("TH")) {
			df = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
		}
		else {
			df = new SimpleDateFormat("yyyy-MM-dd");
		}

		LicenseInfo li = new LicenseInfo(productName);
		li.addItem("PRODUCT-VERSION", productVersion);
		li.addItem("OS-NAME", System.getProperty("os.name"));
		// If host or IP detection fails, the error is printed and the remaining items are still
		// added, so IP may be absent and read back as an empty string.
		try {
			li.addItem("HOSTNAME", LicenseChecker.getHostName2());
			li.addItem("IP", LicenseChecker.getLocalIps()[0]);
		} catch(Throwable e) {
			System.out.println("HostName Error - Can't detect Hostname or IP Address of this machine : " + e.getMessage());
		}
		// Stores today's date, which checkLicenseDetails compares with each licensed expiry date.
		li.addItem("EXPIRE-DATE", df.format(new Date()));
		return li;
	}
	
	private static String[] defaultCheckNames = new String[] { "OS-NAME", "IP", "EXPIRE-DATE" };
	private static String[] specialCheckNames = new String[] { "MODULEPATH", "MAIN" };
	
	/**
	 * Writes the license items to the stream as name/value pairs. When there is
	 * more than one key group, each name is prefixed with its group number.
	 */
	public void writeTo(OZDataOutputStream out, int pkeyGroupCount, int pkeyGroupIndex) throws IOException {
		LicenseViewerRegistry limits = LicenseManager.getLicenseLimits();
		
		// For a special entry the count is then replaced by 5: its two checked names plus product,
		// version and key.
		int itemCount = getItems().size() - 1;
		String[] names = null;
		if(limits.isEnabled()) {
			itemCount += 3; // registered android, ios and winrt counts
		}

		if(this.isSpecial()) {
			names = specialCheckNames;
			itemCount = names.length + 3; // product name + product version + key
		} else {
			names = defaultCheckNames;
		}
		
		out.writeInt(itemCount);
		out.writeString(prefixName(pkeyGroupCount, pkeyGroupIndex, "PRODUCT"));
		out.writeString(this.getProductName());
		out.writeString(prefixName(pkeyGroupCount, pkeyGroupIndex, "PRODUCT-VERSION"));
		out.writeString(this.getItemValue("PRODUCT-VERSION"));
		// The fixed names are written first; for ordinary entries the loop below then adds the
		// remaining items, minus those already written and the excluded names.
		for(int i=0; i<names.length; i++) {
			out.writeString(prefixName(pkeyGroupCount, pkeyGroupIndex, names[i]));
			out.writeString(this.getItemValue(names[i]));
		}
		
		if(!this.isSpecial()) {
			Enumeration e = this.getItems().elements();
			LicenseItem li = null;
			while(e.hasMoreElements()) {
				li = (LicenseItem)e.nextElement();
				String name = li.getName();
				if(name.equals("PRODUCT") ||
					name.equals("PRODUCT-VERSION") ||
					name.equals("OS-NAME") ||
					name.equals("IP") ||
					name.equals("EXPIRE-DATE") ||
					name.equals("KEY1") ||
					name.equals("KEY2") ||
					name.equals("OZPAPER-USERS") ||
					name.equals("UUID")) {
					continue;
				}
				out.writeString(prefixName(pkeyGroupCount, pkeyGroupIndex, name));
				out.writeString(li.getValue());
			}
		} else {
			out.writeString(prefixName(pkeyGroupCount, pkeyGroupIndex, "KEY"));
			out.writeString(this.getKey());
		}
		if(limits.isEnabled()) {
			out.writeString("REGISTERED-ANDROID-COUNT");
			out.writeString(limits.getAndroidCount() + "");
			out.writeString("REGISTERED-IOS-COUNT");
			out.writeString(limits.getIosCount() + "");
			out.writeString("REGISTERED-WINRT-COUNT");
			out.writeString(limits.getWinrtCount() + "");
		}
	}
	
	/**
	 * With several key groups, names get a one-based group prefix, e.g. count 3 and index 0 give
	 * "1.IP"; with a single group the name is unchanged.
	 */
	private String prefixName(int pkeyGroupCount, int pkeyGroupIndex, String s) {
		if(pkeyGroupCount > 1)
			return (pkeyGroupIndex + 1) + "." + s;
		else
			return s;
	}
}
