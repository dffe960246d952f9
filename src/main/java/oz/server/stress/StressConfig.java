/*
 * Holds the settings for a stress run, read from a properties file by loadConfig or
 * loadConfigOrThrow. The two loaders parse identically and differ only in ending the JVM versus
 * throwing when connection info or a data-module name is bad. The serverType set during loading
 * decides which constructor getRepositoryApi and getFrameworkApi call: IP and port for 1, URL for
 * 2. writeProperties emits every key the loaders read, so a config can be dumped and loaded back,
 * and the semicolon-separated name lists are split into arrays on demand.
 */
package oz.server.stress;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.DMConst;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkAPI;
import oz.framework.cp.client.OZFrameworkRepositoryAPI;
import oz.helper.OZProperties;

public class StressConfig {
  // 1 = connect by ip/port, 2 = connect by url
  public int serverType;
  /**
   * Zero means unset; the loaders pick type 1 only when this is positive.
   */
  public int serverPort;
  public String serverIp;
  public String serverUrl;
  public String repositoryCategory;
  public String resultFilename;
  /**
   * Raw semicolon-separated list such as "a;b", split by splitReportNames.
   */
  public String reportNames;
  public int threadCount;
  public String user;
  public String password;
  public String odiNames;

  public int repeatTerm;
  public int repeatCount;
  /**
   * These initializers stay in effect when the matching datamodule.* property is missing or empty.
   */
  int dmFetchMode=DMConst.DM_BATCH_FETCH;
  int dmClientType=DMConst.DM_CLIENT_USE_NORMAL;
  int dmServerType=DMConst.DM_SERVER_USE_MEMORY;

  StressConfig() {
  }

  /**
   * Returned as is by getRepositoryApi when non-null; that method never assigns it, so while it is
   * null each call builds a new API object.
   */
  OZFrameworkRepositoryAPI repositoryApi = null;

  OZFrameworkRepositoryAPI getRepositoryApi(boolean binary) throws OZCPException {
    if (repositoryApi == null) {
      // Type 1 connects by IP and port, type 2 by URL; any other value, including the 0 of a
      // config not built by a loader, yields null.
      if (serverType == 1) {
        return new OZFrameworkRepositoryAPI(serverIp, serverPort, user, password, binary);
      }
      else if (serverType == 2) {
        return new OZFrameworkRepositoryAPI(serverUrl, user, password, binary);
      }
      else {
        return null;
      }
    }
    else {
      return repositoryApi;
    }
  }

  OZFrameworkAPI frameworkApi = null;

  OZFrameworkAPI getFrameworkApi(boolean binary) throws OZCPException {
    if (frameworkApi == null) {
      // Same selection as getRepositoryApi, also without storing the new object in frameworkApi.
      if (serverType == 1) {
        return new OZFrameworkAPI(serverIp, serverPort, user, password, binary);
      }
      else if (serverType == 2) {
        return new OZFrameworkAPI(serverUrl, user, password, binary);
      }
      else {
        return null;
      }
    }
    else {
      return frameworkApi;
    }
  }

  String getResultFilename() {
    return resultFilename;
  }

  String[] splitReportNames() {
    Vector vec = new Vector();
    // Empty tokens are skipped, so "a;;b" gives {"a","b"} and an empty string gives an empty
    // array; reportNames must be non-null or StringTokenizer throws.
    StringTokenizer st = new StringTokenizer(reportNames, ";");

    while (st.hasMoreElements()) {
      vec.addElement(st.nextToken());
    }
    String[] result = new String[vec.size()];
    vec.toArray(result);

    return result;
  }

  String[] splitOdiNames() {
    Vector odiVec = new Vector();
    // Same splitting rules as splitReportNames; odiNames must be non-null.
    StringTokenizer st = new StringTokenizer(odiNames, ";");

    while (st.hasMoreElements()) {
      odiVec.addElement(st.nextToken());
    }

    String[] result = new String[odiVec.size()];
    odiVec.toArray(result);

    return result;
  }

  int getThreadCount() {
    return threadCount;
  }

  // An unset value is written empty, not as "null", so the file loads back the same.
  void writeProperties(PrintStream out) {
    // Neither loader reads server.type back; they derive it from the url, ip and port keys.
    out.println("server.type=" + serverType);
    out.println("server.ip=" + (serverIp == null ? "" : serverIp));
    out.println("server.port=" + serverPort);
    out.println("server.url=" + (serverUrl == null ? "" : serverUrl));
    out.println("user=" + (user == null ? "" : user));
    out.println("pass=" + (password == null ? "" : password));
    out.println("repository.category=" + (repositoryCategory == null ? "" : repositoryCategory));
    out.println("report.names=" + (reportNames == null ? "" : reportNames));
    out.println("odi.names=" + (odiNames == null ? "" : odiNames));
    try{
      // Constants are written as names that StringToConst parses on load; a constant that cannot
      // be converted ends the process.
      out.println("datamodule.fetch_mode="+DMConst.ConstToString(dmFetchMode));
      out.println("datamodule.server_type="+DMConst.ConstToString(dmServerType));
      out.println("datamodule.client_type="+DMConst.ConstToString(dmClientType));
    }catch(Exception ex){
      ex.printStackTrace();;
      System.exit(-1);
    }
    // Unset ints are written as 0, which loads back as 0.
    out.println("thread.count=" + threadCount);
    out.println("result.filename=" + (resultFilename == null ? "" : resultFilename));
    out.println("repeat_term=" + repeatTerm);
    out.println("repeat_count=" + repeatCount);
  }

  /**
   * Absent or empty keys leave fields at their defaults (null strings, 0 ints, the DMConst
   * initializers); a non-numeric number raises NumberFormatException, which is not caught here.
   */
  static StressConfig loadConfig(String filename) throws FileNotFoundException, IOException {
    StressConfig config = new StressConfig();
    OZProperties p = new OZProperties();
    p.load(filename);

    config.serverUrl = p.getProperty("server.url");
    config.serverIp = p.getProperty("server.ip");
    String serverPortStr = p.getProperty("server.port");
    if (serverPortStr != null && serverPortStr.length() > 0) {
      config.serverPort = Integer.parseInt(serverPortStr);
    }

    // URL takes precedence: with both server.url and server.ip set, serverType is 2. The IP path
    // also needs a positive port, so "server.port=0" with no URL exits.
    if (config.serverUrl != null && config.serverUrl.length() > 0) {
      config.serverType = 2;
    }
    else if (config.serverIp != null && config.serverIp.length() > 0 && config.serverPort > 0) {
      config.serverType = 1;
    }
    else {
      System.out.println("server connection info is not set!");
      System.exit( -1);
    }

    config.repositoryCategory = p.getProperty("repository.category");
    config.reportNames = p.getProperty("report.names");
    config.odiNames = p.getProperty("odi.names");
    config.resultFilename = p.getProperty("result.filename");
    String s = p.getProperty("thread.count");
    if (s != null && s.length() > 0) {
      config.threadCount = Integer.parseInt(s);
    }
    s = p.getProperty("repeat_term");
    if (s != null && s.length() > 0) {
      config.repeatTerm = Integer.parseInt(s);
    }
    s = p.getProperty("repeat_count");
    if (s != null && s.length() > 0) {
      config.repeatCount = Integer.parseInt(s);
    }
    config.user = p.getProperty("user");
    // The password comes from the key "pass", matching what writeProperties writes.
    config.password = p.getProperty("pass");

    try{
      // Any conversion failure in these three lookups prints the trace and exits with -1, so a
      // config is never returned with a half-applied data-module setting.
      s = p.getProperty("datamodule.fetch_mode");
      if(s!=null && s.length()>0){
        config.dmFetchMode=DMConst.StringToConst(s);
      }
      s = p.getProperty("datamodule.server_type");
      if(s!=null && s.length()>0){
        config.dmServerType=DMConst.StringToConst(s);
      }
      s = p.getProperty("datamodule.client_type");
      if(s!=null && s.length()>0){
        config.dmClientType=DMConst.StringToConst(s);
      }
    }catch(Exception ex){
      ex.printStackTrace();;
      System.exit(-1);
    }

    return config;
  }

  /**
   * Parses exactly as loadConfig, but reports missing connection info or a bad data-module name by
   * throwing, so the caller keeps control instead of the JVM ending.
   */
  static StressConfig loadConfigOrThrow(String filename) throws FileNotFoundException, IOException, Exception {
    StressConfig config = new StressConfig();
    OZProperties p = new OZProperties();
    p.load(filename);

    config.serverUrl = p.getProperty("server.url");
    config.serverIp = p.getProperty("server.ip");
    String serverPortStr = p.getProperty("server.port");
    if (serverPortStr != null && serverPortStr.length() > 0) {
      config.serverPort = Integer.parseInt(serverPortStr);
    }

    if (config.serverUrl != null && config.serverUrl.length() > 0) {
      config.serverType = 2;
    }
    else if (config.serverIp != null && config.serverIp.length() > 0 && config.serverPort > 0) {
      config.serverType = 1;
    }
    else {
      System.out.println("server connection info is not set!");
      throw new Exception("server connection info is not set!");
    }

    config.repositoryCategory = p.getProperty("repository.category");
    config.reportNames = p.getProperty("report.names");
    config.odiNames = p.getProperty("odi.names");
    config.resultFilename = p.getProperty("result.filename");
    String s = p.getProperty("thread.count");
    if (s != null && s.length() > 0) {
      config.threadCount = Integer.parseInt(s);
    }
    s = p.getProperty("repeat_term");
    if (s != null && s.length() > 0) {
      config.repeatTerm = Integer.parseInt(s);
    }
    s = p.getProperty("repeat_count");
    if (s != null && s.length() > 0) {
      config.repeatCount = Integer.parseInt(s);
    }
    config.user = p.getProperty("user");
    config.password = p.getProperty("pass");

    try{
      s = p.getProperty("datamodule.fetch_mode");
      if(s!=null && s.length()>0){
        config.dmFetchMode=DMConst.StringToConst(s);
      }
      s = p.getProperty("datamodule.server_type");
      if(s!=null && s.length()>0){
        config.dmServerType=DMConst.StringToConst(s);
      }
      s = p.getProperty("datamodule.client_type");
      if(s!=null && s.length()>0){
        config.dmClientType=DMConst.StringToConst(s);
      }
    }catch(Exception ex){
      ex.printStackTrace();;
      // Only the cause's message is carried over; the original exception is printed but not
      // attached as the cause.
      throw new Exception("Exception : "+ex.getMessage());
    }

    return config;
  }

}
