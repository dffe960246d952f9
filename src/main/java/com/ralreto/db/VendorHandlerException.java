package com.ralreto.db;

/**
 * A vendor handler failed to read the database's metadata; the message tells why.
 */
public class VendorHandlerException extends Exception {

    /**
     * Carries only text: the type and stack trace of the exception behind it are not kept.
     */
    public VendorHandlerException(String message) {
        super(message);
    }
}
