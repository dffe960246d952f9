/*
 * Appends formatted log packets to one file and rolls it into numbered backups once the written
 * length reaches maxSize. The constructor opens the file and seeds currentSize from the file's
 * length. writeLog formats the packet with LogFormatter, appends any throwable text, optionally
 * flushes, and then checks the size. rotate closes the writer, shifts the backups and reopens the
 * file. writeLog is synchronized, so writing and rotation share writer and currentSize under one
 * lock, and release closes the writer.
 */
package com.ralreto.log4oz.file;

import com.ralreto.log4oz.LogWriter;
import com.ralreto.log4oz.OZLogPacket;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import oz.util.SortProperties;

public class RollingFileWriter implements LogWriter {

	private LogFormatter formatter = null;

	private BufferedWriter writer = null;

	private final String filePath;
	private final boolean append;
	private final int maxBackups;
	private final long maxSize;
	private final boolean autoFlush;
	/**
	 * Grows by String.length of each write, which counts characters rather than encoded bytes. It
	 * is seeded with the file length in bytes.
	 */
	private long currentSize = 0;
	private final String encoding;

	private final int bufferSize = 8192;

	public RollingFileWriter(String filePath, boolean append,
			int maxBackups, long maxSize, boolean autoFlush,String encoding)
			throws UnsupportedEncodingException {
		this.filePath = filePath;
		this.append = append;
		this.maxBackups = maxBackups;
		this.maxSize = maxSize;
		this.autoFlush = autoFlush;
		this.encoding = encoding;
		this.formatter = new LogFormatter();
		open();
		// Runs after open. When append is false, FileOutputStream has already truncated the file,
		// so the count starts at 0. When append is true, the existing size counts toward maxSize.
		readFileLength();
	}
	public synchronized void writeLog(OZLogPacket logPacket) {
		try{
			// The writer is null after a reopen in rotate failed. Another open is tried here, and
			// if it fails again the packet is dropped.
			if (writer == null) {
				try {
					open();
				} catch (IllegalStateException e) {
					return;
				}
			}
			//write message
			String formatLog = formatter.format(logPacket);
			writer.write(formatLog);
			currentSize += formatLog.length();
			if(logPacket.isThrowable()){
				formatLog = logPacket.getThrowable();
				writer.write(formatLog);
				currentSize += formatLog.length();
			}
			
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

	private void rotate() throws IOException {
		closeWriter();
		writer = null;
		// With maxBackups 3, the steps are: delete .3, move .2 to .3, move .1 to .2, then move the
		// live file to .1. With 0 nothing is renamed, and the reopen either appends to or
		// truncates the same file, depending on append.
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
		try {
			open();
		} catch (UnsupportedEncodingException e) {
			throw new IOException(e.toString());
		} catch (IllegalStateException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * A null or empty encoding uses the platform default charset. UnsupportedEncodingException
	 * passes through, while other open failures become IllegalStateException.
	 */
	private void open() throws UnsupportedEncodingException {
		try {
			if (encoding == null || encoding.length() == 0){
				FileOutputStream fop = new FileOutputStream(filePath, append);
				OutputStreamWriter ow = new OutputStreamWriter(fop);
				writer = new BufferedWriter(ow, bufferSize);
			}else{
				FileOutputStream fos = new FileOutputStream(filePath, append);
				OutputStreamWriter os= new OutputStreamWriter(fos, encoding);
				writer = new BufferedWriter(os, bufferSize);				
			}
		} catch (UnsupportedEncodingException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new IllegalStateException("Cannot open log file " + filePath, ex);
		}
	}

	private void readFileLength() {
		File theFile = new File(filePath);
		currentSize = theFile.length();
	}

	/**
	 * The field is not cleared here. rotate nulls it itself before reopening.
	 */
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
