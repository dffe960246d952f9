/*
 * Handles a cache administration request using the type and fields that
 * FrameworkRequestCacheCM.read() fills. fetchMessage() builds a FrameworkResponseCache with the
 * request's type and translated environment. It then performs the CacheManager action chosen by
 * that type and writes the response to the output stream.
 */
package oz.framework.cp.message;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cache.CacheException;
import oz.framework.cache.CacheManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.ResourceManager;

public class FrameworkRequestCache extends FrameworkRequestCacheCM {

    public FrameworkRequestCache() {

    }
    @Override
    public void fetchMessage(OZDataOutputStream os, HttpServlet servlet, HttpServletRequest request) throws OZCPException {
        try {
            cat.debug("Reading Message is successfully completed");

            CacheManager cacheFramworkManager = ResourceManager.getInstance().getCacheFramworkManager();
            FrameworkResponseCache res = new FrameworkResponseCache();

            cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
            res.setType(getType());
            translateEnv(res.getEnvironment());

            switch (getType()) {
            case GET_CACHE_CONFIG:
                res.setProperty(cacheFramworkManager.getFilteredProperties());
                break;

            // The received properties are applied before saving, so the saved settings include
            // them; this case and DELETE_CACHE_DATA return only the type and environment.
            case SET_CACHE_CONFIG:
                cacheFramworkManager.updateProperties(getProperty());
                cacheFramworkManager.saveProperties();
                break;                

            case DELETE_CACHE_DATA:
                cacheFramworkManager.removeEntriesWithPrefix(getCacheKey());
                break;                

            default:
                // An unknown type throws before any response is written.
                throw new OZCPException(10903000, "Requested service is not supported in this version");
            }
            res.write(os);
        }
        catch (CacheException cm) {
            // The cache error keeps its own code, while I/O failures below get the fixed code
            // 10901000.
            cat.error("Exception occured during fetching", cm);
            throw new OZCPException(cm.getCode(), cm.getMessage());
        }
        catch (IOException e) {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(10901000, e.getMessage());
        }
    }


}
