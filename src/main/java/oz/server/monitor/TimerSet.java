/*
 * Holds three time totals in one array, indexed 0 general, 1 form, 2 data module, and exposes them
 * through Timers.
 */
package oz.server.monitor;

import java.io.Serializable;

public class TimerSet implements Serializable, Cloneable, Timers
{
    private long[] times;
    
    TimerSet() { times = new long[3]; }
    
	public long getFormTime() { return times[1]; }
    public long getGeneralTime() { return times[0]; }
    public long getDataModuleTime() { return times[2]; }
    
    public Object clone()
    {
        try
        {
            TimerSet retval = (TimerSet)super.clone();
            // Copying the array lets a snapshot's clone stay fixed while the original changes.
            retval.times = this.times.clone();
            return retval;
        }
        catch( CloneNotSupportedException e)
        {
            throw  new RuntimeException("[OZ Internal Error] Can't clone timer. " + e.getMessage());
        }
    }
}
