/*
 * Presents delimited text read from an InputStream through the JDBC ResultSet interface. Callers
 * first configure the delimiter, character set, null mark, quoting, check-error mark and type-row
 * flag through the setters. parse then builds the reader, marks its start and reads the header;
 * each call to next fills the values array for one row, and getString reads from that array. When
 * quoting is on, an OZStringReader splits rows and fields; otherwise lines come from readLine and
 * are cut by splitFieldNames and splitValues. lineNumber is shared between the reading code and
 * the error messages, and first rewinds to the mark and reads the header again.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.uds.ResultSetMetaSkeleton;
import oz.uds.ResultSetSkeleton;
import oz.util.DelimitedLineReader;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Reads CSV data through the JDBC ResultSet interface.
 */
public final class CSVResultSet extends ResultSetSkeleton
{
	/**
	 * These keywords are accepted by setFieldDelimeter, which turns each one into the character it
	 * names.
	 */
	public static final String DELIMETER_TAB = "TAB";
    public static final String DELIMETER_NULL = "NULL";
    public static final String DELIMETER_SPACE = "SPACE";
    public static final String DELIMETER_COMMA = "COMMA";
    public static final String DELIMETER_COLON = "COLON";
    public static final String DELIMETER_SEMICOLON = "SEMICOLON";

    /**
     * Passed into every bind exception and log message so that failures can be traced to this data
     * set.
     */
    private String sourceName;

    private String characterSet;
    private String fieldDelimiter;
    private String nullMark;
    private boolean hasFieldType;
    private boolean hasNullMark;
    private String checkError;
    private String lineDelimiter;
    private boolean quoted;
    private BufferedReader reader;
    private OZStringReader stringReader;
    /**
     * fieldNames, fieldCount and fieldTypes are all set by readHeader and reset by every call to
     * reset.
     */
    private String[] fieldNames;
    /**
     * Holds the current row and is replaced by each successful call to next; in quoted mode it can
     * be longer than fieldCount.
     */
    private String[] values;
    private int fieldCount;
    /**
     * Only getString updates this flag, and only when a null mark is configured.
     */
    private boolean lastValueNull;
    private String[] fieldTypes;
    private byte buffer[] =null;
    /**
     * Counts the lines read so far, advanced by readLine and by each quoted call to next; messages
     * print lineNumber+1 as the line being read.
     */
    private int lineNumber;

    private static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.CSVResultSet");

    public CSVResultSet(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public CSVResultSet()
    {
        this("CSVSet");
    }

    public void setCharacterSet(String charSet)
    {
        this.characterSet = charSet;
    }

    public void setNullMark(String marker)
    {
        this.nullMark = marker;
        // A null or empty marker turns null detection off, so getString then returns the raw text.
        this.hasNullMark = (this.nullMark != null && !this.nullMark.equals(""));
    }


    public void setCheckError(String mark)
    {
        this.checkError = mark;
    }

    public void setHasFieldType(boolean same)
    {
        this.hasFieldType = same;
    }

    public void setFieldDelimeter(String delimeter)
    {
        if (delimeter == null)
            throw new RuntimeException("OZ Internal Error. Delimeter is null");

        // Keywords map to their characters, and any other string is used literally: "COMMA"
        // becomes "," while "|" stays "|", and a multi-character string acts as one delimiter.
        if (delimeter.equals(DELIMETER_TAB))
        	this.fieldDelimiter = "\t";
        else if (delimeter.equals(DELIMETER_NULL))
        	this.fieldDelimiter = "\0";
        else if (delimeter.equals(DELIMETER_SPACE))
        	this.fieldDelimiter = " ";
        else if (delimeter.equals(DELIMETER_COMMA))
            this.fieldDelimiter = ",";
        else if (delimeter.equals(DELIMETER_COLON))
            this.fieldDelimiter = ":";
        else if (delimeter.equals(DELIMETER_SEMICOLON))
            this.fieldDelimiter = ";";
        else
            this.fieldDelimiter = delimeter;
    }


    public void setLineDelimiter(String s){
    	// "LINEFEED" becomes null, which parse treats the same as empty: rows are split by
    	// BufferedReader's own line endings, and any other value is used as a custom row
    	// delimiter.
    	lineDelimiter = ("LINEFEED".equals(s) ? null : s);
    }

    /**
     * odiFilename and fileName are used only to enrich the log messages built through Helper.msg.
     */
    private String odiFilename="";
    /**
     * ODI filename 세팅
     */
    public void setODIFilename(String s){
    	this.odiFilename= s;
    }
    
    private String fileName="";
    public void setFileName(String s){
    	this.fileName= s;
    }

    /**
     * Rewinds to the mark set in parse and reads the header again, so the next call to next
     * returns the first data row. Encoding and I/O failures become bind exceptions 10109001 and
     * 10109005.
     */
    private void reset() throws OZBindException,SQLException{
        try{
            reader.reset();
            if(stringReader!=null){
                stringReader.reSet();
            }
            readHeader();
        }catch(UnsupportedEncodingException e){
            String msg="Character Set '" + characterSet + "' is NOT supported";
            logger.error(Helper.msg(10109001, msg, odiFilename,sourceName,fileName), e);
            throw ExceptionFactory.createBindException(10109001, sourceName, msg, e);
        }catch(IOException e){
            String msg = "[Line Number : " + (lineNumber+1) + "] I/O error occured in reading CSV File";
            logger.error(Helper.msg(10109005,msg, odiFilename,sourceName,fileName),e);
            throw ExceptionFactory.createBindException(10109005, sourceName, msg, e);
        }
    }

    /**
     * Reads quoted, characterSet, fieldDelimiter and lineDelimiter, so every setter must be called
     * before this method. On any failure the input stream is closed before the bind exception is
     * thrown.
     */
    public void parse(InputStream is) throws OZBindException{
        InputStreamReader streamReader=null;

    	try{
            // A null or empty character set falls back to InputStreamReader's platform default.
            if(StringUtil2.isNullOrEmpty(characterSet))
                streamReader = new InputStreamReader(is);
            else
                streamReader = new InputStreamReader(is,characterSet);
            // Even in quoted mode the BufferedReader is kept in reader, so mark, reset and close
            // still act on it underneath the OZStringReader.
            if(quoted){
               reader = new BufferedReader(streamReader);
               stringReader = new OZStringReader(reader);
               stringReader.SetQuoteProcess(true);
               stringReader.SetTokenCol(fieldDelimiter);
               if(!StringUtil2.isNullOrEmpty(lineDelimiter))
                   stringReader.SetTokenRow(lineDelimiter);
            }else{
                // A custom row delimiter is handed to DelimitedLineReader as characters; without
                // one, BufferedReader splits on ordinary line endings.
                if(StringUtil2.isNullOrEmpty(lineDelimiter))
                    reader = new BufferedReader(streamReader);
                else
                    reader = new DelimitedLineReader(streamReader,lineDelimiter.toCharArray());
            }
            // Marks the start so first() can rewind; that works while no more than 1M chars have
            // been read.
            reader.mark(1024 * 1024);
            // Consumes the header and the optional type row, so the first call to next lands on
            // data.
            readHeader();
        }catch(UnsupportedEncodingException e){
            if(is!=null) try{is.close();}catch(IOException ee){};
            String msg="[Character Set : " +characterSet + "] Not support this character set";
            logger.error(Helper.msg(10109001, msg, odiFilename,sourceName,fileName), e);
            throw ExceptionFactory.createBindException(10109001, sourceName, msg, e);
        }catch(IOException e){
            if(is!=null) try{is.close();}catch(IOException ee){};
            String msg="[Line Number : " +(lineNumber + 1) + "] Occured I/O error in reading CSV File";
            logger.error(Helper.msg(10109002, msg, odiFilename,sourceName,fileName), e);
            throw ExceptionFactory.createBindException(10109002, sourceName, msg, e);
        }catch(SQLException e){
            if(is!=null) try{is.close();}catch(IOException ee){};
            String msg="[Line Number : " +(lineNumber + 1) + "] Occured Parse error in reading CSV File";
            logger.error(Helper.msg(10109002, msg, odiFilename,sourceName,fileName), e);
            throw ExceptionFactory.createBindException(10109002, sourceName, msg, e);
        }
    }

    @Override
    public void close()
    {

        try{
            // A failure to close is only logged as a warning and is not passed on to the caller.
            reader.close();
        }catch(IOException e){
            logger.warn("CVSResultSet. Fail to close Inputstream",e);
        }


    }

    @Override
    public boolean first() throws SQLException{
    	try{
            // reset reads the header again, which advances lineNumber, so the counter is zeroed
            // afterwards. Any failure reaches the caller as an SQLException carrying only the
            // exception's text.
            reset();
            lineNumber=0;
            return true;
        }catch(Exception e){
            throw new SQLException(e.toString());
        }
    }


    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
       // Reflects the names and types from the most recent readHeader; in the unquoted path
       // without a type row every type is VARCHAR.
       return new ResultSetMetaSkeleton(fieldNames,fieldTypes);
    }

    @Override
    public boolean next() throws SQLException{
        try{
            String s;
            // Quoted path: one ReadString call yields the tokens of one row.
            if(stringReader!=null){
                  Vector<String> subString = new Vector<String>();
                  lineNumber++;
                  if(stringReader.ReadString(subString)){
                    // A row made of one empty token counts as the end of data; for example, a
                    // trailing blank line yields [""], and next returns false.
                    if ( subString.size() == 1 && (StringUtil2.isNullOrEmpty(subString.get(0)))){
                          return false;
                     }else if (subString.size() < fieldCount) {
                      String msg="[Line : " + (lineNumber+1) + "] Need " + fieldCount + " values. But this line has only " + subString.size() + " values";
                      logger.error(msg);
                      throw new SQLException(msg);
                    }else if (subString.size() > fieldCount){
                      values=new String[subString.size()];
                    }else {
                     values=new String[fieldCount];
                    }

                    subString.toArray(values);
                    return true;

                  }else{
                    return false;
                  }
            }

            // Unquoted path: end of stream or a whitespace-only line makes next return false.
            s = readLine();
            if(s == null || s.trim().equals(""))
                return false;

            // Takes exactly fieldCount values. With 2 fields, "a,b,c" yields ["a","b"] and the
            // rest is dropped, while "a" throws because the second value is missing.
            values = splitValues(s, fieldCount);

        }catch(IOException e){
            String msg="[Line Number : " + (lineNumber+1) + "] Occured I/O error in reading CSV File.";
            logger.error(msg,e);
            throw new SQLException(msg + " : " + e.getMessage());
        }
        return true;			
    }

    @Override
    public String getString(String fieldName)throws SQLException
    {
        // The name is matched without regard to case and converted to the 1-based index that
        // getString(int) expects.
        int index = indexOfField(fieldName);
        if(index < 0){
            throw new SQLException("[Field Name : " + fieldName + "] Can't find this field");
        }
        return getString(index + 1);
    }

    @Override
    public String getString(int masterColumn)throws SQLException
    {
        // The column is 1-based. The value is compared with the null mark exactly and with case; a
        // match returns null and sets the flag that wasNull reports.
        String tmp = values[masterColumn - 1];
        if(hasNullMark)
            return (lastValueNull = tmp.equals(nullMark)) ? null : tmp;
        else
            return tmp;
    }

    public String[] getValues()
    {
        // Returns the internal array itself, so changes made by the caller change the current row.
        return values;
    }

    public String[] getNames()
    {
        return fieldNames;
    }

    @Override
    public boolean wasNull()
    {
        return lastValueNull;
    }

    @Override
    public InputStream getBinaryStream(String name)
        throws SQLException
    {
        throw new SQLException("Not support this method");
    }

    @Override
    public Blob getBlob(String columnName) throws SQLException {		
    	throw new SQLException("Not support this method");
    }

    @Override
    public Clob getClob(String columnName) throws SQLException {
    	throw new SQLException("Not support this method");
    }
    
    public void setHasQuoter(boolean b){
       quoted= b;
    }

    /**
     * Two paths mirror the two reading modes. Each skips blank rows until the header, rejects a
     * row that carries the check-error mark, rejects duplicate names, and then reads or defaults
     * the column types.
     */
    private void readHeader() throws OZBindException,IOException,SQLException
    {
      String line;
      String fldName;
      Vector<String> fldNames ;
      Vector<String> subString = new Vector<String>();

      if(stringReader!=null){
          boolean bResult;
          // Skips rows with no tokens or a single blank token; reaching end of stream before any
          // header raises bind exception 10109003.
          while(true){
               bResult =stringReader.ReadString(subString);
               if(!bResult){
            	   String message = "Fail to get field names. EOF encounted";
            	   logger.error(Helper.msg(10109003,message, odiFilename,sourceName,fileName));
                   throw ExceptionFactory.createBindException(10109003, sourceName, message);
               }
               // When a non-blank mark is set, a header row of one token that starts with it is
               // treated as an error reported by the source. For example, with mark "ERR" a row
               // "ERR: timeout" raises 10109004.
               if(checkError!=null && !checkError.trim().equals("")) {
                 if ( subString.size() == 1 && (subString.get(0).startsWith(checkError))){
                     fldName=subString.get(0);
                     String message = "[" + fldName + "] Reported error by check error. ";
                     logger.error(Helper.msg(10109004, message, odiFilename,sourceName,fileName));
                     throw ExceptionFactory.createBindException(10109004, sourceName, message);
                 }
               }

               if( subString.size() == 0 || ((subString.size() ==1)&& (subString.get(0).trim().length() == 0)) ) {
                    continue;
               }else{
                   break;
               }
           }


           //split from line field name;
           fldNames = new Vector<String>();
           for (int i = 0; i < subString.size(); i++) {
             fldName = subString.get(i);
             // Duplicate names are detected with exact, case-sensitive comparison, while
             // indexOfField ignores case; "Id" and "ID" are both accepted, but a lookup by either
             // name finds the first.
             if(fldNames.contains(fldName)) {
                String message = "Field Name[" + fldName + "] is duplicated.";
                logger.error(Helper.msg(10109000, message, odiFilename,sourceName,fileName));
                throw ExceptionFactory.createBindException(10109000, sourceName, message);
             } else {
                fldNames.addElement(fldName);
             }
         }

         //transfer fldNames into fieldNames
			int sz = fldNames.size();
			fieldNames = new String[sz];
			fldNames.copyInto(fieldNames);
			fieldCount = fieldNames.length;

			//get type information
			if (hasFieldType) {
				if (!stringReader.ReadString(subString)) {
					String message = "[Line : " + (lineNumber + 1) + "] Need " + fieldCount
							+ " values. But this line has only " + subString.size() + " values";
					logger.error(message);
					throw new SQLException(message);
				} else if (subString.size() < fieldCount) {
					String message = "[Line : " + (lineNumber + 1) + "] Need " + fieldCount
							+ " values. But this line has only " + subString.size() + " values";
					logger.error(message);
					throw new SQLException(message);
				} else {
					fieldTypes = new String[fieldCount];
					subString.toArray(fieldTypes);
				}
			} else {
				// Without a type row every column is typed VARCHAR.
				fieldTypes = new String[fieldCount];
				for (int i = 0; i < fieldCount; i++) {
					fieldTypes[i] = "VARCHAR";
				}
			}
        }else{
            // The unquoted path skips whitespace-only lines and applies the check-error mark to
            // the whole raw line rather than to a single token.
            do{
              line = readLine();
              if(line == null){
                   String message = "Fail to get field names. EOF encounted";
                   logger.error(Helper.msg(10109003, message, odiFilename,sourceName,fileName));
                   throw ExceptionFactory.createBindException(10109003, sourceName, message);
              }

              if(checkError!=null &&  !checkError.trim().equals("") ) {
                 if (line.startsWith(checkError)) {
                    String message = "[" + line + "] Reported error by check error. ";
                    logger.error(Helper.msg(10109004, message, odiFilename,sourceName,fileName));
                    throw ExceptionFactory.createBindException(10109004, sourceName, message);
                 }
              }
            }while(line.trim().length() == 0);

            // The line is trimmed as a whole before splitting, so spaces around inner delimiters
            // remain part of the names.
            fieldNames = splitFieldNames(line.trim());
            fieldCount = fieldNames.length;
            if(hasFieldType){
              fieldTypes = splitValues(readLine(), fieldCount);
            }
            else{
              fieldTypes = new String[fieldCount];
              for(int i = 0; i < fieldCount; i++)
                  fieldTypes[i] = "VARCHAR";
            }
        }
    }

    /**
     * Cuts the line at each delimiter and rejects repeated names with 10109000. The loop stops
     * once the position reaches the line length, so a trailing delimiter adds no empty name:
     * "a,b," gives ["a","b"], while "a,,b" gives ["a","","b"].
     */
    private String[] splitFieldNames(String line) throws OZBindException
    {
        String tmp;
        Vector<String> names = new Vector<String>();
        int subStress = 0;
        int lineLength = line.length();

        do{
            int index = line.indexOf(fieldDelimiter, subStress);
            if(index < 0)
                index = lineLength;
            tmp = line.substring(subStress, index);
            if(names.contains(tmp)){
               String message = "Field Name[" + tmp + "] is duplicated.";
               logger.error(Helper.msg(10109000, message, odiFilename,sourceName,fileName));
               throw ExceptionFactory.createBindException(10109000, sourceName, message);
            }else{
               names.addElement(tmp);
            }
            subStress = index + fieldDelimiter.length();
        } while(subStress < lineLength);
        String data[] = new String[names.size()];
        names.copyInto(data);
        return data;
    }

    /**
     * Each step takes the text up to the next delimiter, or up to the end of the line when no
     * delimiter remains. A value is missing only when the position passes the line length. For
     * example, "a," with 2 values gives ["a",""], because the second step starts exactly at the
     * end of the line.
     */
    private String[] splitValues(String line, int countOfvalue) throws SQLException
    {
        int subStress = 0;
        int lineLength = line.length();
        String data[] = new String[countOfvalue];
        for(int i = 0; i < countOfvalue; i++)
        {
           
            if(subStress > lineLength) {
                String message = "[Line : " + (lineNumber+1) + "] Need " + countOfvalue + " values. But this line has only " + i + " values";
                logger.error(message);
                throw new SQLException(message);
            }
            int index = line.indexOf(fieldDelimiter, subStress);
            if(index < 0)
                index = lineLength;
            data[i] = line.substring(subStress, index);
            subStress = index + fieldDelimiter.length();
        }
        return data;
    }

    /**
     * The counter advances even when the end of stream returns null.
     */
    private String readLine() throws IOException
    {
        String line = reader.readLine();
        lineNumber++;
        return line;
    }

    /**
     * Returns the first name equal to the argument when case is ignored, or -1 when none matches;
     * a null name raises a RuntimeException.
     */
    private int indexOfField(String name){
        if(name == null)
            throw new RuntimeException("OZ Ineternal Error. Name is null");
        for(int i = 0; i < fieldCount; i++)
            if(name.equalsIgnoreCase(fieldNames[i]))
                return i;

        return -1;
    }

    /**
     * Timing harness that parses one fixed file 20 times, reads every column of every row by name,
     * and prints the elapsed milliseconds and the number of reads. Since "," is not a keyword it
     * is used literally, and the empty character set selects the platform default.
     */
    public static void main(String args[]){
       String desFiles[] = new String[1];
       CSVResultSet fp = new CSVResultSet("test");
       fp.setHasFieldType(true);
       fp.setFieldDelimeter(",");
       fp.setNullMark("null");
       fp.setCharacterSet("");
       try {
           long m = new Date().getTime();
           long cnt = 0L;
           for (int j = 0; j < 20; j++) {
               fp.parse(new FileInputStream("c:/data.csv"));
               String val = "";
               ResultSetMetaData meta = fp.getMetaData();
               int colCnt = meta.getColumnCount();

               while (fp.next()) {
                   for (int i = 1; i <= colCnt; i++) {
                       val = fp.getString(meta.getColumnName(i));
                       cnt++;
                   }
               }
           }
           System.out.println("time: " + (new Date().getTime() - m) + ":" +
                              cnt);

       } catch (Exception e) {
           e.printStackTrace();
       }
   }

}
