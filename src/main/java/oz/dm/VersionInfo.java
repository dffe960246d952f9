package oz.dm;

/**
 * Versions of the data module streaming format (the number written after the address prefix).
 * versionArr lists every version that can be read; from versionArr[1] on, real-time streams carry
 * the address again before their headers.
 */
public final class VersionInfo {

	/** The version this server writes. */
	public static final int STREAMING = 2;

	/** Versions that can be read, oldest first. */
	public static final int[] versionArr = { 1, STREAMING };

	/**
	 * Only constants; a new format version has to be appended to versionArr, oldest first, to be
	 * readable.
	 */
	private VersionInfo() {
	}
}
