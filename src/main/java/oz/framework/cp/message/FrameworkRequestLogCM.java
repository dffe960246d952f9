/*
 * Holds the wire form of a log-management request. After the class name, environment and type,
 * CONFIGURE_STRING carries a configuration string and SET_PRIORITY carries a priority string;
 * every other type carries nothing more. read mirrors write from the environment onward and stores
 * the values that FrameworkRequestLog passes to OZLogManager.
 */
package oz.framework.cp.message;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.util.Properties;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class FrameworkRequestLogCM extends OZCPRequestAbstract implements OZFrameworkConst {

  protected final static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".FrameworkRequestLogCM");
  
  
  public FrameworkRequestLogCM() {
    setClassName("oz.framework.cp.message.FrameworkRequestLog");
  }

  /**
   * Kept only through its accessors; neither read nor write touches it.
   */
  protected Properties prop = null;

  public void setProperty(Properties prop){
      this.prop = prop;
  }

  public Properties getProperty(){
      return prop;
  }

  /**
   * priority and strProp start as "", so a request written without calling the setter sends an
   * empty string rather than null.
   */
  protected String priority="";
  public void setPriority(String priority) {
      this.priority = priority;
  }
 
  public String getPriority() {
      return priority;
  }

  protected String strProp="";
  public void setPropertyString(String strProp){
      this.strProp=strProp;
  }

  public String getPropertyString(){
      return strProp;
  }


  public void read(OZDataInputStream is) throws IOException {
    try {
      env.read(is);
      setType(is.readInt());
      switch (type) {
      case CONFIGURE_STRING:
            strProp = is.readString();
            // Only a label is logged for the configuration string, not its contents.
            serviceParameter.append("Log property String;");
          break;
       case SET_PRIORITY:
           setPriority(is.readString());
           break;
      default:
      }

    } catch (IOException e) {
      cat.error("Error occured during reading Message via network", e);
      throw e;
    }
  }
  
  public void write(OZDataOutputStream os) throws IOException {
    try {
      os.writeString(this.getClassName());
      env.write(os);
      os.writeInt(getType());

      switch (type) {
      case CONFIGURE_STRING:
          os.writeString(strProp);
          break;
       case SET_PRIORITY:
           os.writeString(getPriority());
           break;
      default:
          break;
      }

      os.flush();
    } catch (IOException e) {
      cat.error("Error occured in writing Message on network", e);
      throw e;
    }
  }

}
