/*
 * Reports this process's CPU load as a percentage string by comparing a fresh CPU usage snapshot
 * with the one kept from the constructor or from the last successful call. Each reading therefore
 * covers the time since that earlier snapshot.
 */
package com.brilalia.utils;

import java.text.DecimalFormat;

public class CPUmon {

	private int pid;

    private DecimalFormat percentFormat;

    // cache last CPU usage snapshot for later computation of a CPU delta:
    private CPUUsageSnapshot previousSnapshot;

    public CPUmon() {
	pid = SystemInformation.getProcessID();

        percentFormat = new DecimalFormat ();
        percentFormat.setMaximumFractionDigits (1);
        previousSnapshot = SystemInformation.makeCPUUsageSnapshot ();
    }

    public int getPid(){
	return pid;
    }

    public String getCPUUsage(){
	CPUUsageSnapshot
	currentSnapshot = SystemInformation.makeCPUUsageSnapshot ();

	double usage_proc = SystemInformation.getProcessCPUUsage (previousSnapshot, currentSnapshot) ;

	// A negative usage returns "-1.0" before the snapshot is replaced, so the next call still
	// measures from the older baseline.
	if ( usage_proc < 0.0)
	    return "-1.0";

	// With at most one fraction digit, a usage of 0.1234 becomes 12.34 and is formatted as "12.3".
	String load = percentFormat.format (100.0 * usage_proc).toString();

	previousSnapshot = currentSnapshot;

	return load;
    }
}
