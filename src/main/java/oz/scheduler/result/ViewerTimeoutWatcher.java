/*
 * Puts a time limit on a viewer process started for a FormResultSaveThread, from its own thread.
 * With a positive limit, run sleeps in 200 ms steps until the limit is exceeded or cancelled is
 * set through setCancelled. Once the limit is exceeded, it asks
 * PeriodicCheckThread.unregisterProcess to release the process; on true it destroys the process
 * and records the timeout for isTimedOut. With a limit of zero or less, it consumes the process's
 * error stream until end of stream instead.
 */
package oz.scheduler.result;

import java.io.InputStream;

import oz.scheduler.main.PropertiesManager;

class ViewerTimeoutWatcher extends Thread {

    private Process process;
    private boolean timedOut = false;
    private boolean cancelled = false;
    final FormResultSaveThread saveThread;

    public ViewerTimeoutWatcher(FormResultSaveThread formresultsavethread, Process process) {
        super();

        this.saveThread = formresultsavethread;
        this.process = process;
    }

    public void run() {
        long currentTime = System.currentTimeMillis();

        boolean firstTime = true;
        InputStream istream = null;

        try {
            int callTimeout = PropertiesManager.getViewerTimeout(); // Get call time out.

            // Get task time out.
            int taskTimeOut = this.saveThread.task.getRetryCount();

            if (taskTimeOut > 0) {
                callTimeout = taskTimeOut;
            }

            if (callTimeout > 0) {
                callTimeout = callTimeout * 60 * 1000;

                // Cancelling stops the wait within about one 200 ms sleep and leaves timedOut
                // false.
                while (!cancelled) {
                    if (firstTime) {
                        FormResultSaveThread.log.debug("Time out check start...");
                        firstTime = false;
                    }

                    // Check time out.
                    if ((System.currentTimeMillis() - currentTime) <= callTimeout) {
                        Thread.sleep(200);
                        continue;
                    }

                    FormResultSaveThread.log.debug("Time out process." + this.process.toString());

                    // A false return leaves the process alive and timedOut false; either way, the
                    // loop ends after this one check.
                    if (PeriodicCheckThread.unregisterProcess(this.process)) {
                        FormResultSaveThread.log.debug("process is remove.");
                        process.destroy();
                        this.process = null;
                        timedOut = true;
                    } else {
                        FormResultSaveThread.log.debug("process is not remove.");
                    }
                    break;
                }

                FormResultSaveThread.log.debug("Time out check finish...");
            } else {
                FormResultSaveThread.log.debug("Time out check is false.");

                istream = process.getErrorStream();

                int c = 0;

                // Draining the error stream stops the child from blocking on a full pipe; the loop
                // returns only at end of stream or on a read error.
                while ((c = istream.read()) != -1) {
                }

                timedOut = false;
            }
        } catch (Exception e) {
            FormResultSaveThread.log.error("Error:" + e.getMessage());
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
