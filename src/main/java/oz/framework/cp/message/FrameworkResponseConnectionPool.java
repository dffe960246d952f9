/*
 * Carries connection pool information for one of three request types. GET_POOL_INFO holds a single
 * ConnectionPoolInfo, GET_POOL_STATUS_LIST holds an array of ConnectionPoolStatus, and
 * GET_POOL_INFO_LIST holds an array of ConnectionPoolInfo. Each element serializes itself. The
 * arrays are sent as a count followed by that many elements, and read() allocates new objects for
 * each one. Other types carry only the environment and the type.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.ConnectionPoolStatus;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * This class contains the response entity for information about connection pool of
 * the server
 */
public class FrameworkResponseConnectionPool extends OZCPResponseAbstract
        implements OZFrameworkConst {
    protected final static OZLog cat= OZLogManager.getLogger(
            OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseConnectionPool");
    /**
     * Only one of these three fields is used at a time, chosen by type; write() dereferences just
     * the one its type needs, so the others may stay null.
     */
    protected ConnectionPoolInfo poolInfo;
    protected ConnectionPoolInfo[] poolInfoList;
    protected ConnectionPoolStatus[] statusList;
    protected int type;

    public FrameworkResponseConnectionPool() {
        setClassName("oz.framework.cp.message.FrameworkResponseConnectionPool");
    }

    public ConnectionPoolInfo getPoolInfo() {
        return poolInfo;
    }

    public void setPoolInfo(ConnectionPoolInfo info) {
        this.poolInfo= info;
    }

    public ConnectionPoolInfo[] getPoolInfoList() {
        return poolInfoList;
    }

    public void setPoolInfoList(ConnectionPoolInfo[] pInfo) {
        this.poolInfoList= pInfo;
    }

    public ConnectionPoolStatus[] getPoolStatusList() {
        return statusList;
    }

    public void setPoolStatusList(ConnectionPoolStatus[] s) {
        this.statusList= s;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type= type;
    }

    @Override
    public void read(OZDataInputStream in) throws IOException {
        try {
            env.read(in);
            setType(in.readInt());

            switch (type) {
                case GET_POOL_INFO:
                    poolInfo= new ConnectionPoolInfo();
                    poolInfo.read(in);
                break;
                case GET_POOL_STATUS_LIST:
                    // A negative count makes the array allocation throw
                    // NegativeArraySizeException, which is not an IOException and so skips the
                    // logging catch.
                    int s= in.readInt();
                    statusList= new ConnectionPoolStatus[s];

                    for (int i= 0; i < statusList.length; i++) {
                        // Each element is a fresh object filled from the stream in order, so its
                        // own read() must consume exactly what its write() produced.
                        statusList[i]= new ConnectionPoolStatus();
                        statusList[i].read(in);
                    }
                break;
                case GET_POOL_INFO_LIST:
                    int poolNum= in.readInt();
                    poolInfoList= new ConnectionPoolInfo[poolNum];

                    for (int i= 0; i < poolInfoList.length; i++) {
                        poolInfoList[i]= new ConnectionPoolInfo();
                        poolInfoList[i].read(in);
                    }
                break;
                default:
                break;
            }
        } catch (IOException e) {
            cat.error("Error occured during reading Message via network", e);
            throw e;
        }
    }

    @Override
    public void write(OZDataOutputStream out) throws IOException {
        try {
            out.writeString(getClassName());
            env.write(out);
            out.writeInt(getType());

            switch (type) {
                case GET_POOL_INFO:
                    poolInfo.write(out);
                break;
                case GET_POOL_STATUS_LIST:
                    // The length prefix is what the reading side uses to size its array, so it
                    // must equal the number of elements written after it.
                    out.writeInt(statusList.length);

                    for (int i= 0; i < statusList.length; i++) {
                        statusList[i].write(out);
                    }
                break;
                case GET_POOL_INFO_LIST:
                    out.writeInt(poolInfoList.length);

                    for (int i= 0; i < poolInfoList.length; i++) {
                        poolInfoList[i].write(out);
                    }
                break;
                default:
                break;
            }

            // Flushes once after the whole payload, so a partial message is not pushed out
            // mid-list.
            out.flush();
        } catch (IOException e) {
            cat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
