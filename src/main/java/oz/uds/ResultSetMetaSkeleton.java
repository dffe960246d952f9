/*
 * Column metadata built from two parallel arrays, one of column names and one of type-name
 * strings. Column indexes are 1-based, as in JDBC. decodeType maps type strings to java.sql.Types
 * codes, and typeName maps codes back to names, so getColumnTypeName returns a normalised name
 * rather than the stored string. names must be set before any column query is made.
 */
package oz.uds;

import java.sql.SQLException;
import java.util.Vector;

public class ResultSetMetaSkeleton extends AbstractResultSetMeta
{

    /**
     * names decides the column count, and types is indexed by the same positions, so types must be
     * at least as long as names.
     */
    private String names[];
    private String types[];

    public ResultSetMetaSkeleton()
    {
    }

    public ResultSetMetaSkeleton(String names[], String types[])
    {
        setNames(names);
        setTypes(types);
    }

    /**
     * Unlike the array constructor, which keeps the caller's arrays, this one copies the Vector
     * contents into new arrays, so the order of the two setter calls makes no difference.
     */
    public ResultSetMetaSkeleton(Vector names, Vector types)
    {
        setTypes(types);
        setNames(names);
    }

    public void setNames(String names[])
    {
        this.names = names;
    }

    public void setTypes(String types[])
    {
        this.types = types;
    }

    /**
     * Vector.copyInto throws ArrayStoreException if any element is not a String.
     */
    public void setNames(Vector names)
    {
        this.names = new String[names.size()];
        names.copyInto(this.names);
    }

    public void setTypes(Vector types)
    {
        this.types = new String[types.size()];
        types.copyInto(this.types);
    }

    /**
     * With the no-argument constructor and no setNames call, names is null and this throws
     * NullPointerException.
     */
    public int getColumnCount()
        throws SQLException
    {
        return names.length;
    }

    /**
     * Valid columns run from 1 to the count; e.g. with three names, column 3 returns names[2],
     * while 0 or 4 throws SQLException.
     */
    public String getColumnName(int column)
        throws SQLException
    {
        if(1 <= column && column <= getColumnCount())
            return names[column - 1];
        else
            throw new SQLException("The column index is invalid");
    }

    /**
     * The bound check uses the length of names, so a types array shorter than names throws
     * ArrayIndexOutOfBoundsException for the missing positions.
     */
    public int getColumnType(int column)
        throws SQLException
    {
        if(1 <= column && column <= getColumnCount())
            return decodeType(types[column - 1]);
        else
            throw new SQLException("The column index is invalid : " + column);
    }

    /**
     * The round trip normalises the name: "INT" becomes 4 and then "INTEGER", "NUMBER" gives
     * "NUMERIC", "STRING" gives "VARCHAR", and unknown names give 1111 and then the fallback
     * string.
     */
    public String getColumnTypeName(int column)
        throws SQLException
    {
        return typeName(getColumnType(column));
    }

    //將所傳入的型別字串轉換為java.sql.Types內的Value
    public static int decodeType(String type)
    {
        // Null is rejected with IllegalArgumentException. Every comparison is case-insensitive, so
        // "varchar" and "VarChar" both give 12, and any unrecognised name gives 1111, which is
        // OTHER in java.sql.Types.
        if(type == null)
            throw new IllegalArgumentException("The type is null");
        if(type.equalsIgnoreCase("BIT"))
            return -7;
        if(type.equalsIgnoreCase("TINYINT"))
            return -6;
        if(type.equalsIgnoreCase("SMALLINT"))
            return 5;
        // INT and INTEGER share code 4, just as NUMERIC and NUMBER share 2 and VARCHAR and STRING
        // share 12, so typeName cannot recover which alias was stored.
        if(type.equalsIgnoreCase("INT"))
            return 4;
        if(type.equalsIgnoreCase("INTEGER"))
            return 4;
        if(type.equalsIgnoreCase("BIGINT"))
            return -5;
        if(type.equalsIgnoreCase("FLOAT"))
            return 6;
        if(type.equalsIgnoreCase("REAL"))
            return 7;
        if(type.equalsIgnoreCase("DOUBLE"))
            return 8;
        if(type.equalsIgnoreCase("NUMERIC"))
            return 2;
        if(type.equalsIgnoreCase("NUMBER"))
            return 2;
        if(type.equalsIgnoreCase("DECIMAL"))
            return 3;
        if(type.equalsIgnoreCase("CHAR"))
            return 1;
        if(type.equalsIgnoreCase("VARCHAR"))
            return 12;
        if(type.equalsIgnoreCase("STRING"))
            return 12;
        if(type.equalsIgnoreCase("LONGVARCHAR"))
            return -1;
        if(type.equalsIgnoreCase("DATE"))
            return 91;
        if(type.equalsIgnoreCase("TIME"))
            return 92;
        if(type.equalsIgnoreCase("TIMESTAMP"))
            return 93;
        if(type.equalsIgnoreCase("BINARY"))
            return -2;
        if(type.equalsIgnoreCase("VARBINARY"))
            return -3;
        if(type.equalsIgnoreCase("LONGVARBINARY"))
            return -4;
        if(type.equalsIgnoreCase("JAVA_OBJECT"))
            return 2000;
        if(type.equalsIgnoreCase("DISTINCT"))
            return 2001;
        if(type.equalsIgnoreCase("STRUCT"))
            return 2002;
        if(type.equalsIgnoreCase("ARRAY"))
            return 2003;
        if(type.equalsIgnoreCase("BLOB"))
            return 2004;
        if(type.equalsIgnoreCase("CLOB"))
            return 2005;
        if(type.equalsIgnoreCase("REF"))
            return 2006;
        else
            return 1111;
    }

    //將所傳入的Type Value轉換為其對應的字串
    public static String typeName(int type)
    {
        // Each branch reverses one code from decodeType. Any other code, including 1111, falls
        // through to the fallback string at the end.
        if(type == -7)
            return "BIT";
        if(type == -6)
            return "TINYINT";
        if(type == 5)
            return "SMALLINT";
        if(type == 4)
            return "INTEGER";
        if(type == -5)
            return "BIGINT";
        if(type == 6)
            return "FLOAT";
        if(type == 7)
            return "REAL";
        if(type == 8)
            return "DOUBLE";
        if(type == 2)
            return "NUMERIC";
        if(type == 3)
            return "DECIMAL";
        if(type == 1)
            return "CHAR";
        if(type == 12)
            return "VARCHAR";
        if(type == -1)
            return "LONGVARCHAR";
        if(type == 91)
            return "DATE";
        if(type == 92)
            return "TIME";
        if(type == 93)
            return "TIMESTAMP";
        if(type == -2)
            return "BINARY";
        if(type == -3)
            return "VARBINARY";
        if(type == -4)
            return "LONGVARBINARY";
        if(type == 2000)
            return "JAVA_OBJECT";
        if(type == 2001)
            return "DISTINCT";
        if(type == 2002)
            return "STRUCT";
        if(type == 2003)
            return "ARRAY";
        if(type == 2004)
            return "BLOB";
        if(type == 2005)
            return "CLOB";
        if(type == 2006)
            return "REF";
        else
            return "OHTER";
    }
}
