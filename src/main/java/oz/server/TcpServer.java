/*
 * Runs the accept loop of a standalone TCP server. The constructor registers this instance with
 * the ResourceManager as its service, and start opens a ServerSocket and then blocks in
 * loopService, which hands each accepted connection to a ClientHandler thread in the "OZ" thread
 * group. stop, stopForNTService and restart only set flags under the object's lock, and the loop
 * checks those flags after each accept or accept timeout. When the loop ends it calls either
 * restartServer, which closes the socket, releases resources and returns, or shutdown, which does
 * the same and then exits the JVM.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class TcpServer implements StandaloneServer, LoopService {
    protected static final OZLog cat = OZLogManager
            .getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".Server");

    private ResourceManager resources;
    private ServerSocket serverSocket;
    /**
     * Used only to number handler thread names; it is never decremented.
     */
    private int handlerCount;
    /**
     * Set by synchronized methods and checked inside the loop's synchronized blocks, so a request
     * made from another thread is seen on the next loop pass.
     */
    private boolean stopped;
    private boolean restarting;

    public TcpServer(ResourceManager resources) {
        this.resources = resources;
        this.resources.setService(this);
    }

    public void start() {
        openSocket();
        loopService();
    }

    protected void openSocket() {
        OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");

        // If getPortNo throws NumberFormatException, port stays -1 and the rethrown Exception
        // sends control to the fallback handling below.
        int port = -1;
        try {
            try {
                port = PathProperties.getInstance().getPortNo();
            } catch (NumberFormatException ex) {
                throw new Exception("Server port must be specified correctly.");
            }
            if (OZServer.isBareStandAlone == true) {
                InetAddress addr = InetAddress.getByName("");
                serverSocket = new ServerSocket(port, 50, addr);
            } else
                serverSocket = new ServerSocket(port);
        } catch (Exception ex) {
            // can't start by port number, may be port number is being used by
            // other application.
            if (OZServer.isBareStandAlone == true) {
                // Scans upward from the configured port to 9999 and keeps the first port that
                // binds, recording it in OZServer.BareStandAlone_port; for example, with 8000 busy
                // it tries 8001, then 8002, and so on.
                for (int nport = (port + 1); nport < 10000; nport++) {
                    try {
                        InetAddress addr = InetAddress.getByName("");
                        serverSocket = new ServerSocket(nport, 50, addr);
                        OZServer.BareStandAlone_port = nport;
                        break;
                    } catch (Exception eex) {
                    }
                }
                // The loop writes BareStandAlone_port only after a successful bind, so this error
                // path is taken while that field still holds the configured port.
                if (OZServer.BareStandAlone_port == port) {
                    logger.error(
                            "Can't Start OZ Server. Maybe " + port
                                    + " port has being occupied by another application",
                            ex);
                    shutdown();
                }
            } else {
                logger.error("Can't Start OZ Server. Maybe " + port
                        + " port has being occupied by another application", ex);
                shutdown();
                OZServer.sendMail("Start Error");
            }
        }

        try {
            // With a 3000 ms timeout, accept throws periodically instead of blocking forever, so a
            // stop or restart request is noticed within about three seconds.
            serverSocket.setSoTimeout(3000);
        } catch (Exception ex) {
            logger.warn("Can't set socket time-out.");
        }
    }

    /**
     * Waits for the threads enumerated in the group, including its subgroups, at the moment of the
     * call; threads started afterwards are not waited for. checkAccess throws SecurityException if
     * the caller may not modify the group.
     */
    private void joinThreads(ThreadGroup tg) throws InterruptedException {
        tg.checkAccess();
        Thread[] threads = new Thread[tg.activeCount()];
        int n = tg.enumerate(threads);
        for (int i = 0; i < n; i++) {
            threads[i].join();
        }
    }

    /**
     * Set to "Re" just before restartServer so that the next loopService call mails "Restarted";
     * it is cleared after each mail so that later starts report "Started".
     */
    private static String statusPrefix = "";

    public void loopService() {
        OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");
        System.out.println("OZ TCP Server is ready up.");

        logger.info("OZ TCP Server is ready up.");
        OZServer.sendMail(statusPrefix + "Started");
        statusPrefix = "";
        try {
            ThreadGroup tg = new ThreadGroup("OZ");
            while (true) {
                try {
                    // A connection accepted after a stop or restart request is not handed to a
                    // handler; the loop waits for the handler, cache and monitor groups and then
                    // returns, which runs the finally block.
                    Socket socket = serverSocket.accept();

                    synchronized (this) {
                        if (stopped || restarting) {
                            joinThreads(tg);
                            joinThreads(resources.tgrpCache);
                            joinThreads(resources.tgrpMonitor);

                            return;
                        }
                    }

                    ClientHandler handler = new ClientHandler(socket, resources);
                    // Each connection gets a numbered thread; for example, the third accepted
                    // connection runs in "Handler 3".
                    Thread t = new Thread(tg, handler, "Handler " + (++handlerCount));
                    t.start();
                } catch (InterruptedIOException ex) {
                    // accept() times out periodically so the stop and restart flags get checked
                    synchronized (this) {
                        // On the timeout path only the handler group is joined, not the cache or
                        // monitor groups.
                        if (stopped || restarting) {
                            joinThreads(tg);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Failures after a stop request, such as an interrupted join, are not logged as
            // errors.
            if (!stopped)
                logger.error("To accept connect is failed or a unknown error occured", ex);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            logger.info("loopService ended");
            // Only a restart request avoids shutdown; any other way out of the loop, including an
            // error, ends in System.exit.
            if (restarting) {
                statusPrefix = "Re";
                restartServer();
            } else
                shutdown();

        }
    }

    /**
     * force only adds a log line and a mail; both values set stopped, and the loop picks it up on
     * its next accept or timeout.
     */
    public synchronized void stop(boolean force) {
        OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");

        if (force == true) {
            logger.info("WARRING !!. Will FORCE OZ TCP Server STOP.");
            OZServer.sendMail("Stoped");
        }
        stopped = true;
    }

    public synchronized void restart() {
        restarting = true;
    }

    public synchronized void stopForNTService() {
        OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");

        logger.info("By NT Service Control Manager, OZ TCP Server wiil be forcibly stopped.");
        stopped = true;
    }

    /**
     * Closes the listening socket, releases resources and then the logger, and exits with status 1
     * even for a requested stop.
     */
    private void shutdown() {
        OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");
        logger.info("Stopping OZ Server ..... ");

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                logger.warn("Fail to close socket.", ex);
            }
            logger.info("Closed socket.");
        }

        if (resources != null)
            resources.release();

        logger.info("Released all resources");
        logger.info("Fine.");
        logger.release();

        System.exit(1);
    }

    /**
     * Runs the same release steps as shutdown but returns instead of exiting, then asks for
     * garbage collection; both gc calls are only requests to the JVM.
     */
    private void restartServer() {
        OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Server");
        logger.info("Restarting OZ Server ..... ");

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                logger.warn("Fail to close socket.", ex);
            }
            logger.info("Closed socket.");
        }

        if (resources != null)
            resources.release();

        logger.info("Released all resources");
        logger.info("Fine.");
        logger.release();

        Runtime.getRuntime().gc();
        Object o = null;
        System.gc();

    }
}
