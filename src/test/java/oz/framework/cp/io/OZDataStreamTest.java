package oz.framework.cp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class OZDataStreamTest {

    /**
     * A null string reads back as null, but writeUTF2(null) reads back as "", so the two writers
     * are not interchangeable for null.
     */
    @Test
    public void valuesWrittenReadBackInOrder() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OZDataOutputStream out = new OZDataOutputStream(bytes);
        out.writeString("\uD55C\uAE00 report");
        out.writeString(null);
        out.writeInt(-7);
        out.writeUTF2(null);
        out.writeBoolean(true);
        out.writeLong(1L << 40);
        out.flush();

        OZDataInputStream in = new OZDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("\uD55C\uAE00 report", in.readString());
        assertNull(in.readString());
        assertEquals(-7, in.readInt());
        assertEquals("", in.readUTF2());
        assertEquals(true, in.readBoolean());
        assertEquals(1L << 40, in.readLong());
        // -1 here means each read consumed exactly the bytes of its write and nothing trailing was
        // written.
        assertEquals(-1, in.read());
    }

    @Test
    public void environmentTravelsWithTheMessage() throws IOException {
        Environment env = new Environment();
        env.setUser("admin");
        env.setSessionID(42);
        env.setViewerType(1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OZDataOutputStream out = new OZDataOutputStream(bytes);
        // The environment is written first. Its read must stop at its own last byte, or the 700
        // written after it would not come back intact.
        env.write(out);
        out.writeInt(700);
        out.flush();

        Environment read = new Environment();
        OZDataInputStream in = new OZDataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        read.read(in);
        assertEquals("admin", read.getUser());
        assertEquals(42, read.getSessionID());
        assertEquals(1, read.getViewerType());
        assertEquals(700, in.readInt());
    }
}
