package oz.scheduler.udl;

/**
 * Thrown by a user-defined logger; the scheduler logs its message and goes on.
 */
public class OZSchedulerUDLException extends Exception {
  public OZSchedulerUDLException() {
    super();
  }

  /**
   * The scheduler logs this message and carries on after it.
   */
  public OZSchedulerUDLException(String message) {
    super(message);
  }
}
