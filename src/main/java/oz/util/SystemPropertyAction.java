/*
 * Reads one system property under AccessController.doPrivileged: run returns the property's value,
 * or the defaultValue field when it is unset.
 */
package oz.util;

import java.security.PrivilegedAction;

public class SystemPropertyAction implements PrivilegedAction
{
  private String propertyName;
  private String defaultValue;

  public SystemPropertyAction(String propertyName)
  {
    this.propertyName = propertyName;
  }

  public String resolve()
  {
    final String value = System.getProperty(propertyName);
    return (value != null ? value : defaultValue);
  }

  public Object run()
  {
    return resolve();
  }
}
