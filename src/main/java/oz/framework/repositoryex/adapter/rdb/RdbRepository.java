/*
 * Wraps one pooled JDBC database, found by alias, and builds vendor-specific SQL text for a
 * repository of items, categories, users, groups and permission tables. The constructor resolves
 * the pool, reads the database product name, loads the vendor configuration, parses the vendor's
 * date template into tokens and picks a query-mirror logger. Later methods rely on the vendor and
 * date tokens set there. Most query methods take the caller's Statement and run string-built SQL
 * through runUpdate, executeQuery or the column readers, which log the text and wrap failures in
 * OZRepositoryException. Permission rows carry five integer mask columns that are either
 * OR-combined or filtered with >= comparisons. acquireConnection and releaseConnection form a
 * pair, and release commits before the connection goes back to the pool.
 */
package oz.framework.repositoryex.adapter.rdb;

import com.ralreto.db.IVendorHandler;
import com.ralreto.log4oz.OZLog;
import com.ralreto.log4oz.QueryLogFactory;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.db.ConnectionPool;
import oz.framework.db.OZConnection;
import oz.framework.db.Vendor;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.HashMasks;
import oz.framework.repositoryex.adapter.impl.OZUserInfoImpl;
import oz.server.ResourceManager;
import oz.util.AppenderLoader;
import oz.util.StringUtil2;

public class RdbRepository
{
    /**
     * Static, yet each constructor call assigns it, so every instance logs through the logger
     * passed to the most recently constructed RdbRepository.
     */
    protected static OZLog cat;
    protected final OZLog query_cat;
    private String dbAlias = "";
    /**
     * Set to "HSSQL" for the built-in alias, otherwise to the pool's vendor; parseDateExpression
     * and mapFieldType compare it case-sensitively, and only the vendor lookup upper-cases it.
     */
    private String vendorName = "";
    private Vendor vendor;
    /**
     * Created lazily by makeConcatStatement on first use and then reused.
     */
    private IVendorHandler vendorHandler;
    private ConnectionPool connectionPool = null;
    
    /**
     * Set by the constructor when the product name matches oracleProductName; inClause reads it to
     * switch very long id lists to the tuple form.
     */
    public boolean isOracle = false;
    
    /**
     * Compared ignoring case with DatabaseMetaData.getDatabaseProductName() from a probe
     * connection.
     */
    private String oracleProductName = "Oracle";
    
    /**
     * The steps run in a fixed order: pool lookup, product probe, vendor name, vendor lookup, date
     * parsing, logger setup. parseDateExpression needs both vendorName and vendor, so it must stay
     * after the null check on vendor.
     */
    public RdbRepository(OZLog cat, String dbAlias) throws
            OZRepositoryException
    {
        this.cat = cat;
        this.dbAlias = dbAlias;
        // A null pool means no pool is registered under this alias, and construction fails right
        // below.
        connectionPool = ResourceManager.getInstance().getPoolManager().getConnectionPoolByAlias(dbAlias);

        if (connectionPool == null)
        {
            throw new OZRepositoryException(
                    "fail to get DB connection in Repository: No matched alias name [" +
                    dbAlias + "]");
        }
        OZConnection con = null;
        // One connection is borrowed only to read the product name. Any exception here is
        // swallowed and isOracle stays false, while the finally still hands the connection back,
        // committing it on the way.
        try{
	        con = connectionPool.getConnection();
	        String pName = con.getConnection().getMetaData().getDatabaseProductName();
	        
	        if(oracleProductName.equalsIgnoreCase(pName)){
	        	isOracle =  true;
	        }
        }catch(Exception e){
        }finally{
            if (con != null)
            {
                releaseConnection(con);
            }
        }

        // The built-in alias does not take its vendor name from the pool, so its vendor entry must
        // exist under "HSSQL".
        if (dbAlias.equals("@builtin_hssql")){
            vendorName = "HSSQL";
        }
        else{
            vendorName = connectionPool.getVendor();
        }

        try{
            // The lookup key is upper-cased; any Throwable, even an Error, becomes an
            // OZRepositoryException that keeps only the message.
            vendor = ResourceManager.getInstance().
                    getOZDBConfigManager().
                    getVendor(vendorName.toUpperCase());
        }catch(Throwable t){
            throw new OZRepositoryException(t.getMessage());
        }

        if (vendor == null)
        {
            throw new OZRepositoryException(
                    "DB vendor is null [" + vendorName +
                    "], your dbconfig.xml file setting please.");
        }

        // A malformed template throws here and aborts construction, so formatDate can count on
        // dateTokens being set on any constructed instance.
        parseDateExpression();
        //===============================================================================
        // QUERY MIRRORING LOGGER SETUP
        //===============================================================================
        if (OZLogManager.isBuiltinLogging())
        {
            query_cat = QueryLogFactory.getQueryLogger();
        }
        else
        {
            try{
                // Loads the appender registered as "query_mirror"; if loading fails, construction
                // fails too.
                query_cat = (OZLog) AppenderLoader.load(
                    "query_mirror");
            }catch(Throwable t)
            {
                throw new OZRepositoryException(t.getMessage());
            }
        }
        //===============================================================================
    }

    /**
     * Hands out a pooled connection that the caller must give back through releaseConnection. A
     * SQLException from the pool is logged and rethrown unchanged.
     */
    public final OZConnection acquireConnection() throws
            SQLException
    {
        OZConnection con = null;

        try
        {
            if (connectionPool != null)
            {
                con = connectionPool.getConnection();
            }
            return con;
        }
        catch (SQLException de)
        {
            cat.error(de.getMessage());
            throw de;
        }
    }

    /**
     * Commits before returning the connection to the pool so that pending work is kept. A failed
     * commit is only logged, and the finally still releases the connection. A null con is ignored.
     */
    public final void releaseConnection(OZConnection con)
    {
        if (connectionPool != null && con != null)
        {
            try
            {
                con.getConnection().commit();
            }
            catch (SQLException ex)
            {
                cat.error("[ " + ex.getMessage() + " ]", ex);
            }
            finally
            {
                connectionPool.releaseConnection(con);
            }
        }
    }

    //-------------------------------------------------------------------------------
    // Query helpers
    //-------------------------------------------------------------------------------

    public String joinIntegers(Vector v)
    {
        // Builds the list in reverse element order: for [3, 5, 7] the loop appends "7, 5, " and
        // the i == 0 step appends "3", giving "7, 5, 3". For an empty vector the loop never runs,
        // i ends at -1 and the result is "". Every element must be an Integer, or the cast throws.
        String rv = "";
        int i;

        for(i =v.size()-1; i>0; i--)
        {
            rv += ((Integer) v.elementAt(i)).toString() + ", ";
        }
        if (i==0)
        {
            rv += ((Integer) v.elementAt(i)).toString();
        }

        return rv;
    }

    /**
     * The parentheses wrap the whole clause so callers can join it with AND or OR without
     * precedence surprises.
     */
    private String openParen = "(";
    private String closeParen = ")";

	/**
	 * Lists ids in reverse order, as joinIntegers does. For ids [10, 20] and column "object_id"
	 * the plain form is "(object_id IN ( 20, 10) )". When isOracle is set and there are more than
	 * 955 ids, each id becomes a (1, id) tuple compared against (1, column), giving "(
	 * (1,object_id) IN ( (1,20) , (1,10)  ) )". Elements must be Integer.
	 */
	public String inClause(Vector permittedIds, String column)
	{
	    String permittedIdString = "";
	
	    int i = permittedIds.size()-1;
	    
	    // Oracle: large lists use the (1, id) tuple form
	    if(isOracle && permittedIds.size() > 955){
    	    for(; i > 0; i--)
    	    {
    	        permittedIdString += "(1,"+ ((Integer) permittedIds.elementAt(i)).toString() +") , ";
    	    }
    	    if (i==0)
    	    {
                permittedIdString += "(1," + ((Integer) permittedIds.elementAt(i)).toString() + ") ";
    	    }
    	    
    	    return  openParen + " (1,"+column+") IN ( " + permittedIdString +" ) " + closeParen;
    	    
	    }else{
    	    for(; i > 0; i--)
    	    {
    	        permittedIdString += ((Integer) permittedIds.elementAt(i)).toString() +", ";
    	    }
    	    if (i==0)
    	    {
    	        permittedIdString += ((Integer) permittedIds.elementAt(i)).toString();
    	    }
    	    return  openParen + column+" IN ( " + permittedIdString + ") " + closeParen;
	    }
	    
	}

    /**
     * Only the built-in alias mirrors anything; for every other alias the call does nothing. Each
     * element is passed to info() as it is.
     */
    public void logBatch(Vector v)
    {
        if ("@builtin_hssql".equals(this.dbAlias))
        {
            for (int i=0; i < v.size(); i++)
            {
                query_cat.info(v.elementAt(i));
            }
        }
    }

    /**
     * Returns the affected-row count from executeUpdate. The SQL is logged at debug level before
     * it runs and is mirrored only after it succeeds. Any exception is logged with the query text
     * and rethrown as OZRepositoryException carrying the query and the cause's message.
     */
    public int runUpdate(Statement s, String q) throws
            OZRepositoryException
    {
        int count = -1;

        try
        {
            if (cat.isDebugEnabled())
            {
                cat.debug(q);
            }
            count = s.executeUpdate(q);
            if ("@builtin_hssql".equals(dbAlias))
            {
                query_cat.info(q);
            }
            return count;
        }
        catch (Exception ex)
        {
            String errmsg = "fail to execute query: " + q + " ";

            cat.error(errmsg, ex);
            throw new OZRepositoryException(errmsg + ex.getMessage());
        }
        finally
        {
        }
    }

    /**
     * Takes the same steps as runUpdate: debug log, executeUpdate, mirror for the built-in alias,
     * and the same wrapping on failure.
     */
    public int runUpdateChecked(Statement s, String q) throws
            OZRepositoryException
    {
        int count = -1;

        try
        {
            if (cat.isDebugEnabled())
            {
                cat.debug(q);
            }
            count = s.executeUpdate(q);
            if ("@builtin_hssql".equals(dbAlias))
            {
                query_cat.info(q);
            }
            return count;
        }
        catch (Exception ex)
        {
            String errmsg = "fail to execute query: " + q + " ";

            cat.error(errmsg, ex);
            throw new OZRepositoryException(errmsg + ex.getMessage());
        }
        finally
        {
        }
    }

    /**
     * On success the caller owns the returned ResultSet and must close it. Unlike runUpdate, this
     * path never writes to query_cat.
     */
    public ResultSet executeQuery(Statement s, String q) throws
            OZRepositoryException
    {
        ResultSet rs = null;

        try
        {
            if (cat.isDebugEnabled())
            {
                cat.debug(q);
            }

            rs = s.executeQuery(q);

            // A null ResultSet is turned into an exception, so callers can call next() without a
            // null check.
            if (rs == null)
            {
                throw new OZRepositoryException(
                        "fail to execute query: ResultSet is null: " + q);
            }
            return rs;
        }
        catch (Exception ex)
        {
            String errmsg = "fail to execute query: " + q + " ";

            cat.error(errmsg, ex);
            // rs is non-null here only if something failed after executeQuery returned, and
            // closing it avoids leaving an open cursor behind the exception.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex1)
                {
                    cat.error("fail to close ResultSet:", ex1);
                }
            }
            throw new OZRepositoryException(errmsg + ex.getMessage());
        }
        finally
        {
        }
    }

    /**
     * Reads column 1 of every row as an int, in row order, and closes the ResultSet before
     * returning. countPermission depends on it to read a single count(*) row. The error text
     * mentions a permission check whatever the query was.
     */
    public Vector queryIntColumn(Statement s, String q) throws
            OZRepositoryException
    {
        Vector rv = new Vector();
        ResultSet realIds = null;

        try
        {
            if (cat.isDebugEnabled())
            {
                cat.debug(q);
            }

            realIds = s.executeQuery(q);

            // getInt returns 0 for SQL NULL, so a NULL value appears in the result as Integer 0.
            while (realIds.next() != false)
            {
                rv.add(new Integer(realIds.getInt(1)));
            }
            realIds.close();
            realIds = null;
            return rv;
        }
        catch (Exception ex)
        {
            try
            {
                if (realIds != null)
                {
                    realIds.close();
                    realIds = null;
                }
            }
            catch (Exception ex1)
            {
                cat.error("fail to close ResultSet:", ex1);
            }
            String errmsg = "fail to execute permission check query:";

            cat.error(errmsg, ex);
            throw new OZRepositoryException(errmsg + ex.getMessage());
        }
        finally
        {
        }
    }
    
    /**
     * Same flow as queryIntColumn, but values are read with getString, so a SQL NULL is added as a
     * null element.
     */
    public Vector queryStringColumn(Statement s, String q) throws
    OZRepositoryException
    {
	    Vector rv = new Vector();
	    ResultSet realIds = null;
	
	    try
	    {
	        if (cat.isDebugEnabled())
	        {
	            cat.debug(q);
	        }
	
	        realIds = s.executeQuery(q);
	
	        while (realIds.next() != false)
	        {
	            rv.add(realIds.getString(1));
	        }
	        realIds.close();
	        realIds = null;
	        return rv;
	    }
	    catch (Exception ex)
	    {
	        try
	        {
	            if (realIds != null)
	            {
	                realIds.close();
	                realIds = null;
	            }
	        }
	        catch (Exception ex1)
	        {
	            cat.error("fail to close ResultSet:", ex1);
	        }
	        String errmsg = "fail to execute permission check query:";
	
	        cat.error(errmsg, ex);
	        throw new OZRepositoryException(errmsg + ex.getMessage());
	    }
	    finally
	    {
	    }
    
}

    /**
     * Borrows its own pooled connection instead of using a caller's Statement. It returns every
     * name in column 3 of DatabaseMetaData.getTables, which JDBC defines as TABLE_NAME, for the
     * listed object types. The finally closes the ResultSet and releases the connection, which
     * commits, on every path, including the early null return.
     */
    public Vector listTableNames()
            throws OZRepositoryException, SQLException
    {
        ResultSet tables = null;
        Vector tempTables = new Vector();
        OZConnection con = null;

        try
        {
            con = this.acquireConnection();
            if(con.getConnection() == null){
                return null;
            }

            tables = con.getConnection().getMetaData().getTables(null, null, null, new
                    String[]
                    {"TABLE", "VIEW", "SYSTEM TABLE", "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS", "SYNONYM"});

            while (tables.next())
            {
                tempTables.addElement(tables.getString(3));
            }
        }
        catch (SQLException ex)
        {
            // Rolls back before rethrowing, so the commit in releaseConnection has nothing pending
            // to apply.
            con.getConnection().rollback();
            throw ex;
        }
        catch(NullPointerException npe)
        {
            throw npe;
        }finally
        {
            if (tables != null)
            {
                tables.close();
                tables = null;
            }
            releaseConnection(con);
        }
        return tempTables;
    }

    //-------------------------------------------------------------------------------
    // DB agnostic date management
    //-------------------------------------------------------------------------------

    String[] dateTokens = null;
    /**
     * dateTokens and dateTokenTypes are parallel arrays that parseDateExpression fills: type 1
     * entries hold literal text, and types 2 to 7 mark the year, month, day, hour, minute and
     * second slots, whose text entry stays null.
     */
    int[] dateTokenTypes = null;

    public void parseDateExpression() throws
            OZRepositoryException
    {
        String dsTemplate = null;

        if (vendorName.equals("HSSQL"))
        {
            dsTemplate = "'@YYYY-@MM-@DD @hh:@mm:@ss'";
        }
        else
        {
            dsTemplate = vendor.getAddInfo("DATE_EXPRESSION");
            // A missing or empty DATE_EXPRESSION falls back to the TO_DATE template below.
            if (dsTemplate == null || "".equals(dsTemplate))
            {
                dsTemplate = "TO_DATE('@YYYY/@MM/@DD @hh:@mm:@ss', 'YYYY/MM/DD hh24:mi:ss')";
            }
        }

        int i = 0;
        int beg = 0;
        int index = 0;
        // Fixed 100-slot buffers cap the number of tokens; a template that would need more throws
        // instead of overflowing.
        String[] dsParts = new String[100];
        int[] dsTypes = new int[100];

        while (i < dsTemplate.length())
        {
            if (dsTemplate.startsWith("@", i))
            {
                // The literal text collected since beg is stored before the placeholder, even when
                // it is empty, as it is between two adjacent markers.
                dsParts[index] = dsTemplate.substring(beg, i);
                dsTypes[index] = 1; // delimiter.
                i++;
                if (++index >= 100)
                {
                    throw new OZRepositoryException(
                            "fail to parse date expression. to many tokens");
                }
                // The checks are case-sensitive and ordered, which is what lets "MM" (month) and
                // "mm" (minute) differ. Any other text after '@' stops parsing with an exception
                // that gives the offset.
                if (dsTemplate.startsWith("YYYY", i) == true)
                {
                    dsTypes[index] = 2; // YYYY
                    i += 4;
                }
                else if (dsTemplate.startsWith("MM", i) == true)
                {
                    dsTypes[index] = 3; // MM
                    i += 2;
                }
                else if (dsTemplate.startsWith("DD", i) == true)
                {
                    dsTypes[index] = 4; // DD
                    i += 2;
                }
                else if (dsTemplate.startsWith("hh", i) == true)
                {
                    dsTypes[index] = 5; // hh
                    i += 2;
                }
                else if (dsTemplate.startsWith("mm", i) == true)
                {
                    dsTypes[index] = 6; // mm
                    i += 2;
                }
                else if (dsTemplate.startsWith("ss", i) == true)
                {
                    dsTypes[index] = 7; // ss
                    i += 2;
                }
                else
                {
                    throw new OZRepositoryException(
                            "fail to parse date expression at " + i + " in '" +
                            dsTemplate + "'");
                }
                if (++index >= 100)
                {
                    throw new OZRepositoryException(
                            "fail to parse date expression. to many tokens");
                }
                // beg moves past the placeholder name so the next literal starts right after it.
                beg = i;
            }
            else
            {
                i++;
            }
        }
        // A closing literal is always stored, possibly empty, so the token list always starts and
        // ends with type 1.
        dsParts[index] = dsTemplate.substring(beg, i);
        dsTypes[index] = 1; // delimiter.

        // Trims the buffers to the index + 1 entries actually used.
        dateTokens = new String[index+1];
        dateTokenTypes = new int[index+1];

        for (i = 0; i<=index; i++)
        {
            dateTokens[i] = dsParts[i];
            dateTokenTypes[i] = dsTypes[i];
        }
    }
    
    /**
     * Fills the parsed template with d's fields, read through the java.util.Date getters in the
     * default time zone. getYear() counts from 1900 and getMonth() from 0, hence the offsets.
     * Every field except the year is padded to two digits, so month index 2 becomes "03" and hour
     * 9 becomes "09". Requires dateTokens, which the constructor sets.
     */
    public String formatDate(Date d)
    {
        String year = Integer.toString(1900+(d.getYear()));
        String month;
        String day;
        String hour;
        String minute;
        String second;
        String date = "";

        if ((d.getMonth()+1)>=10 )
        {
            month = (""+ (d.getMonth()+1) ); // getMonth be 0..11!!!!!
        }
        else
        {
            month = "0"+ (d.getMonth()+1) ; // getMonth be 0..11
        }

        if ((d.getDate()) >= 10)
        {
            day = (""+(d.getDate()) );
        }
        else
        {
            day = "0"+ (d.getDate()) ;
        }

        if ((d.getHours()) >= 10)
        {
            hour = (""+(d.getHours()) );
        }
        else
        {
            hour = "0"+ (d.getHours()) ;
        }

        if ((d.getMinutes()) >= 10)
        {
            minute = (""+(d.getMinutes()) );
        }
        else
        {
            minute = "0"+ (d.getMinutes()) ;
        }

        if ((d.getSeconds()) >= 10)
        {
            second = (""+ (d.getSeconds()) );
        }
        else
        {
            second = "0"+ (d.getSeconds());
        }

        for (int i = 0; i < dateTokens.length; i++)
        {
            switch (dateTokenTypes[i])
            {
            case 1:
                date += dateTokens[i];
                break; // delimiter
            case 2:
                date += year;
                break; // YYYY
            case 3:
                date += month;
                break; // MM
            case 4:
                date += day;
                break; // DD
            case 5:
                date += hour;
                break; // hh
            case 6:
                date += minute;
                break; // mm
            case 7:
                date += second;
                break; // ss
            default:
                return date; // unknown token type
            }
        }
        return date;
    }

    /**
     * Same as formatDate, except that hour, minute and second come from the caller and are
     * inserted as given, without padding, so callers must pass two-digit strings where the
     * template expects them.
     */
    public String formatDateWithParts(Date d, String hour, String minute, String second)
    {
        String year = Integer.toString(1900+(d.getYear()));
        String month;
        String day;
        String date = "";

        if ((d.getMonth()+1)>=10 )
        {
            month = (""+ (d.getMonth()+1) ); // getMonth be 0..11!!!!!
        }
        else
        {
            month = "0"+ (d.getMonth()+1) ; // getMonth be 0..11
        }

        if ((d.getDate()) >= 10)
        {
            day = (""+(d.getDate()) );
        }
        else
        {
            day = "0"+ (d.getDate()) ;
        }

        for (int i = 0; i < dateTokens.length; i++)
        {
            switch (dateTokenTypes[i])
            {
            case 1:
                date += dateTokens[i];
                break; // delimiter
            case 2:
                date += year;
                break; // YYYY
            case 3:
                date += month;
                break; // MM
            case 4:
                date += day;
                break; // DD
            case 5:
                date += hour;
                break; // hh
            case 6:
                date += minute;
                break; // mm
            case 7:
                date += second;
                break; // ss
            default:
                return date; // unknown token type
            }
        }
        return date;
    }
    
    //-------------------------------------------------------------------------------
    // String manipulations
    //-------------------------------------------------------------------------------

    public String makeConcatStatement(String[] s)
    {
        // The handler class named in the vendor configuration is loaded by reflection once and
        // cached in vendorHandler. If that fails, a general handler class is tried instead; a
        // second failure is swallowed.
        if (vendorHandler == null)
        {
            String handlerClassName = vendor.getHandlerClass();

            try
            {
                vendorHandler = (IVendorHandler) Class.forName(
                        handlerClassName).newInstance();
            }
            catch (Exception ex)
            {
                try
                {
                    handlerClassName = "com.ralreto.db.OZGeneralHandler";
                    vendorHandler = (IVendorHandler) Class.forName(
                            handlerClassName).newInstance();
                }
                catch (Exception ex1)
                {
                }
            }
        }
        return vendorHandler.makeConcatStatement(s);
    }

    /**
     * The HSSQL vendor maps DATE to DATETIME before any configured conversion is consulted. For
     * other vendors the configured conversion wins, and a missing or empty one leaves ft
     * unchanged.
     */
    public String mapFieldType(String ft)
    {
        if (vendorName.equals("HSSQL") && ft.equalsIgnoreCase("DATE") )
        {
            return "DATETIME";
        }
        String fieldTypeConv = vendor.getFieldTypeConv(ft);

        if (fieldTypeConv == null || "".equals(fieldTypeConv))
        {
            return ft;
        }

        return fieldTypeConv;
    }

    //----------------------------------------------------------------------------
    // Create table statement must be like: s = {tableName, p1, t1, p2, t2, ...}
    //----------------------------------------------------------------------------
    public int copyTableInsert(Statement _s, String[] _fs, String[] _ps, String copyCond) throws
            OZRepositoryException
    {
        // _fs is {table, column1, type1, column2, type2, ...} and _ps holds {column, value,
        // column, value, ...} overrides. The statement copies the table's org = 1 rows, narrowed
        // by copyCond, back into the same table, selecting each override value under its column's
        // name. With columns id, u_id, org and _ps {"u_id","7","org","0"} it becomes "INSERT INTO
        // t (id, u_id, org) SELECT id, 7 u_id, 0 org FROM t WHERE org = 1 " followed by copyCond.
        int ps = 0, tn = 0;

        String colList = "";
        String valList = "";

        // f: source.
        for (ps = 1; ps < _fs.length; ps+=2)
        {
            String fIntName = _fs[ps];
            String fExtName = _fs[ps+1];

            //fIntName: Name of the Field internal, fExtName: data type.

            // Target could have different columns than source!
            // Look if we need to modify the field:
            for (tn = _ps.length-2; tn >= 0; tn -= 2)
            {
                // Column names match ignoring case, and the search walks the override pairs from
                // the last one back, so the last pair for a column wins if it appears twice.
                if (fIntName.equalsIgnoreCase(_ps[tn]) == true)
                {
                    // The override value goes in the SELECT list aliased by the column name, and
                    // the INSERT list gets the plain column name.
                    colList += _ps[tn+1] + " " + _ps[tn]; // datatype -> localname!
                    valList += _ps[tn]; // localName!
                    break;
                }
            }
            // tn drops below zero only if no override matched, and then the column is copied
            // unchanged.
            if (tn < 0)
            {
                colList += fIntName;
                valList += fIntName;
            }

            // A separator is added except after the last column pair, since _fs.length - 2 is that
            // pair's name index.
            if (ps < _fs.length - 2)
            {
                colList += ", ";
                valList += ", ";
            }
        }

        String q = "INSERT INTO " + _fs[0] + " (" + valList + ")" +
                   "  SELECT " + colList +
                   "    FROM " + _fs[0] + " WHERE org = 1 " + copyCond;

        // copyCond is appended as given, so it must begin with its own connective such as " AND".
        return runUpdate(_s, q);
    }

    //----------------------------------------------------------------------------
    // createTable(Statement _s, String[] _ps)
    //----------------------------------------------------------------------------
    public void createTable(Statement _s, String[] _ps) throws
            OZRepositoryException
    {
        // _ps is {table, column1, type1, ...}; each type passes through mapFieldType. The CREATE
        // runs first, and secondary indexes follow based on the exact table name. Each index runs
        // as a separate runUpdate, so a failure partway leaves the table and the earlier indexes
        // in place.
        int ps = 0;

        String q = "create table " + _ps[ps];

        q += "(";
        for (ps = 1; ps < _ps.length; ps+=2)
        {
            String fIntName = _ps[ps];
            String fExtName = _ps[ps+1]; // data type

            q += fIntName + " " + mapFieldType(fExtName);

            if (ps + 2 < _ps.length)
            {
                q += ", ";
            }
        }
        q += ")";

        runUpdate(_s, q);

        // Index names start with the table name cut to 7 characters, so "oz_category" gives
        // "oz_cate_idx_id" and "oz_group" gives "oz_grou_idx_id".
        if (_ps[0].equals("oz_item") ||
            _ps[0].equals("oz_category") ||
            _ps[0].equals("oz_user")||
            _ps[0].equals("oz_group"))
        {
            String objectType = _ps[0].substring(0, 7);
            runUpdate(_s, "CREATE INDEX " + objectType + "_idx_id ON " + _ps[0] + "  (id)");
            runUpdate(_s, "CREATE INDEX " + objectType + "_idx_p_id ON " + _ps[0] + "  (p_id)");
            runUpdate(_s, "CREATE INDEX " + objectType + "_idx_fpath ON " + _ps[0] + "  (full_path)");
        }

        // new index for oz_item, oz_category and oz_group
        if (_ps[0].equals("oz_item") ||
            _ps[0].equals("oz_category") ||
            _ps[0].equals("oz_group"))
        {
            String objectType = _ps[0].substring(0, 7);
            runUpdate(_s, "CREATE INDEX " + objectType + "_u_id ON " + _ps[0] + "  (u_id)");
        }

        // index for permission tables
        if (_ps[0].startsWith("oz_perm"))
        {
            // The prefix takes the first 12 characters, so any table name starting with "oz_perm"
            // must be at least 12 long or substring throws.
            String objectType = _ps[0].substring(0, 12);
            runUpdate(_s, "CREATE INDEX " + objectType + "_eid ON " + _ps[0] + "  (executer_id)");
            runUpdate(_s, "CREATE INDEX " + objectType + "_oid ON " + _ps[0] + "  (object_id)");
        }
        
        //index for oz_category, oz_group
        if (_ps[0].equals("oz_category") || _ps[0].equals("oz_group"))
        {
            String objectType = _ps[0].substring(0, 7);
            runUpdate(_s, "CREATE INDEX " + objectType + "_lft ON " + _ps[0] + "  (lft)");
            runUpdate(_s, "CREATE INDEX " + objectType + "_rgt ON " + _ps[0] + "  (rgt)");
        }

        // new index for oz_user_history
        if (_ps[0].equals("oz_user_history"))
        {
            // "oz_user_history" is exactly 15 characters, so the prefix is the whole name.
            String objectType = _ps[0].substring(0, 15);
            runUpdate(_s, "CREATE INDEX " + objectType + "_cdate ON " + _ps[0] + "  (create_date)");
            runUpdate(_s, "CREATE INDEX " + objectType + "_uid ON " + _ps[0] + "  (user_id)");
            runUpdate(_s, "CREATE INDEX " + objectType + "_task ON " + _ps[0] + "  (task_category)");
        }
    }

    //----------------------------------------------------------------------------
    // checkTable(...)
    //----------------------------------------------------------------------------
    public boolean checkTable(Statement _s, String[] _ps, Vector _tableNames, boolean _createIfMissing)
            throws OZRepositoryException
    {
        // Returns false only when the table exists and its columns match _ps by name and position.
        // A missing table returns true whether or not it is created. A mismatched table also
        // returns true, and is dropped and rebuilt only when _createIfMissing is set, which
        // discards its rows.
        ResultSet rs  = null;
        int ps = 0;

        // Check if user-tables exist
        for (ps = _tableNames.size()-1; ps >= 0; ps--)
        {
            // Table names are compared ignoring case against the list from listTableNames,
            // searching from the end; ps below zero means not found.
            if (((String)_tableNames.elementAt(ps)).equalsIgnoreCase(_ps[0]))
            {
                break;
            }
        }

        // Create missing tables.
        if (ps < 0)
        {
            if (_createIfMissing == false)
            {
                return true;
            }
            else
            {
                createTable(_s, _ps);
                return true;
            }
        }

        try
        {
            // Check if tables are ok (these may have been even manually modified)
            rs = _s.executeQuery("select * from " + _ps[0]);

            ResultSetMetaData rsmd = rs.getMetaData();
            // Column n of the table is compared with _ps[2n-1], which is name n in the spec. The
            // loop stops at the first mismatch, and column types are not compared.
            for (ps = 1; ps <= rsmd.getColumnCount() && rsmd.getColumnName(ps).equalsIgnoreCase(_ps[(ps-1)*2+1]) ; ps++)
            {
            }

            // Reaching past the last column means every column in the table matched.
            if (ps-1 == rsmd.getColumnCount())
            {
                return false;
            }

            // Recreate the Table,
            if (_createIfMissing == false)
            {
                return true;
            }

            // Destroy
            _s.executeUpdate("drop table " + _ps[0]);
            // Create
            createTable(_s, _ps);

            return true;
        }
        catch (Exception ex)
        {
            throw new OZRepositoryException(
                    "fail to create Statment for RDBRepository sanity check query." +
                    ex.getMessage());
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                    rs = null;
                }
                catch (Exception ex1)
                {
                    cat.error("fail to close ResultSet:", ex1);
                }
            }
        }
    }

    //-------------------------------------------------------------------------------
    // checkTableCreate: _ps =  {<tableName>, <p1>, <t1>,  <p2>, <t2> ...}
    //-------------------------------------------------------------------------------
    public boolean checkTableCreate(Statement _s, String[] _ps, Vector _tableNames)
            throws OZRepositoryException
    {
        // Always creates or rebuilds; the return value has the same meaning as in checkTable.
        return checkTable(_s, _ps, _tableNames, true);
    }

    //-------------------------------------------------------------------------------
    // getPermissions(Vector _executerIds, Vector _objects)
    //-------------------------------------------------------------------------------
    public int[] getPermissions(Statement _s, String _permTableName, Vector _pe, Vector _po)
            throws OZRepositoryException
    {
        // ORs the five mask columns of every row whose executer_id is in _pe and whose object_id
        // is in _po. Two rows with mask1 values 1 and 4 give mask[0] = 5. An empty _pe returns all
        // zeros without touching the database.
        ResultSet rs = null;

        try
        {
            int[] mask = new int[5];

            mask[0] = 0;
            mask[1] = 0;
            mask[2] = 0;
            mask[3] = 0;
            mask[4] = 0;

            if (_pe.size() == 0)
            {
                // return no permissions.
                return mask;
            }

            rs = executeQuery(_s,

                "SELECT *" +
                "   FROM " + _permTableName +
                " WHERE " + inClause(_pe, "executer_id") +
                "   AND " + inClause(_po, "object_id")
            );

            if (rs.next() != false)
            {
                do
                {
                    // The masks are read by position, 3 to 7, so the permission table's column
                    // order must keep them there.
                    mask[0] |= rs.getInt(3); // Note field numbering ...
                    mask[1] |= rs.getInt(4);
                    mask[2] |= rs.getInt(5);
                    mask[3] |= rs.getInt(6);
                    mask[4] |= rs.getInt(7);
                } while (rs.next() != false);
                rs.close();
                rs = null;
            }
            else
            {
                rs.close();
                rs = null;
            }

            return mask;
        }
        catch (SQLException ex)
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ex1)
            {
                cat.error("fail to clean up permission query: ", ex1);
            }

            String errmsg = "fail to get permission: ";

            cat.error(errmsg, ex);
            throw new OZRepositoryException(errmsg + ex.getMessage());
        }
    }

    //-------------------------------------------------------------------------------
    // getDistinctObjectIds(mask[], Vector _executerIds)
    //-------------------------------------------------------------------------------
    public Vector getDistinctObjectIds(Statement _s, String _permTableName, int[] _mask, Vector _pe) throws OZRepositoryException
    {
        // Each mask column must be numerically >= the requested value; this is not a bitwise test.
        // With _mask {1,0,0,0,0} only rows whose mask1 is at least 1 are returned. An empty _pe
        // returns an empty Vector without querying.
        if (_pe.size() == 0)
        {
            // return no permissions.
            return new Vector();
        }

        String q =

            "SELECT distinct object_id " +
            " FROM " + _permTableName +
            " WHERE " + inClause(_pe, "executer_id");

        return queryIntColumn(_s,  q +
                              "   AND mask1  >= " + _mask[0] +
                              "   AND mask2 " + " >= " + _mask[1] +
                              "   AND mask3 " + " >= " + _mask[2] +
                              "   AND mask4 " + " >= " + _mask[3] +
                              "   AND mask5 " + " >= " + _mask[4]
                             );
    }
    
    //-------------------------------------------------------------------------------
    // queryPermissionsWithJoin(int[] _mask, Vector _executerIds, join, columns, where)
    //-------------------------------------------------------------------------------
    public Object[] queryPermissionsWithJoin(Statement _s, String _permTableName, int[] _mask,
                                    Vector _pe, String fakejoin, String fcolnames, String fwhere)
        throws OZRepositoryException
    {
        // fakejoin is appended right after the table name, while fcolnames and fwhere follow the
        // IN clause as given, so they need their own connectives. Element [0] of the result lists
        // the column 2 value of each row in row order, repeats included. Element [1] maps
        // "column1-column2" to that row's five masks, and a later row with the same key replaces
        // an earlier one. An empty _pe returns both containers empty.
        ResultSet rs  = null;

        try
        {
            Vector    oids  = new Vector();
            Hashtable perms = new Hashtable();
            Object[] retVal = new Object[2];
            retVal[0] = oids;
            retVal[1] = perms;

            if (_pe.size() == 0)
            {
                // return no permissions.
                return retVal;
            }

            // distinct applies to the permission table's columns, so join rows that differ only in
            // the joined tables collapse into one.
            String q = "SELECT distinct "+_permTableName+".* "
                + "  FROM "+_permTableName+fakejoin+" WHERE " 
                + inClause(_pe, _permTableName+".executer_id") 
                + fcolnames + fwhere;
            rs =
            executeQuery(_s,

                q + 
                "   AND mask1  >= " + _mask[0] +
                "   AND mask2 " + " >= " + _mask[1] +
                "   AND mask3 " + " >= " + _mask[2] +
                "   AND mask4 " + " >= " + _mask[3] +
                "   AND mask5 " + " >= " + _mask[4]
            );
            while (rs.next() != false)
            {
                int[] mask = new int[5];
                mask[0] = rs.getInt(3); // Note field numbering ...
                mask[1] = rs.getInt(4);
                mask[2] = rs.getInt(5);
                mask[3] = rs.getInt(6);
                mask[4] = rs.getInt(7);
                Integer io = new Integer(rs.getInt(2));
                oids.addElement(io);
                perms.put("" + rs.getInt(1)+"-" + io , mask);
            }
            return retVal;
        }
        catch (SQLException ex)
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ex1)
            {
                cat.error("fail to clean up permission query: ", ex1);
            }

            String errmsg = "fail to get permission: ";

            cat.error(errmsg, ex);
            throw new OZRepositoryException(10701000,errmsg + ex.getMessage());
        }
    }
    
    /**
     * Reads the permission rows of the given objects that satisfy the mask.
     * @param _s Statement
     * @param _permTableName String
     * @param _mask int[]
     * @param _po Vector
     * @throws OZRepositoryException
     * @return Object[] {object ids, "objectId-executerId" -> mask}
     */
    public Object[] queryPermissionsByObject(Statement _s, String _permTableName, int[] _mask,
                                              Vector _po) throws OZRepositoryException
    {
        // Reads rows for the given objects from every executer that meet the mask thresholds. The
        // Vector collects the column 1 value of each row, and the Hashtable key is column 1 then
        // column 2 joined by '-'. An empty _po returns both containers empty without querying.
        ResultSet rs  = null;

        try
        {
            Vector    oids  = new Vector();
            Hashtable perms = new Hashtable();
            Object[] retVal = new Object[2];
            retVal[0] = oids;
            retVal[1] = perms;

            if (_po.size() == 0)
            {
                // return no permissions.
                return retVal;
            }

            String q = 
                "SELECT *" +
                "   FROM " + _permTableName +
                " WHERE " + inClause(_po, "object_id");
            
            rs = executeQuery(_s, 
            		q + 
                    "   AND mask1  >= " + _mask[0] +
                    "   AND mask2 " + " >= " + _mask[1] +
                    "   AND mask3 " + " >= " + _mask[2] +
                    "   AND mask4 " + " >= " + _mask[3] +
                    "   AND mask5 " + " >= " + _mask[4]
            );

            while (rs.next() != false  )
            {
                int[] mask = new int[5];
                mask[0] = rs.getInt(3); // Note field numbering ...
                mask[1] = rs.getInt(4);
                mask[2] = rs.getInt(5);
                mask[3] = rs.getInt(6);
                mask[4] = rs.getInt(7);
                Integer io = new Integer(rs.getInt(1));
                oids.addElement(io);
                perms.put("" + io + "-" + rs.getInt(2), mask);
            }
            return retVal;
        }
        catch (SQLException ex)
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception ex1)
            {
                cat.error("fail to clean up permission query: ", ex1);
            }

            String errmsg = "fail to get permission: ";

            cat.error(errmsg, ex);
            throw new OZRepositoryException(10701000,
                    errmsg + ex.getMessage());
        }
    }

    //-------------------------------------------------------------------------------
    // getMaxPermission(...)
    //-------------------------------------------------------------------------------
    public int[] getMaxPermission(Statement _s, String _permTableName, int[] _mask,
                                  Vector _objects, Vector _pe)
            throws OZRepositoryException
    {
        // Combines the threshold filter of getDistinctObjectIds with the OR accumulation of
        // getPermissions, restricted to both the object and executer lists. If either list is
        // empty, it returns all zeros without querying.
        try
        {
            int[] mask = {0, 0, 0, 0, 0};

            if (_objects.size() == 0 || _pe.size() == 0)
            {
                // return no permissions.
                return mask;
            }

            ResultSet rs =
                executeQuery(_s,

                "SELECT *" +
                "   FROM " + _permTableName +
                " WHERE " + inClause(_objects, "object_id") +
                "   AND " + inClause(_pe, "executer_id") +
                "   AND mask1 " + " >= " + _mask[0] +
                "   AND mask2 " + " >= " + _mask[1] +
                "   AND mask3 " + " >= " + _mask[2] +
                "   AND mask4 " + " >= " + _mask[3] +
                "   AND mask5 " + " >= " + _mask[4]
            );

            while (rs.next() != false)
            {
                mask[0] |= rs.getInt(3); // Note field numbering ...
                mask[1] |= rs.getInt(4);
                mask[2] |= rs.getInt(5);
                mask[3] |= rs.getInt(6);
                mask[4] |= rs.getInt(7);
            }

            return mask;
        }
        catch (SQLException ex)
        {
            String errmsg = "fail to get max permission: ";

            cat.error(errmsg, ex);
            throw new OZRepositoryException(10701000,
                    errmsg + ex.getMessage());
        }
    }

    //-------------------------------------------------------------------------------
    // countPermission(...)
    //-------------------------------------------------------------------------------
    public int countPermission(Statement _s, String _permTableName, int[] _mask,
                               Vector _po, Vector _pe)
            throws OZRepositoryException
    {
        // The count comes back as the single row that queryIntColumn reads; an empty result is
        // treated as 0. Either list being empty also gives 0 without querying.
        if (_po.size() == 0 || _pe.size() == 0)
                // return no permissions.
        {
            return 0;
        }

        Vector    cnt  = queryIntColumn(_s,
                "SELECT count(*) " +
                "  FROM " + _permTableName +
                " WHERE " + inClause(_po, "object_id") +
                "   AND " + inClause(_pe, "executer_id") +
                "   AND mask1 " + " >= " + _mask[0] +
                "   AND mask2 " + " >= " + _mask[1] +
                "   AND mask3 " + " >= " + _mask[2] +
                "   AND mask4 " + " >= " + _mask[3] +
                "   AND mask5 " + " >= " + _mask[4]
                                );
        if (cnt.size() == 0)
        {
            return 0;
        }

        return ((Integer) cnt.elementAt(0)).intValue();
    }

    //-------------------------------------------------------------------------------
    // getItemFullPath(...): parent's full path, fails if the name already exists under it
    //-------------------------------------------------------------------------------
    public String getItemFullPath(Statement _s,
        String _tbl, String _pe, String _pf, int _id, String _fn)
            throws OZRepositoryException
    {
        // One query fetches both the parent row (id = _id) and any child of _id already named _fn.
        // A child row throws a duplicate-name error, and the absence of a parent row throws a
        // missing-parent error. _pe and _pf are used only in messages. The name is passed through
        // escapeQuotes, so "a'b" is sent as 'a''b'.
        ResultSet rs = null;

        try
        {
            rs = executeQuery(_s, "SELECT distinct id, p_id, full_path FROM " + _tbl + " WHERE id = " + _id + "    OR ( p_id = " + _id + " AND name = '" + escapeQuotes(_fn) + "' )");

            String p_fp = null;

            while (rs.next() != false)
            {
                // Rows come back in no set order, so the duplicate check may fire before or after
                // the parent's path is read.
                if (rs.getInt(1) == _id)
                {
                    p_fp = rs.getString(3);
                }
                else if (rs.getInt(2) == _id)
                {
                    rs.close();
                    rs = null;

                    // This OZRepositoryException is not a SQLException, so it bypasses the catch
                    // below and reaches the caller unchanged.
                    throw new OZRepositoryException(10604000,
                        _pe + ": " + _pf +
                        " name '" + _fn + "' " +
                        "already exists under parent " +
                        _pf + " id '" + _id + "'.");
                }
            }
            rs.close();
            rs = null;
            
            if( p_fp == null )
            {
                throw new OZRepositoryException(10604000,
                                                _pe + ": " + 
                                                " parent " +_pf + " id " + "'" + _id + "' is not exists.");
            }

            return p_fp;
        }
        catch (SQLException ex)
        {
            try
            {
                rs.close();
            }
            catch (SQLException ex1)
            {
                                //--- only log this error.
                cat.error(_pe, ex1);
            }

            cat.error(_pe, ex);
            throw new OZRepositoryException(10604000,
                    _pe + ": " + ex.getMessage());
        }
        finally
        {
        }
    }

    /**
     * _idList is inserted as given and must already be a comma-separated id list, such as the
     * output of joinIntegers.
     */
    public int deleteByIds(Statement _s, String _tName, String _idList) throws OZRepositoryException
    {
        return runUpdate(_s, "DELETE FROM " + _tName +
                         " WHERE id IN (" + _idList + ")");
    }

    /**
     * Runs one DELETE per table and returns the sum of rows removed across all of them.
     */
    public int deleteByExecuter(Statement _s, String[] _tNames, String _idList) throws OZRepositoryException
    {
        int removed = 0;

        for (int i = 0; i < _tNames.length; i++)
        {
            removed += runUpdate(_s, "DELETE FROM " + _tNames[i] +
                                 " WHERE executer_id IN (" + _idList + ")");
        }
        return removed;
    }

    /**
     * Removes rows whose executer_id is in _idList or whose object_id is in _prevent_mask; both
     * strings must be comma-separated id lists.
     */
    public int deleteByExecuterOrObject(Statement _s, String[] _tNames, String _prevent_mask, String _idList)
            throws OZRepositoryException
    {
        int removed = 0;

        for (int i = 0; i < _tNames.length; i++)
        {
            removed += runUpdate(_s,
                "DELETE FROM " + _tNames[i] +
                " WHERE executer_id IN (" + _idList + ")" +
                "    OR object_id IN (" + _prevent_mask + ")");
        }
        return removed;
    }

    public int deleteByUserId(Statement _s, String[] _tNames, String _uid)
            throws OZRepositoryException, SQLException
    {
        int removed = 0;

        //------------------------------------------------------------------------------------------------------------
        // In item, 삭제할 유저가 A라 가정하고, 유저가 A인 Item들을 delete시키지 말고 system계정으로 바꿔준다.
        // 그리고, A유저가 체크아웃해 놓은 item들을 Check-In한다.
        //------------------------------------------------------------------------------------------------------------
        for (int i = 0; i < _tNames.length; i++)
        {
            // The delete removes the user's org = 0 rows. The update then hands every remaining
            // row of the user to u_id -1, and it must come second so the copies are gone before
            // reassignment. removed counts the deleted rows and the updated rows together.
            removed += runUpdate(_s, "DELETE FROM " + _tNames[i] + " WHERE u_id IN (" + _uid + ") AND org = 0");
            removed += runUpdate(_s, "UPDATE " + _tNames[i] + " SET u_id = -1 WHERE u_id IN (" + _uid + ")");
            
            if ("oz_item".equals(_tNames[i]))
            {
                // This comparison uses = rather than IN, so _uid must hold a single id here.
                removed += runUpdate(_s, "UPDATE " + _tNames[i] + " SET is_chked_out=0, chkout_folder='', chkout_uid=-1 WHERE chkout_uid = " + _uid);
            }
        }

        return removed;
    }

    //-------------------------------------------------------------------------------
    // addAdmin(...)
    //-------------------------------------------------------------------------------
    public int addAdmin(Statement _s,
        String[] _tName,
        int _user_id,
        int _newAdminId)
            throws OZRepositoryException
    {
        // Only the first row of the lookup is ever examined, because each branch of the loop
        // either returns or throws. A u_id of -1 means the org = 1 row has no admin, and it is
        // claimed for _user_id with a fresh update_time in the vendor's date format. The same user
        // throws "already an admin", and any other user throws "GroupAdmin already exists".
        int i = 0;
        ResultSet rs = null;

        try
        {
            rs = executeQuery(_s, "SELECT org, u_id, name FROM " + _tName[0] + " WHERE id = " + _newAdminId);

            while (rs.next())
            {
                if (rs.getInt(2) == -1)
                {
                    rs.close();
                    rs = null;

                    String exe = "UPDATE " + _tName[0] +
                            "   SET u_id = " + _user_id +
                            ", " +
                            "       update_time = " + formatDate(new Date()) +
                            " WHERE id = " + _newAdminId +
                            " AND org = 1";

                    return runUpdate(_s, exe);
                }
                else if (rs.getInt(2) == _user_id)
                {
                    String admin =
                            "user has id '" + _user_id +
                            "' is already an admin of " + _tName[0].substring(3) +
                            " has id '" + rs.getString(3) + "'";

                    rs.close();
                    rs = null;
                    throw new OZRepositoryException(admin);
                }
                else
                {
                    String exists = "GroupAdmin already exists.";

                    rs.close();
                    rs = null;
                    throw new OZRepositoryException(10604005, exists);
                }
            }
            rs.close();
            rs = null;
            // no row for this id: copy the org row with the user as admin
            i = copyTableInsert(_s, _tName, new String[] {"u_id", String.valueOf(_user_id), "org","0","update_time",formatDate(new Date())}, " AND id = " + _newAdminId);
            if (i != 1)
            {
                throw new OZRepositoryException(10702000,
                        "fail to add user('" + _user_id +
                        "') to " + _tName[0].substring(3) + "('" + _newAdminId +
                        "') as " + _tName[0].substring(3) +
                        " admin. something goes wrong!");
            }

            return i;

        }
        catch (SQLException ex)
        {
            // substring(3) drops the first three characters of the table name in messages, so
            // "oz_group" reads as "group".
            String errmsg = "fail to add new " + _tName[0].substring(3) + " admin: " +
                ex.getMessage();

            cat.error(errmsg, ex);
            throw new OZRepositoryException(10702000, errmsg);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException ex1)
            {
                cat.error("fail to clean up add new admin: ", ex1);
            }
        }
    }

    //-------------------------------------------------------------------------------
    // removeAdmin
    //-------------------------------------------------------------------------------
    public int removeAdmin(Statement _s, String _tName,
                           int _user_id, int _admin_id)
            throws OZRepositoryException
    {
        int i = 0;

        // User id 0 can never be removed as an admin.
        if (_user_id == 0)
        {
            throw new OZRepositoryException(10702001, "Remove admin account from " +
                _tName.substring(3) + " admin is not allowed");
        }

        // Two steps cover the two ways a user can be admin: the org = 0 copy row is deleted, and
        // the org = 1 row's u_id is reset to -1. The sum is 0 only if neither matched, and that
        // case is reported as "not an admin".
        i = runUpdate(_s, "DELETE FROM " + _tName +
                  " WHERE id = " + _admin_id +
                  " AND u_id = " + _user_id +
                  " AND org = 0");
        i += runUpdate(_s, "UPDATE " + _tName +
                   "   SET u_id = -1" +
                   " WHERE id = " + _admin_id +
                   " AND org = 1" +
                   " AND u_id = " + _user_id);
        if (i == 0)
        {
            throw new OZRepositoryException(10702000,
                "user has id '" + _user_id +
                "' is not an admin of " + _tName.substring(3) +
                " has id '" + _admin_id);
        }

        return i;
    }

    //-------------------------------------------------------------------------------
    // Helpers
    //-------------------------------------------------------------------------------

    /*
     * escapeQuotes(String data)
     */
    public final String escapeQuotes(String data)
    {
        // Doubles every single quote so the value can sit inside a SQL string literal: "it's"
        // becomes "it''s". Null returns null.
        if (null == data)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int len = data.length();
        char aSingleQuote = "'".charAt(0);

        for (int i = 0; i < len; i++)
        {
            char c = data.charAt(i);
            if (aSingleQuote == c)
            {
                sb.append("''");
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /*
    * applyKeyExpressions(final String data)
    */
    public final String applyKeyExpressions(final String data)
    {
        // After escaping, replaces each literal found in expressions[0] under "Key0", "Key1" and
        // so on with the value under the same key in expressions[1]. The count comes from
        // expressions[0].size(), so keys must run without gaps from Key0. Replacements apply in
        // order, so a later key can rewrite text produced by an earlier one.
        String temp = escapeQuotes(data);

        HashMap expressions[] = vendor.getExpression();

        for (int i = 0; i < expressions[0].size(); i++)
        {
            String key = "Key" + i;
            temp =
                    StringUtil2.replaceAllLiteral(temp, (String) (expressions[0].
                    get(key)), (String) (expressions[1].get(key)));
        }

        return temp;
    }

    /*
     * joinPath(String parentPath, String name)
     */
    public final String joinPath(String parentPath, String name)
    {
        // Keeps exactly one slash at the join: "/a/" with "/b" and "/a" with "b" both give "/a/b",
        // and "/a/" with "/" gives "/a/".
        StringBuffer buffer = new StringBuffer();

        buffer.append(parentPath);
        if (parentPath.endsWith("/"))
        {
            if (name.startsWith("/"))
            {
                buffer.append(name.length() > 1 ? name.substring(1) : "");
            }
            else
            {
                buffer.append(name);
            }
        }
        else if (name.startsWith("/"))
        {
            buffer.append(name);
        }
        else
        {
            buffer.append("/" + name);
        }

        return buffer.toString();
    }

    public int[] parsePathIds(String getFullPath)
    {
        return HashMasks.buildHashMasks(getFullPath);
    }

    /**
     * Checks which of the candidate ids already exist in tName. If none exist, it returns ids[0];
     * if all exist, it throws; otherwise it returns the first candidate, in array order, that was
     * not found. ids must hold at least one element. Ids are kept as strings so that Vector.remove
     * can match them against getString values.
     */
    public int findFreeId(Statement _s, String tName, int[] ids)
            throws OZRepositoryException, SQLException
    {
        Vector freeIds = new Vector();

        freeIds.addElement(ids[0]+"");
        String excl = "SELECT id FROM " + tName + " WHERE id in ( " + ids[0];

        for (int i = 1; i < ids.length; i++)
        {
            excl += ", " + ids[i];
            freeIds.addElement(ids[i]+"");
        }
        ResultSet rs = executeQuery(_s, excl + ")");

        int lockedCounter = 0;

        while (rs.next())
        {
            // If report was real, remove it from
            // EXISTING (as it is existing)
            freeIds.remove(rs.getString(1));
            lockedCounter++;
        }
        if (lockedCounter == 0)
        {
            // Everyone are free:
            return ids[0];
        }
        else if (lockedCounter == ids.length)
        {
            // Everyone are used
            throw new OZRepositoryException(10606000,
                    "Does not insert table id :" + tName);
        }
        else
        {
            // Take first free id from the vector.
            return Integer.parseInt((String) freeIds.firstElement());
        }
    }

    public int[] getIdAndParentByPath(Statement _s, String p, String tName)
            throws OZRepositoryException, SQLException
    {
        // A leading slash is added because stored full_path values are looked up with one.
        if (p.startsWith("/") == false)
        {
            p = "/" + p;
        }

        String query =
                "select id, p_id from " + tName + " where full_path = '" +
                escapeQuotes(p) + "'";
        ResultSet rs = null;
        // Integer.MIN_VALUE in both slots of the result means no row has that path; only the first
        // matching row is read.
        int id = Integer.MIN_VALUE;
        int p_id = Integer.MIN_VALUE;

        try
        {
            rs = executeQuery(_s, query);

            if (rs.next())
            {
                id = rs.getInt(1);
                p_id = rs.getInt(2);
            }

            return new int[]{id, p_id};
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
        }
    }

    public String[] getPathAndName(Statement _s, int id, String tName)
            throws OZRepositoryException, SQLException
    {
        // A missing id throws 10606009, so a returned array always has both entries filled from
        // the row.
        String query =
                "select full_path, name from " + tName + " where id = " + id;

        ResultSet rs = null;
        String[] rv = new String[2];

        try
        {
            rs = executeQuery(_s, query);

            if (rs.next() == true)
            {
                rv[0] = rs.getString(1);
                rv[1] = rs.getString(2);
            }
            else
            {
                throw new OZRepositoryException(10606009,
                        "Id not exist :" + id);
            }

            return rv;
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * A user counts as guest only when OZRDBRepositoryAdapter.isRDBGuestAccess() is true and the
     * name is exactly "guest", compared case-sensitively.
     */
    public static boolean isGuestUser(String username)
    {
        if (OZRDBRepositoryAdapter.isRDBGuestAccess() &&
            "guest".equals(username) == true)
            return true;

        return false;
    }

    /**
     * Matches the fixed guest id only while the same guest-access switch is on.
     */
    public static boolean isGuestId(int id)
    {
        if (OZRDBRepositoryAdapter.isRDBGuestAccess() && 1048577 == id)
            return true;

        return false;
    }

    /**
     * Builds the guest user in memory without reading the database; the timestamps are the current
     * time.
     */
    public static OZUserInfoImpl createGuestUser()
    {
        OZUserInfoImpl user = new OZUserInfoImpl();

        user.setUserID("guest");
        user.setUserName("guest");
        user.setDesc("");
        user.setGroupID("/");
        user.setGroupName("/");
        user.setLastLoginTime(System.currentTimeMillis());
        user.setLoggedin(false);
        user.setLoginEnabled(true);
        user.setLoginIP("");
        user.setPassword("guest");
        user.setSessionID("");
        user.setUpdateUserTime(System.currentTimeMillis());
        user.setPerm(3);
        user.setAllowip("");
        
        return user;
    }

    /**
     * A guest returns a two-element array holding the guest id twice, while a database user
     * returns three elements {id, p_id, admin_id}. Callers that read index 2 must handle the guest
     * case. An unknown name throws 10605025.
     */
    public int[] getUserIdsByName(Statement _s, String username)
            throws OZRepositoryException, SQLException
    {
        // guest access without login
        if (isGuestUser(username))
        {
        	String guestId = "1048577";
        	return new int[]{Integer.parseInt(guestId), Integer.parseInt(guestId)};
        }

        String query =
                "select id, p_id,admin_id from oz_user" +
                " where name = '" + escapeQuotes(username) + "'";
        ResultSet rs = null;
        int id = Integer.MIN_VALUE;
        int p_id = Integer.MIN_VALUE;

        int admin_id = Integer.MIN_VALUE;

        try
        {
            rs = executeQuery(_s, query);

            if (rs.next() == true)
            {
                id = rs.getInt(1);
                p_id = rs.getInt(2);

                admin_id = rs.getInt(3);
            }
            else
            {
                throw new OZRepositoryException(10605025,
                        "Name is not exist :" + username);
            }

            return new int[]{id, p_id, admin_id};

        }
        finally
        {
            if (rs != null)
            {
                rs.close();
                rs = null;
            }

        }
    }

    /**
     * Truncates the modification time to whole seconds, so 1234567 ms becomes 1234000. A null or
     * missing file throws 10606032.
     */
    public static long getFileTimestamp(File f)
            throws OZRepositoryException
    {
        if (f != null && f.exists())
        {
        	return (f.lastModified()/1000)*1000;
        }
        else
        {
            throw new OZRepositoryException(10606032,
                    "Can't find file in system repository.");
        }
    }
}
