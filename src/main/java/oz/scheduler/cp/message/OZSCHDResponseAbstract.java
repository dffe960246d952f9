/*
 * Base class for scheduler response messages: it holds the header fields and two viewer load
 * figures. It also gives subclasses helpers that encode a SortProperties as a count followed by
 * key and value strings. Each subclass here calls read or write on this class first and then
 * handles its own payload, so these header fields come before every payload.
 */
package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.result.PeriodicCheckThread;
import oz.util.SortProperties;

public abstract class OZSCHDResponseAbstract {
    private String id = "";
    private String password = "";
    private String className = "";
    private int version = 0;
    
    public int viewer_cnt;
    /**
     * viewer_max starts at 50 and keeps that value until read or write replaces it.
     */
    public int viewer_max = 50;
    
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void read(OZDataInputStream in, int version) throws IOException {
        // read takes the first int as the version and then reads the class name.
        setVersion(in.readInt());
        setClassName(in.readString());
        // The version argument, not the value just read, decides whether the two viewer counts
        // follow, so callers must pass the version in use on this stream.
        if(version >= 6552){
        	viewer_cnt = in.readInt();
        	viewer_max = in.readInt();
        }
    }

    public void write(OZDataOutputStream out) throws IOException {
        // write sends a fixed leading int and the class name, and only then the stored version and
        // the class name again.
        out.writeInt(6552);
        out.writeString(getClassName()); 
        out.writeInt(getVersion());
        out.writeString(getClassName());
        if(getVersion() >= 6552){
	        // The counts are recomputed on every write from the shared waiter. For example, 3 in
	        // use and 2 queued send 5, with the waiter's limit sent as the maximum. The fields
	        // keep these values after the write.
	        viewer_cnt = PeriodicCheckThread.waiter.inUse() + PeriodicCheckThread.waiter.queueLength();
	        viewer_max = PeriodicCheckThread.waiter.getLimit();
        	out.writeInt(viewer_cnt);
        	out.writeInt(viewer_max);
        }
    }
    
    public void writeProperties(OZDataOutputStream out, SortProperties prop) throws IOException {
        Vector v = prop.propertyNames();
        Vector safeV = new Vector();

        // readProperties reads exactly this many pairs, so this count must equal the number of
        // names the loop below writes.
        out.writeInt(prop.size() );

        String key;
        String value;
        for (int i = 0; i < v.size(); i++) {
            key = (String) v.elementAt(i);
            // A key with no value is sent with an empty string.
            value = prop.getProperty(key, "");           
            out.writeString(key);
            out.writeString(value);
        }
    }

    public SortProperties readProperties(OZDataInputStream in) throws IOException {
        // A count of zero or less means the loop never runs, and an empty set is returned.
        int propCount = in.readInt();
        SortProperties prop = new SortProperties();
        String key = "";
        String value = "";
        for (int j = 0; j < propCount; j++) {
            key = in.readString();
            value = in.readString();
            prop.setProperty(key, value);
        }
        return prop;
    }

}
