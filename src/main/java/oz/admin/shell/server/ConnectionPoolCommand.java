/*
 * Runs the cp.status command. It connects to the server's connection-pool API, fetches the pool
 * definitions and their current statuses in two separate calls, and prints one block per pool. The
 * two arrays are matched by index, so the i-th status is printed together with the i-th pool info.
 * Any connection or retrieval failure reaches execute as OZCPException, which prints a single
 * error banner.
 */
package oz.admin.shell.server;

import java.io.PrintStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkConnectionPoolAPI;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.db.ConnectionPoolStatus;

public class ConnectionPoolCommand implements ShellCommand {
    private String commandName;
    private PrintStream out = System.out;

    public ConnectionPoolCommand(String cmdName) {
        this.commandName = cmdName;
    }

    public void execute(ShellArguments arguments) {
        try {

            if (commandName.equalsIgnoreCase("cp.status")) {
                printPoolStatus(arguments);
            }
        } catch (OZCPException e) {
            System.out.println("*** ERROR ***");
        }
    }

    /**
     * A URL takes precedence over IP and port; the only caller passes ssl as false.
     */
    private OZFrameworkConnectionPoolAPI createConnectionPoolApi(ShellArguments arguments, boolean ssl)
        throws OZCPException {
        if (arguments.hasUrl()) {
            return new OZFrameworkConnectionPoolAPI(arguments.getUrl(), 
                  arguments.getId(), arguments.getPassword(),ssl);
        } else {
            return new OZFrameworkConnectionPoolAPI(arguments.getIp(),
                  arguments.getPort(), arguments.getId(), arguments.getPassword(),ssl);
        }
    }
    private void printPoolStatus(ShellArguments arguments) throws OZCPException {
        OZFrameworkConnectionPoolAPI poolApi = createConnectionPoolApi(arguments, false);
        ConnectionPoolInfo[] poolInfos = poolApi.getPoolInfoList();
        ConnectionPoolStatus[] poolStatusList = poolApi.getPoolStatusList();
        // The loop count comes from the info array, and the status array is read with the same
        // index.
        int len = poolInfos.length;
        if(len==0) out.println("There is no Connection Pool");
        for (int i = 0; i < len; i++) {
            ConnectionPoolInfo info = poolInfos[i];
            ConnectionPoolStatus status = poolStatusList[i];
            out.println(" -- " + info.getAlias() + " -----------------------------------");
            out.println(" Key                 : " + info.getKey());
            out.println(" MAX Connection      : " + info.getMaxConns());
            out.println(" Current Connection  : " + status.getFreeConnectionCount());
            out.println(" Checked Out         : " + status.getCheckedOutConnectionCount());
            out.println(" Status              : " + status.getStatusString());
            // Any status value other than 1 adds the server's error message to that pool's block.
            if (status.getStatus() != 1) {
                out.println(" Error               : " + status.getErrorMessage());
            }
            out.println();
        }
    }
}
