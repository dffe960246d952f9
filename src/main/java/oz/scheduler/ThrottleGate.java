/*
 * Limits how many callers hold a slot at once. It uses a fair java.util.concurrent.Semaphore when
 * the constructor manages to create one, and a monitor-based counter otherwise. Callers take a
 * slot with acquire, tryAcquire or a memory-gated variant and give it back with release. inUse and
 * queueLength report from whichever path is active. The memory-gated variants first poll heap
 * usage every 200 ms until it drops under a percentage, then take a slot.
 */
package oz.scheduler;

import com.ralreto.log4oz.OZLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ThrottleGate {

    private static int defaultLimit;
    private final int limit;
    private volatile int count;
    private volatile int waiting;

    private static Hashtable registry = new Hashtable();
    private static final Object[] emptyArray = new Object[0];

    private Object semaphore = null;
    /**
     * Shared by all instances and looked up once; release, inUse and queueLength call the
     * semaphore through these.
     */
    private static Method acquireMethod = null;
    private static Method releaseMethod = null;
    private static Method availablePermitsMethod = null;
    private static Method queueLengthMethod = null;

    private ThrottleGate() {
        this(defaultLimit);
    }

    /**
     * Zero or negative limits are rejected with IllegalArgumentException.
     */
    public ThrottleGate(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Value must be bigger than 0. (" + limit + ")");
        }
        this.limit = limit;
        this.count = 0;

        // Load Semaphore methods
        if (acquireMethod == null) {
            // Any failure here leaves acquireMethod null, which also skips semaphore creation
            // below, so the gate falls back to the counter.
            try {
                Class c = Class.forName("java.util.concurrent.Semaphore");
                if (c != null) {
                    acquireMethod = c.getMethod("acquire");
                    releaseMethod = c.getMethod("release");
                    availablePermitsMethod = c.getMethod("availablePermits");
                    queueLengthMethod = c.getMethod("getQueueLength");
                }
            } catch (Exception e) {
            }
        }

        // Create Semaphore
        if (acquireMethod != null) {
            try {
                Class c = Class.forName("java.util.concurrent.Semaphore");
                // The true argument makes the semaphore fair, granting permits in arrival order.
                Constructor con = c.getDeclaredConstructor(new Class[] {Integer.TYPE, Boolean.TYPE});
                semaphore = con.newInstance(new Object[] {new Integer(this.limit), new Boolean(true)});
            } catch (Exception e) {
            }
        }
    }

    /**
     * Wakes one waiter, which rechecks count in its loop; with single-slot use, each release frees
     * exactly one waiter.
     */
    private synchronized void release(int slots) {
        count = count - slots;
        if (count < limit) {
            // Notify threads waiting
            notify();
        }
    }

    /**
     * Interrupts are swallowed and the wait continues, so this path cannot be cancelled. Example:
     * with limit 2 and count 2, a third caller waits until a release drops count to 1.
     */
    private synchronized void acquire(int slots) {
        // Wait if there are too many requests already
        waiting++;
        while (count >= limit) {
            try {
                wait();
            } catch (InterruptedException in) {
                // Interrupted
            }
        }
        waiting--;
        count += slots;
    }

    /**
     * With the semaphore, the permit is acquired uninterruptibly; an interrupt while waiting stays
     * set on the thread.
     */
    public void acquire() {
        if (semaphore != null) {
            try {
                ((Semaphore) semaphore).acquireUninterruptibly();
            } catch (Exception e) {
            }
        } else {
            acquire(1);
        }
    }

    /**
     * The timeout is in seconds; false means it expired or the wait failed. The fallback path
     * blocks without a timeout and returns true.
     */
    public boolean tryAcquire(int timeOut) {

        if (semaphore != null) {
            boolean result = false;
            try {
                result = ((Semaphore) semaphore).tryAcquire(timeOut, TimeUnit.SECONDS);
            } catch (Exception e) {
            }
            return result;
        } else {
            acquire(1);
            return true;
        }
    }

    /*
     * Waits until heap usage drops below the given percentage, then acquires a slot.
     */
    public synchronized void waitForMemory(OZLog logger, int threshold) {
        int countForMessage = 0;
        int memory = 0;
        while (true) {
            // Usage is a share of the currently allocated heap, not the maximum: total 200 MB and
            // free 50 MB give 75, which passes a threshold of 80.
            double total = (double) Runtime.getRuntime().totalMemory();
            double free = (double) Runtime.getRuntime().freeMemory();
            memory = (int) ((total - free) / total * 100);
            if (memory < threshold) {
                break;
            }
            // Warn at the start of each wait cycle
            if (this.inUse() == 0) {
                if (countForMessage == 0) {
                    logger.warn("Heap Memory use exceed set limit, the viewer is waiting to be executed. The viewer is running 0.");
                }
            } else {
                if (countForMessage == 0) {
                    logger.warn("Heap Memory use exceed set limit, the viewer is waiting to be executed.");
                }
            }
            try {
                Thread.sleep(200);
                countForMessage++;
            } catch (InterruptedException in) {
                // Interrupted
            }
            // 300 sleeps of 200 ms is about a minute; resetting the counter re-enables the
            // warning, and a garbage collection is requested.
            if (countForMessage == 300) {
                countForMessage = 0;
                Runtime.getRuntime().gc();
            }
        }
        if (semaphore != null) {

            try {
                ((Semaphore) semaphore).acquireUninterruptibly();
            } catch (Exception e) {
            }
        } else {
            acquire(1);
        }

    } 
    /*
     * Waits until heap usage drops below the given percentage, then tries to acquire a slot within the timeout.
     */
    public boolean tryAcquireWhenMemoryBelow(OZLog logger, int threshold, int timeout) {
        int countForMessage = 0;
        int memory = 0;
        // Same polling as waitForMemory, but this method is not synchronized, so several callers
        // may poll at once.
        while (true) {
            double total = (double) Runtime.getRuntime().totalMemory();
            double free = (double) Runtime.getRuntime().freeMemory();
            memory = (int) ((total - free) / total * 100);
            if (memory < threshold) {
                break;
            }
            // Warn at the start of each wait cycle
            if (this.inUse() == 0) {
                if (countForMessage == 0) {
                    logger.warn("Heap Memory use exceed set limit, the viewer is waiting to be executed. The viewer is running 0.");
                }
            } else {
                if (countForMessage == 0) {
                    logger.warn("Heap Memory use exceed set limit, the viewer is waiting to be executed.");
                }
            }
            try {
                Thread.sleep(200);
                countForMessage++;
            } catch (InterruptedException in) {
                // Interrupted
            }
            if (countForMessage == 300) {
                countForMessage = 0;
                Runtime.getRuntime().gc();
            }
        }
        // Only the permit wait is bounded by timeout seconds; the memory loop above has no time
        // limit.
        if (semaphore != null) {
            try {
                return ((Semaphore) semaphore).tryAcquire(timeout, TimeUnit.SECONDS);
            } catch (Exception e) {
                return false;
            }
        } else {
            acquire(1);
            return true;
        }

    }

    /**
     * Each successful acquire must be matched by exactly one call here.
     */
    public void release() {
        if (semaphore != null) {
            try {
                releaseMethod.invoke(semaphore, emptyArray);
            } catch (Exception e) {
            }
        } else {
            release(1);
        }
    }

    /**
     * For example, limit 5 with 2 permits available gives 3; a failed reflective call falls back
     * to count.
     */
    public int inUse() {
        if (semaphore != null) {
            try {
                return limit
                        - ((Integer) availablePermitsMethod.invoke(semaphore, emptyArray)).intValue();
            } catch (Exception e) {
            }
        }
        // Number of threads executing
        return count;
    }

    public int queueLength() {
        if (semaphore != null) {
            try {
                return ((Integer) queueLengthMethod.invoke(semaphore, emptyArray)).intValue();
            } catch (Exception e) {
            }
        }
        // Number of threads waiting to be executed
        return waiting;
    }

    public int getLimit() {
        // Return the limit for this gate
        return limit;
    }

}
