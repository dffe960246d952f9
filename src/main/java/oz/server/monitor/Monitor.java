/*
 * Central point for server statistics: owns one CounterSet and one TimerSet, guards them with a
 * private lock, and hands out point-in-time MonitorSnapshot copies. Hit methods update counters
 * under the lock, and getSnapShot clones both sets under the same lock together with a fresh
 * MemoryStatus, so a snapshot cannot interleave with a hit update. Log download and shutdown go
 * through the optional MonitorLogger, while memory, version and garbage collection calls delegate
 * to MemoryStatus and Versions.
 */
package oz.server.monitor;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import oz.framework.cp.SocketUtil;
import oz.framework.log.OZLogManager;
import oz.server.ServerException;
import oz.version.OZSERVERFRAMEWORKVER;

public final class Monitor
{
    //////////////////////////////////////////////////////////
	protected final static OZLog cat = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer() + ".server.Monitor" );
    //////////////////////////////////////////////////////////
    private final Object lock = new Object();

    private final CounterSet counters = new CounterSet();
    private final TimerSet timers = new TimerSet();
    private final ObjectTable table = new ObjectTable();
    /**
     * Never assigned in this class, so it stays null unless set elsewhere; getMonitorLog
     * and shutdown both check for null.
     */
    private MonitorLogger logger;

    //////////////////////////////////////////////////////////
    public  Monitor( ThreadGroup parent) throws ServerException 
    {
        super();
    }

    //////////////////////////////////////////////////////////
    public void hitCache() { synchronized(lock) { this.counters.recordCacheHit(); } }
    public void hitSchedule() { synchronized(lock) { this.counters.recordScheduleHit(); } }
    public byte[] getMonitorLog() throws FileNotFoundException, IOException
    {
        cat.info( "Receive request to download monitor log");
        // With no logger or no path the caller gets a text message as bytes instead of file
        // content; otherwise the whole file is read into memory, its length cast to int to size
        // the buffer, and readFully is asked for exactly that many bytes.
        String logFilePath = logger == null ? null : logger.getLogPath();
        if( logFilePath == null )
        {
            return "There isn't log file".getBytes();
        }
        
        File logFile = new File( logFilePath );
        int len = (int)logFile.length();
        byte[] archive = new byte[ len ];
        
        InputStream in = null;
        try
        {
            in = new BufferedInputStream( new FileInputStream( logFile ) );
            SocketUtil.readFully( in, archive, 0, len );
            return archive;
        }
        finally
        {
            // Close failures are swallowed so they cannot replace the returned bytes or an
            // exception thrown by the read.
            if( in != null )
            {
                try
                {
                    in.close();
                }
                catch( IOException ie )
                {
                }
            }
        }
    }

    //////////////////////////////////////////////////////////
    public int getActiveHandlerCount() { synchronized(lock) { return counters.getHandlerTotal(); } }

    //////////////////////////////////////////////////////////
    public void garbageCollect() { MemoryStatus.garbageCollect(); }


    /**
     * Each call reads the runtime anew, unlike the reading stored inside a snapshot.
     */
    public MemoryStatus getMemoryInfo() { return  new MemoryStatus(); }
    public Versions getVersions() { return new Versions(); }

    /**
        Get all interesting statistics data for this server.
    */
    public MonitorSnapshot getDynamicInformations( ) { return getSnapShot(); }

    public MonitorSnapshot getSnapShot()
    {
        synchronized( lock)
        {
            // Both clones are taken inside the lock so counters and timers come from the same
            // moment; the casts hold because each set implements its interface.
            return  new MonitorSnapshot( (Timers)timers.clone(), (Counters)counters.clone(),  new MemoryStatus() );
        }
    }
    
    //////////////////////////////////////////////////////////
    public void shutdown()
    {
        // stop writes a final snapshot and an end line to the log on this thread before returning.
        if( logger != null )
        {
            logger.stop();
        }
    }
}
