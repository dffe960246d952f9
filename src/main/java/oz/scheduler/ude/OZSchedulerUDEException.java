package oz.scheduler.ude;

/**
 * Thrown by a user-defined post task; the scheduler logs its message.
 */
public class OZSchedulerUDEException extends Exception {
  /**
   * Leaves the message null, so the scheduler's log carries no detail.
   */
  public OZSchedulerUDEException() {
    super();
  }

  public OZSchedulerUDEException(String message) {
    super(message);
  }
}
