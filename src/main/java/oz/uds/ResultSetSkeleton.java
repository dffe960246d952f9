/*
 * Abstract base that derives each by-name typed getter from getString, which a subclass supplies
 * along with wasNull. A null string, a SQL null and, for numbers and dates, an empty string all
 * become 0, false or null. Parse failures are rethrown as SQLException carrying the parser's
 * message. Binary stream, Blob and Clob access always throws SQLException.
 */
package oz.uds;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public abstract class ResultSetSkeleton extends AbstractResultSet
{

    /**
     * wasNull is read after getString, so it depends on getString updating the null flag. Only the
     * exact lowercase string "true" yields true, so "TRUE", "1" and "yes" all yield false.
     */
    public boolean getBoolean(String column)
        throws SQLException
    {
        String data = getString(column);
        if(wasNull() || data == null)
            return false;
        else
        	return "true".equals(data);
    }

    /**
     * A value outside the byte range, e.g. "300", makes parseByte throw NumberFormatException,
     * which is rethrown as SQLException.
     */
    public byte getByte(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return 0;
        try
        {
            return Byte.parseByte(data);
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    public short getShort(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return 0;
        try
        {
            return Short.parseShort(data);
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Integer.parseInt does not trim, so " 42" with a leading space throws and becomes
     * SQLException, while "" returns 0 before parsing.
     */
    public int getInt(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return 0;
        try
        {
            return Integer.parseInt(data);
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    public long getLong(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return 0L;
        try
        {
            return Long.parseLong(data);
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Float.valueOf trims surrounding whitespace, so " 1.5 " parses to 1.5f, unlike the integer
     * getters.
     */
    public float getFloat(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return 0.0F;
        try
        {
            return Float.valueOf(data).floatValue();
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    public double getDouble(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return 0.0D;
        try
        {
            return Double.valueOf(data).doubleValue();
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    public BigDecimal getBigDecimal(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return null;
        try
        {
            return new BigDecimal(data);
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * The scale argument is not applied: "1.5" with scale 3 returns a BigDecimal whose scale is 1,
     * exactly as in the single-argument overload.
     */
    public BigDecimal getBigDecimal(String column, int scale)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return null;
        try
        {
            return new BigDecimal(data);
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Date.valueOf accepts only the year-month-day form with dashes. Slashes or any other layout
     * throw IllegalArgumentException, which is rethrown as SQLException.
     */
    public Date getDate(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return null;
        try
        {
            return Date.valueOf(data);
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Time.valueOf expects hours, minutes and seconds separated by colons, so a value without
     * seconds throws and is rethrown as SQLException.
     */
    public Time getTime(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return null;
        try
        {
            return Time.valueOf(data);
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Timestamp.valueOf needs both a date and a time, with optional fractional seconds, so a
     * date-only string fails here even though getDate would accept it.
     */
    public Timestamp getTimestamp(String column)
        throws SQLException
    {
        String data;
        data = getString(column);
        if(wasNull() || data == null || data.equals(""))
            return null;
        try
        {
            return Timestamp.valueOf(data);
        }
        catch(Exception ex)
        {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Binary streams are not available from this base class, so every call throws SQLException.
     */
    public InputStream getBinaryStream(String column)
        throws SQLException
    {
        throw new SQLException("Not support this method");
    }

    public Blob getBlob(String column)
        throws SQLException
    {
        throw new SQLException("Not support this method");
    }

    public Clob getClob(String column)
        throws SQLException
    {
        throw new SQLException("Not support this method");
    }

    public ResultSetSkeleton()
    {
    }
}
