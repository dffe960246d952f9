/*
 * Static version strings for the scheduler. VER joins the major and minor strings with a dot once,
 * when the class loads, so assigning new values to these public fields later does not change VER.
 */
package oz.version;

public class OZSCHEDULERVER {
	
	static public String MAJOR_VERSION = "8.0.0101";
	static public String MINOR_VERSION = "20200122 14:50.00";
	static public String LOG_VERSION = "oz80";
	static public String VER = MAJOR_VERSION + "."+MINOR_VERSION;

	public OZSCHEDULERVER() {
		super();
		
	}
	
	static public String getLogVer(){
		return LOG_VERSION;
	}
	
	
	static public String getMajor(){
		return MAJOR_VERSION;
	}
	
	static public String getMinor(){
		return MINOR_VERSION;
	}
	
	static public String getVersion(){
		return VER;
	}
	
	
	static public String getFullVersion(){
		return  " OZScheduler Version : "+VER;
	}

}
