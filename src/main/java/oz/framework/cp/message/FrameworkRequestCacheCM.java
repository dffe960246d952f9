/*
 * Defines the cache request's fields and wire format. write() sends the class name, the
 * environment, the type and then a payload chosen by the type, and read() takes everything after
 * the class name back in the same order. SET_CACHE_CONFIG carries a count followed by that many
 * key and value string pairs, and DELETE_CACHE_DATA carries one key string. Any other type, such
 * as GET_CACHE_CONFIG, carries nothing, so prop and cacheKey keep their earlier values. Both
 * methods log an I/O error and rethrow it unchanged.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestCacheCM extends OZCPRequestAbstract implements OZFrameworkConst {
    protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestCache");

    protected SortProperties prop;
    protected String cacheKey;
    public FrameworkRequestCacheCM() {
        // The name that write() sends first is that of the subclass holding fetchMessage().
        setClassName("oz.framework.cp.message.FrameworkRequestCache");
    }

    public SortProperties getProperty() {
        return prop;
    }

    public void setProperty(SortProperties prop) {
        this.prop = prop;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
    @Override
    public String getCacheKey() {
        return cacheKey;
    }

    @Override
    public void read(OZDataInputStream in) throws java.io.IOException {
        try {
            env.read(in);
            // The type is read before the switch, because it decides which payload follows.
            setType(in.readInt());
            int len = 0;
            int i = 0;
            switch (type) {
            case SET_CACHE_CONFIG:
                prop = new SortProperties();
                // The pair count is written by write() as prop.size(), and each pair is a key
                // string followed by its value string.
                len = in.readInt();
                for (i = 0; i < len; i++) {
                    prop.setProperty(in.readString(), in.readString());
                }

                serviceParameter.append("CacheConfigProperty;");
                serviceParameter.append("Properties::").append(len);

                break;

            case DELETE_CACHE_DATA:
                cacheKey = in.readString();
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
            // read() does not consume this string; it begins at the environment.
            out.writeString(getClassName());
            env.write(out);
            out.writeInt(getType());
            int i = 0;
            int len = 0;
            switch (type) {
            case SET_CACHE_CONFIG:
                out.writeInt(prop.size());
                Vector names = prop.propertyNames();
                String key = "";
                for (i = 0; i < names.size(); i++) {
                    key = (String)names.elementAt(i);
                    out.writeString(key);
                    out.writeString(prop.getProperty(key, ""));
                }
                break;

            case DELETE_CACHE_DATA:
                out.writeString(cacheKey);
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
