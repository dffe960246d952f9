/*
 * Orders keys by SvgExportApi.parsePageNumber of their string form, larger first. Equal numbers
 * compare as 1.
 */
package oz.scheduler.export;

import java.util.Comparator;

class KeyDescendingComparator implements Comparator { public int compare(Object o1, Object o2) {
	return SvgExportApi.parsePageNumber(o1.toString()) > SvgExportApi.parsePageNumber(o2.toString()) ? -1 : 1 ;
} 
KeyDescendingComparator(SvgExportApi api) { }}
