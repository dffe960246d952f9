/*
 * Captures the JVM's total and free heap in bytes from Runtime at construction, so each instance
 * is a fixed reading; Monitor creates one per snapshot and per memory query. read and write move
 * the two values as longs, total first and free second, so both sides must keep that order. The
 * static garbageCollect asks the runtime to collect and logs that it did.
 */
package oz.server.monitor;

import com.ralreto.log4oz.OZLog;

import java.io.Serializable;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class MemoryStatus implements Serializable
{
    //////////////////////////////////////////////////////
    // logger
    //////////////////////////////////////////////////////
    protected final static OZLog cat = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer() + ".server.monitor" );


    private long totalMemory;
    private long freeMemory;

    public MemoryStatus()
    {
        Runtime currentProcess = Runtime.getRuntime();
        this.totalMemory = currentProcess.totalMemory();
        this.freeMemory = currentProcess.freeMemory();
    }

    public static void garbageCollect()
    {
        Runtime currentProcess = Runtime.getRuntime();
        // Runtime.gc is only a request; the JVM decides whether and how much to collect, and the
        // log line is written either way.
        currentProcess.gc();
        
        cat.info("Did garbage collection!!");
    }

    //--------------------------------------------------------------------------------------------------------
    // UNITS SHOULD BE BYTES NOT KILOBYTES
    //--------------------------------------------------------------------------------------------------------
    public long getTotalMemory() { return totalMemory; }
    public long getFreeMememoy() { return freeMemory; }

    // [Custom Serielization]
    public void read(OZDataInputStream in) throws java.io.IOException
    {
        totalMemory = in.readLong();
        freeMemory = in.readLong();
    }

    public void write(OZDataOutputStream out) throws java.io.IOException
    {
        out.writeLong(totalMemory);
        out.writeLong(freeMemory);
    }
}
