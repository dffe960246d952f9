/*
 * Wraps cached raw data, which must be an ArrResultSet, in an MDResultSet and expands field lists
 * from the data's columns.
 */
package oz.uds.md;

import java.io.PrintStream;
import java.sql.ResultSet;

import java.util.Properties;
import oz.uds.rs.ArrResultSet;

public class RawDataMDHelper extends DefaultMDHelper {
    public RawDataMDHelper(boolean log, PrintStream ps, boolean reUse) {
        super(log, ps, reUse);
    }

    protected ResultSet getResultSet(Object rawData, ResultSet rs,
        String[] useField, Properties condition) {
        return new MDResultSet((ArrResultSet) rawData, (MDResultSet) rs,
            useField, condition);
    }

    /**
     * A first field starting with "*" selects every column. A first field starting with "!"
     * selects every column except those listed; for example, "!B,C" over columns A,B,C,D gives
     * A,D.
     */
    protected void reFindUseField() {
        if (useField[0].startsWith("*")) {
            useField = ((ArrResultSet) rawData).getMeta();
        } else if (useField[0].startsWith("!")) {
            useField[0] = useField[0].substring(1);
            changeUseField(((ArrResultSet) rawData).getMeta());
        }
    }
}
