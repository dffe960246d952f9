/*
 * Signals that FetchHeader could not find a password for an encrypted file, carrying an error code
 * and a message.
 */
package com.ralreto.file;

import oz.framework.cp.OZCPException;

public class OZInvalidPasswordException extends OZCPException {

    public OZInvalidPasswordException(int errorCode, String message) {
        super(errorCode, message);
    }

    public OZInvalidPasswordException(String message) {
        super(message);
    }

}
