package oz.framework.scheduler;

/**
 * The same exception as SchedulerException, under the name its older callers use.
 */
public class SchedulerException2 extends SchedulerException {

	public SchedulerException2(String message) {
		super(message);
	}

	public SchedulerException2(int code, String message) {
		super(code, message);
	}
}
