package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire format of the group requests: class name, environment, type int, then per type
 * 113 create (name, upper group id), 114 delete (group id), 117 move under another group
 * (group id, upper group id), 144 rename (group id, name), 304 create with a description
 * (name, upper group id, description), 406 group id of a full path (path as the name).
 */
public class OZRepositoryRequestGroupCM extends OZCPRequestAbstract implements OZRepositoryConst
{
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGroup");

    protected String groupName;
    /**
     * -1 means the field was never set. A type that uses a field sends -1 if it was never set.
     */
    protected int groupId = -1;
    protected int upperGroupId = -1;
    protected String description;

    public OZRepositoryRequestGroupCM()
    {
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestGroup");
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public int getUpperGroupId()
    {
        return upperGroupId;
    }

    public void setUpperGroupId(int upperGroupId)
    {
        this.upperGroupId = upperGroupId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void read(OZDataInputStream is) throws IOException
    {
        try
        {
            // The environment is read before the type, which is the order write() sends them in.
            env.read(is);
            setType(is.readInt());
            // The order of fields within each type is the wire contract. write() keeps the same
            // order, so a change here needs the same change there.
            switch (type)
            {
                case 113:
                    setGroupName(is.readString());
                    setUpperGroupId(is.readInt());
                    // serviceParameter collects "label;value" pairs joined by commas. For 113 it
                    // reads "group name;sales,upper group id;3".
                    serviceParameter.append("group name;");
                    serviceParameter.append(groupName);
                    serviceParameter.append(",upper group id;");
                    serviceParameter.append(upperGroupId);
                    break;
                case 114:
                    setGroupId(is.readInt());
                    serviceParameter.append("group id;");
                    serviceParameter.append(groupId);
                    break;
                // A move carries the group first and the new upper group second.
                case 117:
                    setGroupId(is.readInt());
                    setUpperGroupId(is.readInt());
                    serviceParameter.append("group id;");
                    serviceParameter.append(groupId);
                    serviceParameter.append(",upper group id;");
                    serviceParameter.append(upperGroupId);
                    break;
                // A rename carries the id first and the name second, the reverse of 113.
                case 144:
                    setGroupId(is.readInt());
                    setGroupName(is.readString());
                    serviceParameter.append("group id;");
                    serviceParameter.append(groupId);
                    serviceParameter.append(",group name;");
                    serviceParameter.append(groupName);
                    break;
                case 304:
                    setGroupName(is.readString());
                    setUpperGroupId(is.readInt());
                    setDescription(is.readString());
                    serviceParameter.append("group name;");
                    serviceParameter.append(groupName);
                    serviceParameter.append(",upper group id;");
                    serviceParameter.append(upperGroupId);
                    break;
                // The full path travels in the groupName field.
                case 406:
                    setGroupName(is.readString());
                    serviceParameter.append("group path;");
                    serviceParameter.append(groupName);
                    break;
                // An unknown type reads nothing more and leaves every field unset.
                default:
                    break;
            }
        }
        catch (IOException e)
        {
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
            // Each case writes exactly the fields that read() consumes for the same type.
            switch (type)
            {
                case 113:
                    os.writeString(getGroupName());
                    os.writeInt(getUpperGroupId());
                    break;
                case 114:
                    os.writeInt(getGroupId());
                    break;
                case 117:
                    os.writeInt(getGroupId());
                    os.writeInt(getUpperGroupId());
                    break;
                case 144:
                    os.writeInt(getGroupId());
                    os.writeString(getGroupName());
                    break;
                case 304:
                    os.writeString(getGroupName());
                    os.writeInt(getUpperGroupId());
                    os.writeString(getDescription());
                    break;
                case 406:
                    os.writeString(getGroupName());
                    break;
                default:
                    break;
            }
            // The flush comes once, after the whole message, so the request goes out complete.
            os.flush();
        }
        catch (IOException e)
        {
            cat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
