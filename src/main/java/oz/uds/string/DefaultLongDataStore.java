/*
 * Base for data stores that receive one whole block of text and turn it into an ArrResultSet.
 * Subclasses supply the text through getRawData, usually by reading a stream or reader to the end
 * with a getData helper, and then call getRawData_FromString. That method splits the text into
 * lines on the main divider and optionally skips a header line, which subclasses may reject as an
 * error. It takes the next line as column names and optionally one more as types, and hands the
 * remaining lines to UDSStringToken.tokenData. Overridable hooks choose the dividers, header and
 * type handling, and whether text is read through a Reader or decoded from bytes with getEncoding.
 */
package oz.uds.string;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.StringTokenizer;

import oz.uds.OZUserDataStoreException;
import oz.uds.basic.DefaultUserDataStore;
import oz.uds.basic.UDSStringToken;
import oz.uds.rs.ArrResultSet;

public abstract class DefaultLongDataStore extends DefaultUserDataStore {
  public DefaultLongDataStore() {}
  /**
   * Chunk size, in bytes or chars, of each read in the getData helpers.
   */
  protected final static int BUFF_SIZE = 1000;
  protected String getMainDiv() {
    return "\n";
  }
  protected String getSubDiv() {
    return "\t";
  }
  protected boolean haveType() {
    return false;
  }
  protected boolean isUseReader() {
    return false;
  }
  protected boolean haveHeader() {
    return false;
  }
  protected boolean checkError_InHeader(String str_header) throws OZUserDataStoreException {
    return false;
  }
  private String encoding = "UTF8";

  protected String getEncoding() {
    return encoding;
  }
  protected void setEncoding(String str) {
    encoding = str;
  }
  abstract public Object getRawData(String str) throws OZUserDataStoreException ;
  protected Object getRawData_FromString(String str_data) throws OZUserDataStoreException {
    if (str_data == null || str_data.length() == 0) {
      if (log) {
        log("데이터가 없음");
      }
      throw new OZUserDataStoreException("[UDS]Data is Invalide");
    }
    else {
      if (log) {
        log("========토큰 시작=======");
        log(str_data);
      }
      // StringTokenizer treats each character of the main divider as a delimiter and skips empty
      // tokens, so consecutive line breaks never yield an empty line.
      StringTokenizer stk_data = new StringTokenizer(str_data, getMainDiv());
      if (haveHeader()) {
        String str_header = "";
        if (stk_data.hasMoreTokens()) {
          str_header = stk_data.nextToken().trim();
          // Lines made only of whitespace are skipped; if every remaining line is blank, nextToken
          // throws NoSuchElementException.
          while (str_header.length() == 0) {
            str_header = stk_data.nextToken().trim();
          }
          if (checkError_InHeader(str_header)) {
            if (log) {
              log("Error : " + str_header);
            }
            throw new OZUserDataStoreException("Error : " + str_header);
          }
        }
      }
      String[][] arr_data = null;
      String[] arr_meta = null;
      String[] arr_type = null;
      String str_meta = "";
      if (stk_data.hasMoreTokens()) {
        str_meta = stk_data.nextToken().trim();
        arr_meta = UDSStringToken.split(getSubDiv(), str_meta, true);
      }
      String str_type = "";
      // The type line is consumed only when haveType is true, so otherwise the line after the
      // column names is already read as data.
      if (haveType() && stk_data.hasMoreTokens()) {
        str_type = stk_data.nextToken().trim();
        arr_type = UDSStringToken.split(getSubDiv(), str_type, true);
      }
      arr_data = UDSStringToken.tokenData(stk_data, getSubDiv(), false);
      if (log) {
        log("## meta ##");
        print(arr_meta);
        log("## type ##");
        print(arr_type);
        log("## data ##");
        print(arr_data);
      }
      // A result set is built only when a column-name line was found and tokenData returned rows;
      // otherwise the input counts as invalid.
      if (arr_meta != null && arr_data != null) {
        return new ArrResultSet(arr_meta, arr_type, arr_data);
      }
      else {
        if (log) {
          log("데이터가 없음");
        }
        throw new OZUserDataStoreException("Data is Invalide");
      }
    }
  }
  protected String getData(InputStream ips) throws OZUserDataStoreException, IOException {
    byte[] arr_buff = new byte[BUFF_SIZE];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int n_read = 0;
    while ( (n_read = ips.read(arr_buff)) > -1) {
      baos.write(arr_buff, 0, n_read);
    }
    if (log) {
      log("Encoding : " + getEncoding() );
    }
    // Bytes are collected first and decoded once with the current encoding, so a multibyte
    // character split across two reads is still decoded whole.
    return baos.toString(getEncoding());
  }

  protected String getData(Reader rdr) throws OZUserDataStoreException, IOException {
    char[] arr_buff = new char[BUFF_SIZE];
    CharArrayWriter car = new CharArrayWriter();
    int n_read = 0;
    while ( (n_read = rdr.read(arr_buff)) > -1) {
      car.write(arr_buff, 0, n_read);
    }
    return car.toString();
  }
}
