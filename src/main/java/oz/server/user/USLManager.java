/*
 * A singleton that loads the USL configuration through USLManagerConfiguration and picks one
 * lookup strategy from its flags. UseUserSecurityLogic selects LegacyUSLLogic (version 25) and
 * UseUserSecurityLogicVer30 selects CategoryUSLLogic (version 30). Client and server lookups are
 * delegated to that strategy. release() clears both singletons, so the next getReference rebuilds
 * from the file.
 */
package oz.server.user;

import com.ralreto.log4oz.OZLog;

import java.util.Properties;

import oz.framework.log.OZLogManager;
import oz.server.ConfigAccessor;
import oz.server.ServerException;
import oz.version.OZSERVERFRAMEWORKVER;

public class USLManager extends ConfigAccessor
{
	protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.USL-Manager");
	
	/**
	 * Stays null unless one flag is exactly "true". Check isUseUSL before calling getClientUSL or
	 * getServerUSL.
	 */
	USLLogic logic = null;
	
	private static USLManager instance = null;
	private USLManagerConfiguration configStore = null; 
	private boolean useUSL = false;
	private int uslVersion = 25;
	
	private USLManager(String cfgname) throws ServerException
	{
	    
		configStore = USLManagerConfiguration.open(cfgname, this);
		setConfigureObj(configStore);

		if (configure.getProperty("UseUserSecurityLogic") != null && configure.getProperty("UseUserSecurityLogic").equals("true")) 
		{
			useUSL = true;
			uslVersion = 25;
			logic = new LegacyUSLLogic(configure);
		}
		// A configuration with both flags set is rejected here, so a constructed manager holds at
		// most one strategy.
		if (configure.getProperty("UseUserSecurityLogicVer30") != null && configure.getProperty("UseUserSecurityLogicVer30").equals("true")) 
		{
			if (useUSL) {
				throw new ServerException(11101001,"USLManger","can't use old version USL & ver30 usl simultaneously");
			}
			useUSL = true;
			uslVersion = 30;
			logic = new CategoryUSLLogic(configure);
		}
	}

	public void release() {
		instance=null;
		USLManagerConfiguration.reset();
	}

	/**
	 * cfgname is read only when no instance exists. Later calls return the existing manager
	 * whatever name they pass.
	 */
	public final static USLManager getReference(String cfgname) throws ServerException
	{
		if (instance == null) 
		{
			instance = new USLManager(cfgname);
		}

		return instance;

	}

	public final Properties getConfiguration()
	{
	    
		return configure.getProperties();

	}
    
	public final void setConfiguration(Properties prop) throws ServerException 
	{  
		configure.applyProperties(prop);
	}

	public final boolean isUseUSL()
	{ 
		return useUSL; 
	}
	
	public final int getUSLVersion()
	{
		return uslVersion;
	}
	/**
	 * 설정된 USL 로직으로 Client USL 클래스 이름을 결정한다.
	 */
	public final String getClientUSL(String uslName, String path)
	{
		// Both branches call the strategy once; the debug branch only logs the result before
		// returning it.
		if (cat.isDebugEnabled()) {
			String uslClass = logic.getClientUSL(uslName, path);
			cat.debug("getClientUSL(" + uslName + ", " + path + "): " + uslClass);
			return uslClass;
			
		}
        return logic.getClientUSL( uslName, path);    
	}




	/**
	 * 설정된 USL 로직으로 Server USL 클래스 이름을 결정한다.
	 */
	public final String getServerUSL(String uslName, String path)
	{
		if (cat.isDebugEnabled()) {
			String uslClass = logic.getServerUSL(uslName, path);
			cat.debug("getServerUSL(" + uslName + ", " + path + "): " + uslClass);
			return uslClass;
		}
		return logic.getServerUSL(uslName, path);
	}
}
