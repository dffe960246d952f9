package oz.scheduler.idletime;

/**
 * Thrown by an idle-time job; the scheduler logs its message.
 */
public class OZSchedulerIdleTimeException extends Exception {
    public OZSchedulerIdleTimeException() {
        super();
    }

    /**
     * Give a message: the no-argument form leaves it null, and the scheduler logs the message.
     */
    public OZSchedulerIdleTimeException(String message) {
        super(message);
    }
}
