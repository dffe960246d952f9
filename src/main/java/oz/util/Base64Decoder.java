package oz.util;

/**
 * base64 decoder.
 */
public final class Base64Decoder {
    /**
     * Maps a char to its 6-bit value, or -1 if it is outside the alphabet. Chars at or past the
     * table length count as non-data.
     */
    private static final byte[] DECODE_TABLE;
    /**
     * This table is the reverse of DECODE_TABLE and maps a value from 0 to 63 to its char.
     */
    private static final char[] ENCODE_TABLE;

    public Base64Decoder() {
    }

    protected static boolean isWhiteSpace(char ch) {
        // Only space, LF, tab and CR count as whitespace; any other control char makes decode
        // return null.
        return ch == 32 || ch == (char) 10 || ch == (char) 9 || ch == (char) 13;
    }

    protected static boolean isPad(char ch) {
        // 61 is '='.
        return ch == 61;
    }

    protected static boolean isData(char ch) {
        // The bound keeps chars past the table from indexing it, so they are rejected instead of
        // throwing.
        return ch < DECODE_TABLE.length && DECODE_TABLE[ch] != -1;
    }

    protected static boolean isBase64(char ch) {
        return isWhiteSpace(ch) || isPad(ch) || isData(ch);
    }

    /**
     * Returns null for null input, for a length that is not a multiple of 4 after removing
     * whitespace, for a non-alphabet char, or for non-zero padding bits. Empty or all-whitespace
     * input gives an empty array.
     */
    public static byte[] decode(String data) {
        if (data == null) {
            return null;
        } else {
            char[] base64Data = data.toCharArray();
            // The compaction happens in place on the copy from toCharArray; only the first len
            // chars are meaningful afterwards.
            int len = removeWhiteSpace(base64Data);
            // Whitespace doesn't count toward the length: "TW Fu" is 4 chars after compaction.
            if (len % 4 != 0) {
                return null;
            } else {
                int numberQuadruple = len / 4;
                if (numberQuadruple == 0) {
                    return new byte[0];
                } else {
                    byte[] decodedData;
                    char d1 = 0;
                    char d2 = 0;
                    char d3 = 0;
                    char d4 = 0;
                    byte b1 = 0;
                    byte b2 = 0;
                    int i = 0;
                    int encodedIndex = 0;
                    int dataIndex = 0;
                    // The array is sized for full quads and replaced by a shorter copy when the
                    // last quad is padded.
                    decodedData = new byte[3 * numberQuadruple];

                    // All quads but the last are decoded here, because only the last one may carry
                    // '=' padding.
                    while (i < numberQuadruple - 1) {
                        // A '=' before the last quad is rejected here because it is not data.
                        if (!isData(d1 = base64Data[dataIndex++]) || !isData(d2 = base64Data[dataIndex++]) || !isData(d3 = base64Data[dataIndex++]) || !isData(d4 = base64Data[dataIndex++])) {
                            return null;
                        }

                        b1 = DECODE_TABLE[d1];
                        b2 = DECODE_TABLE[d2];
                        byte b3 = DECODE_TABLE[d3];
                        byte b4 = DECODE_TABLE[d4];
                        // "TWFu" gives values 19, 22, 5, 46, which produce bytes 77, 97, 110
                        // ("Man").
                        decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
                        // The shift binds tighter than the mask: (b3 >> 2) & 15 gives the top 4
                        // bits of the third value.
                        decodedData[encodedIndex++] = (byte) ((b2 & 15) << 4 | b3 >> 2 & 15);
                        // After the byte cast, only b3's low 2 bits survive the shift by 6.
                        decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);
                        ++i;
                    }

                    // A '=' in the first or second position of the last quad is rejected.
                    if (isData(d1 = base64Data[dataIndex++]) && isData(d2 = base64Data[dataIndex++])) {
                        b1 = DECODE_TABLE[d1];
                        b2 = DECODE_TABLE[d2];
                        char c3 = base64Data[dataIndex++];
                        char c4 = base64Data[dataIndex++];
                        byte b4;
                        byte b3;
                        if (isData(c3) && isData(c4)) {
                            b3 = DECODE_TABLE[c3];
                            b4 = DECODE_TABLE[c4];
                            decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
                            decodedData[encodedIndex++] = (byte) ((b2 & 15) << 4 | b3 >> 2 & 15);
                            decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);
                            // With no padding, all 3 * numberQuadruple bytes are used.
                            return decodedData;
                        } else if (isPad(c3) && isPad(c4)) {
                            // "xx==" yields one byte; the low 4 bits of the second value must be
                            // zero or the input is rejected.
                            if ((b2 & 15) != 0) {
                                return null;
                            } else {
                                // At this point encodedIndex equals i * 3, the number of bytes
                                // from the full quads.
                                byte[] tmp = new byte[i * 3 + 1];
                                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                                tmp[encodedIndex] = (byte) (b1 << 2 | b2 >> 4);
                                return tmp;
                            }
                        } else if (isData(c3) && isPad(c4)) {
                            b3 = DECODE_TABLE[c3];
                            // "xxx=" yields two bytes; the low 2 bits of the third value must be
                            // zero.
                            if ((b3 & 3) != 0) {
                                return null;
                            } else {
                                byte[] tmp = new byte[i * 3 + 2];
                                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                                tmp[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
                                tmp[encodedIndex] = (byte) ((b2 & 15) << 4 | b3 >> 2 & 15);
                                return tmp;
                            }
                        } else {
                            // Data after a '=' in the last quad, as in "xx=x", is rejected.
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Moves non-whitespace chars to the front of data and returns their count. Chars past that
     * count are left over and are not cleared.
     */
    protected static int removeWhiteSpace(char[] data) {
        if (data == null) {
            return 0;
        } else {
            int newSize = 0;
            int len = data.length;

            for (int i = 0; i < len; ++i) {
                if (!isWhiteSpace(data[i])) {
                    // newSize never passes i, so a char is never overwritten before it has been
                    // read.
                    data[newSize++] = data[i];
                }
            }

            return newSize;
        }
    }

    static {
        // Every entry starts at -1; then A-Z map to 0..25, a-z to 26..51, 0-9 to 52..61, '+' to 62
        // and '/' to 63.
        DECODE_TABLE = new byte[255];

        int i;
        for (i = 0; i < 255; ++i) {
            DECODE_TABLE[i] = -1;
        }

        for (i = 90; i >= 65; --i) {
            DECODE_TABLE[i] = (byte) (i - 65);
        }

        for (i = 122; i >= 97; --i) {
            DECODE_TABLE[i] = (byte) (i - 97 + 26);
        }

        for (i = 57; i >= 48; --i) {
            DECODE_TABLE[i] = (byte) (i - 48 + 52);
        }

        // 43 is '+' and 47 is '/'.
        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;
        ENCODE_TABLE = new char[64];

        for (i = 0; i <= 25; ++i) {
            ENCODE_TABLE[i] = (char) (65 + i);
        }

        i = 0;

        int j;
        for (j = 26; j <= 51; ++j) {
            ENCODE_TABLE[j] = (char) (97 + i);
            ++i;
        }

        i = 0;

        for (j = 52; j <= 61; ++j) {
            ENCODE_TABLE[j] = (char) (48 + i);
            ++i;
        }

        ENCODE_TABLE[62] = 43;
        ENCODE_TABLE[63] = 47;
    }
}
