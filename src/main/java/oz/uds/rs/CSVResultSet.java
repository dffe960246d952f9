/*
 * Reads delimited text records from an input stream and exposes them as a forward-only ResultSet
 * of strings. The constructor applies options from a Properties object: field and line delimiters,
 * charset, a type line flag, a null mark and an error prefix. It then builds a reader and reads
 * the header at once. The first non-blank line gives the column names and, if enabled, the
 * following line gives the type names. Each next call reads one line and splits it into exactly as
 * many values as there are names, which getString looks up by name or 1-based position; most
 * failures close the reader before throwing.
 */
package oz.uds.rs;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.uds.ResultSetSkeleton;
import oz.util.DelimitedReader;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * CSVFormattedInputStream을 CVSResultSet 형식으로 보여준다.
 *
 */
public final class CSVResultSet extends ResultSetSkeleton {

  private static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".CSVResultSet");

  // CSV 형식 필드 값
  public static final String KEY_FIELD_DELIM = "FIELD_DELIM";
  /**
   * Option keys read from the Properties argument; they are matched ignoring case.
   */
  public static final String KEY_LINE_DELIM = "LINE_DELIM";
  public static final String KEY_ENCODING_CHARSET = "ENC_CHARSET";
  public static final String KEY_HAS_FIELDTYPE = "HAS_FIELDTYPE";
  public static final String KEY_NULLMARK = "NULLMARK";
  public static final String KEY_CHECK_ERROR = "CHECK_ERROR";

  /**
   * Names accepted by setFieldDelimiter in place of the literal character they map to.
   */
  public static final String FIELD_DELIMETER_TAB = "TAB";
  public static final String FIELD_DELIMETER_NULL = "NULL";
  public static final String FIELD_DELIMETER_SPACE = "SPACE";
  public static final String FIELD_DELIMETER_COMMA = "COMMA";
  public static final String FIELD_DELIMETER_COLON = "COLON";
  public static final String FIELD_DELIMETER_SEMICOLON = "SEMICOLON";

  private String charset,
                 fieldDelimiter,
                 lineDelimiter,
                 nullMark,
				 errorPrefix;
  private boolean hasFieldType, useNullMark;

  private BufferedReader reader;
  private String[] names;
  private HashMap  nameIndex;
  private String[] values;
  private int columnCount;
  private boolean lastWasNull;
  private String typeLine;
  /**
   * Counts every line read, header and blank lines included, and is used in error messages.
   */
  private int lineNumber;

  /**
   * @param is 테이터 스트릠
   * @param property CSV 형식
   */
   public CSVResultSet(InputStream is, Properties property) throws Exception {
    // default
    setFieldDelimiter(",");
    // Defaults, which the options below may replace. An option with an empty value makes either
    // delimiter setter throw.
    setLineDelimiter("\n");

    // set OPTION
    if (property != null) {
      Enumeration keys = property.keys();
      String key;

      while (keys.hasMoreElements()) {
        key = (String) keys.nextElement();
        if (KEY_FIELD_DELIM.equalsIgnoreCase(key)) {
          setFieldDelimiter(property.getProperty(key));
        } else if (KEY_LINE_DELIM.equalsIgnoreCase(key)) {
          setLineDelimiter(property.getProperty(key));
        } else if (KEY_ENCODING_CHARSET.equalsIgnoreCase(key)) {
          setCharset(property.getProperty(key));
        } else if (KEY_HAS_FIELDTYPE.equalsIgnoreCase(key)) {
          // Only the value true, in any case, turns the type line on; any other value turns it
          // off.
          setHasFieldType("true".equalsIgnoreCase(property.getProperty(key)));
        } else if (KEY_NULLMARK.equalsIgnoreCase(key)) {
          setNullMark(property.getProperty(key));
        } else if (KEY_CHECK_ERROR.equalsIgnoreCase(key)) {
        	setErrorPrefix(property.getProperty(key));
		}
      }
    }

    try {
      // With a newline separator the standard readLine is used; any other separator goes through a
      // DelimitedReader built on its characters. A blank or missing charset means the platform
      // default charset.
      if ("\n".equals(lineDelimiter)){                  // newline이 값은 line이면, default로 처리
        if( this.charset == null || this.charset.trim().equals(""))   // charset을 지정해주지 않은 경우에는
          reader = new BufferedReader(new InputStreamReader(is));
        else  // charset을 지정한 경우에는
          reader = new BufferedReader(new InputStreamReader(is, this.charset));
      } else {                                            // newline이 값(delimeter사용)은 line이면,
        if( this.charset == null || this.charset.trim().equals(""))   // charset을 지정해주지 않은 경우에는
          reader = new DelimitedReader(new InputStreamReader(is), lineDelimiter.toCharArray());
        else  // charset을 지정한 경우에는
          reader = new DelimitedReader(new InputStreamReader(is, this.charset), lineDelimiter.toCharArray());
      }
    } catch (java.io.UnsupportedEncodingException e){
      // Construction fails here, so no caller gets an object to close; the stream is closed before
      // the exception is rethrown.
      if(is != null) is.close();
      String sError =  "Character Set '" + charset + "' is NOT supported :";
      log.error(sError + e.getMessage(), e);
      throw e;
    }
    // Header lines are consumed now, so the first next call already reads a data line.
    readHeader();
  }

  /**
   * 필드 이름 line과, type line이 있으면 type line을 읽는다.
   *
   * @throws Exception
   */
  private void readHeader() throws Exception {
    try {
    	readFieldNames();

    	if (hasFieldType) {
    		typeLine = readLine();
    	}
    } catch (IOException e) {
      // 한번 IO에러가 발생하면 더 이상 계속할 수가 없다.
      close();
      // readLine increments lineNumber only after a successful read, so lineNumber + 1 names the
      // line that failed.
      String msg = "[Line Number : " + (lineNumber + 1) + "] Occured I/O error in reading CSV File." ;
      
      log.error(msg + e.getMessage(), e);
      throw e;
    }
  }

  /**
   * ResultSet를 닫는다.
   *
   */
  public void close() {
    try {
      if (reader != null)
        reader.close();
      names = null;
      nameIndex = null;
      values = null;
    } catch (IOException e) {
      log.warn("CVSResultSet. Fail to close Inputstream", e);
    }
  }

  /**
   * first을 지원하지 않는다.
   *
   * @throws SQLException
   */
  public boolean first() throws SQLException {
    // Rows are read once from a stream and cannot be revisited, so repositioning is refused.
    throw new SQLException("Not support this method.");
  }

  /**
   * CSV포맷의 meta 데이타를 반환한다.
   * <P>
   * type을 설명한 line가 없을 경우(hasFieldType = false), 내부적 type 전부 VARCHAR type을 돌려준다.
   */
  public java.sql.ResultSetMetaData getMetaData() throws SQLException {
    String[] types;
    // The type line is split into exactly columnCount values, the same way as data lines. Without
    // it, every column is reported as VARCHAR.
    if(hasFieldType)
    types = parseValues(typeLine, columnCount);
    else {
      types = new String[columnCount];
      for(int i = 0; i < columnCount; i++)
        types[i] = "VARCHAR";
    }
    return new oz.uds.ResultSetMetaSkeleton(names, types);
  }

  /**
   * 다음레코드로 이동한다.
   *
   * @return 없으면 false. 다음 레코드에 이동 성공했다면 true.
   */
  public boolean next() throws SQLException {
    try {
        String line = readLine();
        // A blank line ends the records just as the end of the stream does, so any lines after a
        // blank one are never read.
        if (line == null || line.trim().equals("")) {
          return false;
        }
      values = parseValues(line, columnCount);
    } catch (IOException e) {
      String msg = "[Line Number : " + (lineNumber + 1) + "] Occured I/O error in reading CSV File.";
      log.error(msg , e);
      close();
      throw new SQLException(msg + " : " + e.getMessage());
    }
    return true;
  }

  /** 지정한 제목의 string값을 돌려준다. */
  public String getString(String title) throws SQLException {
    // An unknown name closes the set before the exception is thrown, so the set cannot be used
    // afterwards.
    int index = indexOfName(title);
    if (index < 0) {
      close();
      throw new SQLException("[Field Name : " + title + "] Can't find this field");
    }
    return getString(index);
  }

  /** 지정한 위치의 string값을 돌려준다. 위치는 1부터 시작한다. */
  public String getString(int index) throws SQLException {
    try {
      // Position is 1-based. An index out of range, or no current row before the first next, lands
      // in the catch, which closes the set.
      String ret = values[index - 1];
      if (! useNullMark) return ret;
      // If the null mark is NA, a value equal to NA returns null and sets lastWasNull to true.
      // When no null mark is set, lastWasNull is not updated.
      return (lastWasNull = ret.equals(nullMark)) ? null : ret;
    } catch (Exception e) {
      close();
      log.error(e.getMessage(), e);
      throw new SQLException(e.getMessage());
    }
  }

  /** 현재 line의 값들을 돌려준다. */
  public String[] getValues() {
  	return values;
  }

  /** 제목들을 돌려준다. */
  public String[] getNames() {
	return names;
  }

  public boolean wasNull() {
    return lastWasNull;
  }

  public InputStream getBinaryStream(String s) throws SQLException {
    close();
    throw new SQLException("Not support this method");
  }

  public java.sql.Blob getBlob(String s) throws SQLException {
    close();
    throw new SQLException("Not support this method");
  }

  public java.sql.Clob getClob(String s) throws SQLException {
    close();
    throw new SQLException("Not support this method");
  }

  /** 필드 이름들을 읽는다. */
  private void readFieldNames() throws Exception {
    String line = null;

    // 필드names를 hasFieldType과 상관없이 반드시 읽는다.
    // 빈 line은 무시한다.
    nameIndex = new HashMap();
    // Blank lines before the names are skipped. Reaching the end of the stream first is an error,
    // and so is a line starting with the error prefix; the prefix is checked only here, not on
    // data lines.
    do {
      line = readLine();
      if (line == null) {
        String msg = "Fail to get field names. EOF encounted";
        log.error(msg);
        close();
        throw new Exception(msg);
      }
      // check error 접두어로 시작하는 line이면 즉시 오류로 처리한다.
	  else if (this.errorPrefix != null &&
		  !this.errorPrefix.trim().equals("") && line.startsWith(this.errorPrefix)) {
		String msg = "[" + line + "] Reported error by check error. ";
		log.error(msg);
		close();
		throw new Exception(msg);
	  }
    } while (line.trim().length() == 0);

    // struct의 제목들을 뽑는다.
    names = parseNames(line);
    columnCount = names.length;
    for (int i = 1; i <= columnCount; i++) {
      // Positions stored here are 1-based, matching getString(int).
      nameIndex.put(names[i - 1], new Integer(i));
    }
  }

  /** str을 대상으로 필드 names을 parse한다. */
  private String[] parseNames(String str) throws Exception {
    Vector v = new Vector();
    int pos = 0;
    int len = str.length();
    int idx;
    String name;
    do {
      // Example with a comma: A,B,C yields A, B and C. After C the position passes the length and
      // the loop stops, so a trailing comma adds no empty name.
      idx = str.indexOf(fieldDelimiter, pos);
      if (idx < 0) {
        idx = len;
      }
      name = str.substring(pos, idx);
      // name이 중복되면 에러가 나도록 한다.
      if (v.contains(name)) {
        String emsg = "Field Name[" + name + "] is duplicated.";
        log.error(emsg);
        close();
        throw new Exception(emsg);
      }
      v.addElement(name);
      pos = idx + fieldDelimiter.length();
    } while (pos < len);
    String[] ss = new String[v.size()];
    v.copyInto(ss);
    return ss;
  }

  /**
   * str을 대상으로 필드값을의 values을 parse한다.
   *
   * @param str parse해야 할 문장
   * @param numFields 이 line에 존재하는 필드수
   */
  private String[] parseValues(String str, int numFields) throws SQLException {
    int pos = 0;
    int len = str.length();
    int idx;
    String[] ss = new String[numFields];
    for (int fieldNo = 0; fieldNo < numFields; fieldNo++) {
      // pos passes len only once the line has run out of fields. With 3 fields, a,b gives a and b,
      // then pos is 4 against length 3, and the error reports 2 values. a,b, gives a, b and an
      // empty third value. a,b,c,d gives a, b and c, and d is dropped.
      if (pos > len) {
        String msg = "[Line : " + (lineNumber + 1) + "] Need " + numFields + " values. But this line has only " + fieldNo + " values";
        close();
        log.error(msg);
        throw new SQLException(msg);
      }
      idx = str.indexOf(fieldDelimiter, pos);
      if (idx < 0) {
        idx = len;
      }
      ss[fieldNo] = str.substring(pos, idx);
      // Skipping the whole delimiter length lets multi-character delimiters work.
      pos = idx + fieldDelimiter.length();
    }
    return ss;
  }

  private String readLine() throws IOException {
    String nLine = reader.readLine();
    ++lineNumber;
    return nLine;
  }

  private int indexOfName(String name) {
    // A null name is treated as an internal error, and the set is closed before the unchecked
    // exception is thrown.
    if (name == null) {
      close();
      throw new RuntimeException("OZ Ineternal Error. Name is null");
    }
    if (nameIndex != null) {
      Object idx = nameIndex.get(name);
      if (idx != null) return ((Integer) idx).intValue();
    }
    return -1;
  }

  private void setCharset(String charset) {
    this.charset = charset;
  }

  private void setNullMark(String nullMark) {
    this.nullMark = nullMark;
    // An empty mark counts as no mark, so null-mark conversion stays off.
    this.useNullMark = (this.nullMark != null
                        && !this.nullMark.equals("")) ? true : false;
  }

  private void setErrorPrefix(String errPfx) {
	  this.errorPrefix = errPfx;
  }

  private void setHasFieldType(boolean b) {
    hasFieldType = b;
  }

  private void setFieldDelimiter(String delm) {
    // Named delimiters map to their character, and NULL maps to the character with code zero.
    // Anything else is used as given and may be several characters long.
    if (delm == null || "".equals(delm)) {
      close();
      throw new RuntimeException("OZ Internal Error. Field Delimeter is null");
    } else if (delm.equals(FIELD_DELIMETER_TAB)) {
      fieldDelimiter = "\t";
    } else if (delm.equals(FIELD_DELIMETER_NULL)) {
      fieldDelimiter = "\0";
    } else if (delm.equals(FIELD_DELIMETER_SPACE)) {
      fieldDelimiter = " ";
    } else if (delm.equals(FIELD_DELIMETER_COMMA)) {
      fieldDelimiter = ",";
    } else if (delm.equals(FIELD_DELIMETER_COLON)) {
      fieldDelimiter = ":";
    } else if (delm.equals(FIELD_DELIMETER_SEMICOLON)) {
      fieldDelimiter = ";";
    } else {
      fieldDelimiter = delm;
    }
  }

  private void setLineDelimiter(String delm) {  
    if (delm == null || "".equals(delm)) {
      throw new RuntimeException("OZ Internal Error. Line Delimeter is null");
    }  
    lineDelimiter = delm;
  }

  /**
   * Sample driver that reads a local file with pipe-separated fields, lines ended by $OZ$, a type
   * line and a null mark, and prints each row's values by column name. The empty charset falls
   * back to the platform default.
   */
  public static void main(String[] args) throws Exception {
    Properties pro = new Properties();
    pro.put(KEY_FIELD_DELIM, "|");
    pro.put(KEY_LINE_DELIM, "$OZ$");
    pro.put(KEY_HAS_FIELDTYPE, "true");
    pro.put(KEY_NULLMARK, "null");
    pro.put(KEY_ENCODING_CHARSET, "");
    CSVResultSet rs = null;
    try {
      rs = new CSVResultSet(new FileInputStream("d:/line1.csv"), pro);
      String c = "";
      ResultSetMetaData meta = rs.getMetaData();
      int c_idx = meta.getColumnCount();
      String value="";
      int x = 0;
      while(rs.next()) {
        for(int i = 1; i <= c_idx; i++){
          value = rs.getString(meta.getColumnName(i));
          System.out.print(value + ", ");
        }
        System.out.println("");
        x++;
      }
      rs.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

}
