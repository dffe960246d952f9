/*
 * Implements OZRequestTarget with the mark type fixed at "REQ". Concurrency, wait-queue count,
 * free and total memory, and service time are read from PeriodicCheckThread.waiter,
 * OZScheduler.queue, Runtime and the system clock each time a getter runs. Config type, task ID,
 * export map and SVG type hold whatever the setters last stored; the strings default to "" and the
 * export map to null.
 */
package oz.scheduler.udl.impl;

import oz.scheduler.main.OZScheduler;
import oz.scheduler.result.PeriodicCheckThread;
import oz.scheduler.udl.OZRequestTarget;
import oz.util.SortProperties;

/**
 * <p>Title: OZRequestTargetImpl.java</p>
 */
public class OZRequestTargetImpl implements OZRequestTarget{
  private String configType = "";

  public void setConfigType(String configType){
    this.configType = configType;
  }

  public String getConfigType(){
    return configType;
  }

  private String taskID = "";
  private SortProperties exportMap;

  public void setTaskID(String taskID) {
    this.taskID = taskID;
  }

  public String getTaskID() {
    return taskID;
  }

  public int getConcurrentCount() {
    return PeriodicCheckThread.waiter.inUse();
  }

  public long getFreeMemory() {
    return Runtime.getRuntime().freeMemory();
  }

  public String getMarkType() {
    return "REQ";
  }

  /**
   * Wall-clock milliseconds at the moment of the call, so two calls can return different values.
   */
  public long getServiceTime() {
    return System.currentTimeMillis();
  }

  public long getTotalMemory() {
    return Runtime.getRuntime().totalMemory();
  }

  public int getWaitQueueCount() {
    return OZScheduler.queue.taskCount();
  }

  public SortProperties getExportMap(){
    return exportMap;
  }
  
  public void setExportMap(SortProperties exportMap){
    this.exportMap = exportMap;
  }

  private String svgType = "";
  public String getSVGType(){
    return svgType;
  }

  public void setSVGType(String svgType) {
    this.svgType = svgType;
  }
  
}
