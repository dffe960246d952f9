/*
 * Carries the server's cache configuration as name/value properties. write() sends the class name,
 * environment and type, and for GET_CACHE_CONFIG it adds a count followed by each name and value.
 * read() expects the same layout without the leading class name and builds a new SortProperties
 * from it. Other types carry only the environment and the type.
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

/**
 * This class contains the response entity for the cache configuration of
 * the server
 */
public class FrameworkResponseCache extends OZCPResponseAbstract implements
        OZFrameworkConst {
    protected final static OZLog cat = OZLogManager.getLogger(
            OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkResponseCache");

	protected int type;
    protected SortProperties prop;

    public FrameworkResponseCache() {
        setClassName("oz.framework.cp.message.FrameworkResponseCache");
    }

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type= type;
	}
	public SortProperties getProperty() {
		return prop;
	}
	public void setProperty(SortProperties p) {
		prop= p;
	}

	@Override
	public void read(OZDataInputStream in) throws IOException {
        try {
        	env.read(in);
        	setType(in.readInt());
			int prop_size= 0;

			switch(type) {
                case GET_CACHE_CONFIG:
                    // With a count of zero or less the loop does not run, and prop becomes an
                    // empty set.
                    prop_size= in.readInt();
					prop= new SortProperties();
					String pname, value;
					for(int j= 0; j < prop_size; j++) {
                        pname= in.readString();
                        value= in.readString();
                        prop.setProperty(pname, value);
                    }
                break;
                default:
                break;
            }
        } catch(IOException e) {
            cat.error("Error occured during reading Message via network", e);
            throw e;
        }
    }

    @Override
    public void write(OZDataOutputStream out) throws IOException {
        try {
            out.writeString( getClassName() );
            env.write(out);
			out.writeInt(getType());
            int prop_len;
			String propName;

			switch(type) {
                case GET_CACHE_CONFIG:
                    // The count comes from size() while the loop walks propertyNames(); the reader
                    // trusts the count, so the two must agree.
                    prop_len= prop.size();
					out.writeInt(prop_len);

					Vector pps= prop.propertyNames();

					for(int j=0; j<pps.size(); j++) {
						propName= (String)pps.elementAt(j);
						out.writeString(propName);
						// A name with no value is sent as "".
						out.writeString(prop.getProperty(propName, ""));
					}
					break;
                default:
                    break;
			}
            out.flush();
        } catch(IOException e) {
            cat.error("Error occured in writing Message on network", e);
            throw e;
        }
    }
}
