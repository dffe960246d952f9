package oz.dm.hc;

import java.io.IOException;

/**
 * Makes the client-side data module of a type: 1 over a byte array (HCBasicDataModule),
 * 2 in memory (HCMemoryDataModule), 3 in a work file (HCFileDataModule).
 */
public final class HCDataModuleFactory {

	private HCDataModuleFactory() {
	}

	public static HCDataModule GetInstance(int type) throws IOException {
		switch (type) {
		case 1:
			return new HCBasicDataModule();
		case 2:
			return new HCMemoryDataModule();
		case 3:
			return new HCFileDataModule();
		// Any other type throws IOException, never returns null.
		default:
			throw new IOException("unknown data module type: " + type);
		}
	}
}
