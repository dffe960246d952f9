package oz.framework.sap;

/**
 * A connection to a SAP system, created by the SAP connector and held by an OZSAPDataStore.
 */
public interface ISAPConnection {
	/**
	 * Sets the login data; with pooled true the connection is taken from the client pool of the
	 * manager under sessionId.
	 */
	void setValue(SAPClientManager manager, boolean pooled, String sessionId, String client, String user,
			String password, String language, String host, String systemNumber) throws Exception;

	/** Releases the connection of the given session. */
	void release(String sessionId);
}
