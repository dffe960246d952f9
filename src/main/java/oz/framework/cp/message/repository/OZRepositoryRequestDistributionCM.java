package oz.framework.cp.message.repository;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPRequestAbstract;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Wire format of the distribution request: class name, environment, type int, and for type 407
 * the category to distribute (the distribution root).
 */
public class OZRepositoryRequestDistributionCM extends OZCPRequestAbstract implements OZRepositoryConst
{
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZRepositoryRequestDistribution");

    protected String distributionRoot;

    public OZRepositoryRequestDistributionCM()
    {
        // The receiver creates the class by this name, so it must match the server-side subclass.
        setClassName("oz.framework.cp.message.repository.OZRepositoryRequestDistribution");
    }

    public String getDistributionRoot()
    {
        return distributionRoot;
    }

    public void setDistributionRoot(String distributionRoot)
    {
        this.distributionRoot = distributionRoot;
    }

    public void read(OZDataInputStream is) throws IOException
    {
        try
        {
            // Reading starts at the environment, because the receiver has already consumed the
            // class name that write() puts first.
            env.read(is);
            setType(is.readInt());
            // setType() has just set type, so this switch sees the value that was read.
            switch (type)
            {
                case 407:
                    setDistributionRoot(is.readString());
                    // The root is recorded in serviceParameter as "distribution root;" followed by
                    // the root itself.
                    serviceParameter.append("distribution root;");
                    serviceParameter.append(distributionRoot);
                    break;
                // Other types carry nothing after the type int.
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            cat.error("Error occured during reading Message via network", e);
            // The error is logged here and still passed to the caller.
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
            switch (type)
            {
                case 407:
                    // A null root is sent as -1 and read back as null.
                    os.writeString(getDistributionRoot());
                    break;
                default:
                    break;
            }
            // Flushing pushes out whatever the stream layers below still hold, such as a pending
            // block of BlockOutputStream.
            os.flush();
        }
        catch (IOException e)
        {
            cat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
