/*
 * Implements regsrv. It asks the arguments to build their server information, copies the
 * connection settings into fields, and writes them to ozashell.properties in the working
 * directory. When a URL is used, the url entry is written instead of the ip and port entries. Any
 * failure, including writing the file, is printed as a stack trace.
 */
package oz.admin.shell.server;

import java.io.FileOutputStream;
import java.util.Properties;

import oz.framework.db.Auth;

public class ServerRegistrationCommand implements ShellCommand {

    private boolean useUrl;
    private String ip;
    private String url;
    private String userId;
    private String password;
    private int port;

    public void execute(ShellArguments arguments) {
        arguments.makeServerInfo();
        useUrl = arguments.hasUrl();
        ip = arguments.getIp();
        url = arguments.getUrl();
        port = arguments.getPort();
        userId = arguments.getId();
        password = arguments.getPassword();
        saveProperties();
    }

    private void saveProperties() {
        try {
            Properties prop = new Properties();
            if (useUrl) {
                prop.put("url", url);
            } else {
                prop.put("ip", ip);
                // Properties stores strings, so the int port is written as its decimal text; for
                // example, 8080 becomes "8080".
                prop.put("port", port + "");
            }
            prop.put("id", userId);
            // The password is written encoded, as pwd_encrypted; ShellArguments decodes it.
            prop.put("pwd_encrypted", Auth.encode(password));

            prop.save(new FileOutputStream("ozashell.properties"), "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
