package oz.framework.cp.io;

import java.io.IOException;

/**
 * The values that travel ahead of every request and response: who asks (user, password, user
 * and session ids), which protocol version and viewer, and the client machine's details. The
 * server reads them from the request and writes them back with the response, so a client learns
 * its session id and the server's protocol version from the first answer.
 */
public class Environment {

    /** The viewer type that this process announces when it acts as a client. */
    public static int s_viewer_type = 0xFF00;

    /**
     * The strings start as "" rather than null. After read(), though, a field can be null if the
     * peer wrote null.
     */
    private String user = "";
    private String passwd = "";
    private int userID = -1;
    private int sessionID = -1;
    private int cpYourVersion = 20180814;
    /**
     * The value is copied from s_viewer_type when the object is created. Changing s_viewer_type
     * later does not touch existing objects.
     */
    private int viewerType = s_viewer_type;
    private int rViewerType = 0;
    private int serverSessionTimeOut = 0;
    private String bornTime = "";
    private boolean encrypted = false;
    private String encUser = "";
    private String encPassword = "";
    private String clientIP = "";
    private String clientOS = "";
    private String timeZone = "";
    private String jvmVersion = "";
    private String deviceNo = "";
    private String processorID = "";
    private String macAddress = "";
    private String ipAddress = "";
    private String hddSerialNo = "";

    /**
     * These public fields travel on the wire too, as the last two values.
     */
    public boolean m_isEform = false;
    public int m_nMultiScreenLic = 0;

    /**
     * The order and types written here are the wire format. read() must follow them exactly, and a
     * field added here must be added there and on the peer.
     */
    public void write(OZDataOutputStream out) throws IOException {
        out.writeString(user);
        out.writeString(passwd);
        out.writeInt(userID);
        out.writeInt(sessionID);
        out.writeInt(cpYourVersion);
        out.writeInt(viewerType);
        out.writeInt(rViewerType);
        out.writeInt(serverSessionTimeOut);
        out.writeString(bornTime);
        out.writeBoolean(encrypted);
        out.writeString(encUser);
        out.writeString(encPassword);
        out.writeString(clientIP);
        out.writeString(clientOS);
        out.writeString(timeZone);
        out.writeString(jvmVersion);
        out.writeString(deviceNo);
        out.writeString(processorID);
        out.writeString(macAddress);
        out.writeString(ipAddress);
        out.writeString(hddSerialNo);
        out.writeBoolean(m_isEform);
        out.writeInt(m_nMultiScreenLic);
    }

    /**
     * Every field is overwritten, the public ones included, in the same order that write() uses.
     */
    public void read(OZDataInputStream in) throws IOException {
        user = in.readString();
        passwd = in.readString();
        userID = in.readInt();
        sessionID = in.readInt();
        cpYourVersion = in.readInt();
        viewerType = in.readInt();
        rViewerType = in.readInt();
        serverSessionTimeOut = in.readInt();
        bornTime = in.readString();
        encrypted = in.readBoolean();
        encUser = in.readString();
        encPassword = in.readString();
        clientIP = in.readString();
        clientOS = in.readString();
        timeZone = in.readString();
        jvmVersion = in.readString();
        deviceNo = in.readString();
        processorID = in.readString();
        macAddress = in.readString();
        ipAddress = in.readString();
        hddSerialNo = in.readString();
        m_isEform = in.readBoolean();
        m_nMultiScreenLic = in.readInt();
    }

    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPasswd() { return passwd; }
    public void setPasswd(String passwd) { this.passwd = passwd; }
    public int getUserID() { return userID; }
    public void setUserID(int userID) { this.userID = userID; }
    public int getSessionID() { return sessionID; }
    public void setSessionID(int sessionID) { this.sessionID = sessionID; }
    public int getCPYourVersion() { return cpYourVersion; }
    public void setCPYourVersion(int version) { this.cpYourVersion = version; }

    /** The kind of client: 1 a viewer, 256 the scheduler, 0xFF00 an API client... */
    public int getViewerType() { return viewerType; }
    public void setViewerType(int viewerType) { this.viewerType = viewerType; }

    /** The viewer product behind a viewer client (ActiveX, iOS, Android...), 0 when unknown. */
    public int getRViewerType() { return rViewerType; }

    public int getServerSessionTimeOut() { return serverSessionTimeOut; }
    public void setServerSessionTimeOut(int seconds) { this.serverSessionTimeOut = seconds; }
    /**
     * bornTime has no getter here. It is only carried on the wire.
     */
    public void setBornTime(String bornTime) { this.bornTime = bornTime; }
    public boolean isEncrypted() { return encrypted; }
    public void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }
    public String getEncUser() { return encUser; }
    public void setEncUser(String encUser) { this.encUser = encUser; }
    public String getEncPassword() { return encPassword; }
    public void setEncPassword(String encPassword) { this.encPassword = encPassword; }
    public String getClientIP() { return clientIP; }
    public void setClientIP(String clientIP) { this.clientIP = clientIP; }
    public String getClientOS() { return clientOS; }
    public void setClientOS(String clientOS) { this.clientOS = clientOS; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
    public String getJVMVersion() { return jvmVersion; }
    public void setJVMVersion(String jvmVersion) { this.jvmVersion = jvmVersion; }
    /**
     * deviceNo, macAddress, hddSerialNo and rViewerType have no setters. They change only through
     * read() and keep their defaults otherwise.
     */
    public String getDeviceNo() { return deviceNo; }
    public String getProcessorID() { return processorID; }
    public void setProcessorID(String processorID) { this.processorID = processorID; }
    public String getMACAddress() { return macAddress; }
    public String getIPAddress() { return ipAddress; }
    public void setIPAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getHDDSerialNo() { return hddSerialNo; }
}
