package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire format of the group admin requests: class name, environment, type int, user id, group id.
 * 115 makes the user an admin of the group, 116 asks whether the user is one, 305 adds and 306
 * removes an admin.
 */
public class OZRepositoryRequestGroupAdminCM extends OZCPRequestAbstract implements OZRepositoryConst
{
    /**
     * The logger name ends like the class name set in the constructor, without the CM suffix.
     */
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGroupAdmin");

    protected int userId = -1;
    protected int groupId = -1;

    public OZRepositoryRequestGroupAdminCM()
    {
        // write() sends this name first, but read() does not read it back, so the name must
        // already be consumed when read() is called.
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestGroupAdmin");
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public void read(OZDataInputStream is) throws IOException
    {
        try
        {
            env.read(is);
            setType(is.readInt());
            // All four types carry the same two ints. Any other type has nothing after the type
            // int, and both ids stay -1.
            switch (type)
            {
                case 115:
                case 116:
                case 305:
                case 306:
                    setUserId(is.readInt());
                    setGroupId(is.readInt());
                    serviceParameter.append("user id;");
                    serviceParameter.append(userId);
                    serviceParameter.append(",group id;");
                    serviceParameter.append(groupId);
                    break;
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // failure.
            cat.error("Error occured during reading Message via network", e);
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
            // This must match read() case by case. A type written with fewer ints than read()
            // expects leaves the reader short of bytes.
            switch (type)
            {
                case 115:
                case 116:
                case 305:
                case 306:
                    os.writeInt(getUserId());
                    os.writeInt(getGroupId());
                    break;
                default:
                    break;
            }
            os.flush();
        }
        catch (IOException e)
        {
            cat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
