package oz.lang;

public class OS {

    public static boolean isMacOSX() {
        String name = System.getProperty("os.name");
        // Null-checked because the property may be missing. Lower-cased so that "Mac OS X"
        // matches.
        return name != null && name.toLowerCase().startsWith("mac os x");
    }
}
