/*
 * Implements OZEndTarget by mixing live readings with stored values. Concurrency, wait-queue
 * count, JVM free and total memory, and service time are fetched from PeriodicCheckThread.waiter,
 * OZScheduler.queue, Runtime and the system clock on every getter call, so they reflect the moment
 * of the read, not of construction. Task ID, export map, SVG type, success string and error
 * message hold whatever the setters last stored, and the strings default to "". Mark type is fixed
 * at "END", execute time at 0 and exported file names at an empty array.
 */
package oz.scheduler.udl.impl;

import oz.scheduler.main.OZScheduler;
import oz.scheduler.result.PeriodicCheckThread;
import oz.scheduler.udl.OZEndTarget;
import oz.util.SortProperties;

public class OZEndTargetImpl implements OZEndTarget{
    public int getConcurrentCount(){
        return PeriodicCheckThread.waiter.inUse();
    }

    public int getWaitQueueCount(){
        return OZScheduler.queue.taskCount();
    }

    private String taskID = "";
    public void setTaskID(String taskID){
        this.taskID = taskID;
    }

    public String getTaskID(){
        return taskID;
    }

    public String getMarkType(){
        return "END";
    }

    public long getFreeMemory(){
        return Runtime.getRuntime().freeMemory();
    }

    public long getTotalMemory(){
        return Runtime.getRuntime().totalMemory();
    }

    public long getServiceTime(){
        return System.currentTimeMillis();
    }

    /**
     * Unlike the string fields this starts as null, so getExportMap returns null until
     * setExportMap is called.
     */
    private SortProperties exportMap;
    public void setExportMap(SortProperties exportMap){
        this.exportMap = exportMap;
    }

    public SortProperties getExportMap(){
        return exportMap;
    }

    private String svgType = "";
    public void setSVGType(String svgType){
        this.svgType = svgType;
    }

    public String getSVGType(){
        return svgType;
    }

    public long getExecuteTime(){
        return 0;
    }

    public String[] getExportedFileName(){
        return new String[0];
    }

    private String successfulString = "";
    public void setSuccessfulString(String successfulString){
        this.successfulString = successfulString;
    }

    public String isSuccessfulString(){
        return successfulString;
    }

    private String errorMsg = "";
    public void setErrorMsg(String msg){
        errorMsg = msg;
    }

    public String getErrorMsg(){
        return errorMsg;
    }
}
