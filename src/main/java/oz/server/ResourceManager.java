/*
 * Keeps the server's shared managers in one process-wide instance. The constructor registers that
 * instance and refuses a second one. initialize() then builds each manager in a fixed order,
 * mostly from configuration file paths supplied by the PathProperties singleton, which must
 * already have been constructed. The static licence flags set by setLicenseType decide which
 * framework type loadingFramework() asks OZFrameworkFactory for. stop, stopForNTService and
 * restart pass on to the ServerControl given through setService, and release() tears the managers
 * down and clears the instance so a new ResourceManager can be created.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import oz.Helper;
import oz.dm.meta.DBConnectionManager;
import oz.framework.cache.CacheManager;
import oz.framework.config.DataBindInfoManager;
import oz.framework.context.MonitorLogManager;
import oz.framework.cp.message.OZFrameworkFactory;
import oz.framework.datasource.DataSourceManager;
import oz.framework.db.OZDBConfigManager;
import oz.framework.db.PoolManager;
import oz.framework.external.ExternalModuleManager;
import oz.framework.log.OZLogManager;
import oz.framework.mail.MailManager;
import oz.framework.policy.SecurityPolicy;
import oz.framework.policy.SingletonPolicy;
import oz.framework.policy.client.ClientInfoManager;
import oz.framework.repository.OZItemEncryptionManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.sap.SAPClientManager;
import oz.framework.schedule.ScheduledDataManager;
import oz.framework.scheduler.SvgViewerManager;
import oz.framework.udl.UserDefinedLogManager;
import oz.framework.udr.UserDefinedResourceManager;
import oz.framework.ws.WebServiceManager;
import oz.script.js.ObjectCreator;
import oz.server.user.USLManager;
import oz.system2.LicenseException;
import oz.version.OZSERVERFRAMEWORKVER;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Server resource, framework.
 */
public final class ResourceManager {
  /**
   * One static logger shared by every method here, including the static getInstance and the
   * constructor path.
   */
  protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".resource");

  private PathProperties pathProperties;

  private OZDBConfigManager ozDbConfigManager;

  private DBConnectionManager connectionManager;

  private USLManager uslManager;

  private OZLogManager logManager;

  /**
   * Only setService assigns a real value; stop, stopForNTService and restart need it to be
   * non-null.
   */
  private ServerControl service;

  private MonitorLogManager monitor;

  private OZRepositoryAdapterManager repositoryAdapter;

  private CacheManager cacheFramework;

  private ScheduledDataManager sdmManager;

  private SecurityPolicy securityPolicyManager;

  private SAPClientManager sapClientManager;

  private DataBindInfoManager dataBindInfoManager;

  private ClientInfoManager clientInfoManager;

  private WebServiceManager webServiceManager;

  private UserDefinedLogManager udlManager;

  private DataSourceManager dataSourceManager;

  private ExternalModuleManager externalModuleManager;

  private MailManager ozMailManager;

  private UserDefinedResourceManager udrManager;

  private SvgViewerManager svgViewerManager;

  /* Thread처리하기 위한 ThreadGroup. */
  public ThreadGroup tgrpMonitor;
  public ThreadGroup tgrpCache;

  /**
   * Set by the constructor and reset to null at the end of release(); while it is non-null, a
   * further constructor call throws.
   */
  private static ResourceManager instance = null;

  /**
   * Return instantiated
   */
  static public synchronized ResourceManager getInstance() {
    // Callers that run before construction, or after release(), get null together with a logged
    // internal error rather than an exception.
    if (null != instance) return instance;
    cat.error("[OZ Internal Error] Not instantiated yet");
    return null;
  }


  /*
    Licence Type
    REPORT, APPLICATION Facility의 정의.
   */
  public static boolean m_isREPORT = false;
  /**
   * These flags are only ever switched on by setLicenseType. release() does not reset them, so
   * they hold for the rest of the JVM's life.
   */
  public static boolean m_isAPPLICATION = false;
  private static String productName = null;
  public static boolean m_isREPORT_WEBSERVICE = false;
  public static boolean m_isAPPLICATION_WEBSERVICE = false;

  public static void setLicenseType(int type, String pn) {
    switch (type) {
      case 0: // report and application
        m_isAPPLICATION = true;
        m_isREPORT = true;
        m_isREPORT_WEBSERVICE = LicenseManager.useWebService;
        m_isAPPLICATION_WEBSERVICE = LicenseManager.useWebService;
        break;
      case 1: // report only
        m_isREPORT = true;
        m_isREPORT_WEBSERVICE = LicenseManager.useWebService;
        productName = pn;
        break;
      case 2: // application only
        m_isAPPLICATION = true;
        m_isAPPLICATION_WEBSERVICE = LicenseManager.useWebService;
        productName = pn;
    }
    // Overrides pn whenever both facilities end up enabled, whether from type 0 or from several
    // calls.
    if (m_isAPPLICATION && m_isREPORT) productName = "ALL-PRODUCTS";

  }

  /**
   * Default constructor.
   */
  public ResourceManager() throws ServerException {
    // Enforces the single instance before registration, so a failed second construction leaves the
    // first instance in place.
    if (null != instance) {
      throw new ServerException("[OZ Internal Error] Alread instantiated");
    }
    instance = this;
  }


  /**
   * Initializes server resources and managers.
   */
  public void initialize() throws ServerException {
    cat.info("Start initialize OZ");

    service = this.service;
    // Needs PathProperties to have been constructed. Otherwise this is null, and the first path
    // lookup below fails.
    pathProperties = PathProperties.getInstance();

    //=======================================================
    // Log Manager
    //=======================================================
    logManager = OZLogManager.getInstance();
    if (logManager.getMailActive()) {
      cat.debug("Send mail function is activated.");
    }
    else cat.debug("Send mail function is not activated.");

    // Runs before the DB configuration manager is created. The connection pool that follows reads
    // that manager's vendor list, so the DB configuration must be loaded ahead of the pool.
    OZItemEncryptionManager.loadProductKeys();

    //=======================================================
    // DB Configuration Manager
    // Primary config file: dbconfig.xml
    //=======================================================
    ozDbConfigManager = OZDBConfigManager.getInstance(pathProperties.getOZDBConfigFileName());

    //=======================================================
    // DB Connection Pool Manager
    // Descr : OZ connection pool for each Vendor
    // Primary config file: db.properties
    //=======================================================
    connectionManager = PoolManager.getInstance(pathProperties.getConnectionPoolConfigureFileName(), ozDbConfigManager.getVendors());

    //=======================================================
    // User Session Locker
    // Config File: uslmngr.properties
    //=======================================================
    uslManager = USLManager.getReference(pathProperties.getUSLConfigureFileName());

    //=======================================================
    // Repository Adapter - OZ Repository Access
    // Does not use config file..
    //=======================================================
    repositoryAdapter = OZRepositoryAdapterFactory.getInstance();

    // Milliseconds since the epoch divided by 1000 gives whole seconds, which are then narrowed to
    // int.
    repositoryAdapter.SERVER_START_TIME =
      (int) (System.currentTimeMillis() / 1000);

    //=======================================================
    // Cache - OZ Cache Repository Access
    // Does not use config file..
    //=======================================================
    cacheFramework = CacheManager.getInstance();

    //=======================================================
    // Background OZR Engine - OZ Schedule Engine
    // Does not use config file..
    //=======================================================
    sdmManager = ScheduledDataManager.getInstance();

    //=======================================================
    //
    // DataBindInfo manager
    //=======================================================
    dataBindInfoManager = DataBindInfoManager.getInstance(pathProperties.getDataBindConfigureFileName());

    //=======================================================
    // SAP Client Manager
    // Descr : SAP Client Connection
    //=======================================================
    try { // SAP JCO 가 포함되지 않은 환경에서도 OZ Server는 구동되야 함.
      // Catching Throwable, not Exception, matters because a missing library surfaces as a
      // class-loading Error. On failure the field stays null, so getSAPClientManager may return
      // null and release() skips it.
      sapClientManager = SAPClientManager.getInstance();
    }
    catch (Throwable t) {
      cat.debug("SAP JCO library loading fail." + t.getMessage());
      sapClientManager = null;
    }

    //=======================================================
    // OZ Server Monitor
    // Descr : OZ Resource Monitoring
    // config file : monitor.properties
    //=======================================================
    //
    monitor = new MonitorLogManager(pathProperties.getMonitorConfigureFileName());

    //=======================================================
    // 보안정책
    // config file : spmgr.properties
    //=======================================================
    //
    if(OZServer.isBareStandAlone)
      securityPolicyManager = SingletonPolicy.parseIpRange(pathProperties.getSecurityPolicyConfigureFileName());
    else securityPolicyManager = SecurityPolicy.createInstance(pathProperties.getSecurityPolicyConfigureFileName());

    //=======================================================
    // 클라이언트 정보
    //
    //=======================================================
    //
    clientInfoManager = ClientInfoManager.getInstance(pathProperties.getClientInfoConfigureFileName());

    // The web-service manager is configured from the ozservice file.
    webServiceManager = WebServiceManager.getInstance(pathProperties.getOZServiceConfigFileName());

    //=======================================================
    //
    // USER DEFINED LOGGER
    //=======================================================
    //
    udlManager = new UserDefinedLogManager(pathProperties.getOZUDLConfigFileName());

    //=======================================================
    //
    // USER DEFINED RESOUECE
    //=======================================================
    //
    udrManager = new UserDefinedResourceManager(pathProperties.getOZUDRConfigFileName());
    //=======================================================
    //
    // Data Source Manager
    //=======================================================
    //
    dataSourceManager = new DataSourceManager(pathProperties.getDataSourceConfigFileName());

    //=======================================================
    //
    // External Module Manager
    //
    //=======================================================
    externalModuleManager = new ExternalModuleManager(pathProperties.getExternalModuleConfigFileName());

    //=======================================================
    //
    // Mail Manager
    //=======================================================
    //
    ozMailManager = MailManager.getInstance();

    //=======================================================
    //
    // SvgVieweManager
    //=======================================================
    //
    svgViewerManager = new SvgViewerManager(pathProperties.getSVGViewerConfigFileName(), pathProperties.getHealthCheckerConfigfileName());

    // =======================================================
    // JavaScript 자바의 상태를 초기화 한다.
    //=======================================================
    //
    cat.debug("java script init loading.");
    // Enters a Rhino context, builds the standard global scope, and publishes an ObjectCreator
    // under the name "OZCreator". It then leaves the context and releases the creator. Any failure
    // here is only logged as a warning, so initialize() still completes.
    try {
      Context ctx = null;
      ctx = Context.enter();

      ScriptableObject global = ctx.initStandardObjects();

      ObjectCreator creator = new ObjectCreator(global);
      ScriptableObject.putProperty(global, "OZCreator", Context.javaToJS(creator, global));

      if (ctx != null) {
        Context.exit();
      }

      if (creator != null) {
        // The creator is released only after Context.exit(), so it is never used once the context
        // is gone.
        creator.Release();
      }
    }
    catch (Throwable t) {
      cat.warn("Java Script init loading fail : " + t.getMessage(), t);
    }
  }

  /**
   * Reports the primary limit held by LicenseManager; nothing is stored here.
   */
  public int getPaperBoxUser() {
    return LicenseManager.getPrimaryLimit();
  }

  /**
   * Reports the secondary limit held by LicenseManager.
   */
  public int getOZRCount() {
    return LicenseManager.getSecondaryLimit();
  }

  /**
   * Load framework configuration
   */
  public void loadingFramework() throws ServerException {
    try {
      // productName is null when setLicenseType was never called, or was called only with type 0
      // or an unknown type.
      cat.info("Loading " + productName + " frameworks ....");
      // Rebuilds the numeric type from the flags with the same numbering setLicenseType uses: both
      // on gives 0, report only gives 1, application only gives 2. With no flag set, -1 is passed
      // on to the factory.
      int type = -1;
      if (m_isREPORT && m_isAPPLICATION) type = 0;
      else if (m_isREPORT) type = 1;
      else if (m_isAPPLICATION) type = 2;

      int frameworkFactory =
        OZFrameworkFactory.init(type);
      // The factory's return value is the count of frameworks it registered.
      cat.debug("Registered " + frameworkFactory + " frameworks for " + productName);
    } catch (LicenseException e) {
      cat.error(Helper.msg(e.getErrorCode(), e.getMessage()));
      // Passes the licence error code on inside a ServerException tagged "FrameworkFactory", so
      // startup callers see a single exception type.
      throw new ServerException(e.getErrorCode(), "FrameworkFactory", e.getMessage(), e);
    }
  }

  public void setService(ServerControl ctrlInterface) {
    this.service = ctrlInterface;
  }

  public ServerControl getService() {
    return this.service;
  }

  /**
   * Resource release. connection driver, logger driver
   */
  public void release() {
    // In bare stand-alone mode the connection pool is left untouched. Otherwise connectionManager
    // must be the PoolManager that initialize() created, or the cast fails.
    if (!OZServer.isBareStandAlone) { // close all connection
      ((PoolManager) connectionManager).release();
    }
    // A failure while closing the repository is logged, and the rest of the teardown still runs.
    try {
      repositoryAdapter.getOZRepository().closeRepository();
    }
    catch (Exception e) {
      cat.error("Resource releasing ", e);
    }

    if (logManager != null)
      logManager.release();

    // Static factory teardown, done after the adapter's repository has been closed above.
    OZRepositoryAdapterFactory.release();

    if (uslManager != null)
      uslManager.release();

    if (cacheFramework != null)
      cacheFramework.destroy();

    if (sdmManager != null)
      sdmManager.clearInstance();

    if (dataBindInfoManager != null)
      dataBindInfoManager.release();

    if (webServiceManager != null)
      webServiceManager.reset();

    if (monitor != null)
      monitor.destroy();

    if (securityPolicyManager != null)
      securityPolicyManager.release();

    if (ozMailManager != null)
      ozMailManager.reset();

    if (sapClientManager != null) {
      sapClientManager.release();
    }

    if (ozDbConfigManager != null) {
      ozDbConfigManager.release();
    }

    if (udlManager != null) {
      udlManager.clearInstance();
    }

    if (udrManager != null) {
      udrManager.clearInstance();
    }

    logManager = null;
    connectionManager = null;
    uslManager = null;

    cacheFramework = null;
    sdmManager = null;
    monitor = null;
    instance = null;
    securityPolicyManager = null;
    sapClientManager = null;
    dataBindInfoManager = null;
    clientInfoManager = null;
    webServiceManager = null;
    ozDbConfigManager = null;
    udlManager = null;
    ozMailManager = null;
    udrManager = null;

    System.gc();
  }


  /**
   * Casts the pool reference, so it relies on initialize() having stored a PoolManager. Before
   * initialize() or after release() it returns null.
   */
  public PoolManager getPoolManager() {
    return (PoolManager) connectionManager;
  }

  public USLManager getUSLManager() {
    return uslManager;
  }


  public PathProperties getPathProperties() {
    return pathProperties;
  }

  public MonitorLogManager getMonitor() {
    return monitor;
  }

  public UserDefinedLogManager getUDLManager() {
    return udlManager;
  }

  public OZRepositoryAdapterManager getRepositoryAdapter() {
    return repositoryAdapter;
  }

  public CacheManager getCacheFramworkManager() {
    return cacheFramework;
  }

  public ScheduledDataManager getSDMManager() {
    return sdmManager;
  }

  public SecurityPolicy getSecurityPolicyManagerEx() {
    return securityPolicyManager;
  }

  public SAPClientManager getSAPClientManager() {
    return sapClientManager;
  }

  public DataBindInfoManager getDataBindInfoManager() {
    return dataBindInfoManager;
  }

  public WebServiceManager getWebServiceManager() {
    return webServiceManager;
  }

  public ClientInfoManager getClientInfoManager() {
    return clientInfoManager;
  }

  public OZDBConfigManager getOZDBConfigManager() {
    return ozDbConfigManager;
  }

  public DataSourceManager getDataSourceManager() {
    return dataSourceManager;
  }

  public ExternalModuleManager getExternalModuleManager(){
    return externalModuleManager;
  }

  public MailManager getOZMailManager() {
    return ozMailManager;
  }

  public UserDefinedResourceManager getUDRManager(){
    return udrManager;
  }

  public OZLogManager getLogManager() {
    return logManager;
  }

  public SvgViewerManager getSVGViewerManager(){
    return svgViewerManager;
  }

  /**
   * Delegates to the ServerControl supplied by setService; the flag is passed through unchanged.
   */
  public void stop(boolean info) {
    cat.info("Received the request for stopping the service.");
    if (service == null) cat.error("[OZ Internal error. service is null");
    service.stop(info);
  }

  /**
   * Same delegation as stop, but it calls the ServerControl entry point used for the NT service
   * control manager.
   */
  public void stopForNTService() {
    cat.info("Received the request for stopping the service by NT Service Control Manager.");
    if (service == null) cat.error("[OZ Internal error. service is null");
    service.stopForNTService();
  }

  /**
   * Maps fixed numeric codes to managers: 203 connection pool, 206 log, 201 this object, 210
   * monitor, 212 user lock, 213 user-defined logger. Any other code, such as 211, returns null,
   * and so can a matching code after release().
   */
  public Object findManager(int type) {

    if (203 == type) { // connection manager
      return this.connectionManager;
    }
    else if (206 == type) { // log manager
      return this.logManager;
    }
    else if (201 == type) { // resource manager
      return this;
    }
    else if (210 == type) { // monitor manager
      return this.monitor;
    }
    else if (212 == type) { // user lock manager
      return this.uslManager;
    }
    else if (213 == type) { // user defined logger
      return this.udlManager;
    }
    return null;
  }


  /**
   * Hands the restart to the ServerControl and then asks the JVM for a garbage collection.
   */
  public void restart() {
    cat.info("Received the request for restart the service.");
    if (service == null) cat.error("[OZ Internal error. service is null");
    service.restart();
    System.gc();
  }

}
