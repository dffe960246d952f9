/*
 * Checks HTTPS hostnames for the legacy com.sun.net.ssl API, accepting a host only when the URL
 * and certificate names match ignoring case, and logging a warning otherwise.
 */
package oz.framework.cp;

import com.ralreto.log4oz.OZLog;
import com.sun.net.ssl.HostnameVerifier;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

class LoggingHostnameVerifier implements HostnameVerifier
{
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".SSLUtilities");

    public boolean verify(String urlHostname, String certHostname)
    {
        // A null URL hostname is rejected, and a null certHostname fails too because
        // equalsIgnoreCase returns false for null, while "Example.com" against "example.com"
        // passes.
        if (urlHostname == null || !urlHostname.equalsIgnoreCase(certHostname))
        {
           log.info("WARNING: HTTPS hostname wrong. urlHostname["+urlHostname+"], certHostname["+certHostname+"]");
           return false;
        }
        return true;
    }
}
