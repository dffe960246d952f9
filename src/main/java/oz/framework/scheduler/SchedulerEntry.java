/*
 * Wraps one SchedulerInfo; calculateLoad returns (load + priority) / weight as a float, so load
 * 10, priority 2 and weight 50 give 0.24.
 */
package oz.framework.scheduler;

public class SchedulerEntry {

	private SchedulerInfo info = null;

	public SchedulerEntry(String host0, int port0, String serverId0) {
		info = new SchedulerInfo(host0, port0, serverId0);
	}

	public SchedulerInfo getInfo() {
		return info;
	}

	public float calculateLoad(int priority) {
		return ((float)(info.load + priority) / (float)info.weight);
	}

}
