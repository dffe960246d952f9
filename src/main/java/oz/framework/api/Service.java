/*
 * Thin client for server-wide maintenance: garbage collection, stop, restart, handler count, ping
 * and resetting the client limit. Each call is forwarded to one OZFrameworkMainServiceAPI, which
 * the constructor builds from either a host and port or a context URL, plus login credentials.
 */
package oz.framework.api;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkMainServiceAPI;

public class Service {
	OZFrameworkMainServiceAPI api = null;

	public Service(String host, int port, String loginUserId, String loginPassword, boolean isSSL)
			throws OZCPException {
		this.api = new OZFrameworkMainServiceAPI(host, port, loginUserId, loginPassword, isSSL);
	}

	/**
	 * Defaults isSSL to false and leaves notUseMasking to the five-argument API constructor.
	 */
	public Service(String host, int port, String loginUserId, String loginPassword) throws OZCPException {
		this(host, port, loginUserId, loginPassword, false);
	}

	public Service(String host, int port, String loginUserId, String loginPassword, boolean isSSL, boolean notUseMasking)
			throws OZCPException {
		this.api = new OZFrameworkMainServiceAPI(host, port, loginUserId, loginPassword, isSSL, notUseMasking);
	}

	public Service(String contextURL, String loginUserId, String loginPassword, boolean isSSL) throws OZCPException {
		this.api = new OZFrameworkMainServiceAPI(contextURL, loginUserId, loginPassword, isSSL);
	}

	/**
	 * Same isSSL default for the context URL form.
	 */
	public Service(String contextURL, String loginUserId, String loginPassword) throws OZCPException {
		this(contextURL, loginUserId, loginPassword, false);
	}

	public Service(String contextURL, String loginUserId, String loginPassword, boolean isSSL, boolean notUseMasking)
			throws OZCPException {
		this.api = new OZFrameworkMainServiceAPI(contextURL, loginUserId, loginPassword, isSSL, notUseMasking);
	}

	public void garbageCollect() throws OZCPException {
		api.garbageCollect();
	}

	public void stop(boolean WAIT) throws OZCPException {
		api.stop(WAIT);
	}

	/**
	 * The no-argument form always waits.
	 */
	public void stop() throws OZCPException {
		api.stop(true);
	}

	public void restart() throws OZCPException {
		api.restart();
	}

	public int getHandlerCount() throws OZCPException {
		return api.getHandlerCount();
	}

	public boolean ping() {
		return api.ping();
	}

	public void initMaxClient() throws OZCPException {
		api.initMaxClient();
	}

}
