package oz.uds;

/** A user data store that is given the server's OZServerInfo. */
public interface OZServerInfoRef {

	/**
	 * The store logs through this info and reads the server's details from it.
	 */
	void setOZServerInfo(OZServerInfo info);
}
