/*
 * Builds a date from year, month (1 to 12) and day arguments, shifts it by a day amount, and
 * pushes one field of the result as an Integer. The four Integer arguments are evaluated and
 * popped in child order, and the part string picks the field.
 */
package oz.script.builtin;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DatePart extends Expression {
	public DatePart(Environment2 env, int i_) {
		super(env, i_);
	}
	
	int yearIndex=0,monthIndex=1,dayIndex=2,amountIndex=3;
	
	// its length and fourth character select the returned calendar field
	public String part;
	
	@Override
	public void execute() throws ScriptException {
		// arg 0: year(int)
		// arg 1: month(int)
		// arg 2: day(int)
		// arg 3: addition day amount(int)
		int[] args_=new int[4];
		
		// An argument that is not an Integer stops execution with an error whose index counts from
		// 0.
		for(int i=0;i<args_.length;i++) {
			getChild(i).execute();
			
			Object argObj=parser.stack.pop();
			
			try {
				args_[i]=((Integer) argObj).intValue();
			}catch(Exception e) {
				throw new ScriptException(this.line,column,2,parser.sourceName+": dateRollAndGet: " +
						i+"th argument must be integer: '"+argObj+"'");
			}
		}
		
		Calendar aCal_=new GregorianCalendar();

		
		// month reassign
		switch(args_[monthIndex]) {
		case 1:
			args_[monthIndex]=aCal_.JANUARY;
			break;
		case 2:
			args_[monthIndex]=aCal_.FEBRUARY;
			break;
		case 3:
			args_[monthIndex]=aCal_.MARCH;
			break;
		case 4:
			args_[monthIndex]=aCal_.APRIL;
			break;
		case 5:
			args_[monthIndex]=aCal_.MAY;
			break;
		case 6:
			args_[monthIndex]=aCal_.JUNE;
			break;
		case 7:
			args_[monthIndex]=aCal_.JULY;
			break;
		case 8:
			args_[monthIndex]=aCal_.AUGUST;
			break;
		case 9:
			args_[monthIndex]=aCal_.SEPTEMBER;
			break;
		case 10:
			args_[monthIndex]=aCal_.OCTOBER;
			break;
		case 11:
			args_[monthIndex]=aCal_.NOVEMBER;
			break;
		case 12:
			args_[monthIndex]=aCal_.DECEMBER;
			break;
		}	
		aCal_.set(args_[yearIndex],args_[monthIndex],args_[dayIndex]);
		
		// Example: 2024, 1, 31, 1 becomes Jan 31 plus one day, which is Feb 1, 2024.
		aCal_.add(java.util.Calendar.DATE, args_[amountIndex]);
		
		int result_;
		// A three-character part returns the day of month; otherwise its fourth character chooses
		// year, month or day of week, and any other character gives 0.
		if(part.length()==3) {		
			result_=aCal_.get(java.util.Calendar.DATE);
		}else{
			switch(part.charAt(3)) {
			case 'r': // year
				result_=aCal_.get(java.util.Calendar.YEAR);
				break;
			case 't': // month
				// Maps Calendar's 0-based month back to 1 to 12, so the Feb 1 example returns 2.
				switch(aCal_.get(java.util.Calendar.MONTH)) {
				case java.util.Calendar.JANUARY:
					result_=1;
					break;
				case java.util.Calendar.FEBRUARY:
					result_=2;
					break;
				case java.util.Calendar.MARCH:
					result_=3;
					break;
				case java.util.Calendar.APRIL:
					result_=4;
					break;
				case java.util.Calendar.MAY:
					result_=5;
					break;
				case java.util.Calendar.JUNE:
					result_=6;
					break;
				case java.util.Calendar.JULY:
					result_=7;
					break;
				case java.util.Calendar.AUGUST:
					result_=8;
					break;
				case java.util.Calendar.SEPTEMBER:
					result_=9;
					break;
				case java.util.Calendar.OCTOBER:
					result_=10;
					break;
				case java.util.Calendar.NOVEMBER:
					result_=11;
					break;
				case java.util.Calendar.DECEMBER:
					result_=12;
					break;
				default:
					result_=0;
				}			
				break;				
			case 'o': // day of week
				// Calendar numbers days of the week from Sunday as 1 to Saturday as 7.
				result_=aCal_.get(java.util.Calendar.DAY_OF_WEEK);
				break;
			default:
				result_=0;
			}		
		}			
		// result
		parser.stack.push(new Integer(result_));		
	}	
}
