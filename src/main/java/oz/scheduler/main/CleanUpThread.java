/*
 * Runs as a shutdown hook. It stops the periodic checker and then the TCP daemon, drops both
 * references, and asks PeriodicCheckThread to destroy the viewer processes.
 */
package oz.scheduler.main;

import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.result.PeriodicCheckThread;

public class CleanUpThread extends Thread {
    
    private SchedulerTCPDaemon daemon;
    private PeriodicCheckThread checker;
    public CleanUpThread(SchedulerTCPDaemon daemon, PeriodicCheckThread checker) {
        this.daemon = daemon;
        this.checker = checker;
    }
    public void run() {
        System.out.println("----------------------------------------------------");
        System.out.println("Start CleanUp....");
        checker.stopChecking();
        daemon.stop(true);
        // Nulling the fields releases the stopped daemon and checker while the hook object itself
        // stays referenced by the runtime.
        daemon = null;
        checker = null;
        System.out.println("destory viewer processes..");
        PeriodicCheckThread.destroyAllProcesses();
        System.out.println("----------------------------------------------------");
    }
}
