/*
 * Holds a field value as a plain object and reads it back through typed getters. A null value
 * gives an empty string, zero, false or null; a value already of the requested SQL time type is
 * returned as is; anything else is parsed from its string form. Timestamps go through this class's
 * own parser, which also accepts ':' before the fraction. setAttr takes the value from the VALUE
 * attribute of an XML element, so values loaded that way are strings until parsed.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.PrintStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.xml.sax.AttributeList;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class OZBasicDataField
  extends OZAbstractField
{
  /**
   * Logger name is the framework's log version prefix followed by ".dm.field".
   */
  protected OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.field");
  
  public int getType()
  {
    return 1;
  }
  
  public String getString()
  {
    // Every string-based getter below parses this text, so a null value becomes "" here and never
    // reaches a parser.
    return this.value == null ? "" : this.value.toString();
  }
  
  public boolean isNull()
  {
    return this.value == null;
  }
  
  public Date getDate()
  {
    if (isNull()) {
      return null;
    }
    if ((this.value instanceof Date)) {
      return (Date)this.value;
    }
    // Strings not in the yyyy-[m]m-[d]d form make Date.valueOf throw IllegalArgumentException.
    return Date.valueOf(getString());
  }
  
  public Time getTime()
  {
    if (isNull()) {
      return null;
    }
    if ((this.value instanceof Time)) {
      return (Time)this.value;
    }
    // Strings not in the hh:mm:ss form make Time.valueOf throw IllegalArgumentException.
    return Time.valueOf(getString());
  }
  
  public Timestamp getTimestamp()
  {
    if (isNull()) {
      return null;
    }
    if ((this.value instanceof Timestamp)) {
      return (Timestamp)this.value;
    }
    
    return valueOf(getString());
  }
  
  // Parses "yyyy-mm-dd hh:mm:ss[.fffffffff]"; a ':' may also separate the fractional part
  protected Timestamp valueOf(String s)
  {
    int nanos = 0;
    int hour = 0;
    int minute = 0;
    int second = 0;
    String afterSec = "Timestamp format must be yyyy-mm-dd hh:mm:ss.fffffffff";
    String zeros = "000000000";
    if (s == null) {
      throw new IllegalArgumentException("null string");
    }
    s = s.trim();
    int firstSpace = s.indexOf(' ');
    // A missing space, or one at position 0, skips to the exception at the end.
    if (firstSpace > 0)
    {
      String format = s.substring(0, firstSpace);
      String format2 = s.substring(firstSpace + 1);
      int firstP = format.indexOf('-');
      int secondP = format.indexOf('-', firstP + 1);
      if (format2 == null) {
        throw new IllegalArgumentException(afterSec);
      }
      int firstC = format2.indexOf(':');
      int secondC = format2.indexOf(':', firstC + 1);
      int thridC = format2.indexOf('.', secondC + 1);
      // With no '.', a third ':' after the seconds is taken as the fraction separator instead.
      if (thridC == -1) {
        thridC = format2.indexOf(':', secondC + 1);
      }
      if ((firstP <= 0) || (secondP <= 0) || (secondP >= format.length() - 1)) {
        throw new IllegalArgumentException(afterSec);
      }
      // The Timestamp constructor takes years since 1900 and a zero-based month, hence the
      // offsets, so "1999" becomes 99.
      int year = Integer.parseInt(format.substring(0, firstP)) - 1900;
      int month = Integer.parseInt(format.substring(firstP + 1, secondP)) - 1;
      int day = Integer.parseInt(format.substring(secondP + 1));
      if ((firstC <= 0) || (secondC <= 0) || (secondC >= format2.length() - 1)) {
        throw new IllegalArgumentException();
      }
      hour = Integer.parseInt(format2.substring(0, firstC));
      minute = Integer.parseInt(format2.substring(firstC + 1, secondC));
      // No fraction separator means the rest after the seconds colon is the seconds; a separator
      // as the last character is rejected.
      if ((thridC <= 0) || (thridC >= format2.length() - 1))
      {
        if (thridC > 0) {
          throw new IllegalArgumentException(afterSec);
        }
        second = Integer.parseInt(format2.substring(secondC + 1));
      }
      else
      {
        second = Integer.parseInt(format2.substring(secondC + 1, thridC));
        String afterms = format2.substring(thridC + 1);
        if (afterms.length() > 9) {
          throw new IllegalArgumentException(afterSec);
        }
        if (!Character.isDigit(afterms.charAt(0))) {
          throw new IllegalArgumentException(afterSec);
        }
        // Pads the fraction on the right to nine digits, so ".5" becomes "500000000" and nanos is
        // 500000000, half a second.
        afterms = afterms + zeros.substring(0, 9 - afterms.length());
        nanos = Integer.parseInt(afterms);
      }
      return new Timestamp(year, month, day, hour, minute, second, nanos);
    }
    throw new IllegalArgumentException(afterSec);
  }
  
  public byte getByte()
  {
    if (isNull()) {
      return 0;
    }
    // Non-numeric text makes the number getters throw NumberFormatException; only a null value
    // yields 0.
    return Byte.parseByte(getString());
  }
  
  public short getShort()
  {
    if (isNull()) {
      return 0;
    }
    return Short.parseShort(getString());
  }
  
  public int getInt()
  {
    if (isNull()) {
      return 0;
    }
    return Integer.parseInt(getString());
  }
  
  public long getLong()
  {
    if (isNull()) {
      return 0L;
    }
    return Long.parseLong(getString());
  }
  
  public float getFloat()
  {
    if (isNull()) {
      return 0.0F;
    }
    return Float.valueOf(getString()).floatValue();
  }
  
  public double getDouble()
  {
    if (isNull()) {
      return 0.0D;
    }
    return Double.valueOf(getString()).doubleValue();
  }
  
  public boolean getBoolean()
  {
    if (isNull()) {
      return false;
    }
    // Only "true" in any letter case gives true; any other text gives false.
    return "TRUE".equalsIgnoreCase(getString());
  }
  
  public void _write(PrintStream Out)
  {
    Out.print("    <OZBasicDataField> [NAME:" + getName() + "]");
    Out.print("  [FieldName:" + getFieldName() + "]");
    Out.println("  [FieldType:" + getFieldType() + "]");
  }
  
  @Override
  public void PrintInfo(PrintStream out)
  {
    out.println("<<OZBasicDataField Info>>");
    super.PrintInfo(out);
    out.println("value : " + this.value);
    out.println("<</OZBasicDataField Info>>");
    out.println();
  }
  
  @Override
  public void setAttr(AttributeList atts)
  {
    super.setAttr(atts);
    // The value is replaced by the attribute string after the inherited attributes are applied.
    this.value = atts.getValue("VALUE");
  }
  
  @Override
  public int getODI_ClassID()
  {
    return 301;
  }
  
  @Override
  public int getJavaScriptEventID()
  {
    return 4002;
  }
}
