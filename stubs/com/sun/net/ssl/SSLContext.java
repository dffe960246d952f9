/*
 * Stand-in for the old JSSE API com.sun.net.ssl (no longer in the JDK, served by no registry).
 * It hands the work on to javax.net.ssl. Only the members that this project calls are here.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL context of the old API over a javax.net.ssl.SSLContext.
 */
public class SSLContext {

    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol, provider));
    }

    /**
     * Null key or trust managers take the platform's defaults, as in javax.net.ssl.
     */
    public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random)
            throws KeyManagementException {
        javax.net.ssl.KeyManager[] keyManagers = null;
        if (km != null) {
            keyManagers = new javax.net.ssl.KeyManager[km.length];
            for (int i = 0; i < km.length; i++) {
                // A key manager must also implement javax.net.ssl.KeyManager here, or init throws;
                // the JDK's old com.sun.net.ssl wrapped old-API X509 key managers instead.
                if (!(km[i] instanceof javax.net.ssl.KeyManager))
                    throw new KeyManagementException("unsupported key manager: " + km[i]);
                keyManagers[i] = (javax.net.ssl.KeyManager) km[i];
            }
        }
        javax.net.ssl.TrustManager[] trustManagers = null;
        if (tm != null) {
            trustManagers = new javax.net.ssl.TrustManager[tm.length];
            for (int i = 0; i < tm.length; i++) {
                if (!(tm[i] instanceof X509TrustManager))
                    throw new KeyManagementException("unsupported trust manager: " + tm[i]);
                trustManagers[i] = new TrustManagerAdapter((X509TrustManager) tm[i]);
            }
        }
        context.init(keyManagers, trustManagers, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    /** Asks the old trust manager whether a chain is trusted. */
    private static final class TrustManagerAdapter implements javax.net.ssl.X509TrustManager {
        private final X509TrustManager tm;

        TrustManagerAdapter(X509TrustManager tm) {
            this.tm = tm;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            if (!tm.isClientTrusted(chain))
                throw new CertificateException("client certificate chain not trusted");
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            if (!tm.isServerTrusted(chain))
                throw new CertificateException("server certificate chain not trusted");
        }

        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] issuers = tm.getAcceptedIssuers();
            return issuers == null ? new X509Certificate[0] : issuers;
        }
    }
}
