/*
 * Keeps request counts in a three-slot array (slot 0 general, 1 form, 2 data module), a parallel
 * three-slot handler array, and cache and schedule hit tallies, all exposed through the Counters
 * getters. Monitor bumps the hits through the package-private record methods while holding its own
 * lock, and clones the set under that lock to build a snapshot.
 */
package oz.server.monitor;

import java.io.Serializable;

/**
    This object holds a bunch of fields. The set of fields is defined
    by the Counters interface.
*/
public class CounterSet implements Serializable, Cloneable, Counters
{
    CounterSet() { counts = new int[3]; handlerCounts = new int[3]; }

	private int[] counts;
	private int[] handlerCounts;
	private int cacheHits;
	private int scheduleHits;

	/**
	 * Not synchronized itself; callers must serialize access, as Monitor does with its lock.
	 */
	void recordCacheHit() { cacheHits += 1; }
	void recordScheduleHit() { scheduleHits += 1; }

    public int getHandlerTotal() { return handlerCounts[0] + handlerCounts[1] + handlerCounts[2]; }
    public int getFormCount() { return counts[1]; }
    public long getGeneralCount() { return counts[0]; }
    public int getDataModuleCount() { return counts[2]; }
    public int getCacheHits() { return cacheHits; }
    public int getScheduleHits() { return scheduleHits; }

    public Object clone()
    {
        try
        {
            CounterSet retval = (CounterSet)super.clone();
            // Copying both arrays gives the clone its own storage; super.clone alone would share
            // them, so later array changes would show up in an already taken snapshot.
            retval.counts = this.counts.clone();
            retval.handlerCounts = this.handlerCounts.clone();
            return retval;
        }
        catch( CloneNotSupportedException e)
        {
            throw  new RuntimeException("[OZ Internal Error] Can't clone counter. " + e.getMessage());
        }
    }
}
