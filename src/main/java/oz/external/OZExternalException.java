/*
 * Checked exception that keeps its message in a field and returns it only through
 * ExceptionFactory.maskMessage from both getMessage and toString.
 */
package oz.external;

import oz.framework.policy.ExceptionFactory;

public class OZExternalException extends Exception {

    private String message = "";

    public OZExternalException(String message) {
        super(message);
        this.message = message;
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
