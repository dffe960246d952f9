/*
 * Carries the user id and description of a description request and serializes them. write sends
 * the class name, environment and type, then the user id and, for 107 only, the description. read
 * takes the same sequence after the class name and notes the values in serviceParameter for
 * logging. Types other than 107 and 108 carry nothing after the type code.
 */
package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryRequestUserDescCM extends OZCPRequestAbstract implements OZRepositoryConst
{
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestUserDesc");
    protected String description;
    /**
     * -1 means no user id was read; both 107 and 108 read and write it to locate the user.
     */
    protected int userId = -1;

    public OZRepositoryRequestUserDescCM()
    {
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestUserDesc");
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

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
            env.read(is);
            setType(is.readInt());
            switch (type)
            {
                // Example: type 107 for user 5 with text abc leaves serviceParameter as "user
                // id;5,user description;abc".
                case 107:
                    setUserId(is.readInt());
                    setDescription(is.readString());
                    serviceParameter.append("user id;");
                    serviceParameter.append(userId);
                    serviceParameter.append(",user description;");
                    serviceParameter.append(description);
                    break;
                case 108:
                    setUserId(is.readInt());
                    serviceParameter.append("user id;");
                    serviceParameter.append(userId);
                    break;
            }
        }
        catch (IOException e)
        {
            cat.error("Error occured during reading Message via network", e);
            // Log, then rethrow the same exception; fields read before the failure stay in place.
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
            // This switch has no default, so any other type writes only the header; keep its cases
            // aligned with read.
            switch (type)
            {
                case 107:
                    os.writeInt(getUserId());
                    os.writeString(getDescription());
                    break;
                case 108:
                    os.writeInt(getUserId());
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
