/*
 * Data set variant whose result-set hooks do nothing; getResultSet returns null.
 */
package oz.dm.meta;

import java.sql.ResultSet;

import oz.dm.intermediate.IDataModule;

public class OZADODataSet extends OZRSDataSet2 {

    public ResultSet getResultSet(IDataModule oz) {
        return null;
    }

    public void releaseResultSet(ResultSet dbRs) {
    }

}
