package oz.usl;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

/**
 * The client side of a user security logic (USL) plug-in in the 3.0 form: OZAPIChannel loads
 * it by the name the server announces (plus "API"), gives it the server's address, and sends
 * and reads every message through the streams it returns, which pair with those of the
 * server's OZUSLServer.
 */
public abstract class OZUSLClient {

	/**
	 * Both fields stay null until the client calls the setters.
	 */
	protected String serverIP = null;
	protected String serverURL = null;

	/**
	 * This is given the address of the server the channel talks to.
	 */
	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	/**
	 * This is given the URL of the server the channel talks to.
	 */
	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	/**
	 * @param params what the client tells the plug-in (server URL and address, viewer type)
	 * @return the stream to write the request to, or null to write to out as it is
	 */
	public abstract OZDataOutputStream createSecureOutputStream(OZDataOutputStream out, OZAttributeList params)
			throws IOException;

	/** @return the stream to read the answer from, or null to read in as it is */
	public abstract OZDataInputStream createSecureInputStream(OZDataInputStream in, OZAttributeList params)
			throws IOException;
}
