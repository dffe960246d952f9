package oz.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.OZCPExceptionMessage;

/** The protocol versions MessageHandler tells apart on the daemon's socket. */
public class MessageHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void protocolVersions() throws Exception {
        File home = tmp.newFolder("home");
        try (TestServer server = TestServer.startDaemon(home)) {
            // 20000: the server info page, at the secure level of spmgr.properties (2)
            try (Socket s = new Socket("127.0.0.1", server.port)) {
                s.setSoTimeout(20000);
                new DataOutputStream(s.getOutputStream()).writeInt(20000);
                s.shutdownOutput();
                String page = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(page, page.contains("SECURE_LEVEL [ MIDDLE ]"));
            }
            // an unknown version is answered with an exception message in the 10001 protocol
            try (Socket s = new Socket("127.0.0.1", server.port)) {
                s.setSoTimeout(20000);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeInt(12345);
                out.writeInt(7);
                out.flush();
                s.shutdownOutput();
                OZDataInputStream in = new OZDataInputStream(new DataInputStream(s.getInputStream()));
                assertEquals(10001, in.readInt());
                assertEquals(OZCPExceptionMessage.class.getName(), in.readString());
                OZCPExceptionMessage m = new OZCPExceptionMessage();
                m.read(in);
                assertTrue(m.getMessage(), m.getMessage().contains("expected [10001] reached [12345]"));
            }
        }
    }
}
