/*
 * Presents login details by reading each value from a wrapped Environment on every call, with no
 * copies kept.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.cp.io.Environment;
import oz.framework.repositoryex.info.IOZLoginInfo;

public class OZLoginInfoImpl implements IOZLoginInfo {

	Environment environment;

	public OZLoginInfoImpl(Environment env) {
		environment = env;
	}

	public Environment getEnvironment() {
		return environment;
	}

	public int getViewerType() {
		return environment.getViewerType();
	}

	public String getMACAddress() {
		return environment.getMACAddress();
	}
	
	public String getIPAddress() {
		return environment.getIPAddress();
	}

	public String getHDDSerialNo() {
		return environment.getHDDSerialNo();
	}

	public String getUserID() {
		// Appending "" turns the Environment's user ID into its String form; getSessionID does the
		// same with the session ID.
		return environment.getUserID() + "";
	}

	public String getUserName() {
		return environment.getUser();
	}

	public int getCPVersion() {
		return environment.getCPYourVersion();
	}

	public String getSessionID() {
		return environment.getSessionID() + "";
	}

	public String getClientIP() {
		return environment.getClientIP();
	}

}
