/*
 * Serves extended log requests on the server. Depending on the decoded type, it returns a thread
 * dump, the list of log file names, recent log records since a given time and offset, or the bytes
 * of one named log file. Each result is placed in a FrameworkResponseLogEx that is written once at
 * the end. IO, server and runtime failures are logged and turned into OZCPException, and server
 * errors keep their own code.
 */
package oz.framework.cp.message;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.server.ServerException;
import oz.util.StringUtil2;

public class FrameworkRequestLogEx extends FrameworkRequestLogExCM {

    public FrameworkRequestLogEx() {
    }

    public void fetchMessage(OZDataOutputStream os, HttpServlet caller, HttpServletRequest request) throws OZCPException {
        try {
            cat.debug("Reading Message is successfully completed");
            OZLogManager mgr = OZLogManager.getInstance();
            FrameworkResponseLogEx response = new FrameworkResponseLogEx();

            cat.debug("Function Type [" + getTypeName(getType()) + "]");

            response.setType(getType());
            translateEnv(response.getEnvironment());
            switch (getType()) {
              case GET_THREAD_DUMP:
            	String dump = null;
          	  // Any Throwable from the dump is reported as an OZCPException whose message includes
          	  // the running java.version property.
          	  try {
          		  dump = StringUtil2.threadDump();		
          	  } catch (Throwable t) {
          		  final String msg = 
          			  "Thread Dump is available in more than JRE1.5."
    			      + " your jre version is " 
    			      + System.getProperty("java.version") +".";
          		  throw new OZCPException(18000000, msg);
          	  }
          	  response.setThreadDump(dump);
          	  break;          	  
          	  
              case GET_LOG_LIST:
                  response.setLogList(mgr.getLogFileNames());
                  break;
              case GET_RECENT_LOG:
                  response.setRecentLogData(mgr.getRecentLogs(getLastSentTime(), getOffset(),true));
                  break;
              case GET_LOG_FILE:
                  // A file is read only when its name exactly matches an entry in the manager's
                  // current log file list. Any other name, or a null one, throws before getLogFile
                  // is called.
                  if (!isListedLogFile(mgr.getLogFileNames(), getFileName())) {
                      throw new OZCPException(18000000, "Requested log file is not available");
                  }
                  response.setData(mgr.getLogFile(getFileName()));
                  break;
              case GET_RECENT_LOG_EX:
                  // No data is set, so the response carries only type and environment.
                  break;

              default:
                throw new OZCPException(18000000, "Requested service is not supported in this version");
            }
            response.write(os);
        } catch (IOException e) {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(10901000, e.getMessage());
        } catch (ServerException e) {
            cat.error("Exception occured during fetching", e);
            throw new OZCPException(e.getErrorCode(), e.getMessage());
          } catch(RuntimeException e) {
 	 	     cat.error("RuntimeException occured during fetching", e);
 	 	     throw new OZCPException(18000000, e.getMessage());
            
        }
    }

    /**
     * Linear exact-match search that returns false when either argument is null. For example,
     * "b.log" against {"a.log","b.log"} gives true.
     */
    private static boolean isListedLogFile(String[] names, String name) {
        if (names == null || name == null) {
            return false;
        }
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return true;
            }
        }
        return false;
    }
}
