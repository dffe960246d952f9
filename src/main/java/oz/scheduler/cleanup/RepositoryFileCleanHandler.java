/*
 * Runs RepositoryFileCleaner periodically on a two-thread scheduled executor that is created and
 * driven entirely through reflection. The constructor builds the executor, scheduleCleaning
 * registers a cleaner that first runs after 1 second and then every 60 seconds, and stop shuts the
 * executor down. scheduleCleaning depends on the constructor having succeeded.
 */
package oz.scheduler.cleanup;

import com.ralreto.log4oz.OZLog;

import java.lang.reflect.Method;

import oz.framework.log.OZLogManager;
import oz.util.AppenderLoader;
import oz.version.OZSCHEDULERVER;

public class RepositoryFileCleanHandler {
    private int retentionMinutes;
    Class schedulerServiceClass = null;
    Object schedulerService =  null;
    private OZLog logger = OZLogManager.getLogger(""+OZSCHEDULERVER.LOG_VERSION+".RepositoryFileCleanHandler");
    
    
    /**
     * If loading or creating the executor fails, a warning is logged and the service fields stay
     * null.
     */
    public RepositoryFileCleanHandler(int age){
        this.retentionMinutes = age;
        
        try{
            Class cs = Class.forName("java.util.concurrent.Executors");
            Method newScheduledThreadPool = cs.getDeclaredMethod("newScheduledThreadPool",new Class[]{int.class});
            if(newScheduledThreadPool != null){
                Object obj = newScheduledThreadPool.invoke(cs, new Object[]{new Integer(2)});
                this.schedulerService = obj;
                schedulerServiceClass = Class.forName("java.util.concurrent.ScheduledExecutorService");
                logger.debug("Repository clean service init.");
            }
        }catch(Throwable t){
            logger.warn("The Delete Repository File function is available in JRE 1.5 or later.The current JRE version is "+AppenderLoader.javaVersion+".");
        }
    }
    
    public void scheduleCleaning(){
        Object unit = null;
        java.lang.reflect.Method scheduleAtFixedRate = null;
        try{
            Class tu = Class.forName("java.util.concurrent.TimeUnit");
            Class en = Class.forName("java.lang.Enum");
            Method valueOf = en.getDeclaredMethod("valueOf", new Class[]{Class.class, String.class});
            // Resolves TimeUnit.SECONDS through Enum.valueOf, so the later delay and period are
            // read as seconds.
            unit = valueOf.invoke(en, new Object[] {tu,"SECONDS"});

            // Takes the first declared method named scheduleAtFixedRate, ignoring case; if
            // schedulerServiceClass is null, the error is logged and nothing is scheduled.
            java.lang.reflect.Method[] ms = schedulerServiceClass.getDeclaredMethods();
            for(int i=0; i<ms.length; i++){
                if(ms[i].getName().equalsIgnoreCase("scheduleAtFixedRate")){
                    scheduleAtFixedRate = ms[i];
                    break;
                }
            }
        }catch(Throwable t){
            logger.error(t.getMessage(), t);
        }

        // The retention value is passed on as the maximum file age in minutes.
        RepositoryFileCleaner cleaner = new RepositoryFileCleaner(retentionMinutes);
        try{
            if(scheduleAtFixedRate != null)
                scheduleAtFixedRate.invoke(schedulerService, new Object[]{cleaner, new Integer(1), new Integer(60), unit});
        }catch(Throwable t){
            logger.error(t.getMessage(), t);
        }
    }
    
    public void stop(){
        try{
            // Looks up shutdown as declared on the executor's superclass; any failure, including a
            // null service, is printed rather than logged.
            Method shutdown = schedulerService.getClass().getSuperclass().getDeclaredMethod("shutdown", new Class[]{});
            if(shutdown != null)
                shutdown.invoke(schedulerService, new Object[]{});
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

}
