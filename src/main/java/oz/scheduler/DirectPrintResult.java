/*
 * Carries the outcome of a direct print task, serializing page count, copies, page range, printer
 * name and driver name right after the DirectTaskResult fields.
 */
package oz.scheduler;

import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;

/** 
 * Result of a direct print task.
 *
 */
public class DirectPrintResult extends DirectTaskResult
{
    
    public int pageCount = 0;
    public int pageCopy = 0;
    public String pageRange = "";
    public String printerName = "";
    public String printerDriverName = "";
    
    public DirectPrintResult() {
    }
    
    @Override
    public void read(OZDataInputStream in, int version) throws IOException {
        super.read(in, version);
        // Two ints then three strings, matching write exactly; the version argument is only passed
        // on to the base class, so this layout is the same for every version.
        this.pageCount = in.readInt();
        this.pageCopy = in.readInt();
        this.pageRange = in.readString();
        this.printerName = in.readString();
        this.printerDriverName = in.readString();
    }
    @Override
    public void write(OZDataOutputStream out, int version) throws IOException {
        super.write(out, version);
        out.writeInt(pageCount);
        out.writeInt(pageCopy);
        out.writeString(pageRange);
        out.writeString(printerName);
        out.writeString(printerDriverName);
    }
    
}
