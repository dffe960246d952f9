package oz.cp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oz.dm.Parameter;

/**
 * The client side of a user security logic (USL) plug-in in the 2.5 protocol form (message
 * version 10002). OZAPIChannel loads the plug-in by the class name that the server announces,
 * gives it the USL parameters and the server's address, and sends and reads every message
 * through the streams it returns.
 */
public abstract class OZUSLClient {

	/**
	 * Null until the setters run, so a plug-in that reads these in getSecureInputStream or
	 * getSecureOutputStream needs them set first.
	 */
	protected Parameter[] parameters = null;
	protected String serverIP = null;
	protected String serverURL = null;

	public void setParameters(Parameter[] parameters) {
		this.parameters = parameters;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	/**
	 * @return the stream to read the server's answer from, or null to read the raw stream
	 */
	public abstract InputStream getSecureInputStream(InputStream in) throws IOException;

	/**
	 * @return the stream to write the request to, or null to write the raw stream
	 */
	public abstract OutputStream getSecureOutputStream(OutputStream out) throws IOException;
}
