/*
 * Stand-in for the old JSSE API com.sun.net.ssl (no longer in the JDK, served by no registry).
 * It hands the work on to javax.net.ssl. Only the members that this project calls are here.
 */
package com.sun.net.ssl;

/**
 * Marks a trust manager in the old API; SSLContext.init hands X509TrustManager on to
 * javax.net.ssl.
 */
public interface TrustManager {
}
