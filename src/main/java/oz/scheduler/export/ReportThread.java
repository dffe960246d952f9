/*
 * Runs a report through oz.api.OZReportAPI, loaded by reflection, and appends the returned text to
 * a shared StringBuffer. A thread built with useDefaultMethod false needs isApiAvailable to have
 * succeeded first, because only that method sets runMethodWithParam. runToScheduler is looked up
 * on first use and cached in a static field. isSuccess reports whether the reflective call
 * returned without throwing.
 */
package oz.scheduler.export;

import com.ralreto.log4oz.OZLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class ReportThread extends Thread {
	private static Method runMethod = null;
	private static Method runMethodWithParam = null;
	private static boolean lookupDone = false;
	String content ;
	boolean success = false ;
	boolean useDefaultMethod ;
	StringBuffer output = null ;
	OZLog log;
	public ReportThread(OZLog log, StringBuffer output, String content, boolean useDefaultMethod) {
		this.useDefaultMethod = useDefaultMethod ;
		this.content = content ;
		this.log=log;
		this.output = output ;
	}
	/**
	 * Returns false if the class or the method cannot be found.
	 */
	public static boolean isApiAvailable() {
		if(!lookupDone) {
			try {
				Class cl = Class.forName("oz.api.OZReportAPI") ;
				runMethodWithParam = cl.getMethod("runToSchedulerWithParam", new Class[] {
						String.class, String.class, Object.class, 
						String.class } ) ;
			} catch (Exception e) {
				return false ;
			}
		}
		return runMethodWithParam != null ;

	}
	
	public boolean isSuccess() {
		return success ;
	}
	
	public void run() {
		String prepareContent = "" ;
		try {
			Class api = Class.forName("oz.api.OZReportAPI") ;
			
			Object apiObject = api.newInstance() ;

			String threadName = Thread.currentThread().getName().replace(':', '_') ;
			
			// The id passed to the API is the hash code of the current milliseconds joined to the
			// thread name, with its colons replaced.
			String instanceId = new Long(System.currentTimeMillis()) + "_" + threadName ;
			if(useDefaultMethod) {
				if(runMethod == null)
					runMethod = apiObject.getClass().
						getMethod("runToScheduler", new Class[] {
							String.class, String.class, Object.class, String.class } ) ;
				
				prepareContent = (String)runMethod.invoke(apiObject, new Object[] { content, 
					"^OZSEP^", log, instanceId.hashCode() + "" } ) ;
			} else {
				prepareContent = (String)runMethodWithParam.invoke(apiObject, new Object[] { content, 
					"^OZSEP^", log, instanceId.hashCode() + "" } ) ;
				
			}
			success = true ;
		} catch (Throwable e) {
			// Unwraps the exception thrown inside the API so that the log shows its real cause.
			if(e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e ;
				if(ite.getTargetException() != null) e = ite.getTargetException() ;
			}
			log.error("Applet Viewer ClassLoader Exception =" + e.getLocalizedMessage(), e) ;
			success = false ;
		}
		Object apiObject = null ;
		boolean curBody = false ;
		// Splitting on newlines and appending with no separator joins the lines and drops empty
		// ones, so a\n\nb becomes ab. After a failure prepareContent is empty, and nothing is
		// appended.
		for(StringTokenizer st = new StringTokenizer(prepareContent, "\n"); st.hasMoreTokens() ; ) {
			String aLine = st.nextToken() ;
			output.append(aLine) ;
		}
		// curBody is never set to true, so success stays as the API call left it.
		success = success || curBody ;
	}

}
