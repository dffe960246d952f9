package oz.uds;

import java.util.Vector;

/**
 * What the server tells a user data store about itself (repository root, data module file,
 * store name), and the server's log for the store's messages.
 */
public interface OZServerInfo {

	/**
	 * These are the names that getInfo answers to.
	 */
	Vector getInfoNames();

	/** The value of that name, or null. */
	Object getInfo(String name);

	/**
	 * The levels run from fatal down to debug, and each has a form that also logs a Throwable.
	 */
	void fatal(Object message);

	void fatal(Object message, Throwable t);

	void error(Object message);

	void error(Object message, Throwable t);

	void warn(Object message);

	void warn(Object message, Throwable t);

	void info(Object message);

	void info(Object message, Throwable t);

	void debug(Object message);

	void debug(Object message, Throwable t);
}
