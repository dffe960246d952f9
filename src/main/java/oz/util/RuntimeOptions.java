package oz.util;

/**
 * The value is copied once, when this class is first initialized.
 */
public class RuntimeOptions {

    /**
     * A program path goes to Runtime.exec as a one-element array, so a path with spaces stays
     * whole; see {@link AppenderLoader#useCommandArray}.
     */
    public static final boolean execAsArray = AppenderLoader.useCommandArray;
}
