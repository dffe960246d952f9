package oz.scheduler.ude;

import org.apache.log4j.Category;

import oz.util.SortProperties;

/**
 * Callback run after a scheduled task finishes, one method for success and one for failure, for
 * the log4j Category logger; the OZLog variant is OZSchedulerUserDefinedPostTaskExecuteOZLog.
 */
public interface OZSchedulerUserDefinedPostTaskExecuteEx
{
  /**
   * The success counterpart of postTaskExecute, taking the same arguments.
   */
  public boolean postTaskExecuteSuccess(SortProperties serverProperties, SortProperties exportMap, OZUDEPostTarget post_target, Category log) throws OZSchedulerUDEException;
  /**
   * Called instead of postTaskExecuteSuccess when the task failed, with the same arguments.
   */
  public boolean postTaskExecuteFail(SortProperties serverProperties, SortProperties exportMap, OZUDEPostTarget post_target, Category log) throws OZSchedulerUDEException;
}
