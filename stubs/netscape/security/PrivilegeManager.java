/*
 * Stand-in for netscape.security.PrivilegeManager (the Netscape browser's Java privilege API,
 * which no registry serves): only enablePrivilege, which oz.client.OZInformation calls.
 * Outside a browser there is no privilege to switch on; the stand-in asks the JVM's security
 * manager, when one is installed, whether the code holds the permission the target names, and
 * fails as the browser did when it does not.
 */
package netscape.security;

import java.io.FilePermission;
import java.security.AllPermission;
import java.security.Permission;

public final class PrivilegeManager {

    private PrivilegeManager() {
    }

    /**
     * Checks the target's permission: "UniversalFileAccess" is read, write and delete access to
     * every file; any other target needs all permissions.
     *
     * @throws SecurityException when a security manager refuses it
     */
    @SuppressWarnings("removal")
    public static void enablePrivilege(String target) {
        SecurityManager sm = System.getSecurityManager();
        if (sm == null) {
            // Without a security manager any target passes; the browser asked the user.
            return;
        }
        Permission permission = "UniversalFileAccess".equals(target)
                ? new FilePermission("<<ALL FILES>>", "read,write,delete")
                : new AllPermission();
        sm.checkPermission(permission);
    }
}
