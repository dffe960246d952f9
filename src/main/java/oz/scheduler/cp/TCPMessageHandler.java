/*
 * Serves one client connection on its own thread. It registers with the shared handler counter,
 * then reads a four-byte protocol version and a request class name. It creates that request class,
 * which reads its own body and writes its response, and finally the handler closes the socket and
 * unregisters. Errors raised as SchedulerException go back to the client as an OZSCHDException
 * reply, while other failures are only logged.
 */
package oz.scheduler.cp;

import com.ralreto.log4oz.OZLog;
import com.ralreto.util.OZStreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import oz.Helper;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.message.OZSCHDException;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.version.OZSCHEDULERVER;

/**
 * Responses for client requests.
 */
public class TCPMessageHandler implements Runnable {
	private static OZLog logger = null;

	/**
	 * Socket
	 */
	private Socket	socket;
	
	/**
	 * Handler manager
	 */
	private OZHandlerManage handlerManager =  null;

	/**
	 * Constructor
	 * 
	 * @param sk - connection socket
	 * @param oz - handler manager
	 */
	public TCPMessageHandler(Socket sk, OZHandlerManage oz) {
		this.socket = sk;
		handlerManager = oz;
		// Reassigns the static logger on every construction, so all handlers share the same one.
		logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".Scheduler-TCP Handler");
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// client open socket and requested
		String ipAddress = socket.getInetAddress().getHostAddress();
		// The count is read before startHandler runs, so one is added to report the count
		// including this handler.
		logger.info("client IP:[ " + ipAddress + "] " +
				"A handler is started. Active handler count is " + (handlerManager.getActiveHandlerCount() + 1));
		
		// Called before the try, so the endHandler in finally pairs with it on every path,
		// including errors.
		handlerManager.startHandler();

		try {
			//proc message
			this.handleMessage(new OZDataInputStream(new BufferedInputStream(socket.getInputStream())), 
					new OZDataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
			logger.debug("fectching is completed & response is also sended");
		} catch (IOException ex) {
			logger.error(Helper.msg(500001, "I/O Error. Fail to read or write message via network."), ex);
		} catch (Throwable ex) {
			logger.error(Helper.msg(500002, "unknown error occured"), ex);
		} finally {
			// The socket is closed before the count is decremented, and a close failure is logged
			// without skipping endHandler.
			try { if (socket != null) socket.close();} catch( IOException ex) { logger.warn("Error in close socket", ex); }
			handlerManager.endHandler();
		}
	}

	/**
	 * fetch(execute) message
	 * 
	 * @param input - input stream
	 * @param output - output stream
	 */
	private final void handleMessage(OZDataInputStream input, OZDataOutputStream output) {
		String className = "";
		// Kept as the reply version unless a request is parsed far enough to supply its own.
		int version = 6552;
		try {
			// read data
			int protocolVer1 = input.read();
			// read returns -1 when the peer closes without sending anything. Such a probe
			// connection is dropped quietly, without a reply.
			if( protocolVer1 < 0 ) {
				// Log Level downed because of L4 monitoring control message.
				logger.debug("Request from monitoring tool or L4 machine.");
				return;
			}

			int protocolVer2 = input.read();
			int protocolVer3 = input.read();
			int protocolVer4 = input.read();
			// Combines the four bytes big-endian. For example, bytes 0, 0, 1, 2 give 1*256 + 2 =
			// 258, which is below 6547 and so is rejected.
			int protocolVer = (protocolVer1<<24)+(protocolVer2<<16)+(protocolVer3<<8)+(protocolVer4<<0);

			if( protocolVer < 6547) {
				//Send exception message
				String excMsg = "Invalid protocol version   [" + protocolVer +"] :";
				// Whatever the client sent after the version is appended to the error text,
				// decoded with the platform default charset.
				byte[] bytes = OZStreamUtil.getBytes(input);
				if( bytes != null )
					excMsg += new String(bytes);
				// Caught below and returned to the client as an OZSCHDException.
				throw new SchedulerException(excMsg);
			}

			className = input.readString();
			// only request message classes may be instantiated from the network
			Class<?> requestClass = Class.forName(className, false, TCPMessageHandler.class.getClassLoader());
			// The class is loaded without initialization, so a class that is not a request type is
			// rejected before any of its code runs. The resulting ClassCastException is only
			// logged.
			if (!OZSCHDRequestAbstract.class.isAssignableFrom(requestClass))
				throw new ClassCastException(className);
			// Needs an accessible no-argument constructor. Otherwise the reflective exception
			// falls to the last catch and is only logged.
			OZSCHDRequestAbstract request = (OZSCHDRequestAbstract)requestClass.newInstance();
			logger.debug("SchedulerMessage [version : " + protocolVer + "] [className : " + className + "] received");

			// The request reads its own body from the same stream, directly after the class name.
			request.readMe(input);

			// proc message
			version = request.getVersion();
			// From here on, an error reply uses the version taken from the request instead of the
			// default.
			try {
				request.fetchMessage(output);
			} catch (OutOfMemoryError e) {
				logger.error("Out of memory error occured");
				String eMsg = e.getMessage();		
				if(eMsg == null) eMsg = e.getClass().toString();
				// Turns the memory error into a SchedulerException with code 18000000, so the
				// client still gets an error reply. When the error has no message, the class text,
				// such as "class java.lang.OutOfMemoryError", is sent.
				throw new SchedulerException(18000000, eMsg);
			}
		} catch (ClassNotFoundException ex) {
			// An unknown class name is only logged, and the client gets no reply.
			logger.error("Message Name is not exist or error [" + className + "]");
		} catch (IOException ex) {
			logger.error("I/O Error. Fail to read or write message via network. " + ex.getMessage());
			ex.printStackTrace();
		} catch (SchedulerException e) {
			try {
				logger.error("Send ExceptionMessage because Exception Occured in fetching", e);
				System.out.println(":::" + e.getMessage() + ":::");
				System.out.println( e.getErrorCode());
				// Carries the exception's error code and message. A SchedulerException built
				// without a code, such as the protocol-version one, sends whatever getErrorCode
				// returns for it.
				OZSCHDException excMsg = new OZSCHDException(e.getErrorCode(), e.getMessage() );
				excMsg.setVersion(version);
				excMsg.write(output);
				logger.info("OZSCHDException sending complete");
			} catch (Exception e1) {
				// If the error reply itself cannot be written, the failure is only logged.
				logger.error("", e1);
			}
		} catch (Exception e2) {
			// Every other exception, including class checks and instantiation failures, ends the
			// exchange without a reply.
			logger.error(e2.getMessage(), e2);
		}
	}
}
