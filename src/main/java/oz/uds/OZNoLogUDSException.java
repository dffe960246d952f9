/*
 * Data-store exception that behaves like its parent but also carries the NoLoggable marker
 * interface.
 */
package oz.uds;

import com.ralreto.log4oz.NoLoggable;

public class OZNoLogUDSException extends OZUserDataStoreException
    implements NoLoggable
{

    public OZNoLogUDSException(String s)
    {
        super(s);
    }
}
