package oz.dm.meta.policy;

import oz.dm.DMConst;

/** Chooses the server-side data module type for a cache type. */
public final class DataModuleCoordinator {

	/**
	 * Only static helpers; never instantiated.
	 */
	private DataModuleCoordinator() {
	}

	/**
	 * DMConst.DM_SERVER_USE_FILE binds into a file module (3); DM_SERVER_USE_MEMORY and any
	 * other value into a byte buffer module (1).
	 */
	public static int GetDataModuleType(int cacheType) {
		// The fallback to 1 covers any value, including unknown ones.
		if (cacheType == DMConst.DM_SERVER_USE_FILE)
			return 3;
		return 1;
	}
}
