/*
 * Stores the ids and permission of a user-list request and moves them over the wire. write sends
 * the class name, environment and type, followed by the group id for 118, the item id plus a
 * permission byte for 139, the category id plus a permission byte for 154, and the user id for
 * 182. read takes the same layout after the class name and records each value in serviceParameter.
 * The case order differs between read and write, but each type's fields must match.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestUserListCM extends OZCPRequestAbstract implements OZRepositoryConst
{
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestUserList");
    /**
     * Ids default to -1, so an id never read or set is written as -1; permission defaults to 0.
     */
    protected int groupId = -1;
    protected int itemId = -1;
    protected byte permission;

    public OZRepositoryRequestUserListCM()
    {
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestUserList");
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

    public byte getPermission()
    {
        return permission;
    }

    public void setPermission(byte permission)
    {
        this.permission = permission;
    }

    protected int categoryId = -1;

    public int getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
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
            // Environment comes before the type, and the type decides which fields follow.
            env.read(is);
            setType(is.readInt());
            switch (type)
            {
                case 118:
                    setGroupId(is.readInt());
                    serviceParameter.append("group id;");
                    serviceParameter.append(groupId);
                    break;
                case 154:
                    setCategoryId(is.readInt());
                    // A single byte follows the category id; example: category 7 with permission 2
                    // summarizes as "category id;7,permission;2".
                    setPermission(is.readByte());
                    serviceParameter.append("category id;");
                    serviceParameter.append(categoryId);
                    serviceParameter.append(",permission;");
                    serviceParameter.append(permission);
                    break;
                case 139:
                    setItemId(is.readInt());
                    setPermission(is.readByte());
                    serviceParameter.append("item id;");
                    serviceParameter.append(itemId);
                    serviceParameter.append(",permission;");
                    serviceParameter.append(permission);
                    break;
                case 182:
                    setUserId(is.readInt());
                    serviceParameter.append("user id;");
                    serviceParameter.append(userId);
                    break;
                // Types without a case here, such as 112, have no body and read nothing more.
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            cat.error("Error occured during reading Message via network", e);
            // Log and rethrow; fields already read stay set.
            throw e;
        }
    }

    public void write(OZDataOutputStream os) throws IOException
    {
        try
        {
            // Class name first, which read does not consume; it starts at the environment.
            os.writeString(getClassName());            
            env.write(os);
            os.writeInt(getType());
            switch (type)
            {
                case 118:
                    os.writeInt(getGroupId());
                    break;
                case 139:
                    os.writeInt(getItemId());
                    // writeByte keeps the permission to one byte, matching readByte in read.
                    os.writeByte(getPermission());
                    break;
                case 154:
                    os.writeInt(getCategoryId());
                    os.writeByte(getPermission());
                    break;
                case 182:
                    os.writeInt(getUserId());
                    break;
                default:
                    break;
            }
            // Flush so the message is fully sent before the caller continues.
            os.flush();
        }
        catch (IOException e)
        {
            cat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
