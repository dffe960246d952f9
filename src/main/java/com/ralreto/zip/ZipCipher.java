package com.ralreto.zip;

import java.util.zip.CRC32;

/**
 * The traditional password encryption of the zip format: three keys that every plain byte
 * updates, and a key stream byte derived from the third.
 */
class ZipCipher {

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                // The standard reflected CRC-32 table, the same CRC that java.util.zip.CRC32
                // computes.
                c = ((c & 1) != 0) ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1);
            }
            CRC_TABLE[n] = c;
        }
    }

    private int key0;
    private int key1;
    private int key2;

    ZipCipher(byte[] password) {
        // The format's fixed start keys; each password byte then moves all three.
        key0 = 0x12345678;
        key1 = 0x23456789;
        key2 = 0x34567890;
        for (int i = 0; i < password.length; i++) {
            updateKeys(password[i]);
        }
    }

    private static int crc32(int crc, int b) {
        return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff];
    }

    /**
     * Both directions feed the plain byte, so writer and reader step their keys alike; one cipher
     * must see an entry's bytes once, in order.
     */
    private void updateKeys(int plain) {
        key0 = crc32(key0, plain);
        key1 = key1 + (key0 & 0xff);
        key1 = key1 * 134775813 + 1;
        key2 = crc32(key2, key1 >>> 24);
    }

    private int streamByte() {
        int temp = (key2 | 2) & 0xffff;
        return ((temp * (temp ^ 1)) >>> 8) & 0xff;
    }

    byte encrypt(byte plain) {
        int cipher = (plain ^ streamByte()) & 0xff;
        updateKeys(plain);
        return (byte) cipher;
    }

    byte decrypt(byte cipher) {
        int plain = (cipher ^ streamByte()) & 0xff;
        updateKeys(plain);
        return (byte) plain;
    }

    void encrypt(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            b[i] = encrypt(b[i]);
        }
    }

    void decrypt(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            b[i] = decrypt(b[i]);
        }
    }

    static int crc(byte[] b, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(b, off, len);
        // The CRC is returned as a signed int, matching the record field it is compared with.
        return (int) crc.getValue();
    }
}
