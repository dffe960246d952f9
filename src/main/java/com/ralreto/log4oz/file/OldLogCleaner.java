/*
 * Deletes old files from a log file's directory as a background task. run sleeps for 100 ms and
 * then calls deleteExpired with keepDays + 1. deleteExpired removes each plain file whose
 * last-modified time is before the cutoff. It skips entries whose name ends the log path or ends
 * with "monitor.log", and it descends into subdirectories.
 */
package com.ralreto.log4oz.file;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

class OldLogCleaner implements Runnable {

	String filePath;
	int keepDays;

	public OldLogCleaner(String filePath, int keepDays){
		this.filePath = filePath;
		this.keepDays  = keepDays;
	}

	public void run() {
		try{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			deleteExpired(keepDays + 1,filePath);
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
	}

	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public void deleteExpired(int n, String filePath) throws IOException {
		// The cutoff is now minus n whole days in milliseconds; for n = 8 it is now minus 8 *
		// 86,400,000 ms.
		long expMillis = System.currentTimeMillis() - n * 24 * 60 * 60 * 1000L;
		File file = new File(filePath);
		File parent = file.getParentFile();
		File files[] = parent.listFiles();
		File f = null;
		for(int i=0;i<files.length;i++){
			f = files[i];
			// The match is a suffix test on the whole path, so any entry whose name ends the log
			// path is kept.
			if(filePath.endsWith(f.getName()) || f.getName().endsWith("monitor.log")){
				continue;
			}
			// The recursive call passes f/<log file name>, so getParentFile inside it yields f.
			// Failures inside that subdirectory are ignored.
			if(f.isDirectory()){
				try {
					// descend into the subdirectory
					deleteExpired(n,new File(f, file.getName()).toString());
				} catch (IOException e) {
				}
				continue;
			}
			if(f.lastModified() < expMillis){
				f.delete();
				continue;
			}
		}
	}

}
