/*
 * Carries property sets selected by an int type after the base header. The task info type sends
 * two sets in a fixed order, and the scheduler config type sends one. Other types carry only the
 * type, and read and write keep the same order for each case.
 */
package oz.scheduler.cp.message;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;

public class OZSCHDResponseProperty extends OZSCHDResponseAbstract implements IMessageConst {
    private int type;
    private SortProperties property;

    public OZSCHDResponseProperty() {
        setClassName("oz.scheduler.cp.message.OZSCHDResponseProperty");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public SortProperties getProperty() {
        return property;
    }

    public void setProperty(SortProperties prop) {
        property = prop;
    }

    /**
     * Used only for GET_TASKINFO. write indexes entries 0 and 1 directly, so the array needs at
     * least two entries, both set.
     */
    private SortProperties[] properties = null;

    public SortProperties[] getProperties() {
        return properties;
    }

    public void setProperties(SortProperties[] props) {
        properties = props;
    }

    public void read(OZDataInputStream in, int version) throws IOException {
        super.read(in, version);
        type = in.readInt();
 
        switch (type) {
            case GET_TASKINFO:
                properties = new SortProperties[2];
                // Stream order fixes the indexes: the first set sent lands at 0 and the second at
                // 1.
                properties[0] = readProperties(in);
                properties[1] = readProperties(in);
                break;
            case GET_SCHEDULER_CONFIG:
                property = readProperties(in);
                break;
        }
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        
        out.writeInt(type);
        
        switch (type) {
            case GET_TASKINFO:
                writeProperties(out, properties[0]);
                writeProperties(out, properties[1]);
                break;
            case GET_SCHEDULER_CONFIG:
                writeProperties(out, property);
                break;
        }
    }


}
