/*
 * Handles connection-pool administration requests. fetchMessage() takes the type and the alias or
 * ConnectionPoolInfo stored by FrameworkRequestConnectionPoolCM.read() and calls the matching
 * PoolManager operation. It then writes a FrameworkResponseConnectionPool that holds the type and
 * translated environment, and for the three query types also the requested data. A ServerException
 * keeps its own error code, I/O errors become 10901000 and unknown types 10903000.
 */
package oz.framework.cp.message;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.db.PoolManager;
import oz.server.ResourceManager;
import oz.server.ServerException;

public class FrameworkRequestConnectionPool extends FrameworkRequestConnectionPoolCM {

    public FrameworkRequestConnectionPool() {
    }

    @Override
    public void fetchMessage(OZDataOutputStream os, HttpServlet servlet, HttpServletRequest request) throws OZCPException {
        try {
            cat.debug("Reading Message is successfully completed");

            PoolManager poolMgr = ResourceManager.getInstance().getPoolManager();
            FrameworkResponseConnectionPool res = new FrameworkResponseConnectionPool();

            cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
            res.setType(getType());
            translateEnv(res.getEnvironment());

            switch (getType()) {
            case GET_POOL_INFO:
                // Uses the alias read from the request; ADD_POOL and REMOVE_POOL below likewise
                // rely on the field read for their type.
                res.setPoolInfo(poolMgr.getPoolInfo(getAlias()));
                break;
            case GET_POOL_STATUS_LIST:
                res.setPoolStatusList(poolMgr.getPoolStatusList());
                break;
            case GET_POOL_INFO_LIST:
                res.setPoolInfoList(poolMgr.getPoolInfoList());
                break;
            case ADD_POOL:
                poolMgr.addPool(getPoolInfo());
                break;
            case REMOVE_POOL:
                poolMgr.removePool(getAlias());
                break;
            case SAVE:
                poolMgr.save();
                break;

            default:
                throw new OZCPException(10903000, "Requested service is not supported in this version");
            }
            res.write(os);
        }
        catch (IOException e) {
            // Nothing has been written when dispatch fails, but an I/O error may come from
            // res.write part way through.
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(10901000, e.getMessage());
        }
        catch (ServerException e) {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(e.getErrorCode(), e.getMessage());
        }
    }

}
