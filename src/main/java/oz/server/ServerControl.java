package oz.server;

/**
 * Lifecycle control of the running server process.
 */
public interface ServerControl {
	/**
	 * Stop the server process.
	 * @param force whether to force the stop.
	 */
	void stop(boolean force);

	/**
	 * Stop the server process for Windows NT service.
	 */
	void stopForNTService();

	/**
	 * Restart the server.
	 */
	void restart();
}
