/*
 * Sorts keys so that higher page numbers from SvgExportApi.parsePageNumber come first. It never
 * returns 0.
 */
package oz.scheduler.export;

import java.util.Comparator;

class KeyDescendingComparator3 implements Comparator {
	public int compare(Object o1, Object o2) {
	return SvgExportApi.parsePageNumber(o1.toString()) > SvgExportApi.parsePageNumber(o2.toString())?-1:1;
}
	KeyDescendingComparator3(SvgExportApi api) {
	}
}
