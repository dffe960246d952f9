/*
 * Runs the scheduler's listening thread. run opens a server socket on the configured port with a
 * 3000 ms accept timeout, then serve accepts connections and hands each one to a TCPMessageHandler
 * on a new thread in one thread group. The stop, restart and stopForNTService methods just log and
 * set a flag under this object's lock. The accept loop reads those flags after each accepted
 * connection or timeout. When the loop ends, the daemon either releases the socket for a restart
 * or calls endup, which exits the JVM unless a stop was requested.
 */
package oz.scheduler.cp;

import com.ralreto.log4oz.OZLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import oz.framework.log.OZLogManager;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSCHEDULERVER;

/**
 * Response requests from OZ Scheduler Client.
 */
public class SchedulerTCPDaemon extends Thread {
	/**
	 * Shared with every handler this daemon starts, so they all update the same active count.
	 */
	private OZHandlerManage handlerManager = null;
	
	/**
	 * Constructor
	 */
	public SchedulerTCPDaemon(OZHandlerManage oz) {
		handlerManager = oz;
		// The logger is static but assigned here, so it stays null until the first daemon is
		// constructed.
		logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION+".SchedulerTCPDaemon");
	}

	/**
	 * OZ Service logger
	 */
	private static OZLog logger = null;

	/**
	 * Server Socket
	 */
	private ServerSocket	serverSocket;

	/**
	 * stop requested flag
	 */
	private boolean stopRequested = false;
	/**
	 * Handler count
	 */
	private int handlerCount = 0;

	/**
	 * restart requested flag
	 */
	private boolean restartRequested = false;

	/**
	 * Scheduler start method
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// start loop service , if failed, then exit simply
		openServerSocket();
		serve();
	}

	/**
	 * Open server socket 
	 */
	private void openServerSocket() {
		int schedulerPortNo = PropertiesManager.getSchedulerPortNo();
		try {
			//Set backlog queue length to 200
			serverSocket = new ServerSocket(schedulerPortNo, 200); 
		} catch( Exception ex ) {
			logger.error("Can't Start OZ Scheduler Daemon. Maybe " 
					+ schedulerPortNo + " port has being occupied by another application", ex);
			// endup exits the JVM here, because stopRequested is still false at startup.
			this.endup();
		}
		try {
			//Set time-out    
			serverSocket.setSoTimeout(3000);
		} catch( Exception ex ) {
			// Without the timeout, accept would block forever and the stop and restart flags would
			// never be checked.
			logger.warn("Can't set socket time-out.");
		}
	}

	/**
	 * join all child threads
	 * 
	 * @throws InterruptedException
	 */
	private void joinThreads(ThreadGroup threadGroup) throws InterruptedException {
		// Throws SecurityException if the current thread may not modify the group.
		threadGroup.checkAccess();
		Thread[] threads = new Thread[threadGroup.activeCount()];
		// enumerate returns how many threads it copied, which can be fewer than the array length.
		// Threads started after this call are not joined.
		int nt = threadGroup.enumerate(threads);
		for (int i = 0; i < nt; i++) {
			threads[i].join();
		}
	}

	/**
	 * This main thread accept request as serviceLoop. 
	 */
	private void serve() {
		Socket socket;
		logger.info("Scheduler TCP Daemon is ready up.");
		try {
			// Every handler thread is created in this group, so joinThreads can wait for all of
			// them on shutdown.
			ThreadGroup thg = new ThreadGroup("OZSCHEDULER");
			while (true) {
				try {
					socket = serverSocket.accept();
					synchronized (this) {
						if (stopRequested || restartRequested) {
							// The socket just accepted is not passed to any handler. The loop
							// waits for every running handler to finish and then leaves.
							this.joinThreads(thg);
							break;
						}
					}
					// The pre-increment names the first thread "Handler 1", the second "Handler
					// 2", and so on.
					TCPMessageHandler task = new TCPMessageHandler(socket, handlerManager);
					(new Thread(thg, task, "Handler " + ++handlerCount)).start();
				} catch (InterruptedIOException iiox) {
					// Reached when accept times out after 3000 ms. On this path the loop exits
					// without waiting for running handlers.
					synchronized (this) {
						if (stopRequested || restartRequested) {
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			// Once a stop has been requested, exceptions from the loop end it without being
			// logged.
			if( !this.stopRequested )
				logger.error("To accept connect is failed or a unknown error occured", ex );
		} catch (Throwable ex) {
			logger.error("To accept connect is failed or a unknown Throwable occured", ex);
		} finally {
			logger.info("loopService ended");
			// A restart only closes the socket and keeps the process alive. Any other ending goes
			// through endup.
			if (this.restartRequested) {
				releaseResources();
			} else {
				this.endup();
			}
		}
	}

	/**
	 * stop OZ Scheduler
	 */
	public synchronized void stop( boolean mode ) {
		logger.info("WARRING !!. Will FORCE OZ Scheduler STOP.");
		stopRequested  = true;
	}

	/**
	 * restart OZ Scheduler
	 */
	public synchronized void restart() {
		logger.info("WARRING !!. Will FORCE OZ Scheduler restart.");
		restartRequested  = true;
	}

	/**
	 * Sets the same flag as stop, so the loop ends and endup returns without exiting.
	 */
	public synchronized void stopForNTService() {
		logger.info("By NT Service Control Manager, OZ Scheduler wiil be forcibly stopped.");
		stopRequested  = true;
	}

	/**
	 * ends application
	 */
	public void endup() {
		logger.info("Stopping OZ Scheduler ..... ");

		if( serverSocket != null ) {
			try {
				serverSocket.close();
				// Clearing the field stops a second endup call from closing the socket again.
				serverSocket = null;
			}
			catch( IOException ex ) {
				logger.warn("Fail to close socket.", ex);
			}

			logger.info("Closed socket.");
		} // end if( serverSocket != null )

		logger.info("Fine.");

		// A requested stop lets the thread end normally. Any other caller, such as a failed socket
		// open or an unexpected loop exit, terminates the JVM with status 1.
		if( !  this.stopRequested) {
			logger.release();
			System.exit(1);
		}

	}
	
	/**
	 * Unlike endup, this never exits the JVM and leaves the serverSocket field set after closing
	 * it.
	 */
	private void releaseResources() {
		logger.info("Restarting OZ Scheduler ..... ");

		if( serverSocket != null ) {
			try {
				serverSocket.close();
			}
			catch( IOException ex ) {
				logger.warn("Fail to close socket.", ex);
			}
			logger.info("Closed socket.");
		} // end if( serverSocket != null )

		logger.info("Released all resources");

		// GC -] Free resources(memory)
		Runtime.getRuntime().gc();
		Object obj = null;
		System.gc();
	}
}
