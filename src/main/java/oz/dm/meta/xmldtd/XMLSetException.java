/*
 * Checked exception whose getMessage returns the string given to its constructor, or an empty
 * string when none was given.
 */
package oz.dm.meta.xmldtd;

public class XMLSetException extends Exception
{
    private String message = "";

    public XMLSetException()
    {
        super();
    }

    public XMLSetException(String msg)
    {
        super();
        this.message = msg;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
