/*
 * Stand-in for the old JSSE API com.sun.net.ssl (no longer in the JDK, served by no registry).
 * It hands the work on to javax.net.ssl. Only the members that this project calls are here.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.Security;

/**
 * The old JSSE provider's name. The JDK's own SunJSSE provider does the work: it is installed
 * already, so Security.addProvider(new Provider()) finds the name taken and keeps it.
 */
public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        // Registers no services, unlike the old JSSE provider.
        super("SunJSSE", versionOfJdkProvider(), "SSL/TLS, handed on to the JDK's SunJSSE provider");
    }

    private static String versionOfJdkProvider() {
        java.security.Provider jdk = Security.getProvider("SunJSSE");
        return jdk == null ? "1.0" : jdk.getVersionStr();
    }
}
