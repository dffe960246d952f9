/*
 * Fetches text from a URL built from getURLString plus the processed command, and parses the
 * response body with getRawData_FromString. getRawData builds the URL, optionally URL-encodes its
 * query and opens a connection. For POST, the part after the first question mark is written as the
 * request body; otherwise the whole string is requested with GET. getData then reads the response,
 * adopts the connection's content encoding when one is reported, and closes the stream.
 * getResultSet wraps every failure, checked or not, in OZUserDataStoreException, and elapsed times
 * are logged only while log is on.
 */
package oz.uds.string;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import oz.uds.OZUserDataStoreException;
import oz.uds.basic.UDSStringToken;
import oz.uds.rs.ArrResultSet;

public abstract class URLBasedUDS extends DefaultLongDataStore {
  public URLBasedUDS() {}
  /**
   * Both branches make the same call; the logged one also measures the total elapsed milliseconds.
   */
  public java.sql.ResultSet getResultSet(String str_qry) throws oz.uds.OZUserDataStoreException {
    try{
      if (log) {
        long lng_start = System.currentTimeMillis();
        log("############### getResultSet ##################");
        ArrResultSet ret = (ArrResultSet) getRawData(str_qry);
  
        long lng_end = System.currentTimeMillis();
        log("(getResultSet Total) elapsed Time(TimeMillis) : " + (lng_end - lng_start));
        return ret;
      }
      return (ArrResultSet)getRawData(str_qry);
    }
    catch(Exception e){
      if(log)e.printStackTrace(ps);
      throw new OZUserDataStoreException(e.getMessage());
    }
  }
  public Object getRawData(String str_data) throws oz.uds.OZUserDataStoreException {
    str_data = processCommand(str_data);

    URLConnection urc = null;
    // Encoding happens after the prefix is joined, so a question mark inside getURLString also
    // marks where the query starts.
    if (isPost()) {
      str_data = getURLString() + str_data;
      try{
        if (isUrlEncoding())str_data=URLEncode(str_data);
      }
      catch(Exception e){
        if(log)e.printStackTrace(ps);
        throw new OZUserDataStoreException(e.getMessage());
      }
      int n_index = str_data.indexOf("?");
      if (n_index < 0) {
        urc = makeURLConnection(str_data, true, true);
      }
      else {
        urc = makeURLConnection(str_data.substring(0, n_index), true, true);
        putData(urc, str_data.substring(n_index + 1));
      }
    }
    else {
      str_data = getURLString() + str_data;
      try{
        if (isUrlEncoding())str_data=URLEncode(str_data);
      }
      catch(Exception e){
        if(log)e.printStackTrace(ps);
        throw new OZUserDataStoreException(e.getMessage());
      }
      if (log) {
        long lng_start = System.currentTimeMillis();
  
        // GET connections are opened with output disabled, so putData is never used on them.
        urc = makeURLConnection(str_data, true, false);
        long lng_end = System.currentTimeMillis();
        log("(make Connection) elapsed Time(TimeMillis) : " +
            (lng_end - lng_start));
      }
      else {
        urc = makeURLConnection(str_data, true, false);
      }
    }

    if (log) {
      long lng_start = System.currentTimeMillis();
      str_data = getData(urc);
      long lng_end = System.currentTimeMillis();
      log("(get Data) elapsed Time(TimeMillis) : " + (lng_end - lng_start));

      lng_start = System.currentTimeMillis();
      Object ret = getRawData_FromString(str_data);
      lng_end = System.currentTimeMillis();
      log("(create interal Data Object) elapsed Time(TimeMillis) : " +
          (lng_end - lng_start));

      return ret;
    }
    else {
      str_data = getData(urc);
      return getRawData_FromString(str_data);
    }

  }
  /**
   * Only configures the connection without connecting; for POST the caller writes the body with
   * putData before calling getData, since a URLConnection will not accept output once its response
   * input has been requested.
   */
  protected URLConnection makeURLConnection(String str_path, boolean isInput_,
                                            boolean isOutput_) throws
      oz.uds.OZUserDataStoreException {
    if (log) {
      log("========연결 시작=======");
      log(str_path);
    }
    URLConnection urc = null;
    try {
      URL urlurl = new URL(str_path);
      urc = urlurl.openConnection();
      urc.setDoOutput(isOutput_);
      urc.setDoInput(isInput_);
      urc.setUseCaches(false);
      // The form content type is set on every connection, GET included.
      urc.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
    }
    catch (MalformedURLException e) {
      throw new OZUserDataStoreException("[UDS]URL Error : " + e.getMessage());
    }
    catch (Exception e) {
      throw new OZUserDataStoreException("[UDS]" + e.getMessage());
    }
    if (urc == null) {
      throw new OZUserDataStoreException("[UDS]Can not make connection");
    }
    return urc;
  }
  protected void putData(URLConnection urc, String str_data) throws oz.uds.OZUserDataStoreException {
    if (log) {
      log("========스트림 보내기 시작=======");
      log(str_data);
    }
    // A null or empty body returns before the output stream is requested.
    if (str_data == null || str_data.length() < 1) {
      return;
    }
    DataOutputStream ops = null;
    try {
      ops = new DataOutputStream(new BufferedOutputStream(urc.
          getOutputStream()));
      // writeBytes keeps only the low eight bits of each char, so the body should be ASCII text
      // such as URL-encoded pairs.
      ops.writeBytes(str_data);
    }
    catch (IOException ioe) {
      if (log) {
        ioe.printStackTrace(ps);
      }
      throw new OZUserDataStoreException("[UDS]URL Error : " + ioe.getMessage());
    }
    finally {
      try {
        if (ops != null) {
          // Closing the wrapper flushes the buffered bytes through to the connection's output
          // stream.
          ops.close();
        }
        ops = null;
      }
      catch (IOException ioe) {}
    }
  }
  /**
   * Byte variant: writes n_read bytes of arr_data starting at offset n_off, then closes the
   * stream.
   */
  protected void putData(URLConnection urc, byte[] arr_data, int n_off,
                       int n_read) throws oz.uds.OZUserDataStoreException {
    if (log) {
      log("========스트림 보내기 시작=======");
    }
    OutputStream ops = null;
    try {
      ops = new BufferedOutputStream(urc.getOutputStream());
      ops.write(arr_data, n_off, n_read);
    }
    catch (IOException ioe) {
      if (log) {
        ioe.printStackTrace(ps);
      }
      throw new OZUserDataStoreException("[UDS]URL Error : " + ioe.getMessage());
    }
    finally {
      try {
        if (ops != null) {
          ops.close();
        }
        ops = null;
      }
      catch (IOException ioe) {}
    }
  }

  protected String getData(URLConnection urc) throws oz.uds.OZUserDataStoreException {
    String str_data = null;
    if (log) {
      log("========스트림 받기 시작=======");
    }
    InputStream isp = null;
    try {
      isp = urc.getInputStream();
      // The reported content encoding replaces the stored encoding field and stays in effect for
      // later reads by this object.
      if(urc.getContentEncoding()!= null){
    	  setEncoding(urc.getContentEncoding());
      }

      if (log) {
        log("ContentType : " + urc.getContentType());
      }
      if (isUseReader()) {
        str_data = getData(new BufferedReader(new InputStreamReader(isp,
            getEncoding())));
      }
      else {
        str_data = getData(new BufferedInputStream(isp));
      }
    }
    catch (IOException ioe) {
      if (log) {
        ioe.printStackTrace(ps);
      }
      throw new OZUserDataStoreException("[UDS]URL Error : " + ioe.getMessage());
    }
    finally {
      try {
        if (isp != null) {
          isp.close();
        }
        isp = null;
      }
      catch (IOException ioe) {}
    }
    return str_data;
  }
  /**
   * Encodes each name and each value of the query after the first question mark, leaving the part
   * up to and including the mark as it is. Pairs are split on ampersands and then on equals signs,
   * and a token that does not yield exactly two parts is dropped. E.g. ?q=a b becomes ?q=a+b. A
   * string without a question mark is returned unchanged.
   */
  protected String URLEncode(String src_url)throws Exception {
    if (log) {
      log("======== URL Encoding =======");
      log("before : "+src_url);
    }
    String tmp="";
    int idx=src_url.indexOf("?");
    if(idx>=0){
      tmp=src_url.substring(0,idx+1);
      src_url=src_url.substring(idx+1);
    }
    else return src_url;
    String[] arr_token=UDSStringToken.split("&",src_url,false);
    // When the query yields no tokens, only the prefix through the question mark is returned.
    if(arr_token.length==0)return tmp;
    String str_buff="";
    String[] arr_nv=UDSStringToken.split("=",arr_token[0],false);
    if(arr_nv.length==2){
      // URLEncoder.encode(String) uses the platform default charset.
      str_buff += URLEncoder.encode(arr_nv[0]) + "=" +URLEncoder.encode(arr_nv[1]);
    }
    for(int i=1; i<arr_token.length; i++){
      arr_nv=UDSStringToken.split("=",arr_token[i],false);
      if(arr_nv.length==2){
        str_buff += "&" + URLEncoder.encode(arr_nv[0]) + "=" +URLEncoder.encode(arr_nv[1]);
      }
    }
    if (log) {
      log("after : "+tmp+str_buff);
    }
    return tmp+str_buff;
  }
  /**
   * Defaults are an empty URL prefix, GET, and no query encoding; subclasses override these hooks.
   */
  protected String getURLString() {
    return "";
  }
  protected boolean isPost() {
    return false;
  }
  protected boolean isUrlEncoding() {
    return false;
  }
}
