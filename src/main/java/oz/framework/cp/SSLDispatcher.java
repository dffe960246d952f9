/*
 * Chooses how HTTPS trust is set up: below Java 1.4 it calls SSLUtilities.installSslContext,
 * otherwise it reflectively invokes SSLUtilities14.trustAllHttpsCertificates and falls back to
 * installSslContext if that throws. The parsed version, the looked-up Method and a failure flag
 * are cached in static fields across calls.
 */
package oz.framework.cp;

import java.lang.reflect.Method;

/**
 * Chooses between the reflective SSLUtilities14 setup and the legacy
 * SSLUtilities setup depending on the running Java version.
 **/

public class SSLDispatcher 
{   
	private static double javaVersion = 0;
	private static boolean trustAllFailed = false;
	private static Method trustAllMethod = null; 
	
	public static void trustAll()
	{
		if( javaVersion<=0 )
		{
			String version = System.getProperty("java.version");
			// Only the first three characters are parsed, so "1.8.0_202" gives 1.8 and "11.0.2"
			// gives 11.0.
			javaVersion = Double.parseDouble(version.substring(0, Math.min(3, version.length())));
		}
		
		if( javaVersion < 1.4 )
		{
			SSLUtilities.installSslContext();
		}
		else
		{
			if( !trustAllFailed )
			{
				try
				{
					if( trustAllMethod==null )
					{
						Class sslUtilities14Class = Class.forName("oz.framework.cp.SSLUtilities14");
						trustAllMethod = sslUtilities14Class.getDeclaredMethod("trustAllHttpsCertificates");
					}
					
					trustAllMethod.invoke(null);
					return;
				}
		        catch (Throwable t)
		        {
		        	// Once set, later calls skip reflection and go straight to installSslContext.
		        	trustAllFailed = true;
		        }				
			}

			SSLUtilities.installSslContext();
		}
	}    
}
