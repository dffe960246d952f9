/*
 * Stand-in for the old JSSE API com.sun.net.ssl (no longer in the JDK, served by no registry).
 * It hands the work on to javax.net.ssl. Only the members that this project calls are here.
 */
package com.sun.net.ssl;

/**
 * Decides whether a connection may go on when the URL's host name and the certificate's host
 * name differ.
 */
public interface HostnameVerifier {

    boolean verify(String urlHostname, String certHostname);
}
