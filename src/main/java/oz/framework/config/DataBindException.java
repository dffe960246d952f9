/*
 * Checked exception carrying a numeric code and a message. The message is kept in a field, and
 * getMessage and toString return it through ExceptionFactory.maskMessage.
 */
package oz.framework.config;

import oz.framework.policy.ExceptionFactory;

public class DataBindException extends Exception {

    private String message = "";

    private int code = 0;

    public DataBindException(int code, String message) {
        this.message = message;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return ExceptionFactory.maskMessage(message);
    }

    @Override
    public String getMessage() {
        return ExceptionFactory.maskMessage(message);
    }

}
