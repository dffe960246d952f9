/*
 * A strategy that maps a USL name and a path to a client or server USL class name.
 */
package oz.server.user;

public interface USLLogic
{
    public String getClientUSL(String uslName, String path);
    public String getServerUSL(String uslName, String path);
}
