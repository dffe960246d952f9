package oz.util;

public class PathUtil {

    /**
     * Same as {@link PathUtils#getParentPath(String)}.
     */
    public static String getParentPath(String path) {
        return PathUtils.getParentPath(path);
    }
}
