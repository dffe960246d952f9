/*
 * Holds one scheduler's address and alias, plus public mutable load, weight and lastUpdate fields
 * that SchedulerEntry and HealthCheckTask read directly.
 */
package oz.framework.scheduler;

import com.ralreto.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class SchedulerInfo {
	private static final OZLog LOG = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SchedulerInfo");
	
	private String host;
	private int port;

	private String alias;
	public int load;
	/**
	 * Starts true, so a new entry is a round-robin candidate before any health check has run.
	 */
	private boolean alive = true;

	public int weight = 50;

	public long lastUpdate = 0;

	public SchedulerInfo(String host0, int port0, String alias0) {
		host = host0;
		port = port0;
		alias = alias0;
		lastUpdate = System.currentTimeMillis();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean val) {
		alive = val;
	}

}
