package oz.framework.webdav;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Holds two shared WebDAV connections, each loaded by class name at runtime.
 */
public abstract class OZWebDAVManager
{
  protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".OZWebDAVManager");

  private static OZWebDAVManager instance = null;

  private static OZWebDAVManager secondInstance = null;

  public abstract void connect(String host, String id, String password)
    throws IOException;

  public abstract OZWebDAVFile getWebDAVFile(String path);

  /**
   * Only the first call connects; the host, id and password of later calls are ignored.
   */
  public static synchronized OZWebDAVManager getInstance(String host, String id, String password)
    throws Exception
  {
    if (instance == null) {
      instance = (OZWebDAVManager)Class.forName("oz.webdav.WebDAVManager").newInstance();
      // If connect throws, instance has already been assigned, so later calls return the
      // unconnected object.
      instance.connect(host, id, password);
    }

    return instance;
  }

  /**
   * A second, separate connection, so that two WebDAV hosts can be used at once.
   */
  public static synchronized OZWebDAVManager getInstance2(String host, String id, String password)
    throws Exception
  {
    if (secondInstance == null) {
      secondInstance = (OZWebDAVManager)Class.forName("oz.webdav.WebDAVManager").newInstance();
      // If connect throws, secondInstance is already assigned and stays unconnected, just as in
      // getInstance.
      secondInstance.connect(host, id, password);
    }

    return secondInstance;
  }
}
