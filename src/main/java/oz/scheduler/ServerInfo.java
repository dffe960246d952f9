/*
 * Holds how to reach one server, either as a daemon by IP and port or over the web by an http or
 * https URL, along with login id, password, user type and a shared directory name. The isDaemon
 * flag chooses which address fields equals and toString use, while read and write always move
 * every field in one fixed order.
 */
package oz.scheduler;

import java.io.IOException;
import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * ozServer information
 *
 */
public class ServerInfo
    implements Serializable
{

    private boolean isDaemon;      // flag whether web or daemon
    private String ip        = ""; // IP of daemon
    private int portNo;            // port No of daemon
    private String url;            // URL of web
    private String id        = "";  // user id
    private String pwd       = ""; // user password
    private char userType    = ' '; // user type
    private String dirName   = ""; // shared file directory

    public ServerInfo()
    {
    }

    public final void setIsDaemon(boolean isDaemon0)
    {
        isDaemon = isDaemon0;
    }

    /**
     * Stored trimmed, as in setID and setPWD, so the argument must not be null.
     */
    public final void setIP(String ip)
    {
        this.ip = ip.trim();
    }

    public final void setPortNo(int portNo0)
    {
        portNo = portNo0;
    }

    public final void setURL(String url0)
        throws IllegalArgumentException
    {
        url0 = url0.trim();

        if (!url0.startsWith("http://") && !url0.startsWith("https://")) {
            throw new IllegalArgumentException(
                "[URL : " + url0 + "] URL doesn't start with 'http://' or 'https://'.");
        }

        url = url0;
    }

    public final void setID(String id)
    {
        this.id = id.trim();
    }

    public final void setPWD(String pwd)
    {
        this.pwd = pwd.trim();
    }

    public final void setUserType(char userType0)
    {
        userType = userType0;
    }

    /**
     * Unlike the other string setters, stores the value without trimming.
     */
    public final void setDirName(String dirName0)
    {
        dirName = dirName0;
    }

    public final boolean getIsDaemon()
    {
        return isDaemon;
    }

    public final String getIP()
    {
        return ip;
    }

    public final int getPortNo()
    {
        return portNo;
    }

    public final String getURL()
    {
        return url;
    }

    public final String getID()
    {
        return id;
    }

    public final String getPWD()
    {
        return pwd;
    }

    public final char getUserType()
    {
        return userType;
    }

    public final String getDirName()
    {
        return dirName;
    }

    /**
     * Two daemon entries match on ip and portNo, two web entries on url, and a daemon never equals
     * a web entry; id, pwd, userType and dirName play no part.
     */
    @Override
    public boolean equals(Object obj) {

        ServerInfo serInfo = (ServerInfo)obj;

        if (isDaemon && serInfo.isDaemon) // all are true
        {
            if (ip.equals(serInfo.ip) && portNo == serInfo.portNo)
                return true;
            else
                return false;
        }
        else if (!isDaemon && !serInfo.isDaemon) // all are false
        {
            if (url.equals(serInfo.url))
                return true;
            else
                return false;
        }
        else {
            return false;
        }
    }

    @Override
    public String toString ()
    {
        // Shows only the address fields for the current kind and never the password.
        if (isDaemon)
        {
            return "[IP : " + ip + ", Port : " + portNo + ", ID : " +  id + "] ";
        }
        else
        {
            return "[URL : " + url + ", ID : " +  id + "] ";
        }
    }

    public void read(OZDataInputStream _in) throws IOException {
        isDaemon = _in.readBoolean();
        ip       = _in.readString();
        portNo   = _in.readInt();
        url      = _in.readString();
        id       = _in.readString();
        pwd      = _in.readString();
        userType = _in.readChar();
        dirName  = _in.readString();
    }

    public void write(OZDataOutputStream _out) throws IOException {
        _out.writeBoolean(isDaemon);
        _out.writeString(ip);
        _out.writeInt(portNo);
        // A url never set is null and goes out as an empty string, so read yields "" instead of
        // null.
        _out.writeString(url == null ? "" : url);
        _out.writeString(id);
        _out.writeString(pwd);
        _out.writeChar(userType);
        _out.writeString(dirName);
    }
}
