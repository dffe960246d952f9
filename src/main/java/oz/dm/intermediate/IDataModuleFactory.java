package oz.dm.intermediate;

import java.io.IOException;

/**
 * Makes the server-side data module of a type: 1 kept in a byte buffer (IBasicDataModule),
 * 2 in memory (IMemoryDataModule), 3 in a file (IFileDataModule).
 */
public final class IDataModuleFactory {

	private IDataModuleFactory() {
	}

	public static IDataModule GetInstance(int type) throws IOException {
		// The same as having no file name, so type 3 always makes a new cache file here.
		return GetInstance(type, null);
	}

	/**
	 * For type 3 a non-empty fileName names a file that already holds the module's data, which
	 * is then only read; without one a new cache file is made and opened for writing.
	 */
	public static IDataModule GetInstance(int type, String fileName) throws IOException {
		switch (type) {
		case 1:
			return new IBasicDataModule();
		case 2:
			return new IMemoryDataModule();
		case 3:
			// A null or an empty name both mean a new cache file opened for writing. Any other
			// name is an existing file that is only read.
			if (fileName == null || fileName.length() == 0)
				return new IFileDataModule(null, true);
			return new IFileDataModule(fileName, false);
		default:
			throw new IOException("unknown data module type: " + type);
		}
	}
}
