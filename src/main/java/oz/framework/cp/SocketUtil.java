/*
 * Reads exactly size bytes into buf starting at pos, looping because a single read may return
 * fewer bytes than requested.
 */
package oz.framework.cp;

import java.io.IOException;
import java.io.InputStream;

public class SocketUtil
{
    public static final void readFully(InputStream in, byte[] buf, int pos, int size) throws IOException
    {
        int count = 0, read;
        
        while( count<size )
        {
            read = in.read(buf, pos+count, size-count);
            
            // The stream ended early, and bytes already read remain in buf. With size 0 the loop
            // does not run.
            if( read<0 )
            {
                throw new IOException("[SocketUtil] Can't read more");
            }
            
            count += read;
        }
    }
}
