/*
 * Immutable record of one log event, captured at construction: categories, numeric priority,
 * message, the throwable's stack trace as text, time and creating thread. A class-wide start time,
 * set when the class loads, gives a reference point for the per-event timestamps.
 */
package com.ralreto.log4oz;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class OZLogPacket {
	private static long startTime = System.currentTimeMillis();

	private final String subCategory;
	private final String category;
	private final int priority; // LOG priority

	private final String message;

	private final boolean isThrowable;
	private final String throwableText;

	private final long timeStamp;
	private final String threadName;

	/**
	 * 전송할Log를 생성한다.
	 */
	public OZLogPacket( String _subCategory, String _category, int _priority, String _message, Throwable t ) {

		subCategory = _subCategory;
		category = _category;
		priority = _priority;
		// A null message becomes an empty string, so getMessage never returns null.
		message = _message == null ? "" : _message;

		if ( t == null ) {
			throwableText = null;
			isThrowable = false;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// The autoflushing PrintWriter pushes each trace line through to the byte buffer.
				t.printStackTrace( new PrintWriter( baos, true ) );
				baos.flush();
			} catch ( Exception ex ) {}
			// Decodes with the platform default charset. Without a throwable, getThrowable returns
			// null and isThrowable returns false.
			throwableText = new String( baos.toByteArray() );
			isThrowable = true;
		}

		timeStamp = System.currentTimeMillis();
		threadName = Thread.currentThread().getName();
	}

	public static long getStartTime() {
		return startTime;
	}

	public long getTimeStamp() { return timeStamp; }

	public String getThreadName() { return threadName; }


	public int getPriority() { return priority; }

	public String getSubCategory() { return subCategory; }


	public String getMessage() { return message; }


	public boolean isThrowable() { return isThrowable; }

	public String getThrowable() { return throwableText; }
}
