/*
 * Client calls that ask a framework server for monitor data over the connection inherited from
 * OZAPIChannel. Each one-shot query builds a FrameworkRequestServerInfoCM, connects, stamps the
 * user with setUserInMessage, sets a request type, sends it, casts the reply to
 * FrameworkResponseServerInfo and returns one field, then releases the connection in a finally
 * block. The file-saving overload reuses the byte-returning download. getRealTimeLog leaves the
 * connection open and hands its streams to a LogReceiver thread, which it keeps in logAgent for
 * getLogAgent.
 */
package oz.framework.cp.client;

import java.io.FileOutputStream;
import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.receiver.LogReceiver;
import oz.framework.cp.receiver.MessageBuffer;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.FrameworkRequestServerInfoCM;
import oz.framework.cp.message.FrameworkResponseServerInfo;
import oz.framework.cp.message.OZFrameworkConst;
import oz.server.monitor.MemoryStatus;
import oz.server.monitor.Versions;

/**
 * Framework External API for monitor info
 */
public class OZFrameworkMonitorAPI extends OZAPIChannel implements OZFrameworkConst {

	/**
	 * Each constructor only forwards its arguments to the matching OZAPIChannel constructor; the
	 * forms differ in host/port versus URL addressing and in whether bUseSSL is given.
	 */
	public OZFrameworkMonitorAPI(String serverHost, int serverPort, String clientUser, String clientPassword,
			boolean onlyHttp) throws OZCPException {
		super(serverHost, serverPort, clientUser, clientPassword, onlyHttp);
	}

	public OZFrameworkMonitorAPI(String serverHost, int serverPort, String clientUser, String clientPassword,
			boolean onlyHttp, boolean bUseSSL) throws OZCPException {
		super(serverHost, serverPort, clientUser, clientPassword, onlyHttp, bUseSSL);
	}

	public OZFrameworkMonitorAPI(String serverUrl, String clientUser, String clientPassword, boolean onlyHttp)
			throws OZCPException {
		super(serverUrl, clientUser, clientPassword, onlyHttp);
	}

	public OZFrameworkMonitorAPI(String serverUrl, String clientUser, String clientPassword, boolean onlyHttp,
			boolean bUseSSL) throws OZCPException {
		super(serverUrl, clientUser, clientPassword, onlyHttp, bUseSSL);
	}

	/**
	 * Get memory info
	 * 
	 * @return MemoryStatus
	 */
	public MemoryStatus getMemoryInfo() throws OZCPException {
		FrameworkRequestServerInfoCM request = new FrameworkRequestServerInfoCM();
		FrameworkResponseServerInfo response = null;

		try {
			// connect() must come before setUserInMessage and sendMessage, and receiveMessage only
			// works after the request has been sent on that connection.
			connect();
			setUserInMessage(request);

			request.setType(GET_MEMORYINFO);
			sendMessage(request);
			response = (FrameworkResponseServerInfo) receiveMessage();

			return response.getMemoryInfo();
		} catch (IOException ie) {
			throw new OZCPException(ie.getMessage());
		} finally {
			try {
				// release() runs after success and failure alike; an IOException from it is
				// dropped so it cannot replace the returned value or the exception already thrown.
				release();
			} catch (IOException ie) {
			}
		}
	}

	/**
	 * Get version info
	 * 
	 * @return Versions
	 */
	public Versions getVersions() throws OZCPException {
		FrameworkRequestServerInfoCM request = new FrameworkRequestServerInfoCM();
		FrameworkResponseServerInfo response = null;

		try {
			connect();
			setUserInMessage(request);

			request.setType(GET_VERSIONS);
			sendMessage(request);
			response = (FrameworkResponseServerInfo) receiveMessage();

			return response.getVersion();
		} catch (IOException ie) {
			throw new OZCPException(ie.getMessage());
		} finally {
			try {
				release();
			} catch (IOException ie) {
			}
		}
	}

	/**
	 * downloadMonitorLog
	 */
	public byte[] downloadMonitorLog() throws OZCPException {

		FrameworkRequestServerInfoCM request = new FrameworkRequestServerInfoCM();
		FrameworkResponseServerInfo response = null;

		try {
			connect();
			setUserInMessage(request);
			request.setType(DOWN_MONITOR_LOG);
			sendMessage(request);
			response = (FrameworkResponseServerInfo) receiveMessage();

			return response.getLogContent();
		} catch (IOException ie) {
			throw new OZCPException(ie.getMessage());
		} finally {
			try {
				release();
			} catch (IOException ie) {
			}
		}
	}

	public void downloadMonitorLog(String localFile) throws OZCPException, IOException {
		FileOutputStream fos = null;
		byte[] content = null;
		try {
			// The no-argument overload opens and releases its own connection, so the server link
			// is already let go before localFile is created; a failure opening or writing the file
			// becomes an OZCPException, and errors while closing it are ignored.
			content = this.downloadMonitorLog();
			fos = new FileOutputStream(localFile);

			fos.write(content);
			fos.flush();
		} catch (OZCPException oe) {
			throw oe;
		} catch (IOException ie) {
			throw new OZCPException(ie.getMessage());
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e2) {
				// ignore
			}
		}
	}

	/**
	 * Requests the real time log and starts a receiver reading it from the open connection.
	 */
	public LogReceiver getRealTimeLog() throws OZCPException {
		FrameworkRequestServerInfoCM request = new FrameworkRequestServerInfoCM();

		try {
			connect();
			setUserInMessage(request);
			request.setType(GET_REALTIME_MONITOR_LOG);
			sendMessage(request);
			FrameworkResponseServerInfo response = null;

			OZDataInputStream bis = null;
			OZDataOutputStream dos = null;
			// Over TCP both socket directions are wrapped so the receiver can read and write; over
			// HTTP only the connection's input stream is used and dos stays null.
			if (this.isTCP) {
				bis = new OZDataInputStream(this.sock.getInputStream());
				dos = new OZDataOutputStream(this.sock.getOutputStream());
			} else {
				bis = new OZDataInputStream(this.urlConnection.getInputStream());
			}
			// The first reply is read without closing the socket so the same stream stays usable
			// for the log data that follows.
			response = (FrameworkResponseServerInfo) receiveMessageWithoutCloseSocket(bis);

			// No release() happens on this path: from here the open connection is read by the
			// LogReceiver, and each call replaces the stored logAgent.
			logAgent = new LogReceiver(dataSource, bis, dos);
			logAgent.start();

			return logAgent;
		} catch (IOException ie) {
			throw new OZCPException(ie.getMessage());
		}
	}

	/**
	 * Receiver started by the last successful getRealTimeLog call; null before that. dataSource
	 * below is passed to each new receiver and is not assigned in this class.
	 */
	protected LogReceiver logAgent = null;
	protected MessageBuffer dataSource = null;

	public LogReceiver getLogAgent() {
		return logAgent;
	}

}
