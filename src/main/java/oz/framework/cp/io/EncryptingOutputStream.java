/*
 * Encrypts each byte on its way to the wrapped stream with a keystream built from a 16-byte key
 * and from every byte written before it. For each byte, updateKey() runs the eight key words
 * through advanceState() to get a 16-bit keyWord. The byte is XORed with the XOR of keyWord's two
 * halves, and then all 16 key bytes are XORed with the plaintext byte. DecryptingInputStream
 * repeats these steps and XORs its key with the byte it recovers, so the two sides agree only when
 * they start from the same key and state and see the same bytes in the same order.
 */
package oz.framework.cp.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 *EncryptingOutputStream is filter class to encrypt data
 */
public class EncryptingOutputStream extends FilterOutputStream {
    /**
     * Bytes 0 to 15 are read by updateKey() as eight big-endian 16-bit words and change after
     * every byte; byte 16 never enters the calculation.
     */
    byte[] keyBuffer;
    char[] state = new char[8];
    char temp, mulFactor, addend, accum, prevVal, swapTmp;
    char position;
    char keyWord, keyHigh, keyLow, round;
    char lastAccum;
    char cipherOut;

    /**
     * constructs EncryptingOutputStream with output stream
     * @param os output stream
     * @param keyStr encryption or decryption key
     * @param isHex key is hexadecimal string?
     */
    public EncryptingOutputStream(OutputStream os, String keyStr, boolean isHex) {
        super(os);
        keyBuffer = new byte[17];
        for (int i = 0; i < keyBuffer.length; i++)
            keyBuffer[i] = 0;
        if (isHex) {
            byte[] keyBytes = keyStr.getBytes();
            byte high, low;
            int keyPos = 0, i = 0;
            int len = keyBytes.length;
            // Each pass turns two key characters into one byte, high digit first, so at most the
            // first 32 characters are used; a shorter string leaves the remaining key bytes at
            // zero.
            while ((i < len) && (keyPos < 16)) {
                high = HexDigits.hexValue(keyBytes[i++]);
                low = HexDigits.hexValue(keyBytes[i++]);
                keyBuffer[keyPos++] = (byte)(high * 16 + low);
            }
        }
        keyBuffer[16] = 0;
        reset();
    }

    /**
     * constructs EncryptingOutputStream with output stream
     * @param os output stream
     * @param key encryption or decryption key
     */
    public EncryptingOutputStream(OutputStream os, byte[] key) {
        super(os);
        keyBuffer = new byte[17];
        // Up to 16 bytes are copied: a longer key is cut at 16, and a shorter one leaves the rest
        // of the new array at zero.
        System.arraycopy(key, 0, keyBuffer, 0, Math.min(16, key.length));
        reset();
    }

    /**
     * initialize the storage used for encryption
     */
    public void reset() {
        // Clears the generator state only; keyBuffer keeps what earlier writes XORed into it, so
        // reset() mid-stream does not bring back the starting key.
        temp = mulFactor = addend = accum = prevVal = swapTmp = lastAccum =
                cipherOut = 0;
        position = keyWord = keyHigh = keyLow = round = 0;
        for (int i = 0; i < 8; i++)
            state[i] = 0;
    }

    /**
     * update key buffer
     */
    private void updateKey() {
        // The masks stop sign extension: (byte)0x9A is -102, -102 << 8 & 0xffff is 0x9A00 and -102
        // & 0xff is 0x9A, so bytes 0x9A, 0x9A give 0x9A9A.
        state[0] = (char)(keyBuffer[0] << 8 & 0xffff | keyBuffer[1] & 0xff);
        advanceState();
        keyWord = cipherOut;

        // Each word is chained to the previous slot as advanceState() left it, so a change in an
        // earlier key byte alters every later word.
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


        // Must go back to 0, or the next updateKey() would index state past slot 7.
        position = 0;
    }

    /**
     * internal state advance
     */
    private void advanceState() {
        // With S the slot value and P the old prevVal, all modulo 65536, this computes new slot =
        // S * 0x4E35 + 1, accum = P + (lastAccum + position) * 0x4E35 + S * 0x15A, and prevVal = S
        // * 0x15A. Example with S = 1, P = 0, lastAccum = 0 and position = 0: slot 0x4E36, accum
        // 0x15A, cipherOut 0x4E36 ^ 0x015A = 0x4F6C.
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
        // temp holds 0x15A here, so this branch always runs and adds S * 0x15A to addend.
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
        state[position] = temp;
        cipherOut = (char)(temp ^ accum);
        position++;
    }

    /**
     * write encrypted character
     * @param ch character to be encrypted
     * @throws IOException
     */
    @Override
    public void write(int ch) throws IOException {
        updateKey();

        // keyWord is a char, so the shift gives its high byte; the XOR of the two halves is an
        // 8-bit mask. For example, keyWord 0x4F6C gives 0x4F ^ 0x6C = 0x23.
        keyHigh = (char)(keyWord >> 8);
        keyLow = (char)(keyWord & 0xff);

        // The key is changed with the plaintext byte, before encryption, because
        // DecryptingInputStream XORs in the byte it recovers; reversing these two steps would put
        // the sides out of step.
        for (round = 0; round <= 15; round++)
            keyBuffer[round] = (byte)(keyBuffer[round] ^ ch);
        // Example: 'A' (0x41) with mask 0x23 becomes 0x62, and out.write keeps only the low 8
        // bits.
        ch = ch ^ (keyHigh ^ keyLow);
        out.write(ch);
    }

    /**
     * write encrypted data
     * @param b data to be encrypted
     * @param off offset
     * @param len length
     * @throws IOException
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int data = -1;
        byte[] all = null;
        // A zero or negative length writes nothing and leaves the key and state unchanged.
        if (len < 1)
            return;

        // The ciphertext goes into a new array, so the caller's buffer is left as it was and the
        // wrapped stream gets a single write.
        all = new byte[len];

        for (int i = 0; i < len; i++) {
            updateKey();

            keyHigh = (char)(keyWord >> 8);
            keyLow = (char)(keyWord & 0xff);

            // The byte is sign-extended here, but the (byte) casts below keep only its low 8 bits,
            // so the result matches write(int) for the same value.
            data = b[i + off];
            for (round = 0; round <= 15; round++)
                keyBuffer[round] = (byte)(keyBuffer[round] ^ data);
            data = data ^ (keyHigh ^ keyLow);
            all[i] = (byte)data;
        }
        out.write(all, 0, all.length);
        return;
    }

    /**
     * encrypt data to output stream
     * @param b data to be encrypted
     * @param off offset
     * @param len length
     * @throws IOException
     */
    public void writeEncrypted(byte[] b, int off, int len) throws IOException {
        int data = -1;
        byte[] all = null;
        if (len < 1)
            return;

        all = new byte[len];

        for (int i = 0; i < len; i++) {
            updateKey();

            // keyWord widens to a non-negative int, so >>> equals the >> used in write(byte[],
            // int, int), and both methods give the same bytes.
            keyHigh = (char)(keyWord >>> 8);
            keyLow = (char)(keyWord & 0xff);

            data = b[i + off];
            for (round = 0; round <= 15; round++)
                keyBuffer[round] = (byte)(keyBuffer[round] ^ data);
            data = data ^ (keyHigh ^ keyLow);
            all[i] = (byte)data;
        }
        out.write(all, 0, all.length);
        return;
    }

    /**
     * encrypt data
     * @param encKey encryption key
     * @param data data to be encrypted
     * @return encrypted data
     */
    public static String encryptToHex(byte[] encKey, String data) {
        String encData = null;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        EncryptingOutputStream encOut = new EncryptingOutputStream(bo, encKey);
        try {
            // FilterOutputStream.write(byte[]) forwards to the overridden three-argument write;
            // getBytes() uses the default charset, as does decryptHex when it decodes.
            encOut.write(data.getBytes());
            encOut.flush();
        } catch (IOException ex) {
        }
        byte[] encBytes = bo.toByteArray();
        StringBuffer buf = new StringBuffer("");
        for (int i = 0; i < encBytes.length; i++) {
            int iByte = (int)encBytes[i];
            // binary value to unsigned hex
            if (iByte < 0) {
                // & 0xff already gives 128 to 255, so a negative byte becomes its unsigned value;
                // for example, -1 becomes ff.
                iByte = ((iByte & 0xff) | 0x80);
            }
            String str = Integer.toHexString(iByte);
            // hex length must be 2, insert 0 filling first
            if (str.length() == 1) {
                // Pads to two characters, so that decryptHex, which reads fixed pairs, stays
                // aligned; 0x0A gives 0a.
                str = "0" + str;
            }
            buf.append(str);
        }
        encData = buf.toString();

        return encData;
    }

}
