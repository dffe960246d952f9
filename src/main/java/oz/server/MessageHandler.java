/*
 * Reads one request from a client stream, works out its protocol from a leading four-byte version
 * header, and sends it to the matching handler: a registered external module, a plain-text server
 * info page, the standard request protocol, or one of two protocols that route the stream through
 * a security plug-in loaded by class name. Every request protocol follows the same order: a
 * factory builds a request object from a class name read off the stream, the object reads its own
 * parameters, the license and the session and service policies are checked, then a version int
 * heads the reply and the request writes its answer. Failures become an exception message written
 * in the same framing, and the result is recorded on the request object or sent as an alert mail.
 * Monitoring calls bracket each request, with logStart before reading and logEnd in a finally
 * block.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;
import com.ralreto.util.OZStreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oz.Helper;
import oz.external.IExternal;
import oz.framework.context.MonitorLogManager;
import oz.framework.context.ServiceRequestContext;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.cp.message.OZFrameworkFactory;
import oz.framework.license.OZSpecialLicenseException;
import oz.framework.log.MailSendTask;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.system2.LicenseChecker;
import oz.usl.OZUSLServer;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * One instance holds a ResourceManager for the security plug-in settings; the other managers are
 * looked up through ResourceManager.getInstance() on each call. The handler methods keep no
 * per-request state in fields, so each call works only on its own streams.
 */
public class MessageHandler {
	private final static OZLog	logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".MessageHandler");
    public static final String  version = OZSERVERFRAMEWORKVER.getVersion();
    
    /**
     * Used only for the security plug-in manager, to ask whether plug-ins are on and which plug-in
     * protocol version the server runs.
     */
    private ResourceManager _resourceManager;

    public MessageHandler(ResourceManager resourceManager)
    {
	    _resourceManager = resourceManager;
    }
    
    public void handle(DataInputStream socketInput, DataOutputStream socketOutput, Socket socket, HttpServlet servlet, HttpSession session, HttpServletRequest request, HttpServletResponse response, String clientIP, boolean bSecure, boolean bNewSession, Vector[] cacheParams) {
        logger.info("Start Message Handing");
        
        // OZ Server License Check
        if(!LicenseChecker.validated) throw new RuntimeException("Invalid OZ License");
        
        // The license check above sits outside this try, so its RuntimeException goes to the
        // caller without being logged here. Everything from here on is caught below, logged and
        // mailed, and never thrown on.
        try {
            // WebService 정책 체크
            // standalone이 아닌 경우에는 Oz Service를 사용할 수 없을 때 Exception
            if (!OZServer.isBareStandAlone && !ResourceManager.getInstance().getWebServiceManager().isOzserverEnabled()) {
                // When the web service policy turns the service off, the refusal is written
                // straight onto the raw socket output: the 10001 header, the exception class name,
                // then the message body, and then a flush.
                OZDataOutputStream out2Client = new OZDataOutputStream(socketOutput);
                out2Client.writeInt(10001);
                out2Client.writeString("oz.framework.cp.message.OZCPExceptionMessage");
                String errmsg = "OZ Service does not support.";
                logger.error(errmsg);
                new OZCPExceptionMessage(10903000, errmsg).write(out2Client);
                out2Client.flush();
                sendAlertMail(errmsg, errmsg);
                return;
            }
        	
            // Only this first read is tested for end of stream; a peer that connects and closes
            // without sending gets no reply.
            int b0 = socketInput.read();
            if (b0 < 0)
            {
            	logger.debug("Request from monitoring tool or L4 machine.");
            	return;
            }
            int b1 = socketInput.read();
            int b2 = socketInput.read();
            int b3 = socketInput.read();
            // Builds a big-endian int from the four bytes; for example, bytes 00 00 27 11 give
            // 0x2711, which is 10001, the standard protocol version.
            int ver = (b0 << 24) + (b1 << 16) + (b2 << 8) + (b3 << 0);	
            
            if (b0 == 0x30 && b1 == 0x30 && b2 == 0x30 && b3 == 0x30 			// 0 0 0 0
                || ver == 0x504F5354) {											// "POST"
            	// These four extra bytes are read only for the text-wrapped forms. If they match
            	// none of the cases below, ver keeps the value built from the first four bytes,
            	// and those four extra bytes have already been consumed.
            	int v1 = socketInput.read(); // 2
            	int v2 = socketInput.read(); // 7
            	int v3 = socketInput.read(); // 1
            	int v4 = socketInput.read(); // 1
            	if (v1 == 0x32 && v2 == 0x37 && v3 == 0x31 && v4 == 0x31){		// 2711
            		// The text "2711" read as hex is 0x2711, which is 10001; in the same way
            		// "2712" maps to 10002 and "2713" to 10003. The rest of the stream is then
            		// read to its end, decoded from hex text into bytes, and used in place of
            		// socketInput, so every later read sees the binary protocol.
            		ver = 10001;
            		socketInput = new DataInputStream(new ByteArrayInputStream( StreamUtil.hexToBytes(StreamUtil.readAllBytes(socketInput)) ));
            	}else if (v1 == 0x32 && v2 == 0x37 && v3 == 0x31 && v4 == 0x33){ // 2713
            		ver = 10003;
            		socketInput = new DataInputStream(new ByteArrayInputStream( StreamUtil.hexToBytes(StreamUtil.readAllBytes(socketInput)) ));
            	}else if (v1 == 0x32 && v2 == 0x37 && v3 == 0x31 && v4 == 0x32){ // 2712
            		ver = 10002;
            		socketInput = new DataInputStream(new ByteArrayInputStream( StreamUtil.hexToBytes(StreamUtil.readAllBytes(socketInput)) ));
            	}
            	
            }

            /** External Module Service - Start **/
            if (ResourceManager.getInstance().getExternalModuleManager().isValidModuleId(ver)) {
            	// The module id is matched before the host allowance and before the buffered
            	// wrappers are made. The module gets the socket or servlet objects rather than
            	// socketInput, so bytes already read here are not passed on to it.
            	handleExternalModule(ver, clientIP, socket, servlet, session, request, response);
            	return;
            }
            /** External Module Service - End **/
         
            DataInputStream in = new DataInputStream(new BufferedInputStream(socketInput));
            // Both wrappers buffer, so nothing reaches the client until a flush. Each reply path
            // below flushes its own output.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socketOutput));
    
            // Version 20000 is answered before the host allowance check, so a host outside the
            // allowed list can still get the info page.
            if (ver == 20000) {
                logger.info("Request Server Info");
                writeServerInfo(out);
                return;
            } else if(!LicenseChecker.isAllowedHost(clientIP)) {
                // This exception is caught by the Throwable handler at the end of this method,
                // which logs it and sends a mail; the client gets no reply. A version of 0 in the
                // branch below likewise gets no reply.
                throw new RuntimeException("local IP list does not have " + clientIP);
            } else if (ver == 10001) {
                handleStandardRequest(ver, in, out, clientIP, servlet, session, request, bSecure, bNewSession, cacheParams);
            } else if (ver == 10003) {
            	handleUslRequest(ver, in, out, clientIP, servlet, session, request, response);
            } else if (ver == 0) {
                // Monitoring Tools 향해서.
            } else if(ver == 10002 ) {
            	handleUslRequestV25(ver, in, out, clientIP, servlet, session, request);
            } else {
                try {
                    logger.error("Invalid protocol version is received . Send ExceptionMessage");

                    // Any unknown version gets an exception reply in the standard 10001 framing.
                    // The rest of the input is drained after the reply has been flushed and is
                    // only used for the log and the mail.
                    OZDataInputStream in_dil = new OZDataInputStream(in);
                    OZDataOutputStream out_dol = new OZDataOutputStream(out);

                    out_dol.writeInt(10001);
                    out_dol.writeString("oz.framework.cp.message.OZCPExceptionMessage");

                    String msg = "Request Message was not mathed with Framework protocol expected [10001] reached ["
                                 + ver + "]";
                    new OZCPExceptionMessage(msg).write(out_dol);
                    out_dol.flush();

                    logger.info("OZExceptionMessage sending complete : " + msg);

                    // The drained bytes become a String in the platform default charset, so binary
                    // input may show as unreadable text in the log.
                    String tmpmsg = "Request InputStream :" + new String(OZStreamUtil.getBytes(in_dil)) + ":";
                    logger.info(tmpmsg);
                    sendAlertMail("Invalid protocol version is received : " + msg, tmpmsg);
                } catch (IOException e) {
                    logger.error("Error occured during sending a exception message via network", e);
                }
            }
        } catch (IOException e) {
            String errmsg = "I/O Error. Fail to read message via network.";
            logger.error(errmsg, e);
            sendAlertMail(errmsg, StringUtil2.stackTraceToString(e));
        } catch (Throwable e) {
            // Catches Errors too, so a failure in any handler ends here and never escapes to the
            // servlet or the socket thread.
            String errmsg = "Runtime error " + e.getMessage();
            logger.error(errmsg, e);
            sendAlertMail(errmsg, StringUtil2.stackTraceToString(e));
        } finally {
            logger.info("End Message Handing");
        }
    }

    /**
     * Handles the version 10001 protocol. The request starts with a class name string followed by
     * that class's own fields, and the reply is the int 10001 followed by whatever fetchMessage
     * writes. A failure before fetchMessage starts writing is answered with the 10001 header, the
     * exception class name and an exception message.
     */
    public final void handleStandardRequest(int ver, DataInputStream in, DataOutputStream out, String clientIP, HttpServlet servlet, HttpSession session, HttpServletRequest request, boolean bSecure, boolean bNewSession, Vector[] cacheParams) {
        try {
            OZDataInputStream in_dil = new OZDataInputStream(in);
            OZDataOutputStream out_dol = new OZDataOutputStream(out);

            // If this read fails, the IOException goes to the outer catch, and no request object
            // exists to record the failure on.
            String message = in_dil.readString();
            logger.debug("[version:" + ver + "][className:" + message + "]");

			OZCPRequestAbstract svc = null;
            // Set to 1 once the reply header is written, so the error path writes the header only
            // if it has not gone out yet; this keeps one header per reply.
            int flag = 0;
			try {
				// Once svc is assigned, the finally block below calls logEnd for it.
				svc = OZFrameworkFactory.getClass(message);
				svc.setClientIP(clientIP);
				svc.setHttpServlet(servlet);
				svc.setHttpRequest(request);
				
				// 모니터링 로그 사용
				MonitorLogManager.getInstance().logStart(svc);
	
				logger.debug("Request Message starts fetching for Response");
	
				svc.setIsUSLRequest(bSecure);
				// readMe consumes the rest of the request, so the license and session checks below
				// can use the environment it has read. The cache item ids are attached after it.
				svc.readMe(in_dil);
				svc.setCacheItemIDs(cacheParams);
	
				checkSpecialLicense(request, clientIP, svc);
	
				// 비지니스 로직에 들어가기 전에 해당 Session을 미리 생성해 주는 단계
				createSession(servlet, request, svc, bNewSession);
	
				// The header is written only after reading, licensing and the session checks have
				// all passed. A failure in those steps therefore leads to an exception reply with
				// a header written once.
				out_dol.writeInt(10001);
				flag = 1;
	
				/***********************
				 * 사용자 Method 실행
				 * *********************/
				try {
					svc.fetchMessage(out_dol, servlet, request);
				} catch (OutOfMemoryError e) {
					// An OutOfMemoryError with no message is reported by its class text, for
					// example "class java.lang.OutOfMemoryError", so the exception always carries
					// some text.
					logger.error("Out of memory error occured");
					String msg = e.getMessage();
					if (msg == null)
						msg = e.getClass().toString();
					throw new OZCPException(18000000, msg);
				} catch (Error e) {
					// Errors other than out of memory are sent with the full stack trace as the
					// message text, captured through a StringWriter.
					String msg = null;

					logger.error("Runtime error ocurred");
					// { string dumping code
					StringWriter strWriter = null;
					StringBuffer stbf = null;
					try {
						strWriter = new StringWriter();
						e.printStackTrace(new PrintWriter(strWriter));

						stbf = strWriter.getBuffer();
						msg = stbf.toString();
					} finally {
						if (strWriter != null) {
							try {
								strWriter.close();
								strWriter = null;
							} catch (Exception ignore) {
							}
						}
					}
					// }
					throw new OZCPException(18000000, msg);
				} catch (RuntimeException e) {
					String msg = null;

					// RuntimeExceptions from fetchMessage go through ExceptionFactory, so they
					// reach the catch below as OZCPException and get an exception reply.
					logger.error("Runtime error ocurred :" + e.getMessage(), e);
					// { string dumping code
					StringWriter strWriter = null;
					StringBuffer stbf = null;
					try {
						strWriter = new StringWriter();
						e.printStackTrace(new PrintWriter(strWriter));

						stbf = strWriter.getBuffer();
						msg = stbf.toString();
					} finally {
						if (strWriter != null) {
							try {
								strWriter.close();
								strWriter = null;
							} catch (Exception ignore) {
							}
						}
					}
					// }
					throw ExceptionFactory.createCPException(18000000, e.getMessage(), e);
				}
				
	
				// Reached only when fetchMessage returns normally; each failure path records its
				// failure instead.
				svc.setServiceOK();
			} catch (OZCPException e) {
				try {
					if (flag == 0)
						out_dol.writeInt(10001);

					String errmsg = e.getMessage();
					logger.error("Exception Occured in Message Fetching. Send ExceptionMessage", e);
					out_dol.writeString("oz.framework.cp.message.OZCPExceptionMessage");
					new OZCPExceptionMessage(e.getErrorCode(), errmsg).write(out_dol);
					out_dol.flush();

					logger.info("OZExceptionMessage sending complete");
					// svc is still null when the factory itself failed; with no request object to
					// record on, the failure is mailed.
					if(null == svc) {
					    sendAlertMail(errmsg, StringUtil2.stackTraceToString(e));
					} else {
					    svc.setServiceFail(e.getErrorCode(), errmsg, StringUtil2.stackTraceToString(e));
					}
				} catch (Exception ie) {
					// Writing the exception reply itself failed, for example because the
					// connection dropped, so the failure can only be logged, mailed and recorded.
					logger.error("Exception Occured in Message Fetching[2]. ", ie);
					sendAlertMail("Exception Occured in Message Fetching[2]="+ie.getMessage(), StringUtil2.stackTraceToString(ie));
					if(null != svc) svc.setServiceFail(e.getErrorCode(), ie.getMessage(), StringUtil2.stackTraceToString(ie));
				}
			} catch (Throwable e) {
				// Any other Throwable sends no reply to the client; it is only logged and, if a
				// request object exists, recorded with the same code the wrapped runtime errors
				// use.
				logger.error(e.getMessage(), e);
				if(null != svc) {
	                OZCPException ex = ExceptionFactory.createCPException(18000000, e.getMessage(), e);
	                svc.setServiceFail(ex.getErrorCode(), ex.getMessage(), StringUtil2.stackTraceToString(e));
				}
			} finally {
			    if (svc != null) MonitorLogManager.getInstance().logEnd(svc);
			}
        } catch (IOException e) {
            // Only the class name read and the stream wrappers sit outside the inner catches, so
            // this catch covers a failed read of the class name.
            String errmsg = "I/O Error. Fail to read or write message via network.";
            logger.error( Helper.msg(10160004, errmsg ), e);
            sendAlertMail(errmsg+e.getMessage(), StringUtil2.stackTraceToString(e));
        }

    }

    /**
     * Handles the version 10003 protocol. The first string names a security plug-in class, and all
     * later request bytes are read through the input stream that plug-in supplies. The reply goes
     * through the plug-in's output stream, which wraps a HeaderOutputStream over out. Every early
     * failure writes a plain 10001 exception reply on the unwrapped out and returns.
     */
    private final void handleUslRequest(int ver, DataInputStream in, DataOutputStream out, String clientIP, HttpServlet servlet, HttpSession session, HttpServletRequest request, HttpServletResponse response)
    {
        String message = "";
        OZUSLServer oz_user_security = null;
        DataInputStream secureIn;
        DataOutputStream secureOut;
		String errmsg = "";

		OZCPRequestAbstract svc = null;
		try {			
		// When security plug-ins are off, the else branch at the end of this method answers with
		// an exception reply in the standard framing.
		if (_resourceManager.getUSLManager().isUseUSL()) {
        // 사용자 플러그가인 보안 로직을 읽어들이는 단계
            try {
                // 첫번째, 사용자 보안 class명을 읽어들인다
                OZDataInputStream in_dil = new OZDataInputStream(in);
                message = in_dil.readString();
                logger.debug("Loading Server USL : " + message);
                // Loads the class with this class's loader without running its static
                // initializers, then asSubclass requires it to extend OZUSLServer and newInstance
                // requires a usable no-argument constructor. Any of these failing lands in the
                // catch below.
                oz_user_security = Class.forName(message, false, MessageHandler.class.getClassLoader()).asSubclass(OZUSLServer.class).newInstance();

                // 사용자 보안 플러그인에 프로그램 실행 환경을 넘겨주는 단계
                oz_user_security.setHttpRequest(request);
                oz_user_security.setHttpResponse(response);
                oz_user_security.setClientIP(clientIP);
                
                // 보안 InputStream(암호화 또는 압축된 데이터가 전송되는 InputStream)을 읽어들이는 단계
                
                InputStream is_in;
                // A null stream from the plug-in means no wrapping, so the plain input is used as
                // it is.
                if ((is_in = oz_user_security.createSecureInputStream(in)) != null)
                    secureIn = new DataInputStream(is_in);
                else
                    secureIn = in;
                
            } catch (Exception e) {
                try
                {
                 //Exception의 경우에도 사용자가 정의한 Runtime error는 처리가 되야 한다.
                errmsg = "Fatal Error: plugging user security logic[" + message + "]failed!: ";
                logger.error(errmsg, e);

                // The error text is built twice here on purpose: errmsg goes to the log and the
                // mail, and this copy adds e.toString() for the client.
                OZCPException exception = new OZCPException(11101000, "Fatal Error: plugging user security logic[" + message + "]failed!: " + e.toString());
                OZDataOutputStream out_dol = new OZDataOutputStream(out);

                out_dol.writeInt(10001);
                out_dol.writeString("oz.framework.cp.message.OZCPExceptionMessage");
                new OZCPExceptionMessage(exception.getErrorCode(), exception.getMessage()).write(out_dol);
                out_dol.flush();

                logger.info("OZExceptionMessage sending complete");
                
                if(svc!=null)
                {
                	svc.setServiceFail(exception.getErrorCode(), exception.getMessage(), StringUtil2.stackTraceToString(e));
                }
                
                sendAlertMail(errmsg+e.getMessage(), StringUtil2.stackTraceToString(e));
                }catch (Exception e2) {
                	e2.printStackTrace();
                }
                return;
            }

            // 0. 사전 준비: 실제 정해진 프로토콜에 맞춰 값을 읽거나 써야 한다.

            OZDataInputStream in_dil = new OZDataInputStream(secureIn);
            OZDataOutputStream out_dol = null;

            try {
                // From here on, the request is read through secureIn. Only the plug-in class name
                // came through in plain form.
                String className = in_dil.readString();
                logger.debug("[version:" + ver + "][className:" + className + "]");
                svc = OZFrameworkFactory.getClass(className);
                svc.setClientIP(clientIP);
                svc.setHttpServlet(servlet);
                svc.setHttpRequest(request);

                // 모니터링 로그 사용
                MonitorLogManager.getInstance().logStart(svc);

                logger.debug("Request Message starts fetching for Response");

                svc.setIsUSLRequest(true);
                // The plug-in's client parameters and the plug-in itself are handed to the request
                // before readMe, so they are there while the request reads its fields.
                svc.setUSLClientParameters(oz_user_security.getClientParameter());
                svc.setUSL(oz_user_security);
                svc.readMe(in_dil);

                checkSpecialLicense(request, clientIP, svc);

                // 비지니스 로직에 들어가기 전에 해당 Session을 미리 생성해 주는 단계
                createSession(servlet, request, svc, false);

                // The class name and type are passed to the plug-in before
                // createSecureOutputStream is called below.
                oz_user_security.setRequestClassName(svc.getClassName());
                oz_user_security.setRequestFunctionType(svc.getType());
            } catch (OZCPException e) {
                try {
                    errmsg = "Exception Occured in Message Fetching. Send ExceptionMessage";
                    logger.error(errmsg, e);

                    // Failures while reading are answered on the plain out with a 10001 header,
                    // not through any plug-in stream.
                    OZDataOutputStream out_dol_for_exception = new OZDataOutputStream(out);
                    out_dol_for_exception.writeInt(10001);
                    out_dol_for_exception.writeString("oz.framework.cp.message.OZCPExceptionMessage");
                    new OZCPExceptionMessage(e.getErrorCode(), e.getMessage()).write(out_dol_for_exception);
                    out_dol_for_exception.flush();

                    logger.info("OZExceptionMessage sending complete");
                    if (svc != null) {
                        svc.setServiceFail(e.getErrorCode(), e.getMessage(), StringUtil2.stackTraceToString(e));
                    } else {
                        sendAlertMail(errmsg + e.getMessage(), StringUtil2.stackTraceToString(e));
                    }
                } catch (Exception ie) {
                    errmsg = "Exception Occured in Message Fetching[2].";
                    logger.error(errmsg, ie);
                    sendAlertMail(errmsg + ie.getMessage(), StringUtil2.stackTraceToString(ie));

                    if (svc != null)
                    {
                        OZCPException ee = new OZCPException(18000000, ie.getMessage());
                        svc.setServiceFail(ee.getErrorCode(), ee.getMessage(), StringUtil2.stackTraceToString(ie));
                    }
                }
                return;
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                if (svc != null)
                {
                    OZCPException ee = ExceptionFactory.createCPException(18000000, e.getMessage(), e);
                    svc.setServiceFail(ee.getErrorCode(), ee.getMessage(), StringUtil2.stackTraceToString(e));
                }
                return;
            }

            // 사용자 보안 로직이 제공한 OutputStream이 있으면 그것을 사용한다.
            int nSentBytes = out.size();
            try {
                OutputStream os;
                DataOutputStream dos = new DataOutputStream(new HeaderOutputStream(this, out));

                if ((os = oz_user_security.createSecureOutputStream(dos)) != null)
                secureOut = new DataOutputStream(os);
                else
                secureOut = dos;
            } catch (Exception e) {
                try
                {
                    logger.error("Fatal Error: plugging user security logic[" + message + "]failed!: ", e);

                    OZCPException exception = new OZCPException(11101000, "Fatal Error: plugging user security logic[" + message + "]failed!: " + e.toString());
                    OZDataOutputStream out_dol_for_exception = new OZDataOutputStream(out);

                    // If out.size() is above nSentBytes, bytes already went through out after the
                    // wrapping began, so the 10001 header int is not written a second time.
                    if(out.size() <= nSentBytes) {
                        // 기 Header가 전송되지 않았다면 Header 정보를 만들어 넣는다
                        out_dol_for_exception.writeInt(10001);
                    }                    
                    out_dol_for_exception.writeString("oz.framework.cp.message.OZCPExceptionMessage");
                    new OZCPExceptionMessage(exception.getErrorCode(), exception.getMessage()).write(out_dol_for_exception);
                    out_dol_for_exception.flush();

                    logger.info("OZExceptionMessage sending complete");
                    
                    svc.setServiceFail(exception.getErrorCode(), exception.getMessage(), StringUtil2.stackTraceToString(e));
                }catch (Exception e2) {
                	logger.error(e2.getMessage(), e2);
                	if(svc!=null)
                	{
                		OZCPException ee = new OZCPException(18000000, e2.getMessage());
                		svc.setServiceFail(ee.getErrorCode(), ee.getMessage(), StringUtil2.stackTraceToString(e2));
                	}
                }
                 
                return;
            }

            try {
	            // 1. 등록한 함수를 끝까지 수행시키는 단계
	            out_dol = new OZDataOutputStream(secureOut);
	
				try {
					svc.fetchMessage(out_dol, servlet, request);
				} catch (OutOfMemoryError e) {
					logger.error("Out of memory error occured");
					String msg = e.getMessage();
					if (msg == null)
						msg = e.getClass().toString();
					throw new OZCPException(18000000, msg);
				}
            } catch (OZCPException e) {
            	try{
	                logger.error("Exception Occured in Message Fetching. Send ExceptionMessage", e);
	                // The exception reply is written through the plug-in stream without a header
	                // int, in the same form the success path uses.
	                out_dol.writeString("oz.framework.cp.message.OZCPExceptionMessage");
	                new OZCPExceptionMessage(e.getErrorCode(), e.getMessage()).write(out_dol);
	                out_dol.flush();
	
	                logger.info("OZExceptionMessage sending complete");
                    svc.setServiceFail(e.getErrorCode(), e.getMessage(), StringUtil2.stackTraceToString(e));
                } catch (Exception ie) {
                    errmsg = "Exception Occured in Message Fetching[2].";
                    logger.error(errmsg, ie);

                    if (svc != null)
                	{
                		OZCPException ee = new OZCPException(18000000, ie.getMessage());
                		svc.setServiceFail(ee.getErrorCode(), ee.getMessage(), StringUtil2.stackTraceToString(ie));
                	}
                }
                return;
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                if (svc != null)
            	{
            		OZCPException ee = ExceptionFactory.createCPException(18000000, e.getMessage(), e);
            		svc.setServiceFail(ee.getErrorCode(), ee.getMessage(), StringUtil2.stackTraceToString(e));
            	}
            } finally {
                try {
                    // Closing out_dol closes secureOut in turn, so whatever the plug-in streams
                    // hold is pushed out. The finally runs on every path through this try,
                    // including the early return.
                    out_dol.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            svc.setServiceOK();
		} else {
            // The client asked for the secured protocol but plug-ins are off, so the reply uses
            // the standard 10001 framing with a message-only exception.
            errmsg = "Client wants under security communication but Server is not running on security";
            logger.error(errmsg);

            try {
                OZDataOutputStream out_dol = new OZDataOutputStream(out);

                out_dol.writeInt(10001);
                out_dol.writeString("oz.framework.cp.message.OZCPExceptionMessage");
                new OZCPExceptionMessage("Server is not running on USL").write(out_dol);
                out_dol.flush();

                logger.info("OZExceptionMessage sending complete");

                sendAlertMail("Server is not running on USL", errmsg);
            } catch (Exception ie) {
                errmsg = "Exception Occured in Message Fetching on security.";
                logger.error(errmsg, ie);

                sendAlertMail(errmsg+ie.getMessage(), StringUtil2.stackTraceToString(ie));
                
                if (svc != null)
            	{
            		OZCPException ee = ExceptionFactory.createCPException(18000000, ie.getMessage(), ie);
            		svc.setServiceFail(ee.getErrorCode(), ee.getMessage(), StringUtil2.stackTraceToString(ie));
            	}
            }
		}
		} finally {
		    // Pairs with logStart for every request object created in this method, whichever
		    // branch returned.
		    if (svc != null) MonitorLogManager.getInstance().logEnd(svc);
		}
    }

	/**
	 * Handles the version 10002 protocol with the older plug-in type from oz.cp. This plug-in gets
	 * the session rather than the request and response, and supplies both wrapped streams straight
	 * over the raw in and out. The reply header int 10002 is written on the raw out, ahead of the
	 * bytes that go through the plug-in stream.
	 */
	private final void handleUslRequestV25(int ver, DataInputStream in, DataOutputStream out, String clientIP, HttpServlet servlet, HttpSession session, HttpServletRequest request) {
        String message = "";
        String errmsg = "";

		OZCPRequestAbstract svc = null;
        if (_resourceManager.getUSLManager().isUseUSL()) {
            // 사용자 플러그가인 보안 로직을 읽어들이는 단계
            DataInputStream secureIn;
            DataOutputStream secureOut;

            try {
                oz.cp.OZUSLServer oz_user_security;

                // 첫번째, 사용자 보안 class명을 읽어들인다
                OZDataInputStream in_dil = new OZDataInputStream(in);
                message = in_dil.readString();
                logger.debug("Loading Server USL : " + message);
                // Same loading rules as the newer protocol: no static initialization, the class
                // must extend oz.cp.OZUSLServer, and it needs a usable no-argument constructor.
                oz_user_security = Class.forName(message, false, MessageHandler.class.getClassLoader()).asSubclass(oz.cp.OZUSLServer.class).newInstance();

                // 사용자 보안 플러그인에 프로그램 실행 환경을 넘겨주는 단계
                oz_user_security.setHttpSession(session);
                oz_user_security.setClientIP(clientIP);
                // 보안 InputStream(암호화 또는 압축된 데이터가 전송되는 InputStream)을 읽어들이는 단계
                InputStream is_in;
                if ((is_in = oz_user_security.getSecureInputStream(in)) != null)

                    secureIn = new DataInputStream(is_in);
                else
                    secureIn = in;

                OutputStream os;
                // A null stream from the plug-in means no wrapping; the raw out is used as it is.
                if ((os = oz_user_security.getSecureOutputStream(out)) != null)
                    secureOut = new DataOutputStream(os);
                else
                    secureOut = out;
            } catch (Exception e) {
                try
                {
                    errmsg = "Fatal Error: plugging user security logic[" + message + "]failed!: ";
                    logger.error(errmsg, e);
    
                    OZCPException exception = new OZCPException(11101000, "Fatal Error: plugging user security logic[" + message + "]failed!: " + e.toString());
                    OZDataOutputStream out_dol = new OZDataOutputStream(out);
    
                    out_dol.writeInt(10001);
                    out_dol.writeString("oz.framework.cp.message.OZCPExceptionMessage");
                    new OZCPExceptionMessage(exception.getErrorCode(), exception.getMessage()).write(out_dol);
                    out_dol.flush();
                    
                    logger.info("OZExceptionMessage sending complete");
                    sendAlertMail(errmsg+e.getMessage(), StringUtil2.stackTraceToString(e));
                }catch (Exception e2) {
                	logger.error(e2.getMessage(), e2);
                }
                return;
            }

            // 0. 사전 준비: 실제 정해진 프로토콜에 맞춰 값을 읽거나 써야 한다.

            OZDataInputStream in_dil = new OZDataInputStream(secureIn);
            OZDataOutputStream out_dol = new OZDataOutputStream(secureOut);

            // A server running plug-in protocol version 30 refuses these requests. It still reads
            // nothing more, and replies with header 10002 on the raw out followed by an exception
            // body through the plug-in stream.
            if (_resourceManager.getUSLManager().getUSLVersion() == 30) { // USL25는 OZCP 3.0에서 지원 안 함
                try {
    	            errmsg = "USL25 request is received in USL30 OZServer. Can't service for USL25 client in USL30 OZServer.";
    	            logger.error(errmsg);

	                out.writeInt(10002);
	                out_dol.writeString("oz.framework.cp.message.OZCPExceptionMessage");
	                new OZCPExceptionMessage( 11101002, errmsg ).write(out_dol);
	                out_dol.flush();
	                
	                sendAlertMail(errmsg, errmsg);
	            } catch (Exception e) {
	                errmsg = "Exception Occured in Message Fetching[0]. ";
	                logger.error(errmsg+":"+e.getMessage(), e);
	                sendAlertMail(errmsg+e.getMessage(), errmsg);
	            }
                return;
            }

            // Tracks whether the 10002 header has been written, so the error path writes it at
            // most once.
            boolean bHeaderSent = false;
            try {
                message = in_dil.readString();
                logger.debug("[version:" + ver + "][className:" + message + "]");
                svc = OZFrameworkFactory.getClass(message);
                svc.setClientIP(clientIP);
                svc.setHttpServlet(servlet);
                svc.setHttpRequest(request);
				
				// 모니터링 로그 사용
				MonitorLogManager.getInstance().logStart(svc);
				
                logger.debug("Request Message starts fetching for Response");

                // 정의된 순서대로 함수들에 데이터를 적재하는 단계
                svc.setIsUSLRequest(true);
                svc.readMe(in_dil);
				
				checkSpecialLicense(request, clientIP, svc);
				
				// 비지니스 로직에 들어가기 전에 해당 Session을 미리 생성해 주는 단계
				createSession(servlet, request, svc, false);
				
                // The header goes onto the raw buffered out before any secured bytes, so it
                // reaches the client outside the plug-in's wrapping.
                out.writeInt(10002);
                bHeaderSent = true;

                // 등록한 함수를 끝까지 수행시키는 단계
                try {
                	svc.fetchMessage(out_dol, servlet, request);
                } catch (OutOfMemoryError e) {
                	logger.error("Out of memory error occured");
                	String msg = e.getMessage();
                	if (msg == null)
                		msg = e.getClass().toString();
                	throw new OZCPException(18000000, msg);
                } 
				
                svc.setServiceOK();
            } catch (OZCPException e) {
            	try {
            		errmsg = "Exception Occured in Message Fetching. Send ExceptionMessage.";
                	logger.error(errmsg, e);
                	if (!bHeaderSent)
                		out.writeInt(10002);
                    out_dol.writeString("oz.framework.cp.message.OZCPExceptionMessage");
                    new OZCPExceptionMessage(e.getErrorCode(), e.getMessage()).write(out_dol);
                    out_dol.flush();

                    logger.info("OZExceptionMessage sending complete");
                    if (svc != null) {
                    	svc.setServiceFail(e.getErrorCode(), errmsg + e.getMessage(), StringUtil2.stackTraceToString(e));
                    }
                    else {
                    	sendAlertMail(errmsg+e.getMessage(), StringUtil2.stackTraceToString(e));
                    }
            	}catch (Exception ie) {
    				errmsg = "Exception Occured in Message Fetching[2].";
    				logger.error(errmsg, ie);
    				
    				sendAlertMail(errmsg+ie.getMessage(), StringUtil2.stackTraceToString(ie));
    				if (svc != null)
                	{
                		OZCPException ee = new OZCPException(18000000, ie.getMessage());
                		svc.setServiceFail(ee.getErrorCode(), ee.getMessage(), StringUtil2.stackTraceToString(ie));
                	}
    			}
            } catch (Throwable e) {
				// Any other Throwable sends no reply and is recorded with code 18000000 built
				// directly, not through ExceptionFactory.
				logger.error(e.getMessage(), e);
				if (svc != null)
            	{
            		OZCPException ee = new OZCPException(18000000, e.getMessage());
            		svc.setServiceFail(ee.getErrorCode(), ee.getMessage(), StringUtil2.stackTraceToString(e));
            	}
			} finally {
			    if (svc != null) MonitorLogManager.getInstance().logEnd(svc);
			}

        } else {
            // Even though the request used version 10002, this refusal is framed with the 10001
            // header, like the other protocols' refusals.
            errmsg = "Client wants under security communication but Server is not running on security";
            logger.error(errmsg);

            try {
                OZDataOutputStream out_dol = new OZDataOutputStream(out);

                out_dol.writeInt(10001);
                out_dol.writeString("oz.framework.cp.message.OZCPExceptionMessage");
                new OZCPExceptionMessage("Server is not running on USL").write(out_dol);
                out_dol.flush();

                logger.info("OZExceptionMessage sending complete");

                sendAlertMail("Server is not running on USL", errmsg);
            } catch (Exception ie) {
                errmsg = "Exception Occured in Message Fetching on security. ";
                logger.error(errmsg, ie);

                sendAlertMail(errmsg, StringUtil2.stackTraceToString(ie));
            }
        }
    }

/*------------------------------------------------------------------------------*|
|    O Z   S E R V E R   P R O T O C O L    
|*-------------------------------------------------------------------------------*/

final private void writeServerInfo(OutputStream out) {
    String[] ips;
    PrintWriter pw;
    // Stays 0 if reading the security policy fails; both switches below treat 0 like any unlisted
    // level, which is shown as HIGH.
    int lvl = 0;

    pw = new PrintWriter(out);
    try {
        // getInstance is called so that its OZCPException, if any, is caught here before the
        // static level is read.
        SecurityPolicy.getInstance();
        lvl = SecurityPolicy.getSecureLevel();
    } catch (OZCPException e) {}
    
    // The level and build lines are wrapped in an HTML comment, so a browser shows them only in
    // the page source.
    pw.println("<!--");
    switch (lvl) {
    case 1:
        pw.println("  SECURE_LEVEL [ LOW ]");
        break;
    case 2:
        pw.println("  SECURE_LEVEL [ MIDDLE ]");
        break;
    default:
        pw.println("  SECURE_LEVEL [ HIGH ]");
    }
    pw.println("  OZ Server FrameWork 3.1");
    pw.println();
    pw.println("     The all developed by mori, hslee");    
    pw.println("-->");
    

    // Level 1 shows the full banner and system details, level 2 shows the banner only, and every
    // other level adds nothing visible beyond the hidden comment.
    switch (lvl) {
    case 1:
        pw.println("<pre>  </pre>");
        pw.println("<pre> *********************************************************** </pre>");
        pw.println("<pre><b>   OZ TCP Server "+version+"</b></pre>");
        pw.println("<pre>                    copyright. Orbis Co., Ltd.</pre>");
        pw.println("<pre> *********************************************************** </pre>");
        pw.println("<pre>  </pre>");
        pw.println("<pre>  ---  <b> OZ Version Info </b>  --------------------------------------------  </pre>");
        pw.println("<pre><b>   OZ TCP Server : " + version + "</b></pre>");
        pw.println("<pre>  </pre>");
        pw.println("<pre>___  <b> System Information </b>   __________________________________________  </pre>");
        pw.println("<pre>      OS Name            : " + System.getProperty("os.name") + "</pre>");
        pw.println("<pre>         Version         : " + System.getProperty("os.version") + "</pre>");
        pw.println("<pre>      Java Vendor        : " + System.getProperty("java.vendor") + "</pre>");
        pw.println("<pre>           Version       : " + System.getProperty("java.version") + "</pre>");
        pw.println("<pre>           Class Version : " + System.getProperty("java.class.version") + "</pre>");
        pw.println("<pre>           Hostname      : " + LicenseChecker.getHostName2() + "</pre>");
        int nCpuCnt = LicenseChecker.getCpuCount();
        // The CPU count line is printed only for a count of 1 or more.
        if (nCpuCnt >= 1)
            pw.println("<pre>      CPU Count          : " + nCpuCnt+"</pre>");
        try {
            File file = new File(".");
            // The absolute path of "." is the process working directory.
            String runningPath = file.getAbsolutePath();
            file = null;
            pw.println("<pre>           Running Path  : " + runningPath+"</pre>");            
        } catch (Exception e) {}             
        
        try {
            ips = LicenseChecker.getLocalIps();
        	// An empty address array makes ips[0] throw ArrayIndexOutOfBoundsException, a
        	// RuntimeException, so the fallback line is printed instead.
        	pw.println("<pre>      system.IPs   : " + "[" + 1 + "th] " + ips[0] + "</pre>");
            for (int i = 1; i < ips.length; i++)
                pw.println("<pre>                       " + "[" + (i + 1) + "th]"+ ips[i] + "</pre>");
        } catch (RuntimeException e) {
            pw.println("<pre>      system.IPs   : " + "Can not detect IP Address of this machine");            
        }
        break;
    case 2:
        pw.println("<pre>  </pre>");
        pw.println("<pre> *********************************************************** </pre>");
        pw.println("<pre><b>   OZ TCP Server "+version+"</b></pre>");
        pw.println("<pre>                    copyright. Orbis Co., Ltd.</pre>");
        pw.println("<pre> *********************************************************** </pre>");
        break;
    default:
        break;
    }
    
    // The PrintWriter sits on a buffered stream, so without this flush the page would never be
    // sent; the writer is not closed, which leaves the socket stream open.
    pw.flush();
}

/*------------------------------------------------------------------------------*|
|    S U P P O R T I N G   F U N C T I O N S    
|*-------------------------------------------------------------------------------*/

	protected void checkSpecialLicense(HttpServletRequest req, String clientip, OZCPRequestAbstract svc) throws OZSpecialLicenseException {
	    // The check runs only when a license is present; without one, every request passes here.
	    if (LicenseChecker.hasLicense()) {
		    Hashtable<String,Object> msg = new Hashtable<String,Object>();
		    // The active handler count, the request object and, when not null, the client IP and
		    // the servlet request are passed as one map to LicenseChecker, which may refuse the
		    // service by throwing.
		    msg.put("SERVICE_HANDLER_COUNT", new Integer(MonitorLogManager.getInstance().getActiveCount()));
		    msg.put("SERVICE_HANDLER", svc);
		    if(null != clientip) msg.put("SERVICE_CLIENT_IP", clientip);
		    if(null != req) msg.put("SERVICE_REQUEST", req);
            LicenseChecker.confirmService(msg);
        }
	}
	
    /**
     * Validates the request's login against the repository and gets a session id from it, updates
     * that session's state, checks the IP allowance outside bare stand-alone mode, and applies the
     * service and session policies. The session id is stored on the request only after every check
     * has passed, and any failure is thrown to the calling handler.
     */
    protected void createSession(HttpServlet servlet, HttpServletRequest request, OZCPRequestAbstract svc, boolean bNewSession) throws OZCPException, OZRepositoryException {
        SecurityPolicy p = SecurityPolicy.getInstance();
        OZRepositoryAdapterManager ozRepositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
        OZLoginInfoImpl loginInfo = new OZLoginInfoImpl(svc.getEnvironment());
        Object sessionId = null;

        try{

            // The repository's IP allowance check is skipped in bare stand-alone mode.
            if (! OZServer.isBareStandAlone)
                ozRepositoryAdapterManager.getOZRepository().checkRepositoryAllowip(svc.getEnvironment(), svc.getClientIP());
            ozRepositoryAdapterManager.getOZRepository().checkRepositoryLogin(svc.getEnvironment().getUser(), svc.getEnvironment().getPasswd(), loginInfo, request, servlet);

            sessionId = ozRepositoryAdapterManager.getOZRepository().checkRepositoryLogin(svc.getEnvironment().getUser(), svc.getEnvironment().getPasswd(), loginInfo, request, servlet);
        }catch (OZRepositoryException e)
    		{
            		// Repository failures are rethrown as OZCPException with the same code and
            		// message, so the handlers' OZCPException branches send them to the client.
            		throw new OZCPException(e.getErrorCode(), e.getMessage());
    		}
        
        // The state value passed to updateSesssionState depends only on the bare stand-alone flag:
        // 1 when it is set, 0 otherwise.
        if (OZServer.isBareStandAlone) ozRepositoryAdapterManager.getOZRepository().updateSesssionState(sessionId, 1);
        else {
        	//This is for the IP restriction for the repository connection.
        	checkClientIpAllowed(svc.getEnvironment(), svc.getClientIP());
        	
        	ozRepositoryAdapterManager.getOZRepository().updateSesssionState(sessionId, 0);
        }

        // Both policy checks receive the session id returned by the login check; an exception from
        // either one stops the method before setSessionID is called.
        p.checkServicePolicy(sessionId, svc.getClassName(),  svc.getType(),  svc.getEnvironment());
        p.applySessionPolicy(sessionId, loginInfo, svc.getEnvironment(), svc.getType(), request, servlet, bNewSession);

        svc.setSessionID(sessionId);
    }
    
    /**
     * Check if the IP is allowed to access the repository.
     * 
     * @param clientip
     * @throws OZCPException
     */
    private void checkClientIpAllowed(Environment env, String clientip) throws OZCPException 
    {
        // The listed viewer types pass without any range check. Every other type must fall within
        // one of the configured ranges, unless no ranges are configured, in which case all
        // addresses pass.
        boolean isAllowed = false;
        
        switch (env.getViewerType())
        {
            case 1:
            case 16:
            case 256:
            case 512:
            case 65280:
            case 33554432:
            {
                isAllowed = true;
                break;
            }
            default:
            {
                // Each row holds a start and an end value, in the numeric form produced by
                // ipToLong, and is tested by isIpInRange.
                long[][] arraysRepositoryIP = ResourceManager.getInstance().getSecurityPolicyManagerEx().getAllowedIpRanges();
                
                //Allow all when no IP range is configured.
                if(arraysRepositoryIP.length == 0) {
                    isAllowed = true;
                    break;
                 }
                
                for(int i=0; i<arraysRepositoryIP.length; i++)
                {
                    if(isIpInRange(arraysRepositoryIP[i][0], arraysRepositoryIP[i][1], clientip))
                    {
                        isAllowed = true;
                        break;
                    }
                }
                break;
            }
        }
        
        if(!isAllowed)
        {
            // This code reaches the client through the OZCPException reply paths of the calling
            // handlers.
            throw new OZCPException(10605014, "The connected IP address is not allowed to access the repository.");
        }
    }
    
    /**
     * Convert a dotted IP string to a number. 
     */
   private long ipToLong(String ip)
    {
        String[] strs = StringUtil2.tokenize(ip, ".");
        long val = 0;
        for(int i=0; i<strs.length; i++)
        {
            // Math.pow returns a double; the compound assignment converts the sum back to long.
            // Parts past the fourth get fractional weights (256^-1 and smaller), which are lost in
            // that conversion only when the total stays below the next whole number.
            val+= (Integer.parseInt(strs[i]) % 256) * Math.pow(256, 3-i);
        }
        return val;
    }
    
    /*
     *  eIPSt가 0이면 bIPSt 하나와 비교하고, 아니면 bIPSt~eIPSt 범위에 포함되는지 확인
     */
    private boolean isIpInRange(long bIPSt, long eIPSt, String clientip)
    {
        long client = ipToLong(clientip);
        if(eIPSt == 0)
        {
            if(bIPSt == client) return true;
            else return false;
        }
        else
        {
            if(bIPSt <= client && eIPSt >= client) return true;
            else return false;
        }
    }

    // 외부 모듈 handler
	private void handleExternalModule(int ver, String clientIP, Socket socket, HttpServlet servlet, HttpSession session, HttpServletRequest request, HttpServletResponse response) {
		logger.info("<"+ver+"> Start to handle message. ");

		// The version was already checked as a valid module id in handle, which is the only caller
		// of this method.
		IExternal external = ResourceManager.getInstance().getExternalModuleManager().getModule(ver);
		HashMap<String, Object> extensionMap = new HashMap<String, Object>();

		// 모니터링 로그를 사용
		ServiceRequestContext context = new ServiceRequestContext();
		// A ServiceRequestContext stands in for a request object, so external modules appear in
		// the monitoring log as well; the version doubles as the service code.
		context.setClientIP(clientIP);
		context.setServiceCode(ver);
		context.setHttpServlet(servlet);
		context.setHttpRequest(request);
		MonitorLogManager.getInstance().logStart(context);

		boolean isSuccess;
		
		// With a socket, the module takes the raw connection; without one, it works through the
		// servlet request and response.
		if (null != socket) {
			isSuccess = external.handleMessage(ver, socket, extensionMap);
		} else {
			isSuccess = external.handleMessage(ver, servlet, session, request, response, extensionMap);
		}
		
		context.setServiceSuccess(isSuccess);
		if (!isSuccess) {
			context.setErrorMsg("Failure is External Module Binding.");
		}
			
		
		// Flattens whatever the module put into extensionMap as key;value pairs joined by commas.
		// For example, entries a=1 and b=x give "a;1,b;x", with the pair order decided by the
		// HashMap. An empty map gives an empty string.
		Iterator<Map.Entry<String, Object>> it = extensionMap.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (it.hasNext()) {
			if (i++ > 0) {
				sb.append(',');
			}
			Map.Entry<String, Object> entry = it.next();
			sb.append(entry.getKey()).append(';').append(entry.getValue());
		}

		context.setServiceParameterString(sb.toString());
		MonitorLogManager.getInstance().logEnd(context);

		logger.info("<"+ver+"> Finish to handle message. ");
	}
    
    private void sendAlertMail(String subject, String body)
    {
        // Mail is sent only when mail is switched on in the log settings.
        if (OZLogManager.getInstance().getMailActive())
        {
        	// Each mail runs on a new thread, so a slow mail server does not hold up the request
        	// thread; the thread is started and never joined.
        	new Thread(new MailSendTask(null, subject, body, false)).start();
        }
    }
}
