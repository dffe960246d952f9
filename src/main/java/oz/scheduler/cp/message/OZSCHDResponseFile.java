/*
 * Carries raw file content for the task info file, file and program file types, sent after the
 * base header and an int type. The content goes as an int length followed by the bytes. Any other
 * type carries only the type.
 */
package oz.scheduler.cp.message;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.scheduler.cp.IMessageConst;

public class OZSCHDResponseFile
    extends OZSCHDResponseAbstract
    implements IMessageConst {
    private byte[] bytes;
    private int type;

    public OZSCHDResponseFile() {
        setClassName("oz.scheduler.cp.message.OZSCHDResponseFile");
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void read(OZDataInputStream in, int version) throws IOException {
        super.read(in, version);
        setType(in.readInt());
        switch (type) {
            case GET_TASKINFOFILE:
            case GET_FILE:
            case GET_PROGRAM_FILE:
                // The length prefix is read first, and readBytes rejects a negative value.
                int length = in.readInt();
                bytes = readBytes(in, length);
                break;
        }
    }

    public void write(OZDataOutputStream out) throws IOException {
        super.write(out);
        out.writeInt(getType());
        switch (type) {
            case GET_TASKINFOFILE:
            case GET_FILE:
            case GET_PROGRAM_FILE:
                // bytes must be set for these types. The length goes before the content, matching
                // the order in which read takes them.
                out.writeInt(bytes.length);
                out.write(bytes, 0, bytes.length);
                break;
        }
    }

    /**
     * Reads exactly length bytes in chunks of up to 8192, looping because a single read may return
     * fewer. For example, 10000 bytes arrive as 8192 and then 1808 when each read is full. A
     * negative length raises IOException, and an early end of stream raises EOFException.
     */
    private static byte[] readBytes(OZDataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
}
