/*
 * Prints system and scheduler version details from the property set returned by
 * OutterAPI.getSchedulerVersions: OS name and version, an optional CPU count, Java vendor and
 * version, and the scheduler's main version. A SchedulerException ends the process with status 1.
 */
package oz.admin.shell.scheduler;

import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.OutterAPI;
import oz.util.SortProperties;

/**
 * 스케줄러 버전 정보를 내보낸다.<br>
 * 정보 종류
 * <ul>
 * <li>system
 * <li>JVM
 * </ul>
 */
public class SCVersion extends SchedulerCommand {
	
	public SCVersion() {
	}

	public void execute(ServerInfo serverInfo, Object cpInstance)	{
		OutterAPI				outterAPI				= (OutterAPI)cpInstance;	// 원격 객체
		SortProperties			props					= null;						// 버전 관련 정보
		String					cpuCount				= null;
		
		out.println();		   
		out.println("**** Listing scheduler informations.");
		out.println();		   

				
		//
		// 스케줄러 버전 정보
		//
		try {
			props					= outterAPI.getSchedulerVersions();
			
			out.println("-- SYSTEM -----------------------------------------------");
			out.println("OS Name                      : " + props.getProperty("os.name"));
			out.println("OS Version                   : " + props.getProperty("os.version"));
			cpuCount				= props.getProperty("cpu.count");
			// The CPU count line is skipped when the property is missing or empty, while the other
			// properties are printed whatever their value.
			if (null!=cpuCount && 0!=cpuCount.length())
				out.println("CPU Count                    : " + cpuCount);
			out.println("Java Vendor                  : " + props.getProperty("java.vendor"));
			out.println("Java Version                 : " + props.getProperty("java.version"));
			out.println("-- OZ-Scheduler -----------------------------------------");
			out.println("Main Version                 : " + props.getProperty("scheduler.version"));
		} catch(SchedulerException e) {
			out.println("Failed to retrieve scheduler version informations :\n" + e.getMessage());
			System.exit(1);
		} // end of catch
			
	} // end of execute

} // end of class
