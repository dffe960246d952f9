/*
 * Installs process-wide HTTPS defaults for the legacy com.sun.net.ssl API. It registers the Sun
 * protocol handler package and the JSSE provider, builds an SSL context with no key managers and a
 * null trust manager array, and sets that context's socket factory and a LoggingHostnameVerifier
 * as the HttpsURLConnection defaults. Errors while building the context are logged and not thrown.
 */
package oz.framework.cp;

import com.ralreto.log4oz.OZLog;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509KeyManager;
import com.sun.net.ssl.internal.ssl.Provider;

import java.security.Security;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/***********************************************
 * This class provides various methods to work with https.
 ***********************************************/
public class SSLUtilities
{
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".SSLUtilities");

	/*******************************************
	 * Set up an SSL context using the platform's default trust managers.
	 * Register the SSL socket factory
     *******************************************/
	public static void installSslContext()
	{
        String jrevrs = System.getProperty("java.vendor");
        String jvm = System.getProperty("java.version");
        
        log.debug("JRE Vendor  : "+jrevrs);
        log.debug("JRE Version : "+jvm);

		// This system property is JVM-wide and is read when URL looks up a protocol handler.
		System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		log.debug("[com.sun.net.ssl.internal.www.protocol] protocol handler has been added.");

		// Security.addProvider returns -1 and changes nothing when a provider with the same name
		// is already installed, so repeated calls add nothing.
		Security.addProvider(new Provider());
		log.debug("[com.sun.net.ssl.internal.ssl.Provider] has been registered.");
		
		// Use the platform's default trust managers to validate certificate chains
		TrustManager[] defaultTrustManagers = null;

		try
		{
			SSLContext sslContext = SSLContext.getInstance("SSL","SunJSSE");

			X509KeyManager[] km = new X509KeyManager[0];
			// A null trust manager array makes init use the installed default trust managers, and
			// the empty key manager array means no client certificate is offered.
			sslContext.init( km, defaultTrustManagers, new java.security.SecureRandom());
			// These defaults apply to HTTPS connections created after this point, not to ones that
			// already exist.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier( new LoggingHostnameVerifier() );
		}
		catch (java.security.NoSuchProviderException e)
		{
			log.error("[NoSuchProviderException]Failed to configure SSLContext:"+e.getMessage());
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			log.error("[NoSuchAlgorithmException]Failed to configure SSLContext:"+e.getMessage());
		}
		catch (java.security.KeyManagementException e)
		{
			log.error("[KeyManagementException]Failed to configure SSLContext:"+e.getMessage());
		}

	}

    
}
