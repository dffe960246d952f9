/*
 * Computes the signed number of calendar days from the first Date argument to the second and
 * pushes it as an Integer; both children are evaluated in order and each result is popped straight
 * away.
 */
package oz.script.builtin;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateInterval extends Expression {
	public DateInterval(Environment2 env, int i_) {
		super(env, i_);
	}
	
	int firstArg=0;
	int secondArg=1;
	int thirdArg=2;
	
	@Override
	public void execute() throws ScriptException {
		Date date1_=null;
		Date date2_=null;

		// arg 1=a Date
		getChild(0).execute();

		Object date_=parser.stack.pop();
		try {
			date1_=(Date) date_;
		}catch(Exception e) {
			throw new ScriptException(this.line,column,2,parser.sourceName+": dateInterval: " +
					"1th argument must be 'Date' type: '"+date_+"'");
		}
		
		getChild(1).execute();
		date_=parser.stack.pop();
		try {
			date2_=(Date) date_;
		}catch(Exception e) {
			throw new ScriptException(this.line,column,2,parser.sourceName+": dateInterval: " +
					"2th argument must be 'Date' type: '"+date_+"'");
		}
		
		Calendar aCal1_=new GregorianCalendar();
		Calendar aCal2_=new GregorianCalendar();
		
		int c=0;;
		int n=1;
		int diff_=0;
		
		// The later date goes in aCal1_ and n keeps the sign: Jan 1 then Jan 3 gives +2, Jan 3
		// then Jan 1 gives -2, and equal dates give 0.
		if(date2_.after(date1_)) {
			n=1;
			aCal1_.setTime(date2_);
			aCal2_.setTime(date1_);
		}else{
			n=-1;
			aCal1_.setTime(date1_);
			aCal2_.setTime(date2_);
		}
		
		
		// count days from the earlier date up to the later one
		while(aCal1_.get(aCal1_.YEAR)!=aCal2_.get(aCal2_.YEAR) ||
				aCal1_.get(aCal1_.MONTH)!=aCal2_.get(aCal2_.MONTH) ||
				aCal1_.get(aCal1_.DATE)!=aCal2_.get(aCal2_.DATE)) {
			// Only year, month and day are compared, so times of day are ignored and the loop
			// stops on the same calendar date.
			aCal2_.add(aCal2_.DATE, 1);
			c++;
		}
		
		diff_=n*c;
		
		// result
		parser.stack.push(new Integer(diff_));		 
	}
}
