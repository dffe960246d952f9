/*
 * Substitutes bound values into a parameter expression. bind stores the value table and parses the
 * expression with a ParameterParser built from the marker and "." as separator. evaluate then
 * walks the parsed pieces, appending constant text and replacing each prefixed reference through
 * resolve. bind must run before evaluate, because evaluate reads parseResults and resolve reads
 * parameterValues, both set only by bind.
 */
package oz.framework.odm;

import com.ralreto.log4oz.OZLog;

import java.util.Hashtable;

import oz.dm.OZBindException;
import oz.dm.meta.param.ParameterParser;
import oz.dm.meta.param.ParameterParserException;
import oz.dm.meta.param.ParseResult;
import oz.framework.cp.OZCPException;
import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

public class DynamicParameter {

    private static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".dm.Dynamic-Parameter");    
    
    private Hashtable parameterValues;
    private ParseResult[] parseResults;
    
    private String expression;    
    /**
     * The constructor always overwrites this default with the marker it is given.
     */
    private String marker = "#";
    private String label;

    public DynamicParameter(String label, String marker) {
        super();
        this.label = label;
        this.marker = marker;
    }

    public void bind(Hashtable parameterValues, String expression) throws OZCPException {
        this.parameterValues = parameterValues;
        parse(expression);
    }

    /**
     * Kinds other than 1 and 2 add nothing to the result. An expression with no pieces yields "".
     */
    public String evaluate() throws OZCPException {        
        String evaluated = "";
        for (int j = 0; j < parseResults.length; j++) {
            ParseResult pr = parseResults[j];
            switch (pr.getKind()) {
                // constant text
                case 1: {
                    evaluated += pr.getConst();
                }
                break;
                // prefixed parameter reference
                case 2: {
                    evaluated += resolve(pr.getFunctionName(), pr.getFunctionArgument());
                }
            }
        }

        return evaluated;
    }
    /**
     * A bound name yields its value cast to String. An unbound name yields the reference text
     * itself, so prefix "param" and name "id" with no "id" key gives "param.id".
     */
    private String resolve(String prefix, String name) throws OZBindException {
        String resolved = "";
       if (parameterValues.containsKey(name)) {           
            resolved = (String) parameterValues.get(name);
        } else
            resolved = prefix +"."+name;

        return resolved;
    }
    private void parse(String exp) throws OZCPException {
        this.expression = exp;
        ParameterParser parser = new ParameterParser(marker, ".");
        try {
            parseResults = parser.parse(exp);
        } catch (ParameterParserException ppe) {		    
		    // The message carries the parser's column, current token, previous token and message,
		    // so the bad spot in the expression can be found.
		    String im = "["+"Col : "+ppe.getColumn()+"; Current Token : "+ppe.getCurrentToken()+"; Previous Token : "+ppe.getOldToken()+"; Msg : "+ppe.getMessage()+"] Invalid syntax parameter.";
		    throw new OZCPException(im);
		} 
    }
    
    
}
