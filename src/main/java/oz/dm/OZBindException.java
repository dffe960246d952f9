/*
 * Bind-time exception that adds a component name, its own error code and an origin error on top of
 * OZCPException, which receives only the message. The message helpers walk the origin chain one
 * level at a time through ImmediateError.getOriginError and stop at the first Throwable that is
 * not an ImmediateError. getErrorCode treats -1905 as unset and falls back to the origin's code,
 * and the formatting helpers add the code only when it is above 10000.
 */
package oz.dm;

import java.util.Vector;

import oz.ImmediateError;
import oz.framework.cp.OZCPException;

public class OZBindException extends OZCPException implements ImmediateError {
    private Throwable originError;
    /**
     * -1905 marks no explicit code; getErrorCode then looks at the origin error.
     */
    private int errorCode2 = -1905;
    private String occuredComponentName;
    
    public OZBindException(int errorCode, String occuredComponentName, String message, Throwable originError) {
        super(message);
        
        this.occuredComponentName = occuredComponentName;
        this.errorCode2 = errorCode;
        this.originError = originError;
    }
    public OZBindException(int errorCode, String occuredComponentName, String message) {
        this(errorCode, occuredComponentName, message, null);
    }
    
    public OZBindException(String occuredComponentName, String message, Throwable originError) {
        this(-1905, occuredComponentName, message, originError);
    }
    
    public OZBindException(String occuredComponentName, String message) {
        this(-1905, occuredComponentName, message, null);
    }
    
    public OZBindException(String message) {
        this(-1905, "", message, null);
    }
    
    public Throwable getOriginError() { return originError; }
    
    public String getOccuredComponentName() { return occuredComponentName; }

    
    /**
     * E.g. an instance whose origin is an IOException gives two lines: this class's name with its
     * message, then "java.io.IOException: " plus that message; the IOException's own cause is not
     * followed.
     */
    public String getMessages() {
        String result = "";

        Throwable tmp = this;
        while (tmp != null) {
            result += tmp.getClass().getName() + ": " + tmp.getMessage() + "\n";

            if (tmp instanceof ImmediateError)
                tmp = ((ImmediateError)tmp).getOriginError();
            else
                tmp = null;
        }		

        return result;
    }

    /**
     * Same walk as getMessages, with one array element per level and no newlines.
     */
    public String[] getMessageArray() {
        Vector vec = new Vector();

        Throwable tmp = this;
        while (tmp != null) {
            vec.addElement(tmp.getClass().getName() + ": " + tmp.getMessage());

            if (tmp instanceof ImmediateError)
                tmp = ((ImmediateError)tmp).getOriginError();
            else
                tmp = null;
        }

        String en[] = new String[vec.size()];
        vec.copyInto(en);

        return en;
    }
    
    /**
     * Codes of 10000 or below are left out, e.g. 10001 gives "[Error Code : 10001] msg" but -1905
     * gives just the message.
     */
    public String getMessageWithCode() {
        int err = getErrorCode();

        String err_prefix = "";
        if(err > 10000) err_prefix = "[Error Code : " + err + "] ";

        return err_prefix + getMessage();
    }

    public String getAllInformation() {
        int err = getErrorCode();

        String err_prefix = "";
        // The message-only constructor sets an empty name, which gives a "<> " prefix; only a null
        // name leaves it out.
        if(occuredComponentName != null) err_prefix = "<" + occuredComponentName + "> ";
        if(err > 10000) err_prefix += "[Error Code : " + err + "] ";

        return err_prefix + getMessage();
    }
    

    public int getErrorCode() {
        // If the origin is an ImmediateError, its getErrorCode is used, and another
        // OZBindException there can fall back further in turn; otherwise -1905 is returned.
        if(errorCode2 == -1905){
            if((getOriginError() != null) && (getOriginError() instanceof ImmediateError))
                return ((ImmediateError)getOriginError()).getErrorCode();
        }
        return errorCode2;
    }
}
