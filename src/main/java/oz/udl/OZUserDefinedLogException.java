/*
 * Keeps its own copy of the message and passes it through ExceptionFactory.maskMessage whenever
 * toString or getMessage is called, so callers only ever see the masked form.
 */
package oz.udl;

import oz.framework.policy.ExceptionFactory;

public class OZUserDefinedLogException extends Exception
{
    private String message = "";

    public OZUserDefinedLogException(String message)
    {
        super(message);

        this.message = message;
    }

    public String toString()
    {
        return ExceptionFactory.maskMessage(message);
    }

    public String getMessage()
    {
        return ExceptionFactory.maskMessage(message);
    }
}
