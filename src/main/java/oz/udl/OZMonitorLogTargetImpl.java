/*
 * Records one monitoring log event: a mark string, a time and memory figures fixed at
 * construction, plus a request context that is read again on every getter call rather than copied.
 * Service code, status, parameters, DB session IDs and execution time are reported only when the
 * mark is "end", compared case-insensitively. For any other mark those getters return -1 or an
 * empty string. All other getters pass straight through to the context, so they reflect its state
 * at the moment of the call.
 */
package oz.udl;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.context.RequestContext;

public class OZMonitorLogTargetImpl implements OZMonitorLogTarget{

    private String     mark;
    private RequestContext context;

    private long serviceTime;
    private long freeMemory;
    private long totalMemory;

    public OZMonitorLogTargetImpl(RequestContext com, String mark, long time, long freeMemory, long totalMemory){

        this.context = com;
        this.mark = mark;
        this.serviceTime = time;

        this.freeMemory = freeMemory;
        this.totalMemory = totalMemory;
    }

    public String getMark(){

        return mark;
    }

    /**
     * The "thread ID" is the context object's hash code, not a JVM thread identifier, so two
     * different contexts can report the same value.
     */
    public int getThreadID(){

        return this.context.hashCode();
    }

    public long getServiceTime(){

        return this.serviceTime;
    }

    public long getFreeMemory(){

        return this.freeMemory;
    }

    public long getTotalMemory(){

        return this.totalMemory;
    }

    public int getServiceCode(){

        // A null mark falls through to -1 because the literal's equalsIgnoreCase returns false for
        // null.
        if("end".equalsIgnoreCase(mark)) return context.getServiceCode();

        return -1;
    }

    public int getServiceStatus(){

        if("end".equalsIgnoreCase(mark)) return context.getServiceStatus();

        return -1;
    }

    public String getServiceParameter(){

        if("end".equalsIgnoreCase(mark)) return context.getServiceParameterString();

        return "";
    }

    public String getDBSessionID(){
        if("end".equalsIgnoreCase(mark)) return context.getDBSessionIDList();
        return "";
    }

    public long getExecuteTime(){

        // The passed-in time is treated as the end time; e.g. a context start of 1000 and a time
        // of 1350 give 350, in whatever unit both values share.
        if("end".equalsIgnoreCase(mark)) return this.serviceTime - context.getStartTime();

        return -1;
    }

    public String getIPAddress(){

        return this.context.getClientIP();
    }

    public HttpServletRequest getHttpRequest(){

        return this.context.getHttpRequest();
    }

    public HttpServlet getHttpServlet(){

        return this.context.getHttpServlet();
    }

    public String getUserID(){

        return this.context.getUser();
    }

    public String getErrorMsg(){

        return this.context.getErrorMsg();
    }

    public String getErrorStackTrace(){

        return this.context.getErrorStackTrace();
    }

    public int getErrorCode(){

        return this.context.getErrorCode();
    }
    
    public String getThreadName(){

        return this.context.getThreadName();
    }
    
    public String getDBConns(){
        return this.context.getDBConns();
    }

    /**
     * The processor ID is always an empty string here.
     */
    public String getProcessorID(){
    	return "";
    }
}
