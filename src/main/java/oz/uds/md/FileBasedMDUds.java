/*
 * Routes getResultSet through a DefaultMDHelper, passing this store as the raw-data source, and
 * passes freeResultSet and close to both the superclass and the helper, so that per-command state
 * and chain state are cleared together.
 */
package oz.uds.md;

import java.sql.ResultSet;

import oz.uds.OZUserDataStoreException;
import oz.uds.string.FileBasedUDS;

public abstract class FileBasedMDUds extends FileBasedUDS {
    protected DefaultMDHelper core;

    protected FileBasedMDUds(DefaultMDHelper mdh) {
        core = mdh;
    }

    public ResultSet getResultSet(String query) throws OZUserDataStoreException {
        if (log) {
            log("############### getResultSet ##################");
        }

        return core.getResultSet(query, this);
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
