/*
 * Serializes a data module, or a list of messages, into a SOAP-style XML envelope. It builds a DOM
 * tree in memory and then writes it to the caller's stream. For a data module, the body holds an
 * OZDATA element with a version, the parameters with their names, types and values, a description
 * of each non-parameter data set, and the row data, where each record of a top-level set nests its
 * detail sets. Every value is decoded in turn from one binary stream held in a field, so the order
 * in which fields and rows are visited must match the byte layout exactly. The document and that
 * stream are instance state, rebuilt by each public write call.
 */
package oz.framework.ws;

import com.sun.xml.tree.XmlDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

import oz.dm.intermediate.IBasicField;
import oz.dm.intermediate.IDataModule;
import oz.dm.intermediate.IDataSetGrp;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.cp.io.OZDataInputStream;

public class DataModuleXmlWriter
{
  /**
   * The DOM being built; it is replaced at the start of each public write call and read by every
   * append helper.
   */
  XmlDocument document;

  /**
   * Read position shared by all value decoding. It is set by appendParams from the parameter set's
   * bytes, or by appendDataSet from a data set's bytes when it is still null, and is then consumed
   * sequentially.
   */
  OZDataInputStream paramStream;

  /**
   * No time zone is set, so these formats use the JVM default: a DATE of 0 milliseconds prints as
   * 1970-01-01 in UTC but as 1969-12-31 in a zone behind UTC.
   */
  private java.text.SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");  
  private java.text.SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");  
  private java.text.SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");  
    
  /**
   * Any failure while building or writing, including DOM errors, reaches the caller as an
   * IOException carrying only the original message.
   */
  public void writeDataModule(OutputStream out, IDataModule dm)
    throws IOException
  {
	// A fresh document and no row stream for each call, so earlier output never leaks into this one.
	document = new XmlDocument();
	// appendParams sets the stream only when an OZParam group exists; otherwise appendDataSet
	// creates it from the first data set it visits.
	paramStream = null;
	try
	{
		appendDataModule(dm);
		document.write(out);
	}catch(Exception e)
	{
		throw new IOException(e.getMessage());
	}
  }

  /**
   * Wraps the same envelope shape around one OZDATAACTIONINFO/MESSAGE pair per vector element, in
   * vector order; an empty vector yields an empty OZDATAACTIONS element.
   */
  public void writeMessages(OutputStream out, Vector v)
  	throws IOException
  {
	// No values are decoded here, so paramStream is left as it is.
	document = new XmlDocument();
	try
	{
		appendMessages(v);
		document.write(out);
	}catch(Exception e)
	{
		throw new IOException(e.getMessage());
	}
  }
  
  private void appendMessages(Vector v)
  	throws IOException
  {
	Element rootEl = createEnvelope();
	document.appendChild(rootEl);
	Element bodyEl = document.createElement("soap:Body");

	Element outerResponseEl = document.createElement("ozns0:responseDAC");
	Element ozdataEl = document.createElement("OZDATA");

	Element verEl = document.createElement("VER");
	verEl.appendChild(document.createTextNode("10"));
	ozdataEl.appendChild(verEl);
	outerResponseEl.appendChild(ozdataEl);
   
	Element actionsEl = document.createElement("OZDATAACTIONS");
	
	for(int i = 0; i < v.size(); i++)
	{
		Element actionEl = document.createElement("OZDATAACTIONINFO");
		Element msgEl = document.createElement("MESSAGE");
		// A null element fails at toString with a NullPointerException, which writeMessages
		// rethrows as an IOException.
		msgEl.appendChild(document.createTextNode(v.elementAt(i).toString()));
		actionEl.appendChild(msgEl);
		actionsEl.appendChild(actionEl);
	}
	ozdataEl.appendChild(actionsEl);

	bodyEl.appendChild(outerResponseEl);
	rootEl.appendChild(bodyEl);
  }
    
  /**
   * Declares the soap, xsi, xsd and ozns0 prefixes as plain attributes on the root, because
   * elements are made with createElement, which records no namespace; the prefixes resolve only
   * when the written XML is parsed again.
   */
  private Element createEnvelope()
  	throws DOMException
  {
    Element rootEl = document.createElement("soap:Envelope");
    rootEl.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
    rootEl.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    rootEl.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
    rootEl.setAttribute("xmlns:ozns0", "http://ws.reportvendor.example");
    
    return rootEl;
  }

  private void appendDataModule(IDataModule dm)
    throws Exception
  {
	// The order of the three append calls below fixes both the child order under OZDATA and the
	// order of reads from paramStream: parameter values are decoded first, set descriptions decode
	// nothing, then rows follow.
	Element rootEl = createEnvelope();
	document.appendChild(rootEl);
	Element bodyEl = document.createElement("soap:Body");

	Element outerResponseEl = document.createElement("ozns0:responseDataModule");
	Element dataModuleEl = document.createElement("OZDATA");

	Element verEl = document.createElement("VER");
	verEl.appendChild(document.createTextNode("10"));
	dataModuleEl.appendChild(verEl);
    outerResponseEl.appendChild(dataModuleEl);

    bodyEl.appendChild(outerResponseEl);
	rootEl.appendChild(bodyEl);
    
    appendParams(dataModuleEl, dm);
    appendDataSetInfos(dataModuleEl, dm);
    
    appendResults(dataModuleEl, dm);
  }

  /**
   * The returned stream starts at offset 0 and reads the given array directly.
   */
  private OZDataInputStream createParamStream(byte[] data)
  	throws IOException
  {
    return new OZDataInputStream(new java.io.ByteArrayInputStream(data));
  }

  /**
   * Only data set 0 of the OZParam group is decoded, data fields first and then calc fields, one
   * value each, so the parameter bytes must hold exactly that sequence. Without an OZParam group,
   * an empty OZPARAMS element is still appended and paramStream stays null.
   */
  private void appendParams(Element response, IDataModule dm)
  	throws IOException
  {
    Element paramsEl = document.createElement("OZPARAMS");
		
    int dsSize = dm.GetDataSetGrpSize();
    IDataSetGrp paramDSG = dm.GetDataSetGrp("OZParam");
    if(paramDSG != null)
    {
      byte[] paramData = paramDSG.GetDataSet(0).GetOutputStream().GetBytes();
      // With the field now non-null, appendDataSet will not create its own stream, and row values
      // are read on from this one.
      paramStream = createParamStream(paramData);

      IBasicField fields[] = paramDSG.GetMetaSet().GetDataFields();
      for(int i = 0; i < fields.length; i++)
      {
        Element paramEl = document.createElement("PARAM");
          
        Element nameEl = document.createElement("NAME");
        nameEl.appendChild(document.createTextNode(fields[i].GetFieldName()));
        paramEl.appendChild(nameEl);
			
        Element typeEl = document.createElement("TYPE");
        typeEl.appendChild(document.createTextNode(getSqlTypeName(fields[i].GetFieldType())));
        paramEl.appendChild(typeEl);
		
        Element valEl = document.createElement("VALUE");
        valEl.appendChild(document.createTextNode(readFieldValue(paramStream, fields[i].GetFieldType())));
        paramEl.appendChild(valEl);
			
        paramsEl.appendChild(paramEl);			
      }
      // Calc fields follow data fields, the same order appendDataSet uses for row columns.
      fields = paramDSG.GetMetaSet().GetCalcFields();
      for(int i = 0; i < fields.length; i++)
      {
        Element paramEl = document.createElement("PARAM");
          
        Element nameEl = document.createElement("NAME");
        nameEl.appendChild(document.createTextNode(fields[i].GetFieldName()));
        paramEl.appendChild(nameEl);
			
        Element typeEl = document.createElement("TYPE");
        typeEl.appendChild(document.createTextNode(getSqlTypeName(fields[i].GetFieldType())));
        paramEl.appendChild(typeEl);
		
        Element valEl = document.createElement("VALUE");
        valEl.appendChild(document.createTextNode(readFieldValue(paramStream, fields[i].GetFieldType())));
        paramEl.appendChild(valEl);

        paramsEl.appendChild(paramEl);
      }
    }
    response.appendChild(paramsEl);			
  }

  /**
   * Describes every group except OZParam, detail sets included, listing data fields and then calc
   * fields with their type names. It decodes no values, so paramStream is untouched.
   */
  private void appendDataSetInfos(Element response, IDataModule dm)
  	throws IOException, DOMException
  {
    Element dsInfosEl = document.createElement("OZDATASETINFOS");
	
    int dsSize = dm.GetDataSetGrpSize();
    for(int i = 0; i < dsSize; i++)
    {
      IDataSetGrp dsg = dm.GetDataSetGrp(i);
      if(!"OZParam".equals(dsg.GetDataSetName()))
      {		  
        Element dsInfoEl = document.createElement("DATASETINFO");

        Element nameEl = document.createElement("NAME");
        nameEl.appendChild(document.createTextNode(dsg.GetDataSetName()));
        dsInfoEl.appendChild(nameEl);

        Element masterEl = document.createElement("MASTERSET");
        // A null or empty master name leaves MASTERSET as an empty element rather than omitting
        // it, so every DATASETINFO has the same three children.
        if(null != dsg.GetMasterSetName() && !"".equals(dsg.GetMasterSetName()))
          masterEl.appendChild(document.createTextNode(dsg.GetMasterSetName()));
        dsInfoEl.appendChild(masterEl);

        //append fieldinfo
        Element fieldInfoEl = document.createElement("FIELDINFO");
        IBasicField fields[] = dsg.GetMetaSet().GetDataFields();
        for(int fi = 0; fi < fields.length; fi++)
        {
          Element fieldEl = document.createElement("FIELD");
          Element fieldNameEl = document.createElement("NAME");
          fieldNameEl.appendChild(document.createTextNode(fields[fi].GetFieldName()));
          fieldEl.appendChild(fieldNameEl);
        
          Element fieldTypeEl = document.createElement("TYPE");
          fieldTypeEl.appendChild(document.createTextNode(getSqlTypeName(fields[fi].GetFieldType())));
          fieldEl.appendChild(fieldTypeEl);

          fieldInfoEl.appendChild(fieldEl);
        }
        fields = dsg.GetMetaSet().GetCalcFields();
        for(int fi = 0; fi < fields.length; fi++)
        {
          Element fieldEl = document.createElement("FIELD");
          Element fieldNameEl = document.createElement("NAME");
          fieldNameEl.appendChild(document.createTextNode(fields[fi].GetFieldName()));
          fieldEl.appendChild(fieldNameEl);
        
          Element fieldTypeEl = document.createElement("TYPE");
          fieldTypeEl.appendChild(document.createTextNode(getSqlTypeName(fields[fi].GetFieldType())));
          fieldEl.appendChild(fieldTypeEl);

          fieldInfoEl.appendChild(fieldEl);
        }
        dsInfoEl.appendChild(fieldInfoEl);
        dsInfosEl.appendChild(dsInfoEl);
      }
    }
    response.appendChild(dsInfosEl);
  }

  private void appendResults(Element response, IDataModule dm)
  	throws IOException, DOMException
  {
    int dsSize = dm.GetDataSetGrpSize();
    Element dataEl = document.createElement("OZDATARESULT");		
		
    for(int i = 0; i < dsSize; i++)
    {
      IDataSetGrp dsg = dm.GetDataSetGrp(i);
      String dataSetName = dsg.GetDataSetName();
      String masterName = dsg.GetMasterSetName();
      // Only groups whose master name equals the empty string become roots here; detail sets
      // appear nested under their master's records. A null master name matches neither this test
      // nor getDetailSetNames, so such a group's rows are not written.
      if(!"OZParam".equals(dataSetName) && "".equals(masterName))
      {
        appendDataSet(dataEl, dm, dataSetName);
      }
    }
    response.appendChild(dataEl);			
  }

  /**
   * Returns, in group order, the names of groups whose master name equals the given one. OZParam
   * is not excluded, and masterSetName must be non-null.
   */
  private String[] getDetailSetNames(IDataModule dm, String masterSetName)
  {
    int dsSize = dm.GetDataSetGrpSize();
	Vector details = new Vector();
	for(int i = 0;  i < dsSize; i++)
	{
      IDataSetGrp dsg = dm.GetDataSetGrp(i);
      String dataSetName = dsg.GetDataSetName();
      String masterName = dsg.GetMasterSetName();
      if(masterSetName.equals(masterName))
        details.add(dataSetName);
    }
    String detailNames[] = new String[details.size()];
	details.copyInto(detailNames);
	return detailNames;	
  }
    
  
  /**
   * Looks up the group by name and decodes rows from its default set, chosen by GetSetIDIndex.
   * Each COL carries only a value, so column meaning comes from the matching FIELDINFO order.
   */
  private void appendDataSet(Element dataEl, IDataModule dm, String dataSetName)
  	throws IOException, DOMException
  {
    IDataSetGrp dsg = dm.GetDataSetGrp(dataSetName);
		
    Element dataSetEl = document.createElement("OZDATASET");
		
    Element nameEl = document.createElement("NAME");
    nameEl.appendChild(document.createTextNode(dsg.GetDataSetName()));
    dataSetEl.appendChild(nameEl);
		
	Element recordsEl = document.createElement("RECORDS");
		
    IBasicField[] dfields = dsg.GetMetaSet().GetDataFields();
    IBasicField[] cfields = dsg.GetMetaSet().GetCalcFields();
    int defaultID = dsg.GetSetIDIndex();
    int rowCount = dsg.GetDataSet(defaultID).GetRowCount();

    // Created only when no stream exists yet, so the first set to reach here supplies the bytes
    // that every later read draws from.
    if(paramStream == null)
    {
      byte[] data = dsg.GetDataSet(defaultID).GetOutputStream().GetBytes();
	  paramStream = this.createParamStream(data);
    }

    String detailNames[] = getDetailSetNames(dm, dataSetName);
    // Example: with 2 master rows, 3 data fields and one detail set, the reads are 3 values, the
    // detail's rows, 3 values, and then the detail's rows again.
    for(int i = 0; i < rowCount; i++)
    {
      Element recordEl = document.createElement("RECORD");
      Element colsEl = document.createElement("COLS");
      for(int fi = 0; fi < dfields.length; fi++)
      {
        Element fieldEl = document.createElement("COL");

		fieldEl.appendChild(document.createTextNode(readFieldValue(paramStream, dfields[fi].GetFieldType())));
          
		colsEl.appendChild(fieldEl);
      }
      for(int fi = 0; fi < cfields.length; fi++)
      {
        Element fieldEl = document.createElement("COL");
        fieldEl.appendChild(document.createTextNode(readFieldValue(paramStream, cfields[fi].GetFieldType())));
		colsEl.appendChild(fieldEl);
      }
		
      recordEl.appendChild(colsEl);

	  Element detailsEl = document.createElement("DETAILS");
	  // Runs once per master row, so each detail set is emitted, and its rows read, once for every
	  // row of the master.
	  for(int digits = 0; digits < detailNames.length; digits++)
		  appendDataSet(detailsEl, dm, detailNames[digits]);

      recordEl.appendChild(detailsEl);

      recordsEl.appendChild(recordEl);
    }
    dataSetEl.appendChild(recordsEl);
    dataEl.appendChild(dataSetEl);
  }
	
  /**
   * Decodes one value of the given java.sql.Types code and returns it as text, with "" for null.
   * INTEGER, BIGINT, FLOAT, DOUBLE, REAL, the character types, CLOB and unlisted codes start with
   * a boolean null flag. SMALLINT, TINYINT and the date types mark null with MIN_VALUE, while BIT,
   * NUMERIC and DECIMAL carry no null marker. Reading with the wrong type misaligns every later
   * read.
   */
  public String readFieldValue(OZDataInputStream in, int FieldType)
    throws java.io.IOException
  {
    int len = 0;

    switch(FieldType)
    {
    case java.sql.Types.BIT:
	  return in.readBoolean() + "";
    case java.sql.Types.TINYINT:
    case java.sql.Types.SMALLINT:
      // Example: Integer.MIN_VALUE gives "" and 7 gives "7"; there is no separate flag.
      int intVal = in.readInt();
      if(intVal == Integer.MIN_VALUE) return "";
      return intVal + "";
    case java.sql.Types.INTEGER:
      if(!in.readBoolean()) //null = 1, not null = 0;
      {
        int val = in.readInt();
        return val + "";
      }
      return "";
    case java.sql.Types.BIGINT:
      if(!in.readBoolean()) //null = 1, not null = 0;
      {
        long val = in.readLong();
        return val + "";
      }
      return "";
    case java.sql.Types.FLOAT:
    case java.sql.Types.DOUBLE:
      if(!in.readBoolean()) //null = 1, not null = 0;
      {
        double val = in.readDouble();
        // Uses Java's double-to-string form, so 1.0 prints as "1.0" and 1e7 as "1.0E7".
        return val + "";
      }
      return "";
    case java.sql.Types.NUMERIC:
    case java.sql.Types.DECIMAL:
      {
        String val = in.readUTF2();
        return val + "";
      }
    case java.sql.Types.REAL:
      if(!in.readBoolean()) //null = 1, not null = 0;
      {
        float val = in.readFloat();
        return val + "";
      }
      return "";
    case java.sql.Types.DATE:
      // Epoch milliseconds, where Long.MIN_VALUE means null.
      long longVal = in.readLong();
      if(longVal == Long.MIN_VALUE) return "";
      return dateFormat.format(new Date(longVal)); 
    case java.sql.Types.TIME:
      longVal = in.readLong();
      if(longVal == Long.MIN_VALUE) return "";
      return timeFormat.format(new Date(longVal)); 
    case java.sql.Types.TIMESTAMP:
      longVal = in.readLong();
      if(longVal == Long.MIN_VALUE) return "";
      return dateTimeFormat.format(new Date(longVal)); 
    case java.sql.Types.LONGVARBINARY:
    case java.sql.Types.VARBINARY:
    case java.sql.Types.BINARY:
	case java.sql.Types.BLOB:
		// A length of zero yields "", so an empty binary value and an absent one look the same in
		// the XML.
		int binLen = in.readInt();
		if(binLen == 0) return "";
		byte[] gzipData = new byte[binLen];
		int startIndex = 0;
		int lengthRead = 0;
		// Loops because one read may return fewer bytes than asked. It stops once the buffer is
		// full, since asking for 0 bytes returns 0, or when the stream ends.
		while(0 < (lengthRead = in.read(gzipData, startIndex, binLen - startIndex)))
			startIndex += lengthRead;
		//gzip and base64.
		ByteArrayOutputStream baos = compressGzip(new ByteArrayInputStream(gzipData));
		StringBuffer gzipedResult = new StringBuffer();
		// The result is a data URI: the fixed prefix followed by the Base64 of the gzip output,
		// not of the raw bytes.
		gzipedResult.append("data:application/x-gzip-compressed;base64,");
		gzipedResult.append(new String(Base64.encode(baos.toByteArray())));
		
		return gzipedResult.toString();

    case java.sql.Types.LONGVARCHAR:
    case java.sql.Types.CHAR:
	  if(!in.readBoolean()) //null = 1, not null = 0
	  {
		String val = in.readUTF2();
        return val + "";
	  }
	  return "";
    case java.sql.Types.OTHER:
    case java.sql.Types.VARCHAR:
    // Unlisted type codes land here too, consistent with getSqlTypeName naming them VARCHAR.
    default:
	  if(!in.readBoolean()) //null = 1, not null = 0
	  {
		String val = in.readUTF2();
        return val + "";
	  }
	  return "";
    // Although this label sits after default, switch matching is by value, so CLOB codes still
    // reach this branch.
    case java.sql.Types.CLOB:
      if(!in.readBoolean()) //null = 1, not null = 0
      {
        String val = in.readUTF2();
        // The CLOB text is turned into UTF-8 bytes before compression.
        byte[] gzipLobData = val.getBytes("UTF-8");
        baos = compressGzip(new ByteArrayInputStream(gzipLobData));
        gzipedResult = new StringBuffer();
        gzipedResult.append("data:application/x-gzip-compressed;base64,");
        gzipedResult.append(Base64.encode(baos.toByteArray()));      
        return gzipedResult.toString();
      }
	  return "";
    }
  }
  
  /**
   * Maps a java.sql.Types code to the name written in TYPE elements. NUMERIC is written as NUMBER,
   * and OTHER or any unlisted code as VARCHAR, so the XML alone cannot tell those apart from a
   * real VARCHAR.
   */
  public static String getSqlTypeName(int sqlType)
  {
      switch(sqlType)
      {
      case java.sql.Types.BIGINT: return "BIGINT";
      case java.sql.Types.BINARY: return "BINARY";
      case java.sql.Types.BIT: return "BIT";
      case java.sql.Types.BLOB: return "BLOB";
      case java.sql.Types.CHAR: return "CHAR";
      case java.sql.Types.CLOB: return "CLOB";
      case java.sql.Types.DOUBLE: return "DOUBLE";
      case java.sql.Types.FLOAT: return "FLOAT";
      case java.sql.Types.INTEGER: return "INTEGER";
      case java.sql.Types.LONGVARBINARY: return "LONGVARBINARY";
      case java.sql.Types.LONGVARCHAR: return "LONGVARCHAR";
      case java.sql.Types.DATE: return "DATE";
      case java.sql.Types.TIME: return "TIME";
      case java.sql.Types.TIMESTAMP: return "TIMESTAMP";
      case java.sql.Types.REAL: return "REAL";
      case java.sql.Types.NUMERIC: return "NUMBER";
      case java.sql.Types.DECIMAL: return "DECIMAL";
      case java.sql.Types.SMALLINT: return "SMALLINT";
      case java.sql.Types.TINYINT: return "TINYINT";
      case java.sql.Types.VARBINARY: return "VARBINARY";
      case java.sql.Types.VARCHAR: return "VARCHAR";
      case java.sql.Types.OTHER:
      default:
        return "VARCHAR";
      }
  }
  
  /**
   * Gzips everything the input yields into a new in-memory buffer and returns that buffer; the
   * input stream is not closed here.
   */
  public ByteArrayOutputStream compressGzip(InputStream bais)
  	throws IOException
  {
    java.io.OutputStream baos = null;
    java.util.zip.GZIPOutputStream gzip = null;
    try
    {
      baos = new java.io.ByteArrayOutputStream();
      gzip = new java.util.zip.GZIPOutputStream(baos);

      byte[] buf = new byte[1024];
      int len;
      // The >= 0 test keeps looping after a zero-length read and stops only at end of stream, when
      // read returns -1.
      while((len = bais.read(buf)) >= 0) {
          gzip.write(buf, 0, len);
      }
      // closing the gzip stream in finally writes the trailer into the returned buffer
      return (ByteArrayOutputStream)baos;
    }
    catch(java.io.IOException e)
    {
      throw e;
    }
    finally
    {
      try
      {
        if(gzip != null) gzip.close();
      }
      catch(java.io.IOException ie)
      {
      }
    }
  }
}
