/*
 * Deletes entries in the SVG viewer repository folder. cleanAll removes every entry, and
 * cleanExpired removes only those last modified longer ago than the configured number of minutes.
 * Both read the folder path from PropertiesManager on each call and delete depth-first through
 * deleteRecursively. A missing repository folder does nothing.
 */
package oz.scheduler.export;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.util.Calendar;

import oz.scheduler.main.PropertiesManager;

public class SvgRepositoryCleaner {

	/**
	 * 전체 폴더를 삭제한다.
	 * @param log
	 * @throws RepositoryCleanException
	 */
	public void cleanAll(OZLog log)  throws RepositoryCleanException {
		log.debug("SVGViewerRepositoryClean init...") ;
		String dirName = PropertiesManager.getSVGViewerRepositoryPath() ;
		File dir = new File(dirName) ;
		if(dir.exists()) {
			String[] files = dir.list() ;
			for(int count = 0 ; count < files.length ; count++) {
				File file = new File(dirName + File.separator + files[count]) ;
				if(file.exists())
					deleteRecursively(file, log) ;
			}
		}
	}

	/**
	 * Adds the minutes through Calendar, so a negative value moves the time back.
	 */
	private long addMinutes(long baseTime, int minutes) {
		Calendar c = Calendar.getInstance() ;
		c.setTime(new java.util.Date(baseTime)) ;
		c.add(Calendar.MINUTE, minutes) ;
		java.util.Date date = c.getTime() ;
		return date.getTime() ;
	}


	/**
	 * 만료된 폴더를 삭제한다.
	 * @param log
	 * @throws RepositoryCleanException
	 */
	public void cleanExpired(OZLog log) throws RepositoryCleanException {
		String dirName = PropertiesManager.getSVGViewerRepositoryPath() ;
		int expiredTime = PropertiesManager.getSVGViewerRepositoryCleanTime() ;
		long systemTime = System.currentTimeMillis() ;
		File dir = new File(dirName) ;
		if(dir.exists()) {
			String[] files = dir.list() ;
			for(int count = 0 ; count < files.length ; count++) {
				File file = new File(dirName + File.separator + files[count]) ;
				if(file.exists()) {
					long fileTime = file.lastModified() ;
					// If an entry was modified at 10:00 and the clean time is 30 minutes, it is
					// deleted once the clock passes 10:30. Only the timestamp of the top entry
					// counts.
					if(systemTime > addMinutes(fileTime, expiredTime))
						deleteRecursively(file, log) ;
				}
			}
		}
	}

	/**
	 * Children are removed before the folder itself, because File.delete does not remove a folder
	 * that still has contents.
	 */
	private void deleteRecursively(File dir, OZLog log) {
		File[] files = dir.listFiles() ;
		// a plain file has no children
		if(files != null) {
			for(int count = 0 ; count < files.length ;count++) {
				if(files[count].isDirectory()) {
					deleteRecursively(files[count], log) ;
				} else {
					files[count].delete() ;
				}
			}
		}
		dir.delete() ;
	}
}
