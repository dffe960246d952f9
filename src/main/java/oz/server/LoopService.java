package oz.server;

/**
 * A service whose loop runs on its own thread through {@link LoopServiceRunner}.
 */
public interface LoopService {
	/** Runs the service loop; returns when the service ends. */
	void loopService();
}
