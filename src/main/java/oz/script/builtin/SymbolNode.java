/*
 * Resolves a script identifier to a value and pushes it onto the parser's stack. When lookupGlobal
 * is false the identifier is looked up in the parser's locals and that node's value is pushed.
 * Otherwise an identifier starting with symbol plus '@' is read from the parser's argument arrays
 * or external value, and any other identifier is read as a data set field, either from a data
 * module data set's session or from the current HCDataSet. Calculated fields go through
 * calculateField and other field text through convertValue, optionally after the security
 * converter set up once when the class loads.
 */
package oz.script.builtin;

import com.ralreto.log4oz.OZLog;

import java.sql.Types;
import java.util.Hashtable;

import oz.dm.OZBindException;
import oz.dm.hc.HCDataSet;
import oz.dm.hc.HCField;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.framework.log.OZLogManager;
import oz.framework.policy.IUserSecurityDataField;
import oz.server.ResourceManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * forms an identifier node to be evaluated as expressions.
 * possible identifiers are
 * - a variable looked up in the parser's symbol table
 * - an argument reference of the form symbol@ARG_..., read from the parser's
 *   source/destination values and fields or its external value
 * - a field of a data set, read from the session or from the current HCDataSet
 */
public class SymbolNode extends Expression {
	
	/**
	 * Set only by the static block; when true, values read from the current HCDataSet may be
	 * passed through securityDataField.
	 */
	private static boolean securityDataFieldEnabled = false;
	
	private static IUserSecurityDataField securityDataField = null;
	
	/**
	 * Passed to the security converter on each decryption.
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".script.server.ASTId");
	
	static{
		// With no ResourceManager instance at class load, decryption stays off for the life of the
		// class; the check is never repeated.
		if(ResourceManager.getInstance()!=null){
			if(ResourceManager.getInstance().getSecurityPolicyManagerEx().isUserSecurityDataFieldEnabled()){
				securityDataFieldEnabled = true;
				securityDataField = ResourceManager.getInstance().getSecurityPolicyManagerEx().getUserSecurityDataField();
			}
		}
	}
	
	private String symbol;

	 /**
     * constructor for Identifier
     */ 
    public SymbolNode(int l, String sym) {
        // Passes no environment to Expression and selects local lookup.
        super(l);
        lookupGlobal = false;
		symbol = sym;
    }
    
    /**
     * constructor for Identifier
     */ 
    public SymbolNode(Environment2 parser, int l, String sym) {
        super(parser, l);
		symbol = sym;
    }
      
	public int typeCode = 0;
	
	// argument names following symbol@ in an identifier
	private final String argExt="ARG_EXT";
	private final String argSf="ARG_SF";
	private final String argSv="ARG_SV";
	private final String argDf="ARG_DF";
	private final String argDv="ARG_DV";	
	/**
	 * ARG_S_ and ARG_D_ are followed by a field name rather than a number; the name is mapped to a
	 * position in the matching field array.
	 */
	private final String argSPrefix="ARG_S_";
	private final String argDPrefix="ARG_D_";

	/**
	 * Full text looked up in locals or matched against the argument prefixes.
	 */
	String identifier;
	String sourceName;
	
	/**
	 * When null, or equal ignoring case to the current HCDataSet's name, the field is read from
	 * that HCDataSet; otherwise from the data module's data set of this name.
	 */
	String dataSetName;
	String fieldName;

	@Override
	public void execute() throws ScriptException {
		// Every argument reference must begin with this, e.g. '#@' when symbol is '#'.
		String srcRefString = this.symbol + "@";
		if (!lookupGlobal) {
            // A name missing from locals throws instead of pushing null.
            SymbolNode node = (SymbolNode)this.parser.locals.get(this.identifier);
            if (node == null) {
                throw new ScriptException(
                    line, column, 2, 
                    parser.sourceName + ": undefied symbol: '" + this.identifier + "'"
                );
            }
            this.parser.stack.push(node.value);
        } else {
			
			if (this.identifier.startsWith(this.symbol+"@")) {
				
				// ARG_EXT is matched anywhere in the identifier and checked before the others, so
				// it takes precedence.
				if( this.identifier.indexOf(argExt) >= 0 ) {
        			this.parser.stack.push(this.parser.extValue);
        		} else if (this.identifier.startsWith(srcRefString+argSv)) {
        			// The offset length+2 skips symbol, '@' and the argument name for a
        			// one-character symbol, and the last character is dropped as a closing mark:
        			// '#@ARG_SV3#' gives '3#', then '3'.
        			String temp = this.identifier.substring(argSv.length()+2);
        			
        			int seq = parseIndex( temp.substring(0, temp.length()-1) );
        			// N is 1-based: with 2 source values N=2 reads index 1, and N=3 throws because
        			// 1 < 2.
        			if( (this.parser.sourceValues.length-1) < seq-1 )
        				throw new ScriptException(
                            line, column, 3, 
                            "number of source values(#@" + argSv + "N#) is less than required."
                        );
        				
            		this.parser.stack.push( this.parser.sourceValues[seq-1] );
        		} else if (this.identifier.startsWith( srcRefString+argSf)) {
        			String temp = this.identifier.substring(argSf.length()+2);
        			
        			int seq = parseIndex( temp.substring(0, temp.length()-1) );
        			if( (this.parser.sourceFields.length-1) < seq-1 )
        				throw new ScriptException(
                            line, column, 3, 
                            "number of source fields(#@" + argSf + "N#) is less than required."
                        );
            		// Pushes the field name itself, not the field's value.
            		this.parser.stack.push( this.parser.sourceFields[seq-1] );
        		} else if (this.identifier.startsWith( srcRefString+argDv)) {
        			String temp = this.identifier.substring(argDv.length()+2);
        			
        			int seq = parseIndex( temp.substring(0, temp.length()-1) );
        			if( (this.parser.destinationValues.length-1) < seq-1 )
        				throw new ScriptException(
                            line, column, 3, 
                            "number of destination values(#@" + argDv + "N#) is less than required."
                        );
            		// Same 1-based rule as the source values, against the destination arrays.
            		this.parser.stack.push( this.parser.destinationValues[seq-1] );
        		} else if (this.identifier.startsWith( srcRefString+argDf)) {
        			String temp = this.identifier.substring(argDf.length()+2);
        			
        			int seq = parseIndex( temp.substring(0, temp.length()-1) );
        			if( (this.parser.destinationFields.length-1) < seq-1 )
        				throw new ScriptException(
                            line, column, 3, 
                            "number of destination fields(#@" + argDf + "N#) is less than required."
                        );
            		this.parser.stack.push( this.parser.destinationFields[seq-1] );
        		} else if (this.identifier.startsWith( srcRefString+argSPrefix)) {
        			String temp = this.identifier.substring(argSPrefix.length()+2);
        				
        			// '#@ARG_S_qty#' finds 'qty' in sourceFields by exact, case-sensitive match
        			// and reads sourceValues at that same position; an unknown name throws in
        			// indexOf.
        			int seq = indexOf(temp.substring(0, temp.length()-1), this.parser.sourceFields);
        			
        			// seq is a zero-based index here
        			if( (this.parser.sourceValues.length-1) < seq )
        				throw new ScriptException(
                            line, column, 3, 
                            "number of source values(#@" + argSv + "N#) is less than required."
                        );
        			
            		this.parser.stack.push( this.parser.sourceValues[seq] );
        		} else if (this.identifier.startsWith( srcRefString+argDPrefix) ) {
        			String temp = this.identifier.substring(argDPrefix.length()+2);
			
        			// Destination counterpart: the position found in destinationFields selects the
        			// entry in destinationValues.
        			int seq =  indexOf(temp.substring(0, temp.length()-1), this.parser.destinationFields) ;
        			// seq is a zero-based index here
        			if( (this.parser.destinationValues.length-1) < seq )
        				throw new ScriptException(
                            line, column, 3, 
                            "number of destination values(#@" + argDv + "N#) is less than required."
                        );
            		this.parser.stack.push( this.parser.destinationValues[seq] );
        		}
				
				// Argument references never fall through to the field lookup below.
				return;
			}
			
			int fieldType;
			String sValue = null;
			
			int loc = 0;
            HCField field=null;
            OZField field2=null;
            
			// A field of a data set other than the current HCDataSet is read from the session.
			if( this.dataSetName != null
					&& ( this.dataSetName == null
						|| this.parser.hcDataSet == null
						|| !this.dataSetName.equalsIgnoreCase(this.parser.hcDataSet.getName()) ) ) {
					
			        OZDataSet ozDs = this.parser.dataModule.getDataSet(this.dataSetName);
			        if (ozDs == null) {
			            throw new ScriptException(
			            	line, column, 3, 
			            	"unknown table or table is null: " + this.dataSetName
                        );
			        }
					
			        field2 = ozDs.getField(this.fieldName);
		            if (field2 == null) {
		            	// A missing field of the data set named OZParam gets its own message about
		            	// parameters sent by the client.
		            	if(ozDs.getName().equals("OZParam")){
		            		throw new ScriptException(
	    		            	line, column, 3, 
	    		            	"ODI Parameter '"+this.fieldName+"' is missing. \n" +
	    		        	"please check that the client sent ALL of ODI Parameter" );
		            	}else{
		            		throw new ScriptException(
	    		            	line, column, 3, 
	    		            	"unknown field or field is null[OZField]: " + this.fieldName
	                        );
		            	}
		            }

			    try{
				fieldType = field2.getFieldType();
				// Date, time and timestamp values are pushed as read, with a NullValue in place of
				// null; other types are read as text and converted by convertValue.
				switch( fieldType ) {
					case Types.DATE:
						Object dateValue = field2.getDateFromSession();
						this.parser.stack.push( (dateValue==null)?new NullValue():dateValue);
						break;
					case Types.TIME:
						Object timeValue = field2.getTimeFromSession();
						this.parser.stack.push( (timeValue==null)?new NullValue():timeValue);
						break;
					case Types.TIMESTAMP:
						Object timestampValue = field2.getTimestampFromSession();
						this.parser.stack.push( (timestampValue==null)?new NullValue():timestampValue);
						break;
					default:
						sValue = field2.getStringFromSession();
						this.parser.stack.push(
							convertValue( 
								this.parser.sourceName, this.fieldName, sValue, 
								fieldType, line, column, null, field2
                            )
                        );
				}
			    }catch(OZBindException e){
			    	// A bind failure is rethrown as a ScriptException with the same message.
			    	throw new ScriptException(
    		            	line, column, 3, 
    		            	e.getMessage());
			    }
			}
			else {
									
					// Without a selected HCDataSet no field can be read.
					if (this.parser.hcDataSet == null) {
						throw new ScriptException(
							line, column, 3, 
							"HCDataSet is null. you must select a dataset: "
                        );
			        }
			        field = this.parser.hcDataSet.getField(this.fieldName);
			        if (field == null){
			            throw new ScriptException(
			                line, column, 3, 
			                "unknown field name [HCField]: " + this.fieldName
			            );
			        }
					
					
					fieldType = field.getFieldType();
					
					/*
					 * In case this field is calculated field (type 2),
					 * it is proceeded with special handling.
					 */
					if( field.getType() == 2 ) { 
						// Any failure while calculating is replaced by one message naming the
						// field.
						try {
							this.parser.stack.push(calculateField( this.parser.dataModule, this.parser.sourceName, this.parser.hcDataSet, field, this.fieldName, line, column ));
						} catch(Exception e) {	
							throw new ScriptException(line, column, 3, "Value of CalculatedField value is null !"+this.fieldName);
						}
					} else {
						Object dateValue, timeValue, timestampValue, cDValue;
						
						// Reset on each read, so only a matching data-set field marked for
						// decryption turns conversion on.
						boolean isDecrypt = false;
						switch( fieldType ) {
							case Types.DATE:
								dateValue = field.getDate();
								
								if(securityDataFieldEnabled) {
											// The flag comes from the first field, compared
											// ignoring case, of the data set named
											// currentDataSetName.
											OZField[] ozFields = this.parser.dataModule.getDataSet(this.parser.currentDataSetName).getDataFields();
											
											for(int i=0; i<ozFields.length; i++) {
												if(field.getFieldName().equalsIgnoreCase(ozFields[i].getFieldName())) {
													isDecrypt = ozFields[i].IsDecrypt();
													break;
												}
											}
											
											if(isDecrypt) {
												// After conversion the value is pushed as a String,
												// no longer as a date.
												dateValue = securityDataField.convert(cat, null, null, dateValue, field.getFieldName(), field.getFieldType()).toString();
											}
								}
								
								this.parser.stack.push( (dateValue==null)?new NullValue():dateValue);
								break;
							case Types.TIME:
								timeValue = field.getTime();
								
								if(securityDataFieldEnabled) {
											OZField[] ozFields = this.parser.dataModule.getDataSet(this.parser.currentDataSetName).getDataFields();
											
											for(int i=0; i<ozFields.length; i++) {
												if(field.getFieldName().equalsIgnoreCase(ozFields[i].getFieldName())) {
													isDecrypt = ozFields[i].IsDecrypt();
													break;
												}
											}
											
											if(isDecrypt) {
												// As with dates, a converted time is pushed as its
												// String form.
												timeValue = securityDataField.convert(cat, null, null, timeValue, field.getFieldName(), field.getFieldType()).toString();
											}
								}
								
								this.parser.stack.push( (timeValue==null)?new NullValue():timeValue);
								break;
							case Types.TIMESTAMP:
								timestampValue = field.getTimestamp();
								
								if(securityDataFieldEnabled) {
											OZField[] ozFields = this.parser.dataModule.getDataSet(this.parser.currentDataSetName).getDataFields();
											
											for(int i=0; i<ozFields.length; i++) {
												if(field.getFieldName().equalsIgnoreCase(ozFields[i].getFieldName())) {
													isDecrypt = ozFields[i].IsDecrypt();
													break;
												}
											}
											
											if(isDecrypt) {
												// A converted timestamp is likewise pushed as a
												// String.
												timestampValue = securityDataField.convert(cat, null, null, timestampValue, field.getFieldName(), field.getFieldType()).toString();
											}
								}
								
								this.parser.stack.push( (timestampValue==null)?new NullValue():timestampValue);
								break;
							default:
								cDValue = field.getString();
								
								if(securityDataFieldEnabled) {
											OZField[] ozFields = this.parser.dataModule.getDataSet(this.parser.currentDataSetName).getDataFields();
											
											for(int i=0; i<ozFields.length; i++) {
												if(field.getFieldName().equalsIgnoreCase(ozFields[i].getFieldName())) {
													isDecrypt = ozFields[i].IsDecrypt();
													break;
												}
											}
											
											if(isDecrypt) {
												// The converted text replaces the raw string, so
												// convertValue below parses the converted form.
												cDValue = securityDataField.convert(cat, null, null, cDValue, field.getFieldName(), field.getFieldType()).toString();
											}
								}
									
								this.parser.stack.push(
									convertValue( 
											this.parser.sourceName, this.fieldName, (String)cDValue, 
											fieldType, line, column, field, null 
									)
								);
						}
					}
			}
		
		}
	}
    
	/**
	 * Returns a calculated field's value for the current row, compiling its script once per field
	 * name and storing one result per row on the data set.
	 */
	public static Object calculateField( 
		OZDataModule dataModule,  
		String name, 
		HCDataSet hcDataSet, 
		HCField hcField,
		String fieldName, 
		int line, 
		int column 
	) throws ScriptException {
		ParsedCall calfieldScript;
		Object value = null;
		// Compiled scripts are cached on the data set by field name; the table is created on first
		// use.
		Hashtable cfh = hcDataSet.getCalfieldScriptHash();
		if(cfh == null) {
			cfh = new Hashtable();
			hcDataSet.setCalfieldScriptHash(cfh);
		}
		
		// Used as the index into the per-row result array.
		int currentRow = hcDataSet.getRowNo2()-1;
		if((calfieldScript = (ParsedCall)cfh.get(fieldName)) == null) {
			calfieldScript = new ParsedCall();
			// One result slot per row, sized from the row count when the script is first compiled.
			calfieldScript.args = new Object[hcDataSet.getRowCount()];
		
			if(calfieldScript.args[currentRow]!=null) {
				return calfieldScript.args[currentRow];
			}
			
			String scriptString = hcField.getString();
			
			// The script text must start with '!'; any other first character throws.
			if( scriptString.charAt(0)!='!') {
				throw new ScriptException(
						line, column, 3, 
						"the scripting code is insane field : '" + fieldName + "' : code ["+
						scriptString+"]"
                    );
			}
			
			calfieldScript.query  = new Query(
				dataModule, hcDataSet, "CalculatedField:" + name + ":" + fieldName, scriptString
            );
			try {
				calfieldScript.query.parse();
				calfieldScript.query.parser.currentDataSetName = name;
			} catch(QueryException e) {
				// Parse failures are printed and then rethrown with the field name and script
				// text.
				e.printStackTrace();
				throw new ScriptException(
						line, column, 3, 
						"fail to init calculated field script : '" + fieldName + "' : code ["+
								scriptString+"]:"+e);
			}			
			// Cached only after a successful parse, so a failed script is parsed again on the next
			// call.
			cfh.put(fieldName, calfieldScript);
		}
		
		// evaluate the rows before the current one that have no value yet
		if(currentRow > 0 && calfieldScript.args[currentRow-1]==null) {
			int i = 0;
			for(; i<currentRow; i++) {
				if(calfieldScript.args[i]==null) 
					break;
			}
			
			for(; i<currentRow; i++) {
				calfieldScript.query.evaluate();
				calfieldScript.args[i] =calfieldScript.query.getResult();
			}
		}
		
		// The current row is evaluated on every call, replacing any stored result, which is then
		// returned.
		calfieldScript.query.evaluate();
		calfieldScript.args[currentRow] = calfieldScript.query.getResult();
		
		return calfieldScript.args[currentRow];
	}

	/**
	 * Turns a field's text into the script value for its SQL type; unsupported types throw.
	 */
	public static Object convertValue( String name, String fieldName, String sValue, int fieldType, int line, int column, HCField field, OZField field2 ) throws ScriptException {
		int iValue = 0;
		double dValue = 0;

		switch( fieldType )
		{
			case Types.BIT:
				// Only 'true' in any case gives true; null and any other text give false.
				return new Boolean( "true".equalsIgnoreCase(sValue) );
			case Types.INTEGER:
				try {
					// Null gives 0 and '12' gives 12, while '12.0' or 'abc' throws.
					iValue = (sValue == null ? 0 : Integer.parseInt( sValue ));
				} catch(NumberFormatException e){
					throw new ScriptException(
						line, column, 3, 
						name + "Parse to INT failed for the string: " + sValue
                    );
				}
				return new Integer( iValue );
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.BIGINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.DOUBLE:
				try {
				//
				// String is to be Doubled!
				//
					dValue = (sValue == null ? 0 : Double.valueOf(sValue).doubleValue());
				}catch(NumberFormatException e){
					if(sValue.length()==0){
						dValue = (double)0;
					}else {
						throw new ScriptException(
							line, column, 3, 
							name + "Parse to DOUBLE failed for the string: " + sValue
						);
					}
				}
				
				return new Double( dValue );
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				// Null text becomes an empty string.
				if(sValue == null) {
					return new String("");
				} else {
					return new String( sValue );
				}
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.NULL:
			case Types.OTHER:
				// These types leave the switch and reach the unsupported-type exception.
				break;
			case Types.DATE: 
				try{
					// The date comes from the field object, field2 when given, not from sValue,
					// which only decides the fallback on failure.
					if( field2 != null ){
						return new java.util.Date( field2.getDate().getTime() );
					}else{
						return new java.util.Date( field.getDate().getTime() );
					}
				} catch(Exception e) {
					e.printStackTrace();
					// On failure a null or empty sValue gives Date(0), the epoch; other text
					// rethrows.
					if (sValue == null || sValue.length() == 0) {
						return new java.util.Date(0);
					} else {
						throw new ScriptException(
							line, column, 3,
							name + ": fail to get Date value from '" + fieldName + "': " + e
                        );
					}
				}
			case Types.TIME: 
				try{
					if( field2 != null ){
						// A TIME value is also returned as a java.util.Date.
						return new java.util.Date( field2.getTime().getTime() );
					}else{
						return new java.util.Date( field.getTime().getTime() );
					}
				} catch(Exception e) {
					e.printStackTrace();
					if (sValue == null || sValue.length() == 0) {
						return new java.util.Date(0);
					} else {
						throw new ScriptException(
							line, column, 3, 
							name + ": fail to get Date value from '" + fieldName + "': " + e
                        );
					}
				}

			case Types.TIMESTAMP: 
				try{
					if( field2 != null ){
						return new java.util.Date( field2.getTimestamp().getTime() );
					}else{
						return new java.util.Date( field.getTimestamp().getTime() );
					}
				} catch(Exception e) {
					if (sValue == null || sValue.length() == 0) {
						return new java.util.Date(0);
					}
					// a non-empty value that cannot be read as a timestamp is read as a number
					try {
						dValue = Double.valueOf(sValue).doubleValue();
					} catch(NumberFormatException e2) {
						throw new ScriptException(
							line, column, 3, 
							name + "Parse to DOUBLE failed for the string: " + sValue
						);
					}
					// The result is then a Double, not a Date, e.g. '1.5' gives 1.5.
					return new Double( dValue );
				}
		}
		
		throw new ScriptException(
			line, column, 3, name + "unsupported data type: " + fieldName	
        );
	}

	/**
	 * parses the numeric suffix of an argument reference.
	 */
	private int parseIndex( String numStr ) throws ScriptException {
		try {
			// Any parse failure, including null text, becomes a ScriptException.
			return Integer.parseInt( numStr );
		} catch( Exception e ) {
			throw new ScriptException(
				line, column, 3, "no identical field name for '" + numStr + "'"
                );
		}
	}

	/**
	 * returns the index of 'fieldName' in the given array.
	 */
	private int indexOf( String fieldName, String[] obj ) throws ScriptException {
		// Returns the first exact, case-sensitive match.
		for( int i = 0 ; i < obj.length ; i++ )
			if( obj[i].equals( fieldName ) )
				return i;

		throw new ScriptException(
			line, column, 3, "no identical field name for '" + fieldName + "'" 
        );
	}
	
	/**
	 * if false, the symbol value is looked up in the parser's symbol table;
	 * otherwise it is read from the arguments or from a data set field.
	 */
	boolean lookupGlobal = false;
	/**
	 * Pushed by execute when this node is found in the parser's locals.
	 */
	public Object value;
}
