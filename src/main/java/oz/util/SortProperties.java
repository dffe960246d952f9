/*
 * Insertion-ordered properties store: keys and values sit in two parallel Vectors, so list and
 * store emit entries in the order they were first put, and putting an existing key replaces its
 * value in place. Loading follows the Properties line syntax: # or ! comments, backslash line
 * continuation, and = or : separators. A space does not end a key, and backslash escapes stay in
 * the text unchanged. load splits at the first occurrence of a separator character;
 * loadByLastIndexOf splits at one that is the last of its kind on the line. store writes a #
 * header and then key=value lines verbatim.
 */
package oz.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Vector;

public class SortProperties implements Cloneable
{
  /**
   * Paired with values by index; propertyNames hands out this Vector itself, so a caller that
   * changes it breaks the pairing.
   */
  private Vector keys = new Vector();
  private Vector values = new Vector();

  public SortProperties()
  {
    super();
  }

  public synchronized void clear(){}

  public synchronized Object clone() throws CloneNotSupportedException
  {
	  SortProperties list;
	  list = (SortProperties)super.clone();
	  list.keys  = (Vector)keys.clone();
	  list.values = (Vector)values.clone();

	  return (Object)list;
	}

  public synchronized Object get(Object key)
  {
    if(key == null)
      return null;
    // The bound check against values returns null, rather than throwing, if the two vectors ever
    // differ in length.
    int idx = keys.indexOf(key);
    if(idx < 0 || idx > values.size()-1)
      return null;
    else
      return values.elementAt(idx);
  }

  public synchronized Object put(Object p_key, Object p_val)
  {
    if(p_key == null)
      return null;
    // An existing key keeps its position and gets the new value, and the old value is returned; a
    // new key is appended at the end.
    int idx = keys.indexOf(p_key);
    if(idx > -1 && idx < values.size())
    {
      Object r = values.elementAt(idx);
      values.setElementAt(p_val, idx);
      return r;
    }else
    {
      keys.addElement(p_key);
      values.addElement(p_val);
      return values;
    }
  }

  public synchronized int size()
  {
    return keys.size();
  }

  public Vector propertyNames()
  {
    return keys;
  }

  public synchronized Object setProperty(String key, String value)
  {
	  return put(key, value);
  }

  public synchronized String getProperty(String key)
  {
    Object oval = get(key);
    // Values stored through put that are not Strings read as null here.
    String sval = (oval instanceof String) ? (String)oval : null;
    return ((sval == null) ? null : sval);
  }

  public synchronized String getProperty(String key, String defaultValue)
  {
    String val = getProperty(key);
    if(val == null)
      return defaultValue;
    else
    {
      // An empty value also falls back to defaultValue, and a non-empty one is trimmed; the
      // one-argument getProperty does neither.
      if(val.equalsIgnoreCase(""))
        return defaultValue;
      else
        return val.trim();
    }
  }

  public synchronized void load(InputStream inStream) throws IOException
  {
    // Decodes with the platform default charset; the charset overload fixes the encoding.
    load(new BufferedReader(new InputStreamReader(inStream)));
  }

  public synchronized void loadByLastIndexOf(InputStream inStream) throws IOException
  {
    loadByLastIndexOf(new BufferedReader(new InputStreamReader(inStream)));
  }

  public synchronized void load(InputStream in, String charset) throws IOException
  {
    load(new BufferedReader(new InputStreamReader(in, charset)));
  }

  public synchronized void loadByLastIndexOf(BufferedReader in) throws IOException
  {
    while(true)
    {
      String line = in.readLine();
      if(line == null)
        return;

      if(line.length() > 0)
      {
        // Continue lines that end in slashes if they are not comments
        char firstChar = line.charAt(0);
        // Only the first character is tested, so an indented "#" line is parsed as a key/value
        // line.
        if((firstChar != '#') && (firstChar != '!'))
        {
          // A line ending in an odd number of backslashes loses its final backslash and is joined
          // with the next line stripped of leading whitespace. At end of input an empty string is
          // joined, which ends the loop.
          while(hasLineContinuation(line))
          {
            String nextLine = in.readLine();
            if(nextLine == null)
              nextLine = new String("");
            String loppedLine = line.substring(0, line.length()-1);
            // Advance beyond whitespace on new line
            int startIndex=0;
            for(startIndex=0; startIndex<nextLine.length(); startIndex++)
              if(" \t\r\n\f".indexOf(nextLine.charAt(startIndex)) == -1)
                break;
            nextLine = nextLine.substring(startIndex,nextLine.length());
            line = new String(loppedLine+nextLine);
          }

          // Find start of key
          int len = line.length();
          int keyStart;
          for(keyStart=0; keyStart<len; keyStart++)
            if(" \t\r\n\f".indexOf(line.charAt(keyStart)) == -1)
              break;

          // Blank lines are ignored
          if(keyStart == len)
            continue;

          // Find separation between key and value; only the last occurrence of a separator counts
          int separatorIndex;
          // A backslash skips the next character. A separator ends the key only if no later copy
          // of the same character exists, so "a=b=c" passes over the first = and gives key "a=b"
          // and value "c". If none qualifies, separatorIndex reaches len.
          for (separatorIndex=keyStart; separatorIndex<len; separatorIndex++)
          {
            char currentChar = line.charAt(separatorIndex);
            if (currentChar == '\\')
              separatorIndex++;
            else if("\t\r\n\f=:".indexOf(currentChar) != -1)
              if (separatorIndex == line.lastIndexOf(currentChar))
                break;
          }

          // Skip over whitespace after key if any
          int valueIndex;
          for (valueIndex=separatorIndex; valueIndex<len; valueIndex++)
            if (" \t\r\n\f".indexOf(line.charAt(valueIndex)) == -1)
             break;

          // Skip over one non whitespace key value separators if any
          if (valueIndex < len)
            if (":=".indexOf(line.charAt(valueIndex)) != -1)
              valueIndex++;

          // Skip over white space after other separators if any
          while (valueIndex < len)
          {
            if (" \t\r\n\f".indexOf(line.charAt(valueIndex)) == -1)
              break;
            valueIndex++;
          }

          // Key and value are both trimmed; a line with no separator stores the whole trimmed line
          // as a key with an empty value.
          put(line.substring(keyStart, separatorIndex).trim(), (separatorIndex < len) ? line.substring(valueIndex, len).trim() : "");
        }
      }
    }
  }

  public synchronized void load(BufferedReader in) throws IOException
  {
    while(true)
    {
      String line = in.readLine();
      if(line == null)
        return;

      if(line.length() > 0)
      {
        // Continue lines that end in slashes if they are not comments
        char firstChar = line.charAt(0);
        if((firstChar != '#') && (firstChar != '!'))
        {
          while(hasLineContinuation(line))
          {
            String nextLine = in.readLine();
            if(nextLine == null)
              nextLine = new String("");
            String loppedLine = line.substring(0, line.length()-1);
            // Advance beyond whitespace on new line
            int startIndex=0;
            for(startIndex=0; startIndex<nextLine.length(); startIndex++)
              if(" \t\r\n\f".indexOf(nextLine.charAt(startIndex)) == -1)
                break;
            nextLine = nextLine.substring(startIndex,nextLine.length());
            line = new String(loppedLine+nextLine);
          }

          // Find start of key
          int len = line.length();
          int keyStart;
          for(keyStart=0; keyStart<len; keyStart++)
            if(" \t\r\n\f".indexOf(line.charAt(keyStart)) == -1)
              break;

          // Blank lines are ignored
          if(keyStart == len)
            continue;

          // Find separation between key and value; only the first occurrence of a separator counts
          int separatorIndex;
          // Only the first occurrence of each separator character can end the key, so "a=b=c"
          // gives key "a" and value "b=c". An escaped first = means no later = can qualify, and
          // the whole line becomes the key.
          for (separatorIndex=keyStart; separatorIndex<len; separatorIndex++)
          {
            char currentChar = line.charAt(separatorIndex);
            if (currentChar == '\\')
              separatorIndex++;
            else if("\t\r\n\f=:".indexOf(currentChar) != -1)
              if (separatorIndex == line.indexOf(currentChar))
                break;
          }

          // Skip over whitespace after key if any
          int valueIndex;
          // Whitespace is skipped, then at most one = or :, then more whitespace, so "key = value"
          // and "key:value" both yield "value". The spaces around "key" are removed by the trim on
          // put.
          for (valueIndex=separatorIndex; valueIndex<len; valueIndex++)
            if (" \t\r\n\f".indexOf(line.charAt(valueIndex)) == -1)
             break;

          // Skip over one non whitespace key value separators if any
          if (valueIndex < len)
            if (":=".indexOf(line.charAt(valueIndex)) != -1)
              valueIndex++;

          // Skip over white space after other separators if any
          while (valueIndex < len)
          {
            if (" \t\r\n\f".indexOf(line.charAt(valueIndex)) == -1)
              break;
            valueIndex++;
          }

          put(line.substring(keyStart, separatorIndex).trim(), (separatorIndex < len) ? line.substring(valueIndex, len).trim() : "");
        }
      }
    }
  }

  /**
   * Counts the trailing backslashes; an odd count means the last one escapes the line end. A line
   * ending in two backslashes is not continued, while one ending in three is.
   */
  private boolean hasLineContinuation(String line)
  {
    int slashCount = 0;
    int index = line.length() - 1;
    while((index >= 0) && (line.charAt(index--) == '\\'))
      slashCount++;
    return (slashCount % 2 == 1);
  }

  public synchronized void save(OutputStream out, String header)
  {
    try
    {
      // Failures are printed and swallowed, so the caller cannot tell whether anything was
      // written.
      store(out, header);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public synchronized void save(OutputStream out, String header, String charset)
  {
    try
    {
      // An unsupported charset name fails inside store and is swallowed here like any other
      // exception.
      store(out, header, charset);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public synchronized void store(OutputStream out, String header) throws Exception
  {
    // Encodes with the platform default charset, matching load(InputStream).
    store(new BufferedWriter(new OutputStreamWriter(out)), header);
  }

  public synchronized void store(OutputStream out, String header, String charset) throws Exception
  {
    store(new BufferedWriter(new OutputStreamWriter(out, charset)), header);
  }

  public synchronized void store(BufferedWriter bw, String header) throws Exception
  {
    if(header != null)
      writeLine(bw, "#" + header);

    // Keys and values are cast to String, so a non-String entry added through put throws
    // ClassCastException here. Text is written with no escaping.
    for(int i=0, j=keys.size(); i<j; i++)
    {
      String key = (String)keys.elementAt(i);
      String val = (String)values.elementAt(i);
      writeLine(bw, key+"="+val);
    }
    // Flushes but does not close the writer or the stream beneath it; closing out stays with the
    // caller.
    bw.flush();
  }

  private static void writeLine(BufferedWriter bw, String line) throws IOException
  {
    bw.write(line);
    bw.newLine();
  }

  private static final char[] hexDigits =
  {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  /**
   * Prints in insertion order, with the same unescaped key=value form as store.
   */
  public synchronized void list(PrintStream out)
  {
    for(int i=0; i<keys.size(); i++)
      out.println(keys.elementAt(i) + "=" + values.elementAt(i));
  }

  public static void main(String[] args)
  {
    SortProperties props = new SortProperties();
    String sLogDir = null;
    try
    {
      props.load(new FileInputStream("D:/MyProjects/cachemngr.properties"));
      props.save(new FileOutputStream("D:/MyProjects/tt.tt"), "");
      Vector v = props.propertyNames();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    props.list(System.out);
  }
}
