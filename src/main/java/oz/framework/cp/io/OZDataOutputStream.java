package oz.framework.cp.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The protocol's data output: Java's big-endian primitives plus the two string forms that
 * OZDataInputStream reads back. writeString writes an int byte count (-1 for null) and the
 * UTF-8 bytes; writeUTF2 is writeUTF without its 64 KB bound (an int byte count).
 */
public class OZDataOutputStream extends DataOutputStream {

    public OZDataOutputStream(OutputStream out) {
        super(out);
    }

    public void writeString(String s) throws IOException {
        if (s == null) {
            writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The count is in UTF-8 bytes, not chars. "aé" is written as 00 00 00 03 and then three
        // bytes.
        writeInt(b.length);
        write(b, 0, b.length);
    }

    public void writeUTF2(String s) throws IOException {
        // A null is sent as "", so the reader cannot tell null from empty here.
        writeString(s == null ? "" : s);
    }

    /**
     * The stream this one writes to, for callers that copy raw bytes past the data layer.
     */
    public OutputStream getOriginalOutputStream() {
        // Bytes written straight to this stream bypass this stream's size() count.
        return out;
    }
}
