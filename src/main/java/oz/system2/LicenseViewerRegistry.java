/*
 * Caps how many distinct viewer devices may connect, per viewer type, and remembers which device
 * numbers have been admitted. Callers set limits through the setters and registerViewerName, then
 * call checkViewerAllowed for each request. It returns to admit a device, throws OZCPException
 * 20001010 to refuse one, and records each newly admitted device in one Hashtable per type. Counts
 * are the sizes of those tables, purgeIfExpired empties them, and a limit of -1 at any applicable
 * level lifts the cap.
 */
package oz.system2;

import java.util.HashMap;
import java.util.Hashtable;

import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.util.AppenderLoader;
import oz.util.StringUtil2;

public class LicenseViewerRegistry {
  private boolean enabled = false;
  private int maxViewers = 0;
  private int maxMobileViewers = 0;
  private int maxDesktopViewers = 0;
  private int maxIosViewers = 0;
  private int maxAndroidViewers = 0;
  private int maxWinrtViewers = 0;
  private int maxActivexViewers = 0;
  private long timestamp = 0;
  /**
   * Each device table is used as a set: keys are device numbers and values are always the empty
   * string.
   */
  private Hashtable iosDevices = new Hashtable();
  private Hashtable androidDevices = new Hashtable();
  private Hashtable winrtDevices = new Hashtable();
  private Hashtable activexDevices = new Hashtable();
  /**
   * Individual IDs split from an ActiveX device number on ';'; checkViewerAllowed fills it,
   * isDeviceRegistered reads it, and purgeIfExpired leaves it untouched.
   */
  private Hashtable activexDeviceIds = new Hashtable();
  /**
   * Only key presence matters here: checkViewerAllowed refuses any type code never passed to
   * registerViewerName, and the stored name is not read in this class.
   */
  private HashMap viewerTypeNames = new HashMap();
  private long startTime = System.currentTimeMillis();

  public int getAndroidCount() {
    return androidDevices.size();
  }
  
  public int getIosCount() {
    return iosDevices.size();
  }

  public int getWinrtCount() {
      return winrtDevices.size();
    }

  public void registerViewerName(int type, String name) {
    viewerTypeNames.put(new Integer(type), name);
  }
  
  public boolean isEnabled() {
    return enabled;
  }

  public int getMaxIosViewers() {
    return maxIosViewers;
  }

  public int getMaxAndroidViewers() {
    return maxAndroidViewers;
  }

  public int getMaxWinrtViewers() {
      return maxWinrtViewers;
    }
  public int getMaxActivexViewers() {
    return maxActivexViewers;
  }

  public void setEnabled(boolean arg) {
    enabled = arg;
  }

  public void setMaxViewers(int count) {
    maxViewers = count;
  }

  public void setMaxMobileViewers(int count) {
    maxMobileViewers = count;
  }

  public void setMaxDesktopViewers(int count) {
    maxDesktopViewers = count;
  }

  public void setMaxIosViewers(int count) {
    maxIosViewers = count;
  }

  public void setMaxAndroidViewers(int count) {
    maxAndroidViewers = count;
  }

  public void setMaxWinrtViewers(int count) {
    maxWinrtViewers = count;
  }

  public void setMaxActivexViewers(int count) {
    maxActivexViewers = count;
  }

  /**
   * Adds the device number to its type's table only if it is absent, so repeats never change
   * counts. notifyViewerAdded fires only for new iOS, WinRT or Android entries, and type codes
   * outside the four cases are ignored.
   */
  private void registerDevice(Environment env, String deviceId) {
    switch (env.getRViewerType()) {
      case 1:
        if (!activexDevices.containsKey(deviceId)) {
          activexDevices.put(deviceId, "");
        }
      break;
      case 1048576:
        if (!iosDevices.containsKey(deviceId)) {
          iosDevices.put(deviceId, "");
          AppenderLoader.notifyViewerAdded();
        }
      break;
      case 2097152:
          if (!winrtDevices.containsKey(deviceId)) {
            winrtDevices.put(deviceId, "");
            AppenderLoader.notifyViewerAdded();
          }
      break;
      case 16777216:
        if (!androidDevices.containsKey(deviceId)) {
          androidDevices.put(deviceId, "");
          AppenderLoader.notifyViewerAdded();
        }
      break;
    }
  }

  // a limit of -1 means unlimited
  private boolean isUnlimited(Environment env, boolean isMobile, boolean isDesktop) {
    // Checks run from broadest to narrowest: the total limit, then the mobile or desktop limit
    // matching the flags, then the limit for this viewer type; any -1 wins.
    if (maxViewers == -1) {
      return true;
    }
    if (isMobile && maxMobileViewers == -1) {
      return true;
    }
    if (isDesktop && maxDesktopViewers == -1) {
      return true;
    }

    switch (env.getRViewerType()) {
      case 1:
        if (maxActivexViewers == -1) {
          return true;
        }
      break;
      case 1048576:
        if (maxIosViewers == -1) {
          return true;
        }
      break;
      case 2097152:
          if (maxWinrtViewers == -1) {
            return true;
          }
      break;
      case 16777216:
        if (maxAndroidViewers == -1) {
          return true;
        }
      break;
    }

    return false;
  }

  private String viewerTypeName(Environment env) {
    String osName = "";
    switch (env.getRViewerType()) {
      case 1:
        osName = "ActiveX";
      break;
      case 1048576:
        osName = "iOS";
      break;
      case 2097152:
          osName = "WinRT";
      break;
      case 16777216:
        osName = "Android";
      break;
    }
    return osName;
  }

  public boolean isMobileViewer(Environment env) {
    switch (env.getRViewerType()) {
      case 1048576:
        return true;
      case 2097152:
          return true;
      case 16777216:
        return true;
    }
    return false;
  }
  
  /**
   * Sum of all four device tables; checkViewerAllowed compares maxViewers against this value.
   */
  public int getTotalCount() {
    return getMobileCount() + getActivexCount();
  }
  
  public int getMobileCount() {
    return iosDevices.size() + androidDevices.size() + winrtDevices.size();
  }
  
  public int getActivexCount() {
    return activexDevices.size();
  }
  
  /**
   * For ActiveX the device number may hold several IDs joined by ';', and a match on any one of
   * them counts; e.g. "A;B" is known if A alone was stored. Other types look up the whole device
   * number.
   */
  private boolean isDeviceRegistered(Environment env) {
    switch (env.getRViewerType()) {
      case 1:
          String[] did = StringUtil2.tokenize(env.getDeviceNo(), ";");
          for (int i = 0; i < did.length; i++) {
            if (activexDeviceIds.containsKey(did[i])) {
              return true;
            }
          }
      break;
      case 1048576:
        return iosDevices.containsKey(env.getDeviceNo());
      case 2097152:
          return winrtDevices.containsKey(env.getDeviceNo());
      case 16777216:
        return androidDevices.containsKey(env.getDeviceNo());
    }
    return false;
  }

  /**
   * Returns to admit and throws to refuse; a device is recorded only on the admitting paths that
   * call registerDevice, so a refused device is never counted.
   */
  public void checkViewerAllowed(Environment env) throws OZCPException {
    if (!isEnabled()) {
      return;
    }

    // Type code 0, and through the empty-name check below any unrecognised type, skip every limit.
    if (env.getRViewerType() == 0) {
      return;
    }
    
    String osName = viewerTypeName(env);
    if (StringUtil2.isNullOrEmpty(osName)) {
      return;
    }
    
    // Past this point only the iOS, Android and WinRT codes remain.
    if (env.getRViewerType() != 1048576 &&
        env.getRViewerType() != 16777216 && 
        env.getRViewerType() != 2097152) {
        return;
    }

    if (env.getRViewerType() == 1 || env.getRViewerType() == 256) {
      return;
    }

    if (StringUtil2.isNullOrEmpty(env.getDeviceNo())) {
      throw new OZCPException(20001010, osName + " Viewer is not supported");
    }

    // The type must also have been declared through registerViewerName; otherwise it is refused as
    // unsupported.
    if (!viewerTypeNames.containsKey(new Integer(env.getRViewerType()))) {
      throw new OZCPException(20001010, osName + " Viewer is not supported");
    }
    
    // A device already on record is admitted again without being counted, so reconnecting never
    // pushes a table over its cap.
    if (isDeviceRegistered(env)) {
      return;
    }
      
    String deviceId = env.getDeviceNo();
    boolean isMobile = isMobileViewer(env);
    if (isUnlimited(env, isMobile, !isMobile)) {
      return;
    }
    
    // A positive total cap overrides the narrower ones; e.g. with maxViewers 3 and three devices
    // recorded, 3 <= 3 refuses, while with two recorded the new device is stored and the total
    // becomes 3.
    if (maxViewers > 0) {
      if (maxViewers <= getTotalCount()) {
        throw new OZCPException(20001010, "Exceeded the number of allowed viewers.");
      }
  
      registerDevice(env, deviceId);
      return;
    }
    
    // The mobile cap is consulted only when the total cap is not positive, and it counts iOS,
    // Android and WinRT devices together.
    if (maxMobileViewers > 0 && isMobile) {
      if (maxMobileViewers <= getMobileCount()) {
        throw new OZCPException(20001010, "Exceeded the number of allowed Mobile viewers.");
      }
  
      registerDevice(env, deviceId);
      return;
    }
    
    // A positive desktop cap ends the check here, admitting the device without recording it.
    if (maxDesktopViewers > 0) {
      return;
    }

    // Per-type caps: a cap of 0 (the default) never exceeds the table size, so the request falls
    // through to the refusal below; e.g. maxAndroidViewers 2 with one Android device recorded
    // admits and stores the second.
    switch (env.getRViewerType()) {
      case 1:
        if (getMaxActivexViewers() > activexDevices.size()) {
          String[] did = StringUtil2.tokenize(env.getDeviceNo(), ";");
          boolean isRegistered = false;
          for (int i = 0; i < did.length; i++) {
            if (!activexDeviceIds.containsKey(did[i])) {
              activexDeviceIds.put(did[i], "");
              isRegistered = true;
            }
          }

          if (isRegistered) {
            registerDevice(env, deviceId);
          }

          return;
      }
      break;
      case 1048576:
        if (getMaxIosViewers() > iosDevices.size()) {
          registerDevice(env, deviceId);
          return;
        }
      break;
      case 2097152:
          if (getMaxWinrtViewers() > winrtDevices.size()) {
            registerDevice(env, deviceId);
            return;
          }
      break;
      case 16777216:
        if (getMaxAndroidViewers() > androidDevices.size()) {
          registerDevice(env, deviceId);
          return;
        }
      break;
    }

    throw new OZCPException(20001010, "Exceeded the number of allowed " + osName + " viewers.");
  }

  /**
   * Clears the four device tables once more than the given minutes have passed since construction;
   * values below 1 become 1, so 0 means 60000 ms. startTime is not reset here, so every call after
   * that point clears the tables again.
   */
  public void purgeIfExpired(int minutes) {
    if (minutes < 1) {
      minutes = 1;
    }

    long now = System.currentTimeMillis();
    if (startTime + (minutes * 60 * 1000) < now) {
      iosDevices.clear();
      activexDevices.clear();
      androidDevices.clear();
      winrtDevices.clear();
    }
  }
}
