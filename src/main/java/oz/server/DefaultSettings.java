/*
 * Supplies the default repository settings: repository type NONE and a file path under the
 * %OZ_HOME% marker.
 */
package oz.server;

import oz.util.SortProperties;

/**
 * Default repository settings.
 */
public class DefaultSettings {

	public final static SortProperties defaults = new SortProperties();

	static {
		defaults.setProperty("REPOSITORY_TYPE", "NONE");
		defaults.setProperty("REPOSITORY_FILE_PATH", "%OZ_HOME%/repository_oztmp/");
	}
}
