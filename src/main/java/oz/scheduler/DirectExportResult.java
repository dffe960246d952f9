/*
 * Carries the outcome of a direct export task, serializing the exported file list and page count
 * right after the DirectTaskResult fields.
 */
package oz.scheduler;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/**
 * Result of a direct export task.
 *
 */
public class DirectExportResult extends DirectTaskResult
{
    
    public String exportFileList = "";
    public int pageCount = 0;
    
    public DirectExportResult() {
    }
    
    @Override
    public void read(OZDataInputStream in, int version) throws IOException {
        super.read(in, version);
        
        // Read in the same order write emits them; the stream has no field tags, so any change
        // must be made to both.
        this.exportFileList = in.readString();
        this.pageCount = in.readInt();
    }
    @Override
    public void write(OZDataOutputStream out, int version) throws IOException {
        super.write(out, version);
        out.writeString(exportFileList);
        out.writeInt(pageCount);
    }
    
}
