package oz.framework.policy.client;

/**
 * One client entry of clientlist.xml: how many MAC, IP and HDD serial values it lists, its index
 * in the file, and whether all values (in all or in each group) must match.
 */
public class ClientRule {
	/**
	 * The check-all flags are not constructor arguments; they start false until a setter turns
	 * them on.
	 */
	private int macCount;
	private int ipCount;
	private int serialCount;
	private int index;

	private boolean checkAll;
	private boolean macCheckAll;
	private boolean ipCheckAll;
	private boolean serialCheckAll;

	public ClientRule(int macCount, int ipCount, int serialCount, int index) {
		this.macCount = macCount;
		this.ipCount = ipCount;
		this.serialCount = serialCount;
		this.index = index;
	}

	public int getMacCount() { return macCount; }
	public int getIpCount() { return ipCount; }
	public int getSerialCount() { return serialCount; }

	public boolean isCheckAll() { return checkAll; }
	public void setCheckAll(boolean checkAll) { this.checkAll = checkAll; }

	public boolean isMacCheckAll() { return macCheckAll; }
	public void setMacCheckAll(boolean macCheckAll) { this.macCheckAll = macCheckAll; }

	public boolean isIpCheckAll() { return ipCheckAll; }
	public void setIpCheckAll(boolean ipCheckAll) { this.ipCheckAll = ipCheckAll; }

	public boolean isSerialCheckAll() { return serialCheckAll; }
	public void setSerialCheckAll(boolean serialCheckAll) { this.serialCheckAll = serialCheckAll; }

	/** Rules are equal when they stand for the same entry: same counts and same index. */
	public boolean equals(Object o) {
		if (!(o instanceof ClientRule))
			return false;
		ClientRule r = (ClientRule) o;
		return macCount == r.macCount && ipCount == r.ipCount && serialCount == r.serialCount && index == r.index;
	}

	/**
	 * Uses the same four fields that equals compares, so equal rules hash alike; the check-all
	 * flags take part in neither. Example: counts 1, 2, 0 and index 3 give ((1*31+2)*31+0)*31+3 =
	 * 31716.
	 */
	public int hashCode() {
		return ((macCount * 31 + ipCount) * 31 + serialCount) * 31 + index;
	}
}
