package com.brilalia.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Process id and CPU usage of this process, read from the JVM's management beans.
 */
public class SystemInformation {

    public static int getProcessID() {
        return (int) ProcessHandle.current().pid();
    }

    public static CPUUsageSnapshot makeCPUUsageSnapshot() {
        return new CPUUsageSnapshot(System.nanoTime(), processCpuTime());
    }

    /**
     * The share (0 to 1) of all processors that this process used between the two snapshots, or
     * -1 when no time passed between them or the CPU time is unknown.
     */
    public static double getProcessCPUUsage(CPUUsageSnapshot start, CPUUsageSnapshot end) {
        long elapsed = end.time - start.time;
        // A zero or backward gap would give a meaningless share, and a negative CPU time marks it
        // as unknown.
        if (elapsed <= 0 || start.cpuTime < 0 || end.cpuTime < 0)
            return -1.0;
        int processors = Runtime.getRuntime().availableProcessors();
        // Example: 3e8 ns of CPU over 1e9 ns on 4 processors gives 0.3 / 4 = 0.075.
        return ((double) (end.cpuTime - start.cpuTime)) / elapsed / processors;
    }

    /**
     * The CPU time used by this process in nanoseconds, or -1 where the platform does not tell.
     */
    private static long processCpuTime() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // Only the com.sun.management form of the bean offers getProcessCpuTime.
        if (os instanceof com.sun.management.OperatingSystemMXBean)
            return ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuTime();
        return -1;
    }
}
