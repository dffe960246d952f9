/*
 * Serves as the base for protocol request messages: subclasses supply read and write for the wire
 * form, and readMe wraps read so that an IOException is recorded as a failed service before it is
 * rethrown. Each instance also carries its per-request context for logging, such as client IP,
 * servlet objects, the last log record, error details, session ID, USL server and a summary of DB
 * connections. Service status starts at 0 and is set once, by whichever of setServiceOK or
 * setServiceFail runs first. The cache helpers go through the CacheManager singleton and turn its
 * exceptions into OZCPException. tryCachedResponse saves the lookup result, and
 * registerResponseToCacheAndSend later stores that same result.
 */
package oz.framework.cp.message;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.meta.OZDataModule;
import oz.framework.cache.CacheException;
import oz.framework.cache.CacheManager;
import oz.framework.cache.CacheRequest;
import oz.framework.cache.CacheResult;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.context.RequestContext;
import oz.framework.log.LogRecord;
import oz.server.ServerException;
import oz.usl.OZUSLServer;
import oz.util.StringUtil2;

/**
 * Base methods give neutral defaults: getCacheKey and getCacheObject return null, sendCachedData
 * does nothing, getExecuterID and getObjectID return -1, and fetchMessage throws, so a subclass
 * overrides the ones it takes part in.
 */
public abstract class OZCPRequestAbstract extends OZCPMessageAbstract implements
    CacheRequest, RequestContext {

  public abstract void read(OZDataInputStream istream) throws IOException,
      OZCPException;

  public abstract void write(OZDataOutputStream qstream) throws IOException,
      OZCPException;

  /**
   * A failure in read is handled here only when it arrives as an IOException; it goes into the
   * status fields with code 10901000 and is then rethrown with that same code, while an
   * OZCPException thrown by read passes through without touching the status.
   */
  public void readMe(OZDataInputStream istream) throws OZCPException {
    try {
      read(istream);
    } catch (IOException ioe) {
      setServiceFail(10901000, ioe.getMessage(), StringUtil2.stackTraceToString(ioe));
      throw new OZCPException(10901000, ioe.getMessage());
    }
  }

  //////Implement CacheRequest

  private Vector[] cacheItemIDs = null;
  /**
   * Holds the result of the last lookup in tryCachedResponse; registerResponseToCacheAndSend hands
   * this same object to CacheManager.store, so the lookup must run first on the same instance.
   */
  protected CacheResult cacheResult;

  public void setCacheItemIDs(Vector[] cacheItemIDs) {
    this.cacheItemIDs = cacheItemIDs;
  }

  public Vector[] getCacheItemIDs() {
    return cacheItemIDs;
  }

  /**
   * getCacheKey
   *
   * @return String - 만일 특정 요청에 대하여 응답이 캐이쉬된 경우, 캐이쉬 저장소내의 유일한 키값 즉 GUID를 반환한다.
   */
  public String getCacheKey() {
    return null;
  }

  public byte[] getCacheObject() {
    return null;
  }

  /**
   * @param data byte[]
   */
  protected void sendCachedData(byte[] data) throws OZCPException {
  }

  /** 특정 요청이 서버 지점에서 최초 서비스된 푸시 틱(tick)값 */
  long startTime = 0;
  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }
  public long getStartTime() {
    return startTime;
  }

  /**
   * @return String
   */
  public String getDBSessionIDList() {
    return "";
  }

//== Logging Services ==========================================================

  String clientIP = null;
  private HttpServlet httpServlet;

  /**
   * 클라이언트 IP (ConnectionProcessor)
   *
   * @param clientIP String
   */
  public void setClientIP(String clientIP) {
    this.clientIP = clientIP;
  }

  /**
   * 클라이언트 IP (ConnectionProcessor)
   *
   * @return String
   */
  public String getClientIP() {
    return clientIP;
  }

  /**
   * @param httpServlet HttpServlet
   */
  public void setHttpServlet(HttpServlet httpServlet) {
    this.httpServlet = httpServlet;
  }

  /**
   * @return HttpServlet
   */
  public HttpServlet getHttpServlet() {
    return httpServlet;
  }

  private HttpServletRequest httpRequest = null;

  public void setHttpRequest(HttpServletRequest httpRequest) {
    this.httpRequest = httpRequest;
  }

  public HttpServletRequest getHttpRequest() {
    return httpRequest;
  }

  /**
   * @return String
   */
  public String getUser() {
    return getEnvironment().getUser();
  }

  private LogRecord recentLogData;

  /**
   * 최종 로그정보
   *
   * @param recentLogData LogRecord
   */
  public void setRecentLogData(LogRecord recentLogData) {
    this.recentLogData = recentLogData;
  }

  /**
   * 최종 로그정보
   *
   * @return LogRecord
   */
  public LogRecord getRecentLogData() {
    return recentLogData;
  }

  public void setErrorMsg(String msg) {
    errorMsg = msg;
  }

  public String getErrorMsg() {
    return errorMsg;
  }

  private String errorMsg;
  /**
   * Stays at this starting value until setErrorCode or a first setServiceFail replaces it.
   */
  private int errorCode = 0xfffff88f;
  private String errorStackTrace;

  /**
   * 원격 요청 실행 수행중에 발생한 오류 코드
   *
   * @param errorCode int
   */
  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * 원격 요청 실행 수행중에 발생한 오류 코드
   *
   * @return int - 오류 코드
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * 오류 발생시 스택 트레이스 정보
   *
   * @param errorStackTrace String
   */
  public void setErrorStackTrace(String errorStackTrace) {
    this.errorStackTrace = errorStackTrace;
  }

  /**
   * 오류 발생시 스택 트레이스 정보
   *
   * @return String
   */
  public String getErrorStackTrace() {
    return errorStackTrace;
  }

  /**
   * @return int
   */
  public int getExecuterID() {
    return -1;
  }

  /**
   * @return int
   */
  public int getObjectID() {
    return -1;
  }

  protected int type;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  protected boolean is_usl_request = false;

  public void setIsUSLRequest(boolean is_usl_request) {
    this.is_usl_request = is_usl_request;
  }

  public boolean isUSLRequest() {
    return is_usl_request;
  }

  /**
   * Starts empty and nothing in this class appends to it, so getServiceParameterString returns an
   * empty string unless a subclass fills the buffer.
   */
  protected StringBuffer serviceParameter = new StringBuffer();
  protected int serviceStatus = 0;
  public Object sID;

  public void setServiceOK() {
    // 0 means no outcome yet, and only the first of setServiceOK or setServiceFail counts; for
    // example, setServiceOK followed by setServiceFail leaves the status at 9001 and the error
    // message, code and trace unchanged.
    if (serviceStatus == 0) {
      serviceStatus = OZFrameworkConst.SERVICE_STATUS_OK;
    }
  }

  public void setServiceFail(int errorCode, String errorMsg, String errorStackTrace) {
    if (serviceStatus == 0) {
      serviceStatus = OZFrameworkConst.SERVICE_STATUS_FAIL;
      setErrorMsg(errorMsg);
      setErrorCode(errorCode);
      setErrorStackTrace(errorStackTrace);
    }
  }

  /**
   * Same value as getType.
   */
  public int getServiceCode() {
    return type;
  }

  public String getServiceParameterString() {
    return serviceParameter.toString();
  }

  public int getServiceStatus() {
    return serviceStatus;
  }

  public void setSessionID(Object sID) {
    this.sID = sID;
  }

  public void fetchMessage(OZDataOutputStream qstream,
                           HttpServlet httpServlet,
                           HttpServletRequest httpReq) throws
      OZCPException {
    // The base always throws here; a subclass that serves this call must override it.
    throw new OZCPException("not implemented!");
  }

  protected final int hasValidCacheKey(String cacheKey) throws OZCPException {
    try {
      // Returns CacheManager's status for the key as it is; a ServerException is rethrown with
      // only its message, so its error code is not carried over, unlike in clearCachedResponse.
      return CacheManager.getInstance().checkCacheStatus(cacheKey);
    }
    catch (ServerException ex) {
      throw new OZCPException("Failed hasValidCacheKey; " + ex.getMessage());
    }
  }
  /**
   * This method and the two below lock on this request instance, not on the cache, so they only
   * order calls made through one request; the binding state lives in CacheManager's temp values
   * under the cache key.
   */
  protected final synchronized void insertCacheBindingState(String cacheKey,
      int state) throws OZCPException {
    try {
      CacheManager.getInstance().putTempValue(cacheKey, state);
    }
    catch (ServerException ex) {
      throw new OZCPException("Failed insertCacheBindingState; " + ex.getMessage());
    }
  }

  protected final synchronized int getCacheBindingState(String cacheKey) throws
      OZCPException {
    try {
      return CacheManager.getInstance().getTempValue(cacheKey);
    }
    catch (ServerException ex) {
      throw new OZCPException("Failed getCacheBindingState; " + ex.getMessage());
    }
  }
  protected final synchronized void deleteCacheBindingState(String cacheKey) throws
      OZCPException {
    try {
      CacheManager.getInstance().removeTempValue(cacheKey);
    }
    catch (ServerException ex) {
      throw new OZCPException("Failed deleteCacheBindingState; " + ex.getMessage());
    }
  }

  protected final synchronized boolean tryCachedResponse() throws
      OZCPException {
    boolean hit = false;
    // hit turns true only after sendCachedData returns, so a failure while sending still yields
    // false; the OZCPExceptions built in the inner catches are themselves caught by the outer
    // Throwable handler, so lookup failures never leave this method as exceptions.
    try {
      try {
        cacheResult = CacheManager.getInstance().lookup(this);
        if (cacheResult.isHit()) {
          sendCachedData(cacheResult.getData());
          hit = true;
        }
        return hit;
      }
      catch (ServerException ex) {
        throw new OZCPException("Failed try cached response; " + ex.getMessage());
      }
      catch (CacheException ex) {
        throw new OZCPException("Failed try cached response; " + ex.getMessage());
      }
    }
    catch (Throwable t) {
      // any failure falls back to an uncached response
      return hit;
    }
  }

  protected final synchronized void registerResponseToCacheAndSend() throws
      OZCPException {
    try {
      // Order matters: the response is stored first, then the key's binding state is set to 1,
      // then the data goes out, so a failure in store stops before the state is set or anything is
      // sent. The nested synchronized call to insertCacheBindingState does not block, because Java
      // monitors are reentrant for the thread that holds them.
      CacheManager.getInstance().store(this, cacheResult);
      insertCacheBindingState(getCacheKey(), 1);
      sendCachedData(getCacheObject()); // return to who got resopondse from service
    }
    catch (ServerException ex) {
      throw new OZCPException("Failed register response to cache and send; " + ex.getMessage());
    }
    catch (CacheException ex) {
      throw new OZCPException("Failed register response to cache and send; " + ex.getMessage());
    }
  }

  protected final synchronized void clearCachedResponse() throws
      OZCPException {
    try {
      CacheManager.getInstance().removeCache(this);
    }
    catch (ServerException ex) {
      // Unlike the other helpers, this one keeps the ServerException's error code.
      throw new OZCPException(ex.getErrorCode(), "Failed clear cached data; " + ex.getMessage());
    }
  }

  protected final void translateEnv(Environment newEnv) {
    // Copies selected fields from this request's env into newEnv; bornTime is not copied but set
    // to the current time as Date.toString text, and any Environment field not listed here keeps
    // whatever newEnv already had.
    newEnv.setUser(env.getUser());
    newEnv.setPasswd(env.getPasswd());
    newEnv.setSessionID(env.getSessionID());
    newEnv.setCPYourVersion(env.getCPYourVersion());
    newEnv.setBornTime(new Date().toString());
    newEnv.setUserID(env.getUserID());
    newEnv.setEncrypted(env.isEncrypted());
    newEnv.setEncUser(env.getEncUser());
    newEnv.setEncPassword(env.getEncPassword());
    newEnv.setViewerType(env.getViewerType());
    newEnv.setServerSessionTimeOut(env.getServerSessionTimeOut());
  }

  public String getThreadName() {
    return Thread.currentThread().getName();
  }

  private String dbConns = "";
  public void setDBConns(OZDataModule dm) {
    // A null module or a null map leaves the previous value, which starts as an empty string, and
    // map values must be non-null Integers; with A mapped to 2 and B to 5 the result is A[2],B[5],
    // in whatever order the HashMap's key set yields them.
    if (dm != null) {
      HashMap dbconns = dm.getDBConns();
      if (dbconns != null) {
        String[] ids = (String[]) dbconns.keySet().toArray(new String[0]);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
          Integer sl = (Integer) dbconns.get(ids[i]);
          // The last entry gets no trailing comma.
          if (i == ids.length - 1) {
            b.append(ids[i] + "[" + sl.intValue() + "]");
          }
          else {
            b.append(ids[i] + "[" + sl.intValue() + "],");
          }
        }
        dbConns = b.toString();
      }
    }
  }

  public String getDBConns() {
    return dbConns;
  }

  private OZUSLServer usl = null;

  public OZUSLServer getUSL() {
    return usl;
  }

  public void setUSL(OZUSLServer usl) {
    this.usl = usl;
  }

  public String getTaskID() {
    // For processor ID P1 this returns [P1] followed by one space; otherwise it returns an empty
    // string.
    if (StringUtil2.isNullOrEmpty(env.getProcessorID())) {
      return "";
    }
    else {
      return "[" + env.getProcessorID() + "] ";
    }
  }
}
