package oz.scheduler.udl;

import org.apache.log4j.Category;

/**
 * User-defined logger contract for the log4j Category logger; the OZLog variant is
 * OZSchedulerUserDefinedLoggerOZLog.
 */
public interface OZSchedulerUserDefinedLogger {
  public void init(Category log)throws OZSchedulerUDLException;
  /**
   * Receives the base target type; the request, execute and end targets all extend it.
   */
  public void traceLog(OZSchedulerUDLTarget target,Category log)throws OZSchedulerUDLException;
  public void release(Category log)throws OZSchedulerUDLException;
}
