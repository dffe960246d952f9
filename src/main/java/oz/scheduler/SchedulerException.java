/*
 * Checked exception for scheduler failures that carries a numeric error code, 0 unless given, and
 * the exception it wraps or itself.
 */
package oz.scheduler;

import java.io.Serializable;

public class SchedulerException extends Exception
    implements Serializable
{
    private Exception originEx; // original exception
    private int errorCode = 0;  // error code

    public SchedulerException(String errorMsg)
    {
        super(errorMsg);
        // With nothing wrapped, originEx refers to this exception itself, so getOriginEx returns
        // it rather than null.
        originEx = this;
    }
    
    public SchedulerException(int errorCode, String errorMsg)
    {
        super(errorMsg);
        this.errorCode = errorCode;
        originEx = this;
    }
    
    public SchedulerException(String errorMsg, Exception originEx)
    {
        // The wrapped exception's message is appended on a second line, and the exception is kept
        // only in originEx, so getCause stays null.
        super(errorMsg + "\n" +
            "[Original Exception : " + originEx.getMessage() + "]");

        this.originEx = originEx;
    }
    
    public SchedulerException(int errorCode, String errorMsg, Exception originEx)
    {
        super(errorMsg + "\n" +
            "[Original Exception : " + originEx.getMessage() + "]");

        this.errorCode = errorCode;
        this.originEx = originEx;
    }

    public Exception getOriginEx()
    {
        return originEx;
    }

    public int getErrorCode(){
        return this.errorCode;
    }
}
