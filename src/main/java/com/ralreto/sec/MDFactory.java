package com.ralreto.sec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The message digest of the ozz document blocks: SHA-1, whose 20-byte hashes the readers expect.
 */
public class MDFactory {

    public static MessageDigest newMessageDigest() {
        try {
            // Each call gives a new instance, since a MessageDigest keeps state between updates
            // and is not safe to share across threads.
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform is required to provide SHA-1
            throw new IllegalStateException(e.toString());
        }
    }
}
