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
   * Calls connect until one succeeds; the host, id and password of later calls are ignored.
   */
  public static synchronized OZWebDAVManager getInstance(String host, String id, String password)
    throws Exception
  {
    if (instance == null) {
      OZWebDAVManager manager = (OZWebDAVManager)Class.forName("oz.webdav.WebDAVManager").newInstance();
      // instance is assigned only once connect succeeds, so a failed connect is tried
      // again on the next call.
      manager.connect(host, id, password);
      instance = manager;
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
      OZWebDAVManager manager = (OZWebDAVManager)Class.forName("oz.webdav.WebDAVManager").newInstance();
      // secondInstance is assigned only once connect succeeds, just as in
      // getInstance.
      manager.connect(host, id, password);
      secondInstance = manager;
    }

    return secondInstance;
  }
}
