/*
 * Read-only view of the general, form and data module time totals.
 */
package oz.server.monitor;

public interface Timers
{
    public long getFormTime();
    public long getGeneralTime();
    public long getDataModuleTime();
}
