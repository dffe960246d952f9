/*
 * Builds the final SQL text for a DAC item by replacing each parameter mark in a template query
 * with literal text instead of a "?" placeholder. buildQuery first collects every mark (opening
 * flag, name, closing flag) and then resolves each one. "@" marks take the item's source or
 * destination values or field names, by position or by name, or the item's extra argument.
 * "OZParam" marks take session parameter values, and "set.field" marks take a dataset field's
 * session value. Values pass through replaceValue, which turns empty values into the SQL keyword
 * null for non-text types or unquoted marks.
 */
package oz.framework.dac;

import java.util.StringTokenizer;
import java.util.Vector;

import oz.dm.OZBindException;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.framework.policy.ExceptionFactory;
import oz.script.builtin.Query;

/**
 * Relies on the inherited replace, indexOf, hasSingleQuato and getIndexFromField helpers.
 */
public class TemplateDACBinder extends	AbstractQueryBuilder{
	
	
	
	/**
	 * A mark without its closing flag makes the extra nextToken calls in the first pass throw
	 * NoSuchElementException. Marks are resolved in the order they appear in the query.
	 */
	@Override
	public String buildQuery(OZDataModule parser,String query, OZDACItem item) 
			throws OZBindException {
		
		String parameterFlag = parser.getParameterFlag();
		final String argPrefix = parameterFlag+"@";//변수 표시가 #일 경우 #@로 표시
		
		int index = -1;
		String str=Query.unpackLines(query);
				
		StringTokenizer token = new StringTokenizer(str, parameterFlag, true);
		int count = token.countTokens();

		Vector vCol = new Vector();

		String paramValue = "";

		
		OZDACData [] _source 		 = item.m_source;
		OZDACData [] _destination 	 = item.m_destination;		
		String _extArg				 = item.extArgument;	
		
		OZDataSet _ds			=	parser.getDataSet( item.dsetName );
		OZField fields[] = _ds.getDataFields();
		
		while (token.hasMoreTokens()) {
			String temp = token.nextToken();

			if (temp.startsWith(parameterFlag)) { 
				temp = temp + token.nextToken() + token.nextToken(); // opening flag, parameter name and closing flag
				vCol.add(temp);
			}
		}

		for (int i = 0; i < vCol.size(); i++) {
			String temp = (String) vCol.elementAt(i);

			if (temp.startsWith(argPrefix)) {
				// The ARG_EXT test looks anywhere in the mark, so any "@" mark containing ARG_EXT
				// is replaced by the extra argument.
				if (temp.indexOf("ARG_EXT") == -1 ) {
					if(temp.startsWith( argPrefix+"ARG_SV" ) ){
						
						// An item of type 1 may not use source marks; the message calls that case
						// DELETE.
						if(item.type == 1 ) throw ExceptionFactory.createBindException("DELETE does not needs source values (#@ARG_SV#)");
						
						// Cuts the flag, "@" and "ARG_SV" (8 characters with a one-character
						// flag), then the closing flag: "#@ARG_SV2#" gives "2", and the result of
						// getIndexFromField is used as a 1-based position in _source.
						String tempNum = temp.substring( ("ARG_SV".length()+2));
					   		   tempNum = tempNum.substring(0, tempNum.length()-1);	//remove closing parameter flag
					
						int num			= getIndexFromField( tempNum ); 
						try {							
							str = replaceValue(str, temp, _source[num-1].toStringData(), findField( fields, _source[num-1] ) );							
						}catch (Exception e) {
							// A bad index surfaces as an exception from the array access. When num
							// exceeds the array length, the message says too few were supplied;
							// otherwise, including num of 0 or less, the original message is kept.
							if ( _source.length-1 < num-1 )
								throw ExceptionFactory.createBindException("number of source values(#@ARG_SVN#) is less than required.");
							else 
								throw ExceptionFactory.createBindException( e.getMessage() );							
						}
					}else if(temp.startsWith( argPrefix+"ARG_SF" )){					
						if(item.type == 1 ) throw ExceptionFactory.createBindException("DELETE does not needs source fields (#@ARG_SF#)");							
						String tempNum = temp.substring( ("ARG_SF".length()+2));
						   	   tempNum = tempNum.substring(0, tempNum.length()-1);	//remove closing parameter flag
						int num			= getIndexFromField( tempNum ); 
						
						try {							
							// SF and DF marks insert the field name itself, not a value, so no
							// null handling applies.
							str = replace(str, temp, _source[num-1].getFieldName() );							
						}catch (Exception e) {
							if ( _source.length-1 < num-1 )
								throw ExceptionFactory.createBindException("number of source fields(#@ARG_SFN#) is less than required.");
							else 
								throw ExceptionFactory.createBindException( e.getMessage() );
						}
						
					}else if(temp.startsWith( argPrefix+"ARG_DV" )){
						String tempNum = temp.substring( ("ARG_DV".length()+2) );
						   tempNum = tempNum.substring(0, tempNum.length()-1);	//remove closing parameter flag
						
						int num			= getIndexFromField( tempNum ); 
						try {							
							str = replaceValue(str, temp, _destination[num-1].toStringData(), findField( fields, _destination[num-1] ));							
						}catch (Exception e) {
							if ( _destination.length-1 < num-1 )
								throw ExceptionFactory.createBindException("number of destination values(#@ARG_DVN#) is less than required.");
							else 
								throw ExceptionFactory.createBindException( e.getMessage() );
						}
						
					}else if(temp.startsWith( argPrefix+"ARG_DF" )){
						
						String tempNum = temp.substring( ("ARG_DF".length()+2));
						   	   tempNum = tempNum.substring(0, tempNum.length()-1);	//remove closing parameter flag
						int num			= getIndexFromField( tempNum ); 
						
						try {							
							str = replace(str, temp,  _destination[num-1].getFieldName());							
						}catch (Exception e) {
							if ( _destination.length-1 < num-1 )
								throw ExceptionFactory.createBindException("number of destination fields(#@ARG_DFN#) is less than required.");
							else 
								throw ExceptionFactory.createBindException( e.getMessage() );
						}
						
					}else if(temp.startsWith( argPrefix+"ARG_S_"	) ){				
						if(item.type == 1 ) throw ExceptionFactory.createBindException("DELETE does not needs source values (#@ARG_S_#)");
						
						String tempNum = temp.substring( ("ARG_S_".length()+2) );	
						   tempNum = tempNum.substring(0, tempNum.length()-1);	
						
						// This overload also receives _source, and its result is used as a 0-based
						// index, unlike the numbered marks above.
						int num			= getIndexFromField( tempNum, _source); 
						try {
							str = replaceValue(str, temp,  _source[num].toStringData(), findField( fields, _source[num] ));
						}catch (Exception e) {
							if ( _source.length-1 < num-1 )
								throw ExceptionFactory.createBindException("number of source values(#@ARG_SVN#) is less than required.");
							else 
								throw ExceptionFactory.createBindException( e.getMessage() );
						}
						
					}else if(temp.startsWith(argPrefix+"ARG_D_")){

						
						String tempNum = temp.substring( ("ARG_D_".length()+2) );
						   tempNum = tempNum.substring(0, tempNum.length()-1);	//remove closing parameter flag
						
						int num			= getIndexFromField( tempNum, _destination); 
						
						
						try {
							str = replaceValue(str, temp, _destination[num].toStringData(), findField( fields, _destination[num] ));
						}catch (Exception e) {
							if ( _destination.length-1 < num-1 )
								throw ExceptionFactory.createBindException("number of destination values(#@ARG_DVN#) is less than required.");
							else 
								throw ExceptionFactory.createBindException( e.getMessage() );
						}
					}
					
				} else {
					// Extra-argument marks are replaced textually with item.extArgument.
					str = replace(str, temp,  _extArg );
				}				
			}else if (temp.startsWith(parameterFlag)) {
				String exp = temp.substring( 1,temp.length()-1);
				if(exp.startsWith("OZParam") ){
					// 8 is the length of "OZParam.", so "OZParam.userId" becomes "userId"; if no
					// parameter has that name, the value stays null.
					exp = exp.substring(8);
					String value = null;
					OZField[] fieldSets = parser.getParameterSet().getDataFields();
					
					for(int k=0;k<fieldSets.length;k++)	{
						if(fieldSets[k].getFieldName().equals(exp)) {
							value = fieldSets[k].getStringFromSession();
							break;
						}
					}
					str = replace(str, temp, value);
				}else{
					// Splits at the first dot: "emp.dept.no" gives set "emp" and field "dept.no".
					index = exp.indexOf(".");	    
					if(index<0)throw ExceptionFactory.createBindException("unknown parameter :"+exp );
					
					String set		=	exp.substring( 0,index);
					String field	=	exp.substring( index+1);
					OZDataSet vSet	= parser.getDataSet(set);
					
					if(vSet==null)	throw ExceptionFactory.createBindException("Set["+set+"] has no value.");
					
					OZField vField = vSet.getField(field);
					
					if(vField==null)	throw ExceptionFactory.createBindException("Field["+field+"] has no value.");
					
					paramValue = vField.getStringFromSession();
					str = replace(str, temp, paramValue);		
				}
				
			}
		}		
		return str;
	}
	
	
	
	/**
	 * field Object를 찾는다.
	 * @param fields
	 * @param ozDacData
	 * @return the field with the same name, or null
	 */
	private OZField findField (OZField [] fields, OZDACData ozDacData ) {
		
		// Returns the first field with the same name; a null result sends replaceValue to plain
		// replace, which has no null handling.
		String fieldName 	= ozDacData.getFieldName();		
		OZField field		= null;
		for (int i = 0; i < fields.length; i++) {
			if(fieldName.equals( fields[i].getFieldName() ) ) {
				field = fields[i];				
				break;
			}
		}
		return field;
	}

	
	/**
	 * 필드 타입에 의해 세션데이타가 변경된다.
	 * @param query
	 * @param src
	 * @param value
	 * @param field
	 * @return the query with every src replaced by the value
	 */
	private String replaceValue(String query, String src,String value, OZField field )
	{

		// Without a field definition, the value is inserted as is.
		if ( field == null ) return replace(query, src, value);
		
		String dst = value;
		boolean isNumaricType	= isNumericType(field.getFieldType() );
		// For non-text types an empty value becomes the keyword null: "" for INTEGER is inlined as
		// null, not ''.
		if ( isNumaricType && dst.length() ==0 ) dst = "null";
		
	    char[] baseChar = query.toCharArray();
	    StringBuffer buffer = new StringBuffer();
	    char[] patChar = src.toCharArray();
	    int i = 0;
	    int j = 0;
	    int base_idx=0;
	    while ((j = indexOf(baseChar, patChar, i)) >= 0) {
	    	int beforeidx 	= j-1;
	    	int afteridx	= j+patChar.length;
	    	// For text types, an empty value becomes null only when hasSingleQuato is false for
	    	// the positions just before and after the match. Since dst is reassigned, once it
	    	// becomes "null" every later match in this query also gets "null".
	    	if ( ! isNumaricType && !hasSingleQuato( baseChar,beforeidx,afteridx ) && dst !=null && dst.length() == 0 ) dst = "null";  
	       	// Copies the text between the previous match and this one, then the value; i then
	       	// moves past the mark.
	       	buffer.append(new String(baseChar, i, (j - i)));
	    	buffer.append(dst);
	    	base_idx=j;
	    	i = j + patChar.length;
	    }
	    if ( j < 0 ){
	    	base_idx=0;
	    }
	    
	    // Appends the text after the last match, or the whole query if nothing matched.
	    buffer.append(new String(baseChar, i, baseChar.length - i));
	    return new String(buffer.toString());
	    
	}

	/**
	 * Types whose empty value is written as null.
	 */
	private boolean isNumericType(int type)
	{
		// Covers the same types as QueryParameterBuilder.isNumericType; character types and
		// anything unlisted return false.
		switch (type)
		{
			case java.sql.Types.BIT:
			case java.sql.Types.TINYINT:
			case java.sql.Types.BIGINT:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.BINARY:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.FLOAT:
			case java.sql.Types.REAL:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.DATE:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.BLOB:
			case java.sql.Types.CLOB:
				return true;
			default:
				return false;
		}
	}

}
