package oz.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.FrameworkRequestServerInfoCM;
import oz.framework.cp.message.FrameworkResponseServerInfo;
import oz.framework.cp.message.OZCPExceptionMessage;

/** The protocol versions MessageHandler tells apart on the daemon's socket. */
public class MessageHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The timeout bounds the daemon's start plus every connection the test makes.
     */
    @Test(timeout = 120000)
    public void protocolVersions() throws Exception {
        File home = tmp.newFolder("home");
        try (TestServer server = TestServer.startDaemon(home)) {
            // 20000: the server info page, at the secure level of spmgr.properties (2)
            try (Socket s = new Socket("127.0.0.1", server.port)) {
                // A 20 s read timeout makes a silent server fail the read instead of holding the
                // test to its overall limit.
                s.setSoTimeout(20000);
                new DataOutputStream(s.getOutputStream()).writeInt(20000);
                // Half-closing the output marks the end of the request. The page is then read
                // until the server closes the connection.
                s.shutdownOutput();
                String page = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(page, page.contains("SECURE_LEVEL [ MIDDLE ]"));
            }
            // an unknown version is answered with an exception message in the 10001 protocol
            try (Socket s = new Socket("127.0.0.1", server.port)) {
                s.setSoTimeout(20000);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // 12345 is the version the error message quotes back.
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

    /** A USL plug-in that leaves both streams plain. */
    public static class PlainUsl extends oz.cp.OZUSLServer {
        /**
         * Public and static with the implicit no-argument constructor, since the server receives
         * only the class name.
         */
        public void initialize() {}
        public InputStream getSecureInputStream(InputStream in) { return null; }
        public OutputStream getSecureOutputStream(OutputStream out) { return null; }
    }

    /** Writes the version, the plug-in's name and the class name (or request) of one message; returns the reply. */
    private static OZDataInputStream send(int port, int version, Object message) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            OZDataOutputStream out = new OZDataOutputStream(s.getOutputStream());
            out.writeInt(version);
            out.writeString(PlainUsl.class.getName());
            if (message instanceof FrameworkRequestServerInfoCM) ((FrameworkRequestServerInfoCM) message).write(out);
            else out.writeString((String) message);
            out.flush();
            s.shutdownOutput();
            // The reply is copied into memory because try-with-resources closes the socket, and
            // its stream, when the method returns.
            return new OZDataInputStream(new DataInputStream(new ByteArrayInputStream(s.getInputStream().readAllBytes())));
        }
    }

    @Test(timeout = 120000)
    public void usl30ReplyWithPlainPlugin() throws Exception {
        // UseUserSecurityLogicVer30, unlike the UseUserSecurityLogic switch in
        // usl25ErrorBeforeTheReply.
        try (TestServer server = TestServer.startDaemon(tmp.newFolder("home"), "uslmngr.properties", "UseUserSecurityLogicVer30=true\n")) {
            FrameworkRequestServerInfoCM request = new FrameworkRequestServerInfoCM();
            request.getEnvironment().setUser("admin");
            request.getEnvironment().setPasswd("admin");
            request.setType(411);
            // the plug-in gives no secure output stream: the reply still starts with the 10003 header
            OZDataInputStream in = send(server.port, 10003, request);
            assertEquals(10003, in.readInt());
            assertEquals(FrameworkResponseServerInfo.class.getName(), in.readString());
        }
    }

    @Test(timeout = 120000)
    public void usl25RequestToUsl30Server() throws Exception {
        try (TestServer server = TestServer.startDaemon(tmp.newFolder("home"), "uslmngr.properties", "UseUserSecurityLogicVer30=true\n")) {
            // refused under the 10002 header, and nothing after it is read or answered
            OZDataInputStream in = send(server.port, 10002, "no.such.Service");
            assertEquals(10002, in.readInt());
            assertEquals(OZCPExceptionMessage.class.getName(), in.readString());
            OZCPExceptionMessage m = new OZCPExceptionMessage();
            m.read(in);
            assertEquals(11101002, m.getCode());
            // End of stream right after the exception message: no second reply follows.
            assertEquals(-1, in.read());
        }
    }

    @Test(timeout = 120000)
    public void usl25ErrorBeforeTheReply() throws Exception {
        try (TestServer server = TestServer.startDaemon(tmp.newFolder("home"), "uslmngr.properties", "UseUserSecurityLogic=true\n")) {
            // a request refused before the reply starts is answered under the 10002 header
            OZDataInputStream in = send(server.port, 10002, "no.such.Service");
            // The reply is framed with the request's version, 10002, here as under the Ver30
            // server.
            assertEquals(10002, in.readInt());
            assertEquals(OZCPExceptionMessage.class.getName(), in.readString());
            OZCPExceptionMessage m = new OZCPExceptionMessage();
            m.read(in);
            assertEquals(13001004, m.getCode());
        }
    }
}
