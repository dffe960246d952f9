/*
 * Defines the connection-pool request's fields and wire format. write() sends the class name, the
 * environment and the type, then ConnectionPoolInfo's own encoding for ADD_POOL or one alias
 * string for GET_POOL_INFO and REMOVE_POOL. read() reads the same items back after the class name.
 * The other types carry no payload, so alias and poolInfo keep their earlier values.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestConnectionPoolCM extends OZCPRequestAbstract implements OZFrameworkConst {
    protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".FrameworkRequestConnectionPoolCM");

    protected String alias;
    protected ConnectionPoolInfo poolInfo;
    public FrameworkRequestConnectionPoolCM() {
        // write() sends this subclass name first, and read() starts after it, at the environment.
        setClassName("oz.framework.cp.message.FrameworkRequestConnectionPool");
    }
    
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }


    public ConnectionPoolInfo getPoolInfo() {
        return poolInfo;
    }

    public void setPoolInfo(ConnectionPoolInfo poolInfo) {
        this.poolInfo = poolInfo;
    }

    @Override
    public void read(OZDataInputStream in) throws java.io.IOException {
        try {
            env.read(in);
            setType(in.readInt());
            switch (type) {
            case ADD_POOL:
                poolInfo = new ConnectionPoolInfo();
                // ConnectionPoolInfo reads its own fields, and the alias recorded below comes from
                // that data.
                poolInfo.read(in);
                serviceParameter.append("PoolInfo;");
                serviceParameter.append(poolInfo.getAlias());
                break;
            // Both types share one alias string through the fall-through, which matches write().
            case GET_POOL_INFO:
            case REMOVE_POOL:
                setAlias(in.readString());
                serviceParameter.append("PoolAlias;");
                serviceParameter.append(alias);
                break;    
            }
        }
        catch (IOException ex) {
            cat.error("Error occured during reading Message via network", ex);
            throw ex;
        }
    }

    @Override
    public void write(OZDataOutputStream out) throws java.io.IOException {
        try {
            out.writeString(getClassName());
            env.write(out);
            out.writeInt(getType());

            switch (type) {
            case ADD_POOL:
                poolInfo.write(out);
                break;
            case GET_POOL_INFO:
            case REMOVE_POOL:
                out.writeString(getAlias());
                break;    
            }
            out.flush();
        }
        catch (IOException ex) {
            cat.error("Error occured in writing Message on network", ex);
            throw ex;
        }
    }


}
