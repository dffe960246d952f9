/*
 * Implements a wait with a growing delay: each Sleep call adds the shared static interval to this
 * instance's sleepTime and sleeps that long, so delays rise linearly. A warning line is printed
 * after every 20 completed sleeps. Init resets the delay and the sleep counter but not the warning
 * counter, and PrintInfo reports the state.
 */
package oz.dm;

import java.io.PrintStream;

/**
 * Sleeps with a linearly growing delay and warns after many repeated waits.
 */
public class Sleeper {
    /**
     * Static, so a change through the Sleeper method affects the later steps of every instance;
     * sleepTime is the per-instance part.
     */
    private static long interval  = 10;
    private long	beforeTime	= 0;
    private long	currentTime	= 0;
    private long	sleepTime	= 1;
    private int		warnCount	= 1;
    private int		sleepCount	= 0;
    
    /**
     * Declared void, so it is an ordinary method rather than a constructor; it replaces the shared
     * step for all instances.
     */
    public void Sleeper(final long value) {
        Sleeper.interval = value;
    }

    // ***********************************************
    // INITIALIZERS
    // ***********************************************
    public void Init() {
        // Restarts the ramp at 0, although the field starts at 1, and resets sleepCount; warnCount
        // keeps its value, so later warnings continue the earlier numbering.
        this.beforeTime = 0; this.currentTime = 0; this.sleepTime = 0;
        sleepCount = 0;
    }

    // ***********************************************
    // UTILITY METHODS
    // ***********************************************
    public void Sleep() {
        try {
        	// Linear growth: from 0 with interval 10 the waits are 10, 20, 30 ms, so 20 calls
        	// total 10*20*21/2 = 2100 ms.
        	this.sleepTime += Sleeper.interval;
        	// An interrupt ends the wait early and is swallowed: the delay has already grown but
        	// the call is not counted, and Thread.sleep clears the interrupt status.
        	Thread.sleep(this.sleepTime);
		sleepCount++;
		// sleepCount is reset as soon as it reaches 20, so a warning is printed on every 20th
		// completed sleep, reading over 20, then over 40, and so on.
		if (sleepCount >= 20) {
		    if (sleepCount % 10 == 0) {
			System.out.println("[warn]: waiting " + "over " + (warnCount++ * 20) + " times");
			sleepCount = 0;
		    }
		    
		}
        } catch (InterruptedException ex) {
        }
    }

    // ***********************************************
    // DEBUG METHODS
    // ***********************************************
    public void PrintInfo(final PrintStream ps) {
        ps.println("--- sleep info ---");
        // The detailed branch runs only when both timestamps are nonzero; it reports the elapsed
        // time minus sleepTime.
        if (beforeTime == 0 || currentTime == 0) {
	    ps.println("sleep time : " + this.sleepTime);
        } else {
	    ps.println("before time(mils)  : " + beforeTime);
            ps.println("current time(mils) : " + currentTime);
            ps.println("diff : " + (currentTime - beforeTime));
            ps.println("sleep time : " + (currentTime - beforeTime - this.sleepTime));
	}
        ps.println();
    }
}
