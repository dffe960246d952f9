/*
 * Writes each packet's raw message text to one file and rolls it into numbered backups once the
 * written character count reaches maxSize. The constructor opens the file and seeds the count from
 * the file length. writeLog appends, optionally flushes and checks the size, and rotate shifts the
 * backups and reopens. Unlike the formatting writer, it uses only the platform charset and reports
 * no open errors.
 */
package com.ralreto.log4oz.file;

import com.ralreto.log4oz.LogWriter;
import com.ralreto.log4oz.OZLogPacket;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import oz.util.SortProperties;

public class SimpleRollingFileWriter implements LogWriter {

	private BufferedWriter writer = null;

	private final String filePath;
	private final boolean append;
	private final int maxBackups;
	private final long maxSize;
	private final boolean autoFlush;
	private long currentSize = 0;

	private final int bufferSize = 8192;

	public SimpleRollingFileWriter(String filePath, boolean append,
			int maxBackups, long maxSize, boolean autoFlush) {
		this.filePath = filePath;
		this.append = append;
		this.maxBackups = maxBackups;
		this.maxSize = maxSize;
		this.autoFlush = autoFlush;
		open();
		readFileLength();
	}
	public synchronized void writeLog(OZLogPacket logPacket) {
		try{
			if (writer == null) {
				// open swallows its errors and leaves writer null, so this second check drops the
				// packet instead of writing to nothing.
				open();
				if (writer == null) {
					return;
				}
			}
			//write message
			String formatLog = logPacket.getMessage();
			writer.write(formatLog);
			currentSize += formatLog.length();
			
			if (autoFlush) {
				writer.flush();
			}
			// check rolling
			if (currentSize >= maxSize) {
				writer.flush();
				currentSize = 0;
				rotate();
			}
		}catch(IOException e){}
	}

	public void setProperty(SortProperties properties) throws Exception{
	}

	/**
	 * With maxBackups 2, the steps are: delete .2, move .1 to .2, then move the live file to .1.
	 * When the reopen fails, writer stays null until the next writeLog retries it.
	 */
	private void rotate() {
		closeWriter();
		writer = null;
		if (maxBackups > 0) {
			File oldestFile = new File(filePath + '.' + maxBackups);
			if (oldestFile.exists()) {
				oldestFile.delete();
			}
			for (int i = maxBackups - 1; i >= 1; i--) {
				File oldFile = new File(filePath + "." + i);
				if (oldFile.exists()) {
					File newFile = new File(filePath + '.' + (i + 1));
					oldFile.renameTo(newFile);
				}
			}
			File newFile = new File(filePath + "."	+ 1);
			new File(filePath).renameTo(newFile);
		}
		// reopen the log file
		open();
	}

	/**
	 * When append is false, the file is truncated on every open, including each reopen after
	 * rotation.
	 */
	public void open(){
		try {
			FileOutputStream fop = new FileOutputStream(filePath, append);
			OutputStreamWriter ow = new OutputStreamWriter(fop);
			writer = new BufferedWriter(ow, bufferSize);
		} catch (IOException ex) {
		}
	}

	private void readFileLength() {
		File theFile = new File(filePath);
		currentSize = theFile.length();
	}

	private void closeWriter() {
		if (writer != null) {
			try {
				writer.flush();
				writer.close();
			} catch (IOException ex) {
			}
		}
	}

	public void release() {
		closeWriter();
	}

}
