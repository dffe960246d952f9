/*
 * Checked exception that keeps its own integer error code, message and origin Throwable in private
 * fields instead of using Exception's message and cause. All constructors and all setError
 * overloads funnel into one three-argument form. The no-argument constructor and the setError
 * calls without a code use -1905, while the message-only constructor uses 0. getMessage,
 * getErrorMessage and toString all read the stored fields, so calling setError after construction
 * changes what every caller sees.
 */
package oz.cp.message;

public class OzcmException extends Exception {

	private int     errorCode 		= 0;
	private String 	errorMessage	= null;
        private Throwable originError   = null;

	public OzcmException(int iErrorCode, String sErrorMessage, Throwable originError){
		this.errorCode = iErrorCode;
		this.errorMessage = sErrorMessage;
                this.originError = originError;
	}
	
	public OzcmException(int iErrorCode, String sErrorMessage){
		this(iErrorCode, sErrorMessage, null);
	}

	/**
	 * Same as the (int, String) constructor with the argument order swapped.
	 */
	public OzcmException(String sErrorMessage, int iErrorCode){
		this(iErrorCode, sErrorMessage, null);
	}

	public OzcmException(){
		this(-1905, "", null);
	}

	public OzcmException(String sErrorMessage){
		this(0, sErrorMessage, null);
	}

	/**
	 * Final and returns the stored field, so Exception's own message (never passed to super here)
	 * is ignored; it can be null if null was given.
	 */
	public final String getMessage(){
		return errorMessage;
	}

	public final int getErrorCode(){
		return errorCode;
	}

        public final Throwable getOriginError(){
                return originError;
        }
	
	public String getAllMessages() {
	    return getMessages();
	}
	
	/**
	 * Appends a newline after each entry of getMessageArray; with the base one-element array,
	 * message "x" gives "x\n" and a null message gives "null\n".
	 */
	public String getMessages() {
	    String msgRet = "";
	    String m[] = getMessageArray();
	    for(int i = 0; i < m.length; i++) {
	        msgRet += m[i] + "\n";
	    }
	    
	    return msgRet;
	}
	
	/**
	 * Builds a one-element array holding getMessage(); getMessages reads this method, so an
	 * override here changes both.
	 */
	public String[] getMessageArray() {
		java.util.Vector vec = new java.util.Vector();
		vec.addElement(getMessage());

		String en[] = new String[vec.size()];
		vec.copyInto(en);
		
		return en;
	}
	
	public String getAllInformation(){
		// Only positive codes are shown: code 42 with message "m" gives "[Error Code : 42] m",
		// while 0 or -1905 return the bare message.
		if(errorCode > 0) return "[Error Code : " + errorCode + "] " + errorMessage;
		
		return errorMessage;
	}

        public final int getResultCode() {
	    return getErrorCode();
        }
	
	public final String getErrorMessage(){
		return errorMessage;
	}

	public final void setError(int iErrorCode, String sErrorMessage, Throwable originError) {
		this.errorCode = iErrorCode;
		this.errorMessage = sErrorMessage;
                this.originError = originError;
	}
        
	public final void setError(int iErrorCode, String sErrorMessage) {
		setError(iErrorCode, sErrorMessage, null);
	}
	
        public final void setError(String sErrorMessage, Throwable originError) {
		setError(-1905, sErrorMessage, originError);
	}

	public final void setError(String sErrorMessage) {
		setError(-1905, sErrorMessage, null);
	}

	/**
	 * Final, so subclasses share this format, e.g. code 5 and message "a" give "<OZCM
	 * EXCEPTION>[ErrorCode:5][ErrorMsg:a]".
	 */
	public final String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("<OZCM EXCEPTION>");
		sb.append("[ErrorCode:");
		sb.append(this.errorCode);
		sb.append("]");		
		sb.append("[ErrorMsg:");
		sb.append(this.errorMessage);
		sb.append("]");
		return sb.toString();
	}

}
