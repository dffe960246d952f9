/*
 * Implements the cache.getcfg shell command. execute opens a cache API connection from the shell
 * arguments and stores it in a field, and only then calls printConfiguration. printConfiguration
 * reads the server's cache configuration, lists it to standard output and offers to save it to a
 * file. Replies are read through prompt, which creates one reader on standard input on first use
 * and keeps it for later prompts. Connection failures, retrieval failures and save failures are
 * each printed as <ERROR> lines rather than thrown.
 */
package oz.admin.shell.server;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkCacheAPI;
import oz.util.SortProperties;

public class CacheCommand implements ShellCommand {

    private String commandName;
    private ShellArguments arguments;
    /**
     * Set by execute before printConfiguration runs; printConfiguration depends on it being
     * non-null.
     */
    private OZFrameworkCacheAPI cacheApi;
    private PrintStream out = System.out;
    private BufferedReader reader;

    public CacheCommand(String cmdName) {
        this.commandName = cmdName;
    }

    public void execute(ShellArguments arguments) {
        this.arguments = arguments;
        try {
            // A failed connection is reported here and the command ends without
            // running printConfiguration.
            this.cacheApi = createCacheApi(arguments, false);

        } catch (OZCPException e) {
            out.println("<ERROR> Can't get Cache manager configuration. :");
            out.println("<ERROR>  " + e.getMessage());
            return;
        }
        // Any other command name still opens the connection but prints nothing further.
        if (commandName.equalsIgnoreCase("cache.getcfg")) {
            printConfiguration();
        }
    }

    private void printConfiguration() {
        try {
            SortProperties configration = cacheApi.getCacheConfiguration();
            out.println("-- OZ-Server Cache Manager Configuration --");
            configration.list(System.out);
            String response = prompt("Do you want to save configuration to file?  [Y]es or [N]o : ");
            // Only a reply of y or Y leads to the file-name prompt; any other reply ends the
            // command without saving.
            if (response.equalsIgnoreCase("y")) {
                response = prompt("Enter file name : ");
                FileOutputStream f = new FileOutputStream(response);
                configration.save(f, "");
                f.flush();
            }
        } catch (OZCPException e) {
            out.println("<ERROR> Can't get Cache manager configuration. :");
            out.println("<ERROR>  " + e.getMessage());
        } catch (IOException e) {
            out.println("<ERROR> Can't save Cache manager configuration. :");
            out.println("<ERROR>  " + e.getMessage());
        }
    }

    /**
     * Typing /q at any prompt exits the JVM with status 0. At end of input readLine returns null,
     * so trim throws; the catch turns that into exit status 1.
     */
    private String prompt(String prompt) {
        // The reader is built once and reused, so input already buffered by one prompt stays
        // available to the next.
        if (reader == null) {
            reader = new BufferedReader(new InputStreamReader(System.in));
        }
        String line = null;
        try {
            out.println(prompt);
            line = reader.readLine().trim();
            if (line.equalsIgnoreCase("/q")) {
                System.exit(0);
            }
        } catch (Exception e) {
            out.println("<ERROR> I/O Error occured in inputting.");
            System.exit(1);
        }

        return line;
    }

    /**
     * A URL in the arguments takes precedence over IP and port, and the ssl flag is passed through
     * unchanged; execute passes false.
     */
    private OZFrameworkCacheAPI createCacheApi(ShellArguments arguments, boolean ssl)
        throws OZCPException {
        if (arguments.hasUrl()) {
            return new OZFrameworkCacheAPI(arguments.getUrl(), arguments.getId(), arguments.getPassword(), ssl);
        } else {
            return new OZFrameworkCacheAPI(arguments.getIp(), arguments.getPort(), arguments
                .getId(), arguments.getPassword(), ssl);
        }
    }

}
