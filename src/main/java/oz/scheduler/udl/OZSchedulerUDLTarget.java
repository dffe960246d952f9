/*
 * Read-only snapshot passed to a custom logger's traceLog: concurrency and wait-queue counts, task
 * ID, mark type, memory figures, service time, export map and SVG type.
 */
package oz.scheduler.udl;

import oz.util.SortProperties;

public interface OZSchedulerUDLTarget {
  public int getConcurrentCount();

  public int getWaitQueueCount();

  public String getTaskID();

  public String getMarkType();

  public long getFreeMemory();

  public long getTotalMemory();

  public long getServiceTime();

  public SortProperties getExportMap();

  public String getSVGType();
}
