/*
 * Owns a two-thread scheduled executor that runs TempRepositoryFileCleaner once after 1 second and
 * then every 10 minutes, until stop shuts it down.
 */
package oz.scheduler.cleanup;

import com.ralreto.log4oz.OZLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oz.framework.log.OZLogManager;
import oz.version.OZSCHEDULERVER;

public class TempRepositoryFileCleanHandler {
    private int retentionDays;
    ScheduledExecutorService executor = null;
    private OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".TempRepositoryFileCleanHandler");
    
    
    public TempRepositoryFileCleanHandler(int days){
        this.retentionDays = days;
        executor = Executors.newScheduledThreadPool(2);
        logger.debug("TempRepository clean service init.");
  
    }
    
    public void schedule(){
        TempRepositoryFileCleaner cleaner = new TempRepositoryFileCleaner(retentionDays);
        try{
            // 10*60 seconds is 600, that is every ten minutes; each call to schedule adds another
            // periodic cleaner.
            executor.scheduleAtFixedRate(cleaner, 1, 10*60, TimeUnit.SECONDS);
        }catch(Throwable t){
            logger.error(t.getMessage(), t);
        }
    }
    
    public void stop(){
        try{
            // Failures are printed to standard error, not logged.
            executor.shutdown();
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

}
