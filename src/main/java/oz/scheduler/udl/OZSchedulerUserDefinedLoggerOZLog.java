/*
 * Custom logging hooks: init and release receive only an OZLog, traceLog also receives an
 * OZSchedulerUDLTarget, and each may throw OZSchedulerUDLException.
 */
package oz.scheduler.udl;

import com.ralreto.log4oz.OZLog;

/**
 * <p>Title: OZSchedulerUserDefinedLoggerOZLog</p>
 * <p>Description: 用以实现记录的定制化。</p>
 */
public interface OZSchedulerUserDefinedLoggerOZLog {
  public void init(OZLog log)throws OZSchedulerUDLException;
  public void traceLog(OZSchedulerUDLTarget target,OZLog log)throws OZSchedulerUDLException;
  public void release(OZLog log)throws OZSchedulerUDLException;
}
