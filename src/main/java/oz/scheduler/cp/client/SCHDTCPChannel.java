/*
 * Carries single request and reply exchanges with the scheduler over plain TCP sockets. A caller
 * opens a socket with connect, writes a request with sendMessage and reads the answer with one of
 * three receive methods, which differ in who closes the stream and socket afterward; releaseSocket
 * closes a socket without throwing. Each reply starts with an int protocol version and the name of
 * its response class, which is loaded by reflection, checked to be a response type and then reads
 * its own body. Good replies of version 6552 or later copy the server's viewer count and maximum
 * into the SchedulerInfo given at construction.
 */
package oz.scheduler.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.scheduler.SchedulerInfo;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.message.OZSCHDException;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.version.OZSERVERFRAMEWORKVER;

public class SCHDTCPChannel {
	private String host = null ;
	private int port = 0 ;
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION +"oz.TCP-Client");
	private SchedulerInfo serverState  ;


	/**
	 * Constructor
	 * @param schedulerInfo	스케줄러 접속 정보 (Host, Port)
	 */
	public SCHDTCPChannel(SchedulerInfo schedulerInfo){
		this.serverState = schedulerInfo;
		host = schedulerInfo.getHost();
		port = schedulerInfo.getPort();
	}



	/**
	 * Connect to TCP-Server and return socket instance
	 * @return
	 * @throws SchedulerException
	 */
	public final Socket connect() throws SchedulerException {

		Socket socket = null ;
		try{
			// Every call makes a new, unpooled socket that the caller owns and must close,
			// normally via releaseSocket; no read timeout is set.
			socket = new Socket(host, port) ;
			log.debug("Opened connection to server.") ;

		}catch(IOException ioe){
			// An unknown host raises UnknownHostException, an IOException, so it ends here too;
			// every connect and I/O failure in this class uses code 20702000.
			String errorText = "Fail to connect the TCP-Server(OZ Scheduler).  " ;
			log.error(errorText, ioe) ;
			throw new SchedulerException(20702000, errorText + ioe.getMessage()) ;
		}

		return socket ;
	}


	/**
	 * 정해진 시간(일정시간동안 응답이 없을 경우)까지 접속을 유지한다
	 * @param timeout
	 * @return
	 * @throws SchedulerException
	 */
	public final Socket connect(int timeout) throws SchedulerException {

		Socket socket = null ;
		try{
			socket = new Socket(host, port) ;
			// The timeout, in milliseconds, bounds each later read, not the connect: a read
			// waiting longer throws SocketTimeoutException, which the receive methods treat as an
			// IOException. Zero means wait forever.
			socket.setSoTimeout(timeout);
			log.debug("Opened connection to server.") ;

		}catch(IOException ioe){
			String errorText = "Fail to connect the TCP-Server( " + host + ":" + port + " )" ;
			log.error(errorText, ioe) ;
			throw new SchedulerException(20702000, errorText + ioe.getMessage()) ;
		}

		return socket ;
	}



	/**
	 * Send a message to the server
	 * @param socketConn
	 * @param message
	 * @throws oz.scheduler.SchedulerException
	 */
	public final void sendMessage(Socket socketConn, OZSCHDRequestAbstract message)
	throws SchedulerException{

		try{
			// The stream is left open because closing a socket's output stream closes the socket,
			// and the reply still has to arrive on it.
			OZDataOutputStream os = new OZDataOutputStream(new BufferedOutputStream(socketConn.getOutputStream()));
			log.debug("Opened a outputstream") ;

			// Every request is stamped 6552 whatever it held before, the same version from which
			// replies update server load.
			message.setVersion(6552);

			message.write(os);
			// BufferedOutputStream keeps bytes until flushed; without this the request might not
			// leave the client and the following receive would wait.
			os.flush() ;

			log.debug("Send a message : " + message.toString()) ;

		}catch(IOException ioe){
			String errorText = "I/O error occured. Fail to send a message to the scheduler. " ;
			log.error(errorText, ioe) ;
			throw new SchedulerException(20702000, errorText + ioe.getMessage()) ;
		}
	}


	/**
	 * Receive a response from the server.
	 * @return
	 * @throws SchedulerException
	 */
	public OZSCHDResponseAbstract receiveMessage(Socket socket)
	throws SchedulerException{

		OZDataInputStream is = null ;
		OZSCHDResponseAbstract off2 = null ;
		try{
			is = new OZDataInputStream(socket.getInputStream()) ;
			log.debug("Opened a input-stream.") ;

			// Versions below 6547 are refused; 6547 to 6551 are parsed but skip the load update,
			// so a reply of version 6550 leaves serverState untouched.
			int ver = is.readInt();
			if(ver < 6547){
                throw new SchedulerException("Invalid protocol version   [" + ver + "]") ;
            }
			String className = is.readString() ;
			off2 = newResponse(className) ;
			off2.read(is, ver) ;

			// An OZSCHDException reply is the server reporting an error; only its message is
			// carried into the SchedulerException.
			if(off2 instanceof OZSCHDException){
				throw new SchedulerException(((OZSCHDException)off2).getMessage()) ;
			}

			/* 서버의 부하상태 갱신 */
			if(serverState != null && ver >= 6552){
	            // For example, a reply with viewer_cnt 3 and viewer_max 20 leaves load 3, weight
	            // 20 and lastUpdate at the local clock in milliseconds.
	            serverState.load = off2.viewer_cnt;
	            serverState.weight = off2.viewer_max;
	            serverState.lastUpdate = System.currentTimeMillis();
	        }

			log.info("Received a message : " + off2) ;

		}catch(IOException ioe){
			String errorText = "I/O error occured. Fail to send a message to the scheduler. " ;
			log.error(errorText, ioe) ;
			throw new SchedulerException(20702000, errorText + ioe.getMessage()) ;

		}catch(java.lang.ClassNotFoundException cnfe){
			log.error("Can't find Response message which is send from server in classpath ", cnfe) ;
			throw new SchedulerException(cnfe.getMessage()) ;

		}catch (Exception ex){
			// The SchedulerExceptions thrown above for a low version, a non-response class or an
			// error reply also land here and leave as new SchedulerExceptions built from the
			// message alone.
			log.error(ex.getMessage()) ;
			throw new SchedulerException(ex.getMessage()) ;

		}finally{
			// Once the stream was obtained, this block closes it and then the socket, on success
			// and failure alike; callers such as ExternalAPI still call releaseSocket in their own
			// finally.
			if(is != null){
				try{
					is.close() ;
					log.debug("Closed a input-stream.") ;
					releaseSocket(socket);			//소켓 해제
				}catch(IOException ignore){
					log.warn("Fail to close a inpu-stream.", ignore) ;
				}
			}
		}

		return off2 ;
	}
	
	/**
     * Receive a response from the server.
     * @return
     * @throws SchedulerException
     */
    public OZSCHDResponseAbstract receiveMessageNotClose(Socket socket)
    throws SchedulerException{

        OZDataInputStream is = null ;
        OZSCHDResponseAbstract off2 = null ;
        try{
            is = new OZDataInputStream(socket.getInputStream()) ;
            log.debug("Opened a input-stream.") ;

            int ver = is.readInt();
            if(ver < 6547){
                throw new SchedulerException("Invalid protocol version   [" + ver + "]") ;
            }
            String className = is.readString() ;
            off2 = newResponse(className) ;
            off2.read(is, ver) ;

            if(off2 instanceof OZSCHDException){
                throw new SchedulerException(((OZSCHDException)off2).getMessage()) ;
            }

            /* 서버의 부하상태 갱신 */
            if(serverState != null && ver >= 6552){
                serverState.load = off2.viewer_cnt;
                serverState.weight = off2.viewer_max;
                serverState.lastUpdate = System.currentTimeMillis();
            }

            // Clearing is after a good reply stops the finally block from closing the stream and
            // socket, so the caller keeps the open socket and must release it; any earlier
            // exception still closes both.
            log.info("Received a message : " + off2) ;
            is = null ;         //정상 수신시 스트림과 소켓을 닫지 않음

        }catch(IOException ioe){
            String errorText = "I/O error occured. Fail to send a message to the scheduler. " ;
            log.error(errorText, ioe) ;
            throw new SchedulerException(20702000, errorText + ioe.getMessage()) ;

        }catch(java.lang.ClassNotFoundException cnfe){
            log.error("Can't find Response message which is send from server in classpath ", cnfe) ;
            throw new SchedulerException(cnfe.getMessage()) ;

        }catch (Exception ex){
            log.error(ex.getMessage()) ;
            throw new SchedulerException(ex.getMessage()) ;

        }finally{
            if(is != null){
                try{
                    is.close() ;
                    log.debug("Closed a input-stream.") ;
                    releaseSocket(socket);          //소켓 해제
                }catch(IOException ignore){
                    log.warn("Fail to close a inpu-stream.", ignore) ;
                }
            }
        }

        return off2 ;
    }
    
    /**
     * Reads a reply from a stream the caller already holds and closes nothing, so the caller owns
     * both the stream and its socket.
     */
    public OZSCHDResponseAbstract receiveMessageWithoutCloseSocket(OZDataInputStream is)
	throws SchedulerException{

		OZSCHDResponseAbstract off2 = null ;
		try{
			log.debug("Opened a input-stream.") ;

			int ver = is.readInt();
			if(ver < 6547){
                throw new SchedulerException("Invalid protocol version   [" + ver + "]") ;
            }
			String className = is.readString() ;
			off2 = newResponse(className) ;
			off2.read(is, ver) ;

			if(off2 instanceof OZSCHDException){
				throw new SchedulerException(((OZSCHDException)off2).getMessage()) ;
			}

			/* 서버의 부하상태 갱신 */
			if(serverState != null && ver >= 6552){
	            serverState.load = off2.viewer_cnt;
	            serverState.weight = off2.viewer_max;
	            serverState.lastUpdate = System.currentTimeMillis();
	        }

			log.info("Received a message : " + off2) ;

		}catch(IOException ioe){
			String errorText = "I/O error occured. Fail to send a message to the scheduler. " ;
			log.error(errorText, ioe) ;
			throw new SchedulerException(20702000, errorText + ioe.getMessage()) ;

		}catch(java.lang.ClassNotFoundException cnfe){
			log.error("Can't find Response message which is send from server in classpath ", cnfe) ;
			throw new SchedulerException(cnfe.getMessage()) ;

		}catch (SchedulerException ex){
			throw ex ;
			
		}catch (Exception ex){
			log.error(ex.getMessage()) ;
			throw new SchedulerException(ex.getMessage()) ;

		}

		return off2 ;
	}

	/**
	 * 서버가 보낸 클래스 이름으로 응답 메시지 인스턴스를 생성한다.
	 * @param className 응답 메시지 클래스 이름
	 * @return 응답 메시지
	 * @throws Exception
	 */
	private static OZSCHDResponseAbstract newResponse(String className) throws Exception {
		// initialize false loads the class without running its static initializer, so a name
		// outside the response hierarchy is rejected before any of its code runs; only this
		// class's loader is searched.
		Class<?> cls = Class.forName(className, false, SCHDTCPChannel.class.getClassLoader()) ;
		if(!OZSCHDResponseAbstract.class.isAssignableFrom(cls)){
			throw new SchedulerException("Invalid response message [" + className + "]") ;
		}
		return (OZSCHDResponseAbstract)cls.newInstance() ;
	}

	/**
	 * 소켓을 닫는다.
	 * @param socket 사용중인 소켓
	 */
	public final void releaseSocket(Socket socket) {
		// Null-safe and never throws, so it can sit in finally blocks without hiding an earlier
		// exception; a failed close is only logged.
		if (socket != null) {
			try {
				socket.close();
				log.debug("Released Socket");
								
			}
			catch (IOException e) {
				log.warn("Fail to close socket.", e);
			}
		}
	}

}
