package com.ralreto;

/**
 * Checked exception with no message or cause; it carries only its type.
 */
public class ForcsException extends Exception {
    /**
     * getMessage and getCause return null, since nothing is passed to Exception.
     */
    public ForcsException() {}
}
