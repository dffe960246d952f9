package oz.util;

public class CommonUtil {

    public static String stackTraceOf(Throwable e) {
        return StringUtil2.stackTraceToString(e);
    }

    /**
     * True when both paths name the same place once '\' is read as '/', repeated separators are
     * joined and a trailing separator is dropped: "/a//b/" and "\a\b" are the same path.
     */
    public static boolean isSamePath(String path1, String path2) {
        // Two nulls count as the same path, and a null never matches a non-null path.
        if (path1 == null || path2 == null)
            return path1 == path2;
        return normalize(path1).equals(normalize(path2));
    }

    private static String normalize(String path) {
        String p = path.replace('\\', '/');
        // Passes repeat until no "//" is left, whatever a single replacement leaves behind.
        while (p.indexOf("//") >= 0)
            p = StringUtil2.replaceAllLiteral(p, "//", "/");
        // A lone "/" is kept as the root; the comparison stays case sensitive, and "." or ".." are
        // not resolved.
        if (p.length() > 1 && p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p;
    }
}
