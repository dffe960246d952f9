package oz.scheduler.idletime;

import org.apache.log4j.Category;

/**
 * Idle-time job contract for the log4j Category logger; the OZLog variant is
 * OZSchedulerIdleTimeOZLog.
 */
public interface OZSchedulerIdleTime {
    /**
     * Every step is handed the log4j Category it writes to.
     */
    public void init(Category cat) throws OZSchedulerIdleTimeException;
    public void idleTimeProcess(Category cat) throws OZSchedulerIdleTimeException;
    public void release(Category cat) throws OZSchedulerIdleTimeException;
}
