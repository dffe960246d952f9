/*
 * Runs one report task in memory on its own thread by loading the report API class by name and
 * calling its runToSchedulerByMemory method through reflection. The caller reads the returned
 * Hashtable with getResult once the thread has ended. On failure, the error text is appended to
 * the shared output buffer, the error is logged, and result stays null.
 */
package oz.scheduler.result;

import com.ralreto.log4oz.OZLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class MemoryReportThread extends Thread {
	/**
	 * The Method is looked up once and shared by every instance.
	 */
	private static Method runMethod = null;
	String taskInfo;
	OZLog log;
	boolean success = false;
	Hashtable result = null;
	StringBuffer output = null;
	
	public MemoryReportThread(OZLog log, StringBuffer output, String taskInfo) {
		this.taskInfo = taskInfo;
		this.log = log;
		this.output = output;
	}

	public Hashtable getResult() {
		return result;
	}
	
	public void run() {
		try {
                        Object obj = Class.forName("oz.api.OZReportAPI").newInstance();

			if (runMethod == null) {
				runMethod = obj.getClass().getMethod("runToSchedulerByMemory",new Class[] { String.class, String.class, Object.class,String.class});
			}

			// The key passed as the last argument is the hash code, as a decimal string, of the
			// current time plus the thread name with colons turned into underscores, e.g.
			// "123_Thread-3".hashCode().
			String clStr = Thread.currentThread().getName().replace(':', '_');
			String clName = System.currentTimeMillis()+"_"+ clStr;
				result = (Hashtable) runMethod.invoke(obj,new Object[] {taskInfo, "^OZSEP^", log ,clName.hashCode()+""});
			success = true;
		} catch (Throwable e) {
			// The reflective call wraps the API's own exception, so it is unwrapped to report the
			// real cause.
			if (e instanceof InvocationTargetException) {
		        InvocationTargetException t = (InvocationTargetException) e;
		        if (t.getTargetException() != null) {
		          e = t.getTargetException();
		        }
			}
			output.append("oz app error " + e.getMessage());
			log.error("Applet Viewer ClassLoader Exception =" + e.getLocalizedMessage(), e);
			success = false;
		}
	}
	
}
