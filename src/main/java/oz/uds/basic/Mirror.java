/*
 * Turns a command string of comma-separated name=value pairs into a one-row result, without
 * touching any external source. The names become the columns and the values fill the single row.
 * init, freeResultSet and close do nothing.
 */
package oz.uds.basic;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class Mirror    implements oz.uds.OZUserDataStore
{
    /**
     * initialize this Data Source
     */
    public void init() throws oz.uds.OZUserDataStoreException
    {
        return;
    }

    public ResultSet getResultSet(String str) throws oz.uds.OZUserDataStoreException
    {
        try
        {
            Properties prop = this.parseProperties(str);
            String columnName[] = new String[prop.size()];
            String values[] = new String[prop.size()];

            Enumeration e = prop.propertyNames();

            int idx = 0;

            // The column order follows the Properties enumeration, not the order of the pairs in
            // the string.
            while ( e.hasMoreElements() )
            {
                columnName[idx++] = (String)e.nextElement();
                values[idx - 1] = prop.getProperty(columnName[idx - 1]);
            }

            return new MirrorResultSet(columnName, values);
        }
        catch (Exception e)
        {
            throw new oz.uds.OZUserDataStoreException(e.getMessage());
        }
    }

    /**
     * free the ResultSet
     * @param rs
     */
    public void freeResultSet(ResultSet rs)
    {
        return;
    }


    /**
     * Close this datasource
     */
    public void close()
    {
        return;
    }

    /**
     * Example: "a=1,b,c=x" yields a=1, b="" and c=x. Empty pieces between commas are skipped, and
     * a repeated name keeps its last value. For "a=1=2" only the token "1" is kept, so values
     * cannot contain ',' or '='.
     */
    private Properties parseProperties(String str)
    {
        StringTokenizer st1 = new StringTokenizer(str, ",");
        Properties prop = new Properties();


        while ( st1.hasMoreTokens() )
        {
            StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "=");

            String key = null;
            String value = null;

            if ( st2.hasMoreTokens() ) key = st2.nextToken();

            if ( st2.hasMoreTokens() )
                value = st2.nextToken();
            else
                value = "";

            if ( key != null && value != null ) prop.setProperty(key, value);
        }

        return prop;
    }
}
