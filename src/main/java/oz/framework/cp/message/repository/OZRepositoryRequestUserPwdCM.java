/*
 * Carries a password request: environment, message type, then a user ID followed by a password for
 * REPOSITORY_CHECK_USERPWD and for 103. read and write handle the same fields in the same order,
 * except that write first emits the class name. Other types carry nothing beyond the type.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * REPOSITORY_CHECK_USERPWD Request Login -- User password
 * OZRepositoryRequestUser와 같은 Type을 가진다.
 */
public class OZRepositoryRequestUserPwdCM extends OZCPRequestAbstract implements OZRepositoryConst
{
	/**
	 * Protected, so the handling subclass logs under this name.
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestUserPwd");
	
	protected String password;
	/**
	 * Stays -1 for types that carry no user ID.
	 */
	protected int userId = -1;

	public OZRepositoryRequestUserPwdCM()
	{
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestUserPwd");
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userID)
	{
		this.userId = userID;
	}
	
	public void read(OZDataInputStream in) throws IOException
	{
		try
		{
			env.read(in);
			setType(in.readInt());

			switch(type)
			{   				
			case REPOSITORY_CHECK_USERPWD:
				setUserId(in.readInt());
	        setPassword(in.readString());
			// Only the user ID is recorded in serviceParameter; the password is not.
			serviceParameter.append("user id;");
			serviceParameter.append(userId);
				break;
             
			// Same layout as the branch above: an int user ID, then the password string.
			case 103:
				setUserId(in.readInt());
		        setPassword(in.readString());
			serviceParameter.append("user id;");
			serviceParameter.append(userId);
				break;
			default:
				break;
			}
		}
		catch(IOException e)
		{
			cat.error("Error occured during reading Message via network", e);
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
			
			switch(type)
			{
			// Order must match read: user ID before password.
			case REPOSITORY_CHECK_USERPWD:
				out.writeInt(getUserId());
				out.writeString(getPassword());
				break;
			case 103:
				out.writeInt(getUserId());
				out.writeString(getPassword());
				break;
			default:
			  break;
			}
			out.flush();
		}
		catch(IOException e)
		{
			cat.error("Error occured in writing Message on network", e);
			throw e;
		}
	}
}
