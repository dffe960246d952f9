/*
 * Tracks the change between successive start/end pairs: each calculate call keeps the previous
 * pair and stores the new start and end differences, which the getters report.
 */
package oz.framework.cp.client;

public class PeriodCalculater {
    private long start;
    private long end;
    private long lastStart;
    private long lastEnd;
    private long interval;
    private long duration;

    public void calculate(long start, long end) {
        lastStart = this.start;
        this.start = start;
        lastEnd = this.end;
        this.end = end;

        interval = this.start - lastStart;
        duration = this.end - lastEnd;
    }

    /**
     * After calculate(100,150) then calculate(300,400), this returns 250/200 = 1.25; a zero or
     * negative interval gives 0.
     */
    public double getAverageTime() {
        return interval > 0 ? (double) duration / interval : 0;
    }

    public double getThroughput() {
        return interval;
    }

    public long getTimeDifference() {
        return duration;
    }
}
