package oz.script.js.constant;

import oz.dm.DMConst;

/**
 * Script constants for This_DataModule.GetClientDataModuleType().
 */
public class ODIClientDMTypeConst {
	/**
	 * Taken from DMConst, so they equal what GetClientDataModuleType returns.
	 */
	public final int NORMAL = DMConst.DM_CLIENT_USE_NORMAL;
	public final int MEMORY = DMConst.DM_CLIENT_USE_MEMORY;
	public final int FILE = DMConst.DM_CLIENT_USE_FILE;
}
