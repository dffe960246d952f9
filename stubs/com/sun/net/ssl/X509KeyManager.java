/*
 * Stand-in for the old JSSE API com.sun.net.ssl (no longer in the JDK, served by no registry).
 * It hands the work on to javax.net.ssl. Only the members that this project calls are here.
 */
package com.sun.net.ssl;

/**
 * An X.509 key manager; it is a javax.net.ssl.X509KeyManager, so SSLContext.init hands it on
 * as it is.
 */
public interface X509KeyManager extends KeyManager, javax.net.ssl.X509KeyManager {
}
