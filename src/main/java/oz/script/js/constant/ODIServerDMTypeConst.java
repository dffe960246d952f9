package oz.script.js.constant;

import oz.dm.DMConst;

/**
 * Script constants for This_DataModule.GetServerDataModuleType().
 */
public class ODIServerDMTypeConst {
	/**
	 * No NORMAL here, unlike the client constants: only memory or file.
	 */
	public final int MEMORY = DMConst.DM_SERVER_USE_MEMORY;
	public final int FILE = DMConst.DM_SERVER_USE_FILE;
}
