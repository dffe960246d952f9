/*
 * Handles repository.getcfg and repository.dn against the server's repository API. execute first
 * opens the connection and stores it in a field, and only then dispatches, so both actions rely on
 * it; a failed connection prints an error and ends the command. getcfg lists the repository
 * configuration and can save it to a file. dn asks for a category, an item type letter, an item
 * name and an output file, then copies the item to disk. All input passes through prompt, which
 * keeps one reader on standard input across calls.
 */
package oz.admin.shell.server;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkRepositoryAPI;
import oz.util.SortProperties;

public class RepositoryCommand implements ShellCommand {
    private String commandName;
    private ShellArguments arguments;

    private PrintStream out = System.out;
    private BufferedReader reader;
    /**
     * Set by execute before either action runs.
     */
    private OZFrameworkRepositoryAPI repositoryApi;

    public RepositoryCommand(String cmdName) {
        this.commandName = cmdName;
    }

    public void execute(ShellArguments arguments) {
        this.arguments = arguments;
        try {
            // A failed connection is reported here and the chosen action is not run.
            this.repositoryApi = createRepositoryApi(arguments, false);

        } catch (OZCPException e) {
            out.println("<ERROR> Can't get Repository manager configuration. :");
            out.println("<ERROR>  " + e.getMessage());
            return;
        }
        if (commandName.equalsIgnoreCase("repository.getcfg")) {
            printConfiguration();
        } else if (commandName.equalsIgnoreCase("repository.dn")) {
            downloadItem();
        }
    }

    private void printConfiguration() {
        try {
            SortProperties configration = repositoryApi.getRepositoryConfig();
            out.println("-- OZ-Server Repository Manager Configuration --");
            // Lists to the out field, which starts as standard output.
            configration.list(out);
            String response = prompt("Do you want to save configuration to file?  [Y]es or [N]o : ");
            // Only y or Y leads to the file-name prompt.
            if (response.equalsIgnoreCase("y")) {
                response = prompt("Enter file name : ");
                FileOutputStream f = new FileOutputStream(response);
                configration.save(f, "");
                f.flush();
            }
        } catch (OZCPException e) {
            out.println("<ERROR> Can't get Repository manager configuration. :");
            out.println("<ERROR>  " + e.getMessage());
        } catch (IOException e) {
            out.println("<ERROR> Can't save Repository manager configuration. :");
            out.println("<ERROR>  " + e.getMessage());
        }
    }

    private void downloadItem() {
        StringBuffer itemTypeHelp = new StringBuffer();
        itemTypeHelp.append("TYPE : OZ[R], OD[I], SD[M], OZ[D], OZ[C], OZ[A], OZ[F], OZ[S],\n");
        itemTypeHelp.append("       PR[J], IM[G], BM[P], [E]tc\n");
        itemTypeHelp.append("Enter Item Type : ");

        String category = prompt("Enter Category name : ");
        String itemCodeString = prompt(itemTypeHelp.toString());
        // map the entered letter to the repository item type code
        int itemCode = 0;
        // Letters are matched ignoring case; for example, entering R or r selects 20001.
        if (itemCodeString.equalsIgnoreCase("r")) {
            itemCode = 20001;
        } else if (itemCodeString.equalsIgnoreCase("i")) {
            itemCode = 10000;
        } else if (itemCodeString.equalsIgnoreCase("m")) {
            itemCode = 20002;
        } else if (itemCodeString.equalsIgnoreCase("d")) {
            itemCode = 20004;
        } else if (itemCodeString.equalsIgnoreCase("c")) {
            itemCode = 20002;
        } else if (itemCodeString.equalsIgnoreCase("a")) {
            itemCode = 20000;
        } else if (itemCodeString.equalsIgnoreCase("f")) {
            itemCode = 20003;
        } else if(itemCodeString.equalsIgnoreCase("s")) {
            itemCode = 20004;
        } else if (itemCodeString.equalsIgnoreCase("j")) {
            itemCode = 20000;
        } else if (itemCodeString.equalsIgnoreCase("g")) {
            itemCode = 30001;
        } else if (itemCodeString.equalsIgnoreCase("p")) {
            itemCode = 30002;
        } else if (itemCodeString.equalsIgnoreCase("e")) {
            itemCode = 40000;
        }
        FileOutputStream opt = null;
        InputStream fin = null;
        String name = prompt("Enter Item name : ");
        String fileName = prompt("Enter file name to save as : (Enter:Working folder/item name)");
        try {
            // A letter outside the listed set, or an empty reply, skips every branch above, so the
            // request is sent with item code 0.
            fin = repositoryApi.getDirectItem(name, itemCode, category);
            // An empty reply makes the item name the output path, relative to the working
            // directory.
            if (fileName == null || fileName.equals("")) {
                opt = new FileOutputStream(name);
            } else {
                opt = new FileOutputStream(fileName);
            }
            int len;
            byte buf[] = new byte[1024];
            // read returns -1 at end of stream, which ends the loop. Each pass writes only the len
            // bytes actually read, so a short final read does not copy stale buffer contents.
            while ((len = fin.read(buf)) >= 0) {
                opt.write(buf, 0, len);
            }
            opt.flush();
            // Closing again in finally has no further effect, because closing an already closed
            // file stream does nothing.
            opt.close();
        } catch (IOException e) {
            out.println("<ERROR> Can't down load a file");
            out.println("<ERROR>  " + e.getMessage());
        } catch (OZCPException e) {
            out.println("<ERROR> Can't get file from repository ");
            out.println("<ERROR>  " + e.getMessage());
        } finally {
            try {
                if (opt != null) {
                    opt.close();
                }
                if (fin != null) {
                    fin.close();
                }
            } catch (IOException e) {

            }
        }
    }

    /**
     * Typing /q exits with status 0. End of input makes readLine return null, so trim throws; the
     * catch turns that into exit status 1.
     */
    private String prompt(String prompt) {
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
     * A URL takes precedence over IP and port. Either way, the arguments' hasUsl flag is passed to
     * the API constructor along with the ssl flag.
     */
    private OZFrameworkRepositoryAPI createRepositoryApi(ShellArguments arguments, boolean ssl)
        throws OZCPException {
        if (arguments.hasUrl()) {
            return new OZFrameworkRepositoryAPI(arguments.getUrl(), arguments.getId(), arguments.getPassword(), ssl, arguments.hasUsl());
        } else {
            return new OZFrameworkRepositoryAPI(arguments.getIp(), arguments.getPort(), arguments
                .getId(), arguments.getPassword(), ssl, arguments.hasUsl());
        }
    }
}
