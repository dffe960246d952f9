/*
 * Stand-in for the old JSSE API com.sun.net.ssl (no longer in the JDK, served by no registry).
 * It hands the work on to javax.net.ssl. Only the members that this project calls are here.
 */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

/**
 * The old trust manager form: a chain is trusted or not, with no auth type.
 */
public interface X509TrustManager extends TrustManager {

    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
