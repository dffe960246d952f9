package oz.dm.hc;

/**
 * Makes a data set for a module type plus a set list type: the module types 1-3 give batch data
 * sets, the same plus HCRTSetList.REALTIME_SET_LIST (16) give real-time ones.
 */
public final class HCDataSetFactory {

	private HCDataSetFactory() {
	}

	public static HCAbstractDataSet GetInstance(int type) {
		// Only the real-time bit counts and the module-type bits are ignored, so 2 | 16 = 18 gives
		// a real-time set.
		if ((type & HCRTSetList.REALTIME_SET_LIST) != 0)
			return new HCRTDataSet();
		return new HCBatchDataSet();
	}
}
