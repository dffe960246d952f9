package oz.udr;

import com.ralreto.log4oz.OZLog;

import oz.framework.db.OZConnection;

/**
 * A user-defined resource: a class named in the server's settings that is handed the resource
 * items of a report (their field, description and values per language) and may change them,
 * reading its own source through a connection of its pool.
 */
public interface IOZUserDefinedResource {

	/**
	 * @param conn connection of the configured pool, null when there is none
	 * @return whether the items changed, and their new values
	 */
	OZUDRResult syncResource(OZConnection conn, OZLog log, OZUDRInfo info) throws Exception;
}
