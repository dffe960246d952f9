/*
 * Converts the data sets of an IDataModule into an XML document and writes it, gzip-compressed
 * when the client accepts that, to an HTTP response stream. writeResponse chooses between two
 * layouts based on request parameters. The fixed layout adds a DATASETINFOS schema and writes
 * every value as a generic COL element. The dynamic layout names each value element after its
 * sanitized field name and gives it a TYPE attribute. Every value is pulled in sequence from one
 * shared OZDataInputStream by readValue. Because of that, every pass (the parameter skip, both
 * writers and visitDataSet) must read each row's data fields, then calc fields, then its nested
 * child rows, in exactly the serialized order. Instance fields hold per-response state, which
 * writeResponse resets, so calls on one instance must not overlap.
 */
package oz.framework.ws;

import com.sun.xml.tree.XmlDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import oz.dm.intermediate.IBasicField;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.io.OZDataInputStream;
import oz.util.StringUtil2;

public class DataServiceXmlWriter {

	/**
	 * Group holding parameter values. Its bytes may open the shared stream, and it is left out of
	 * every data set listing.
	 */
	private static String paramGroupName = "OZParam";
	// text written for values that are empty but not null
	private static String emptyMarker = "\u200b";
	/**
	 * A null column becomes an element with an empty text node, which keeps it apart from an empty
	 * string written as emptyMarker.
	 */
	private static String nullText = "";
	XmlDocument document;
	/**
	 * Once set, later data sets keep reading from this stream instead of opening their own bytes,
	 * so its position must follow the serialized order exactly.
	 */
	OZDataInputStream dataStream;
	/**
	 * These formats use the JVM default time zone, and SimpleDateFormat keeps internal state while
	 * formatting, which is another reason one instance must not serve two requests at once.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
	"yyyy-MM-dd'T'HH:mm:ss");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Both flags are set again from request parameters at the start of each writeResponse.
	 */
	boolean fixedMode = false;
	boolean binaryCompressed = false;
	public DataServiceXmlWriter() {
	}

	/**
	 * The whole XML is built in memory first, so nothing reaches o if building fails. Any
	 * exception, including a DOMException, is rethrown as an IOException that keeps only the
	 * message. The output stream is closed at the end.
	 */
	public void writeResponse(OutputStream o,IDataModule module,HttpServletRequest request) throws IOException
	{
 boolean isGZip = false;
		// Any header containing the substring "gzip" enables compression, e.g. "gzip, deflate".
		// The match is case-sensitive, so "GZIP" alone does not.
		String zipStr = request.getHeader("Accept-Encoding");
		if ((zipStr != null) && (zipStr.indexOf("gzip") > -1)) {
			isGZip = true;
      
		}
   // Reset state left by a previous call: a null dataStream lets the first group read open a fresh
   // stream, and clearing columnNames drops earlier element-name mappings.
   fixedMode = false;
   binaryCompressed = false;
   dataStream = null;
   columnNames.clear();
   // Only "true" (any case) selects the fixed layout, and only "compressed" (any case) selects
   // gzip for binary values; any other value or none gives the defaults.
   String modeStr = request.getParameter("ozds.fixed");
   if(modeStr!=null && modeStr.equalsIgnoreCase("true"))
     fixedMode = true;
   String binFormatStr = request.getParameter("ozds.binaryformat");
   if(binFormatStr!=null && binFormatStr.equalsIgnoreCase("compressed"))
     binaryCompressed = true;
		
    	ByteArrayOutputStream buf = new ByteArrayOutputStream();
		document = new XmlDocument();                
	try {
      if(fixedMode)         
         writeFixedDocument(module);
       else
         writeDynamicDocument(module);
      document.write(buf);
    } catch (Exception ex) {
      throw new IOException(ex.getMessage());
    }
    byte[] bytes = buf.toByteArray();

		// Closing the GZIP stream writes its trailer, so the compressed bytes are taken only after
		// close.
		if (isGZip) {
			ByteArrayOutputStream gb = new ByteArrayOutputStream();
			GZIPOutputStream go = new GZIPOutputStream(gb);
			go.write(bytes, 0, bytes.length);
			go.flush();
			go.close();
			bytes = gb.toByteArray();
		}
    
		o.write(bytes, 0, bytes.length);
		o.flush();
		o.close();
		bytes = null;
    
	} 
	/**
	 * Parameters are consumed first so the stream sits at the first data row before any rows are
	 * read.
	 */
	private void writeFixedDocument(IDataModule module) throws Exception {
    Element dataservice = document.createElement("OZDATASERVICE");
    document.appendChild(dataservice);
		writeParamFields(dataservice, module);
    writeDataSetInfos(dataservice,module);
    writeFixedDataSets(dataservice, module);
	}

  /**
   * Same order as the fixed layout but without the schema section, since each element carries its
   * own TYPE.
   */
  private void writeDynamicDocument(IDataModule module) throws Exception {
    Element dataservice = document.createElement("OZDATASERVICE");
    document.appendChild(dataservice);
		writeParamFields(dataservice, module);
    writeDynamicDataSets(dataservice, module);
  }

  private OZDataInputStream openDataStream(byte[] bytes) throws IOException {
    return new OZDataInputStream(new ByteArrayInputStream(bytes));
  }
  
	/**
	 * Adds nothing to the XML. It reads past every parameter value, data fields then calc fields,
	 * so the stream is positioned at the first data row. Because dataStream is opened here from
	 * the parameter group's first data set, every later data set reads on from that same byte
	 * array. Without an OZParam group, dataStream stays null and the first data set written opens
	 * its own bytes.
	 */
	private void writeParamFields(Element parent, IDataModule module)
			throws IOException {
    IDataSetGrp grp = module.GetDataSetGrp(paramGroupName);
		if (grp != null) {
      dataStream = openDataStream(grp.GetDataSet(0).GetOutputStream().GetBytes());
			IBasicField[] fields = grp.GetMetaSet().GetDataFields();            
      int index = 0;
			for (index = 0; index < fields.length; index++) {
        sqlTypeName(fields[index].GetFieldType());                
				readValue(dataStream, fields[index].GetFieldType());
			}
			fields = grp.GetMetaSet().GetCalcFields();
			for (index = 0; index < fields.length; index++) {
        sqlTypeName(fields[index].GetFieldType());        
				readValue(dataStream, fields[index].GetFieldType());
			}
		}
	}

  /**
   * Lists every non-parameter group, child groups included, with its master name. Data fields come
   * before calc fields, the same order as the COL elements in each RECORD, so a reader matches
   * columns by position.
   */
  private void writeDataSetInfos(Element parent, IDataModule module)
      throws IOException, DOMException {
    Element dataSetInfos = document.createElement("DATASETINFOS");
		int grp_size = module.GetDataSetGrpSize();
		int grp_index = 0;
		for (grp_index = 0; grp_index < grp_size; grp_index++) {
			IDataSetGrp dataSetGrp = module.GetDataSetGrp(grp_index);
      String dataSetName = dataSetGrp.GetDataSetName();
      if(paramGroupName.equals(dataSetName))
        continue;
      Element dataSetInfo = document.createElement("DATASETINFO");
      dataSetInfo.setAttribute("NAME",dataSetName);
      dataSetInfo.setAttribute("MASTERSET",dataSetGrp.GetMasterSetName());
      Element fieldInfo = document.createElement("FIELDINFO");
			IBasicField[] fields = dataSetGrp.GetMetaSet().GetDataFields();
      int index = 0;
			for (index = 0; index < fields.length; index++) {
        Element field = document.createElement("FIELD");
        field.setAttribute("NAME",fields[index].GetFieldName());
        field.setAttribute("TYPE",sqlTypeName(fields[index].GetFieldType()));
        fieldInfo.appendChild(field);
			}
			fields = dataSetGrp.GetMetaSet().GetCalcFields();
      for (index = 0; index < fields.length; index++) {
        Element field = document.createElement("FIELD");
        field.setAttribute("NAME",fields[index].GetFieldName());
        field.setAttribute("TYPE",sqlTypeName(fields[index].GetFieldType()));
        fieldInfo.appendChild(field);
      }
      dataSetInfo.appendChild(fieldInfo);
      dataSetInfos.appendChild(dataSetInfo);
    }
    parent.appendChild(dataSetInfos);
  }
  
  /**
   * Only groups whose master set name equals "" are written here. Child groups are written inside
   * each parent RECORD by the recursion.
   */
  private void writeFixedDataSets(Element parent, IDataModule module)
      throws IOException, DOMException {    
		int grp_size = module.GetDataSetGrpSize();
		int grp_index = 0;    
    Element dataSets = document.createElement("DATASETS");
		for (grp_index = 0; grp_index < grp_size; grp_index++) {
			IDataSetGrp dataSetGrp = module.GetDataSetGrp(grp_index);
			String dataSetName = dataSetGrp.GetDataSetName();
			String masterSetName = dataSetGrp.GetMasterSetName();
			if (paramGroupName.equals(dataSetName))
				continue;
			if ("".equals(masterSetName)) {
        writeFixedDataSet(dataSets,module, dataSetName);
			}
		}
    parent.appendChild(dataSets);
  }

  /**
   * Same top-level selection as the fixed layout; children are reached through their parents.
   */
  private void writeDynamicDataSets(Element parent, IDataModule module)
      throws IOException, DOMException {    
		int grp_size = module.GetDataSetGrpSize();
		int grp_index = 0;    
    Element dataSets = document.createElement("DATASETS");
		for (grp_index = 0; grp_index < grp_size; grp_index++) {
			IDataSetGrp dataSetGrp = module.GetDataSetGrp(grp_index);
			String dataSetName = dataSetGrp.GetDataSetName();
			String masterSetName = dataSetGrp.GetMasterSetName();
			if (paramGroupName.equals(dataSetName))
				continue;
			if ("".equals(masterSetName)) {
        writeDynamicDataSet(dataSets,module, dataSetName);
			}
		}
    parent.appendChild(dataSets);
	}

   /**
    * For each row, reads this data set's data fields, then its calc fields, then the complete rows
    * of every child data set, which are nested inside the RECORD. The row count comes from the
    * data set at GetSetIDIndex.
    */
   private void writeFixedDataSet(Element parent, IDataModule module,
			String dataSetName) throws IOException, DOMException {

		IDataSetGrp dataSetGrp = module.GetDataSetGrp(dataSetName);
    Element dataSet = document.createElement("DATASET");
    dataSet.setAttribute("NAME",dataSetGrp.GetDataSetName());
		IBasicField[] fields = dataSetGrp.GetMetaSet().GetDataFields();
		IBasicField[] calcFields = dataSetGrp.GetMetaSet().GetCalcFields();
		int index = dataSetGrp.GetSetIDIndex();
		int rowCount = dataSetGrp.GetDataSet(index).GetRowCount();
    // Opens the group's own bytes only when no stream exists yet, e.g. when there was no OZParam
    // group and this is the first data set.
    if (dataStream==null)
		  dataStream = openDataStream(dataSetGrp.GetDataSet(index).GetOutputStream().GetBytes());

		String[] childNames = DataModuleUtil.getChildDataSetNames(module,
				dataSetName);
		for (int ri = 0; ri < rowCount; ri++) {
      Element row = document.createElement("RECORD");
			for (int fi = 0; fi < fields.length; fi++) {
        Element dataElem = document.createElement("COL");
				String val = readValue(dataStream, fields[fi].GetFieldType());
        // Null, empty and non-empty stay distinct: null gives an empty element, and "" gives a
        // single zero-width space.
        if(val==null)
          dataElem.appendChild(document.createTextNode(nullText));
        else if (val.length()==0)
          dataElem.appendChild(document.createTextNode(emptyMarker));
        else
          dataElem.appendChild(document.createTextNode(val));
        row.appendChild(dataElem);
      }

			for (int fi = 0; fi < calcFields.length; fi++) {
        Element dataElem = document.createElement("COL");        
 				String val = readValue(dataStream, calcFields[fi].GetFieldType());
        if(val==null)
          dataElem.appendChild(document.createTextNode(nullText));
        else if (val.length()==0)
          dataElem.appendChild(document.createTextNode(emptyMarker));
        else
          dataElem.appendChild(document.createTextNode(val));
        row.appendChild(dataElem);                
      }
      Element nested = document.createElement("DATASET");      
			for (int di = 0; di < childNames.length; di++) {
        // Child rows are read straight after this row's columns, which keeps the stream in the
        // nested serialization order.
        writeFixedDataSet(row, module, childNames[di]);
			}
     if(childNames.length>0)
      row.appendChild(nested);
      dataSet.appendChild(row);
		}
    parent.appendChild(dataSet);
  }

  /**
   * Hashtable.contains tests values, not keys, so this checks whether name is already used as an
   * element name. With baseName "a_b" and both "a_b" and "a_b_1" taken, key goes 0, 1, 2 and
   * "a_b_2" is returned. baseName never changes, so suffixes do not stack.
   */
  private String uniqueName(Hashtable table,String baseName,
      String name,int key) {
    if (table.contains(name)){
      key +=1;
      String nextName = baseName + "_" + key;
      return uniqueName(table, baseName, nextName, key);
    }
    return name;
  }

	/**
	 * Maps a data set name to its field-name to element-name table. Cleared at the start of each
	 * writeResponse.
	 */
	private Hashtable columnNames = new Hashtable();

	private void writeDynamicDataSet(Element parent, IDataModule module,
			String dataSetName) throws IOException, DOMException {
		IDataSetGrp dataSetGrp = module.GetDataSetGrp(dataSetName);
    Element dataSet = document.createElement("DATASET");
    dataSet.setAttribute("NAME",dataSetGrp.GetDataSetName());
		IBasicField[] fields = dataSetGrp.GetMetaSet().GetDataFields();
		IBasicField[] calcFields = dataSetGrp.GetMetaSet().GetCalcFields();
		// Sanitized element names are cached per data set name for the current call, so
		// later rows reuse the first mapping.
		Hashtable validNames = (Hashtable) columnNames.get(dataSetName);
		// Built once per data set per response. Every field starts mapped to itself, so a calc
		// field with the same name as a data field shares one entry.
		if (validNames == null) {
			validNames = new Hashtable();
			for (int i = 0; i < fields.length; i++)
				validNames.put(fields[i].GetFieldName(), fields[i]
						.GetFieldName());
			for (int i = 0; i < calcFields.length; i++)
				validNames.put(calcFields[i].GetFieldName(), calcFields[i]
						.GetFieldName());
			Enumeration keys = validNames.keys();
			while (keys.hasMoreElements()) {
				String name = (String) keys.nextElement();
				// E.g. "Unit Price" becomes "Unit_Price". If another field already maps to
				// "Unit_Price", uniqueName returns "Unit_Price_1". Names that need no sanitizing
				// are not checked against the others.
				String sanName = sanitizeName(name);
				if (!name.equals(sanName)) {
					sanName = uniqueName(validNames, sanName, sanName, 0) ;
					validNames.put(name, sanName);
				}
				// When StringUtil2.containsAny does not find the first character among ASCII
				// letters and underscore, that character is replaced by '_' and the result made
				// unique. For example, "1st" becomes "_st".
				if (!StringUtil2.containsAny(
						"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_",
						sanName.substring(0, 1))) {
					String tmp = "_" + sanName.substring(1);
					tmp = uniqueName(validNames,tmp,tmp,0);
					validNames.put(name, tmp);
				}
			}
			columnNames.put(dataSetName, validNames);
		}

		int index = dataSetGrp.GetSetIDIndex();
		int rowCount = dataSetGrp.GetDataSet(index).GetRowCount();
    if (dataStream==null)
		  dataStream = openDataStream(dataSetGrp.GetDataSet(index).GetOutputStream().GetBytes());

		String[] childNames = DataModuleUtil.getChildDataSetNames(module,
				dataSetName);
    // Each entry holds [child name, "true" or "false"]. A child whose name matches a data or calc
    // field of this set, ignoring case, is marked "false". Its rows are then read and dropped
    // instead of being written as a nested DATASET.
    String[][] childSets = new String[childNames.length][2];
		if ((childNames != null) && (childNames.length > 0)) {
			for (int i = 0; i < childNames.length; i++) {
				boolean isChild = true;
				for (int f = 0; f < fields.length; f++) {
					if (fields[f].GetFieldName().equalsIgnoreCase(
							childNames[i])) {
						isChild = false;
						break;
					}
				}
				if (isChild) {
					for (int f = 0; f < calcFields.length; f++) {
						if (calcFields[f].GetFieldName()
								.equalsIgnoreCase(childNames[i])) {
							isChild = false;
							break;
						}
					}
				}
				childSets[i][0] = childNames[i];
				childSets[i][1] = isChild + "";
			}
		}

		// Same read order as the fixed layout, but each value element is named through validNames
		// and carries a TYPE attribute.
		for (int ri = 0; ri < rowCount; ri++) {
      Element row = document.createElement("RECORD");
			for (int fi = 0; fi < fields.length; fi++) {
        Element dataElem = document.createElement((String) validNames.get(fields[fi].GetFieldName()));
        dataElem.setAttribute("TYPE",sqlTypeName(fields[fi].GetFieldType()));
				String val = readValue(dataStream, fields[fi].GetFieldType());
        if(val==null)
          dataElem.appendChild(document.createTextNode(nullText));
        else if (val.length()==0)
          dataElem.appendChild(document.createTextNode(emptyMarker));
        else
          dataElem.appendChild(document.createTextNode(val));
        
        row.appendChild(dataElem);                
      }

			for (int fi = 0; fi < calcFields.length; fi++) {
        Element dataElem = document.createElement((String) validNames.get(calcFields[fi].GetFieldName()));
        dataElem.setAttribute("TYPE",sqlTypeName(calcFields[fi].GetFieldType()));
				String val = readValue(dataStream, calcFields[fi].GetFieldType());
        if(val==null)
          dataElem.appendChild(document.createTextNode(nullText));
        else if (val.length()==0)
          dataElem.appendChild(document.createTextNode(emptyMarker));
        else
          dataElem.appendChild(document.createTextNode(val));
        
        row.appendChild(dataElem);        
			}
			// Both branches consume the child's rows, so the stream stays aligned whether or not
			// the child appears in the XML.
			for (int di = 0; di < childSets.length; di++) {
				if (childSets[di][1].equalsIgnoreCase("true"))
					writeDynamicDataSet(row, module, childSets[di][0]);
				else
					visitDataSet(module,childSets[di][0],false);
			}			
      dataSet.appendChild(row);
		}
    parent.appendChild(dataSet);
	}

	// reads and discards the rows of a data set so the shared stream stays in step
	private void visitDataSet(IDataModule module,String dataSetName,boolean asString) throws IOException, DOMException
	{
		// An unknown group name returns without reading anything.
		IDataSetGrp dataSetGrp = module.GetDataSetGrp(dataSetName);
    if(dataSetGrp==null)  
      return;
		IBasicField[] fields = dataSetGrp.GetMetaSet().GetDataFields();
		IBasicField[] calcFields = dataSetGrp.GetMetaSet().GetCalcFields();
		// A parameter group with no fields has nothing in the stream to skip.
		if(dataSetName.equals(paramGroupName) && fields.length==0 &&
    calcFields.length==0)
    return;
  
		int index = dataSetGrp.GetSetIDIndex();
		int rowCount = dataSetGrp.GetDataSet(index).GetRowCount();
    // Opens the group's own bytes through DataModuleUtil.toDataInputStream, but only when no
    // stream exists yet.
    if (dataStream==null)
		  dataStream = DataModuleUtil.toDataInputStream(dataSetGrp.GetDataSet(index).GetOutputStream().GetBytes());
		String[] childNames = DataModuleUtil.getChildDataSetNames(module,dataSetName);
		for (int ri = 0; ri < rowCount; ri++) 
    {
   			for (int fi = 0; fi < fields.length; fi++) 
        {
				String val = readValue(dataStream,fields[fi].GetFieldType());        
			}
			for (int fi = 0; fi < calcFields.length; fi++) 
        {
 				String val = readValue(dataStream,calcFields[fi].GetFieldType());        
			}
			// Grandchildren are consumed per row in the same order the writers use.
			if(childNames!=null && childNames.length>0)
      {
				for(int di=0;di<childNames.length;di++) {
          visitDataSet(module,childNames[di],asString);        
        }
			}      
    }
	}
  
	/**
	 * Reads exactly one value in the encoding its SQL type uses on the stream and returns its
	 * text, or null for a SQL null. Some types start with a boolean flag, where true means null
	 * and nothing more is read. Others mark null with a sentinel value, and some have no null form
	 * at all.
	 */
	public String readValue(OZDataInputStream stream, int fieldType)
			throws IOException {
		String str = null;
		switch (fieldType) {
		case Types.LONGVARCHAR:
		case Types.VARCHAR: {
			// The flag is true for null, in which case no string follows.
			boolean isNull = stream.readBoolean();
			if (!isNull)
				str = stream.readUTF2() + "";
			break;
		}
		case Types.CHAR: {
			boolean isNull = stream.readBoolean();
			if (!isNull)
				str = stream.readUTF2() + "";
			break;
		}
		case Types.NUMERIC: {
			// NUMERIC and DECIMAL have no null flag, so they are always read as text.
			// Concatenating with "" turns a null result into the text "null".
			str = stream.readUTF2() + "";
			break;
		}
		case Types.DECIMAL: {
			str = stream.readUTF2() + "";
			break;
		}
		// BIT has no null flag, so it always yields "true" or "false".
		case Types.BIT: {
			boolean b = stream.readBoolean();
			str = b + "";
			break;
		}
		case Types.BIGINT: {
			boolean isNull = stream.readBoolean();
			if (!isNull) {
				long l = stream.readLong();
				str = l + "";
			}
			break;
		}
		case Types.INTEGER: {
			boolean isNull = stream.readBoolean();
			if (!isNull) {
				int i = stream.readInt();
				str = i + "";
			}
			break;
		}
		// Read as a 4-byte int, where Integer.MIN_VALUE stands for null.
		case Types.SMALLINT:
		case Types.TINYINT: {
			int i = stream.readInt();
			if (i == Integer.MIN_VALUE)
				str = null;
			else
				str = i + "";
			break;
		}
		case Types.REAL: {
			boolean isNull = stream.readBoolean();
			if (!isNull) {
				float f = stream.readFloat();
				str = f + "";
			}
			break;
		}
		case Types.FLOAT:
		case Types.DOUBLE: {
			boolean isNull = stream.readBoolean();
			if (!isNull) {
				double d = stream.readDouble();
				str = d + "";
			}
			break;

		}
		// The value is epoch milliseconds, with Long.MIN_VALUE standing for null. 0 in a UTC
		// default zone gives "1970-01-01".
		case Types.DATE: {
			long l = stream.readLong();
			if (l == Long.MIN_VALUE)
				str = null;
			else
				str = dateFormat.format(new Date(l));
			break;
		}
		// Same encoding as DATE, formatted as e.g. "1970-01-01T00:00:00" for 0 in UTC.
		case Types.TIMESTAMP: {
			long l = stream.readLong();
			if (l == Long.MIN_VALUE)
				str = null;
			else
				str = dateTimeFormat.format(new Date(l));
			break;
		}
		case Types.TIME: {
			long l = stream.readLong();
			if (l == Long.MIN_VALUE)
				str = null;
			else
				str = timeFormat.format(new Date(l));
			break;
		}
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB: {
			// Length prefix where 0 yields null, so an empty binary value and a null one come out
			// the same.
			int len = stream.readInt();
			if (len == 0)
				str = null;
			else {
				byte[] bytes = new byte[len];
				int read = 0;
				int size = 0;
				// Loops until len bytes are filled or read returns 0 or -1. If the stream ends
				// early, the remaining bytes stay zero.
				while (0 < (read = stream.read(bytes, size, len - size)))
					size += read;
        
				// The result is plain text of the form "<![CDATA[data:<type>;base64,<data>]]>",
				// which is then placed in a text node.
				StringBuffer buf = new StringBuffer();
        buf.append("<![CDATA[");        
        // Compressed mode gzips the bytes before Base64 and announces the gzip media type.
        // Otherwise the media type is left empty.
        if(binaryCompressed)
        {
          buf.append("data:application/x-gzip-compressed;base64,");          
          ByteArrayInputStream bais = new ByteArrayInputStream(bytes);      
          ByteArrayOutputStream bo = this.gzipCompress(bais);          
          byte[] zippedBytes = bo.toByteArray();
          String str1 = new String(Base64.encode(zippedBytes));
          buf.append(str1);                    
          zippedBytes = null;
          str1 = null;
        }
        else
        {
          buf.append("data:;base64,");          
          str = new String(Base64.encode(bytes));
          buf.append(str);          
        }
        buf.append("]]>");
        bytes = null;
        str = buf.toString();
          buf = null;
			}
			break;
		}
		// Flagged like VARCHAR, but the text is emitted in the same CDATA Base64 form as binary
		// data.
		case Types.CLOB: {
			boolean isNull = stream.readBoolean();
			if (!isNull) {
        // The CLOB text is turned to UTF-8 bytes before Base64 encoding.
        byte[] bytes = stream.readUTF2().getBytes("UTF-8");
        StringBuffer buf = new StringBuffer();
        buf.append("<![CDATA[");        
        if(binaryCompressed)
        {
          buf.append("data:application/x-gzip-compressed;base64,");          
          ByteArrayInputStream bais = new ByteArrayInputStream(bytes);      
          ByteArrayOutputStream bo = this.gzipCompress(bais);          
          byte[] zippedBytes = bo.toByteArray();
          String str1 = Base64.encode(zippedBytes);          
          buf.append(str1);                    
        }
        else
        {
          buf.append("data:;base64,");          
          str = Base64.encode(bytes);          
          buf.append(str);          
        }
        buf.append("]]>");        
        str = buf.toString();        
			}
			break;
   	}

		// Unlisted types are read like VARCHAR: a null flag, then a string.
		default: {
			boolean isNull = stream.readBoolean();
			if (!isNull)
				str = stream.readUTF2() + "";
			break;
		}
		}
		return str;
	}

	/**
	 * Replaces each listed punctuation character and space with '_', keeping the length. For
	 * example, "Unit Price($)" becomes "Unit_Price___". Other characters, including '.', '-', ':'
	 * and non-ASCII letters, pass through unchanged.
	 */
	String sanitizeName(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) 
    {
			char c = name.charAt(i);
			switch (c) 
      {
			case '!':
			case '@':
			case '#':
			case '$':
			case '%':
			case '^':
			case '&':
			case '|':
			case '*':
			case '(':
			case ')':
			case '=':
			case '+':
			case '\\':
			case '/':
			case '[':
			case '<':
			case '>':
			case '?':
			case ';':
			case '\'':
			case '"':
			case '{':
			case ']':
			case '}':
			case '`':
			case '~':
			case ',':
			case ' ': {
				sb.append('_');
				break;
			}
			default: {
				sb.append(c);
				break;
			}
			}
		}
		return sb.toString();
	}  
  

  /**
   * NUMERIC is named "NUMBER", and any unlisted type is named "VARCHAR", which readValue's default
   * case also reads as flagged text.
   */
  public static String sqlTypeName(int sqlType)
	{
		switch(sqlType)
		{
			case Types.BIT: return "BIT";
			case Types.TINYINT: return "TINYINT";
			case Types.SMALLINT: return "SMALLINT";
			case Types.INTEGER: return "INTEGER";
			case Types.BIGINT: return "BIGINT";
			case Types.FLOAT: return "FLOAT";
			case Types.REAL: return "REAL";
			case Types.DOUBLE: return "DOUBLE";
			case Types.NUMERIC: return "NUMBER";
			case Types.DECIMAL: return "DECIMAL";
			case Types.CHAR: return "CHAR";
			case Types.VARCHAR: return "VARCHAR";
			case Types.LONGVARCHAR: return "LONGVARCHAR";
			case Types.DATE: return "DATE";
			case Types.TIME: return "TIME";
			case Types.TIMESTAMP: return "TIMESTAMP";
			case Types.BINARY: return "BINARY";
			case Types.VARBINARY: return "VARBINARY";
			case Types.LONGVARBINARY: return "LONGVARBINARY";
			case Types.BLOB: return "BLOB";
			case Types.CLOB: return "CLOB";
			default: return "VARCHAR";
		}
	}

  /**
   * The return expression captures bo before the finally block closes out. That close writes the
   * gzip trailer into bo, so the caller receives complete gzip data. A read failure is rethrown, a
   * close failure is ignored, and the input stream is never closed here.
   */
  public ByteArrayOutputStream gzipCompress(InputStream is) throws IOException {
		GZIPOutputStream out = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			out = new GZIPOutputStream(bo);
			byte[] buffer = new byte[1024];
			int i;
			while ((i = is.read(buffer)) >= 0) {
				out.write(buffer, 0, i);
			}
			return bo;
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException ex1) {

			}
		}
  }  
}
