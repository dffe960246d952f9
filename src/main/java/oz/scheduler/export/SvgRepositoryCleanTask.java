/*
 * Runnable that asks the repository cleaner from PropertiesManager to delete expired entries. It
 * logs the message of any exception instead of rethrowing it.
 */
package oz.scheduler.export;

import com.ralreto.log4oz.OZLog;

import oz.scheduler.main.PropertiesManager;

public class SvgRepositoryCleanTask implements Runnable {
	private OZLog log = null ;
	public SvgRepositoryCleanTask(OZLog log) {
		this.log = log ;
	}
	public SvgRepositoryCleanTask() {}

	public void run() {
		try {
			PropertiesManager.getSVGViewerRepositoryClean().cleanExpired(log) ;
		} catch (Exception e) {
			log.error(e.getMessage()) ;
		} finally {}
	}
}
