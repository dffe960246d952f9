/*
 * Stand-in for the old JSSE API com.sun.net.ssl (no longer in the JDK, served by no registry).
 * It hands the work on to javax.net.ssl. Only the members that this project calls are here.
 */
package com.sun.net.ssl;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * The defaults of HTTPS connections, set on javax.net.ssl.HttpsURLConnection.
 */
public final class HttpsURLConnection {

    private HttpsURLConnection() {
    }

    public static void setDefaultSSLSocketFactory(SSLSocketFactory factory) {
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(factory);
    }

    /**
     * The verifier is asked with the URL's host name and the common name of the server's
     * certificate.
     */
    public static void setDefaultHostnameVerifier(final HostnameVerifier verifier) {
        javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(
                new javax.net.ssl.HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return verifier.verify(hostname, certificateHost(session));
                    }
                });
    }

    /** The CN of the peer's first certificate, or the session's peer host without one. */
    static String certificateHost(SSLSession session) {
        try {
            Certificate[] chain = session.getPeerCertificates();
            if (chain.length > 0 && chain[0] instanceof X509Certificate) {
                String dn = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
                for (Rdn rdn : new LdapName(dn).getRdns()) {
                    if ("CN".equalsIgnoreCase(rdn.getType()))
                        return String.valueOf(rdn.getValue());
                }
            }
        } catch (SSLPeerUnverifiedException e) {
            // no certificate: fall back to the peer host
        } catch (InvalidNameException e) {
            // unreadable subject: fall back to the peer host
        }
        return session.getPeerHost();
    }
}
