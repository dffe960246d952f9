package oz.cp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpSession;

import oz.cp.message.OzcmException;

/**
 * The server side of a user security logic (USL) plug-in in the 2.5 protocol form (message
 * version 10002). It is the USL plug-in of oz.usl under the 2.5 names: a plug-in wraps the raw
 * streams in getSecureInputStream and getSecureOutputStream, and the same plug-in serves the
 * 3.0 path, whose createSecure* methods hand on to them.
 */
public abstract class OZUSLServer extends oz.usl.OZUSLServer {

	/**
	 * Null until setHttpSession is called; the field is public, so callers and subclasses read it
	 * directly.
	 */
	public HttpSession http_session = null;

	public OZUSLServer() {
		super();
	}

	public void setHttpSession(HttpSession session) {
		http_session = session;
	}

	/**
	 * @return the stream to read the request from, or null to read the raw stream
	 */
	public abstract InputStream getSecureInputStream(InputStream in) throws OzcmException;

	/**
	 * @return the stream to write the response to, or null to write the raw stream
	 */
	public abstract OutputStream getSecureOutputStream(OutputStream out) throws OzcmException;

	/**
	 * The 3.0 path ends up here and gets exactly what getSecureInputStream returns, null included.
	 */
	@Override
	public InputStream createSecureInputStream(DataInputStream ds_in) throws OzcmException {
		return getSecureInputStream(ds_in);
	}

	/**
	 * Same pass-through for output: a null from getSecureOutputStream reaches the 3.0 caller
	 * unchanged.
	 */
	@Override
	public OutputStream createSecureOutputStream(DataOutputStream ds_out) throws OzcmException {
		return getSecureOutputStream(ds_out);
	}
}
