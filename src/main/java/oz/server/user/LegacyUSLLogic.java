package oz.server.user;

import com.ralreto.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.server.ConfigFile;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Version 2.5 lookup: keys are "<path>/<uslName>_CLIENT" or "_SERVER", tried from the most
 * specific prefix upwards.
 */
public class LegacyUSLLogic implements USLLogic
{
    protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.USL-Manager");
    private ConfigFile config;
    
    public LegacyUSLLogic(ConfigFile config )
    {
        this.config = config;
    }
    
	/**
	 * Client USL 결정 로직<br>
	 *  1. 작업에 해당하는 USL이 있으면 그것을 설정<br>
	 *  2. 없으면 상위 경로에 해당하는 USL을 차례로 찾아 설정<br>
	 *  3. 이것도 없으면 Default USL을 설정.<br>
	 *  Default 설정이 비어 있고 상위 경로에도 USL이 없으면 null
	 */
	public String getClientUSL(String uslName, String path)
	{
	    String uslClass = null;

	    String mesg_errtext = "[USL name : " + uslName +  "] " + "Can't get a report file. ";

	    if (cat.isDebugEnabled()) {
			cat.debug("getClientUSL(" + path + ", " + uslName + ")");
		}

	    // Example: path "/a/b", name "r" gives "/a/b/r"; the trailing slash added next makes the
	    // first parentPath call return "/a/b/r" itself.
	    path = (path.endsWith("/") ? path : path + "/") + uslName;

	    //
	    //  하위 경로부터 상위 경로로 찾아 올라간다.
	    //
	    String parentPath = null;

	    parentPath = path + "/";

	    if (parentPath != null) {
	        // Tries "/a/b/r", "/a/b", "/a"; stops before the root because parentPath returns null
	        // at index 0.
	        while ( (parentPath = parentPath(parentPath)) != null) {
	            if ((uslClass = config.getProperty(parentPath + "_CLIENT")) != null) {
	                return uslClass;
	            }
	        }
	    }
	    uslClass = config.getProperty("OZDefault_CLIENT");
	    if (uslClass != null) {
	        cat.info("use OZDefault_CLIENT USL logic: " + uslClass);
	    }
	    return uslClass;
	}

	/**
	 * Server USL 결정 로직<br>
	 *  1. 작업에 해당하는 USL이 있으면 그것을 설정<br>
	 *  2. 없으면 상위 경로에 해당하는 USL을 차례로 찾아 설정<br>
	 *  3. 이것도 없으면 Default USL을 설정.<br>
	 *  Default 설정이 비어 있고 상위 경로에도 USL이 없으면 null
	 */
	public String getServerUSL(String uslName, String path)
	{
	    String uslClass = null;

	    String mesg_errtext = "[USL name : " + uslName +  "] " + "Can't get a report file. ";

	    if (cat.isDebugEnabled()) {
			cat.debug("getServerUSL(" + path + ", " + uslName + ")");
		}

	    path = (path.endsWith("/") ? path : path + "/") + uslName;

	    //
	    //  하위 경로부터 상위 경로로 찾아 올라간다.
	    //
	    String parentPath = null;
	    parentPath = path + "/";

	    if (parentPath != null) {
	        while ( (parentPath = parentPath(parentPath)) != null) {
	            if ((uslClass = config.getProperty(parentPath + "_SERVER")) != null) {
	                return uslClass;
	            }
	        }
	    }

	    uslClass = config.getProperty("OZDefault_SERVER");
	    if (uslClass != null) {
	        cat.info("use OZDefault_SERVER USL logic: " + uslClass);
	    }
	    return uslClass;
	}

	/**
	 * Returns the part before the last '/', or null when the only slash is at position 0 or there
	 * is none.
	 */
	private final String parentPath(String path)
	{
	    String parentPath = null;

	    int lastIdx = path.lastIndexOf('/');
	    if (lastIdx > 0) {
	        parentPath = path.substring(0, lastIdx);
	    }

	    return parentPath;
	}

}
