package com.brilalia.utils;

/**
 * The wall-clock time and the CPU time this process had used at one moment, both in nanoseconds.
 */
public class CPUUsageSnapshot {

    /**
     * Read from System.nanoTime, so it means something only as the difference between two
     * snapshots.
     */
    public final long time;
    public final long cpuTime;

    /**
     * cpuTime is -1 when the platform does not report CPU time.
     */
    CPUUsageSnapshot(long time, long cpuTime) {
        this.time = time;
        this.cpuTime = cpuTime;
    }
}
