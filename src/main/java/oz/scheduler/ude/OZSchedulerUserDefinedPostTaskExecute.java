package oz.scheduler.ude;

import org.apache.log4j.Category;

import oz.util.SortProperties;

/**
 * Callback run after a scheduled task succeeds, given the server properties, export map, target
 * and the log4j Category logger.
 */
public interface OZSchedulerUserDefinedPostTaskExecute
{
  /**
   * Called only after a successful task; a failure inside it goes out as OZSchedulerUDEException.
   */
  public boolean postTaskExecute(SortProperties serverProperties, SortProperties exportMap, OZUDEPostTarget post_target, Category log) throws OZSchedulerUDEException;
}
