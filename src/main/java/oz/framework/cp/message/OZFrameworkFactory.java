/*
 * Reads a product-specific list of class names from a resource file, loads each class and keeps it
 * in a static registry keyed by that name; getClass then builds a fresh request object from the
 * registry. init must run before getClass, since the registry starts empty and an unknown name is
 * rejected.
 */
package oz.framework.cp.message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import oz.framework.cp.OZCPException;
import oz.system2.LicenseException;

public class OZFrameworkFactory {

  /**
   * Maps each class name read from the resource file to its loaded Class; shared by all callers,
   * and cleared and refilled by each successful start of init.
   */
  private static Hashtable classRegistry = new Hashtable();

  private OZFrameworkFactory() {
  }

  ///////////////////////////////////////////////////////////////////////////////////////
  //
  // 1  load cmd resource
  // 2  make association(service name & class path of service)
  // 3  in getClass method return new instance acording to service name.
  // 4  throw exception if not exist association or cmd resource error,
  //
  /////////////////////////////////////////////////////////////////////////////////////

  public static int init(int product) throws LicenseException {

    BufferedReader buffReader = null;
    String line = null;
    Class class_reg = null;
    Object object = null;
    String CMD_FILE = null;

    // choose the command list for the product
    if (product == 0) {
      CMD_FILE = "cmd/allproducts.cmd";
    }
    else if (product == 1) {
      CMD_FILE = "cmd/report.cmd";
    }
    else if (product == 2) {
      CMD_FILE = "cmd/application.cmd";
    }
    else {
      // Any other product value fails here, before the registry is cleared, so its earlier
      // contents stay.
      String msg = "Unknown Product [ " + product + " ]";
      throw new LicenseException(13001001, msg);
    }

    InputStream is = null;
    try {
      // The class is looked up only to reach getResourceAsStream; a relative name such as
      // cmd/report.cmd resolves against this class's package folder.
      class_reg = Class.forName("oz.framework.cp.message.OZFrameworkFactory");
    }
    catch (ClassNotFoundException ex0) {
      throw new LicenseException(13001002,
                                 "Fail to load cmd resource location.");
    }

    try {
      // Clearing first means a failure partway through leaves only the names loaded before the bad
      // line.
      classRegistry.clear();
      is = class_reg.getResourceAsStream(CMD_FILE);
      buffReader = new BufferedReader(new InputStreamReader(is));

      while ( (line = buffReader.readLine()) != null) {
        // Lines are trimmed and blank ones skipped, and every other line must be a loadable class
        // name; a name listed twice is stored once, so a file listing A, B and A again returns 2.
        line = line.trim();
        if (line.length() == 0) {
          continue;
        }
        object = Class.forName(line);
        classRegistry.put(line, object);
      }

      return classRegistry.size();
    }
    catch (IOException ex1) {
      throw new LicenseException(13001003, "Fail to load cmd resource.");
    }
    catch (ClassNotFoundException ex1) {
      // line still holds the name that failed to load.
      String msg = "fail to loading [ " + line + " ]";
      throw new LicenseException(13001003, msg);
    }
    catch (NoClassDefFoundError ex3) {
      String msg = "java.lang.NoClassDefFoundError : fail to loading [ " +
          line + " ]" + ex3.getMessage();
      throw new LicenseException(13001003, msg);
    }
    finally {
      if (buffReader != null) {
        try {
          buffReader.close();
        }
        catch (IOException ioe) {
        }
      }

    }
  }

  /**
   * return new Instance of Command Processor, if not available service name or class
   * throw exception.
   */
  public synchronized static OZCPRequestAbstract getClass(String className) throws
      OZCPException {
    // className must match a file line exactly after trimming; the class needs an accessible
    // no-argument constructor and must extend OZCPRequestAbstract, and any Exception while
    // creating or casting becomes code 13001005.
    Class clss = (Class) classRegistry.get(className);

    if (clss == null) {
      throw new OZCPException(13001004, "Not supported service name.");
    }
    try {
      return (OZCPRequestAbstract) clss.newInstance();
    }
    catch (Exception e) {
      throw new OZCPException(13001005, "Fail to create service.");
    }

  }
}
