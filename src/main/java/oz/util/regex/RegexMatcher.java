package oz.util.regex;

import java.util.regex.Pattern;

/**
 * A regular expression that is searched for in texts. Flag 1 ignores case; flag 2 lets the
 * expression span lines ('.' matches line breaks, '^' and '$' match at each line).
 */
public class RegexMatcher {

    private final Pattern pattern;

    public RegexMatcher(String regex, int flags) {
        int f = 0;
        if ((flags & 1) != 0)
            f |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        if ((flags & 2) != 0)
            f |= Pattern.DOTALL | Pattern.MULTILINE;
        // Flag bits other than 1 and 2 are ignored; a bad expression throws PatternSyntaxException
        // here.
        pattern = Pattern.compile(regex, f);
    }

    /**
     * True when the expression occurs in the text; a null text holds nothing.
     */
    public boolean match(String text) {
        if (text == null)
            return false;
        // Uses find, not matches, so a match anywhere in the text counts.
        return pattern.matcher(text).find();
    }
}
