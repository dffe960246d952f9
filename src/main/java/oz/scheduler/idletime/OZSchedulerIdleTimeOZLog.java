/*
 * Defines an idle-time task whose init, process and release steps log through OZLog and may throw
 * OZSchedulerIdleTimeException.
 */
package oz.scheduler.idletime;

import com.ralreto.log4oz.OZLog;

public interface OZSchedulerIdleTimeOZLog {
    public void init(OZLog cat) throws OZSchedulerIdleTimeException;
    public void idleTimeProcess(OZLog cat) throws OZSchedulerIdleTimeException;
    public void release(OZLog cat) throws OZSchedulerIdleTimeException;
}
