/*
 * Ordered list of GroupInfo entries, serialized as an int count followed by each entry in order.
 */
package oz.scheduler.group;

import java.io.IOException;
import java.util.Vector;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

public class GroupInfoList {
    private Vector entries = new Vector();

    public void add(GroupInfo info) {
        entries.add(info);
    }

    public GroupInfo get(int i){return (GroupInfo)entries.elementAt(i);}
    
    public int size() {
        return entries.size();
    }

    /**
     * Discards the current entries first, so a read replaces rather than appends; a count of 0
     * leaves the list empty.
     */
    public void read(OZDataInputStream in) throws IOException{
        entries = new Vector();
        int count = in.readInt();
        GroupInfo info = null;
        for (int i = 0; i < count; i++) {
            info = new GroupInfo();
            info.read(in);
            add(info);
        }
    }

    public void write(OZDataOutputStream out) throws IOException {
        out.writeInt(size());
        GroupInfo info = null;
        GroupInfo newInfo = null;
        for (int i = 0; i < size(); i++) {
            newInfo = get(i);
            // Each entry is written through a fresh copy, which produces the same bytes as writing
            // the entry directly.
            info = new GroupInfo(newInfo);
            info.write(out);
        }
    }
}
