/*
 * Serves the version and mntr.dn commands through the server's monitor API. version fetches a
 * Versions object and prints system and product details in two labelled sections. mntr.dn
 * downloads the monitor log into the file named in the arguments. Connection and protocol failures
 * reach execute as OZCPException, and only their message is printed. File-writing failures are
 * reported inside the download method.
 */
package oz.admin.shell.server;

import java.io.IOException;
import java.io.PrintStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkMonitorAPI;
import oz.server.monitor.Versions;

public class MonitorCommand implements ShellCommand {

    private String commandName;
    private PrintStream out = System.out;

    public MonitorCommand(String cmdName) {
        this.commandName = cmdName;
    }

    public void execute(ShellArguments arguments) {
        try {
            // The literal is on the left, so a null command name matches nothing instead of
            // throwing.
            if ("version".equalsIgnoreCase(commandName)) {
                printVersions(arguments);
            } else if ("mntr.dn".equalsIgnoreCase(commandName)) {
                downloadMonitorLog2(arguments);
            }
        } catch (OZCPException ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * A URL takes precedence over IP and port; both callers pass ssl as false.
     */
    private OZFrameworkMonitorAPI createMonitorApi(ShellArguments arguments, boolean ssl)
        throws OZCPException {

        if (arguments.hasUrl()) {
            return new OZFrameworkMonitorAPI(arguments.getUrl(), arguments.getId(), arguments
                .getPassword(), ssl);
        } else {
            return new OZFrameworkMonitorAPI(arguments.getIp(), arguments.getPort(), arguments
                .getId(), arguments.getPassword(), ssl);
        }
    }

    private void printVersions(ShellArguments arguments) throws OZCPException {
        Versions versions = createMonitorApi(arguments, false).getVersions();

        out.println("--  SYSTEM  -----------------------------------------");
        out.println(" OS Name                         : " + versions.osName);
        out.println(" OS Version                      : " + versions.osVersion);
        out.println(" JAVA Vendor                     : " + versions.javaVendor);
        out.println(" JAVA Version                    : " + versions.javaVersion);
        out.println(" Hostname                        : " + versions.hostname);
        int cpuCount = versions.cpuCount;
        // The CPU line is printed only for a count of at least 1, so a zero or negative value from
        // the server leaves it out.
        if (cpuCount >= 1) {
            out.println(" CPU Count                         : " + cpuCount);
        }
        out.println("--  OZ  ---------------------------------------------");
        out.println(" Main Version                    : " + versions.OZServerVersion);
        out.println(" Data Module Streaming Protocol  : " + versions.DMStreaming);
        out.println(" Data Module Release             : " + versions.DMRelease);
        out.println(" OZ Common Protocol              : " + versions.CPProtocol);
        out.println(" OZ Common Protocol Release      : " + versions.CPRelease);
        out.println("-----------------------------------------------------");
    }

    private void downloadMonitorLog2(ShellArguments arguments) throws OZCPException {
        try {
            OZFrameworkMonitorAPI api = createMonitorApi(arguments, false);
            // The file name is taken from the shell arguments as given.
            api.downloadMonitorLog(arguments.getFileName());
        } catch (IOException e) {
            System.out.println("Fail to write downloaded log to file");
            e.printStackTrace();
        }

    }
}
