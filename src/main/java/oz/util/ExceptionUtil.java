package oz.util;

public class ExceptionUtil {

    /**
     * The exception and its stack trace as text, as {@link StringUtil2#stackTraceToString(Throwable)} gives it.
     */
    public static String toDetailString(Throwable e) {
        // This gives the same text as CommonUtil.stackTraceOf.
        return StringUtil2.stackTraceToString(e);
    }
}
