/*
 * Carries an array of FileInfo records after the base header, sent as a count followed by each
 * record in its own encoding.
 */
package oz.scheduler.cp.message;

import java.io.IOException;
import java.util.ArrayList;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.FileInfo;

public class OZSCHDResponseFileInfo extends OZSCHDResponseAbstract {
    private FileInfo[] fileInfo;

    public OZSCHDResponseFileInfo() {
        setClassName("oz.scheduler.cp.message.OZSCHDResponseFileInfo");
    }

    public void setFileInfo(FileInfo[] fi) {
        fileInfo = fi;
    }

    public FileInfo[] getFileInfo() {
        return fileInfo;
    }

    public void read(OZDataInputStream in, int version) throws IOException {
        super.read(in, version);
        int count = in.readInt();
        // A negative count is rejected before any record is read. A count of zero gives an empty
        // array rather than null.
        if (count < 0) {
            throw new IOException("Invalid count: " + count);
        }
        ArrayList list = new ArrayList();
        for (int i = 0; i < count; i++) {
            FileInfo fi = new FileInfo();
            fi.read(in);
            list.add(fi);
        }
        fileInfo = (FileInfo[]) list.toArray(new FileInfo[list.size()]);
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        // fileInfo must be set before write is called. An empty array sends a count of zero.
        out.writeInt(fileInfo.length);
        for (int i = 0; i < fileInfo.length; i++) {
            fileInfo[i].write(out);
        }
    }
}
