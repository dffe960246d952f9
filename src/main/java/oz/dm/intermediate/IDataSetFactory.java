package oz.dm.intermediate;

/** Makes an empty data set of a type: 1 byte array rows, 2 text (UTF) rows. */
public final class IDataSetFactory {

	private IDataSetFactory() {
	}

	public static IDataSet GetInstance(int type) {
		switch (type) {
		case 1:
			return new IByteArrayDataSet();
		case 2:
			return new IUTFDataSet();
		// Any other type throws instead of returning null.
		default:
			throw new IllegalArgumentException("unknown data set type: " + type);
		}
	}
}
