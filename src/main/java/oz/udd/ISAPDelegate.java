package oz.udd;

import oz.framework.sap.ISAPConnection;

/** A delegate of an SAP store, given the store's connection. */
public interface ISAPDelegate extends IDelegate {

	void setConnection(ISAPConnection connection);
}
