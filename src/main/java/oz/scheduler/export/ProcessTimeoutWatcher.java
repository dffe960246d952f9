/*
 * Watches an external viewer process. With a positive timeout it polls every 200 ms until it is
 * stopped or time runs out, then destroys the process if PeriodicCheckThread.unregisterProcess
 * returns true. With no timeout it blocks while reading the process error stream to its end.
 * Callers end polling with setStopped(true) and can read isTimedOut.
 */
package oz.scheduler.export;

import java.io.InputStream;

import oz.scheduler.main.PropertiesManager;
import oz.scheduler.result.PeriodicCheckThread;

class ProcessTimeoutWatcher extends Thread {
	private Process process ;
	private boolean 
	timedOut = false, stopRequested = false ;
	public ProcessTimeoutWatcher(SVGExportTask task, Process p) {
		super() ;
		this.process = p ;
	}
	public void run() {	long start = System.currentTimeMillis() ;
		InputStream reader = null ;
		try {
			int timeout = PropertiesManager.getViewerTimeout() ;
			if(timeout > 0) {
				// The setting is in minutes, so 5 becomes 300000 ms.
				timeout = timeout * 60 * 1000 ;
				boolean log = false ;
				while (!stopRequested) {
					if(!log) {
						SVGExportTask.log.debug("Time out check start...") ;
						log = true ;
					}
					if(System.currentTimeMillis() - start > timeout) {
						SVGExportTask.log.debug("Time out process." + process.toString()) ;
						// Only a process that this call unregistered is destroyed and flagged.
						// Otherwise the loop still ends, and the process is left running.
						if (PeriodicCheckThread.unregisterProcess(process)) {
							SVGExportTask.log.debug("process is remove.");
							process.destroy() ;
							process = null;
							timedOut = true ;

						} else {
							SVGExportTask.log.debug("process is not remove.");
						}
						break ;
					}
					Thread.sleep(200) ;
				}
				SVGExportTask.log.debug("Time out check finish...") ;
			} else {
				SVGExportTask.log.debug("Time out check is false.") ;
				reader = process.getErrorStream();
				int read = -1 ;
				while ((read = reader.read()) != -1) ;
				timedOut = false ;// error stream drained, the process has ended
			}
		} catch (Exception e) {
			SVGExportTask.log.error("Error:" + e.getMessage());
		} finally {
			try {
				if(reader != null) reader.close() ;
			} catch (Exception ie) {}
		}
	}
	public boolean isTimedOut() { return timedOut ; }
	public void setStopped(boolean stopRequested) { this.stopRequested = stopRequested ;  }
}
