package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Provides configuration file names and other configurations read from <code>ozserver.properties</code>.
 */
public final class PathProperties {
  public static final String KEY_CONFIG_FILE = "path.main.configuration.file";

  /**
   * Directory containing the configuration files.
   */
  private static final String configDir = OZServer.isBareStandAlone? "%OZ_HOME%/config":"%OZ_HOME%/conf";
  private static final String logConfigFile = configDir + "/log.properties";
  private static final String dbConfigFile = configDir + "/db.properties";
  private static final String reportConfigFile = configDir + "/rptmngr.properties";
  private static final String uslConfigFile = configDir + "/uslmngr.properties";
  private static final String scheduleConfigFile = configDir + "/srmngr.properties";
  private static final String cacheConfigFile = configDir + "/cachemngr.properties";
  private static final String monitorConfigFile = configDir + "/monitor.properties";
  private static final String xmlConfigFile = configDir + "/xml.properties";
  private static final String repositoryConfigFile = configDir + "/repository.properties";
  private static final String securityPolicyConfigFile = configDir + "/spmgr.properties";
  private static final String dbInfoTemplateConfigFile = configDir + "/dbtmpl.properties";
  private static final String sapClientConfigFile = configDir + "/sap.properties";
  private static final String dataBindConfigFile = configDir + "/databind.properties";
  private static final String clientInfoConfigFile = configDir + "/clientlist.xml";
  private static final String ozServiceConfigFile = configDir + "/ozservice.properties";
  private static final String ozDbConfigFile = configDir + "/dbconfig.xml";
  private static final String ozUdlConfigFile = configDir + "/ozudl.properties";
  private static final String ozUdrConfigFile = configDir + "/ozudr.properties";
  private static final String dataSourceConfigFile = configDir + "/datasource.properties";
  private static final String externalModuleConfigFile = configDir + "/external.properties";
  private static final String mailConfigFile = configDir + "/mail.properties";
  private static final String svgViewerConfigFile = configDir + "/schedulerforhtml5svgviewer.properties";
  private static final String healthCheckerConfigFile = configDir + "/schedulerhealthcheck.properties";
  private String homeDir;

  // General Server Property; root path.
  private SortProperties serverProperties;

  private static PathProperties instance = null;

  /**
   * Returns singleton instance of <code>PathProperties</code>. If
   * there is no instance, <code>null</code> will be returned.
   */
  public static synchronized PathProperties getInstance() {
    if (null != instance) return instance;

    OZLogManager
      .getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Main-Configuration")
      .error("[OZ Internal Error] Not instantiated yet");
    return null;
  }


  /**
   * Class constructor.
   * This method retrieves configuration information such as configuration file's location.
   * If the system property <code>path.main.configuration.file</code> is set, that file is read.
   * Otherwise, if home is null, OZ tries to read the file from classpath first and then from local disk;
   * if home is given, OZ tries to read the file under home's conf directory first and then from classpath.
   *
   * @throws ServerException if there is no component configuration file
   */
  public PathProperties(String home, String runRoot) throws ServerException {
    OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Main-Configuration");
    if (cat == null) {
      throw new ServerException("java.lang.NoClassDefFoundError: org/apache/log4j/Category");
    }
    // The absolute form of "." is only printed as a hint for where to put ozserver.properties; it
    // is not used as the home.
    File f = new File(".");
    String ozcurPath = f.getAbsolutePath();
    String cpath = null;

    System.out.println("oz server home: " + home);
    System.out.println("[Comment] If OZServer can not find ozserver.properties          then put the file to following 'oz_current_path'.");
    System.out.println("oz_current_path: " + ozcurPath);

    // Singleton instance registration
    if (null != PathProperties.instance) {
      System.out.println("Warring!!. Already Instantiated");
    }
    // Each construction replaces the registered instance, even when one already exists; the
    // earlier instance is only reported, not rejected.
    PathProperties.instance = this;

    String srootPath = null;
    // In bare standalone mode no ozserver.properties is read, so serverProperties stays null and
    // srootPath stays null, which makes the home fall back to the current directory below.
    if(!OZServer.isBareStandAlone) {
      // General Server Property
      // Descr : OZ Home will be set by this
      // Config File: ozserver.properties
      String server_config = System.getProperty(KEY_CONFIG_FILE);
      // Lookup order: an explicit system property wins and has no fallback, so a missing file
      // there fails the constructor. Otherwise, with no home, the classpath is tried before the
      // working directory; with a home, home/conf is tried before the classpath.
      if (server_config == null) {
        if (home == null) {
          try {
            serverProperties = loadClasspathProperties("ozserver.properties");
          } catch (ServerException se) {
            serverProperties = loadFileProperties("ozserver.properties");
          }
        } else {
          try {
            serverProperties = loadFileProperties(home + "/conf/" + "ozserver.properties");
          } catch (ServerException se) {
            serverProperties = loadClasspathProperties("ozserver.properties");
          }
        }
      } else {
        serverProperties = loadFileProperties(server_config);
      }

      srootPath = serverProperties.getProperty("path.oz.server.home");
    }
    // A missing path.oz.server.home means the process working directory becomes the home, so every
    // %OZ_HOME% path then resolves against wherever the server was started.
    if (srootPath == null) {
      srootPath = ".";
      cat.warn("Can't find 'path.oz.server.home' in configuratoin file. Default path(current working directory) '.' (" + ozcurPath + ") will be used.");
    } else {
      // Only the first occurrence of %OZ_RUNNING_PATH% is replaced. For example,
      // "%OZ_RUNNING_PATH%/oz" with runRoot "/srv/app" becomes "/srv/app/oz", and with no runRoot
      // it becomes "./oz".
      int size = srootPath.indexOf("%OZ_RUNNING_PATH%");
      if (0 <= size) {
        if (StringUtil2.isNullOrEmpty(runRoot)) {
          cat.warn("Runtime path value is not available; relative path from runtime root will be ignored.");
          // replace %OZ_RUNNING_PATH% with '.'
          srootPath = srootPath.substring(0, size)
            + "."
            + srootPath.substring(size + "%OZ_RUNNING_PATH%".length());
        } else {
          // use runRoot
          srootPath = srootPath.substring(0, size)
            + runRoot
            + srootPath.substring(size + "%OZ_RUNNING_PATH%".length());
        }
      }
    }

    // Canonicalisation is best effort: if it throws IOException, the uncanonicalised path is kept
    // as the home.
    try {
      File fRootPath = new File(srootPath);
      cpath = fRootPath.getCanonicalPath();
      if (cpath != null) {
        srootPath = cpath;
      }
    } catch (IOException ex) {
    }
    // The home must be set before any getter below is called, because replaceOZHOME substitutes
    // homeDir into every resolved path.
    setHome(srootPath);

    onHomeSet();
  }


  private void onHomeSet() {
    // no-op
  }

  /**
   * Loads properties from a file.
   *
   * @param fileName path of the properties file
   * @throws ServerException if the file can not be read
   */
  private SortProperties loadFileProperties(String fileName) throws ServerException {
    // The stream opened here is not closed by this method.
    InputStream fis;
    SortProperties prop;
    System.out.println("Try to get '" + fileName + "'...");
    try {
      fis = new FileInputStream(fileName);
      prop = new SortProperties();
      System.out.println(fileName + " is found. loading...");
      prop.load(fis);
    } catch (Exception e) {
      File f = new File("./");
      System.out.println("oz currnet path: " + f.getAbsolutePath());
      System.out.println(" Fail to read properties file '" + fileName + "'." + e);
      throw new ServerException("oz currnet path: " + f.getAbsolutePath() + "\n Fail to read properties file '" + fileName + "'.", e);
    }
    return prop;
  }


  /**
   * Loads properties from classpath.
   *
   * @param fileName name of the properties resource
   * @throws ServerException if the resource can not be found or read
   */
  private SortProperties loadClasspathProperties(String fileName) throws ServerException {
    OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Main-Configuration");
    InputStream fis;
    SortProperties prop;
    System.out.println("Try to get '" + fileName + "' from CLASSPATH...");
    // A resource name with a leading slash is resolved from the classpath root instead of this
    // class's package. The root is tried first, then a conf folder at the root.
    fis = this.getClass().getResourceAsStream("/" + fileName);

    if (fis == null) {
      System.out.println("Try to get '/conf/" + fileName + "' from CLASSPATH...");
      fis = this.getClass().getResourceAsStream("/conf/" + fileName);
    }

    // Finding nothing in either place is reported as a ServerException, so a caller can fall back
    // to the other source.
    if (fis == null) {
      cat.error("Can't find '/conf/" + fileName + "'. Check CLASSPATH.");
      throw new ServerException("Can't find '" + fileName + "' or '/conf/" + fileName + "'. Check CLASSPATH.");
    }

    prop = new SortProperties();
    try {
      System.out.println(fileName + " is found. loading...");
      prop.load(fis);
    } catch (IOException e) {
      cat.error("Can't find '" + fileName + "' in CLASSPATH", e);
      throw new ServerException("Can't find '" + fileName + "' in CLASSPATH", e);
    }

    return prop;
  }


  /**
   * Gets full path of license file.
   *
   * @return String form of license file location.
   */
  public String getLicenseFileName() {
    // Each getter returns the configured path, or the default under configDir, with %OZ_HOME% or
    // $OZ_HOME$ replaced by the home directory.
    return getHomeResolvedProperty("path.license.file", "%OZ_HOME%/license/ozlicense.xml");
  }


  /**
   * Gets full path of configuration file for connection pool.
   *
   * @return String form of connection pool configuration file location.
   */
  public String getConnectionPoolConfigureFileName() {
    return getHomeResolvedProperty("path.connpool.properties.file", dbConfigFile);
  }


  /**
   * Gets full path of configuration file for usl manager
   *
   * @return String form of usl manager configuration file location.
   */
  public String getUSLConfigureFileName() {
    return getHomeResolvedProperty("path.usl.properties.file", uslConfigFile);
  }


  /**
   * Gets full path of configuration file for report manager
   *
   * @return String form of report manager configuration file location.
   */
  public String getReportConfigureFileName() {
    return getHomeResolvedProperty("path.report.properties.file", reportConfigFile);
  }


  /**
   * Gets full path of configuration file for monitor
   *
   * @return String form of monitor configuration file location.
   */
  public String getMonitorConfigureFileName() {
    return getHomeResolvedProperty("path.monitor.properties.file", monitorConfigFile);
  }


  /**
   * Gets full path of OZ schedule configuration file.
   *
   * @return String form of OZ schedule configuration file location.
   */
  public String getScheduleConfigureFileName() {
    return getHomeResolvedProperty("path.schedule.properties.file", scheduleConfigFile);
  }


  /**
   * Gets full path of OZ cache properties file.
   *
   * @return String form of OZ cache properties file location.
   */
  public String getCacheConfigureFileName() {
    return getHomeResolvedProperty("path.cache.properties.file", cacheConfigFile);
  }


  /**
   * Gets full path of log configuration file.
   *
   * @return String form of log configuration file location.
   */
  public String getLogConfigureFileName() {
    return getHomeResolvedProperty("path.log.properties.file", logConfigFile);
  }


  /**
   * Gets full path of xml configuration file.
   *
   * @return String form of xml configuration file location.
   */
  public String getXMLConfigureFileName() {
    return getHomeResolvedProperty("path.xml.properties.file", xmlConfigFile);
  }


  /**
   * Gets full path of repository configuration file.
   *
   * @return String form of repository configuration file location.
   */
  public String getRepositoryConfiguerFileName() {
    return getHomeResolvedProperty("path.repository.properties.file", repositoryConfigFile);
  }


  /**
   * Gets full path of security policy configuration file.
   *
   * @return String form of security policy configuration file location.
   */
  public String getSecurityPolicyConfigureFileName() {
    return getHomeResolvedProperty("path.securitypolicy.properties.file", securityPolicyConfigFile);
  }


  /**
   * Gets full path of database information template configuration file.
   *
   * @return String form of database information template configuration file location.
   */
  public String getDBInfoTemplateConfigureFileName() {
    return getHomeResolvedProperty("path.dbinfotemplate.properties.file", dbInfoTemplateConfigFile);
  }


  /**
   * Gets full path of default SAP client configuration file.
   *
   * @return String form of default SAP client configuration file location.
   */
  public String getSAPClientConfigureFileName() {
    return getHomeResolvedProperty("path.sapclient.properties.file", sapClientConfigFile);
  }


  /**
   * Gets full path of data bind configuration file.
   *
   * @return String form of data bind configuration file location.
   */
  public String getDataBindConfigureFileName() {
    return getHomeResolvedProperty("path.databind.properties.file", dataBindConfigFile);
  }


  /**
   * Gets full path of client info configuration file.
   *
   * @return String form of client info configuration file location.
   */
  public String getClientInfoConfigureFileName() {
    return getHomeResolvedProperty("path.clientinfo.properties.file", clientInfoConfigFile);
  }


  /**
   * Gets full path of ozservice configuration file.
   *
   * @return String form of ozservice configuration file location.
   */
  public String getOZServiceConfigFileName() {
    return getHomeResolvedProperty("path.ozservice.properties.file", ozServiceConfigFile);
  }


  /**
   * Gets full path of internal db configuration file.
   *
   * @return String form of internal db configuration file location.
   */
  public String getOZDBConfigFileName() {
    return getHomeResolvedProperty("path.ozdbconfig.properties.file", ozDbConfigFile);
  }


  /**
   * Gets full path of user defined logger configuration file.
   *
   * @return String form of user defined logger configuration file location.
   */
  public String getOZUDLConfigFileName() {
    return getHomeResolvedProperty("path.ozudl.properties.file", ozUdlConfigFile);
  }


  /**
   * Gets full path of dataSource configuration file.
   *
   * @return String form of dataSource configuration file location.
   */
  public String getDataSourceConfigFileName() {
    return getHomeResolvedProperty("path.datasource.properties.file", dataSourceConfigFile);
  }


  public String getExternalModuleConfigFileName() {
    return getHomeResolvedProperty("path.externalmodule.properties.file", externalModuleConfigFile);
  }

  /**
   * Gets full path of Mail Manager configuration file.
   *
   * @return String form of Mail Manager configuration file location.
   */
  public String getOZMailManagerConfigFileName() {
    return getHomeResolvedProperty("path.mail.properties.file", mailConfigFile);
  }


  /**
   * Gets full path of User Defined Resource manager configuration file.
   *
   * @return String form of User Defined Resource manager configuration file location.
   */
  public String getOZUDRConfigFileName() {
    return getHomeResolvedProperty("path.ozudr.properties.file", ozUdrConfigFile);
  }

  public String getSVGViewerConfigFileName() {
    // This key does not follow the ".properties.file" pattern of the other getters, so it must be
    // written exactly as shown in ozserver.properties.
    return getHomeResolvedProperty("path.scheduler.properties.file", svgViewerConfigFile);
  }

  public String getHealthCheckerConfigfileName() {
    // This key has no ".file" suffix, unlike the other path keys.
    return getHomeResolvedProperty("path.schedulerhealthcheck.properties", healthCheckerConfigFile);
  }


  /**
   * Port number OZ Server thread to listen.
   *
   * @return int port number for OZ server to listen.
   */
  public int getPortNo() {

    // Bare standalone mode never reads server.portnumber; the port comes from
    // OZServer.BareStandAlone_port.
    if(OZServer.isBareStandAlone) return OZServer.BareStandAlone_port;
    // A non-numeric server.portnumber makes parseInt throw NumberFormatException; only a missing
    // key falls back to 8002.
    return Integer.parseInt(
      getPropertyOrDefault("server.portnumber", new Integer(8002).toString())
    );
  }


  /**
   * Extracts the value of property named with <code>sPropName</code>.
   * If there is no named property, default value
   * <code>sDefValue</code> will be returned.
   *
   * @param sPropName  name of the property to get value from.
   * @param sDefValue  default value for when there is no value.
   */
  private String getPropertyOrDefault(String sPropName, String sDefValue) {
    OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Main-Configuration");
    // In bare standalone mode serverProperties is never loaded, so every lookup here returns the
    // default and logs a warning.
    String ret = OZServer.isBareStandAlone? null:serverProperties.getProperty(sPropName);
    if (ret == null) {
      cat.warn("Can't find '" + sPropName + "'. So use default value '" + sDefValue + "'");
      ret = sDefValue;
    }
    return ret;
  }


  /**
   * After extracting the value of property named with <code>sPropName</code>,
   * if there is <code>OZ_HOME</code> string in extracted value, it will be replaced
   * with actual OZ Server's home.
   *
   * @param sPropName  name of the property to get value from.
   * @param sDefValue  default value for when there is no value.
   */
  private String getHomeResolvedProperty(String sPropName, String sDefValue) {
    return replaceOZHOME(getPropertyOrDefault(sPropName, sDefValue));
  }

  /**
   * Gets currently set OZ Server home.
   *
   * @return String equalivent of OZ Server home setting.
   */
  public String getHomeDir() {
    return homeDir;
  }

  /**
   * Sets OZ Server home into <code>sPath</code>
   */
  public void setHome(String sPath) {
    // An empty or blank path is rejected, and one trailing slash is removed, so "/opt/oz/" is
    // stored as "/opt/oz".
    if (sPath == null) throw new RuntimeException("OZ Home is null");
    String sTmp = sPath.trim();
    if (sTmp.equals("")) throw new RuntimeException("OZ Home is not set");
    if (sTmp.endsWith("/")) {
      sTmp = sTmp.substring(0, sTmp.length() - 1);
    }
    homeDir = sTmp;
  }

  public String getFullPathOfHome() {
    return new File(homeDir).getAbsolutePath();
  }

  /**
   * Replaces '%OZ_HOME%' or '$OZ_HOME$' from <code>sPath</code> with actual home.
   *
   * @param sPath  string to replace.
   */
  public String replaceOZHOME(String sPath) {
    int pos = sPath.indexOf("%OZ_HOME%");
    // Only the first token is replaced, and "%OZ_HOME%" is checked before "$OZ_HOME$". The 9 is
    // the length of either token. For example, with home "/opt/oz", "%OZ_HOME%/conf/db.properties"
    // becomes "/opt/oz/conf/db.properties".
    if (pos != -1) return sPath.substring(0, pos) + getHomeDir() + sPath.substring(pos + 9);
    pos = sPath.indexOf("$OZ_HOME$");
    if (pos != -1) return sPath.substring(0, pos) + getHomeDir() + sPath.substring(pos + 9);
    return sPath;
  }

}
