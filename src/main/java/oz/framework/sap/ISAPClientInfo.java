package oz.framework.sap;

import java.io.IOException;

import oz.framework.cp.io.OZDataOutputStream;

/**
 * The settings of one SAP client pool, as listed by SAPClientManager.getPropertyList and sent to
 * the administrator.
 */
public interface ISAPClientInfo {
	/** Writes the settings to the protocol stream. */
	void write(OZDataOutputStream dos) throws IOException;
}
