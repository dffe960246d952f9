/*
 * Delegates getResultSet to a DefaultMDHelper with this store as the data source, logs the elapsed
 * time when logging is on, and clears both the superclass and the helper on freeResultSet and
 * close.
 */
package oz.uds.md;

import java.sql.ResultSet;

import oz.uds.OZUserDataStoreException;
import oz.uds.string.URLBasedUDS;

public abstract class URLBasedMDUds extends URLBasedUDS {
    protected DefaultMDHelper core;

    protected URLBasedMDUds(DefaultMDHelper mdh) {
        core = mdh;
    }

    public ResultSet getResultSet(String query) throws OZUserDataStoreException {
        try {
            if (log) {
                long ss = System.currentTimeMillis();
                log("############### getResultSet ##################");
                ResultSet rs = core.getResultSet(query, this);
                log("(getResultSet) elapsed Time(TimeMillis) : "
                    + (System.currentTimeMillis() - ss));
                return rs;
            } else {
                return core.getResultSet(query, this);
            }
        } catch (Exception e) {
            if (log) {
                e.printStackTrace(ps);
            }
            throw new OZUserDataStoreException(e.getMessage());
        }
    }

    public void freeResultSet(ResultSet rs) {
        super.freeResultSet(rs);
        core.freeResultSet(rs);
    }

    public void close() {
        super.close();
        core.close();
    }
}
