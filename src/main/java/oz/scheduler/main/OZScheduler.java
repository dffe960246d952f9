/*
 * Serves as the entry point and lifecycle control for the scheduler server. main either sends a
 * stop request to a running instance or loops over runScheduler. runScheduler loads properties,
 * checks the viewer type, reloads task definitions and starts the TCP daemon, the periodic checker
 * and the dispatcher, the last two sharing one TaskQueue. runScheduler blocks on joins, so after
 * restart ends those threads the loop builds a new set; stop and stopForNTService set terminated
 * so no new round starts. lalala sets the SVGSERVICE flag that changes the banner and the viewer
 * rules.
 */
package oz.scheduler.main;

import com.ralreto.log4oz.OZLog;

import java.lang.reflect.Method;
import java.util.Hashtable;

import oz.framework.cp.io.Environment;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.cp.OZHandlerManage;
import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.cp.client.OutterAPI;
import oz.scheduler.result.PeriodicCheckThread;
import oz.scheduler.result.TaskDispatcher;
import oz.scheduler.result.TaskQueue;
import oz.system2.LicenseChecker;
import oz.system2.LicenseException;
import oz.util.AppenderLoader;
import oz.version.OZSCHEDULERVER;

public class OZScheduler {
    
    /**
     * This logger is read without null checks throughout, so it must be set before runScheduler or
     * any stop method runs.
     */
    protected static OZLog cat = null;
    
    private static final String version = OZSCHEDULERVER.getVersion();
    private static PeriodicCheckThread checker;
    private static SchedulerTCPDaemon daemon;
    private static TaskDispatcher queueProcessor;
    
    public static TaskQueue queue;
    /**
     * Only stop and stopForNTService set this flag. While it stays false, main starts another
     * scheduler round each time runScheduler returns.
     */
    private static boolean terminated = false;
    /**
     * This is the default target for the -k stop request. A second command-line argument overrides
     * it, and runScheduler replaces it with the configured port.
     */
    private static int portNo = 9521;
    private static OZHandlerManage handlerManager = null;
    protected static OZLog monitorCat = null;
    private static CleanUpThread shutdownHook = null;
    private static TaskInfoManager taskInfoManager = null;
    
    /**
     * Scheduler를 구동한다.
     *
     * @param args Scheduler 구동 arguments
     * @throws Exception Scheduler 구동시 에러 발생
     */
    public final static void main(String[] args) throws Exception {
        Environment.s_viewer_type = 256;
        
        // Calls log4j's BasicConfigurator.configure through reflection, so startup continues when
        // log4j is absent. The static method ignores the receiver passed to invoke, and any
        // failure is ignored.
        try {
            Class    clsConfigurator = Class.forName("org.apache.log4j.BasicConfigurator");
            Method   configure = clsConfigurator.getDeclaredMethod("configure");
            if(configure != null) configure.invoke(clsConfigurator);
        } catch(Throwable th) {
            //DO NOTHING
        }
        
        boolean kill = false;
        
        // For example, arguments "-k 9600" send a stop request to localhost:9600 and return
        // without starting. A non-numeric second argument throws NumberFormatException.
        if (args.length > 0) {
            if (args[0].equalsIgnoreCase("-k"))
                kill = true;
        }

        if (args.length > 1) {
            portNo = Integer.parseInt(args[1]);
        }
        
        if (kill) {
            killScheduler();
            
            return;
        }
        
        // Each call blocks until its threads end. restart ends them without setting terminated, so
        // a fresh round begins.
        while (!terminated) {
            runScheduler();
        }
    }
    
    /**
     * The configured viewer type must be non-null, because equalsIgnoreCase is called on it. In
     * HTML5 manager mode only applet or ActiveX is accepted; outside that mode any other type
     * passes unchecked.
     */
    public static void checkViewerType() throws SchedulerException {
        String viewerType = PropertiesManager.getViewerType();
        
        if(isSVGSERVICE()) { 
            if(!viewerType.equalsIgnoreCase("applet")) {
                if(!viewerType.equalsIgnoreCase("ActiveX")) {
                    throw new SchedulerException("ViewerType=NONE does not support OZHTML5MANAGER.");
                }
            }
        }
        
        if(viewerType.equalsIgnoreCase("applet")) {
            if(!AppenderLoader.jreAbove15) throw new SchedulerException("Applet Viewer is available in more than JRE 1.5. your JRE version is "+AppenderLoader.jreVersion+".");
            try {
                // Instantiating the report API proves the applet viewer classes load. Any
                // Throwable, a missing class included, becomes a SchedulerException.
                Class.forName("oz.api.OZReportAPI").newInstance();;
            } catch(Throwable e) { 
                throw new SchedulerException("Applet Viewer ClassLoader Exception : " + e.getMessage());
            }
        } else if(viewerType.equalsIgnoreCase("ActiveX")) {
            String os = System.getProperty("os.name");
            // For example, os.name "Linux" fails here, while "Windows 10" passes the prefix test.
            if(!os.startsWith("Windows")) {
                throw new SchedulerException("ActiveX Viewer is available in Windows. your OS name is " + os);
            }
        } 
        
    }
    
    private static void runScheduler() throws Exception {
        try {
            // Any configuration or viewer-type error logs, releases the log and ends the process
            // with status 1 before any thread starts.
            PropertiesManager.startLoader("ozscheduler.properties", false);
            portNo = PropertiesManager.getSchedulerPortNo();
            checkViewerType();
        } catch (SchedulerException e) {
            cat.fatal(e.getMessage());
            cat.fatal("!!!!! OZScheduler is terminated by force !!!!!");
            cat.release();
            System.exit(1);
        }
        
        cat.info("*****************************************************");
        if(isSVGSERVICE())
            cat.info("* OZHTML5Manager [Ver. : " + version + "] is started. *");
        else
            cat.info("* Scheduler Server[Ver. : " + version + "] is started. *");
        cat.info("* Java Version          : " + System.getProperty("java.version") + ". *");
        cat.info("***** All Right Reserved  [Acme Soft Co. Ltd.] **");
        cat.info("* License expiration date : " + LicenseChecker.getLicenseStatus());
        cat.info("*****************************************************");
        
        ClientManager.getInstance();
        taskInfoManager = TaskInfoManager.getInstance();;

        // Emptying the shared task vectors before loadTaskInfos keeps a restarted round from
        // adding the same tasks on top of the old ones.
        if (TaskInfoManager.getTaskVectors() != null) {
            TaskInfoManager.getTaskVectors().clear();
        }
        
        daemon = null;
        checker = null;
        queueProcessor = null;
        // A new queue is created each round. The checker and dispatcher below both receive it, so
        // it must exist before either starts.
        queue = new TaskQueue();
        taskInfoManager.loadTaskInfos(PropertiesManager.getTaskInfoDir());
        handlerManager = OZHandlerManage.getInstance();
        daemon = new SchedulerTCPDaemon(handlerManager);
        daemon.start();
        checker = new PeriodicCheckThread(TaskInfoManager.getTaskVectors(), queue, PropertiesManager.getViewerConcurrentcount());
        checker.start();
        queueProcessor = new TaskDispatcher(queue);
        queueProcessor.start();
        // Registering the same hook again, as happens on each round after the first, makes
        // addShutdownHook throw IllegalArgumentException, which this catch absorbs.
        try {
            if(shutdownHook == null){
                shutdownHook = new  CleanUpThread(daemon, checker);
            }
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        } catch(Throwable th) {
            //DO NOTHING
        }
        
        // These joins keep main blocked until all three threads have ended, which is what lets
        // restart trigger a new round.
        checker.join();
        daemon.join();
        queueProcessor.join();
        cat.info("Main Thread is ended");
    }
    
    public static PeriodicCheckThread getChecker() {
        return checker;
    }
    
    /**
     * Unlike stop, this waits only for the checker and daemon, polling once a second, and releases
     * the log without exiting the process. Setting terminated keeps main from starting another
     * round.
     */
    public static void stopForNTService() {
        cat.info("** Scheduler server is forcibly terminated by NT Service Control Manager. **");
        monitorCat.info("** Scheduler server is forcibly terminated by NT Service Control Manager. **");
        terminated = true;
        PropertiesManager.releaseUDL();
        checker.stopChecking();
        daemon.stopForNTService();

        handlerManager.release();
        handlerManager = null;
        while (true) {
            if (!(checker.isAlive() || daemon.isAlive())) {
                cat.release();
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}
            }
        }
    }
    
    /**
     * Sends a stop request to the scheduler on localhost at portNo. The ServerInfo sent carries
     * fixed values and flags the caller as a daemon; failures are only printed.
     */
    public static void killScheduler() {
        OutterAPI out = new OutterAPI("localhost", portNo);
        ServerInfo sInfo = new ServerInfo();
        
        sInfo.setIsDaemon(true);
        sInfo.setURL("http://url");
        sInfo.setIP("1");
        sInfo.setPortNo(8003);
        sInfo.setID("");
        sInfo.setPWD("");
        
        try { 
            out.stopScheduler(sInfo, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }       
    
    /**
     * The queue is reset and the checker stopped before the daemon, then the idle, deletion and
     * temporary deletion timers are released. The loop polls each second until all three threads
     * are null or dead, then exits with status 1, so this method never returns.
     */
    public static void stop() {
        cat.info("** Scheduler server is forcibly terminated. **");
        monitorCat.info("** Scheduler server is forcibly terminated. **");
        queueProcessor.resetQueue();
        checker.stopChecking();
        PropertiesManager.releaseUDL();
        daemon.stop(true);
        terminated = true;
        handlerManager.release();
        handlerManager = null;
        PropertiesManager.releaseIdleTime();
        PropertiesManager.releaseDeletionTime();
        PropertiesManager.releaseTempRepDeleteionTime();
        while (true) {
            if (checker == null || !checker.isAlive()) {
                if (daemon == null || !daemon.isAlive()) {
                    if (queueProcessor == null || !queueProcessor.isAlive()) {
                        cat.release();
                        System.exit(1);
                    }
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }
    }
        
    /**
     * Stops the current round's threads, waits for them, then clears the references. terminated
     * stays false, so the blocked runScheduler returns and main starts a new round with reloaded
     * properties and tasks.
     */
    public static void restart() {
        cat.info("** Scheduler server is forcibly restarted. **");
        monitorCat.info("** Scheduler server is forcibly restarted. **");
        PropertiesManager.releaseUDL();
        daemon.restart();
        checker.stopChecking();
        handlerManager.release();
        queueProcessor.resetQueue();
        while ((checker != null && checker.isAlive()) ||
               (daemon != null && daemon.isAlive()) ||
               (queueProcessor != null && queueProcessor.isAlive())) {
        
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }
        
        checker = null;
        daemon = null;
        queueProcessor = null;
        System.gc();
    }
    
    
    /**
     * Only lalala sets this to true, when a passing license names OZHTML5MANAGER or
     * OZHTML5MANAGER-SPECIAL.
     */
    protected static boolean SVGSERVICE = false;
    
    public static boolean isSVGSERVICE() {
        return SVGSERVICE;
    }
    
    /**
     * This flag is stored here and exposed only through getImmediately and setImmediately.
     */
    protected static boolean IMMEDIATELY = false;

    public static boolean getImmediately() {
        return IMMEDIATELY;
    }

    public static void setImmediately(boolean bImmediately) {
        IMMEDIATELY = bImmediately;
    }
    
    // Checks the license file and exits the process when no license is valid.
    public static void lalala(String license_path) {
        boolean bOk = false;
        try {
            LicenseChecker checker = new LicenseChecker();
            System.out.println("Check license");

            Hashtable   params = new Hashtable();
            
            String strMajorVersion = OZSCHEDULERVER.MAJOR_VERSION;
            String strMinorVersion = OZSCHEDULERVER.MINOR_VERSION;
            String strVesion = OZSCHEDULERVER.VER;

            params.put("MAJOR_VERSION", strMajorVersion);
            params.put("MINOR_VERSION", strMinorVersion);
            params.put("VERSION", strVesion);
            // The same OZLog is supplied under both log keys.
            params.put("OZLOG", cat);
            params.put("OZSCLOG", cat);
            params.put("SCHEDULER_VIEWERTYPE", PropertiesManager.getViewerType());
            
            String[][] result = checker.checkLicenses(license_path, "OZSCHEDULER", OZSCHEDULERVER.MAJOR_VERSION, params);
                        
            // result[0][i] holds an error message, or null for a pass, and result[1][i] names the
            // service. Each entry overwrites bOk, so entries [null, "expired"] leave it false; an
            // empty result also leaves it false.
            for(int i = 0; i < result[0].length; i++) {
                if(result[0][i] == null) {
                    String service = result[1][i];

                    if(service.equals("OZHTML5MANAGER") || service.equals("OZHTML5MANAGER-SPECIAL")) OZScheduler.SVGSERVICE = true;

                    System.out.println("License OK.");
                    bOk = true;
                } else {
                    cat.error(result[0][i]);
                    System.out.println("License FAIL. " + result[0][i]);
                    bOk = false;
                }
            }
            
        } catch (LicenseException e) {
            cat.error(e.getMessage());
            System.out.println("Error in handle license file. " + e.getMessage());
            bOk = false;
        }

        // A license failure exits with status 0, while configuration errors in runScheduler exit
        // with 1.
        if(!bOk) {
            System.exit(0);
        }
    }

}
