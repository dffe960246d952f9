/*
 * Watches one viewer process for a TaskExporter from its own thread. With a positive timeout, it
 * polls every 200 ms until the limit passes or setCancelled(true) is called. On expiry it destroys
 * the process only if PeriodicCheckThread.unregisterProcess accepts it, and isTimedOut then
 * reports true. With no timeout, it instead reads the process's error stream to its end and
 * returns.
 */
package oz.scheduler.result;

import java.io.InputStream;

import oz.scheduler.main.PropertiesManager;

class ViewerTimeoutChecker extends Thread {

    private Process process;
    private boolean timedOut = false;
    private boolean cancelled = false;
    final TaskExporter exporter;

    public ViewerTimeoutChecker(TaskExporter exporter, Process process) {
        super();

        this.exporter = exporter;
        this.process = process;
    }

    public void run() {
        long currentTime = System.currentTimeMillis();

        boolean firstTime = true;
        InputStream istream = null;

        try {
            int callTimeout = PropertiesManager.getViewerTimeout(); // Get call time out.

            // Get task time out.
            int taskTimeOut = this.exporter.task.getRetryCount();

            if (taskTimeOut > 0) {
                callTimeout = taskTimeOut;
            }

            if (callTimeout > 0) {
                callTimeout = callTimeout * 60 * 1000;

                while (!cancelled) {
                    if (firstTime) {
                        TaskExporter.log.debug("Time out check start...");
                        firstTime = false;
                    }

                    // Check time out.
                    if ((System.currentTimeMillis() - currentTime) <= callTimeout) {
                        Thread.sleep(200);
                        continue;
                    }

                    TaskExporter.log.debug("Time out process." + this.process.toString());

                    // The process is destroyed only when unregisterProcess returns true; otherwise
                    // it is left running and timedOut stays false.
                    if (PeriodicCheckThread.unregisterProcess(this.process)) {
                        TaskExporter.log.debug("process is remove.");
                        process.destroy();
                        this.process = null;
                        timedOut = true;
                    } else {
                        TaskExporter.log.debug("process is not remove.");
                    }
                    break;
                }

                TaskExporter.log.debug("Time out check finish...");
            } else {
                TaskExporter.log.debug("Time out check is false.");

                istream = process.getErrorStream();

                int c = 0;

                // Reading the error output to end of stream keeps the process from stalling on a
                // full pipe, and this thread ends when the process closes that stream.
                while ((c = istream.read()) != -1) {
                }

                timedOut = false;
            }
        } catch (Exception e) {
            TaskExporter.log.error("Error:" + e.getMessage());
        } finally {
            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setCancelled(boolean flag) {
        cancelled = flag;
    }
}
