/*
 * Runs on its own thread and periodically writes one fixed-width line of server statistics, taken
 * from Monitor.getSnapShot, to a log file, or to standard output when the path is "system". run
 * wakes every 29 seconds, turns the clock into an hour count with currentPeriod, and logs once
 * that count has advanced by interval since the last logged tick. Each write opens the output in
 * append mode, writes, flushes and closes it again, so no file handle is held between entries.
 * stop, called by Monitor.shutdown on another thread, clears running and writes a last snapshot
 * and end marker itself.
 */
package oz.server.monitor;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import oz.framework.cp.client.PeriodCalculater;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
    This object runs in a dedicated thread. It periodically obtains information
    to log from the Monitor.

*/
public final class MonitorLogger implements Runnable
{
    //////////////////////////////////////////////////////
    // logger
    //////////////////////////////////////////////////////
    protected final static OZLog cat = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer() + ".server.Monitor-Logger" );

    /**
     * Set true when run() starts and false by stop(); volatile because stop() runs on the
     * caller's thread.
     */
    private volatile boolean running;
	private Monitor monitor;
	private String logPath;
	private int interval;
	private int tickCount;
	private long lastTick;

	// Instead of allocating objects used to obtain instantaneous
	//  throughput & average time on demand we allocate them at once
	//  and reuse them from then on.
	//
	private PeriodCalculater generalPeriod;
	private PeriodCalculater formPeriod;
	private PeriodCalculater dataPeriod;

	private SimpleDateFormat timeFormat;

    public void run()
    {
        logMessage( "***************** START ***********************" );
        running = true;
        
        while( true )
        {
            try
            {
                // A stop request is noticed only after the current sleep ends, so it can wait up
                // to 29 seconds here.
                while( running )
                {
                    // Wait one interval but sleep for 30 seconds max
                    //  so that a quick shutdown response can be achieved
                    //  even with a huge interval set.
                    //
                    Thread.sleep( 1000 * 29 );
                    long now = currentPeriod();
                    // interval is counted in the hours returned by currentPeriod; with interval 2
                    // and lastTick at day 10 hour 5, the first wake at hour 7 or later logs and
                    // moves lastTick to that hour.
                    if( now >= lastTick + interval )
                    {
                        logSnapshot();
                        lastTick = now;
                    }
                }

                // Sleep some more
                Thread.sleep( 1000 * 2 );
            }
            catch( InterruptedException ie)
            {
                // An interrupt only logs a warning; the outer while(true) then resumes and checks
                // running again.
                cat.warn("!! Interrpted. The logging job is will be stopped.");
            }
        }
    }

    /**
        Gracefull shutdown. New snapshot will be logged immediately.
    */
    void stop()
    {
        running = false;        
        cat.info("Received request for stop log");
        // This final snapshot is written on the calling thread, not on the logger thread.
        logSnapshot();
        logMessage( "***************** The end ***********************" );
        cat.info("Monitor Logger will be shut down");
        cat.info("End.");
    }

    String getLogPath() { return logPath;}

    //////////////////////////////////////////////////////
    private void logMessage( String message )
    {        
        PrintStream out = null;
        
        try
        {
            out = openOutput();
            writeTimestamp( out );
            out.println( message );
            out.flush();
        }
        catch( IOException ie )
        {
            cat.error( "Fail to log monitor information.", ie);
        }
        finally
        {
            // System.out is shared with the rest of the process, so only streams openOutput opened
            // on a file are closed.
            if( out != null && out != System.out )
            {
                 out.close();
            }
        }
    }

    private void writeTimestamp( PrintStream out )
    {
        Date now = new Date();
        out.print( "[" );
        out.print( timeFormat.format( now ) );
        out.print( "] " );
    }


    private void  logSnapshot()
    {
        PrintStream out = null;
        
        try
        {
            out = openOutput();
            cat.info("Logging");
            // The post-increment tests the old value, so the header goes before entries 0, 40, 80
            // and so on, repeating the column titles every 40 lines.
            if( tickCount++ % 40 == 0) writeHeader( out );
            writeTimestamp( out );
            writeSnapshot( out );
            out.flush();
        }
        catch( IOException ie )
        {
            cat.error( "Fail to log monitor information.", ie);
        }
        finally
        {
            if( out != null && out != System.out )
            {
                 out.close();
            }
        }
    }

    private void writeHeader( PrintStream out )
    {
        out.print(";---------------------------------------  " );
        out.print("----------------------  " );
        out.print("----------------------  " );
        out.println("----------------------  " );

        out.print(";                                GENERAL  " );
        out.print("                  FORM  " );
        out.print("           DATA MODULE  " );
        out.println("                CONTOL  " );

        out.print(";           period      memory  cch  sch " );
        out.print("  cnt  time pcnt  ptime " );
        out.print("  cnt  time pcnt  ptime " );
        out.println("  cnt  time pcnt  ptime " );
        
        out.print(";---------------------------------------  " );
        out.print("----------------------  " );
        out.print("----------------------  " );
        out.println("----------------------  " );
    }

    private void writeSnapshot( PrintStream out )
    {
        // Working from one cloned snapshot means the period calculators and the printed columns
        // all see the same counts and times even while the monitor keeps counting.
        MonitorSnapshot snapshot = monitor.getSnapShot();

        Counters counters = snapshot.getCounters();
        Timers timers = snapshot.getTimers();
        MemoryStatus memory = snapshot.getMemory();
        
        // Each PeriodCalculater is fed the current count and time before its average and
        // throughput are read below; the same three instances are reused for every entry.
        generalPeriod.calculate( counters.getGeneralCount(), timers.getGeneralTime() );
        formPeriod.calculate( counters.getFormCount(), timers.getFormTime() );
        dataPeriod.calculate( counters.getDataModuleCount(), timers.getDataModuleTime() );

        //////////////////////////////////////////////////
        // Fist columm
        //////////////////////////////////////////////////
        out.print( this.padLong( memory.getFreeMememoy() / 1024,   5 ) );
        // Heap is printed as free/total in kilobytes: 10485760 free bytes divided by 1024 gives
        // 10240, padded to five characters.
        out.print( "/" );
        out.print( this.padLong( memory.getTotalMemory() / 1024,   5 ) );
        out.print( " " );

        out.print( this.padInt( counters.getCacheHits(), 4 ) );
        out.print( " " );

        out.print( this.padInt( counters.getScheduleHits(), 4 ) );
        out.print( " " );

        //////////////////////////////////////////////////
        // CP part
        //////////////////////////////////////////////////
        out.print( " " );
        writeCounterColumns( counters.getGeneralCount(), timers.getGeneralTime(), generalPeriod.getAverageTime(),   generalPeriod.getThroughput(), out );

        out.print( " " );
        writeCounterColumns( counters.getFormCount(), timers.getFormTime(), formPeriod.getAverageTime(), formPeriod.getThroughput(), out );

        out.print( " " );
        writeCounterColumns( counters.getDataModuleCount(), timers.getDataModuleTime(), dataPeriod.getAverageTime(), dataPeriod.getThroughput(), out );

        out.println();
    }

    private void writeCounterColumns( long c, long t, double a, double tp, PrintStream out )
    {
        out.print( this.padLong( c,        4 ) );
        out.print( " " );
        // Average per item is total time divided by count, with 0 when the count is 0 to avoid
        // dividing by zero; t=100 and c=4 print 25.
        out.print( this.padLong( c == 0 ? 0 : t / c,        5 ) );
        out.print( " " );
        // The pcnt column receives the throughput and ptime the period average, both truncated to
        // whole numbers by the long cast.
        out.print( this.padLong( (long)tp, 4 ) );
        out.print( " " );
        out.print( this.padLong( (long)a,  6 ) );
        out.print( " " );
    }

    private String padInt( int value , int length)
    {
        return padString( value + "", length );
    }


    private String padLong( long value , int length)
    {
        return padString( value + "", length );
    }

    // Left-pads the value with spaces up to the given length.
    private String padString( String value, int length )
    {
        // Only gaps of 1 to 7 get padding, so padLong(42, 5) gives three spaces then 42; a value
        // as long as or longer than length comes back unchanged, never truncated, so
        // padLong(123456, 5) prints 123456 and widens its column.
        switch( length - value.length() )
        {
            case 1:     return " " + value;
            case 2:     return "  " + value;
            case 3:     return "   " + value;
            case 4:     return "    " + value;
            case 5:     return "     " + value;
            case 6:     return "      " + value;
            case 7:     return "       " + value;
            default:    return value;
        }
    }

	private PrintStream openOutput() throws IOException
	{
	    // The name "system" in any letter case routes output to standard output instead of a file.
	    if( logPath.equalsIgnoreCase("system") )
	    {
	        return System.out;
	    }

	    // Append mode adds to an existing log instead of truncating it; the PrintStream has
	    // autoflush off, so text reaches the file on the explicit flush or on close.
	    FileOutputStream fileOut = new FileOutputStream( logPath, true );
	    return new PrintStream( new BufferedOutputStream( fileOut ) , false );
	}

    // Number of hours counted from a fixed origin; used to compare against the interval.
    private long currentPeriod()
    {
        Calendar now = Calendar.getInstance();

        int hour = now.get( Calendar.HOUR_OF_DAY );
        int day = now.get( Calendar.DAY_OF_YEAR );
        int year = now.get( Calendar.YEAR );

        // Using 366 days per year keeps every hour of a later year above every hour of the
        // previous one; within a day, day 10 hour 5 gives 240 plus 5, and hour 7 of that day is
        // two more.
        return year * 366*24 + day * 24 +hour;
    }
}
