package oz.server.monitor;

import java.io.Serializable;

/**
    Container for the information that Monitor provides: timers, counters
    and memory status taken at one moment.
*/
public class MonitorSnapshot implements Serializable
{
    /**
     * Holds cloned copies, so later updates to the live counters do not show here.
     */
    private Timers timers;
    private Counters counters;
    private MemoryStatus memory;


    /**
     * Package-private; snapshots are built only by Monitor.
     */
    MonitorSnapshot( Timers timers, Counters counters, MemoryStatus memory) { this.timers = timers; this.counters = counters; this.memory = memory; }
    public Timers getTimers() { return this.timers; }
    public Counters getCounters() { return this.counters; }
    public MemoryStatus getMemory() { return this.memory; }
}
