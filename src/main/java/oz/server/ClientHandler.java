/*
 * Serves one accepted TCP connection on its own thread. The constructor builds a MessageHandler
 * from the shared ResourceManager, and run wraps the socket's streams in data streams and passes
 * them, with the socket and the client's address, to that handler. I/O failures and any other
 * throwable are logged rather than rethrown. The socket is closed in the finally block however the
 * exchange ended.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import oz.Helper;
import oz.framework.context.MonitorLogManager;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class ClientHandler implements Runnable {
    private static final OZLog logger = OZLogManager
            .getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");

    private ResourceManager resources;
    private Socket socket;

    private MessageHandler requestHandler;

    public ClientHandler(Socket socket, ResourceManager resources) {
        this.socket = socket;
        this.resources = resources;
        requestHandler = new MessageHandler(resources);
    }

    public final void run() {
        MonitorLogManager monitor = resources.getMonitor();

        try {
            String clientIP = socket.getInetAddress().getHostAddress();

            // The logged count is the monitor's active count plus one, so the number printed
            // includes this handler.
            logger.info("client IP:[ " + clientIP + "] A handler is started."
                    + " Active handler count is " + (monitor.getActiveCount() + 1));

            requestHandler.handle(new DataInputStream(socket.getInputStream()),
                    new DataOutputStream(socket.getOutputStream()), socket, null, null, null, null,
                    clientIP, false, false, null);

        } catch (IOException ex) {
            String e = "I/O Error. Fail to read or write message via network :" + ex.getMessage();
            logger.error(Helper.msg(10160004, e), ex);
        } catch (Throwable ex) {
            // Catching Throwable keeps an Error from ending the thread without a log entry; the
            // finally block still closes the socket.
            logger.error(Helper.msg(10160005, "unknown error occured"), ex);
        } finally {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ex) {
                logger.warn("Error in close socket", ex);

            }
        }
    }
}
