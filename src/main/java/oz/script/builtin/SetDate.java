/*
 * Builtin that changes one field of a Date value and pushes the result. calendarField holds a
 * Calendar field constant that picks the field and must be set before execute. The first argument
 * node supplies the Date and the second the int value. The field is written through Date's
 * deprecated setters, which change the argument object itself, and then a new Date with the same
 * time is pushed.
 */
package oz.script.builtin;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SetDate extends Expression {

    public SetDate(Environment2 env, int count) {
        super(env, count);
    }

    /**
     * With the default -1, no case in the field switch matches, so the date is pushed unchanged.
     */
    public int calendarField = -1;

    @Override
    public void execute() throws ScriptException {

        Date date = null;
        Object obj = null;
        int dateValue = 0;

        // 1th arg
        getChild(0).execute();
        obj = parser.stack.pop();

        try {
            // A non-Date value makes this cast throw ClassCastException, which is turned into a
            // ScriptException.
            date = (Date)obj;
        } catch (Exception e) {
            throw new ScriptException(this.line, column, 2,
                    parser.sourceName + ": setDate: 1th argument must be 'Date' type: '" + obj + "'");
        }

        // 3th arg
        getChild(1).execute();
        obj = parser.stack.pop();

        try {
            dateValue = ((Integer)obj).intValue();
        } catch (Exception e) {
            throw new ScriptException(
                    this.line, column, 2,
                    parser.sourceName + ": setDate: 3th argument must be 'int' type: '" + obj + "'"
            );
        }

        GregorianCalendar  cal = new GregorianCalendar();
        int monthValue = 0;
        // Script months run 1..12 while Calendar month constants start at zero, so 3 maps to
        // Calendar.MARCH, which is 2, before setMonth is called.
        if (calendarField == Calendar.MONTH) {
            switch (dateValue) {
                case 1: monthValue = Calendar.JANUARY; break;
                case 2: monthValue = Calendar.FEBRUARY; break;
                case 3: monthValue = Calendar.MARCH; break;
                case 4: monthValue = Calendar.APRIL; break;
                case 5: monthValue = Calendar.MAY; break;
                case 6: monthValue = Calendar.JUNE; break;
                case 7: monthValue = Calendar.JULY; break;
                case 8: monthValue = Calendar.AUGUST; break;
                case 9: monthValue = Calendar.SEPTEMBER; break;
                case 10: monthValue = Calendar.OCTOBER; break;
                case 11: monthValue = Calendar.NOVEMBER; break;
                case 12: monthValue = Calendar.DECEMBER; break;
                default: throw new ScriptException(this.line, column, 2,
                        parser.sourceName + ": setDate: illigal month(1..12) value '" + obj + "'");
            }
            dateValue = monthValue;
        }

        // Values outside a field's usual range are not rejected here; the lenient Date setters
        // roll them over into neighbouring fields.
        switch (calendarField) {

            case Calendar.YEAR:
                // Date.setYear takes years since 1900, so the full year given by the script is
                // offset by 1900 here.
                date.setYear(dateValue - 1900);
                break;

            case Calendar.MONTH:
                date.setMonth(dateValue);
                break;

            case Calendar.DATE:
                date.setDate(dateValue);
                break;

            // Day of week follows from the date itself, so asking to set it always raises an
            // error.
            case Calendar.DAY_OF_WEEK:
                throw new ScriptException(this.line, column, 2,
                        parser.sourceName + ": setDate: to set day_of_week is not allowed '" + obj + "'");

            case Calendar.HOUR_OF_DAY:
                date.setHours(dateValue);
                break;

            case Calendar.MINUTE:
                date.setMinutes(dateValue);
                break;

            case Calendar.SECOND:
                date.setSeconds(dateValue);
                break;
        }

        // A separate Date is pushed, although the argument object was already changed by the
        // setter above.
        parser.stack.push(new Date(date.getTime()));
    }
}
