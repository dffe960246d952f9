/*
 * Turns an expression containing delimited DATASET.FIELD references into plain text, or into a
 * prepared statement with bound values. setup takes the delimiter from the data module's parameter
 * flag and parses the expression once into parseResults. getParsedString replaces each reference
 * with the field's session string. getPrepareQuery replaces each reference with '?', removes
 * adjacent quotes and '%' signs, and records the '%' signs on the ParseResult. setPrepareValue
 * then binds values in the same order and puts those signs back. setup must run first, and
 * getPrepareQuery before setPrepareValue, since the '%' markers come from it.
 */
package oz.dm.meta.param;

import com.ralreto.log4oz.OZLog;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import oz.Helper;
import oz.dm.OZBindException;
import oz.dm.meta.OZDBMS;
import oz.dm.meta.OZDataModule;
import oz.dm.meta.OZDataSet;
import oz.dm.meta.OZField;
import oz.framework.log.OZLogManager;
import oz.framework.policy.ExceptionFactory;
import oz.uds.ResultSetMetaSkeleton;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

public class _ParamterHandler {

    private static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".dm.Dynamic-Parameter");
    /**
     * Separator between data set name and field name in a reference; it is also the function
     * delimiter passed to ParameterParser.
     */
    public static final String FIELDNAME_DELIMETER = ".";
    /**
     * findField cuts an argument at the first occurrence of this separator.
     */
    public static final String DEFAULT_DELIMETER = ",";
    private OZDataModule dataModule;
    /**
     * Set by parseExpression during setup; getParsedString, getPrepareQuery and setPrepareValue
     * all read it, so they need setup to have succeeded first.
     */
    private ParseResult[] parseResults;
    private String rawString;
    private String parameterFlag;
    private String handlerName;

    public _ParamterHandler(String handlerName) {
        this.handlerName = handlerName;
    }

    /**
     * Setup a instance
     * @param oz
     * @param expression
     * @throws OZBindException
     */
    public void setup(OZDataModule oz, String expression) throws OZBindException {
        this.dataModule = oz;
        // Must be set before parseExpression, which builds the parser from it.
        this.parameterFlag = oz.getParameterFlag();
        
        parseExpression(expression);
    }

    public String getParsedString() throws OZBindException {
        // Constants are copied as they are, and each reference becomes its field's session string.
        // Example: "A=#D.F#" with D.F holding 7 gives "A=7". findField throws if the data set or
        // field is unknown, the data set is not bound, the field is not usable as a parameter, or
        // its value is null.
        String parsed = "";
        for (int i = 0; i < parseResults.length; i++) {
            ParseResult each = parseResults[i];
            switch (each.getKind()) {
                case 1: // constant
                    parsed += each.getConst();
                    break;
                case 2: // function
                    OZField field = findField(each.getFunctionName(), each.getFunctionArgument());
                    parsed += field.getStringFromSession();
                    break;
            }
        }
        return parsed;
    }

    /**
     * 
     * @return the query with '?' for each parameter
     *  insert into abc(a,b) values(?,?))
     * 
     */
    public String getPrepareQuery() {
        // One '?' is emitted per reference, in parse order, which is the same order
        // setPrepareValue uses to number parameters. Quotes and '%' signs next to a reference
        // leave the SQL text: the '%' signs are recorded on the ParseResult and the quotes are
        // dropped, so a LIKE pattern becomes a single bound value.
        StringBuffer parsedExpression = new StringBuffer();

        int index = -1; //column index


        for (int i = 0; i < parseResults.length; i++) {
            int length = parsedExpression.length();
            ParseResult result = parseResults[i];

            switch (result.getKind()) {
                case 1: // constant

                    // A trailing '?' means the previous result was a reference, because two
                    // constants are never adjacent; i is at least 1 here since length is positive.
                    if (length > 0 && parsedExpression.charAt(length - 1) == '?') {
                        ParseResult previous = parseResults[i - 1];
                        parsedExpression.append(stripPercentPrefix(result.getConst(), previous));
                    } else {
                        parsedExpression.append(result.getConst());
                    }
                    break;
                case 2: // function
                    String beforeStr = parsedExpression.toString();

                    //b.BOOK_NM BETWEEN '%#NAME.NAME#%' AND '#EDT#'
                    if (length > 0 && beforeStr.endsWith("'%")) {
                        // "'%" is tested before a bare "%" because it also ends with '%'. Example:
                        // "name like '%" followed by a reference becomes "name like ?", with
                        // prevCharPercent set to "%".
                        result.setPrevCharPercent("%");
                        parsedExpression.delete(length - 2, length);

                    } //like '%#MANAGER_NM#%'
                    else if (length > 0 && beforeStr.endsWith("%")) {
                        // A bare '%' without a quote, as in "x%#D.F#", is also removed and
                        // recorded.
                        result.setPrevCharPercent("%");
                        parsedExpression.deleteCharAt(length - 1);

                    } //like '#NAME#%'
                    else if (length > 0 && parsedExpression.charAt(length - 1) == '\'') {
                        // An opening quote alone is dropped and nothing is recorded; the matching
                        // closing quote is removed later by stripPercentPrefix.
                        parsedExpression.deleteCharAt(length - 1);
                    }

                    parsedExpression.append("?");
                    break;
            }// end of switch(...)
        }// end of for(...)

        return parsedExpression.toString();
    }// end of getPrepareQuery()

    //eliminate useless character. 
    private String stripPercentPrefix(String parsedExpression, ParseResult previous) {
        // Cleans the constant that follows a reference: a leading "%'" is removed and recorded as
        // that reference's next percent, and a leading quote alone is just removed. Example: "%'
        // and x=1" becomes " and x=1".
        if (parsedExpression.startsWith("%'")) {
            previous.setNextCahrPercent("%");            //like '%#NAME#%'...
            parsedExpression = parsedExpression.substring(2, parsedExpression.length());
        } else if (parsedExpression.startsWith("'")) {
            parsedExpression = parsedExpression.substring(1, parsedExpression.length());
        }
        return parsedExpression;
    }

    /**
     * Set String to PreparedStatement
     * 
     * @param ps
     * @param odiparams
     * @throws SQLException
     * @throws OZBindException
     */
    public Vector setPrepareValue(PreparedStatement ps, Hashtable odiparams) throws SQLException, OZBindException {
        // Binds each reference in order and adds exactly one entry per reference to the returned
        // Vector: the value used, with strings kept before quote stripping.
        Vector realVector = new Vector();

        int index = 0; //column index
        for (int i = 0; i < parseResults.length; i++) {
            ParseResult result = parseResults[i];

            if (result.getKind() == 2) {
                // JDBC parameter indexes start at 1, so the counter is incremented before its
                // first use.
                index++;

                /* for overrunning..... */
                String odiparam = (String) odiparams.get(index + "");
                // odiparams is keyed by the 1-based reference number as a string ("1", "2", ...);
                // a value found there replaces the field value, and findField is not called.
                if (odiparam != null) {
                    try {
                        // Encoding conversion happens only when the data set's store is an OZDBMS;
                        // any exception, including one from a missing data set, leaves odiparam as
                        // it was given.
                        OZDataSet dataSet = dataModule.getDataSet(result.getFunctionName());
                        if (dataSet.getDataStore() instanceof OZDBMS) {
                            OZDBMS dbModule = (OZDBMS) dataSet.getDataStore();
                            odiparam = StringUtil2.convertEncoding(odiparam, dbModule.getDecodeSet(), dbModule.getEncodeSet());
                        }
                    } catch (Exception e) {
                    }

                    //b.BOOK_NM BETWEEN '%#NAME.NAME#%' AND '#EDT#'
                    String strAry = result.getPrevCharPercent() + odiparam + result.getNextCharPercent();
                    // The '%' markers from getPrepareQuery are put back, then at most one quote
                    // per side is stripped for the bound value, while the Vector keeps the
                    // unstripped text.
                    ps.setString(index, stripQuotes(strAry));
                    realVector.add(strAry);

                    continue;
                }

                OZField field = findField(result.getFunctionName(), result.getFunctionArgument());
                // A non-string field that has a '%' recorded on either side is bound as its
                // session string wrapped in those markers, with no encoding conversion and no
                // quote stripping.
                if (field.getFieldType() != Types.CHAR && field.getFieldType() != Types.VARCHAR) {
                    if (!StringUtil2.isNullOrEmpty(result.getPrevCharPercent()) || //like '%#MANAGER_NM#'
                            !StringUtil2.isNullOrEmpty(result.getNextCharPercent())) //like '#MANAGER_NM#%'
                    {
                        String strAry = result.getPrevCharPercent() + field.getStringFromSession() + result.getNextCharPercent();

                        if (null != realVector) {
                            realVector.add(strAry);
                        }
                        ps.setString(index, strAry);
                        continue;

                    }
                }

                //Replace parameters' anchor to real value from UDS
                Object anchor = null;
                try {
                    // The match is on the field's java.sql.Types code; for any code not listed,
                    // anchor stays null and null is added to the Vector.
                    switch (field.getFieldType()) {
                        //boolean
                        case Types.BIT:
                            anchor = new Boolean(field.getBooleanFromSession());
                            ps.setBoolean(index, ((Boolean) anchor).booleanValue());
                            break;
                        case Types.TINYINT:
                        case Types.SMALLINT:
                            anchor = new Short(field.getShortFromSession());
                            ps.setShort(index, ((Short) anchor).shortValue());
                            break;
                        case Types.INTEGER:
                            anchor = new Integer(field.getIntFromSession());
                            ps.setInt(index, ((Integer) anchor).intValue());
                            break;
                        //long.
                        case Types.BIGINT:
                            anchor = new Long(field.getLongFromSession());
                            ps.setLong(index, ((Long) anchor).longValue());
                            break;
                        //float and double.
                        case Types.REAL:
                        case Types.FLOAT:
                            anchor = new Float(field.getFloatFromSession());
                            ps.setFloat(index, ((Float) anchor).floatValue());
                            break;
                        case Types.DOUBLE:
                            anchor = new Double(field.getDoubleFromSession());
                            ps.setDouble(index, ((Double) anchor).doubleValue());
                            break;
                        //date, time, timestamp.
                        case Types.DATE:
                            anchor = field.getDateFromSession();
                            ps.setDate(index, (Date) anchor);
                            break;
                        case Types.TIME:
                            anchor = field.getTimeFromSession();
                            ps.setTime(index, (Time) anchor);
                            break;
                        case Types.TIMESTAMP:
                            anchor = field.getTimestampFromSession();
                            ps.setTimestamp(index, (Timestamp) anchor);
                            break;

                        case Types.CHAR:
                        case Types.VARCHAR:

                            // Same encoding conversion and marker handling as the odiparams
                            // branch, applied here to the session value.
                            String strVal = field.getStringFromSession();

                            try {
                                OZDataSet dataSet = dataModule.getDataSet(result.getFunctionName());
                                if (dataSet.getDataStore() instanceof OZDBMS) {
                                    OZDBMS dbModule = (OZDBMS) dataSet.getDataStore();
                                    strVal = StringUtil2.convertEncoding(strVal, dbModule.getDecodeSet(), dbModule.getEncodeSet());
                                }
                            } catch (Exception e) {
                            }

                            //b.BOOK_NM BETWEEN '%#NAME.NAME#%' AND '#EDT#'
                            String strAry = result.getPrevCharPercent() + strVal + result.getNextCharPercent();
                            ps.setString(index, stripQuotes(strAry));
                            anchor = strAry;
                            break;
                        //decimal and numeric as string.
                        case Types.DECIMAL:
                        case Types.NUMERIC:
                            // DECIMAL and NUMERIC are bound as the session string rather than as a
                            // Java number.
                            anchor = field.getStringFromSession();
                            ps.setString(index, (String) anchor);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    //If type conversion is undefined, use string.
                    anchor = field.getStringFromSession();
                    ps.setString(index, (String) anchor);
                }
                //Collect converted string paramters

                realVector.add(anchor);
            }
        }

        return realVector;
    }

    /**
     * Removes at most one leading and one trailing quote, single or double, with each side handled
     * on its own. Example: '%abc%' in single quotes gives %abc%, and a lone quote becomes an empty
     * string.
     */
    private String stripQuotes(String strAry) {
        if (strAry.startsWith("'") || strAry.startsWith("\"")) {
            strAry = strAry.substring(1, strAry.length());
        }
        if (strAry.endsWith("\'") || strAry.endsWith("\"")) {
            strAry = strAry.substring(0, strAry.length() - 1); //'-1' => mean last char of "'"
        }
        return strAry;
    }

    /**
     * Find field from O-R binded
     * @param odiName
     * @param fieldName
     * @return
     * @throws OZBindException
     */
    private OZField findField(String odiName, String fieldName) throws OZBindException {

        // The checks run in a fixed order, and each failure is logged and thrown as a bind
        // exception with its own code: data set missing (10130001), not bound (10130002), field
        // missing (10130003), field not usable as a parameter (10130004), field value null
        // (10130005).
        OZDataSet dataSet = dataModule.getDataSet(odiName);
        if (dataSet == null) {
            String message = "[DataSet Name : " + odiName + "] Can't find this dataset.";
            log.error(Helper.msg(10130001, dataModule.getODIFilename(), handlerName, message));
            throw ExceptionFactory.createBindException(10130001, handlerName, message);
        }

        // State 0 marks a data set that is not bound yet, so its fields have no session value to
        // use.
        if (dataSet.getState() == 0) {
            String message = "[DataSet Name : " + odiName
                    + "] This dataset is not bound yet. "
                    + "So fields of this set can't be used as parameter";
            log.error(Helper.msg(10130002, dataModule.getODIFilename(), handlerName, message));
            throw ExceptionFactory.createBindException(10130002, handlerName, message);
        }

        //--------------------------------------------------------------------------
        //b.readRequestCount,#TODT# => return only readRequestCount
        //--------------------------------------------------------------------------
        int indexOfLocalString = fieldName.indexOf(DEFAULT_DELIMETER);
        if (indexOfLocalString >= 0) {
            // The shortened name is the one used for the lookup and in the error messages that
            // follow.
            fieldName = fieldName.substring(0, indexOfLocalString);
        }

        OZField field = dataSet.getField(fieldName);
        //UDS is binded. but the field is not field.
        if (field == null) {
            String name = odiName + FIELDNAME_DELIMETER + fieldName;
            String message = "[Field Name : " + name + "] Can't find this field.";
            log.error(Helper.msg(10130003, dataModule.getODIFilename(), handlerName, message));
            throw ExceptionFactory.createBindException(10130003, handlerName, message);
        }

        //If parmetable is false
        if (field.isParametable() == false) {
            String name = odiName + FIELDNAME_DELIMETER + fieldName;
            String message = "[Field Name : " + name + "] [Type : " + ResultSetMetaSkeleton.typeName(field.getFieldType()) + "] This type field can't be used as parameter.";
            log.error(Helper.msg(10130004, dataModule.getODIFilename(), handlerName, message));
            throw ExceptionFactory.createBindException(10130004, handlerName, message);
        }

        //If field is NULL
        if (field.isNull() == true) {
            String name = odiName + FIELDNAME_DELIMETER + fieldName;
            String message = "[Field Name : " + name + "] This field has null value. Null can't be used as parameter.";
            log.error(Helper.msg(10130005, dataModule.getODIFilename(), handlerName, message));
            throw ExceptionFactory.createBindException(10130005, handlerName, message);
        }

        return field;
    }

    /**
     * Parse original expression
     */
    private void parseExpression(String expression) throws OZBindException {
        this.rawString = expression;

        // Uses the strict parse, so every reference must contain '.' between data set and field.
        // Only ParameterParserException is turned into a bind exception (10101004) carrying the
        // column and both tokens; an IllegalArgumentException from the constructor, for a null
        // flag or one equal to ".", propagates unchanged.
        ParameterParser parser = new ParameterParser(this.parameterFlag, FIELDNAME_DELIMETER);
        try {
            this.parseResults = parser.parse(expression);
        } catch (ParameterParserException e) {
            String message = "[Col : " + e.getColumn()
                    + "; Current Token : " + e.getCurrentToken()
                    + "; Previous Token : " + e.getOldToken()
                    + "; Msg : " + e.getMessage() + "] Invalid syntax parameter.";
            log.error(Helper.msg(10101004, dataModule.getODIFilename(), handlerName, message), e);
            throw ExceptionFactory.createBindException(10101004, handlerName, message, e);
        }

    }
}
