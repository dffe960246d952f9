/*
 * Abstract SAP connection that adds one setter taking the managing SAPClientManager, a pooled flag
 * and the full set of logon and gateway parameters.
 */
package oz.framework.sap;

public abstract class SAPConnection
  implements ISAPConnection
{
  public abstract void setValue(SAPClientManager manager, boolean pooled, String client, String user, String password, String language, String host, String systemNumber, String gatewayHost, String gatewayService)
    throws Exception;
}
