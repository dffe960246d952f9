/*
 * Reads the current value of a named field and pushes it, converted by its field type, onto the
 * parser stack. When the parser has no HCDataSet, it looks up the table by tableName in the data
 * module; otherwise it reads the field from that HCDataSet. Static helpers split a qualified name
 * at a dot and test names against an allowed list.
 */
package oz.script.builtin;

import oz.dm.OZBindException;
import oz.dm.hc.HCField;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;

public class FieldReference extends Expression {
	String schemaName;
	String catalogName;
	String tableName;
	String fieldName;
	boolean nullable;
 	
	int fieldType;
	
	public FieldReference(Environment2 env, int i_) {
		super(env, i_);		
	}
	
	@Override
	public void execute() throws ScriptException {				
		if(parser.hcDataSet==null) {
			// from oz
			OZDataSet dataSet=parser.dataModule.getDataSet(tableName);
						
			if(dataSet==null) {
				throw new ScriptException(line, column,3, "unknown table or table is null: "+tableName);
			}
			
			OZField ozField= dataSet.getField(fieldName);
			
			if(ozField==null) {
				throw new ScriptException(line, column,3, "unknown field or field is null[OZField]: "+fieldName);
			}
			String value_=null;
			try {
				// fieldType is overwritten on every execution with the type of the field just
				// read.
				fieldType=ozField.getFieldType();
				value_=ozField.getStringFromSession();
			}catch(OZBindException e) {
				throw new ScriptException(line	, column,3, e.getMessage());
			}
					
			parser.stack.push(SymbolNode.convertValue(parser.sourceName,fieldName,value_,fieldType,line,column,null, ozField));
		}else{
			if(parser.hcDataSet==null) {
				throw new ScriptException(line, column,3, "HCDataSet is null. you must select a dataset: ");
			}
			// from HCDataSet
			HCField hcField= parser.hcDataSet.getField(fieldName);
			
			if(hcField==null) {
				throw new ScriptException(line, column,3, "unknown field of field is null[HCField]: "+fieldName);
			}
			
			fieldType=hcField.getFieldType();
			String value_=hcField.getString();
					
			parser.stack.push(SymbolNode.convertValue(parser.sourceName,fieldName,value_,fieldType,line,column,hcField, null));
		}
	}
	
	public static String[] splitQualifiedName(String qualifiedName) {
		String[] result=new String[2];
		// Searching from index 1 means a leading dot is never a split point: "t.f" gives ["t",
		// "f"], "a.b.c" gives ["a", "b.c"], and ".f" gives [null, ".f"].
		int idx=qualifiedName.indexOf(".",1);
		if(idx>0) {
			result[0]=qualifiedName.substring(0,idx);
			result[1]=qualifiedName.substring(idx+1,qualifiedName.length());
		}else {
			result[0]=null;
			result[1]=qualifiedName;
		}
		return result;
	}
	
	static boolean containsName(String[] allowedFieldNamesOrNull, String name, String tabname,  String absTabname) {
		boolean result=false;
 
		
		// A null list allows every name.
		if(allowedFieldNamesOrNull==null) {
			return true;
		}
		
		if(name==null) { name=""; }
				
		if(tabname==null) {tabname="";}
		if(absTabname==null) { absTabname=""; }
		// Nulls count as empty and the three parts are joined with no separator, so "f", "t", null
		// must match an entry "ft" exactly.
		String aName=name+tabname+absTabname;
		for(int i=0;i<allowedFieldNamesOrNull.length;i++) {				
			if(allowedFieldNamesOrNull[i].equals(aName)){
				result=true;
				break;
			}
		}
		return result;
	}
}
