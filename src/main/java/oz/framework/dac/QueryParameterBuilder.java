/*
 * Turns a data module's query text into a JDBC-style statement plus typed bind values. parseQuery
 * splits the query on the module's parameter flag and replaces each OZARG. or OZParam. mark with a
 * "?". For each mark it adds an OZDACData whose value comes from script argument data flattened by
 * toHashtable, from the transaction parameter definitions, or from the session parameter set
 * through toDACData. Argument strings become typed objects in convertValue, which falls back to
 * per-type defaults when parsing fails. loadDataModule separately reads a data module from the
 * repository and parses it.
 */
package oz.framework.dac;

import com.ralreto.log4oz.OZLog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.OZBindException;
import oz.dm.meta.DataModuleLoaderFactory;
import oz.dm.meta.OZAbstractDataStore;
import oz.dm.meta.OZBasicDataField;
import oz.dm.meta.OZDBMS;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZField;
import oz.dm.meta.OZTransactionParameter;
import oz.dm.meta.OZTransactionSet;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.script.builtin.Query;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Its fields are only read, never written, so parseQuery keeps all of its working state in local
 * variables.
 */
public class QueryParameterBuilder {

	/**
	 * One logger is shared by all instances: convertValue logs parse failures at debug level, and
	 * parseQuery logs at error level.
	 */
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".DataTransacton");
	
	/**
	 * Stripped from a mark name to get the argument name; with flag "#", the mark "#OZARG.empNo#"
	 * binds the argument "empNo".
	 */
	private final String argPrefix 			= "OZARG.";
	
	/**
	 * Marks with this prefix are bound from the module's parameter set instead of the script
	 * arguments.
	 */
	private final String paramPrefix			= "OZParam.";
	
	/**
	 * Binary values that begin with this prefix or one of the image/audio prefixes below have
	 * everything up to and including ";base64," dropped before Base64 decoding.
	 */
	private static String dataUriPrefix 		= "data:;base64,";
	
	private static String pngDataUriPrefix 		= "data:image/png;base64,";
	private static String jpegDataUriPrefix 	= "data:image/jpeg;base64,";
	private static String jpgDataUriPrefix 		= "data:image/jpg;base64,";
	private static String gifDataUriPrefix 		= "data:image/gif;base64,";
	private static String bmpDataUriPrefix 		= "data:image/bmg;base64,";
	private static String tiffDataUriPrefix 	= "data:image/tiff;base64,";
	
	private static String aacDataUriPrefix 	= "data:audio/mp4a-latm;base64,";
	
	/**
	 * 데이타 모듈의 로딩
	 * @param session
	 * @param dataPath
	 * @throws OZBindException
	 */
	public OZDataModule loadDataModule(Object session, String dataPath ) throws OZBindException, OZRepositoryException {
		 
			 OZRepositoryAdapterManager ozRepositoryAdapter;
			// Any failure here, whether getting the adapter, reading the item or parsing it, is
			// reported as the same OZBindException code 26000001 with the data path; the cause is
			// not attached.
			try {
				 ozRepositoryAdapter = OZRepositoryAdapterFactory.getInstance();
				 //오즈리파지토리에 세션상태를 설정한다.
				 ozRepositoryAdapter.getOZRepository().updateSesssionState(session, 2);			 
 
				 InputStream is = ozRepositoryAdapter.getItem(session, dataPath, 1);			 
			 
				 // The stream is handed to the session's loader with false as its second argument
				 // and is not closed in this method.
				 return DataModuleLoaderFactory.getLoader(session).getDataModule(is, false);
			}
			catch(Exception e) {
				throw new OZBindException(26000001, dataPath, "can't get repository instance.");
		    }
	}

	 /**
	  * Flattens script argument data into one level of string keys. Plain top-level values keep
	  * their own id, nested objects are named with dots, and array elements get an [i] index only
	  * when the array has more than one element. Example: {no:7, emp:[{name:"a"},{name:"b"}],
	  * dept:[{id:3}]} yields the keys no, emp[0].name, emp[1].name and dept.id. Hashtable refuses
	  * null values, so a null property value throws NullPointerException.
	  */
	 private Hashtable toHashtable(NativeObject paramObj)
	    {
	    	Hashtable hash = new Hashtable();
	    	
	    	String tempStr = "";
	    	
	    	Object[] id_array = paramObj.getIds(); // getting all parameter objects...
	        
	        for ( int idx=0; idx < id_array.length; idx++ )
	        {
	            Object id = id_array [idx];
	            Object valueObj = paramObj.get(id.toString(), paramObj );
	            tempStr = id.toString();
	            
	            if(valueObj instanceof NativeObject)
	            {
	            	flattenInto((NativeObject)valueObj, tempStr, hash);
	            }
	            else if(valueObj instanceof NativeArray)
	            {
	            	NativeArray arrObj = (NativeArray)valueObj;
	            	
	            	for(int i=0; i<arrObj.size(); i++)
	            	{
	            		// Each array element must be a script object; any other element type fails
	            		// this cast with ClassCastException.
	            		NativeObject orgObj = (NativeObject)arrObj.get(i);
	            		String elemName = (arrObj.size() > 1) ? (tempStr + "[" + i + "]") : tempStr;
	            		flattenInto(orgObj, elemName, hash);
	            	}
	            }
	            else
	            {
	            	hash.put(id.toString(), valueObj);
	            }
	        }
	    	
	    	return hash;
	    }
	 
	 /**
	  * Recursive worker for toHashtable. Leaves are stored under parentName + "." + id, nested
	  * objects extend the prefix with ".id", and arrays extend it with ".id" plus "[i]" when they
	  * hold more than one element. For {a:{b:[{c:1},{c:2}]}} under "x", the keys are x.a.b[0].c
	  * and x.a.b[1].c.
	  */
	 private void flattenInto(NativeObject paramObj, String parentName, Hashtable hash)
    {
    	Object[] id_array = paramObj.getIds(); // getting all parameter objects...
        
        for ( int idx=0; idx < id_array.length; idx++ )
        {
            Object id = id_array [idx];
            Object valueObj = paramObj.get(id.toString(), paramObj );
            
            if(valueObj instanceof NativeObject)
            {
            	String childName;
            	// An empty parent name gives the bare id here, but leaves always get parentName
            	// plus a dot, so with an empty parent a leaf key starts with a dot.
            	if(parentName.length() == 0) childName = id.toString();
            	else childName = parentName + ("."+id.toString());
            	flattenInto((NativeObject)valueObj, childName, hash);
            }
            else if(valueObj instanceof NativeArray)
            {
            	String tempStr = parentName;
            	String arrName = "";
            	
            	// 맨처음 앎은 들어오지 않도록 한다. 그리고 부모의 배열 변수명 뒤에 테이블이름.field명으로 구성되도록 한다.
            	if(tempStr.length() == 0)
            	{
            		tempStr = "";
            		arrName = id.toString();
            	}
            	else
            	{
            		tempStr = parentName;
            		arrName = (tempStr + "." + id.toString());
            	}
            	
            	NativeArray arrObj = (NativeArray)valueObj;
            	
            	for(int i=0; i<arrObj.size(); i++)
            	{
            		NativeObject orgObj = (NativeObject)arrObj.get(i);
            		
            		if(arrObj.size() > 1) tempStr = arrName + "[" + (i) + "]";
            		else tempStr = arrName;
            		flattenInto(orgObj, tempStr, hash);
            	}
            }
            else
            {
            	hash.put(parentName + "." + id.toString(), valueObj);
            }
        }
    }
	    
	/**
	 * 메타데이타( transaction set & dac action)를 위한 해당 쿼리 데이터에 
	 * 해당 parameter의 타입을 삽입한다. 
	 * 해당 parameter가 없는 경우 varchar로 한다.
	 * @param parser
	 * @param dataSet
	 * @param argData
	 * @throws OZBindException
	 */
	public Vector parseQuery(OZDataModule parser, OZTransactionSet dataSet, Object argData) throws OZBindException
	{	
		
		// The data store is looked up through the module by the set's name. Only an OZDBMS store
		// supplies decode/encode character sets; otherwise both stay empty for string conversion.
		OZAbstractDataStore dataStore	= (OZAbstractDataStore)parser.getTransactionSet( dataSet.getName() ).getDataStore();
		
		String js_decodeset = "";
		String js_encodeset = "";
		
		if ( dataStore instanceof OZDBMS ) {
			js_decodeset 	        = ((OZDBMS) dataStore).getDecodeSet();
			js_encodeset 	        = ((OZDBMS) dataStore).getEncodeSet();
		}
		String parameter_flag	= parser.getParameterFlag();
		String str 				= dataSet.getQuery(); 
		str 					= Query.unpackLines(str);
			
		// Flag characters come back as their own tokens, so a mark "#name#" arrives as three
		// tokens: "#", "name" and "#". The name is later cut by dropping the first and last
		// character, which expects a one-character flag.
		StringTokenizer token	= new StringTokenizer(str, parameter_flag, true);
		Hashtable argTable = null;
		// In QD-execute mode, values come from the transaction parameter definitions and argData
		// is not read; otherwise argData must be a NativeObject.
		if ( ! dataSet.getIsQDExcute() ) {
			argTable = toHashtable((NativeObject)argData );
		}
		
		ArrayList parameter	= dataSet.getParamters();
		String strParamName	= null;
		
		StringBuffer sf = new StringBuffer();
		// Result layout: one OZDACData per "?" in placeholder order, followed by the rewritten SQL
		// string as the last element.
		Vector retV = new Vector(); 
		
		while (token.hasMoreTokens()) {
			
			String temp = token.nextToken();
			
			if (temp.startsWith(parameter_flag)) {
				
				// Reads the parameter name; the closing flag is read next, and if it is missing
				// the error reports a mark mismatch.
				String paraFirst=temp + token.nextToken();
				String paraResult=paraFirst;
				try {
					String paraSecond=token.nextToken();
					paraResult=paraFirst+paraSecond;
				} catch (NoSuchElementException ne) {
					throw ExceptionFactory.createBindException(26000003,dataSet.getName(),"[Query Parser Error] Does not match the parameter mark." );
				}
				
				if (paraResult.startsWith( parameter_flag )) {
				
					String paramValue = null;
					// 12 is java.sql.Types.VARCHAR, used when no transaction parameter of that
					// name declares a type.
					int dataType =12; 
					
					// With flag "#", paraResult "#OZARG.emp.name#" gives "OZARG.emp.name".
					strParamName = paraResult.substring(1,paraResult.length()-1);
					//Application parameter check
					if(strParamName.startsWith(argPrefix) ){
						strParamName=strParamName.substring(argPrefix.length());
						// The first transaction parameter with the same name wins; it supplies the
						// JDBC type and, in QD-execute mode, the value.
						for(int i=0;i<parameter.size();i++) {
							OZTransactionParameter temmpar = (OZTransactionParameter)parameter.get(i);
							if(temmpar.getName().equals(strParamName) ) {
								dataType = temmpar.getDataType();
								if ( dataSet.getIsQDExcute() ) paramValue = temmpar.getValue();
								break;
							}
						}
						
						sf.append("?");
						
						
						if ( ! dataSet.getIsQDExcute() ) {
							
							Object argValue = argTable.get( strParamName );
							
							// A dotted name with no exact key is accepted only if some key shares
							// its prefix up to the last dot. For "emp.name", any key starting with
							// "emp." means the object was passed without that field, and the value
							// binds as null; no such key is an error. A name without a dot, or one
							// starting with a dot, also binds as null.
							if ( argValue == null && strParamName.indexOf(".") > 0) {
								
								String prefixArgName = strParamName.substring(0,strParamName.lastIndexOf(".")+1);
								Enumeration enumer = argTable.keys();
								boolean argFound = false;
								while( enumer.hasMoreElements() ) {
									String argNM = (String) enumer.nextElement();
									if ( argNM.startsWith(prefixArgName) ) {
										argFound = true;
										break;
									}
								}
								
								if ( ! argFound ) {
									String errorMsg = "[DataSet Name : "+dataSet.getName()+"] : Can not find the "+ strParamName+" in the argument data.";
									log.error(errorMsg);
									throw ExceptionFactory.createBindException(26000003,dataSet.getName(),errorMsg );
								}
							}
							
							
							if ( argValue == null ) {
								paramValue = null;
							} else {
								paramValue = argValue.toString();
							}	

						}
						
						OZDACData ozDacData = new OZDACData(); 
						ozDacData.setFieldName( strParamName );
						ozDacData.setFieldType( dataType );
						
						// Null values, and empty strings for the types isNumericType lists, bind
						// as SQL NULL. Example: "" as INTEGER is null, while "" as VARCHAR goes
						// through convertValue.
						if ( paramValue == null || ( StringUtil2.isNullOrEmpty( paramValue ) && isNumericType( dataType ) ) ) {
							ozDacData.setIsNull(true);
						} else {
							try {
								ozDacData.setFieldData( convertValue( strParamName, dataType, paramValue,js_decodeset, js_encodeset ) ); //convert encoding string type value only, the other is same
								ozDacData.setIsNull(false);
							} catch(Exception e) {
								log.error(e.getMessage(), e);
								throw ExceptionFactory.createBindException(26000003,dataSet.getName(),e.getMessage() );
							}		
						}
						
						retV.add( ozDacData );
						// Without continue, the OZParam. check below would still run on the
						// already-stripped name.
						continue;
					}
					
					//Session parameter check
					if(strParamName.startsWith( paramPrefix ) ){
						
						strParamName=strParamName.substring(paramPrefix.length());
						
						OZField [] fs		= parser.getParameterSet().getDataFields();
						
						OZDACData ozDacData = null;
						
						// If no session parameter has the name, null is added to the vector while
						// a "?" is still written, so later bind values keep their positions.
						for ( int i = 0; i < fs.length; i++) {
							if ( fs[i].getFieldName().equals( strParamName ) ) {
								ozDacData = toDACData(  fs[i] );
								break;
							}
						}
						sf.append("?");
						retV.add( ozDacData );
					}
					
				}else{
					
					if( temp.startsWith("'") || temp.startsWith("\"") )	temp=temp.substring(1,temp.length());
						
					sf.append( (temp.endsWith("'") || temp.endsWith("\""))?temp.substring(0,temp.length()-1):temp);
				}
			}else{
				// Quotes around a mark are removed so the placeholder does not sit inside a string
				// literal: "where a='", the mark, then "' and b=1" become "where a=? and b=1". The
				// leading quote is kept on the first token (sf empty), and the trailing quote is
				// kept on the last token.
				if( sf.length() > 0 && (temp.startsWith("'") || temp.startsWith("\"")) )
					temp=temp.substring(1,temp.length());
				if(token.hasMoreTokens()) {
					temp =	(temp.endsWith("'") || temp.endsWith("\"") )?temp.substring(0,temp.length()-1):temp;
				}
				sf.append(temp);
			}
		}

		retV.add(sf.toString());
			
		return retV;
 	
}
	
	/**
	 * Tells whether an empty string should bind as SQL NULL. It is true for numeric, date/time,
	 * binary, BLOB and CLOB types, and false for character types (NCLOB included) and any type not
	 * listed.
	 */
	private boolean isNumericType(int dataField)
	{
		boolean flag = false;
		
		switch (dataField)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCLOB:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
				break;
			case Types.BIT:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			case Types.CLOB:
				flag = true;
				break;
		}
		return flag;
	}

	
	/**
	 * Turns an argument string into the Java object bound for the JDBC type. Character types and
	 * unlisted types (NUMERIC and DECIMAL among them) stay strings after re-encoding with the data
	 * store's decode/encode sets. Binary types are Base64-decoded, and date and time types are
	 * parsed by OZBasicDataField. Any exception in the main path is logged at debug level and
	 * replaced by a per-type default instead of being thrown.
	 */
	private Object convertValue( String argName, int type, String value,String js_decodeset, String js_encodeset) throws Exception {
		
		 try {
			 
			switch( type ){
			
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
				case java.sql.Types.LONGVARCHAR:
				case java.sql.Types.NCLOB:
				case java.sql.Types.NCHAR:
				case java.sql.Types.NVARCHAR:
				case java.sql.Types.LONGNVARCHAR:
					return StringUtil2.convertEncoding(value,  js_decodeset,js_encodeset);	
				case java.sql.Types.BIT:
					// Only these spellings give false, compared case-insensitively except "0"; any
					// other text, including "abc", gives true.
					if("0".equals(value)||value.equalsIgnoreCase("false")||value.equalsIgnoreCase("no")||value.equalsIgnoreCase("f")||value.equalsIgnoreCase("n")||value.equalsIgnoreCase("0.0")||value.equalsIgnoreCase(".0")){
						return new Boolean(false);
					}
					else{
						return new Boolean(true);
					}
			  	case java.sql.Types.TINYINT:					
					return new Byte(value);
				case java.sql.Types.BIGINT:					
					return new Long(value);
				case java.sql.Types.SMALLINT:
					return new Short(value);
				case java.sql.Types.DOUBLE:
					return new Double(value);
				case java.sql.Types.REAL:
					return new Float(value);
				case java.sql.Types.FLOAT:
					return new Float(value);
				case java.sql.Types.INTEGER:
					return new Integer(value);
				case java.sql.Types.BLOB :
				case java.sql.Types.CLOB :
				case java.sql.Types.LONGVARBINARY:
				case java.sql.Types.BINARY:
				case java.sql.Types.VARBINARY:
					if (value.startsWith( dataUriPrefix ) ||
							value.startsWith( pngDataUriPrefix ) ||
							value.startsWith( jpegDataUriPrefix ) ||
							value.startsWith( jpgDataUriPrefix ) ||
							value.startsWith( gifDataUriPrefix ) ||
							value.startsWith( bmpDataUriPrefix ) ||
							value.startsWith( tiffDataUriPrefix ) ||
							value.startsWith( aacDataUriPrefix ) ) {
						// 8 is the length of ";base64,", so "data:image/png;base64,AAAA" decodes
						// just "AAAA".
						return Base64.decode( value.substring(value.indexOf(";base64,")+8 ));
					} else {
						// Values without one of the listed prefixes are decoded whole, so any
						// other data URI prefix reaches Base64.decode unchanged.
						return Base64.decode( value );
					}
				case java.sql.Types.DATE :
					OZBasicDataField basicField = new OZBasicDataField();
					basicField.setFieldName(argName);
					basicField.setType(type);
					basicField.setValue(value);			
					return basicField.getDateFromSession();
				case java.sql.Types.TIME :
					basicField = new OZBasicDataField();
					basicField.setFieldName(argName);
					basicField.setType(type);
					basicField.setValue(value);			
					return basicField.getTimeFromSession();
				case java.sql.Types.TIMESTAMP:
					basicField = new OZBasicDataField();
					basicField.setFieldName(argName);
					basicField.setType(type);
					basicField.setValue(value);			
					return basicField.getTimestampFromSession();
				default:
					return StringUtil2.convertEncoding(value,  js_decodeset,js_encodeset);
			}
			
		} catch(Exception ne){
			
			// Fallbacks: "" for character types, Integer 0 for every numeric type listed (an
			// Integer even for BIGINT or DOUBLE), null for binary types, and the epoch for date
			// and time. Example: "12x" as BIGINT fails in new Long and binds Integer 0.
			log.debug( argName +" value is invalid." + ne.getMessage() );
			
			switch( type ){
			
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
				case java.sql.Types.LONGVARCHAR:
				case java.sql.Types.NCLOB:
				case java.sql.Types.NCHAR:
				case java.sql.Types.NVARCHAR:
				case java.sql.Types.LONGNVARCHAR:
								
					return "";	
			  	case java.sql.Types.TINYINT:					
				case java.sql.Types.BIGINT:					
				case java.sql.Types.SMALLINT:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.REAL:
				case java.sql.Types.FLOAT:
				case java.sql.Types.INTEGER:			
					return new Integer(0);
								
				case java.sql.Types.CLOB :
				case java.sql.Types.BLOB :
				case java.sql.Types.LONGVARBINARY:
				case java.sql.Types.BINARY:
				case java.sql.Types.VARBINARY:
					return null;
				case java.sql.Types.DATE :
					// Millisecond 0, which is 1970-01-01 UTC.
					return new Date(Long.parseLong("0"));
				case java.sql.Types.TIME :
					// These fallbacks parse again through OZBasicDataField; an exception here is
					// not caught and reaches parseQuery.
					OZBasicDataField basicField = new OZBasicDataField();					
					basicField.setFieldName(argName);
					basicField.setType(type);
					basicField.setValue("00:00:00");			
					return basicField.getTimeFromSession();
				case java.sql.Types.TIMESTAMP:
					basicField = new OZBasicDataField();
					basicField.setFieldName(argName);
					basicField.setType(type);
					basicField.setValue("1970-01-01 00:00:00.000");			
					return basicField.getTimestampFromSession();
				default:
					return "";
			}
			
		}
		
	}		
	
	/**
	 * 데이타 모듈에서 실제 엔진에서 사용되는 필드데이타로 변환
	 * @param field
	 */
	public OZDACData toDACData(  OZField  field ) throws OZBindException {
		
		// Copies the name, type and null flag from the field, then reads the session value in the
		// Java type that matches the JDBC type. Binary types get no data even though the null flag
		// stays false, and unlisted types get the string value. A null field leaves the data unset
		// by this method.
		OZDACData ozdata = new OZDACData();
				
		ozdata.setFieldName(	field.getFieldName());
		ozdata.setFieldType(	field.getFieldType());
		ozdata.setIsNull(		field.isNull() );
		if ( !field.isNull() ) {			
			
			switch ( field.getFieldType() ) {
				/** Constant code for the SQL BIT type: {@value}. */
				case  java.sql.Types.BIT:
					ozdata.setFieldData( new Boolean( field.getBooleanFromSession() ) ); break;				
				/** Constant code for the SQL BIGINT type: {@value}. */
				case  java.sql.Types.BIGINT:
					ozdata.setFieldData( new Long( field.getLongFromSession() ) ); break;
				/** Constant code for the SQL TINYINT type: {@value}. */
				case  java.sql.Types.TINYINT:
					ozdata.setFieldData( new Byte( field.getByteFromSession() ) ); break;		
				/** Constant code for the SQL SMALLINT type: {@value}. */
				case  java.sql.Types.SMALLINT:
					ozdata.setFieldData( new Short( field.getShortFromSession() ) ); break;	
				/** Constant code for the SQL INTEGER type: {@value}. */
				case  java.sql.Types.INTEGER:
					ozdata.setFieldData( new Integer( field.getIntFromSession() ) ); break;			
				/** Constant code for the SQL REAL type: {@value}. */
				case  java.sql.Types.REAL:
					ozdata.setFieldData( new Float( field.getFloatFromSession() ) ); break;
				/** Constant code for the SQL FLOAT type: {@value}. */
				case  java.sql.Types.FLOAT:
					ozdata.setFieldData( new Float(field.getFloatFromSession()) ); break;
				/** Constant code for the SQL DOUBLE type: {@value}. */
				case  java.sql.Types.DOUBLE:
					ozdata.setFieldData( new Double( field.getDoubleFromSession() ) ); break;
				/** Constant code for the SQL DECIMAL type: {@value}. */
				case  java.sql.Types.DECIMAL:				
				/** Constant code for the SQL NUMERIC type: {@value}. */
				case  java.sql.Types.NUMERIC:
					// new BigDecimal throws NumberFormatException for an empty or non-numeric
					// string.
					ozdata.setFieldData( new BigDecimal( field.getStringFromSession() ) ); break;
				/** Constant code for the SQL DATE type: {@value}. */
				case  java.sql.Types.DATE:
					ozdata.setFieldData( field.getDateFromSession() ); break;
				/** Constant code for the SQL TIME type: {@value}. */
				case  java.sql.Types.TIME:
					ozdata.setFieldData( field.getTimeFromSession() ); break;
				/** Constant code for the SQL TIMESTAMP type: {@value}. */
				case  java.sql.Types.TIMESTAMP:
					ozdata.setFieldData( field.getTimestampFromSession() ); break;
				/** Constant code for blob data: {@value}. */
				case  java.sql.Types.BLOB:					
				/** Constant code for clob data: {@value}. */
				case  java.sql.Types.CLOB:
				/** Constant code for the SQL LONGVARBINARY type: {@value}. */
				case  java.sql.Types.LONGVARBINARY:
				/** Constant code for binary data: {@value}. */
				case java.sql.Types.BINARY:
				/** Constant code for binary data: {@value}. */
				case java.sql.Types.VARBINARY:
					ozdata.setFieldData( null ); break;
				default :
					ozdata.setFieldData( field.getStringFromSession() );
			}
		}
		
		return ozdata;
	}

	
}
