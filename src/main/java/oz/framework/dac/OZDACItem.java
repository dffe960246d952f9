/*
 * Holds one data-access item (an int type code, store, set and extra-argument names, source and
 * destination field arrays and optional master parameter lists) and moves it to and from OZ data
 * streams in four wire layouts. Each readN decodes the layout its writeN produces. read/write keep
 * fields as name-keyed attributes, and read2/write2 keep them as index-numbered name and value
 * attributes. read3/write3 append master parameter lists to the read2 layout, and read4/write4 use
 * a typed binary layout. The attribute layouts load every field as a non-null VARCHAR string,
 * while read4 rebuilds typed values through readFieldValue and the compressed-stream helpers.
 */
package oz.framework.dac;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import oz.dm.MasterParamList;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.util.OZAttributeList;

public class OZDACItem
{
   /**
    * Type codes. The read and write methods store the type field as a plain int and never check it
    * against these values.
    */
   public static final int NONE=-1;
   public static final int INSERT=0;
   public static final int DELETE=1;
   public static final int UPDATE=2;
   public static final int ROW_UPDATE=3;
   
   public int type;
   public String dstoreName;
   public String dsetName;
   public String extArgument;
   /**
    * Stays null until a read method fills it or it is assigned. The getters and every write method
    * dereference it, so they throw NullPointerException while it is null.
    */
   public OZDACData[] m_source=null;
   public OZDACData[] m_destination=null;
   /**
    * Filled only by read3 and read4. write3 and write4 write a zero count when it is null, and the
    * matching read then sets it to an empty array rather than null.
    */
   public MasterParamList[] mpl=null;
   
   public OZDACItem(){}
   
   /**
    * Returns names in m_source order, index-aligned with getSourceValues, so name i pairs with
    * value i.
    */
   public String[] getSourceFields(){
      String[] rtn=new String[m_source.length];
      for(int i=0;i<rtn.length;i++){
         rtn[i]=m_source[i].getFieldName();
      }
      return rtn;
   }
   
   /**
    * Values are taken from each field's toStringData, index-aligned with getSourceFields.
    */
   public String[] getSourceValues(){
      String[] rtn=new String[m_source.length];
      for(int i=0;i<rtn.length;i++){
         rtn[i]=m_source[i].toStringData();
      }
      return rtn;
   }
   
   /**
    * Destination counterpart of getSourceFields, index-aligned with getDestinationValues.
    */
   public String[] getDestinationFields(){
      String[] rtn=new String[m_destination.length];
      for(int i=0;i<rtn.length;i++){
         rtn[i]=m_destination[i].getFieldName();
      }
      return rtn;
   }
   
   public String[] getDestinationValues(){
      String[] rtn=new String[m_destination.length];
      for(int i=0;i<rtn.length;i++){
         rtn[i]=m_destination[i].toStringData();
      }
      return rtn;
   }

   /**
    * Reads the name-keyed attribute layout written by write: the int type first, then one
    * attribute list.
    */
   public void read(OZDataInputStream oZDataInputStream) throws IOException
   {
      type=oZDataInputStream.readInt();
      OZAttributeList o=new OZAttributeList();     
      o.read(oZDataInputStream);
      
      // The key-to-field mapping is the same one write uses, so a write then read round trip
      // restores each name to the same field.
      dstoreName=o.get("DAC_DSET");
      dsetName=o.get("DAC_DSTORE");
      extArgument=o.get("DAC_EXT");
      
      Vector vt1=new Vector();
      Vector vt2=new Vector();
      Vector vt3=new Vector();
      Vector vt4=new Vector();
      String s;
      
      // attributes are visited from the last one to the first one
      for(int i=o.getLength();i!=0;){
         // Decrementing at the top of the body lets the test be i!=0 and still visit index 0. As a
         // result the arrays come out in reverse of list order: SF_A then SF_B yields sources [B,
         // A].
         i--;
         s=o.getName(i);
         switch(s.charAt(0)){
            // Any name starting with S is taken as a source field, and substring(3) strips the
            // three-character prefix, so SF_CUSTNO gives field CUSTNO.
            case 'S':
               vt1.addElement(s.substring(3));
               vt2.addElement(o.getValue(i));
            break;
            case 'D':
               // The second-character test skips the DAC_ header keys, which also start with D.
               // DF_ names are stripped by the same substring(3).
               if(s.length()>1 && s.charAt(1)!='A'){
                  vt3.addElement(s.substring(3));
                  vt4.addElement(o.getValue(i));
               }
            break;
         }
      }
      
      // vt1 and vt2 always have equal sizes here because each S entry adds to both, as each kept D
      // entry adds to vt3 and vt4. Every field is loaded as a non-null VARCHAR holding the
      // attribute's string.
      m_source=new OZDACData[vt1.size()];
      for(int i=0, j=m_source.length;i!=j;i++){
               m_source[i]=new OZDACData();
               m_source[i].setFieldName((String)vt1.elementAt(i));
               m_source[i].setFieldType(java.sql.Types.VARCHAR);
               m_source[i].setIsNull(false);
               m_source[i].setFieldData((String)vt2.elementAt(i));
      }
      
      m_destination=new OZDACData[vt3.size()];
      for(int i=0, j=m_destination.length;i!=j;i++){
               m_destination[i]=new OZDACData();
               m_destination[i].setFieldName((String)vt3.elementAt(i));
               m_destination[i].setFieldType(java.sql.Types.VARCHAR);
               m_destination[i].setIsNull(false);
               m_destination[i].setFieldData((String)vt4.elementAt(i));
      }
   }
   
   /**
    * Writes the layout read by read. Each field becomes one attribute named SF_ or DF_ plus the
    * field name, with its text as the value. mpl is not written.
    */
   public void write(OZDataOutputStream oZDataOutputStream) throws IOException
   {      
      OZAttributeList o=new OZAttributeList();
      
      o.put("DAC_DSET",dstoreName);
      o.put("DAC_DSTORE",dsetName);
      o.put("DAC_EXT",extArgument);
      
      for(int i=0, j=m_source.length;i!=j;i++){
         o.put("SF_"+m_source[i].getFieldName(),m_source[i].toStringData());
      }
      
      for(int i=0, j=m_destination.length;i!=j;i++){
         o.put("DF_"+m_destination[i].getFieldName(),m_destination[i].toStringData());
      }
      
      // The type goes out before the attribute list, the order read expects.
      oZDataOutputStream.writeInt(type);     
      o.write(oZDataOutputStream);
   }
   
   
   /**
    * Reads the indexed layout written by write2, where names and values are separate SF_/SV_ and
    * DF_/DV_ attributes.
    */
   public void read2(OZDataInputStream oZDataInputStream) throws IOException
   {
      type=oZDataInputStream.readInt();
      OZAttributeList o=new OZAttributeList();
      o.read(oZDataInputStream);
      
      dstoreName=o.get("DAC_DSET");
      dsetName=o.get("DAC_DSTORE");
      extArgument=o.get("DAC_EXT");
      
      Vector vt1=new Vector();
      Vector vt2=new Vector();
      Vector vt3=new Vector();
      Vector vt4=new Vector();
      String s;
      
      
      // Entries are paired by order of appearance, not by the number after the prefix: the k-th
      // SF_ value becomes the name of source k and the k-th SV_ value becomes its data.
      for(int i=0, j=o.getLength();i!=j;i++){
         s=o.getName(i);
         switch(s.charAt(0)){
            case 'S':
               if(s.length()>1){
                  if(s.charAt(1)=='F'){
                     vt1.addElement(o.getValue(i));
                  }else if(s.charAt(1)=='V'){
                     vt2.addElement(o.getValue(i));
                  }
               }
            break;
            case 'D':
               // Same DAC_ exclusion as in read. Names with any other second character are
               // ignored.
               if(s.length()>1 && s.charAt(1)!='A'){
                  if(s.charAt(1)=='F'){
                     vt3.addElement(o.getValue(i));
                  }else if(s.charAt(1)=='V'){
                     vt4.addElement(o.getValue(i));
                  }
               }
            break;
         }
      }
      
      // If there are fewer SV_ than SF_ entries, elementAt throws ArrayIndexOutOfBoundsException.
      // Extra value entries are dropped.
      m_source=new OZDACData[vt1.size()];
      for(int i=0, j=m_source.length;i!=j;i++){
               m_source[i]=new OZDACData();
               m_source[i].setFieldName((String)vt1.elementAt(i));
               m_source[i].setFieldType(java.sql.Types.VARCHAR);
               m_source[i].setIsNull(false);
               m_source[i].setFieldData((String)vt2.elementAt(i));
      }
      
      m_destination=new OZDACData[vt3.size()];
      for(int i=0, j=m_destination.length;i!=j;i++){
               m_destination[i]=new OZDACData();
               m_destination[i].setFieldName((String)vt3.elementAt(i));
               m_destination[i].setFieldType(java.sql.Types.VARCHAR);
               m_destination[i].setIsNull(false);
               m_destination[i].setFieldData((String)vt4.elementAt(i));
      }      
   }
   
   /**
    * Writes two attributes per field, keyed by position. For example, sources [A, B] give SF_0=A,
    * SV_0=A's text, SF_1=B and SV_1=B's text.
    */
   public void write2(OZDataOutputStream oZDataOutputStream) throws IOException
   {      
      OZAttributeList o=new OZAttributeList();
      
      o.put("DAC_DSET",dstoreName);
      o.put("DAC_DSTORE",dsetName);
      o.put("DAC_EXT",extArgument);
      
      for(int i=0, j=m_source.length;i!=j;i++){
         o.put("SF_"+i,m_source[i].getFieldName());
         o.put("SV_"+i,m_source[i].toStringData());
      }
      
      for(int i=0, j=m_destination.length;i!=j;i++){
         o.put("DF_"+i,m_destination[i].getFieldName());
         o.put("DV_"+i,m_destination[i].toStringData());
      }
      
      oZDataOutputStream.writeInt(type);     
      o.write(oZDataOutputStream);
   }
   
   /**
    * Reads the read2 layout, followed by an int count and that many MasterParamList records.
    */
   public void read3(OZDataInputStream oZDataInputStream) throws IOException
{
   read2(oZDataInputStream);
   int cnt=oZDataInputStream.readInt();
   mpl=new MasterParamList[cnt];
   for(int i=0;i<cnt;i++){
      mpl[i]=new MasterParamList();
      mpl[i].read(oZDataInputStream);
   }
}

public void write3(OZDataOutputStream oZDataOutputStream) throws IOException
{
   write2(oZDataOutputStream);
   // A null list is written as count zero, so read3 always finds a count after the write2 data.
   if(mpl==null){
      oZDataOutputStream.writeInt(0);
   }else{
      oZDataOutputStream.writeInt(mpl.length);
      for(int i=0;i<mpl.length;i++){
         mpl[i].write(oZDataOutputStream);
      }
   }
}

/**
 * Reads the typed layout of write4: the type and three strings come first. Then for source and
 * destination there is a count, and for each field its name, SQL type code, null flag and, only
 * when not null, a value decoded by its type. An mpl count and its records come last.
 */
public void read4(OZDataInputStream oZDataInputStream) throws IOException{
   type=oZDataInputStream.readInt();
   dstoreName=oZDataInputStream.readString();
   dsetName=oZDataInputStream.readString();
   extArgument=oZDataInputStream.readString();
   
   int cnt=oZDataInputStream.readInt();
   m_source=new OZDACData[cnt];
   for(int i=0;i<cnt;i++){
      m_source[i]=new OZDACData();
      m_source[i].setFieldName(oZDataInputStream.readString());
      m_source[i].setFieldType(oZDataInputStream.readInt());
      m_source[i].setIsNull(oZDataInputStream.readBoolean());
      // Null fields leave their data unset and consume no value bytes, so the next field starts
      // right after the flag.
      if(!m_source[i].isNull()){
         m_source[i].setFieldData(readFieldValue(m_source[i].getFieldType(),oZDataInputStream));
      }
   }
   cnt=oZDataInputStream.readInt();
   m_destination=new OZDACData[cnt];
   for(int i=0;i<cnt;i++){
      m_destination[i]=new OZDACData();
      m_destination[i].setFieldName(oZDataInputStream.readString());
      m_destination[i].setFieldType(oZDataInputStream.readInt());
      m_destination[i].setIsNull(oZDataInputStream.readBoolean());
      if(!m_destination[i].isNull()){
         m_destination[i].setFieldData(readFieldValue(m_destination[i].getFieldType(),oZDataInputStream));
      }
   }
   
   cnt=oZDataInputStream.readInt();
   mpl=new MasterParamList[cnt];
   for(int i=0;i<cnt;i++){
      mpl[i]=new MasterParamList();
      mpl[i].read(oZDataInputStream);
   }   
   
}

/**
 * Each non-null field's data must be an object of the class writeFieldValue casts to for its type,
 * or a ClassCastException is thrown partway through the write.
 */
public void write4(OZDataOutputStream oZDataOutputStream) throws IOException{
   oZDataOutputStream.writeInt(type);
   oZDataOutputStream.writeString(dstoreName);
   oZDataOutputStream.writeString(dsetName);
   oZDataOutputStream.writeString(extArgument);
   
   oZDataOutputStream.writeInt(m_source.length);
   for(int i=0;i<m_source.length;i++){
      oZDataOutputStream.writeString(m_source[i].getFieldName());
      oZDataOutputStream.writeInt(m_source[i].getFieldType());
      oZDataOutputStream.writeBoolean(m_source[i].isNull());
      if(!m_source[i].isNull()){
         writeFieldValue(m_source[i].getFieldType(),m_source[i].getFieldData(),oZDataOutputStream);
      }
   }
   
   oZDataOutputStream.writeInt(m_destination.length);
   for(int i=0;i<m_destination.length;i++){
      oZDataOutputStream.writeString(m_destination[i].getFieldName());
      oZDataOutputStream.writeInt(m_destination[i].getFieldType());
      oZDataOutputStream.writeBoolean(m_destination[i].isNull());
      if(!m_destination[i].isNull()){
         writeFieldValue(m_destination[i].getFieldType(),m_destination[i].getFieldData(),oZDataOutputStream);
      }
   }      
   
   if(mpl==null){
      oZDataOutputStream.writeInt(0);
   }else{
     oZDataOutputStream.writeInt(mpl.length); 
     for(int i=0;i<mpl.length;i++){
        mpl[i].write(oZDataOutputStream);
      }      
   }
}

/**
 * Decodes one value by java.sql.Types code. Each branch reads what the matching writeFieldValue
 * branch writes, and unknown codes fall back to a UTF2 string.
 */
private Object readFieldValue(int aType, OZDataInputStream oZDataInputStream) throws IOException{
   switch(aType){
   case java.sql.Types.BIT:
      return new Boolean(oZDataInputStream.readBoolean());
   case java.sql.Types.TINYINT:
      // TINYINT travels as a short and is narrowed to byte, so 300 on the wire becomes 44.
      return new Byte((byte)oZDataInputStream.readShort());
   case java.sql.Types.SMALLINT:
      return new Short(oZDataInputStream.readShort());
   case java.sql.Types.INTEGER:
      return new Integer(oZDataInputStream.readInt());
   case java.sql.Types.BIGINT:
      return new Long(oZDataInputStream.readLong());
   case java.sql.Types.FLOAT:
      // FLOAT travels as a double and is narrowed to float on read.
      return new Float((float)oZDataInputStream.readDouble());
   case java.sql.Types.REAL:
      return new Float(oZDataInputStream.readFloat());
   case java.sql.Types.DOUBLE:
      return new Double(oZDataInputStream.readDouble());
   case java.sql.Types.NUMERIC:
   case java.sql.Types.DECIMAL:
      // NUMERIC and DECIMAL travel as their decimal string, so scale and precision are kept.
      return new BigDecimal(oZDataInputStream.readUTF2());
   case java.sql.Types.DATE:
      // Dates and times travel as milliseconds since the epoch.
      return new Date(oZDataInputStream.readLong());
   case java.sql.Types.TIME:
      return new Time(oZDataInputStream.readLong());
   case java.sql.Types.TIMESTAMP:
      return new Timestamp(oZDataInputStream.readLong());
   case java.sql.Types.BINARY:
   case java.sql.Types.VARBINARY:
   case java.sql.Types.LONGVARBINARY:
   case java.sql.Types.BLOB:
      return readCompressedBytes(oZDataInputStream);
   case java.sql.Types.CLOB:
      return readCompressedString(oZDataInputStream);
   default:
      return oZDataInputStream.readUTF2();
   }
}

/**
 * Encodes one non-null value, casting aValue to Boolean, Number, BigDecimal, Date, Time,
 * Timestamp, byte[] or String according to aType. Codes with no case are written as aValue's
 * toString through writeUTF2.
 */
private void writeFieldValue(int aType, Object aValue, OZDataOutputStream oZDataOutputStream) throws IOException{
   switch(aType){
   case java.sql.Types.BIT:
      oZDataOutputStream.writeBoolean(((Boolean)aValue).booleanValue());
      break;
   case java.sql.Types.TINYINT:
      oZDataOutputStream.writeShort(((Number)aValue).shortValue());
      break;
   case java.sql.Types.SMALLINT:
      oZDataOutputStream.writeShort(((Number)aValue).shortValue());
      break;
   case java.sql.Types.INTEGER:
      oZDataOutputStream.writeInt(((Number)aValue).intValue());
      break;
   case java.sql.Types.BIGINT:
      oZDataOutputStream.writeLong(((Number)aValue).longValue());
      break;
   case java.sql.Types.FLOAT:
      oZDataOutputStream.writeDouble(((Number)aValue).doubleValue());
      break;
   case java.sql.Types.REAL:
      oZDataOutputStream.writeFloat(((Number)aValue).floatValue());
      break;
   case java.sql.Types.DOUBLE:
      oZDataOutputStream.writeDouble(((Number)aValue).doubleValue());
      break;
   case java.sql.Types.NUMERIC:
   case java.sql.Types.DECIMAL:
      oZDataOutputStream.writeUTF2(((BigDecimal)aValue).toString());
      break;
   case java.sql.Types.DATE:
      oZDataOutputStream.writeLong(((Date)aValue).getTime());
      break;
   case java.sql.Types.TIME:
      oZDataOutputStream.writeLong(((Time)aValue).getTime());
      break;
   case java.sql.Types.TIMESTAMP:
      oZDataOutputStream.writeLong(((Timestamp)aValue).getTime());
      break;
   case java.sql.Types.BINARY:
   case java.sql.Types.VARBINARY:
   case java.sql.Types.LONGVARBINARY:
   case java.sql.Types.BLOB:
      writeCompressedBytes(oZDataOutputStream,(byte[])aValue);
      break;
   case java.sql.Types.CLOB:
      // getBytes uses the platform default charset.
      writeCompressedString(oZDataOutputStream,((String)aValue).getBytes());
      break;
   default:
      oZDataOutputStream.writeUTF2(aValue.toString());
      break;
   }
}

/**
 * Reads an int length and then that many bytes, and gunzips them into a new array.
 */
private byte[] readCompressedBytes(OZDataInputStream oZDataInputStream) throws IOException{
   int len=oZDataInputStream.readInt();
   byte[] bts=new byte[len];
   int off=0;
   int offsize=0;
   int count=1024;
   int read;
   while (off<len) {
      // Chunks are at most 1024 bytes. For len 2500 it reads 1024, 1024 and then 452, and a short
      // read just loops for the rest.
      if ((len-offsize)<1024) {
         count=len-offsize;
      }
      read=oZDataInputStream.read(bts,offsize,count);
      off+=read;
      offsize+=read;
   }
   
   GZIPInputStream gzip=new GZIPInputStream(new ByteArrayInputStream(bts));
   ByteArrayOutputStream baos=new ByteArrayOutputStream();
   BufferedOutputStream bos=new BufferedOutputStream(baos);	
   byte[] data=new byte[1024];
   off=0;
   // Copies decompressed data until read signals the end of the gzip stream.
   while ((count=gzip.read(data,0,data.length))>0) {
      bos.write(data,0,count);
   }
   // The flush is needed because BufferedOutputStream holds bytes in its own buffer before passing
   // them to baos, and toByteArray would miss them.
   bos.flush();
   return baos.toByteArray();
}


// binary values are not written
private void writeCompressedBytes(OZDataOutputStream oZDataOutputStream, byte[] bts) throws IOException{
   
}

/**
 * Uses the same length-prefixed chunked read as readCompressedBytes. Here the decompressed bytes
 * hold one UTF2-encoded string, read with a fresh OZDataInputStream.
 */
private String readCompressedString(OZDataInputStream oZDataInputStream) throws IOException{
   int len=oZDataInputStream.readInt();
   byte[] bts=new byte[len];
   int off=0;
   int offsize=0;
   int count=1024;
   int read;
   while (off<len) {
      if ((len-offsize)<1024) {
	count=len-offsize;
      }
      read=oZDataInputStream.read(bts,offsize,count);
      off+=read;
      offsize+=read;
   }
   return new OZDataInputStream(new GZIPInputStream(new ByteArrayInputStream(bts))).readUTF2();	
}

// character large object values are not written
private void writeCompressedString(OZDataOutputStream oZDataOutputStream, byte[] bts) throws IOException{
   
}
}
