package oz.framework.cp.client;

/**
 * This class contains client system info such as IP, OS, TimeZone 
 */
public class OZClientInfo {

	private String clientIP;
	private String clientOS;
	/**
	 * Stays null, like jvmVersion, unless set; setUserInMessage forwards the null.
	 */
	private String timeZone;
	private String jvmVersion;
	
	/**
	 * class constructor
	 */
	public OZClientInfo(){
		clientIP = (String)System.getProperties().get("user.name");
		// Joins name and version with a space, e.g. "Linux 5.15".
		clientOS = (String)System.getProperties().get("os.name") + " " + System.getProperties().get("os.version");
	}
	
	/**
	 * Return client IP information
	 * 
	 * @return client IP; defaults to the user.name system property
	 */
	public String getClientIP() {
		return clientIP;
	}

	/**
	 * Set Client IP.
	 * 
	 * @param clientIP client IP which will be sent to DM server
	 */
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	/**
	 * Return Client OS information
	 * 
	 * @return Client (JVM) OS information
	 */
	public String getClientOS() {
		return clientOS;
	}

	/**
	 * Set Client OS
	 * 
	 * @param clientOS Client OS information which will be sent to DM server
	 */
	public void setClientOS(String clientOS) {
		this.clientOS = clientOS;
	}

	/**
	 * Return Client Time Zone
	 * 
	 * @return Client (JVM) TimeZone
	 */
	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * Set Time zone of client
	 * 
	 * @param timeZone A time zone information which will be sent to DM server
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	
	public void setJVMVersion(String version) {
		this.jvmVersion = version;
	}

	public String getJVMVersion() {
		return jvmVersion;
	}	
}
