/*
 * Schedules one HealthCheckTask per registered scheduler on a scheduled thread pool, and reaches
 * Executors, ScheduledExecutorService, TimeUnit and Socket only through reflection. The
 * constructor creates the pool, start() submits the tasks and shutdown() stops the pool. A failed
 * lookup in the constructor or in start() is swallowed and leaves start() scheduling nothing.
 */
package oz.framework.scheduler;

import java.lang.reflect.Method;

public class HealthCheckScheduler {

	SchedulerList schedulerList = null;
	private int retries = 3;
	private int intervalMs = 1000;
	private int timeoutSec;

	Class executorServiceClass = null;
	Object executor = null;

	public HealthCheckScheduler(SchedulerList schedulerList0, int timeoutSec0, int retries0, int intervalSec0) {
		schedulerList = schedulerList0;
		retries = retries0;
		// The value is stored in seconds; HealthCheckTask multiplies it by 1000, so 2 becomes a
		// 2000 ms gap.
		intervalMs = intervalSec0;
		timeoutSec = timeoutSec0;

		try {
			Class schedulerClass = Class.forName("java.util.concurrent.Executors");
			Method method = schedulerClass.getDeclaredMethod("newScheduledThreadPool", int.class);
			if (method != null) {
				// The pool gets one thread per entry present at this point; entries added later
				// still receive tasks in start() but share these threads.
				Object[] objargs = { new Integer(schedulerList.getEntries().length) };
				executor = method.invoke(schedulerClass, objargs);
				executorServiceClass = Class.forName("java.util.concurrent.ScheduledExecutorService");
			}
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}
	}

	public void start() {
		Class socketClass = null;
		Object[] schedules = schedulerList.getEntries();
		Object objVal = null;
		Method method = null;
		try {
			socketClass = Class.forName("java.net.Socket");

			Class timeUnitClass = Class.forName("java.util.concurrent.TimeUnit");
			Class enumClass = Class.forName("java.lang.Enum");
			Method enumMethod = enumClass.getDeclaredMethod("valueOf", new Class[] { Class.class, String.class });
			// Enum.valueOf(TimeUnit, "SECONDS") yields TimeUnit.SECONDS, the unit for the delay
			// and period passed below.
			objVal = enumMethod.invoke(enumClass, new Object[] { timeUnitClass, "SECONDS" });

			Method[] methods = executorServiceClass.getDeclaredMethods();
			for ( int i = 0; i < methods.length; i++ ) {
				if (methods[i].getName().equalsIgnoreCase("scheduleAtFixedRate")) {
					method = methods[i];
					break;
				}
			}
		} catch (Throwable ignore) {
		}

		for ( int i = 0; i < schedules.length; i++ ) {
			SchedulerInfo scheduler = ((SchedulerEntry)schedules[i]).getInfo();
			HealthCheckTask task = new HealthCheckTask(socketClass, schedulerList, scheduler, retries, timeoutSec, intervalMs);
			try {
				if (method != null) {
					// Each task first runs after 1 second and then every timeoutSec seconds, so a
					// timeout of 1 probes once a second.
					Object[] objs = { task, new Integer(1), new Integer(timeoutSec), objVal };
					method.invoke(executor, objs);
				}
			} catch (Throwable ignore) {
				// ignore;
			}
		}

	}

	public void shutdown() {
		try {
			// The method is looked up on the executor's superclass; a null executor or a failed
			// lookup is ignored.
			Method method = executor.getClass().getSuperclass().getDeclaredMethod("shutdown", (Class[])null);
			if (method != null) {
				method.invoke(executor);
			}
		} catch (Throwable ignore) {
			// ignore
		}
	}

}
