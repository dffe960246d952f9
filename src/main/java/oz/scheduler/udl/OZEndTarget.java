package oz.scheduler.udl;

/**
 * Target handed to user-defined loggers when a task ends: the snapshot plus its outcome.
 */
public interface OZEndTarget extends OZSchedulerUDLTarget {
  public long getExecuteTime();

  public String[] getExportedFileName();

  /**
   * Gives the outcome as text rather than as a boolean.
   */
  public String isSuccessfulString();

  public String getErrorMsg();
}
