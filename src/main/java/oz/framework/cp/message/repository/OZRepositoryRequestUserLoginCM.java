/*
 * Carries a user-login request: an environment, a message type and one type-dependent field, read
 * and written in the same order. Types 104 and 105 carry a user name, 106, 188, 189 and 190 a user
 * ID, and 156 a login value. Other types carry nothing beyond the type.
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
 * Repository Request Login -- User ID, User name
 * OZRepositoryRequestUser와 같은 Type을 가진다.
 */
public class OZRepositoryRequestUserLoginCM extends OZCPRequestAbstract implements OZRepositoryConst
{
	/**
	 * Protected, so the handling subclass logs under this same name.
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestUserLogin");
	
	/**
	 * Stays -1 when the message type carries no user ID.
	 */
	protected int userId = -1;
	protected String userName;
	protected int loginDVal;

	public OZRepositoryRequestUserLoginCM()
	{
		// The class name written at the head of each message is the handling subclass, not this
		// class.
		setClassName("oz.framework.cp.message.repository.OZRepositoryRequestUserLogin");
	}

	public int getUserId()
	{
		return userId;
	}
	
	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public String getUserName()
	{
		return userName;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public int getLoginDVal()
	{
		return loginDVal;
	}
	
	public void setLoginDVal(int loginDVal)
	{
		this.loginDVal = loginDVal;
	}
	
	public void read(OZDataInputStream in) throws IOException
	{
		try
		{
			// Starts at the environment, not at the class name that write emits first, so the
			// stream must already be past that name.
			env.read(in);
			setType(in.readInt());
			
			switch(type)
			{
				case 104:
				case 105:
				setUserName(in.readString());
				// Each branch records a label and the value just read in serviceParameter.
				serviceParameter.append("user name;");
				serviceParameter.append(userName);
				break;
				
				case 106:
				case 188:
				case 189:
				case 190:
				setUserId(in.readInt());
				serviceParameter.append("user id;");
				serviceParameter.append(userId);
				break;
	
				case 156:
				setLoginDVal(in.readInt());
				serviceParameter.append("user login value;");
				serviceParameter.append(loginDVal);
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
			
			// Must list the same types as read; a type added to one switch but not the other
			// shifts every later field for the receiver.
			switch(type)
			{
				case 104:
				case 105:
				out.writeString(getUserName());
				break;

				case 106:
				case 188:
				case 189:
				case 190:
				out.writeInt(getUserId());
				break;
	
				case 156:
				out.writeInt(getLoginDVal());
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
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		// Keeps only the text after the last dot, giving "[OZRepositoryRequestUserLogin] [User
		// ID=-1,Login Defalut value=0]" for a fresh object; userName is not included.
		buf.append(getClassName().substring(getClassName().lastIndexOf(".") + 1));
		buf.append("] ");
		
		buf.append("[User ID=");
		buf.append(userId);
		buf.append(",Login Defalut value=");
		buf.append(loginDVal);
		buf.append("]");
		return buf.toString();
	}
}
