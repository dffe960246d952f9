/*
 * Reads a file whose path is the processed command appended to the prefix from getFileRoot, and
 * parses its whole contents with getRawData_FromString. Before reading, checkInRoot rejects a path
 * whose canonical form lies outside the root directory. getData opens the file, reads it as
 * characters in the configured encoding or as bytes, and closes the stream in every case. I/O
 * failures surface as OZUserDataStoreException with a FileNotFound message.
 */
package oz.uds.string;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import oz.uds.OZUserDataStoreException;
import oz.uds.rs.ArrResultSet;

public abstract class FileBasedUDS extends DefaultLongDataStore {
  public FileBasedUDS() {}

  public java.sql.ResultSet getResultSet(String str_qry) throws oz.uds.OZUserDataStoreException {
    if (log) {
      log("############### getResultSet ##################");
    }
    return (ArrResultSet)getRawData(str_qry);
  }
  public Object getRawData(String str_data) throws oz.uds.OZUserDataStoreException {
    str_data = processCommand(str_data);
    String str_root = getFileRoot();
    // Plain concatenation, so the root must end with a separator unless the command begins with
    // one.
    String str_path = str_root + str_data;
    checkInRoot(str_root, str_path);
    return getRawData_FromString(getData(str_path));
  }
  private void checkInRoot(String str_root, String str_path) throws oz.uds.OZUserDataStoreException {
    // With the default empty root, no containment check is made at all.
    if (str_root == null || str_root.trim().length() == 0) {
      return;
    }
    try {
      File root = new File(str_root.trim());
      // A root that is not an existing directory, such as a file name, is replaced by its parent,
      // and that parent becomes the base to check against.
      if (!root.isDirectory() && root.getParentFile() != null) {
        root = root.getParentFile();
      }
      String str_base = root.getCanonicalPath();
      String str_target = new File(str_path.trim()).getCanonicalPath();
      // The trailing separator stops a sibling such as /data2 from matching a base of /data, while
      // the base itself passes through the equals test.
      String str_prefix = str_base.endsWith(File.separator) ? str_base : str_base + File.separator;
      if (!str_target.equals(str_base) && !str_target.startsWith(str_prefix)) {
        throw new OZUserDataStoreException("[UDS]FileNotFound : " + str_path.trim());
      }
    }
    catch (IOException ioe) {
      ioe.printStackTrace(ps);
      throw new OZUserDataStoreException("[UDS]FileNotFound : " + ioe.getMessage());
    }
  }
  protected String getData(String str_path) throws oz.uds.OZUserDataStoreException {
    String str_data = null;
    str_path = str_path.trim();
    if (log) {
      log("========스트림 받기 시작=======");
    }
    if (log) {
      log("FileName : " + str_path);
    }
    InputStream ips = null;
    try {
      ips = new FileInputStream(str_path);
      if (isUseReader()) {
        str_data = getData(new BufferedReader(new InputStreamReader(ips,
            getEncoding())));
      }
      else {
        str_data = getData(new BufferedInputStream(ips));
      }
    }
    catch (IOException ioe) {
      ioe.printStackTrace(ps);
      throw new OZUserDataStoreException("[UDS]FileNotFound : " +
                                        ioe.getMessage());
    }
    finally {
      try {
        if (ips != null) {
          ips.close();
        }
        ips = null;
      }
      catch (IOException ioe) {}
    }
    return str_data;
  }

  protected String getFileRoot() {
    return "";
  }
}
