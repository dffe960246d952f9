/*
 * Adds a whole number of days to a date: it evaluates its first child for a Date and its second
 * for an Integer, pops each off the parser stack right after it runs, then pushes the shifted Date
 * back.
 */
package oz.script.builtin;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateAdd extends Expression {
	public DateAdd(Environment2 env, int i_) {
		super(env, i_);
	}
	
	int firstArg=0;
	int secondArg=1;
	int thirdArg=2;
	int fourthArg=3;
	
	@Override
	public void execute() throws ScriptException {
		// arg 1=a Date
		getChild(0).execute();

		Object date_=parser.stack.pop();
		Date aDate_;
		try {
			aDate_=(Date) date_;
		}catch(Exception e) {
			throw new ScriptException(this.line,column,2,parser.sourceName+": dateAdd: " +
					"1th argument must be 'Date' type: '"+date_+"'");
		}
		
		// arg 2=additional day:(int)
		getChild(1).execute();
		Object day_=parser.stack.pop();
		int aRollDayAmount_;
		try {
			aRollDayAmount_=((Integer) day_).intValue();
		}catch(Exception e) {
			throw new ScriptException(this.line,column,2,parser.sourceName+": dateAdd: " +
					"2th argument must be <day amount> integer: '"+day_+"'");
		}		

		Calendar aCal_=new GregorianCalendar();
		
		aCal_.setTime(aDate_);
		
		// Calendar.add carries into month and year, so Jan 31 plus 1 gives Feb 1, and a negative
		// amount moves back.
		aCal_.add(java.util.Calendar.DATE, aRollDayAmount_);
		
		// result
		parser.stack.push(aCal_.getTime());		
	}	
}
