/*
 * Carries the server's answer to a multi-login-user repository query over the wire. write emits
 * the class name, env block and operation type, and read decodes from env onward. Only
 * ACCESS_IS_LOGIN_ENABLED adds a body: a single boolean stored in loginable. Any other type
 * carries nothing past the type.
 */
package oz.framework.cp.message.repositoryex;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPResponseAbstract;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryMultiLoginUser;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZRepositoryResponseMultiLoginUser extends OZCPResponseAbstract
{
    /**
     * Logger
     */
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + OZRepositoryResponseMultiLoginUser.class.getSimpleName());
    
    /** Message type */
    private int type;
    
    /**
     * Filled from the wire only for ACCESS_IS_LOGIN_ENABLED; for other types it keeps its previous
     * value, which is false on a new instance.
     */
    private boolean loginable;
    
    public OZRepositoryResponseMultiLoginUser()
    {
        // Records the name that write puts ahead of env.
        setClassName(OZRepositoryResponseMultiLoginUser.class.getName());
    }
    
    public final int getType()
    {
        return this.type;
    }
    
    public final void setType(int type)
    {
        this.type = type;
    }
    
    public void setLoginable(boolean loginable)
    {
        this.loginable = loginable;
    }
    
    public boolean isLoginable()
    {
        return loginable;
    }
    
    @Override
    public void read(OZDataInputStream in) throws IOException
    {
        try
        {
            // Starts at env; the class-name string written first by write is not consumed here.
            env.read(in);
            this.setType(in.readInt());
            
            switch(this.type)
            {
                case IOZRepositoryMultiLoginUser.ACCESS_IS_LOGIN_ENABLED:
                    loginable = in.readBoolean();
                    break;
                // Other types read nothing further.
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
    
    /* (non-Javadoc)
     * @see oz.framework.cp.message.OZCPResponseAbstract#write(oz.framework.cp.io.OZDataOutputStream)
     */
    @Override
    public void write(OZDataOutputStream out) throws IOException
    {
        try
        {
            out.writeString(this.getClassName());
            this.env.write(out);
            
            out.writeInt(this.getType());
            
            switch(this.type)
            {
                case IOZRepositoryMultiLoginUser.ACCESS_IS_LOGIN_ENABLED:
                    out.writeBoolean(loginable);
                    break;
                default:
                    break;
            }
            // Flushed after the optional body so the whole response is pushed out.
            out.flush();
        }
        catch(IOException e)
        {
            log.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
