/*
 * Abstract base for managing named SAP client pools, reached through one lazily created,
 * process-wide instance. getInstance loads the concrete class by name through reflection on the
 * first call, so this class has no compile-time link to it. If loading fails it logs at debug
 * level and returns null instead of throwing, and because instance then stays null, the next call
 * tries to load the class again.
 */
package oz.framework.sap;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.ServerException;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;

public abstract class SAPClientManager
{
  protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SAPClientManager");

  private static SAPClientManager instance = null;

  public abstract void loadProperties(SortProperties properties, String path)
    throws Exception;

  public abstract void addClientPool(String alias, String name, OZAttributeList attributes)
    throws IOException;

  public abstract void modifyClientPool(String oldAlias, String alias, String name, OZAttributeList attributes)
    throws IOException;

  public abstract void removeClientPool(String alias)
    throws IOException;

  public abstract String getSID(String client, String user, String password, String language, String host, String systemNumber, String gatewayHost, String gatewayService);

  public abstract Hashtable getAliasList();

  public abstract void release();

  public abstract Hashtable getPropertyList();

  public static synchronized SAPClientManager getInstance()
    throws ServerException
  {
    // The method is synchronized, so two threads cannot both pass this null check and create
    // separate instances.
    if (instance == null)
      try {
        instance = (SAPClientManager)Class.forName("oz.sap.jco.OZSAPClientManager").newInstance();
      } catch (Exception e) {
        cat.debug("oz.sap.jco.OZSAPClientManager class loading error : " + e.getMessage());
        // Callers must check for null; this method catches every Exception itself and never throws
        // the declared ServerException.
        return null;
      }

    return instance;
  }
}
