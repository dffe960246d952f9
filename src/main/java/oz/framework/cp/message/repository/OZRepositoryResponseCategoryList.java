/*
 * Response carrying category data: a RepositoryCategoryList for types 132, 152, 153, 192, 194 and
 * 195, or a single RepositoryCategoryImpl for type 171, each after the class name, environment and
 * type. The objects serialize themselves through load and save, so this class only decides which
 * object follows which type.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repository.RepositoryCategoryImpl;
import oz.framework.repository.RepositoryCategoryList;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Repository Response RepositoryCategoryList
 * Category 리스트
 */
public class OZRepositoryResponseCategoryList extends OZCPResponseAbstract implements OZRepositoryConst
{
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseCategoryList");

	private int messageType;
	/**
	 * Only one of these two is used per message, chosen by messageType; the other stays null.
	 */
	private RepositoryCategoryList categoryInfoList;
	private RepositoryCategoryImpl categoryInfo;
	public OZRepositoryResponseCategoryList()
	{
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseCategoryList");
	}

	public int getType()
	{
		return messageType;
	}
	
	public void setType(int type)
	{
		this.messageType = type;
	}
	
	public RepositoryCategoryList getCategoryInfoList() {
		return categoryInfoList;
	}
	
	public void setCategoryInfoList(RepositoryCategoryList categoryInfoList) {
		this.categoryInfoList = categoryInfoList;
	}

	public RepositoryCategoryImpl getCategoryInfo() {
		return categoryInfo;
	}

	public void setCategoryInfo(RepositoryCategoryImpl categoryInfo) {
		this.categoryInfo = categoryInfo;
	}

	public void read(OZDataInputStream in) throws IOException
	{
		try
		{
			env.read(in);
			setType(in.readInt());

			switch(messageType)
			{
				case 132:
				case 152:
				case 153:
				case 192:
				case 194:
				case 195:
				// A new object is created on every read before load fills it, replacing any
				// earlier one.
				categoryInfoList = new  RepositoryCategoryList();
				categoryInfoList.load(in);
				break;
				
				case 171:
				categoryInfo = new  RepositoryCategoryImpl();
				categoryInfo.load(in);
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

			switch(messageType)
			{
				case 132:
				case 152:
				case 153:
				case 192:
				case 194:
				case 195:
				// For these types categoryInfoList must be set before write; a null list throws
				// NullPointerException here.
				categoryInfoList.save(out);
				break;

				case 171:
				// Likewise, categoryInfo must be set before write for type 171.
				categoryInfo.save(out);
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
