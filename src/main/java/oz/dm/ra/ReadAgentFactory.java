package oz.dm.ra;

/**
 * Makes the read agent for a kind of stream: 1 batch application, 2 batch report,
 * 3 real-time application, 4 real-time report.
 */
public final class ReadAgentFactory {

	/**
	 * Static factory only.
	 */
	private ReadAgentFactory() {
	}

	public static ReadAgent GetInstance(int type) {
		switch (type) {
		case 1:
			return new BatchApplicationRA();
		case 2:
			return new BatchReportRA();
		case 3:
			return new RealtimeApplicationRA();
		case 4:
			return new RealtimeReportRA();
		default:
			// Unknown types fail here rather than giving a null agent.
			throw new IllegalArgumentException("unknown read agent type: " + type);
		}
	}
}
