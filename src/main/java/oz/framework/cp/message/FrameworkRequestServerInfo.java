/*
 * Answers server monitoring and administration queries chosen by a numeric type: handler count,
 * garbage collection, monitor log, versions, memory status, system properties, license reload,
 * limit reset and thread dump. Most cases fill the response and fall through to the single write
 * at the end. Types 424 and 431 write at once and return after marking the service OK. Unknown
 * types throw 10903000, I/O errors map to 10901000, and ServerException keeps its own code.
 */
package oz.framework.cp.message;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.context.MonitorLogManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.license.LicenseHolder;
import oz.server.LicenseManager;
import oz.server.ResourceManager;
import oz.server.ServerException;
import oz.server.monitor.MemoryStatus;
import oz.server.monitor.Versions;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;

public class FrameworkRequestServerInfo extends FrameworkRequestServerInfoCM {

	@Override
	public void fetchMessage(OZDataOutputStream o, HttpServlet servlet, HttpServletRequest request) throws OZCPException {
		
		try {
			cat.debug("Reading Message is successfully completed");
			
			MonitorLogManager monitor = ResourceManager.getInstance().getMonitor();
			FrameworkResponseServerInfo r = new FrameworkResponseServerInfo();
	
			cat.debug("Function Type [" + OZCPMessageAbstract.getTypeName(getType()) + "]");
		
			r.setType(getType());
			
			translateEnv(r.getEnvironment());
	
			switch (getType()) {
				// 현재 handler의 수를 요청한다.
				case 414:
					r.setHandlerCount(monitor.getActiveCount());
					break;
				case 412:
					// The response for this type carries nothing beyond the type and environment.
					Runtime.getRuntime().gc();		//system gc.
					cat.info("Did garbage collection!!");
					break;
				// 로그 파일의 내용을 요청한다.
				case 419:
					r.setLogContent(monitor.downloadMonitorLog());
					break;
				// Admin 로그인 
				case 424:
					// Returning early skips the shared write at the end, so the response is
					// written only once, and the service is marked OK first.
					r.write(o);
					setServiceOK();
					return;
				// 라이센스 정보를 요청한다.
				case 431:
					// Clients reporting a version below 20060206 get error 10903000 instead of a
					// response.
					if(env.getCPYourVersion() >= 20060206){
						r.write(o);
						setServiceOK();
						return;
					}else{
						throw new OZCPException(10903000,
								"License infomation requested service is not supported in this version");
					}
				// 서버 버전정보를 요청한다.
				case 411 :
					r.setVersion(new Versions());
					break;
				case 413 :
					r.setMemoryInfo(new MemoryStatus());
					break;
				case 432:
					{
						OZAttributeList varlist = new OZAttributeList();
						Properties reprop = System.getProperties();
						Enumeration keys = null;
						String tmpkey = "";
						r.setSystemProperty(varlist);
						// propertyNames also yields keys that come only from default properties,
						// so those are copied as well.
						keys = reprop.propertyNames();
						while(keys.hasMoreElements()){
							tmpkey = (String) keys.nextElement();
							varlist.put(tmpkey,reprop.getProperty(tmpkey));
						}	//while
						setServiceOK();
						break;
					}
				case 434:
					// The result of loading the license file, with the fixed arguments 1 and null,
					// is stored on the response.
					r.setLicenseError( LicenseManager.loadLicenseOrMessage(ResourceManager.getInstance().getPathProperties().getLicenseFileName(), LicenseHolder.getLicenseName(), LicenseHolder.getLicenseType(), 1, null) );
					break;
				case 1802 :
					LicenseManager.initLimits();
					break;
				case 433:
					String threaddump = null;
					// Throwable is caught so that any failure of the dump still leaves text in the
					// response, a message that includes the running java.version.
					try{
						threaddump = StringUtil2.threadDump();
					}catch(Throwable et){
						String msg = "Thread Dump is available in more than JRE1.5. your jre version is " + System.getProperty("java.version") + ".";
						threaddump = msg + "\r\n";
					}
					r.setThreadDump(threaddump);
					break;
				default:
					throw new OZCPException(10903000,		//requested service is not currently supported.
										"Requested service is not supported in this version");
			}
		
			r.write(o);
			
		} catch (IOException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(10901000, e.getMessage());
		} catch (ServerException e) {
			cat.error("Exception occured during fetching", e);
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		}
	}
		
}
