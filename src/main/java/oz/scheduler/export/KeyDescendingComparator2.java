/*
 * Descending comparator: the key whose parsed page number is larger sorts first, so 5 comes before
 * 2.
 */
package oz.scheduler.export;

import java.util.Comparator;

class KeyDescendingComparator2 implements Comparator {public int compare(Object o1, Object o2) {
	return SvgExportApi.parsePageNumber(o1.toString()) > SvgExportApi.parsePageNumber(o2.toString()) ? -1 : 1 ;
}KeyDescendingComparator2(SvgExportApi api) {}}
