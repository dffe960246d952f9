/*
 * Holds a single search hit that is either an item or a history record. The is-methods report
 * which kind it is, and the caller should check before calling the matching getter.
 */
package oz.framework.repositoryex.adapter.impl;

import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.ISearchResult;

public class OZSearchResult implements ISearchResult {
	private Object info;

	public OZSearchResult(IOZItemInfo itemInfo) {
		this.info = itemInfo;
	}

	public OZSearchResult(IOZHistoryInfo itemHistory) {
		this.info = itemHistory;
	}

	public IOZHistoryInfo getHistoryInfo() {
		// The cast throws ClassCastException if this result was built from an item rather than a
		// history entry. getItemInfo fails the same way in the opposite case.
		return (IOZHistoryInfo) info;
	}

	public IOZItemInfo getItemInfo() {
		return (IOZItemInfo) info;
	}

	public boolean isHistoryInfo() {
		return (info instanceof IOZHistoryInfo) ? true : false;
	}

	public boolean isItemInfo() {
		return (info instanceof IOZItemInfo) ? true : false;
	}


}
