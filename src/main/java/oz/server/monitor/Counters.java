/*
 * Read-only view of the counts a monitor snapshot exposes.
 */
package oz.server.monitor;

public interface Counters
{
    public int getFormCount();
    public long getGeneralCount();
    public int getDataModuleCount();
    public int getCacheHits();
    public int getScheduleHits();
}
