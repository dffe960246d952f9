package com.ralreto.server.activepush;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * A service of the active-push connector. The client names the worker's class
 * (ozapc_class_name) and its key (ozapc_service_key); the connector creates it by name, polls
 * newDataAvailable about every 800 ms and pushes the text that doOneTimeService returns.
 */
public abstract class OZActivePushWorker {
	private String serviceKey;
	private Hashtable serviceParam = new Hashtable();

	public void setServiceKey(String key) {
		this.serviceKey = key;
	}

	public String getServiceKey() {
		return serviceKey;
	}

	/** Whether this worker serves the given key. */
	public boolean acceptsServiceKey(String key) {
		// A worker without a key serves only a null key; keys compare with equals, so case
		// matters.
		return serviceKey == null ? key == null : serviceKey.equals(key);
	}

	/** Sets the service's settings, as the client sent them (ozapc_* and the worker's own). */
	public void setServiceParam(Hashtable param) {
		// The table is kept, not copied; null gives an empty table, so getServiceParam never
		// returns null.
		this.serviceParam = (param == null) ? new Hashtable() : param;
	}

	public Hashtable getServiceParam() {
		return serviceParam;
	}

	/** Whether there is new data to push to the client. */
	public abstract boolean newDataAvailable() throws Exception;

	/**
	 * Builds the data to push once.
	 * @return the text sent to the client under this worker's service key
	 */
	public abstract String doOneTimeService(OZActivePushConnector connector, HttpSession session)
			throws OZActivePushException, Exception;

	/** Called when the worker is unloaded; drops its settings. */
	public void destroy() {
		// A new table replaces the old one, so a table the caller passed in keeps its entries.
		serviceParam = new Hashtable();
	}
}
