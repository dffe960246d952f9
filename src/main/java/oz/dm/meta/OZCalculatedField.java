/*
 * Computes the value of a calculated field when it is asked for and returns it through the typed
 * getters. Each getter calls toAttributeList. That method either fires JavaScript event 4001
 * through the data module's script module, or evaluates the expression itself. An expression with
 * a leading '!' runs as a Query script; any other expression goes to an ExpressionParser whose
 * parameter references are filled with the string values of the named data set fields. The
 * expression text is gathered by addChars and fixed by completeText, and the parser, script and
 * parameter references are built once and reused.
 */
package oz.dm.meta;

import com.ralreto.log4oz.OZLog;

import java.io.PrintStream;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Hashtable;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.intermediate.IBasicField;
import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import parser.server.ExpressionParser;
import oz.script.builtin.Query;
import oz.script.builtin.ScriptException;
import oz.script.builtin.QueryException;
import oz.script.js.Event;
import oz.script.js.OZJavaScriptException;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZCalculatedField represents &lt;OZCalculatedField&gt;.
 *
 * Its value comes from an expression, evaluated by the expression parser,
 * by a script or by the JavaScript module of the data module.
 */
public class OZCalculatedField extends OZAbstractField implements OZTextable {
	/**
	 * Collects the text passed to addChars or setTextBuff; completeText trims it and stores it as
	 * the expression.
	 */
	private StringBuffer textBuffer = new StringBuffer();
    private String              expression;
    /**
     * Created on the first parser evaluation and reused afterwards, with the expression set on it
     * again on every call.
     */
    private ExpressionParser    parser          = null;
    /**
     * Built and parsed on the first runScript call; later calls reuse the parsed script and only
     * evaluate it again.
     */
    private Query            script          = null;
    
    /**
     * Filled by parseParams and aligned by index with paramRefs: for the reference dsMain.Name,
     * paramDataSets holds dsMain and paramFields holds Name.
     */
    private String[]            paramDataSets;
    private String[]            paramFields;
    /**
     * Parameter references such as dsMain.Name, taken from the parser the first time only and kept
     * for later evaluations.
     */
    private String[]            paramRefs       = null;
    /**
     * Selects the JavaScript event path in toAttributeList and in getWebServiceValue.
     */
    private boolean             javaScript;
    /**
     * Starts at -1 and is raised by one before each JavaScript evaluation, so the first evaluation
     * sees 0.
     */
    protected int rowIndex = -1;
    
    /**
     * logger
     */
    private static OZLog log = 
        OZLogManager.getLogger(
            OZSERVERFRAMEWORKVER.getLogVer() + ".dm.meta.Calculated-Field"
        );
    
    public int getType() {
        return 2; 
    }
    
    public boolean isNull() {
        //////////////////////////////////////////////////////////////
        // NOTE: The CalculateField is not allow to be null
        //////////////////////////////////////////////////////////////
    	return false;
    }
    
    @Override
    public IBasicField getBCField() {
        // Adds the expression to the intermediate field that the superclass builds.
        IBasicField intermediate = super.getBCField();
        intermediate.SetExpr(expression);
        return intermediate;
    }

    public String getString() throws OZBindException {
        // Relies on toString of the evaluated result, so a String result comes back unchanged.
        return toAttributeList().toString();
    }

    public java.sql.Date getDate() throws OZBindException {
        Object retObj = toAttributeList();
        // A String result must be in yyyy-[m]m-[d]d form for Date.valueOf; any other result is
        // read as a java.util.Date, and its millisecond time is copied.
        if (retObj instanceof String) {
            return java.sql.Date.valueOf(retObj.toString());
        } else {
            return new java.sql.Date(((java.util.Date) retObj).getTime());
        }
    }

    public java.sql.Time getTime() throws OZBindException {
        Object retObj = toAttributeList();
        // A String result must be in hh:mm:ss form for Time.valueOf.
        if (retObj instanceof String) {
            return java.sql.Time.valueOf(retObj.toString());
        } else {
            return new java.sql.Time(((java.util.Date) retObj).getTime());
        }
    }

    public java.sql.Timestamp getTimestamp() throws OZBindException {
        Object retObj = toAttributeList();
        // A String result must be in yyyy-[m]m-[d]d hh:mm:ss[.f...] form for Timestamp.valueOf.
        if (retObj instanceof String) {
            return java.sql.Timestamp.valueOf(retObj.toString());
        } else {
            return new java.sql.Timestamp(((java.util.Date) retObj).getTime());
        }
    }

    /**
     * The non-string branch accepts any Number, such as an Integer or a Double result.
     */
    public byte getByte() throws OZBindException {
        Object retObj = toAttributeList();
        if (retObj instanceof String) {
            return Byte.parseByte(retObj.toString());
        } else {
            // byteValue keeps only the low eight bits, so a Double of 300.0 becomes 44, and 3.9
            // becomes 3.
            return ((Number) retObj).byteValue();
        }
    }

    public short getShort() throws OZBindException {
        Object retObj = toAttributeList();
        if (retObj instanceof String) {
            return Short.parseShort(retObj.toString());
        } else {
            return ((Number) retObj).shortValue();
        }
    }

    public int getInt() throws OZBindException {
        Object retObj = toAttributeList();
        if (retObj instanceof String) {
            return Integer.parseInt(retObj.toString());
        } else {
            // intValue truncates toward zero, so a Double of 2.7 gives 2 and -2.7 gives -2.
            return ((Number) retObj).intValue();
        }
    }

    public long getLong() throws OZBindException {
        Object retObj = toAttributeList();
        if (retObj instanceof String) {
            return Long.parseLong(retObj.toString());
        } else {
            // A non-String result is read as a Double here; 2.9 yields 2.
            return ((Double) retObj).longValue();
        }
    }

    public float getFloat() throws OZBindException {
        Object retObj = toAttributeList();
        if (retObj instanceof String) {
            return Float.valueOf(retObj.toString()).floatValue();
        } else {
            return ((Double) retObj).floatValue();
        }
    }

    public double getDouble() throws OZBindException {
        Object retObj = toAttributeList();
        if (retObj instanceof String) {
            return Double.valueOf(retObj.toString()).doubleValue();
        } else {
            return ((Double) retObj).doubleValue();
        }
    }

    public boolean getBoolean() throws OZBindException {
        return false;
    }

    /**
     * Takes the JavaScript path when javaScript is set. Otherwise it runs the expression directly
     * as a Query script, without the '!' check or the parser. Any failure is logged under message
     * 10101008, and the method returns null instead of throwing.
     */
    public Object getWebServiceValue() {
        Object retObj = null;
        try {
             if (javaScript) {
                 retObj = toAttributeList();
             } else {
                 retObj = runScript();
             }
            return retObj;
        } catch (Exception e) {
        	String errorMsg = "["+("Script : ")+expression+"] " + ("Srcipt Error.");
           	log.error(Helper.msg(10101008,
           			getDataModule().getODIFilename(), 
      				getName(),errorMsg), e);
           	return null;
        }
    }

    private Object toAttributeList() throws OZBindException {
        
        // JavaScript is used when this is not a QD execution, or when it is a QD SDM execution
        if ((this.javaScript && !getDataModule().getIsQDExecute()) ||
                (this.javaScript && getDataModule().getIsQDSDMExecute())) {            
            // Advances the row counter that OZCalculatedFieldEx gives to scripts through
            // getDataSetRowIndex.
            rowIndex++;
            Object retObj = null;
            boolean bComplete=false;
            try {
                // Fires event 4001 with this field as the event source; the returned flag says
                // whether the script completed and left a result.
                bComplete = getDataModule().getScriptModule().executeScriptEvent(
                    4001,
                    getName(),
                    this);                
            } catch (OZJavaScriptException e) {
                // A script error is only logged: bComplete stays false, so the current value is
                // returned.
                log.error("<" + getName() + "> " + "Java Script " +
                    Event.getEventDescription(4001) + " error :"
                    + e.getMessage());
            } catch (OZCPException cpe) {
                // Control-point failures become a bind exception with code 25001000 and the field
                // name.
                throw ExceptionFactory.createBindException(
                        25001000,
                        getName(),
                        cpe.getMessage());
            }
                
            if (bComplete) {
                retObj = getDataModule().getScriptModule().getEventResult();
            } else {
                // Falls back to value, which a script can set through setFieldData in the
                // subclass.
                retObj = value;
            }
            return retObj;
        } else {
            try {
                // A value already held cuts evaluation short, so once value is set the expression
                // is not evaluated again on this path.
                if (null != this.value) {
                    return this.value;
                }
                Object results;
                // a leading '!' marks a script expression
                if (expression.charAt(0) == '!') {
                    results = runScript();
                } else {
                    if (parser == null) {
                        parser = new ExpressionParser();
                    }

                    // The expression is set on every call, but paramRefs is read from the parser
                    // only the first time, so later calls reuse those references.
                    parser.setExpression(expression);
                    if (paramRefs == null) {
                        paramRefs = parser.getParamRefs();
                    }
                    // The references are split and the parameter table rebuilt on each call, so
                    // the parameters carry the current field values.
                    parseParams();
                    Hashtable htParams = buildParamTable();
                    parser.setParams(htParams);
                    results = parser.evaluate();
                }
                // A null result is raised as an error, in line with isNull, which always reports
                // false.
                if (results == null) {
                	throw ExceptionFactory.createBindException(
                			"[OZ Internal Error] " +("Calculated value is null."));
                }
                
                return results;
            } catch (ScriptException se) {
            	// Script, query and other failures are each logged and rethrown as a bind
            	// exception with code 10101008, with the expression in the message.
            	String errorMsg = "["+("Script : ")+expression+"] " + ("Srcipt Error.");
               	log.error(Helper.msg(10101008,
               			getDataModule().getODIFilename(), 
          				getName(),errorMsg), se);
            	throw ExceptionFactory.createBindException(
            				10101008, getName(),
            				errorMsg,
            				se);
            } catch (QueryException qe) {
            	String errorMsg = "["+("Script : ")+expression+"] " + ("Srcipt Error.");
               	log.error(Helper.msg(10101008,
               			getDataModule().getODIFilename(), 
          				getName(),errorMsg), qe);
            	throw ExceptionFactory.createBindException(
            				10101008, getName(),
            				errorMsg,
            				qe);
            } catch (Exception e) {
            	String errorMsg = "["+("Script : ")+expression+"] " + ("Srcipt Error.");
               	log.error(Helper.msg(10101008,
               			getDataModule().getODIFilename(), 
          				getName(),errorMsg), e);
            	throw ExceptionFactory.createBindException(
            				10101008, getName(), 
            				errorMsg,
            				e);
            }
        }
    }
    
    private Object runScript()
            throws ScriptException, QueryException {
        // The Query is built from the data module, the name CalculatedField and the expression,
        // and parsed once. Each call then evaluates it and returns what getResult holds.
        if (script == null)
        {
        	script = new Query(getDataModule(), null,
                "CalculatedField", expression);
            script.parse();
        }
        script.evaluate();
        return script.getResult();
    }

    private void parseParams()
            throws OZBindException {
        // Splits each reference at its first dot and trims both parts: ' dsMain . Name ' becomes
        // dsMain and Name, and a.b.c becomes data set a and field b.c. A reference without a dot
        // raises bind error 10150003.
        int paramCount = paramRefs.length;
        paramDataSets = new String[paramCount];
        paramFields = new String[paramCount];
        for (int i = 0; i < paramCount; i++) {
            int idx = paramRefs[i].indexOf('.');
            if (idx == -1) {
            	log.error("Can't find '.' in " + paramRefs[i]);
            	throw ExceptionFactory.createBindException(
            			10150003,
            			getName(),
            			"Can't find '.' in " + paramRefs[i]);
            }
            paramDataSets[i] = paramRefs[i].substring(0, idx).trim();
            paramFields[i] = paramRefs[i].substring(idx + 1, paramRefs[i].length()).trim();
        }
    }

    private Hashtable buildParamTable()
            throws OZBindException {
        // Keys the table by the full reference text, such as dsMain.Name, and maps each key to
        // that field's current string value.
        Hashtable result = new Hashtable();
        for (int i = 0; i < paramDataSets.length; i++) {
            String value = getParamValue(paramDataSets[i], paramFields[i]);
            result.put(paramRefs[i], value);
        }
        return result;
    }

    protected final String getParamValue(String refDataSet, String refField)
            throws OZBindException {
        // Resolves the data set through the data module and then the field inside it. An unknown
        // data set raises 10150001 and an unknown field raises 10150002; otherwise the field's
        // string form is returned.
        OZDataSet dataSet = getDataModule().getDataSet(refDataSet);
        if (dataSet == null) {
        	String errorMsg = "[" + ("DataSet")
	            + " " + ("Name") + " " + refDataSet
	            + "] " + ("Can't find this")
	            + " " + "DataSet" + ".";
        	log.error(errorMsg);
        	throw ExceptionFactory.createBindException(
					10150001,
					getName(),
					errorMsg);
        }
        OZField field = dataSet.getField(refField);
        if (field == null) {
        	String errorMsg = "[" + ("Field")
            + " " + ("Name") + " " + refDataSet + "." + refField
            + "] " + ("Can't find this")
            + " " + "DataSet" + ".";
        	log.error(errorMsg);
        	throw ExceptionFactory.createBindException(
        				10150002,
        				getName(),
        				errorMsg);
        }
        return field.getString();
    }
    
    public final void addChars(char[] ch, int start, int length) {
		// Appends rather than replaces, so text that arrives in several pieces is joined before
		// completeText runs.
		textBuffer.append(ch, start, length);
	}

	public final void completeText() {
		// Meant to follow the last addChars call; whitespace around the expression is trimmed
		// away.
		setExpression(new String(textBuffer).trim());
	}

	/**
	 * Sets expression.
	 *
	 * @param expr
	 */
	public void setExpression(String expr) {
	    this.expression = expr;
	}

	/**
	 * Gets expression.
	 *
	 * @return expression
	 */
	public String getExpression() {
	    return expression;
	}

    public final void _write(PrintStream sc) {
        // Writes a one-line summary of the name, field name, field type and expression.
        sc.print("    <OZCalculatedField> " + "[" + "NAME" + ":" + getName() + "]");
        sc.print("  [" + "FieldName" + ":" + getFieldName() + "]");
        sc.print("  [" + "FieldType" + ":" + getFieldType() + "]");
        sc.println("  [" + "Expression" + ":" + expression + "]");
    }
    
    public String GetText() {
        // Returns the raw collected text, untrimmed, unlike the expression.
        return textBuffer.toString();
    }
    
    @Override
    public void PrintInfo(PrintStream out) {
        out.println("<<" + "OZCalculatedField Info" + ">>");
    
        super.PrintInfo(out);
        out.println("_text buffer : " + textBuffer.toString());
        out.println("expr: " + expression);
        
        out.println("<</" + "OZCalculatedField Info" + ">>");
        out.println();
    }
    
    @Override
    public int getODI_ClassID() {
        return 303;
    }
    
    @Override
    public int getJavaScriptEventID() {
        // Names the same event number that toAttributeList fires; OZCalculatedFieldEx returns 4004
        // instead.
        return 4001;
    }
    
    protected void setIsJavaScript(boolean isJavaScript) {
        this.javaScript = isJavaScript;
    }
    
    protected boolean getIsJavaScript() {
        return this.javaScript;
    }
    
    protected void setTextBuff(String textBuffer) {
        // Appends rather than replaces, so any text already collected stays ahead of the new text.
        this.textBuffer.append(textBuffer);
    }
    
    @Override
    public AttributeList getAttr() {
        // Writes the current expression under PARSINGCODE into the shared attribute list before
        // returning it, so each call refreshes that entry.
        backupAttributeList.put("PARSINGCODE", getExpression());
        return backupAttributeList;
    }
    
}
