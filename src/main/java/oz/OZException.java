/*
 * Application exception that keeps its own wrapped lower exception and an integer code, which
 * stays 0 unless set. toString builds a multi-line report of the masked message and the wrapped
 * exception, and subclasses append their own lines to it. The constructors that take a Throwable
 * but no code print its stack trace immediately; those given a code do not.
 */
package oz;

import java.io.PrintWriter;
import java.io.StringWriter;

import oz.framework.policy.ExceptionFactory;

public class OZException extends Exception {

    public OZException(String s) {
        super(s);
    }

    public OZException(String s,int code) {
        super(s);
        setCode(code);
    }

    public OZException(Throwable exception) {
        lower_exception = exception;
        if ( lower_exception != null )lower_exception.printStackTrace();
    }

    public OZException(Throwable exception, int code) {
        setCode(code);
        lower_exception = exception;
    }

    public OZException(String s,Throwable exception) {
        super(s);
        lower_exception = exception;
        if ( lower_exception != null )lower_exception.printStackTrace();
    }

    public OZException(String s,Throwable exception, int code) {
        super(s);
        setCode(code);
        lower_exception = exception;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        if( (getMessage() != null) && (getMessage().length() > 0) ) buffer.append(" Message   : "+getMessage()+"\n");
        if( lower_exception != null ) buffer.append(" Error     : "+lower_exception.toString()+"\n");

        return buffer.toString();
    }

    /**
     * Every message read through here, including inside toString, passes through
     * ExceptionFactory.maskMessage.
     */
    public String getMessage() {
        return ExceptionFactory.maskMessage(super.getMessage());
    }

    /**
	 * lower_exception 이 null 인 경우 무시하고
	 * 마지막에 자신의 스택 트레이스를 출력
	 * 
	 */
    public String getAllStackTrace() {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        if(lower_exception != null)
        lower_exception.printStackTrace(printer);
        // Both traces go into one StringWriter, so the result is the wrapped trace followed by
        // this exception's trace.
        printStackTrace(printer);
        return(writer.toString());
    }

    public void setCode(int code){
        this.code = code;
    }
    public int getCode(){
        return code;
    }

    protected Throwable lower_exception;
    protected int code = 0;
}
