/*
 * Extends OZCategory so that error messages, and the stack traces of error throwables, also
 * collect in an in-memory buffer that getErrorMessage drains.
 */
package com.ralreto.log4oz;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class OZCategory2 extends OZCategory {

	StringBuffer errorBuffer = new StringBuffer();

	public OZCategory2(String _category) {
		super( _category );
	}

	public void error(Object message) {
		super.error( message );
		errorBuffer.append( message );
	}

	public void error(Object message, Throwable t) {
		// The message and trace are appended even when the parent skipped logging for a NoLoggable
		// throwable.
		super.error( message, t );
		errorBuffer.append( message );
		errorBuffer.append( makeStackTrace( t ) );
	}

	public String getErrorMessage() {

		String errorMessage = errorBuffer.toString();
		// Clearing the buffer after reading means each message is returned only once.
		errorBuffer.setLength( 0 );
		return errorMessage;
	}

	public String makeStackTrace( Throwable t ) {

		if ( t == null ) return "";
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			t.printStackTrace( new PrintStream( baos ) );
			baos.flush();
			return new String( baos.toByteArray() );
		} catch( Exception ex ) {
			return "";
		}
	}
}
