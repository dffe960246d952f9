/*
 * Resolves a USL class name from keys of the form category.[path]_CLIENT or
 * category.[path]_SERVER, trying the path, then each ancestor, then OZDefault plus the suffix.
 * Both public methods share lookupCategory and differ only in the suffix; uslName appears only in
 * debug logs, never in a key.
 */
package oz.server.user;

import com.ralreto.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.server.ConfigFile;
import oz.version.OZSERVERFRAMEWORKVER;

public class CategoryUSLLogic implements USLLogic
{
    protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.USL-Manager");
    private ConfigFile config;
    
    public CategoryUSLLogic(ConfigFile config )
    {
        this.config = config;
    }
    
	/**
	 * 카테고리 경로별 USL 결정 (하위 경로부터 상위로 찾고, 없으면 Default)
	 */
	private String lookupCategory(String uslName, String path, String suffix)
	{
	    String uslClass = null;

	    // A trailing slash is added first. Path "/a/b" therefore tries category.[/a/b/], and the
	    // loop then tries [/a/b], [/a] and [/] in that order.
	    String normalizedPath = path.endsWith("/") ? path : path + "/";

	    String parentPath = null;

	    parentPath = normalizedPath;

	    if (parentPath != null) {	        
	        if ((uslClass = config.getProperty("category.[" + parentPath + "]" + suffix)) != null) {
				if (cat.isDebugEnabled())
					cat.debug("[1]getClientUSL30(" + path + ", " + uslName + ") = " + uslClass);
	            return uslClass;
	        }
	        
	        while ( (parentPath = parentPath(parentPath)) != null) {
		        if ((uslClass = config.getProperty("category.[" + parentPath + "]" + suffix)) != null) {
					if (cat.isDebugEnabled())
						cat.debug("[2]getClientUSL30(" + path + ", " + uslName + ") = " + uslClass);					
		            return uslClass;
		        }		        
	        }
	    }

	    // Reached only when no path key matched. The result is null if the default key is also
	    // absent.
	    uslClass = config.getProperty("OZDefault" + suffix);
	    if (uslClass != null) {
	        cat.info("use OZDefault" + suffix + " USL logic: " + uslClass);
	    }
	    
		if (cat.isDebugEnabled())
			cat.debug("[3]getClientUSL30(" + path + ", " + uslName + ") = " + uslClass);
	    
	    return uslClass;
	}
	
	
	public String getClientUSL(String uslName, String path)
	{
	    return lookupCategory(uslName, path, "_CLIENT");
	}

	/**
	 * Server USL 결정 로직<br>
	 */
	public String getServerUSL(String uslName, String path)
	{
	    return lookupCategory(uslName, path, "_SERVER");
	}

	/**
	 * Drops the last segment. "/a/b/" gives "/a/b", "/a" gives "/", a slash-free "abc" also gives
	 * "/", and "/" gives null, which ends the loop in lookupCategory.
	 */
	private final String parentPath(String path)
	{
	    String parentPath = null;

	    int lastIdx = path.lastIndexOf('/');
	    if (lastIdx > 0) {
	        parentPath = path.substring(0, lastIdx);
	    } else if (path.equals("/") == false) {
	        parentPath = "/";
	    }

	    return parentPath;
	}
}
