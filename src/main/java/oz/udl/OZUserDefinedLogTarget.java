/*
 * Declares the request-level details that a user-defined log target exposes: client IP, servlet
 * request, servlet, user ID and processor ID.
 */
package oz.udl;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public interface OZUserDefinedLogTarget{

    public String getIPAddress();

    public HttpServletRequest getHttpRequest();

    public HttpServlet getHttpServlet();

    public String getUserID();
    
    public String getProcessorID();
}
