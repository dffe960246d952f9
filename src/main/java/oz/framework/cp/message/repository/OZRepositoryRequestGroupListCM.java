package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire format of the group list requests: class name, environment, type int, then per type
 * 119 groups in a group and 409 its sub groups (group id), 184 one group's info (group id),
 * 140 groups holding a permission on an item (item id, permission byte), 155 the same for a
 * category (category id, permission byte), 311 groups a user administers (user id).
 */
public class OZRepositoryRequestGroupListCM extends OZCPRequestAbstract implements OZRepositoryConst
{
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestGroupList");

    protected int groupId = -1;
    protected int itemId = -1;
    protected int categoryId = -1;
    protected int userId = -1;
    /**
     * The permission stays 0 unless set, and only 140 and 155 send it.
     */
    protected byte permission;

    public OZRepositoryRequestGroupListCM()
    {
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestGroupList");
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public int getItemId()
    {
        return itemId;
    }

    public void setItemId(int itemId)
    {
        this.itemId = itemId;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public byte getPermission()
    {
        return permission;
    }

    public void setPermission(byte permission)
    {
        this.permission = permission;
    }

    public void read(OZDataInputStream is) throws IOException
    {
        try
        {
            env.read(is);
            setType(is.readInt());
            // These three types share the same layout, a single group id.
            switch (type)
            {
                case 119:
                case 184:
                case 409:
                    setGroupId(is.readInt());
                    serviceParameter.append("group id;");
                    serviceParameter.append(groupId);
                    break;
                // The permission follows the id as one byte. Reading or writing it as an int would
                // shift every later byte.
                case 140:
                    setItemId(is.readInt());
                    setPermission(is.readByte());
                    serviceParameter.append("item id;");
                    serviceParameter.append(itemId);
                    serviceParameter.append(",permission;");
                    // For 140 the log text reads "item id;5,permission;2".
                    serviceParameter.append(permission);
                    break;
                case 155:
                    setCategoryId(is.readInt());
                    setPermission(is.readByte());
                    serviceParameter.append("category id;");
                    serviceParameter.append(categoryId);
                    serviceParameter.append(",permission;");
                    serviceParameter.append(permission);
                    break;
                // The user id is the protocol's int. The server converts it before comparing it
                // with admin lists.
                case 311:
                    setUserId(is.readInt());
                    serviceParameter.append("user id;");
                    serviceParameter.append(userId);
                    break;
                // Other types carry nothing after the type int.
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
            // This must stay in step with read(), including the single byte for the permission.
            switch (type)
            {
                case 119:
                case 184:
                case 409:
                    os.writeInt(getGroupId());
                    break;
                case 140:
                    os.writeInt(getItemId());
                    os.writeByte(getPermission());
                    break;
                case 155:
                    os.writeInt(getCategoryId());
                    os.writeByte(getPermission());
                    break;
                case 311:
                    os.writeInt(getUserId());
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
