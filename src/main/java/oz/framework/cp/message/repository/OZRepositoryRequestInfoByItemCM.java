package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire format of the requests about an item's place: class name, environment, type int, then per
 * type 123 category of the item and 124 group of the item (item id), 125 move the item to another
 * category (category id, new category id, item id), 126 set the item's group (group id, item id),
 * 201 copy the item into a category (category id, item id).
 */
public class OZRepositoryRequestInfoByItemCM extends OZCPRequestAbstract implements OZRepositoryConst
{
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestInfoByItem");

    /**
     * -1 marks an id not sent for the current type.
     */
    protected int itemId = -1;
    protected int categoryId = -1;
    protected int newCategoryId = -1;
    /**
     * The group id is only carried by 126.
     */
    protected int groupId = -1;

    public OZRepositoryRequestInfoByItemCM()
    {
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestInfoByItem");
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

    public int getNewCategoryId()
    {
        return newCategoryId;
    }

    public void setNewCategoryId(int newCategoryId)
    {
        this.newCategoryId = newCategoryId;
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
            switch (type)
            {
                // 123 and 124 share the same layout, a single item id.
                case 123:
                case 124:
                    setItemId(is.readInt());
                    serviceParameter.append("item id;");
                    serviceParameter.append(itemId);
                    break;
                case 125:
                    // For 125 the old category comes first, then the new one, then the item. The
                    // server uses only the new category and the item.
                    setCategoryId(is.readInt());
                    setNewCategoryId(is.readInt());
                    setItemId(is.readInt());
                    // The log text reads "category id;1,new category id;2,item id;3".
                    serviceParameter.append("category id;");
                    serviceParameter.append(categoryId);
                    serviceParameter.append(",new category id;");
                    serviceParameter.append(newCategoryId);
                    serviceParameter.append(",item id;");
                    serviceParameter.append(itemId);
                    break;
                case 126:
                    // For 126 the group comes before the item.
                    setGroupId(is.readInt());
                    setItemId(is.readInt());
                    serviceParameter.append("group id;");
                    serviceParameter.append(groupId);
                    serviceParameter.append(",item id;");
                    serviceParameter.append(itemId);
                    break;
                case 201:
                    // For 201 the category is where the copy goes.
                    setCategoryId(is.readInt());
                    setItemId(is.readInt());
                    serviceParameter.append("category id;");
                    serviceParameter.append(categoryId);
                    serviceParameter.append(",item id;");
                    serviceParameter.append(itemId);
                    break;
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
            // This must mirror read(), or the peer reads ids into the wrong fields.
            switch (type)
            {
                case 123:
                case 124:
                    os.writeInt(getItemId());
                    break;
                case 125:
                    os.writeInt(getCategoryId());
                    os.writeInt(getNewCategoryId());
                    os.writeInt(getItemId());
                    break;
                case 126:
                    os.writeInt(getGroupId());
                    os.writeInt(getItemId());
                    break;
                case 201:
                    os.writeInt(getCategoryId());
                    os.writeInt(getItemId());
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
