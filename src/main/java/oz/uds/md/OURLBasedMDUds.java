/*
 * Sends getResultSet(String) through a DefaultMDHelper that uses this store as its data source;
 * freeResultSet and close reset both the superclass and the helper.
 */
package oz.uds.md;

import java.sql.ResultSet;

import oz.uds.OZUserDataStoreException;
import oz.uds.basic.OURLBasedUds;

public abstract class OURLBasedMDUds extends OURLBasedUds {
    protected DefaultMDHelper core;

    protected OURLBasedMDUds(DefaultMDHelper mdh) {
        core = mdh;
    }

    public ResultSet getResultSet(String query) throws OZUserDataStoreException {
        if (log) {
            log("############### getResultSet ##################");
        }

        return core.getResultSet(query, this);
    }

    /**
     * Always yields null; result sets for this store are built by the helper.
     */
    protected ResultSet getResultSet(Object rawData)
        throws OZUserDataStoreException {
        return null;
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
