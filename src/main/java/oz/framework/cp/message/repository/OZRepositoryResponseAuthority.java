/*
 * Response carrying one permission byte for types 135, 136, 150 and 151, after the class name,
 * environment and type. Other types carry no byte. read mirrors write but starts at the
 * environment.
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
 * Repository Response Authority
 * 결과를 byte형으로 가지는 메시지
 */
public class OZRepositoryResponseAuthority extends OZCPResponseAbstract implements OZRepositoryConst
{
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryResponseAuthority");

	/**
	 * getType and setType in this class read and write this field.
	 */
	private int messageType;
	/**
	 * Stays 0 for types that carry no permission.
	 */
	private byte permission;
	
	public OZRepositoryResponseAuthority()
	{
		setClassName("oz.framework.cp.message.repository.OZRepositoryResponseAuthority");
	}

	public int getType()
	{
		return messageType;
	}
	
	public void setType(int type)
	{
		this.messageType = type;
	}

	public byte getPermission()
	{
		return permission;
	}

	public void setPermission(byte permission)
	{
		this.permission = permission;
	}
	
	public void read(OZDataInputStream in) throws IOException
	{
		try
		{
			env.read(in);
			setType(in.readInt());

			switch(messageType)
			{
			case 135:
			case 136:
			case 150:
			case 151:
				// Exactly one byte is read, so the permission lies in -128 to 127.
				setPermission(in.readByte());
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

			// Must list the same types as read, or the receiver misreads the stream.
			switch(messageType)
			{
			case 135:
			case 136:
			case 150:
			case 151:
				out.writeByte(getPermission());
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
