package oz.framework.cp.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The protocol's data input: reads what OZDataOutputStream writes.
 */
public class OZDataInputStream extends DataInputStream {

    public OZDataInputStream(InputStream in) {
        super(in);
    }

    /**
     * @return the string, or null where null was written
     */
    public String readString() throws IOException {
        int len = readInt();
        // Any negative count reads as null, not just -1.
        if (len < 0)
            return null;
        byte[] b = new byte[len];
        readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public String readUTF2() throws IOException {
        // writeUTF2 never writes null, so this returns null only for input that writeString
        // produced from null.
        return readString();
    }
}
