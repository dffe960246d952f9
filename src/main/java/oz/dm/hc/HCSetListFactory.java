package oz.dm.hc;

import oz.dm.DMConst;

/** Makes a set list by DMConst fetch type: REAL_TIME_SET_LIST or BATCH_SET_LIST. */
public final class HCSetListFactory {

	private HCSetListFactory() {
	}

	public static HCSetList GetInstance(int type, String dataSetName) {
		if (type == DMConst.REAL_TIME_SET_LIST)
			return new HCRTSetList(dataSetName);
		if (type == DMConst.BATCH_SET_LIST)
			return new HCBatchSetList(dataSetName);
		// Any other type throws IllegalArgumentException instead of returning null.
		throw new IllegalArgumentException("unknown set list type: " + type);
	}
}
