/*
 * A legacy com.sun.net.ssl trust manager that reports every server and client chain as trusted
 * without inspecting it, and returns null for the accepted issuers.
 */
package oz.framework.cp;

import com.sun.net.ssl.X509TrustManager;

import java.security.cert.X509Certificate;

class TrustAllManager implements X509TrustManager
{
	/*
	 * Trust manager that accepts every certificate chain.
	 */

	public java.security.cert.X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}

	public boolean isServerTrusted(X509Certificate[] certs)
	{
		return true;
	}

	public boolean isClientTrusted(X509Certificate[] certs)
	{
		return true;
	}
}
