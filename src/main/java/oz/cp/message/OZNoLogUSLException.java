/*
 * Subclass of OzcmException that adds only the NoLoggable interface; each of its five constructors
 * passes its arguments unchanged to the matching superclass constructor, so code, message and
 * origin error behave as in the parent.
 */
package oz.cp.message;

import com.ralreto.log4oz.NoLoggable;

public class OZNoLogUSLException extends OzcmException  implements NoLoggable {

	public OZNoLogUSLException(int iErrorCode, String sErrorMsg, Throwable originError) {
		super(iErrorCode, sErrorMsg, originError);	
	}
	
	public OZNoLogUSLException(int iErrorCode, String sErrorMsg) {
		super(iErrorCode, sErrorMsg);
	}
	
	public OZNoLogUSLException(String sErrorMsg, int iErrorCode) {
		super(sErrorMsg, iErrorCode);
	}
	
	public OZNoLogUSLException() {
		super();
	}
	
	public OZNoLogUSLException(String sErrorMsg) {
		super(sErrorMsg);
	}
}
