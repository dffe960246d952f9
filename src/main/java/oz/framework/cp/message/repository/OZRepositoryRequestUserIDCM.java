/*
 * Holds the fields for user and group mapping requests and reads and writes them on the wire.
 * After the class name, environment and type code, type 109 carries a user id and 110 a user name.
 * Type 111 carries a target group, an original group and a user id, in that order. read mirrors
 * write without the class name and logs a short summary into serviceParameter.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestUserIDCM extends OZCPRequestAbstract implements OZRepositoryConst
{
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestUserID");
    protected String userName;
    protected int groupId = -1;
    /**
     * Original group of a transfer; it travels between the target group and the user id in type
     * 111.
     */
    protected int org_groupId = -1;
    protected int userId = -1;

    public OZRepositoryRequestUserIDCM()
    {
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestUserID");
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public int getOrgGroupId()
    {
        return org_groupId;
    }

    public void setOrgGroupId(int org_group_id)
    {
        this.org_groupId = org_group_id;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public void read(OZDataInputStream is) throws IOException
    {
        try
        {
            // Environment, then type; the type code picks the body layout.
            env.read(is);
            setType(is.readInt());
            switch (type)
            {
                case 109:
                    setUserId(is.readInt());
                    serviceParameter.append("user id;");
                    serviceParameter.append(userId);
                    break;
                case 110:
                    setUserName(is.readString());
                    serviceParameter.append("user name;");
                    serviceParameter.append(userName);
                    break;
                // Order is target group, original group, user id; the summary omits the original
                // group, e.g. group 4, original 2 and user 9 give "group id;4,user id;9".
                case 111:
                    setGroupId(is.readInt());
                    setOrgGroupId(is.readInt());
                    setUserId(is.readInt());
                    serviceParameter.append("group id;");
                    serviceParameter.append(groupId);
                    serviceParameter.append(",user id;");
                    serviceParameter.append(userId);
                    break;
                // Other types have no body, so nothing is consumed after the type code.
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            cat.error("Error occured during reading Message via network", e);
            // Log and rethrow the original exception.
            throw e;
        }
    }

    public void write(OZDataOutputStream os) throws IOException
    {
        try
        {
            os.writeString(getClassName());  
            env.write(os);
            os.writeInt(getType());
            switch (type)
            {
                case 109:
                    os.writeInt(getUserId());
                    break;
                case 110:
                    os.writeString(getUserName());
                    break;
                // Must match read's order exactly, or every later int is read into the wrong
                // field.
                case 111:
                    os.writeInt(getGroupId());
                    os.writeInt(getOrgGroupId());
                    os.writeInt(getUserId());
                    break;
                default:
                    break;
            }
            // Flush so the full message is sent before returning.
            os.flush();
        }
        catch (IOException e)
        {
            cat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
