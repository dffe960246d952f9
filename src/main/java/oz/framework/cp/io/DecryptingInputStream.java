package oz.framework.cp.io;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 *DecryptingInputStream is simple filter input stream class with decryption facility
 */
public class DecryptingInputStream extends FilterInputStream {
    /**
     * buffer to store decryption key
     */
    byte[] keyBuffer;
    /**
     * state array
     */
    char[] state = new char[8];
    // temporary variables for calculation
    char temp, mulFactor, addend, accum, prevVal, swapTmp;
    /**
     * sequence counter
     */
    char position;
    /**
     * key value
     */
    char keyWord, keyHigh, keyLow, round;
    char lastAccum;
    char cipherOut;

    /**
     * constructs DecryptingInputStream class with input stream and decryption key
     * @param is Input Stream
     * @param key decryption key
     */
    public DecryptingInputStream(InputStream is, byte[] key) {
        super(is);
        // Sixteen key bytes are used; a shorter key leaves the remaining bytes 0, and a longer one
        // is cut at 16.
        keyBuffer = new byte[17];
        System.arraycopy(key, 0, keyBuffer, 0, Math.min(16, key.length));

        resetState();
    }

    /**
     * reset the internal states
     */
    public void resetState() {
        // Clears only the generator state. keyBuffer keeps what earlier bytes XORed into it, so it
        // no longer holds the key given to the constructor.
        position = keyWord = keyHigh = keyLow = round = 0;
        temp = mulFactor = addend = accum = prevVal = swapTmp = lastAccum =
            cipherOut = 0;
        for (int i = 0; i < 8; i++)
            state[i] = 0;
    }

    /**
     * Read interger from the underlying input stream
     * @return interger data
     * @exception IOException
     */
    @Override
    public int read() throws java.io.IOException {
        int data = in.read();
        if (data == -1) {
            return -1;
        }
        // One updateKey call per byte, in stream order. Skipping or repeating a byte puts the key
        // out of step with the encrypting side.
        updateKey();

        keyHigh = (char)(keyWord >> 8);
        keyLow = (char)(keyWord & 0xff);
        // Folds the 16-bit keyWord into one byte. For example, 0x3A5C gives 0x3A ^ 0x5C = 0x66, so
        // the result stays in 0..255.
        data = data ^ (keyHigh ^ keyLow);
        // Feeds the decrypted byte back into all 16 key bytes. EncryptingOutputStream does the
        // same with the plain byte before encrypting it, so both sides derive the same next key.
        for (round = 0; round <= 15; round++)
            keyBuffer[round] = (byte)(keyBuffer[round] ^ data);
        return data;
    }

    /**
     * Read data from the underlying input stream, and store decrypted data into buffer
     * @param b buffer to store data
     * @param off start position of the byte array
     * @param len length to be read
     * @return length of data read
     * @exception IOException
     */
    @Override
    public int read(byte[] b, int off, int len) throws java.io.IOException {
        // Only the bytes actually read are decrypted. At end of stream the -1 skips the loop and
        // is returned unchanged. State carries over, so split reads decrypt like one read.
        int read_characters = in.read(b, off, len);
        int data;
        for (int i = 0; i < read_characters; i++) {
            updateKey();
            keyHigh = (char)(keyWord >> 8);

            keyLow = (char)(keyWord & 0xff);
            // b[i + off] is sign-extended, but only its low 8 bits reach the key bytes and the
            // stored result.
            data = b[i + off] ^ (keyHigh ^ keyLow);

            for (round = 0; round <= 15; round++)
                keyBuffer[round] = (byte)(keyBuffer[round] ^ data);
            b[i + off] = (byte)data;
        }
        return read_characters;
    }

    /**
     * Advance internal state for one sequence
     */
    private void advanceState() {
        // All arithmetic is on char, so it wraps modulo 65536. position selects state[0..7] and
        // must be reset by updateKey after eight calls.
        accum = (char)(lastAccum + position);
        temp = state[position];
        addend = 0x15A;
        mulFactor = 0x4E35;
        swapTmp = temp;
        temp = prevVal;
        prevVal = swapTmp;
        swapTmp = temp;
        temp = accum;
        accum = swapTmp;
        if (temp != 0) {
            temp *= mulFactor;
        }
        swapTmp = temp;
        temp = addend;
        addend = swapTmp;
        if (temp != 0) {
            temp *= prevVal;
            addend += temp;
        }
        swapTmp = temp;
        temp = prevVal;
        prevVal = swapTmp;
        temp *= mulFactor;
        accum += addend;
        temp++;
        lastAccum = accum;
        // The swaps reduce to this: new state = old state * 0x4E35 + 1, and prevVal becomes old
        // state * 0x15A. For example, 4 gives 0x138D4, wrapped to 0x38D4, plus 1 is 0x38D5. accum
        // is the previous prevVal plus (lastAccum + position) * 0x4E35 plus old state * 0x15A.
        state[position] = temp;
        cipherOut = (char)(temp ^ accum);
        position++;

    }

    /**
     * update key buffer
     */
    private void updateKey() {
        // Two key bytes form one big-endian 16-bit word. The & 0xffff and & 0xff strip sign
        // extension, so bytes 0x9A, 0x12 give 0x9A12.
        state[0] = (char)(keyBuffer[0] << 8 & 0xffff | keyBuffer[1] & 0xff);
        advanceState();
        keyWord = cipherOut;

        // Each slot chains from the previous slot after advanceState has already replaced it, so
        // the eight steps must run in this order.
        state[1] = (char)(state[0] ^ (keyBuffer[2] << 8 & 0xffff | keyBuffer[3] & 0xff));
        advanceState();
        keyWord ^= cipherOut;

        state[2] = (char)(state[1] ^ (keyBuffer[4] << 8 & 0xffff | keyBuffer[5] & 0xff));
        advanceState();
        keyWord ^= cipherOut;

        state[3] = (char)(state[2] ^ (keyBuffer[6] << 8 & 0xffff | keyBuffer[7] & 0xff));
        advanceState();
        keyWord ^= cipherOut;

        state[4] = (char)(state[3] ^ (keyBuffer[8] << 8 & 0xffff | keyBuffer[9] & 0xff));
        advanceState();
        keyWord ^= cipherOut;

        state[5] = (char)(state[4] ^ (keyBuffer[10] << 8 & 0xffff | keyBuffer[11] & 0xff));
        advanceState();
        keyWord ^= cipherOut;

        state[6] = (char)(state[5] ^ (keyBuffer[12] << 8 & 0xffff | keyBuffer[13] & 0xff));
        advanceState();
        keyWord ^= cipherOut;

        state[7] = (char)(state[6] ^ (keyBuffer[14] << 8 & 0xffff | keyBuffer[15] & 0xff));
        advanceState();
        keyWord ^= cipherOut;

        // Without this reset the next updateKey would index state[8] and throw.
        position = 0;

    }

    /**
     * decrypt hexadecimal string dataEnc with key
     * @param key decryption key
     * @param dataEnc encrypted data (hexadecimal format)
     * @return decrypted data, null if exception raised
     */
    public static String decryptHex(byte[] key, String dataEnc) {
        int i, eSize;
        String decData = null;
        // dataEnc must hold an even number of hex digits, since an odd length makes substring
        // throw. Each pair becomes one byte: "ff" decodes to 255 and byteValue gives -1.
        eSize = dataEnc.length();
        byte[] encBytes = new byte[eSize / 2];

        for (i = 0; i < eSize; i += 2) {
            encBytes[i / 2] =
                    Short.decode("0x" + dataEnc.substring(i, i + 2)).byteValue();
        }
        ByteArrayInputStream bio = new ByteArrayInputStream(encBytes);
        DecryptingInputStream ins = new DecryptingInputStream(bio, key);
        eSize = encBytes.length;
        byte[] decBytes = new byte[eSize];
        try {
            // A ByteArrayInputStream hands over all requested bytes in one call, so one read
            // covers everything. An empty dataEnc yields an empty string.
            ins.read(decBytes, 0, eSize);
            // Uses the platform default charset, matching encryptToHex.
            decData = new String(decBytes);
            bio.close();
        } catch (IOException ex) {
        }
        // Only an IOException yields null. A malformed hex pair throws NumberFormatException out
        // of the method.
        return decData;
    }

    public static String decryptHexCharset(byte[] key, String dataEnc, boolean useUTF8) {
        int i, eSize;
        String decData = null;
        eSize = dataEnc.length();
        byte[] encBytes = new byte[eSize / 2];

        for (i = 0; i < eSize; i += 2) {
            encBytes[i / 2] =
                    Short.decode("0x" + dataEnc.substring(i, i + 2)).byteValue();
        }
        ByteArrayInputStream bio = new ByteArrayInputStream(encBytes);
        DecryptingInputStream ins = new DecryptingInputStream(bio, key);
        eSize = encBytes.length;
        byte[] decBytes = new byte[eSize];
        try {
            ins.read(decBytes, 0, eSize);
            if (useUTF8) {
                // useUTF8 selects UTF-8; otherwise the platform default is used, as in decryptHex.
                decData = new String(decBytes, "UTF-8");
            } else {
                decData = new String(decBytes);
            }
            bio.close();
        } catch (IOException ex) {
        }
        return decData;
    }

}
