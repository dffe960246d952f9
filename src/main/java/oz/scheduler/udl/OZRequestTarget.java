package oz.scheduler.udl;

/**
 * Target handed to user-defined loggers when a request reaches the scheduler.
 */
public interface OZRequestTarget extends OZSchedulerUDLTarget {
}
