package oz.framework.cp.receiver;

import java.util.Vector;

public class MessageBuffer
{
    private Vector messages = new Vector();
    
    public void append(byte[] bytes)
    {
        messages.add(new String(bytes));
    }

    /**
     * Returns the text appended since the last call, in the order it came, and empties the buffer.
     */
    public String takeMessages()
    {
        StringBuffer text = new StringBuffer();
        synchronized (messages)
        {
            for (int i = 0; i < messages.size(); i++)
                text.append(messages.elementAt(i));
            messages.clear();
        }
        return text.toString();
    }
}
