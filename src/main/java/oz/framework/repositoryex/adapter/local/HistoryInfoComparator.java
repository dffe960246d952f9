/*
 * Orders history records by ascending history item version, treating any pair where either side is
 * not an OZHistoryInfoImpl as equal.
 */
package oz.framework.repositoryex.adapter.local;

import java.util.Comparator;

import oz.framework.repositoryex.adapter.impl.OZHistoryInfoImpl;

class HistoryInfoComparator implements Comparator {
    final LocalBackUpHistory owner;

    HistoryInfoComparator(LocalBackUpHistory owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        if (lhs instanceof OZHistoryInfoImpl && rhs instanceof OZHistoryInfoImpl) {
            OZHistoryInfoImpl lli = (OZHistoryInfoImpl)lhs;
            OZHistoryInfoImpl rri = (OZHistoryInfoImpl)rhs;
            // Versions 2 and 5 give -3, so version 2 sorts first.
            return lli.getHistoryItemVersion() - rri.getHistoryItemVersion();
        } else {
            return 0;
        }
    }
}
