package oz.script.js.constant;

import oz.dm.DMConst;

/**
 * Script constants for This_DataModule.GetFetchType().
 */
public class ODIFetchTypeConst {
	/**
	 * Taken from DMConst, so they equal what GetFetchType returns.
	 */
	public final int CONCURRENT = DMConst.DM_CONCURRENT_FETCH;
	public final int BATCH = DMConst.DM_BATCH_FETCH;
}
