package oz.framework.cp.client;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;

import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.FrameworkRequestServerInfoCM;
import oz.framework.cp.message.FrameworkRequestUSLCM;
import oz.framework.cp.message.FrameworkResponseServerInfo;
import oz.framework.cp.message.FrameworkResponseUSL;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.cp.message.repository.OZRepositoryRequestUserLoginCM;
import oz.framework.cp.message.repository.OZRepositoryResponseUserLogin;
import oz.framework.log.OZLogManager;
import oz.usl.OZUSLClient;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * This class is a DM server API channel which is interacting with DMServer. It generate connection and sending requests to server. It is often used by DM service's API(s).
 */
public class OZAPIChannel {

    /**
     * Whether TCP channel or HTTP channel.<br>
     * isTCP = TRUE if TCP, FALSE if HTTP.
     */
    protected boolean isTCP = true;
    /**
     * server name. Just name, not include URL form.
     */
    protected String serverAddress;
    /**
     * port number of DM server
     */
    protected int serverPort;
    /**
     * user name of logged
     */
    protected String user_name;
    private int pendingCode = -1;
    /**
     * user's password for logging
     */
    protected String passwd;
    /**
     * server url if connection is HTTP
     */
    protected String serverURL;
    /**
     * Whether or not using USL
     */
    protected boolean isUSL = false;
    /**
     * automatic login for user. Result is saved at global_OZCPCache.
     */
    protected boolean bAutoLogin = false;
    /**
     * application socket object
     */
    protected Socket sock = null;
    /**
     * HTTP url object
     */
    protected URL url = null;
    /**
     * HTTP URL connection object
     */
    protected URLConnection urlConnection = null;
    /**
     * Basic informations of client. It is created on first use in setUserInMessage.
     */
    protected OZClientInfo clientInfo = null;

    /**
     * global user cache storage
     */
    public static final Hashtable global_OZCPCache = new Hashtable();

    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".API-Client");

    /**
     * OZAPIChannel(String, int, String, String, boolean, false)
     *
     * @param serverAddress
     * @param serverPort
     * @param user_name
     * @param passwd
     * @param bAutoLogin
     * @throws OZCPException
     */
    public OZAPIChannel(String serverAddress, int serverPort, String user_name,
            String passwd, boolean bAutoLogin) throws OZCPException {
        this(serverAddress, serverPort, user_name, passwd, bAutoLogin, false);
    }

    /**
     * OZAPIChannel(String, int, String, String, boolean, boolean)
     *
     * @param serverAddress
     * @param serverPort
     * @param user_name
     * @param passwd
     * @param bAutoLogin
     * @param bUseUSL
     * @throws OZCPException
     */
    public OZAPIChannel(String serverAddress, int serverPort, String user_name, String passwd,
            boolean bAutoLogin, boolean bUseUSL) throws OZCPException {
        // The fields must be set before getUSL and loginToServer, which build cache keys and open
        // connections from them. USL is fetched first so the login request already uses the
        // negotiated framing. bAutoLogin and isUSL are assigned last, so they are still false
        // during those calls.
        this.isTCP = true;

        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.user_name = user_name;
        this.passwd = passwd;

        if (bUseUSL) {
            getUSL("", "/", null);
        }

        if (bAutoLogin) {
            loginToServer();
        }

        this.bAutoLogin = bAutoLogin;
        this.isUSL = bUseUSL;

    }

    /**
     * OZAPIChannel(String, String, String, boolean, false)
     *
     * @param serverURL
     * @param user_name
     * @param passwd
     * @param bAutoLogin
     * @throws OZCPException
     */
    public OZAPIChannel(String serverURL, String user_name,
            String passwd, boolean bAutoLogin) throws OZCPException {
        this(serverURL, user_name, passwd, bAutoLogin, false);
    }

    /**
     * OZAPIChannel(String, String, String, boolean, boolean)
     *
     * @param serverURL
     * @param user_name
     * @param passwd
     * @param bAutoLogin
     * @param bUseUSL
     * @throws OZCPException
     */
    public OZAPIChannel(String serverURL, String user_name, String passwd,
            boolean bAutoLogin, boolean bUseUSL) throws OZCPException {

        this.isTCP = false;

        this.serverURL = serverURL;
        this.user_name = user_name;
        this.passwd = passwd;

        try {
            // connect opens this URL, so it must exist before getUSL or login. An invalid URL
            // fails as IllegalArgumentException, not OZCPException.
            this.url = new URL(this.serverURL);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("URL is invalid. " + ex.getMessage());
        }

        if (bUseUSL) {
            getUSL("", "/", null);
        }

        if (bAutoLogin) {
            loginToServer();
        }

        this.bAutoLogin = bAutoLogin;
        this.isUSL = bUseUSL;

    }

    //------------------------------------------------------------------
    /**
     * this method return OZClientInfo object
     *
     * @return OZClientInfo which including client information
     */
    public OZClientInfo getClientInfo() {
        return this.clientInfo;
    }

    /**
     * set OZClientInfo
     *
     * @param a_clientInfo OZClientInfo object to be used by DM service
     */
    public void setClientInfo(OZClientInfo a_clientInfo) {
        this.clientInfo = a_clientInfo;
    }

    //------------------------------------------------------------------
    /**
     * return protocol type.<br>
     * isTCP = TRUE if TCP, FALSE if HTTP.
     *
     * @return TRUE if TCP, FALSE if HTTP
     */
    public boolean getIsTCP() {
        return this.isTCP;
    }

    /**
     * return server's address
     *
     * @return server address
     */
    public String getServerAddress() {
        return this.serverAddress;
    }

    /**
     * return server's port number
     *
     * @return server port number
     */
    public int getServerPort() {
        return this.serverPort;
    }

    /**
     * return user name
     *
     * @return user name
     */
    public String getUserName() {
        return this.user_name;
    }

    /**
     * return user's password
     *
     * @return user password
     */
    public String getPasswd() {
        return this.passwd;
    }

    /**
     * return URL
     *
     * @return HTTP protocol's URL
     */
    public String getServerURL() {
        return this.serverURL;
    }

    /**
     * setup identification information to message header. user name, password etc.
     *
     * @param request OZCP request object which is going to server.
     */
    public void setUserInMessage(OZCPRequestAbstract request) {
        setUserInMessage(request, false);

    }

    /**
     * setup identification information to message header. user name, password etc.
     *
     * @param request processing request message object. enviroment info is set in this message.
     * @param isComponent if false, normal client. if true, DM Component module
     */
    public void setUserInMessage(OZCPRequestAbstract request, boolean isComponent) {
        // send feedback information
        request.getEnvironment().setUser(this.user_name);
        request.getEnvironment().setPasswd(this.passwd);

        if (isComponent == false) {
            // 0xFF00 is sent for normal clients and 0x200 for component modules.
            request.getEnvironment().setViewerType(0xFF00);
        } else {
            request.getEnvironment().setViewerType(0x200);
        }

        // client oz info
        if (clientInfo == null) {
            clientInfo = new OZClientInfo();
        }
        request.getEnvironment().setClientIP(clientInfo.getClientIP());
        request.getEnvironment().setClientOS(clientInfo.getClientOS());
        request.getEnvironment().setTimeZone(clientInfo.getTimeZone());
        request.getEnvironment().setJVMVersion(clientInfo.getJVMVersion());
    }

    /**
     * make connection for DM server.<br>
     * If TCP, it makes socket. If HTTP, it makes URL connection.
     *
     * @throws IOException check network problems.
     */
    public void connect() throws IOException {

        // The TCP socket connects when constructed. The HTTP connection is not opened until
        // send2HTTP and receiveMessage request its streams.
        if (isTCP) {
            // TCP
            sock = new Socket(serverAddress, serverPort);
        } else {
            // HTTP

            urlConnection = url.openConnection();

        }

    }

    /**
     * release a connection
     *
     * @throws IOException check network problems.
     */
    public void release() throws IOException {

        // The socket is closed but not cleared, and the HTTP connection is only dropped, so
        // connect must run again before the next send. Calling release twice does no harm, because
        // closing a closed socket does nothing.
        if (isTCP) {
            // TCP
            if (sock != null) {
                sock.close();
            }
        } else {
            // HTTP
            if (urlConnection != null) {
                urlConnection = null;

            }

        }

    }

    /**
     * ping test.
     *
     * @return check connection on the DM server
     */
    public boolean ping() {
        // Any failure, including an unexpected response type, yields false. The finally block
        // repeats the release that receiveMessage already did.
        boolean isOK = false;

        try {

            FrameworkRequestServerInfoCM request = new FrameworkRequestServerInfoCM();
            FrameworkResponseServerInfo response = null;

            connect();
            setUserInMessage(request);
            request.setType(411);
            sendMessage(request);

            response = (FrameworkResponseServerInfo) receiveMessage();

            response.getVersion();

            isOK = true;
        } catch (Throwable ex) {
        } finally {
            try {
                release();
            } catch (IOException ex) {
            }
        }

        return isOK;
    }

    /**
     * request a System property of DM.
     *
     * @return System Property which is <Key, Value> set.
     */
    public OZAttributeList getSystemProperty() {
        // Returns null on any failure.
        OZAttributeList result = null;

        try {

            FrameworkRequestServerInfoCM request = new FrameworkRequestServerInfoCM();
            FrameworkResponseServerInfo response = null;

            connect();
            setUserInMessage(request);
            request.setType(432);
            sendMessage(request);

            response = (FrameworkResponseServerInfo) receiveMessage();

            result = response.getSystemProperty();

        } catch (Throwable ex) {
        } finally {
            try {
                release();
            } catch (IOException ex) {
            }

        }

        return result;
    }

    //------------------------------------------------------------------
    /**
     * This method send a request to DM server.
     *
     * @param request OZCP request object which is going to server.
     * @throws IOException network error
     */
    public void sendMessage(OZCPRequestAbstract request) throws IOException {
        if (isTCP) {
            send2TCP(request);
        } else {
            send2HTTP(request);

        }
    }

    /**
     * sending common method
     *
     * @param request OZCPRequest which will be sent to server
     * @param outputStream output stream only supporting OZDataOutputStream
     * @throws IOException IO Exception
     */
    public void sendCommon(OZCPRequestAbstract request, OZDataOutputStream outputStream) throws IOException {

        try {
            // Same key format as getUSL and receiveMessageWithoutCloseSocket; changing one breaks
            // the lookup. A TCP channel to "dm" port 8003 has a null serverURL, giving "USL:
            // dm8003null"; an HTTP channel gives "USL: null0" followed by the URL.
            USLInfo uslInfo = (USLInfo) global_OZCPCache.get("USL: " + serverAddress + serverPort + serverURL);

            int useUSL = 0;
            if (uslInfo != null) {
                useUSL = uslInfo.useUSL;
            }

            // The header depends on the USL mode cached for this server. Mode 0 writes 10001 and
            // then the request in plain. Mode 25 writes 10002 and mode 30 writes 10003, each
            // followed by the server USL name before the stream is swapped for the secure wrapper.
            // Any other mode throws before any bytes are written.
            switch (useUSL) {
                case 0:
                    outputStream.writeInt(10001);
                    break;

                case 25:
                    outputStream.writeInt(10002);
                    outputStream.writeString(uslInfo.serverUSLName);

                    // The header and server USL name above go out in plain; only what follows
                    // passes through the wrapper. If the wrapper is null, the plain stream carries
                    // the rest.
                    OutputStream osOUSL = uslInfo.usl.getSecureOutputStream(outputStream);

                    if (osOUSL != null) {
                        outputStream = new OZDataOutputStream(osOUSL);
                    }
                    break;

                case 30:
                    outputStream.writeInt(10003);
                    outputStream.writeString(uslInfo.serverUSLName);

                    OZAttributeList sendParam = null;

                    sendParam = new OZAttributeList();
                    sendParam.put("OZUSL_SERVER_URL", serverURL);
                    sendParam.put("OZUSL_SERVER_IP", serverAddress);
                    // The client type is the static Environment.s_viewer_type, not the viewer type
                    // set on this request by setUserInMessage.
                    sendParam.put("OZUSL_CLIENT_TYPE", String.valueOf(Environment.s_viewer_type));

                    OZDataOutputStream fosOUSL2 = null;
                    try {
                        fosOUSL2 = uslInfo.usl2.createSecureOutputStream(outputStream, sendParam);
                    } catch (Exception ex) {
                        logger.error("Error: send request: ", ex);
                        throw new IOException(ex.getMessage());
                    }

                    if (fosOUSL2 != null) {
                        outputStream = fosOUSL2;
                    }
                    break;

                default:
                    throw new IOException("internal error: undefined USL type");
            }

            // Keyed by the user already placed in the request environment, so setUserInMessage
            // must run before sendMessage. The format must match loginToServer, logoutToServer and
            // the response update, e.g. "LOGIN: u1:dm:8003:null".
            LoginInfo loginInfo = (LoginInfo) global_OZCPCache.get("LOGIN: " + request.getEnvironment().getUser()
                    + ":" + serverAddress + ":" + serverPort + ":" + serverURL);

            if (loginInfo != null) {
                // set login session info
                request.getEnvironment().setUserID(loginInfo.m_uid);
                request.getEnvironment().setSessionID(loginInfo.m_session);
                request.getEnvironment().setCPYourVersion(loginInfo.m_cpVersion);
            } else {
                // Without a cached login the request carries user ID -1, session ID -1905 and the
                // fixed CP version below.
                request.getEnvironment().setUserID(-1);
                request.getEnvironment().setSessionID(-1905);
                request.getEnvironment().setCPYourVersion(20180814);

            }

            request.write(outputStream);
            outputStream.flush();
            // Closing a socket's stream closes the socket, and the answer is read from it later.
            if (!isTCP) {
                outputStream.close();
            }

        } catch (IOException ex) {
            throw ex;
        } catch (OZCPException ex) {
            // IOExceptions pass through unchanged. OZCPExceptions from writing are logged and
            // turned into IOExceptions, so callers see only I/O failures.
            logger.error("Fail to communicate with server: ", ex);
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * message send by TCP
     *
     * @param request OZCP request object which is going to server.
     * @throws IOException network error
     */
    public void send2TCP(OZCPRequestAbstract request) throws IOException {
        OZDataOutputStream outputStream = null;

        outputStream = new OZDataOutputStream(new BufferedOutputStream(sock.getOutputStream()));

        sendCommon(request, outputStream);
    }

    /**
     * message send by HTTP
     *
     * @param request OZCP request object which is going to server.
     * @throws IOException network error
     */
    public void send2HTTP(OZCPRequestAbstract request) throws IOException {

        OZDataOutputStream outputStream = null;

        try {

            // These settings must come before getOutputStream, which connects. URLConnection
            // rejects them once connected and refuses output unless doOutput is set.
            urlConnection.setRequestProperty("Content-type", "application/octet-stream");
            urlConnection.setRequestProperty("User-Agent", "OZ/2.5");
            urlConnection.setRequestProperty("connection", "close");
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            outputStream = new OZDataOutputStream(new BufferedOutputStream(urlConnection.getOutputStream()));

            sendCommon(request, outputStream);

        } finally {

            // Closes the outer stream even when sendCommon already closed it or failed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    logger.error("Fail to close a inpu-stream.", ex);
                }

            }

        }

    }

    /**
     * This method receive a request from DM server.
     *
     * @return server response object.
     * @throws IOException network error
     * @throws OZCPException return an exception if an error occurs
     */
    public OZCPResponseAbstract receiveMessage() throws IOException, OZCPException {
        OZCPResponseAbstract response = null;
        OZDataInputStream inputStream = null;

        if (isTCP) {
            inputStream = new OZDataInputStream(new BufferedInputStream(sock.getInputStream()));
        } else {
            inputStream = new OZDataInputStream(new BufferedInputStream(urlConnection.getInputStream()));

        }

        // Closing the input stream and calling release ends the connection. Every call therefore
        // carries one request and one response, and the next send needs a fresh connect.
        try {
            response = receiveMessageWithoutCloseSocket(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    release();
                } catch (IOException ex) {
                    logger.error("Fail to close a inpu-stream.", ex);
                }

            }

        }

        return response;
    }

    /**
     * This method receive a request from OZCP server.
     *
     * @param inputStream OZDataInputStream with OZCP responses
     * @return server response object.
     * @throws IOException network error
     * @throws OZCPException return an exception if an error occurs
     */
    public OZCPResponseAbstract receiveMessageWithoutCloseSocket(OZDataInputStream inputStream) throws IOException, OZCPException {
        OZCPResponseAbstract response = null;
        String className = null;

        // read communication version
        int version = inputStream.readInt();

        // A 10002 header requires a cached usl client, otherwise the response is refused. A 10003
        // header without a cached usl2 is read in plain. Any other version value, including 10001,
        // is also read in plain.
        switch (version) {
            case 10002: {
                USLInfo uslInfo = (USLInfo) global_OZCPCache.get("USL: "
                        + serverAddress + serverPort + serverURL);

                if ((uslInfo == null) || (uslInfo.usl == null)) {
                    throw new OZCPException(
                            "Server send message in security but client has no security logic");
                }

                InputStream isOUSL = uslInfo.usl.getSecureInputStream(inputStream);

                if (isOUSL != null) {
                    inputStream = new OZDataInputStream(isOUSL);
                }
            }
            break;

            case 10003: {
                USLInfo uslInfo = (USLInfo) global_OZCPCache.get("USL: " + serverAddress + serverPort + serverURL);

                if ((uslInfo != null) && (uslInfo.usl2 != null)) {
                    OZDataInputStream fisOUSL2 = null;

                    try {
                        fisOUSL2 = uslInfo.usl2.createSecureInputStream(inputStream, new OZAttributeList());
                    } catch (Exception ex) {
                        logger.error("Error: receive request: ", ex);
                        throw new IOException(ex.getMessage());
                    }

                    if (fisOUSL2 != null) {
                        inputStream = fisOUSL2;
                    }
                }
            }
            break;

            default:
                // do nothing
                break;
        }

        // read class name
        className = inputStream.readString();

        try {

            // The class name comes from the stream and must name a class on the classpath with a
            // public no-argument constructor. A class that is not a response type ends as a
            // ClassCastException, wrapped below.
            response = (OZCPResponseAbstract) Class.forName(className).newInstance();
            response.read(inputStream);
            // Update login info
            LoginInfo loginInfo = (LoginInfo) global_OZCPCache.get("LOGIN: " + response.getEnvironment().getUser()
                    + ":" + serverAddress + ":" + serverPort + ":" + serverURL);
            if (loginInfo != null) {
                loginInfo.m_session = response.getEnvironment().getSessionID();
                loginInfo.m_cpVersion = response.getEnvironment().getCPYourVersion();

                if (response.getEnvironment().getSessionID() == -1905) {
                    throw new OZCPException(82000,
                            "Session is invalid. Session time is over. Server forcibly logout user : "
                            + response.getEnvironment().getUser());
                }

            }

            // make an exception when Response is ExceptionMessage
            if (response instanceof OZCPExceptionMessage) {
                throw new OZCPException(((OZCPExceptionMessage) response).getCode(), ((OZCPExceptionMessage) response).getMessage());
            }
        } catch (ClassNotFoundException ex) {
            logger.error("Can't find Response message which is send from server in classpath ", ex);
            throw new OZCPException(ex.getMessage());
        } catch (OZCPException ex) {
            // Rethrown unchanged so the general handler below does not wrap it and lose its code.
            throw ex;
        } catch (Exception ex) {
            logger.error("Fail to read Response message which is send from server ", ex);
            throw new OZCPException(ex.getMessage());
        }

        return response;
    }

    //------------------------------------------------------------------
    /**
     * learn USL.<br>
     * If DMServer does not supports USL, ignore USL.
     *
     * @param reportName report name included of request. so usl module can decide report/category access rights.
     * @param categoryName category name included of request
     * @param uslParam USL special parameter
     * @throws OZCPException check security policy of the DM server
     */
    public void getUSL(String reportName, String categoryName, Parameter[] uslParam) throws OZCPException {

        // Only the first request for a given server asks the server; later calls from any channel
        // in this JVM reuse the cached entry. This class never removes it.
        USLInfo uslInfo = (USLInfo) global_OZCPCache.get("USL: " + serverAddress + serverPort + serverURL);

        if (uslInfo != null) {
            return;
        }

        try {
            connect();

            FrameworkRequestUSLCM request = new FrameworkRequestUSLCM();
            FrameworkResponseUSL response = null;

            setUserInMessage(request);
            request.setType(900);

            request.setReportName(reportName);
            request.setCategoryName(categoryName);

            // This request always goes out with the 10001 header, because no USL entry exists for
            // the server yet.
            sendMessage(request);

            response = (FrameworkResponseUSL) receiveMessage();

            String serverUSLName = response.getServerUSLName();
            String clientUSLName = response.getClientUSLName();

            uslInfo = new USLInfo();
            global_OZCPCache.put("USL: " + serverAddress + serverPort + serverURL, uslInfo);
            uslInfo.serverUSLName = serverUSLName;

            if ((serverUSLName == null) || serverUSLName.equals("")) {
                uslInfo.useUSL = 0; // not use USL
            } else {
                // Only 25 and 30 load a client class. Any other value is kept as is and makes
                // sendCommon throw on the next send.
                uslInfo.useUSL = response.getUSLSverion();

                if (uslInfo.useUSL == 30) // client is also version 3.0
                {
                    if ((clientUSLName == null) || clientUSLName.equals("")) {
                        throw new OZCPException("");
                    }

                    try {
                        // Version 3.0 clients are loaded from the name with "API" appended, and
                        // 2.5 clients from the name as given. Each receives the server address for
                        // TCP or the URL for HTTP.
                        uslInfo.usl2 = (OZUSLClient) (Class.forName(clientUSLName + "API").newInstance());

                        if (isTCP) {
                            uslInfo.usl2.setServerIP(serverAddress);
                        } else {
                            uslInfo.usl2.setServerURL(serverURL);
                        }

                    } catch (ClassNotFoundException ex) {
                        throw new Exception("Fail to Load USL client: " + ex.getMessage());
                    }
                } else // client is lower version than 3.0
                {
                    if (uslInfo.useUSL == 25) // client is also version 2.5
                    {
                        if ((clientUSLName == null) || clientUSLName.equals("")) {
                            throw new OZCPException("");
                        }

                        try {
                            uslInfo.usl = (oz.cp.OZUSLClient) (Class.forName(clientUSLName).newInstance());
                            uslInfo.usl.setParameters(uslParam);

                            if (isTCP) {
                                uslInfo.usl.setServerIP(serverAddress);
                            } else {
                                uslInfo.usl.setServerURL(serverURL);
                            }
                        } catch (ClassNotFoundException ex) {
                            throw new Exception("Fail to Load USL client: " + ex.getMessage());
                        }

                    }

                }

            }

        } catch (IOException ex) {
            // Every failure, including class loading, reaches the caller as an OZCPException
            // carrying only the original message.
            throw new OZCPException(ex.getMessage());
        } catch (Exception ex) {
            throw new OZCPException(ex.getMessage());
        } finally {
            try {
                release();
            } catch (IOException ex) {
                logger.error("Fail to close a inpu-stream.", ex);
            }
        }
    }

    /**
     * server do use USL or not
     *
     * @return if you do use USL "TRUE"
     * @throws OZCPException check security policy of the DM server
     */
    public boolean isUseUSL() throws OZCPException {

        try {
            connect();

            FrameworkRequestUSLCM request = new FrameworkRequestUSLCM();
            FrameworkResponseUSL response = null;

            setUserInMessage(request);
            request.setType(901);

            sendMessage(request);

            response = (FrameworkResponseUSL) receiveMessage();

            return response.useUSL();
        } catch (IOException ex) {
            throw new OZCPException(ex.getMessage());
        } finally {

            try {
                release();
            } catch (IOException ex) {
                logger.error("Fail to close a inpu-stream.", ex);
            }

        }

    }

    /**
     * check login on the server
     *
     * @return Login: true/ failed: false
     * @throws OZCPException check security policy on the server
     */
    public boolean loginToServer() throws OZCPException {
        OZRepositoryRequestUserLoginCM request = new OZRepositoryRequestUserLoginCM();
        OZRepositoryResponseUserLogin response = null;

        boolean checkLogin = false;
        // A cached entry returns at once without contacting the server. Only successful logins are
        // cached, so a refused login is sent again on every call.
        LoginInfo loginInfo = (LoginInfo) global_OZCPCache.get("LOGIN: " + user_name + ":"
                + serverAddress + ":" + serverPort + ":" + serverURL);

        if (loginInfo != null) {
            return loginInfo.isCheckLogin;

        }

        int id = 0;

        try {

            connect();

            setUserInMessage(request);
            request.setType(176);

            sendMessage(request);

            response = (OZRepositoryResponseUserLogin) receiveMessage();

            checkLogin = response.getCheckLogin();

            // receiveMessage has already released the connection; this repeats it.
            release();

            if (checkLogin == true) {
                global_OZCPCache.put("LOGIN: " + user_name + ":" + serverAddress
                        + ":" + serverPort + ":" + serverURL, new LoginInfo(checkLogin,
                        response.getEnvironment().getSessionID(),
                        response.getEnvironment().getUserID(),
                        response.getEnvironment().getCPYourVersion()));
            }

            return checkLogin;
        } catch (IOException ex) {
            logger.error("Error occured during user login state", ex);
            throw new OZCPException(ex.getMessage());
        }

    }

    /**
     * logout from DM Server
     *
     * @throws OZCPException check security policy on DM Server
     */
    public void logoutToServer() throws OZCPException {
        OZRepositoryRequestUserLoginCM request = new OZRepositoryRequestUserLoginCM();
        OZRepositoryResponseUserLogin response = null;
        try {

            connect();

            setUserInMessage(request);
            request.setType(189);
            request.setUserId(-1);

            sendMessage(request);

            response = (OZRepositoryResponseUserLogin) receiveMessage();

            // The cached login is removed only after a response arrives. If the server answers
            // with an exception message, receiveMessage throws and the entry stays.
            global_OZCPCache.remove("LOGIN: " + user_name + ":" + serverAddress
                    + ":" + serverPort + ":" + serverURL);

            release();

        } catch (IOException ex) {
            logger.error("Error occured during user login state", ex);
            throw new OZCPException(ex.getMessage());
        }
    }

    //------------------------------------------------------------------
}
