/*
 * A control response whose payload after the base header is chosen by an int type. Depending on
 * the type, it carries a boolean result for the PDF, export and print requests, a set of scheduler
 * versions, a nested direct export or direct print result, a thread dump string, a map of UDE
 * names, or a table of file paths to raw bytes. read and write handle each type with the same
 * field order so the peer can decode it, and a type with no case carries no payload. Sending the
 * byte table empties it and drops it afterwards.
 */
package oz.scheduler.cp.message;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.cp.IMessageConst;
import oz.util.SortProperties;

public class OZSCHDResponseControl
    extends OZSCHDResponseAbstract
    implements IMessageConst {
    /**
     * Written right after the header; it selects which of the fields below make up the payload.
     */
    private int type;
    private boolean result;
    private SortProperties schedulerVersions;
    private String threadDump;
    private DirectPrintResult directPrintResult;
    private DirectExportResult directExportResult;
    /**
     * Filled by read or setUDEClass. write casts both keys and values to String, so the map must
     * hold only Strings.
     */
    private HashMap udeClass;
    /**
     * Keys are file paths (String) and values are byte arrays; write casts both, so any other type
     * fails when sent.
     */
    private Hashtable directExportByteArray;

    public OZSCHDResponseControl() {
        setClassName("oz.scheduler.cp.message.OZSCHDResponseControl");
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean bool) {
        result = bool;
    }

    public SortProperties getSchedulerVersions() {
        return schedulerVersions;
    }

    public void setSchedulerVersions(SortProperties schedulerVersions) {
        this.schedulerVersions = schedulerVersions;
    }

    public String getThreadDump() {
        return threadDump;
    }

    public void setThrreadDumpLog(String s) {
        threadDump = s;
    }

    public DirectPrintResult getDirectPrintResult() {
        return directPrintResult;
    }

    public DirectExportResult getDirectExportResult() {
        return directExportResult;
    }

    public void setDirectPrintResult(DirectPrintResult res) {
        directPrintResult = res;
    }

    public void setDirectExportResult(DirectExportResult res) {
        directExportResult = res;
    }

    //UDE
    public void setUDEClass(HashMap hs) {
        udeClass = hs;
    }

    public Hashtable getDirectExportByteArray()
    {
    	return directExportByteArray;
    }
    
    public void setDirectExportByteArray(Hashtable byteArray)
    {
    	this.directExportByteArray = byteArray;
    }
    
    public void read(OZDataInputStream in, int version) throws IOException {
        // The base header must be consumed before the type, matching the order in which write
        // sends them.
        super.read(in, version);
        type = in.readInt();
        switch (type) {
            case MAKE_PDF:
            case MAKE_PDF_POOLING:
            case MAKE_EXPORT:
            case GET_DIRECT_PRINT:
                // These four types share a single boolean payload, and write groups the same four.
                result = in.readBoolean();
                break;
            case GET_VERSIONS:
            	schedulerVersions = readProperties(in);
                break;
           
            case DIRECT_EXPORT_TASKRESULT:
            case DIRECT_EXPORT_TASKRESULT_FAIL:
                directExportResult = new DirectExportResult();
                // The nested result is decoded with the caller's stream version, while write
                // encodes it with this response's stored version, so the two must match.
                directExportResult.read(in , version);
                break;
                
            case DIRECT_PRINT_TASKRESULT:
                directPrintResult = new DirectPrintResult();
                directPrintResult.read(in, version);
                break;

            case GET_THREAD_DUMP:
                threadDump = in.readString();
                break;

            //UDE
            case OZUDE_CLASSNAME_LIST:
                udeClass = new HashMap();
                // Pairs are sent as a count followed by strings. A count of zero gives an empty
                // map, and a repeated key keeps its last value.
                int udeCount = in.readInt();
                for (int j = 0; j < udeCount; j++) {
                    String k = in.readString();
                    String v = in.readString();
                    udeClass.put(k, v);
                }
                break;
                
            case DIRECT_EXPORT_BYTE_ARRAY:	
            	
            	this.directExportByteArray = new Hashtable();
            	int nCount = in.readInt();
            	
            	for(int i =0; i < nCount; i++) {
            		String filePath = in.readString();
            		// Each entry is a path string, an int length, and that many bytes; readBytes
            		// rejects a negative length.
            		int byteSize = in.readInt();
            		
            		byte[] bFile = readBytes(in, byteSize);
            		// Hashtable put replaces the entry for a repeated path, so only the last bytes
            		// sent for that path remain.
            		directExportByteArray.put(filePath, bFile);
            	}         	
            	
            	break;

            default:
                break;
        }
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(type);
        switch (type) {
        	case MAKE_PDF_POOLING:
            case MAKE_EXPORT:
            case GET_DIRECT_PRINT:
            case MAKE_PDF:
               out.writeBoolean(result);
            	break;
            case GET_VERSIONS:
                writeProperties(out, schedulerVersions);
                break;

            case DIRECT_EXPORT_TASKRESULT:
            case DIRECT_EXPORT_TASKRESULT_FAIL:
            	// The nested results must already be set for these types, because they are written
            	// with no null check.
            	directExportResult.write(out, this.getVersion() );
                break;
                
            case DIRECT_PRINT_TASKRESULT:
            	directPrintResult.write(out, this.getVersion());
                break;

            case GET_THREAD_DUMP:
                out.writeString(threadDump);
                break;

            //UDE
            case OZUDE_CLASSNAME_LIST:                
                // The map must be set for this type. Its entries are sent in HashMap iteration
                // order, which the reader does not depend on because it rebuilds a map.
                out.writeInt(udeClass.size());
                Iterator i = udeClass.keySet().iterator();
                while (i.hasNext()) {
                    String k = (String)i.next();
                    String v = (String)udeClass.get(k);

                    out.writeString(k);
                    out.writeString(v);
                }
                break;
            case DIRECT_EXPORT_BYTE_ARRAY:
            	out.writeInt(directExportByteArray.size());
            	
            	Enumeration keys = directExportByteArray.keys();
            	while (keys.hasMoreElements()) {
            		String filePath = (String) keys.nextElement();
            		
                    out.writeString(filePath);
                    
            		byte[] bt = (byte[]) directExportByteArray.get(filePath);
                    // The length goes before the content so that read knows how many bytes to take
                    // for this path.
                    out.writeInt(bt.length);
                    out.write(bt, 0, bt.length);
                    bt = null;
                    filePath = null;
            	}
            	
            	// The table is emptied and dropped once sent, so it must be set again before this
            	// type can be written a second time.
            	directExportByteArray.clear();
            	directExportByteArray=null;
            	break;

            default:
                break;
        }
    }

    /**
     * Reads exactly length bytes in chunks of up to 8192, because a single read may return fewer
     * bytes than asked. The initial buffer is capped at 8192, so a large announced length does not
     * allocate its full size up front. For example, 20000 bytes arrive as 8192, 8192 and 3616 when
     * each read is full. A negative length raises IOException, and an end of stream before all
     * bytes arrive raises EOFException.
     */
    private static byte[] readBytes(OZDataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
}
