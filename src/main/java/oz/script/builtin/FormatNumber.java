/*
 * Formats its numeric argument with a DecimalFormat built from the pattern field and pushes the
 * resulting string; a missing pattern raises a ScriptException.
 */
package oz.script.builtin;

import java.text.DecimalFormat;

public class FormatNumber extends Expression {
	public FormatNumber(Environment2 env, int i_) {
		super(env, i_);
	}
	
	public String pattern=null;
	
	@Override
	public void execute() throws ScriptException {
		String result_=null;
		Number number_=null;


		// arg 1=a number
		getChild(0).execute();

		Object num_obj_=parser.stack.pop();
		if(num_obj_ instanceof Number) {
			number_=(Number) num_obj_;
		}else{
			throw new ScriptException(this.line,column,2,parser.sourceName+": formatNumber: " +
					"1th argument must be 'double' or 'int' type: '"+num_obj_+"'");
		}
		
		// arg 2=pattern
		if(pattern != null) {
			DecimalFormat decFormat_=null;
			
			decFormat_=new DecimalFormat(pattern);
			
			// Double values format as doubles and any other Number is cast to Integer; for
			// example, pattern "#,##0.00" turns 1234.5 into "1,234.50".
			if(number_ instanceof Double) {
				result_=new String(decFormat_.format(((Double) number_).doubleValue()));
			}else{
				result_=new String(decFormat_.format(((Integer) number_).intValue()));
			}
			parser.stack.push(result_);	
		}else{
			throw new ScriptException(this.line,column,2,parser.sourceName+": formatNumber: " +
					"2nd argument must be 'string' type: '"+num_obj_+"'");
		}		
	}	
}
