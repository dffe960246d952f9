package oz.framework.repositoryex;

/**
 * Script constants (SearchOptionConst) for the option bits of an item search
 * (OZRepositoryAdapterManager.searchItem); combine them with |. Names follow the flags that
 * searchItem reads from each bit.
 */
public class SearchOptions {
	/** Match whole words only. */
	public final int ENTIRE_WORD = 0x1;
	/**
	 * Bit 0x4 is left out, so the values skip from 0x2 to 0x8.
	 */
	public final int CASE_SENSITIVE = 0x2;
	/** The filters are regular expressions; otherwise * and ? are wildcards. */
	public final int REGULAR_EXPRESSION = 0x8;
	/**
	 * Instance fields, not static: scripts read them through an object of this class.
	 */
	public final int FILTER_NAME = 0x10;
	public final int FILTER_DESC = 0x20;
	public final int FILTER_CHECKIN_COMMENT = 0x40;
	/** With history search, report the item once instead of each matching version. */
	public final int RECENT_VERSIONS_ONLY = 0x80;
	public final int FILTER_CHECKED_OUT = 0x100;
	public final int FILTER_CHECKOUT_USER = 0x200;
	public final int SEARCH_HISTORY = 0x400;
	public final int FILTER_DATE = 0x800;
	/** Search the sub categories too. */
	public final int SUB_SEARCH = 0x1000;
}
