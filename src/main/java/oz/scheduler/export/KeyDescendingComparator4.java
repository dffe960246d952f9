/*
 * Compares two keys by parsed page number in descending order, returning -1 when the first is
 * larger.
 */
package oz.scheduler.export;

import java.util.Comparator;

class KeyDescendingComparator4 implements Comparator {
	public int compare(Object key1, Object key2) {
	return SvgExportApi.parsePageNumber(key1.toString())>SvgExportApi.parsePageNumber(key2.toString()) ? -1 : 1;
}
	KeyDescendingComparator4(SvgExportApi api) { }
}
