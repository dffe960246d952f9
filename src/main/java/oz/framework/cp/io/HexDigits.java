package oz.framework.cp.io;

/**
 * Hexadecimal digit helper for the cipher streams' hex keys.
 */
public class HexDigits {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private HexDigits() {
    }

    /**
     * Returns the value (0-15) of one hexadecimal digit character, in either case.
     *
     * @param ch digit character, '0'-'9', 'a'-'f' or 'A'-'F'
     * @return the digit's value
     * @throws IllegalArgumentException if ch is not a hexadecimal digit
     */
    public static byte hexValue(byte ch) {
        if (ch >= '0' && ch <= '9')
            return (byte)(ch - '0');
        if (ch >= 'a' && ch <= 'f')
            return (byte)(ch - 'a' + 10);
        // For example, 'B' gives 'B' - 'A' + 10 = 11.
        if (ch >= 'A' && ch <= 'F')
            return (byte)(ch - 'A' + 10);
        // Every other byte throws, including the negative bytes of non-ASCII text.
        throw new IllegalArgumentException("not a hexadecimal digit: " + (char)ch);
    }
}
