/*
 * Orders LicenseItem objects by name with String.compareTo; if either argument is not a
 * LicenseItem, the pair compares as equal.
 */
package oz.system2;

import java.util.Comparator;

public class LicenseItemComparator implements Comparator {
  public int compare(Object firstObj, Object secondObj) {
    if (firstObj instanceof LicenseItem && secondObj instanceof LicenseItem) {
      LicenseItem first=(LicenseItem)firstObj;
      LicenseItem second=(LicenseItem)secondObj;
      return  first.getName().compareTo(second.getName());
    }
    return 0;
  }
}
