package oz.scheduler.udl;

/**
 * Target handed to user-defined loggers while a task runs: the snapshot plus what the task runs.
 */
public interface OZExecuteTarget extends OZSchedulerUDLTarget {
  public String getSchedulingType();

  public String getViewerParamString();

  /**
   * An array, since one task can run several report files.
   */
  public String[] getReportFiles();
}
