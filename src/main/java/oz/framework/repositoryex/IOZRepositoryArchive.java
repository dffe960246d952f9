package oz.framework.repositoryex;

/**
 * Request types of the archive message: whole parts of the repository packed into or unpacked
 * from one zip stream.
 */
public interface IOZRepositoryArchive {

	static final int ACCESS_DISTRIBUTE_CATEGORY = 0x00000001;
	static final int ACCESS_UPLOAD_ZIP_ITEM = 0x00000002;
	static final int ACCESS_DISTRIBUTE_ITEMS = 0x00000004;
	/**
	 * Bit 0x00000008 is not used, so the flags are not contiguous bits.
	 */
	static final int ACCESS_DISTRIBUTE_GROUP_USER = 0x00000010;
	static final int ACCESS_DISTRIBUTE_ITEMS_BY_DATETIME = 0x00000020;
}
