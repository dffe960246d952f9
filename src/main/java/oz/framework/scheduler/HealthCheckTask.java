/*
 * Probes one scheduler by opening a TCP connection with a timeout, retrying up to retryCount
 * times, and publishes any change of liveness to both SchedulerList and SchedulerInfo. run() does
 * nothing until intervalMs has passed since the info's lastUpdate, and run() never changes
 * lastUpdate.
 */
package oz.framework.scheduler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;

public class HealthCheckTask implements Runnable {

	private SchedulerInfo scheduler = null;
	private int retryCount = 3;
	private int timeoutMs;
	private int intervalMs;

	private SchedulerList schedulerList = null;

	// Reflection 로 사용할 변수.
	private Object socketAddress = null;
	private Method connectMethod = null;
	private Class socketClass = null;

	public HealthCheckTask(Class socketClass0, SchedulerList schedulerList0, SchedulerInfo scheduler0, int retries, int timeoutSec, int intervalSec) {
		scheduler = scheduler0;
		retryCount = retries;
		timeoutMs = timeoutSec * 1000;
		intervalMs = intervalSec * 1000;
		schedulerList = schedulerList0;
		socketClass = socketClass0;

		try {
			Class socketAddressClass = Class.forName("java.net.InetSocketAddress");
			Class classArgs[] = { String.class, int.class };
			Object objArgs[] = { scheduler.getHost(), new Integer(scheduler.getPort()) };
			// InetSocketAddress resolves the host once here, so every later probe reuses that
			// address.
			socketAddress = socketAddressClass.getConstructor(classArgs).newInstance(objArgs);
			Method[] methods = socketClass.getDeclaredMethods();
			for ( int i = 0; i < methods.length; i++ ) {
				// The two-argument filter selects Socket.connect(SocketAddress, int), the variant
				// that takes a timeout in milliseconds.
				if (methods[i].getName().equalsIgnoreCase("connect") && methods[i].getParameterTypes().length == 2) {
					connectMethod = methods[i];
					break;
				}
			}
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	public void run() {
		boolean alive = false;
		// intervalSec 간격으로 체크한다.
		if ((System.currentTimeMillis() - scheduler.lastUpdate) >= intervalMs) {
			for ( int i = 0; i < retryCount && !alive; i++ ) {
				Socket sock = null;
				try {
					sock = (Socket)socketClass.newInstance();
					// Any exception, including one caused by a missing connect method, counts as a
					// failed attempt; the loop stops at the first success.
					connectMethod.invoke(sock, socketAddress, new Integer(timeoutMs));
					sock.close();
					alive = true;
				} catch (Exception e) {
					// ignore.
				} finally {
					if (sock != null) {
						try {
							sock.close();
						} catch (IOException ignore) {
						}
						sock = null;
					}
				}
			}

			if (scheduler.isAlive() != alive) {
				// Updating only when the state changes avoids rebuilding the list's snapshots
				// after every probe.
				schedulerList.setAlive(scheduler, alive);
				scheduler.setAlive(alive);
			}
		}
	}

}
