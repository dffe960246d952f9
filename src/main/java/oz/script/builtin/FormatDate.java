/*
 * Formats its Date argument as a string and pushes it, using the pattern and optional time-zone id
 * fields when a pattern is set.
 */
package oz.script.builtin;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatDate extends Expression {
	public FormatDate(Environment2 env, int i_) {
		super(env, i_);
	}
	
	public String pattern=null;
	public String timeZoneId=null;
	
	@Override
	public void execute() throws ScriptException {
		String result_=null;
		Date date_=null;

		// arg 1=a Date
		getChild(0).execute();

		Object date_obj_=parser.stack.pop();
		try {
			date_=(Date) date_obj_;
		}catch(Exception e) {
			throw new ScriptException(this.line,column,2,parser.sourceName+": formatDate: " +
					"1th argument must be 'Date' type: '"+date_obj_+"'");
		}
		
		// arg 2=pattern
		if(pattern != null) {
			
			SimpleDateFormat dateFormat_=null;
			
			dateFormat_=new SimpleDateFormat(pattern);
			

			// Without a time-zone id the formatter uses the JVM's default zone.
			if(timeZoneId != null) {
				dateFormat_.setTimeZone(TimeZoneUtil.getTimeZone(timeZoneId));
			}
					
			result_=new String(dateFormat_.format(date_));
				
			parser.stack.push(result_);	
		}else{
			// With no pattern the result is Date.toString, which also uses the default zone.
			parser.stack.push(new String(date_.toString()));
		}		
	}
}
