package oz.external;

import com.ralreto.log4oz.OZLog;

import java.net.Socket;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * An external module: a user class named in the external module configuration, loaded by
 * oz.framework.external.ExternalModuleManager and given the messages whose type is its module ID
 * (30001 to 39999).
 */
public interface IExternal {
	/** Sets the logger of this module; called before init. */
	void setLogger(OZLog logger);

	/** Initializes the module once, after it is loaded. */
	void init() throws OZExternalException;

	/**
	 * Handles a message that came over the TCP daemon's socket.
	 * @param extensionMap filled by the module with values for the monitor log
	 * @return true when the message was handled successfully
	 */
	boolean handleMessage(int moduleID, Socket socket, HashMap<String, Object> extensionMap);

	/**
	 * Handles a message that came over HTTP to the servlet.
	 * @param extensionMap filled by the module with values for the monitor log
	 * @return true when the message was handled successfully
	 */
	boolean handleMessage(int moduleID, HttpServlet servlet, HttpSession session, HttpServletRequest request,
			HttpServletResponse response, HashMap<String, Object> extensionMap);
}
