/*
 * Evaluates one child, which must be a String, and parses it into a java.util.Date that is pushed
 * on the parser stack. The public fields pattern and timeZoneId are read at each execution and
 * choose the SimpleDateFormat pattern and zone. When they are null, the default pattern and zone
 * apply.
 */
package oz.script.builtin;

/**
 * Parse a date string .. Returns java.util.Date value
 */
public class ParseDate extends Expression {
    public ParseDate(Environment2 env, int subExpCount) {
        super(env, subExpCount);
    }

    public String pattern = null;
    public String timeZoneId = null;

    @Override
    public void execute()
            throws ScriptException {
        getChild(0).execute();
        Object obj = parser.stack.pop();
        String pat = null;
        try {
            // A non-String value makes this cast throw ClassCastException, which is reported as a
            // ScriptException.
            pat = (String) obj;
        } catch (Exception e) {
            throw new ScriptException(line, column, 2, parser.sourceName +
                    ": parseDate: 1th argument must be String: '" + obj + "'");
        }

        try {
            java.text.SimpleDateFormat dateFormat = null;
            if (pattern != null) {
                dateFormat = new java.text.SimpleDateFormat(pattern);
            } else {
                dateFormat = new java.text.SimpleDateFormat();
            }
            java.text.ParsePosition pos = new java.text.ParsePosition(0);

            if (timeZoneId != null) {
                dateFormat.setTimeZone(TimeZoneUtil.getTimeZone(timeZoneId));
            }
            // This parse overload returns null instead of throwing when the text does not match,
            // so null can end up on the stack. Other failures are wrapped below.
            parser.stack.push(dateFormat.parse(pat, pos));
        } catch (Exception e) {
            throw new ScriptException(line, column, 2, parser.sourceName +
                    ": parseDate: " + e);
        }
    }
}
