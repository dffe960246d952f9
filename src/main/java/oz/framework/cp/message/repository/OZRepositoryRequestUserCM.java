/*
 * Holds the fields of a user request and converts them to and from the wire format. write emits
 * the class name, the environment and the int type code, followed by only the fields that type
 * needs. read consumes the same layout minus the leading class name, so both switch statements
 * must stay in step field by field. read also records a readable summary of the parameters in
 * serviceParameter, while fields a type does not use keep their defaults (null strings, -1 ids).
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestUserCM extends OZCPRequestAbstract implements OZRepositoryConst
{
    /**
     * The logger is named after the subclass OZRepositoryRequestUser, so messages from both
     * classes share that category.
     */
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestUser");
    protected String userName;
    protected String password;
    /**
     * -1 marks an id that was never read or set; write sends it unchanged for types that carry the
     * field.
     */
    protected int groupId = -1;
    protected String description;

    public OZRepositoryRequestUserCM()
    {
        // The name that write puts on the wire first is that of the subclass carrying
        // fetchMessage, not this class.
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestUser");
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    protected int userId = -1;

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
            // The environment precedes the type code, so it must be read first; the type then
            // selects which fields follow.
            env.read(is);
            setType(is.readInt());
            switch (type)
            {
                // Field order must match write: name, password, group id, description. The
                // password is read but not copied into serviceParameter; for name u1, group 3 and
                // description d the summary becomes "user name;u1,group id;3,user description;d".
                case 100:
                    setUserName(is.readString());
                    setPassword(is.readString());
                    setGroupId(is.readInt());
                    setDescription(is.readString());
                    serviceParameter.append("user name;");
                    serviceParameter.append(userName);
                    serviceParameter.append(",group id;");
                    serviceParameter.append(groupId);
                    serviceParameter.append(",user description;");
                    serviceParameter.append(description);
                    break;
                case 101:
                    setUserId(is.readInt());
                    serviceParameter.append("user id;");
                    serviceParameter.append(userId);
                    serviceParameter.append(",user name;");
                    serviceParameter.append(userName);
                    break;
                case 173:
                    setUserId(is.readInt());
                    serviceParameter.append("user id;");
                    serviceParameter.append(userId);
                    break;
                case 143:
                    setUserId(is.readInt());
                    setUserName(is.readString());
                    serviceParameter.append("user id;");
                    serviceParameter.append(userId);
                    break;
                // 302 and 303 carry a group id before the user id and add nothing to
                // serviceParameter.
                case 302:
                case 303:
                    setGroupId(is.readInt());
                    setUserId(is.readInt());
                    break;
                // Unknown types read nothing past the type code.
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            cat.error("Error occured during reading Message via network", e);
            // Rethrown after logging so the caller sees the original I/O failure; fields set
            // before the failure keep their values.
            throw e;
        }
    }

    public void write(OZDataOutputStream os) throws IOException
    {
        try
        {
            // Class name first, then environment and type; read starts at the environment and does
            // not consume the class name.
            os.writeString(getClassName());
            env.write(os);
            os.writeInt(getType());
            switch (type)
            {
                case 100:
                    os.writeString(getUserName());
                    os.writeString(getPassword());
                    os.writeInt(getGroupId());
                    os.writeString(getDescription());
                    break;
                case 101:
                    os.writeInt(getUserId());
                    break;
                case 173:
                    os.writeInt(getUserId());
                    break;
                case 143:
                    os.writeInt(getUserId());
                    os.writeString(getUserName());
                    break;
                case 302:
                case 303:
                    os.writeInt(getGroupId());
                    os.writeInt(getUserId());
                    break;
                default:
                    break;
            }
            // Flush so the whole message leaves the buffer before the caller continues.
            os.flush();
        }
        catch (IOException e)
        {
            cat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
