package oz.framework.cp.receiver;

import java.util.Vector;

public class MessageBuffer
{
    private Vector messages = new Vector();
    
    public void append(byte[] bytes)
    {
        // Each chunk is decoded separately with the platform default charset. Vector synchronizes
        // add.
        messages.add(new String(bytes));
    }
}
