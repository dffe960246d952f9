/*
 * Converts JDBC result sets, or OZMSIResultSet trees with their detail sets, into one binary
 * stream: a fixed header, a set count, then for each set its name, set type, column metadata, data
 * sizes, row count and a per-row offset/length index, followed by the row bytes. Rows are first
 * serialized into memory by writeRecords (typed layout) or writeUtfRecords (mostly textual
 * layout), chosen by dataSetType, because the set header must carry the data size and row count
 * ahead of the data. Every public write overload starts with writeHeader and a set count. For
 * plain result sets each set's data follows its own index. For MSI trees all set headers come
 * first and the data of every set is appended after them in the same order. Output goes either to
 * a caller-given DataOutputStream or to an internal buffer read back with GetByteArray; the debug
 * switch, debug stream and set-name counter are static and shared by every instance.
 */
package oz.dm;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import oz.dm.intermediate.RecordInfo;
import oz.dm.util.OZLinkedList;
import oz.framework.cp.io.OZDataOutputStream;
import oz.uds.DetailList;
import oz.uds.OZMSIResultSet;

/**
 * Serializes JDBC result sets and OZMSIResultSets into the binded data module byte format.
 */
public class ResultSetBroker {
    /**
     * In-memory target that output wraps when no stream is supplied; GetByteArray and
     * GetOutputStream expose it. With a caller-supplied stream nothing is written here, so it
     * stays empty.
     */
    private ByteArrayOutputStream byteBuffer = null;
    /**
     * Destination of the header, metadata and record index bytes; record data is staged in
     * separate buffers and copied here once its size is known.
     */
    private DataOutputStream output          = null;
    /**
     * Static counter appended to each MSI set name and advanced per set, so names differ across
     * every broker in the process, e.g. a set named emp written when the counter is 3 becomes
     * emp3.
     */
    static int nameSuffix                    = 0;

    /**
     * Static, so SetDebug and CloseDebug on any instance switch tracing for all instances; every
     * error path calls CloseDebug before rethrowing.
     */
    static boolean debugEnabled              = false;
    static PrintStream debugStream           = null;
    
    /**
     * Rows written by the most recent writeRecords or writeUtfRecords call; the set writers copy
     * it into each set header, so after a multi-set write it holds the count of the last set only.
     */
    private int rowCount                     = 0;
    public final int getRowCount(){return rowCount;}
    
    /**
     * When both charsets are set, column labels and, in the typed layout only,
     * CHAR/VARCHAR/LONGVARCHAR values are re-decoded: encoded to bytes with fromCharset, then
     * decoded as toCharset.
     */
    private String fromCharset = null;
    private String toCharset = null;
    
    private int dataSetType = 1; // 1: ByteArraySet, otherwise UTFSet
    public void SetDataSetType(int type) { dataSetType = type; }

    /**
     * Writes into the internal buffer; read the result with GetByteArray.
     */
    public ResultSetBroker() {
        byteBuffer = new ByteArrayOutputStream();
        this.output = new OZDataOutputStream(byteBuffer);
    }

    /**
     * A null stream falls back to the internal buffer, as in the no-argument constructor.
     */
    public ResultSetBroker(DataOutputStream out) {
        byteBuffer = new ByteArrayOutputStream();
        if( out == null ) {
            this.output = new OZDataOutputStream(byteBuffer);
        } else {
            this.output = out;
        }
    }

    /**
     * Same fallback as above, plus the charsets used for label and text conversion; both must be
     * non-null for any conversion to take place.
     */
    public ResultSetBroker(DataOutputStream out,
            final String from_charset, final String to_charset ) {
        this.fromCharset = from_charset;
        this.toCharset = to_charset;
        
        byteBuffer = new ByteArrayOutputStream();
        if( out == null ) {
            this.output = new OZDataOutputStream(byteBuffer);
        } else {
            this.output = out;
        }
    }
    
    /**
     * Writes the whole stream content prefixed by its byte length (0 when absent).
     */
    private void writeStream(final long length,
            final InputStream in, final DataOutputStream dout)
            throws IOException {
        // length is consulted only for this test; a negative length, which callers pass as -1 when
        // unknown, skips it and the stream is read to its end. A null or zero-length stream writes
        // only the int 0, the same bytes as an empty value.
        if( in == null || length == 0 ) {
            dout.writeInt(0); return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int rlength = 0;
        byte[] bytes = new byte[1024];

        // Copies in chunks of up to 1024 bytes until end of stream, e.g. 2500 bytes arrive as
        // 1024, 1024 and 452 and produce a length prefix of 2500.
        while((rlength = in.read(bytes)) != -1) {
            out.write(bytes,0,rlength);
        }
        // The length prefix needs the full size, which is why the content is gathered in memory
        // before anything reaches dout.
        dout.writeInt(out.size());
        dout.write(out.toByteArray(),0,out.size());
        try{ in.close(); }catch(Exception ex){}
        out.close();
        return;
    }

    /**
     * Writes a null flag followed by the whole reader content as UTF2 (an int byte count), as
     * the string field reads it back.
     */
    private void writeReader(final long length,
            final Reader in, final OZDataOutputStream dout)
        throws IOException {
        // A null or zero-length reader writes only the null flag, so an empty CLOB is read back as
        // null.
        if( in == null || length == 0 ) {
            dout.writeBoolean(true);
            return;
        }
        final int bufSize = 1024;
        char[] cbuf = new char[bufSize];
        int count = 0;
        StringBuffer sb = new StringBuffer();

        // Reads all characters regardless of length; length matters only for the empty test above.
        while( (count = in.read(cbuf, 0, bufSize)) != -1 ) {
            sb.append(cbuf, 0, count);
        }
        in.close();
        // The false flag marks a present value and must precede the text, matching the
        // flag-then-string layout of the CHAR and default columns.
        dout.writeBoolean(false);
        dout.writeUTF2(sb.toString());
        return;
    }

    public void SetDebug(final boolean on_off, final String path) throws IOException {
        ResultSetBroker.debugEnabled = on_off;
        try {
            // The file is opened even when on_off is false; trace lines are printed only while
            // debugEnabled is set. Failures opening the path are rethrown as an IOException
            // carrying the original exception's text.
            ResultSetBroker.debugStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(path)));
        } catch(Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    public void CloseDebug() {
        // The flag is cleared before the stream is closed and the reference dropped, so trace
        // calls guarded by debugEnabled stop and a later SetDebug opens a new stream.
        ResultSetBroker.debugEnabled = false;
        if( ResultSetBroker.debugStream != null ) {
            ResultSetBroker.debugStream.flush();
            ResultSetBroker.debugStream.close();
        }
        ResultSetBroker.debugStream = null;
    }

    public void close() throws IOException {
        // Closing a ByteArrayOutputStream has no effect, so GetByteArray still works afterwards;
        // output may be the caller's own stream, which is closed here too, as is the shared debug
        // stream.
        byteBuffer.close();
        output.close();
        if( ResultSetBroker.debugStream != null ) { ResultSetBroker.debugStream.close(); }
    }

    private void writeHeader() throws IOException {
        try {
            // Fixed module header: the prefix string, the format version from
            // Address.DEFAULT_VERSION, then an empty string and a zero int. Each public write
            // method writes this before its set count.
            output.writeUTF("OZBINDEDDATAMODULE");
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println("prefix:OZBINDEDDATAMODULE"); }
            output.writeInt(Address.DEFAULT_VERSION);
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println("version:" + new Integer(Address.DEFAULT_VERSION).toString()); }
            output.writeUTF("");
            output.writeInt(0);
        } catch(Exception ex) {
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println(GetStackTrace(ex)); }
            CloseDebug();
            throw new IOException(GetStackTrace(ex));
        }
    }

    private void writeMetaData(final ResultSetMetaData rsmd) throws IOException,SQLException {
        try {
            // Column list layout: the count, then per column an int 1, the java.sql.Types code,
            // the name and false, and finally an int 0 after the last column.
            int count = rsmd.getColumnCount();
            output.writeInt( count );
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println("data field column count :" + new Integer(count).toString()); }
            for(int i = 1; i <= count; i++) {
                String value = null;
                try {
                    // Prefers the label, such as an alias given with AS, and falls back to the
                    // column name when the label is null or the driver lacks getColumnLabel and
                    // throws AbstractMethodError.
                    value = rsmd.getColumnLabel(i);
                } catch( AbstractMethodError ex ) {
                } finally {
                    if( value == null ) {
                        value = rsmd.getColumnName(i);
                    }
                }
                final int type = rsmd.getColumnType(i);
                // Converts only when both charsets are given: the name's bytes in fromCharset are
                // decoded as toCharset.
                if( value != null && fromCharset != null && toCharset != null && fromCharset != toCharset ) {
                    value = new String(value.getBytes(fromCharset), toCharset);
                }
                output.writeInt(1);
                output.writeInt(type); // columnType
                output.writeUTF(value); // name
                output.writeBoolean( false );
                if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println(1); }
                if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println("data type : " + new Integer(type).toString()); }
                if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println("data name : " + value); }
            }
            output.writeInt(0);
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println(0); }
        } catch(Exception ex) {
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println(GetStackTrace(ex)); }
            CloseDebug();
            throw new IOException(GetStackTrace(ex));
        }
    }

    /*****
     * Serializes the rows of the result set in the typed binary layout and
     * records the offset and length of each row into records.
     * A maxrecord of 0 means no limit.
     */
    private byte[] writeRecords(final ResultSet rs,
            final OZLinkedList records, int maxrecord) throws IOException, SQLException {
        // current holds the byte offset at which the row being written starts in sbuff.
        int current = 0, total = 0;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        OZDataOutputStream sbuff = new OZDataOutputStream(buff);

        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            rowCount = 0;

            // Zero turns into no limit; a negative maxrecord writes no rows.
            if( maxrecord == 0 ) maxrecord = Integer.MAX_VALUE;
            // next() runs before the limit test, so reaching the limit moves the cursor one row
            // past the last written row, e.g. with maxrecord 2 the third next() is called and that
            // row is skipped.
            while(rs.next() && rowCount < maxrecord) {
                ++rowCount;
                current = sbuff.size(); // record start
                // Fields carry no type tags: each is encoded by its column type in metadata order,
                // so a reader must walk the same metadata to find field boundaries.
                for(int i = 1; i <= rsmd.getColumnCount(); i++) {
                    String value = null;
                    int column_type = rsmd.getColumnType(i);
                    switch( column_type ) {
                        case Types.DATE: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            // Values are fetched by label rather than by index, which is why every
                            // case resolves value first.
                            Date date = rs.getDate(value);
                            if( date == null || rs.wasNull() ) {
                                // Dates, times and timestamps are written as epoch milliseconds
                                // with Long.MIN_VALUE as the null marker, so no separate null flag
                                // precedes them.
                                sbuff.writeLong(Long.MIN_VALUE); // null
                            } else {
                                sbuff.writeLong(date.getTime());
                            }
                        }   break;
                        case Types.TIME: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            Time time = rs.getTime(value);
                            if( time == null || rs.wasNull() ) {
                                sbuff.writeLong(Long.MIN_VALUE); // null
                            } else {
                                sbuff.writeLong(time.getTime());
                            }
                        }   break;
                        case Types.TIMESTAMP: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            Timestamp tstamp = rs.getTimestamp(value);
                            if( tstamp == null || rs.wasNull() ) {
                                sbuff.writeLong(Long.MIN_VALUE); // null
                            } else {
                                // Timestamp.getTime() already includes the whole milliseconds of
                                // the nanos field, so it is written as is.
                                sbuff.writeLong(tstamp.getTime());
                            }
                        }   break;
                        case Types.BIT: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            // Written without a null flag; JDBC getBoolean returns false for SQL
                            // NULL, so null and false encode the same.
                            sbuff.writeBoolean(rs.getBoolean(value));
                        }   break;
                        case Types.BLOB: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            Blob blob = rs.getBlob(value);
                            if( blob == null || rs.wasNull() ) {
                                sbuff.writeInt(0);
                            } else {
                                // Length-prefixed bytes; a null BLOB writes 0 like an empty one.
                                writeStream(blob.length(),blob.getBinaryStream(), sbuff);
                            }
                        }   break;
                        case Types.LONGVARCHAR:
                        case Types.CHAR: case Types.VARCHAR: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            String tmp = rs.getString(value);
                            // Text is re-decoded only in this layout and only when both charsets
                            // are set; conversion happens before the null check and is skipped for
                            // a null value.
                            if( tmp != null && fromCharset != null && toCharset != null &&
                                    fromCharset != toCharset )
                            {
                                tmp = new String(tmp.getBytes( fromCharset), toCharset);
                            }
                            // Layout: true alone for null, else false followed by the UTF2 text.
                            if( tmp == null || rs.wasNull() ) {
                                sbuff.writeBoolean(true);
                            } else {
                                sbuff.writeBoolean(false); sbuff.writeUTF2(tmp);
                            }
                        }   break;
                        case Types.REAL: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            float tmp = rs.getFloat(value);
                            // wasNull is needed because getFloat returns 0 for SQL NULL; the flag
                            // tells a stored 0 from a null.
                            if( rs.wasNull() ) {
                                sbuff.writeBoolean(true);
                            } else {
                                sbuff.writeBoolean(false); sbuff.writeFloat(tmp);
                            }
                        }   break;
                        case Types.INTEGER: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            int tmp = rs.getInt(value);
                            if( rs.wasNull() ) {
                                sbuff.writeBoolean(true);
                            } else {
                                sbuff.writeBoolean(false); sbuff.writeInt(tmp);
                            }
                        }   break;
                        case Types.FLOAT:
                        case Types.DOUBLE: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            double tmp = rs.getDouble(value);
                            if( rs.wasNull() ) {
                                sbuff.writeBoolean(true);
                            } else {
                                sbuff.writeBoolean(false); sbuff.writeDouble(tmp);
                            }
                        }   break;
                    case Types.LONGVARBINARY:
                    case Types.VARBINARY:
                    case Types.BINARY: {
                        String tmp;
                        try {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            tmp = rs.getString(value);
                        } catch( Exception ex ) {
                            ex.printStackTrace();
                            sbuff.writeInt(0);
                            break;
                        }
                        try {
                            // A null value writes length 0 and break ends this field; the marker
                            // and the failed-write fallback below both go through writeStream, so
                            // the field is always a length-prefixed byte block.
                            if( rs.wasNull() ) { sbuff.writeInt(0); break; }
                            if( tmp != null ) {
                                // binary content is sent as a fixed marker
                                writeStream(-1,new ByteArrayInputStream("&%ozbinary%&".getBytes()),sbuff);
                            } else {
                                writeStream(-1,null,sbuff);
                            }
                        } catch( Exception ex ) {
                            ex.printStackTrace();
                            writeStream(-1,null,sbuff);
                        }
                    }   break;
                        // Small integers use Integer.MIN_VALUE as the null marker instead of a
                        // flag, unlike INTEGER and BIGINT, so a reader must branch on the type
                        // code.
                        case Types.TINYINT: case Types.SMALLINT: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            int tmp = rs.getInt(value);
                            if( rs.wasNull() ) {
                                sbuff.writeInt(Integer.MIN_VALUE); // null
                            } else {
                                sbuff.writeInt(tmp);
                            }
                        }   break;
                        case Types.BIGINT: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            long tmp = rs.getLong(value);
                            if( rs.wasNull() ) {
                                sbuff.writeBoolean(true);
                            } else {
                                sbuff.writeBoolean(false); sbuff.writeLong(tmp);
                            }
                        }   break;
                        case Types.NUMERIC: case Types.DECIMAL: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            // Exact numbers travel in their string form, which keeps scale and
                            // precision; null becomes an empty string, so null and empty are not
                            // told apart.
                            String tmp = rs.getString(value);
                            if( rs.wasNull() ) {
                                sbuff.writeUTF("");
                            } else {
                                sbuff.writeUTF(tmp);
                            }
                        }   break;
                    case Types.CLOB: {
                        try {
                            value = rsmd.getColumnLabel(i);
                        } catch( AbstractMethodError au ) {
                        } finally {
                            if( value == null ) {
                                value = rsmd.getColumnName(i);
                            }
                        }
                        Clob clob = rs.getClob(value);
                        // The null branch writes only the true flag, the same bytes writeReader
                        // writes for a present but empty CLOB.
                        if( clob == null || rs.wasNull() ) {
                            sbuff.writeBoolean(true);
                        } else {
                            writeReader(clob.length(), clob.getCharacterStream(), sbuff);
                        }
                    }   break;
                        default: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            // Any other type code is read as text and written as flag plus UTF2,
                            // with no charset conversion.
                            String tmp = rs.getString(value);
                            if( rs.wasNull() ) {
                                sbuff.writeBoolean(true);
                            } else {
                                sbuff.writeBoolean(false);
                                sbuff.writeUTF2(tmp);
                            }
                        }   break;
                    }
                }
                // Index entry of the row just written: its start offset and byte length within
                // this buffer, e.g. rows of 37 and 12 bytes give (0, 37) and (37, 12).
                RecordInfo ri = new RecordInfo();
                ri.SetInfo(current, sbuff.size() - current);
                records.addLast(ri); // add record info
            }
            buff.close(); sbuff.close();
        } catch(Exception ex) {
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println(GetStackTrace(ex)); }
            CloseDebug();
            throw new IOException(GetStackTrace(ex));
        }
        return buff.toByteArray();
    }


    /*****
     * Serializes the rows of the result set in the UTF layout, where most
     * scalar types are written as strings. A maxrecord of 0 means no limit.
     */
    private byte[] writeUtfRecords(final ResultSet rs, final OZLinkedList records, int maxrecord)
        throws IOException, SQLException {
        // Same row loop, limit handling and index bookkeeping as writeRecords, with pos as the row
        // start offset; only the field encodings differ.
        int n = 0;
        int pos = 0;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        OZDataOutputStream sbuff = new OZDataOutputStream(buff);

        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            rowCount = 0;
            if( maxrecord == 0 ) maxrecord = Integer.MAX_VALUE;
            while(rs.next() && rowCount < maxrecord) {
                ++rowCount;
                pos = sbuff.size(); // record start
                for(int i = 1; i <= rsmd.getColumnCount(); i++) {
                    String value = null;
                    switch( rsmd.getColumnType(i) ) {
                        case Types.BINARY: case Types.VARBINARY:
                        case Types.LONGVARBINARY: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            // In this layout binary columns carry their real bytes: the stream is
                            // read to its end (length -1) and length-prefixed; SQL NULL writes
                            // length 0.
                            InputStream in = rs.getBinaryStream(value);
                            if( rs.wasNull() ) {
                                sbuff.writeInt(0);
                            } else {
                                writeStream(-1,in, sbuff);
                            }
                        }   break;
                        case Types.BLOB: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            Blob blob = rs.getBlob(value);
                            if( blob == null || rs.wasNull() ) {
                                sbuff.writeInt(0);
                            } else {
                                writeStream(blob.length(),blob.getBinaryStream(), sbuff);
                            }
                        }   break;
                        case Types.CLOB: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            Clob clob = rs.getClob(value);
                            if( clob == null || rs.wasNull() ) {
                                sbuff.writeBoolean(true);
                            } else {
                                writeReader(clob.length(), clob.getCharacterStream(), sbuff);
                            }
                        }   break;
                        case Types.BIT: case Types.TINYINT: case Types.BIGINT:
                        case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER:
                        case Types.SMALLINT: case Types.FLOAT: case Types.REAL:
                        case Types.DOUBLE: case Types.DATE: case Types.TIME:
                        case Types.TIMESTAMP: {
                            try {
                                value = rsmd.getColumnLabel(i);
                            } catch( AbstractMethodError au ) {
                            } finally {
                                if( value == null ) {
                                    value = rsmd.getColumnName(i);
                                }
                            }
                            // Numbers, bits, dates and times are sent as the driver's string form
                            // via writeUTF, with an empty string for null, so their text format
                            // depends on the driver.
                            String tmp = rs.getString(value);
                            if( tmp == null || rs.wasNull() ) {
                                sbuff.writeUTF("");
                            } else {
                                sbuff.writeUTF(tmp);
                            }
                        }   break;
                    case Types.LONGVARCHAR:
                    case Types.CHAR: case Types.VARCHAR: default: {
                        try {
                            value = rsmd.getColumnLabel(i);
                        } catch( AbstractMethodError au ) {
                        } finally {
                            if( value == null ) {
                                value = rsmd.getColumnName(i);
                            }
                        }
                        // Text and any unlisted type: null flag plus UTF2; unlike the typed
                        // layout, no charset conversion is applied here.
                        String tmp = rs.getString(value);
                        if( rs.wasNull() ) {
                            sbuff.writeBoolean(true);
                        } else {
                            sbuff.writeBoolean(false); sbuff.writeUTF2(tmp);
                        }
                        }
                        break;
                    }
                }
                RecordInfo ri = new RecordInfo();
                ri.SetInfo(pos, sbuff.size() - pos);
                records.addLast(ri); // add record info
           }
            buff.close(); sbuff.close();
        } catch(Exception ex) {
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println(GetStackTrace(ex)); }
            CloseDebug();
            throw new IOException(GetStackTrace(ex));
        }
        return buff.toByteArray();
    }
    private void writeResultSet(final ResultSet rs, final int maxrecord)
        throws IOException, SQLException {
        try {
            // Every plain result set is named ResultSet; the set type string tells the reader
            // which record layout follows, ByteArraySet for writeRecords and UTFSet for
            // writeUtfRecords.
            output.writeUTF("ResultSet");
            if( dataSetType == 1 )
                output.writeUTF("ByteArraySet"); // setType
            else
                output.writeUTF("UTFSet");       // setType
            output.writeUTF("");
            writeMetaData(rs.getMetaData());
            // Constant int 1 between the metadata and the sizes, written for every set by both set
            // writers.
            output.writeInt(1);
            OZLinkedList records = new OZLinkedList();
            final byte[] records_by;
            // Rows are serialized into memory first because their byte size and rowCount must be
            // written before the data.
            if( dataSetType == 1 )
                records_by = writeRecords(rs, records, maxrecord);
            else
                records_by= writeUtfRecords(rs, records, maxrecord);
            System.out.println(records_by.toString());
            // The record byte size appears twice, here and again after the empty string below.
            output.writeInt(records_by.length/*the_entire_record_size*/);
            output.writeInt(rowCount);
            output.writeUTF("");
            output.writeInt(records_by.length);
            // One index entry per row in row order, written by RecordInfo.Write; the number of
            // entries equals the rowCount written above.
            for(int i = 0, l = records.size(); i < l; i++) {
                ((RecordInfo)records.get(i)).Write(output);
            }
            // For plain result sets the data follows its own index directly, so in a multi-set
            // write each set is complete before the next begins.
            output.write(records_by,0,records_by.length);
        } catch(Exception ex) {
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println(GetStackTrace(ex)); }
            CloseDebug();
            throw new IOException(GetStackTrace(ex));
        }
    }

    /**
     * Writes the set header and record index of m and returns its record data
     * followed by the record data of all its detail sets.
     */
    private byte[] writeMsiSet(OZMSIResultSet m) throws IOException,SQLException {
        byte[] setDatas = null;
        try {
            // The name is the set's own name plus the static counter, which advances for each set
            // written, details included.
            String setname = new String(m.getName() + nameSuffix ++);
            output.writeUTF(setname);
            // The set type follows dataSetType, as the record layout below does.
            if( dataSetType == 1 )
                output.writeUTF("ByteArraySet"); // setType
            else
                output.writeUTF("UTFSet");       // setType
            output.writeUTF("");
            writeMetaData(m.getMetaData());
            output.writeInt(1);
            OZLinkedList records = new OZLinkedList();
            byte[] records_by;
            // MSI sets are written without a row limit.
            if( dataSetType == 1 )
                records_by = writeRecords(m, records, 0);
            else
                records_by= writeUtfRecords(m, records, 0);
            output.writeInt(records_by.length/*the_entire_record_size*/);
            // rowCount is read now, before the detail recursion below overwrites it.
            output.writeInt(rowCount);
            output.writeUTF("");
            output.writeInt(records_by.length);
            // Only the header and index go to output here; the record bytes are returned so the
            // caller can place them after all headers.
            for(int i = 0, l = records.size(); i < l; i++) {
                ((RecordInfo)records.get(i)).Write(output);
            }
            setDatas = records_by;
            // Walks each detail list and each of its result sets depth-first; headers reach output
            // in pre-order and data is concatenated in the same order, e.g. master M with details
            // D1 (which has child E) and D2 gives headers M, D1, E, D2 and data M|D1|E|D2.
            for(int j = 0; j < m.countDetailList(); j++) {
                DetailList dl_list = m.getDetailSet( j );
                for(int k = 0; k < dl_list.countDetailResultSet(); k++) {
                    OZMSIResultSet ds = dl_list.getDetailResultSet(k);
                    byte[] childDatas = writeMsiSet(ds);
                    byte[] newArray=new byte[setDatas.length+childDatas.length];
                    System.arraycopy(setDatas,0,newArray,0,setDatas.length);
                    System.arraycopy(childDatas,0,newArray, setDatas.length, childDatas.length);
                    setDatas = newArray;
                }
            }
            return setDatas;
        } catch(Exception ex) {
            if( ResultSetBroker.debugEnabled ) { ResultSetBroker.debugStream.println(GetStackTrace(ex)); }
            CloseDebug();
            throw new IOException(GetStackTrace(ex));
        }
    }

    public void write(final ResultSet rs, final int maxrecord)
        throws IOException,SQLException {
        // Single set: header, a set count of 1, then the set followed by its data.
        writeHeader();
        output.writeInt(1);
        writeResultSet(rs, maxrecord);
    }

    public void write(final ResultSet[] rs, final int maxrecord)
        throws IOException,SQLException {
        writeHeader();
        // The set count equals the array length; an empty array writes just the header and 0.
        output.writeInt(rs.length);
        for(int i = 0; i < rs.length; i++) {
            writeResultSet(rs[i], maxrecord);
        }
    }

    public void write(OZMSIResultSet m) throws IOException,SQLException {
        writeHeader();
        // The set count comes from GetCount, while writeMsiSet writes one header for each set it
        // visits in the tree, master and details, before the combined data.
        output.writeInt(m.GetCount());
        byte[] tmp = writeMsiSet(m);
        // All record data of the tree follows the last header in one block.
        output.write(tmp,0,tmp.length);
    }

    public void write(OZMSIResultSet[] m) throws IOException,SQLException {
        writeHeader();
        // The set count is the sum of GetCount over all roots.
        int setSize = 0;
        for(int j = 0; j < m.length; j++) {
            setSize += m[j].GetCount();
        }
        output.writeInt(setSize);
        byte[] dataly = new byte[]{};
        // Each root's headers are written as it is visited, but its data is held back and appended
        // to dataly, so all headers of all roots precede all data.
        for(int i = 0; i < m.length; i++) {
            byte[] tmp = writeMsiSet(m[i]);
            byte[] newArray_v1=new byte[dataly.length+tmp.length];
            System.arraycopy(dataly,0,newArray_v1,0,dataly.length);
            System.arraycopy(tmp,0,newArray_v1, dataly.length, tmp.length);
            dataly = newArray_v1;
        }
        output.write(dataly,0,dataly.length);
    }

    /**
     * Returns the internal buffer, not output; with a caller-supplied stream this buffer is empty.
     */
    public OutputStream GetOutputStream() { return (OutputStream)byteBuffer; }
    /**
     * Copy of what the internal buffer holds at the moment of the call.
     */
    public byte[] GetByteArray() { return byteBuffer.toByteArray(); }

    // ***********************************************
    // for debug
    // ***********************************************
    public void PrintInfo() {
    }
    /**
     * Renders the stack trace as a string; the error paths use it as the message of the
     * IOException they throw, so the original exception's type and trace reach the caller only as
     * text.
     */
    public final String GetStackTrace(final Exception ex) throws IOException {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(buff);
        ex.printStackTrace(writer);
        writer.flush();
        String s = buff.toString();
        buff.close(); writer.close();
        return s;
    }
}
