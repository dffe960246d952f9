/*
 * Contract for post-task hooks: the success and the fail method take the same arguments (server
 * properties, export map, post target and an OZLog), return a boolean, and may throw
 * OZSchedulerUDEException.
 */
package oz.scheduler.ude;

import com.ralreto.log4oz.OZLog;

import oz.util.SortProperties;

public interface OZSchedulerUserDefinedPostTaskExecuteOZLog
{
  public boolean postTaskExecuteSuccess(SortProperties serverProperties, SortProperties exportMap, OZUDEPostTarget post_target, OZLog log) throws OZSchedulerUDEException;
  public boolean postTaskExecuteFail(SortProperties serverProperties, SortProperties exportMap, OZUDEPostTarget post_target, OZLog log) throws OZSchedulerUDEException;
}
