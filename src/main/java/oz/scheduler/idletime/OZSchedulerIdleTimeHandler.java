/*
 * Runs one idle-time pass on a worker thread. It marks idle time as active in PropertiesManager
 * and passes the configured idle-time object the logger type that object expects. The finally
 * block clears the flag even when the pass throws.
 */
package oz.scheduler.idletime;

import com.ralreto.log4oz.OZLog;

import org.apache.log4j.Category;

import oz.scheduler.main.PropertiesManager;

public class OZSchedulerIdleTimeHandler implements Runnable {
    
    private Category category = null;
    private OZLog ozLog = null;
    public OZSchedulerIdleTimeHandler() {
    }
    /**
     * An OZLog goes to ozLog. Anything else, null included, is cast to Category, so any other type
     * throws ClassCastException here.
     */
    public OZSchedulerIdleTimeHandler(Object logger) {
        if(logger instanceof OZLog) {
            this.ozLog = (OZLog)logger;
        } else {
            this.category = (Category)logger;
        }
    }
    public void run(){
        try {
            PropertiesManager.setIdleTimeActive(true);
            // Any configured object that is not an OZSchedulerIdleTime is cast to the OZLog
            // variant and receives ozLog instead of category.
            if(PropertiesManager.getOZSchedulerIdleTime() instanceof OZSchedulerIdleTime) {
                ((OZSchedulerIdleTime)PropertiesManager.getOZSchedulerIdleTime()).idleTimeProcess(category);
            } else {
                ((OZSchedulerIdleTimeOZLog)PropertiesManager.getOZSchedulerIdleTime()).idleTimeProcess(ozLog);
            }
        } catch(Exception e){
            if(category != null) {
                category.error(e.getMessage());
            } else if(ozLog != null) {
                ozLog.error(e.getMessage());
            }
        } finally {
            PropertiesManager.setIdleTimeActive(false);
        }
    }
}
