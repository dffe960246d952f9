/*
 * Static version strings for the server framework, with VER built from the major and minor strings
 * at class load. LOG_VERSION, returned by getLogVer, prefixes the logger names used by the XML
 * config loader and the parser factory.
 */
package oz.version;

public class OZSERVERFRAMEWORKVER {
	
	static public String LOG_VERSION = "oz80";
	static final public String MAJOR_VERSION = "8.0.0101";
	static final public String MINOR_VERSION = "20200122 14:50.00";
	static public String VER = MAJOR_VERSION + "."+MINOR_VERSION;

	public OZSERVERFRAMEWORKVER() {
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
		return  " OZServerFrameWork Version : "+VER ;
	}

}
