/*
 * Client calls for a remote server's logging: reading and setting its log configuration and
 * priority, downloading log files, listing them, fetching recent records, and opening a live log
 * stream. Most methods run the same sequence on the inherited channel: connect, stamp the user
 * into the request with setUserInMessage, set a request type constant, sendMessage,
 * receiveMessage, cast the reply, and release the channel in a finally block that drops any
 * IOException from release. getRealTimeLog and logAgentTest instead leave the connection open and
 * hand its streams to a LogReceiver thread, which shares the realTimeLogger buffer through the
 * fields below. IOExceptions during a call surface as OZCPException carrying only the original
 * message.
 */
package oz.framework.cp.client;

import java.io.FileOutputStream;
import java.io.IOException;

import oz.framework.cp.OZCPException;
import oz.framework.cp.receiver.LogReceiver;
import oz.framework.cp.receiver.MessageBuffer;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.FrameworkRequestLogCM;
import oz.framework.cp.message.FrameworkRequestLogExCM;
import oz.framework.cp.message.FrameworkResponseLog;
import oz.framework.cp.message.FrameworkResponseLogEx;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.log.LogRecord;

public class OZFrameworkLogAPI extends OZAPIChannel implements OZFrameworkConst{

    public OZFrameworkLogAPI(String ip,int port,String id,String pwd,boolean isRenewable) throws OZCPException{
		super(ip,port,id,pwd,isRenewable);
	}

    public OZFrameworkLogAPI(String ip,int port,String id,String pwd,boolean isRenewable,boolean isTCP) throws OZCPException{
		super(ip,port,id,pwd,isRenewable,isTCP);
	}
    
    public OZFrameworkLogAPI(String url,String id,String pwd,boolean isRenewable) throws OZCPException{
		super(url,id,pwd,isRenewable);
	}

    public OZFrameworkLogAPI(String url,String id,String pwd,boolean isRenewable,boolean isTCP) throws OZCPException{
		super(url,id,pwd,isRenewable,isTCP);
	}
	/**
	 * Requests the configure of the log.
	 */
	public String getConfigure() throws OZCPException {
		// The same request class serves configure, download and priority calls; the type constant
		// set after connecting picks the operation.
		FrameworkRequestLogCM s = new FrameworkRequestLogCM();
		FrameworkResponseLog r = null;

		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(GET_CONFIG);
                sendMessage(s);
                // The reply is cast to FrameworkResponseLog, so a reply of another class raises
                // ClassCastException, which the IOException catch does not wrap.
                r = (FrameworkResponseLog) receiveMessage();

				return r.getConfigure();
			} catch (IOException e) {
                throw new OZCPException(e.getMessage());
			}

		} finally {
			// Release runs whether the call returned or threw, and a failure to release is ignored
			// so it cannot replace the result or the original exception.
			try {this.release(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Sets the configure of the log.
	 */
	public void setConfigure(String xmlDataString) throws OZCPException {
		FrameworkRequestLogCM s = new FrameworkRequestLogCM();
		FrameworkResponseLog r = null;

		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(CONFIGURE_STRING);
				// The whole configuration travels as one string; the reply is read below but its
				// contents are not used.
				s.setPropertyString(xmlDataString);

                sendMessage(s);
                r = (FrameworkResponseLog) receiveMessage();
			} catch (IOException e) {
                throw new OZCPException(e.getMessage());
			}
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Download the all logs.
	 */
	public byte[] downloadLog() throws OZCPException {
		FrameworkRequestLogCM s = new FrameworkRequestLogCM();
		FrameworkResponseLog r = null;
		
		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(GET_FILE_APPENDER_FILE);

                sendMessage(s);
                r = (FrameworkResponseLog) receiveMessage();
				
				// The entire file appender content comes back as one in-memory array.
				return r.getBytes();
			} catch (IOException e) {
                throw new OZCPException(e.getMessage());
			}
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}

	/**
	 * Download the all logs.
	 */
	public void downloadLog(String path) throws OZCPException, IOException {
		FrameworkRequestLogCM s = new FrameworkRequestLogCM();
		FrameworkResponseLog r = null;

		FileOutputStream fos = null;

		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(GET_FILE_APPENDER_FILE);

                sendMessage(s);
                r = (FrameworkResponseLog) receiveMessage();

				byte data[] = r.getBytes();
				// FileOutputStream replaces any existing file at path; an IOException from opening
				// or writing is caught below and rethrown as OZCPException, the same as network
				// errors.
				fos = new FileOutputStream(path);
				fos.write(data);
			} catch (IOException e) {
                throw new OZCPException(e.getMessage());
            }
		} finally {
			try {
				this.release();
				// fos is still null when the failure happened before the file was opened, hence
				// the check.
				if (fos != null) fos.close();
			}
			catch (IOException e) {}
		}

	}

	/**
	 * Get Remote Log Monitor.
	 */
	public void realtimeLog() throws OZCPException, IOException{
		FrameworkRequestLogExCM s = new FrameworkRequestLogExCM();
		FrameworkResponseLogEx r = null;
		try {
			try {
                connect();
                setUserInMessage(s);

				// Uses the extended request type; the reply is received and discarded, and the
				// catch on Throwable also turns a failed cast or any runtime error into
				// OZCPException.
				s.setType(GET_RECENT_LOG_EX);
                sendMessage(s);

                r = (FrameworkResponseLogEx) receiveMessage();
			}
			catch (Throwable e) {
                throw new OZCPException(e.getMessage());
            }
		} finally {
			try {
				this.release();
			}
			catch (IOException e) {}
		}		
	}
	

	/**
	 * Sets the priority of logs
	 */
	public void setPriority(String priority) throws OZCPException {
		FrameworkRequestLogCM s = new FrameworkRequestLogCM();
		FrameworkResponseLog r = null;

		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(SET_PRIORITY);
				// The priority string is forwarded as given; no check on its value is made here.
				s.setPriority(priority);
                sendMessage(s);

                r = (FrameworkResponseLog) receiveMessage();
			} catch (IOException e) {
                throw new OZCPException(e.getMessage());
			}
		} finally {
			try {this.release(); } catch (IOException e) {}
		}
	}

    /**
     * Live log reader thread, set by getRealTimeLog and logAgentTest; each of those calls replaces
     * the reference.
     */
    protected LogReceiver logAgent=null;
    /**
     * Created fresh by each getRealTimeLog call and handed to the LogReceiver it starts;
     * logAgentTest passes whatever buffer is current, which is null until getRealTimeLog has run.
     */
    protected MessageBuffer realTimeLogger=null;
    
    public LogReceiver getLogAgent() { return logAgent; }
    
    public LogReceiver logAgentTest() throws OZCPException {
        FrameworkRequestLogCM s = new FrameworkRequestLogCM();
        FrameworkResponseLog r = null;

        // There is no finally release here: the started LogReceiver keeps reading from this
        // connection's input stream after the method returns.
        try {
            // To make socket connection
            connect();
            setUserInMessage(s);
            s.setType(LOGAGENT_TEST);
            
            sendMessage(s);
            OZDataInputStream dis = null;
            OZDataOutputStream dos = null;
            // Over TCP both socket streams go to the receiver; over the URL connection only an
            // input stream is opened, so dos stays null.
            if(isTCP) {
			    dis = new OZDataInputStream(sock.getInputStream());
			    dos = new OZDataOutputStream(sock.getOutputStream());
            }
            else {
                dis = new OZDataInputStream(urlConnection.getInputStream());
            }
            // The first reply is consumed without closing the socket so the same stream can go on
            // carrying messages to the receiver.
            r=(FrameworkResponseLog)receiveMessageWithoutCloseSocket(dis);

            logAgent = new LogReceiver(realTimeLogger,dis,dos);
            logAgent.start();

            return logAgent;
            
        } catch (IOException e) {
            throw new OZCPException(e.getMessage());
        }

    }

	public MessageBuffer getRealTimeLog() throws OZCPException {
		FrameworkRequestLogCM s = new FrameworkRequestLogCM();
		FrameworkResponseLog r = null;
        // The buffer is created before connecting, so even a failed call replaces the previous
        // buffer held in the field.
        realTimeLogger=new MessageBuffer();

		try {
            // To make socket connection
            connect();
			setUserInMessage(s);
			s.setType(GET_REALTIME_LOG);

            sendMessage(s);
            OZDataInputStream dis = null;
            OZDataOutputStream dos = null;
			if(isTCP) {
			    dis = new OZDataInputStream(sock.getInputStream());
			    dos = new OZDataOutputStream(sock.getOutputStream());
			}
			else {
			    dis = new OZDataInputStream(urlConnection.getInputStream());
			}
            r=(FrameworkResponseLog)receiveMessageWithoutCloseSocket(dis);
			
            logAgent = new LogReceiver(realTimeLogger,dis,dos);
			logAgent.start();

            // The caller gets the buffer the thread fills, not the thread; the thread stays
            // reachable through getLogAgent.
            return realTimeLogger;

		} catch (IOException e) {
            throw new OZCPException(e.getMessage());
		}

	}

	/**
	 * get recent log data 
	 */
	public LogRecord getRecentLog(long lastSentTime, int offset) throws OZCPException {
		FrameworkRequestLogExCM s = new FrameworkRequestLogExCM();
		FrameworkResponseLogEx r = null;
		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(GET_RECENT_LOG);
				// lastSentTime and offset are forwarded unchanged in the request; the LogRecord
				// returned comes entirely from the server's reply.
				s.setLastSentTime(lastSentTime);
                s.setOffset(offset);

                sendMessage(s);

                r = (FrameworkResponseLogEx) receiveMessage();
				return r.getRecentLogData();
			}
			catch (IOException e) {
                throw new OZCPException(e.getMessage());
            }
		} finally {
			try {
				this.release();
			}
			catch (IOException e) {}
		}	
	}

	/**
	 * get the log file list 
	 */
	public String[] getLogFileList() throws OZCPException {
		FrameworkRequestLogExCM s = new FrameworkRequestLogExCM();
		FrameworkResponseLogEx r = null;
		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(GET_LOG_LIST);

                sendMessage(s);

                r = (FrameworkResponseLogEx) receiveMessage();
				return r.getLogList();
			}
			catch (IOException e) {
                throw new OZCPException(e.getMessage());
            }
		} finally {
			try {
				this.release();
			}
			catch (IOException e) {}
		}		
	}

	/**
	 * get selected log file
	 */
	public byte[] getLogFile(String fileName) throws OZCPException{
		FrameworkRequestLogExCM s = new FrameworkRequestLogExCM();
		FrameworkResponseLogEx r = null;
		try {
			try {
                connect();
                setUserInMessage(s);
				s.setType(GET_LOG_FILE);
				// The file name is sent as given and the file content comes back as raw bytes.
				s.setFileName(fileName);

                sendMessage(s);

                r = (FrameworkResponseLogEx) receiveMessage();
				return r.getData();
			}
			catch (IOException e) {
                throw new OZCPException(e.getMessage());
            }
		} finally {
			try {
				this.release();
			}
			catch (IOException e) {}
		}			
	}
	
}
