/*
 * Reads an XML document from a rewindable input stream with a StAX reader and exposes the child
 * elements of each record element as string columns of a result set. parse(InputStream) marks the
 * stream, and parse() rewinds it, opens a reader and moves it just past the dataset element, or
 * fails with the text of an ERROR element if one came first. Metadata is built either from a
 * FIELDINFO block or by reading the first record, which sets pendingRow so the next next() call
 * returns that row without reading further. next() fills the shared values map for one record, and
 * getString, getBinaryStream and getBlob read that map and set lastNull. setDataFields classifies
 * fields so that binary columns are checked for a base64 or CDATA prefix.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.config.DataBindInfoManager;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.server.ResourceManager;
import oz.uds.ResultSetMetaSkeleton;
import oz.uds.ResultSetSkeleton;
import oz.util.AppenderLoader;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * XML 문서를 StAX로 읽어 레코드 단위로 제공하는 ResultSet.
 * getMetaData() 등에서 cursor가 이동되기 때문에 getter가 동작하지 않을 수도 있다.
 * 따라서 getString(column) 등을 사용하기 전에는 반드시 next()함수를 한번 호출해 주어야 한다.
 * 레코드의 이동은 next()를 호출할 때마다 이동한다. 또한 parse()가  호출되어야 동작한다.
    *
 * @see oz.uds.ResultSetSkeleton
 */
public final class XMLResultSet extends ResultSetSkeleton {
	
    protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.XMLResultSet");

    private String datasetNodeName;
    private String recordNodeName;
    /**
     * Single cursor shared by parse, next and both metadata builders; each of them advances it, so
     * the order of calls decides what each one sees.
     */
    private XMLStreamReader reader;

    /**
     * Column name to accumulated text of the current record; next() clears it, but
     * getMetaFromRecords fills it without clearing so its row can be handed out through
     * pendingRow.
     */
    private Map values = null;
    /**
     * Text of the first ERROR element met before the dataset element; once set, readErrorText
     * leaves it unchanged.
     */
    private String errorText = null;
    private InputStream inputStream = null;
    /**
     * Set when getMetaFromRecords has already consumed a full record, so the following next()
     * returns true and leaves values as they are.
     */
    private boolean pendingRow = false;

    private boolean lastNull;
    private String dataSetName;

    /**
     * Count of records completed by next(); it is used only in error messages and parse() does not
     * reset it.
     */
    private int rowIndex;

    /** 데이터셋 필드별 타입을 저장하고 있다. - 이진처리 유무를 결정짓기 위함 */
    private Hashtable fieldTypes;
    /** 필드별 타입에 대한 구분(BINARY : 0, NUMERIC : 1, STRING : 2) */
    private Hashtable fieldKinds;

    /**
     * true이면 텍스트의 "\n\r"을 "\n"으로 바꾼다.
     */
    private boolean normalizeLineBreaks = false;

    /**
     * values must exist before next() or getMetaFromRecords run, since both write into it.
     */
    public XMLResultSet(String dataSetName) {
        this.dataSetName = dataSetName;
        values = new HashMap();
    }

    public XMLResultSet() {
        this("XMLSet");
        values = new HashMap();
    }

    public void setDatasetNodeName(String nodeName) {
        this.datasetNodeName = nodeName;
    }

    public void setRecordNodeName(String nodeName) {
        this.recordNodeName = nodeName;
    }

    private String odiFilename = "";
    public void setODIFilename(String filename) {
    	this.odiFilename = filename;
    }

    /**
     * Read once when the class loads; when true, findElement stops at the dataset element's end
     * tag instead of scanning to the end of the document.
     */
    private static boolean strictScan;
    static{
    	ResourceManager.getInstance().getDataBindInfoManager();
	    strictScan = DataBindInfoManager.isFileStoreXmlDataSet();
    }

    private String fileName = "";
    public void setFileName(String filename) {
    	this.fileName = filename;
    }


    /**
     * Stops on the next start tag or at the end of input; parse() uses it to leave the reader on
     * the dataset's first child, where getMetaData looks for FIELDINFO and findElement looks for
     * the first record.
     */
    private void advanceToStartElement()
        throws XMLStreamException
    {
        while (reader.hasNext())
            if (reader.next() == XMLStreamReader.START_ELEMENT)
                return;
    }

    /**
     * Returns true without moving when the reader already sits on the element, which is the case
     * for the first record right after parse(); otherwise it consumes events until a matching
     * start tag.
     */
    private boolean findElement(String name)
        throws XMLStreamException
    {
        if (isAtElement(name))
            return true;

        while (reader.hasNext()) {
        	int et = reader.next();
            if (et == XMLStreamReader.START_ELEMENT
               && reader.getLocalName().equals(name)) {
                return true;
            }
            else if(strictScan
            		&& et == XMLStreamReader.END_ELEMENT
             && reader.getLocalName().equals(datasetNodeName)) {
             	return false;
            }

        }
        return false;
    }

    /**
     * Compares only the local name, so namespace prefixes are ignored.
     */
    private boolean isAtElement(String name)
        throws XMLStreamException
    {
        if (reader.getEventType() == XMLStreamReader.START_ELEMENT) {
            if (reader.getLocalName().equals(name))
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Keeps only the first text or CDATA event found after the current position, so for
     * <ERROR>msg</ERROR> it stores msg.
     */
    private void readErrorText()
        throws XMLStreamException
    {
        if (errorText != null)
            return;

        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamReader.CHARACTERS:
                case XMLStreamReader.CDATA:
                    errorText = reader.getText();
                    return;
                default:
                    break;
            }
        }
    }

    public void parse(InputStream i)
    throws OZBindException{
        // The stream is kept so that parse() and first() can rewind it; this overload must run
        // before either of them is used.
        this.inputStream = i;
        // Marks the start so parse() and first() can rewind; that works while no more than 1M
        // bytes have been read. The stream must support mark/reset, as BufferedInputStream does.
        i.mark(1024 * 1024);
        parse();
    }

    public void parse()
    throws OZBindException {
        try {
        	// Rewinds to the mark set by parse(InputStream), since an earlier parse() or first()
        	// may already have read the stream.
        	inputStream.reset();
        	// The parser closes its input at the end of the document; it reads through a view whose
        	// close() does nothing, so the stream can still be rewound. close() closes the stream.
        	InputStream source = new FilterInputStream(inputStream) {
        		@Override
        		public void close() {
        		}
        	};
        	// The flag can only be switched on here and is never switched off again.
        	if(AppenderLoader.normalizeLineBreaks){
        		normalizeLineBreaks = true;
        	}
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // With external entities disabled, entity references in the document are not resolved
            // from outside sources.
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // factory 의 createXMLStreamReader() 시 인코딩에 대한 이상으로 에러가 발생할 수 있다.
            // 이 경우 인코딩을 얻어와서 재시도를 한다.
            try {
				reader = factory.createXMLStreamReader(source);
			} catch (Exception e) {
				String msg = e.getMessage();
				// Only errors naming an invalid encoding are retried; any other error is rethrown
				// with the same message and ends up as bind error 10110003 in the last catch.
				if(msg.indexOf("Invalid encoding name") < 0 ) {
					throw new Exception(msg);
				}
				// The encoding is the text between the first and last double quote of the message,
				// so 'Invalid encoding name "X"' yields X.
				String encoding = msg.substring(
						msg.indexOf("\"")+1
						, msg.lastIndexOf("\""));
				cat.warn("Auto encoding error : "+msg
						+", so that manual "+encoding+" encoding retry.");
            	// Rewinds to the mark set by parse(InputStream) so the retry reads the document
            	// from its first byte, since the failed attempt may have consumed input.
            	inputStream.reset();
				reader = factory.createXMLStreamReader(source, encoding);
			}

            // Walks the events until the dataset start tag is reached, recording the text of any
            // ERROR element met on the way, and returns with the reader on the dataset's first
            // child element.
            while (reader.hasNext()) {
                reader.next();
                if (isAtElement(datasetNodeName)) {
                    advanceToStartElement();
                    return;
                } else if (isAtElement("ERROR")) {
                    readErrorText();
                }
            }

            // Reached only when the document ends without a dataset element; a recorded ERROR text
            // takes priority over the not-found message.
            if (this.errorText != null) {
            	cat.error( Helper.msg(10110001, odiFilename, this.dataSetName
            			, this.errorText));
            	throw ExceptionFactory.createBindException(10110001
            			, this.dataSetName,this.errorText);
            }else{
            	throw new OZBindException("Not Found DataSet Node : "
            			+datasetNodeName);
            }
        }catch (IOException ex) {
        	// On any failure the underlying stream is closed, so a later parse() or first() cannot
        	// rewind it.
        	if(inputStream != null) {
        		try {
					inputStream.close();
				} catch (IOException e) {}
        	}
        	String msg = "Occured I/O error during read XML.";
            cat.error(Helper.msg(10110002, msg
            		, odiFilename, dataSetName, fileName), ex);
            throw ExceptionFactory.createBindException(10110002
            		, this.dataSetName, msg, ex);
        }catch (XMLStreamException ex) {
        	if(inputStream != null) {
        		try {
					inputStream.close();
				} catch (IOException e) {}
        	}
        	String msg = "Invaild XML document. ";
        	cat.error(Helper.msg(10110003, msg, odiFilename, dataSetName
        			, fileName), ex);
            throw ExceptionFactory.createBindException(10110003
            		, this.dataSetName, msg, ex);
        }catch (Exception ex) {
        	if(inputStream != null) {
        		try {
					inputStream.close();
				} catch (IOException e) {}
        	}
        	String msg = ex.getMessage();
            cat.error(Helper.msg(10110003, msg, odiFilename, dataSetName, fileName), ex);
            throw ExceptionFactory.createBindException(10110003
            		, this.dataSetName, msg, ex);
        }
    }

    @Override
    public void close() {
        try {
        	// The stream is closed before the reader, and any exception from either close is
        	// ignored.
        	if(inputStream != null)inputStream.close();

        	if(reader != null)reader.close();

        } catch (Exception e) { /*ignore*/}
    }

    /**
     * 현재 위치가 FIELDINFO 노드이면 그 정보로, 아니면 첫 레코드의 컬럼들로 메타정보를 만든다.
     */
    @Override
    public ResultSetMetaData getMetaData()
    throws SQLException {
        try {
        	// FIELDINFO is found only while the reader still sits on it, which means right after
        	// parse() when it is the dataset's first child.
        	if (!isAtElement("FIELDINFO")) {
            	return getMetaFromRecords();
        	}else{
        		return getMetaFromFieldInfo();
        	}

        } catch(XMLStreamException e){
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * For kind 1 (numeric), a null or whitespace-only value becomes "", so "  " is stored as "";
     * every other kind keeps whitespace, and only null becomes "".
     */
    private String normalizeValue(int type, String value) {
    	if(type == 1){
    		if((value == null) || (value.trim().length() == 0)){
    			return "";
    		}
    		return value;
    	}
        return (value == null) ? "" : value;
    }

    /**
    * It reads a row of the result set.
    */
    @Override
    public final boolean next()
    throws SQLException {
        // The row read by getMetaFromRecords is returned as is, and its values stay in the map.
        if (pendingRow) {
            pendingRow = false;
            return true;
        }

        try {
            values.clear();

            if (!findElement(recordNodeName))
                return false;

            String colName = null;
            String columnValue = null;
            // Each start tag names the current column and its text is appended to that column; any
            // end tag clears the name, so whitespace between columns is skipped; the record's own
            // end tag completes the row.
            while (reader.hasNext()) {
            	switch (reader.next()) {
                // 1개의 record시작 : column이 시작되면 정보등록준비
                case XMLStreamReader.START_ELEMENT:
                    colName = reader.getLocalName();
                    // A column that appears twice in one record restarts from "", so
                    // <A>x</A><A>y</A> leaves A as "y".
                    if(values.get(colName) != null){
                    	// 이미 값이 있으면 빈 문자열로 초기화한다.
                    	values.put(colName,"");
                    }
                    break;
                // 1개의 record 끝  colName을 초기화한다.
                case XMLStreamReader.END_ELEMENT:
                    colName = null;
                    if (recordNodeName.equals(reader.getLocalName())) {
                        rowIndex += 1;
                        return true;
                    }
                    break;
                // 개개의 column에 대한 data가 있을때.
                case XMLStreamReader.CHARACTERS:
                case XMLStreamReader.CDATA:
                    if (colName == null || colName.length() <= 0)
                        break;
                    columnValue = "";
                    if (values.get(colName) != null) {
                        columnValue = (String) values.get(colName);
                    }
                    if(normalizeLineBreaks){
                    	// Each "\n\r" pair in the text becomes a single "\n".
                    	columnValue += StringUtil2.replaceAllLiteral(reader.getText(),"\n\r","\n");
                    }else{
                        columnValue += reader.getText();
                    }

                    // 필드 타입에 따른 구분을 구한다.
                    int fieldKind = getFieldKind(colName);
                    // binary 필드는 base64 data 형식이나 CDATA 로 시작해야 한다.
                    if (fieldKind == 0) {
                        // The text gathered so far for the column is checked, so a value split
                        // over several events is tested from its start.
                        String str = columnValue;
                        // The accumulated text must begin with one of these prefixes, so a binary
                        // column whose value starts any other way fails the whole next() call.
                        if (!str.startsWith("data:;base64,")
                        	&& !str.startsWith("data:application/x-gzip-compressed;base64,")
                        	&& !str.startsWith("<![CDATA[")
                        ){
                        	Object[] param = null;
                        	// rowIndex + 1 is the one-based number of the record being read,
                        	// because rowIndex is incremented only when a record ends.
                        	throw new SQLException(rowIndex + 1 + " row of the data is not a binary type");
                        }
                    }
                    // The value is stored again after each text event, so a value split across
                    // several events builds up; a numeric "  " followed by "5" ends as "5".
                    values.put(colName, normalizeValue(fieldKind,columnValue));
                    break;
                 default:
                	 break;
                }
            }
        } catch(XMLStreamException e){
            throw new SQLException(e.getMessage());
        }
        // Reached when the input ends inside a record or after the last one.
        return false;
    }

    /**
     * parse()를 다시 호출한다.
     */
    @Override
    public boolean first() throws SQLException {
        // Re-runs parse(), which rewinds to the mark and leaves the reader at the dataset's first
        // child; any bind error becomes an SQLException carrying its message.
        try {
            parse();
            return true;
        } catch(Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    @Override
    public final String getString(String column)
    throws SQLException{
        // A missing column gives null and sets wasNull; a present column always holds a non-null
        // string, because next() stores normalized values.
        if (!values.containsKey(column)) {
        	lastNull = true;
            return null;
        }
        lastNull = false;
        return (String) values.get(column);
    }

    @Override
    public final boolean wasNull() {
        return lastNull;
    }

    /**
     * Builds metadata from the first record's child elements in document order, each typed
     * VARCHAR, and keeps their text in values so that record can still be returned by next().
     */
    private ResultSetMetaData getMetaFromRecords()
            throws SQLException {
        cat.debug("XMLResultSet. Make information of fields");
        try {
            if (!findElement(recordNodeName))
                throw new SQLException(
                    "Can't make meta-information. There is no record");

            List columnNames = new ArrayList();
            List columnTypes = new ArrayList();

            String colName = null;
            String columnValue = "";
            while (reader.hasNext()) {
                switch(reader.next()) {
                // START_ELEMENT : column이름을 저장한다.
                case XMLStreamReader.START_ELEMENT:
                    colName = reader.getLocalName();
                    columnNames.add(colName);
                    // No type information is available from plain records, so every column is
                    // reported as VARCHAR.
                    columnTypes.add("VARCHAR");
                    break;
                // END_ELEMENT : column이름을 제거한다.
                case XMLStreamReader.END_ELEMENT:
                    colName = null;
                    if (recordNodeName.equals(reader.getLocalName())) {
                        // 읽은 레코드는 다음 next()에서 반환되도록 표시하고 컬럼 이름 리스트를 반환한다.
                        pendingRow = true;
                        return new ResultSetMetaSkeleton(
                            (String[]) columnNames.toArray(new String[0])
                        	, (String[]) columnTypes.toArray(new String[0]));
                    }
                    break;
                // 컬럼값을 구한다.
                case XMLStreamReader.CHARACTERS:
                case XMLStreamReader.CDATA:
                    if (colName == null || colName.length() <= 0)
                        break;
                    columnValue = "";
                    if (values.get(colName) != null) {
                        columnValue = (String) values.get(colName);
                    }
                    columnValue += reader.getText();
                    values.put(colName, columnValue);
                    break;
                default:
                	break;
                }
            }
            // Reached when the document ends before the record's end tag.
            throw new SQLException(
                "Can't make meta-information. There is no End Tag of "+ recordNodeName);
        } catch (XMLStreamException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Collects the NAME and TYPE attributes of each FIELD element inside FIELDINFO into two lists,
     * paired by position, and returns once the FIELDINFO end tag is reached.
     */
    private ResultSetMetaData getMetaFromFieldInfo()
    throws SQLException {

        cat.debug("XMLResultSet. Make information of fields from 'FIELDINFO' node");

        List columnNames = new ArrayList();
        List columnTypes = new ArrayList();

        try{
            while (reader.hasNext()) {
                switch(reader.next()) {
                    // FIELD 노드의 NAME, TYPE 속성을 구한다.
                case XMLStreamReader.START_ELEMENT:
                    if ("FIELD".equals(reader.getLocalName())){
                        int acount = reader.getAttributeCount();
                        String atName = null;
                        String atType = null;

                        // Attribute order does not matter; each FIELD is scanned for both names.
                        for(int i=0;i<acount;i++){
                        	String attrName = reader.getAttributeLocalName(i);
                        	if("NAME".equals(attrName)){
                        		String name = reader.getAttributeValue(i);
                        		// An attribute that is present but empty raises the same error as
                        		// a missing one.
                        		if (name == null || name.equals("")) {
                                    throw new SQLException(
                                        "There is no attribute has name 'NAME' in FIELD node"
                                        );
                                }
                        		columnNames.add(name);
                        	}
                        	if("TYPE".equals(attrName)){
                        		String type = reader.getAttributeValue(i);
                        		if (type == null || type.equals("")) {
                                    throw new SQLException(
                                        "There is no attribute has name 'TYPE' in FIELD node"
                                        );
                                }
                        		columnTypes.add(reader.getAttributeValue(i));
                        	}
                        }


                    }
                    break;
                case XMLStreamReader.END_ELEMENT:
                	if ("FIELDINFO".equals(reader.getLocalName()))
                        return new ResultSetMetaSkeleton(
                            (String[]) columnNames.toArray(new String[0]),
                            (String[]) columnTypes.toArray(new String[0]));
                    break;
                default:
                    break;
                }
            }
        }catch (XMLStreamException e){
            throw new SQLException(e.getMessage());
        }
        // Reached when the document ends before the FIELDINFO end tag.
        throw new SQLException("Can't make meta-information. There is no End Tag of TYPE");
    }


    @Override
    public InputStream getBinaryStream(String columnName)
    throws SQLException {
    	// The stored string can take three forms: with the gzip prefix it is base64-decoded and
    	// then gunzipped, with the plain prefix it is only decoded, and otherwise the whole string
    	// is decoded as base64.
    	String data = getString(columnName);
    	if(data == null){
    		return  null;
    	}

    	try{
			if(data.startsWith("data:application/x-gzip-compressed;base64,")){
				return StreamUtil.gunzip(
						new ByteArrayInputStream(
								Base64.decode(data.substring("data:application/x-gzip-compressed;base64,".length()))
								)
							);
			}else if(data.startsWith("data:;base64,")){
				return new ByteArrayInputStream(
					Base64.decode(data.substring("data:;base64,".length()))
				);
			}else{
				return new ByteArrayInputStream(
					Base64.decode(data)
				);
			}
    	}catch (Exception e) {
    		// Any decoding or gunzip failure is reported here; unlike next(), the message uses
    		// rowIndex without adding one.
    		throw new SQLException(rowIndex + " row of the data is not a binary type");
    	}

    }

    /**
     * 컬럼의 존재 여부만 wasNull()에 반영하고 항상 null을 반환한다.
     */
    @Override
    public Blob getBlob(String columnName)
    throws SQLException {
      if (!values.containsKey(columnName)) {
      	lastNull = true;
          return null;
      }
      lastNull = false;

    	return null;
    }


    /**
     * 데이터셋 필드정보를 저장하기 위한 메소드
     * @param fields 필드 리스트
     * 저장 목적 : 이진필드에 대한 예외처리
     */
    public void setDataFields(OZField[] fields) {
        // Both tables are rebuilt on each call; a field's type is stored before classifyType runs,
        // because classifyType reads it from fieldTypes.
        fieldTypes = new Hashtable();
        fieldKinds = new Hashtable();
        for (int i = 0; i < fields.length; i++) {
            fieldTypes.put(fields[i].getFieldName(),
            		new Integer(fields[i].getFieldType()));

            fieldKinds.put(fields[i].getFieldName(),
            		classifyType(fields[i].getFieldName()));
        }
    }

    /**
     * Maps a stored type code to a kind: the numeric codes listed give 1, the three negative codes
     * -2, -3 and -4 give 0, and anything else, or a name with no stored type, gives 2.
     */
    private Integer classifyType(String fName) {
		//	NUMBER: 1, BINARY : 0, 기타타입: 2
		int type = 2;
		if (fieldTypes.get(fName) == null) {
			return new Integer(type);
		}

		try {
			// If the stored value cannot be read as an Integer, type stays 2, which falls to the
			// default kind 2.
			type = ((Integer) fieldTypes.get(fName)).intValue();
		} catch (Exception e) {
		}

		int ret = 2;// 기본값은 STRING TYPE 이다.
		switch (type) {
			case -6:
			case -5:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				ret = 1;
				break;
			case -2:
			case -3:
			case -4:
				ret = 0;
				break;
		}
		return new Integer(ret);
	}

    private int getFieldKind(String fieldName) {
        // Before setDataFields has run, or for an unlisted field, this returns 2, so no binary
        // check is made.
        if(fieldKinds == null || fieldKinds.get(fieldName) == null)return 2;
        return ((Integer)fieldKinds.get(fieldName)).intValue();
    }

    /**
     * 필드명을 가지고 필드타입을 검출하여 이진타입인지의 정보를 리턴
     *
     * @param fieldName 이진타입인지 여부를 검출할 필드명
     * @return boolean : 이진타입은 true, 아니면 false
     */
    public boolean isBinary(String fieldName) {
        boolean ret = false;
        // setDataFields must have run first, because fieldTypes is read directly here.
        if (fieldTypes.get(fieldName) == null)
            return false;

        try {
            // Only code -2 counts as binary here, while classifyType also treats -3 and -4 as kind
            // 0.
            if (Integer.parseInt(fieldTypes.get(fieldName).toString()) == -2)
                ret = true;
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }


    /**
     * Timing harness that parses the same file twenty times, prints every column of every record,
     * and then prints the elapsed milliseconds and the number of values read.
     */
    public static void main(String[] args)throws Exception{

    // API-TEST
    	String fileName="대용량10만2.xml";
    	XMLResultSet xrs = new XMLResultSet("TEST");
        xrs.setDatasetNodeName("dataroot");
        xrs.setRecordNodeName("대용량10만");
        long st = new java.util.Date().getTime();
        long col=0;
        for(int i=0; i <20;i++){
        	FileInputStream fis = new FileInputStream(fileName);
        	xrs.parse(new BufferedInputStream(fis));
        	String value = new String();
        	// Reads the first record to build the metadata; the while loop below still receives
        	// that record first through pendingRow.
        	ResultSetMetaData rsmd = xrs.getMetaData();
        	int numberOfColumns = rsmd.getColumnCount();
	    	while(xrs.next()){
	    		for (int j = 1; j <= numberOfColumns; j++) {
					value = xrs.getString(rsmd.getColumnName(j));
					System.out.println(value);
					col++;
				}
			}
		}
        System.out.println("time: "+(new java.util.Date().getTime()-st)+":"+col);
    }

}
