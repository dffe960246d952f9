/*
 * Response carrying a single int: a category ID for types 128, 179, 185 and 200, or an item count
 * for type 175. write emits the class name, environment, type and that int. read consumes the same
 * sequence from the environment on. Other types carry only the type.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Repository Response Category
 * 분류 ID 또는 분류 내 항목 수
 */
public class OZRepositoryResponseCategory extends OZCPResponseAbstract implements OZRepositoryConst
{
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseCategory");
	private int messageType;
	/**
	 * Both value fields stay 0 unless the matching type sets them; only one of them is sent per
	 * message.
	 */
	private int categoryId;
	public int itemCountInCategory;
	
	public OZRepositoryResponseCategory()
	{
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseCategory");
	}

	public int getType()
	{
		return messageType;
	}
	
	public void setType(int type)
	{
		this.messageType = type;
	}

	public int getCategoryId()
	{
		return categoryId;
	}

	public void setCategoryId(int categoryId)
	{
		this.categoryId = categoryId;
	}
	
	public int getItemCountInCategory()
	{
		return itemCountInCategory;
	}

	public void setItemCountInCategory(int itemCountInCategory)
	{
		this.itemCountInCategory = itemCountInCategory;
	}

	public void read(OZDataInputStream in) throws IOException
	{
		try
		{
			env.read(in);
			setType(in.readInt());
			
			// Type 128 reads four bytes into categoryId and type 175 reads them into
			// itemCountInCategory; for a type such as 150 nothing is read and both stay 0.
			switch(messageType)
			{
				case 128:
				case 179:
				case 185:
				case 200:
				setCategoryId(in.readInt());
				break;
	
				case 175:
				setItemCountInCategory(in.readInt());
				break;
				default:
				break;
				}
		}
		catch(IOException e)
		{
			log.error("Error occured during reading Message via network", e);
			throw e;
		}
	}

	public void write(OZDataOutputStream out) throws IOException
	{
		try
		{
			out.writeString(getClassName());
			env.write(out);
			out.writeInt(getType());

			// Must list the same types as read; an int written here but not read there leaves four
			// unread bytes in the stream.
			switch(messageType)
			{
				case 128:
				case 179:
				case 185:
				case 200:
				out.writeInt(getCategoryId());
				break;
	
				case 175:
				out.writeInt(getItemCountInCategory());
				break;
				default:
				break;
			}
			out.flush();
		}
		catch(IOException e)
		{
			log.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
