package oz.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.client.OZFrameworkMainServiceAPI;
import oz.framework.cp.client.OZFrameworkMonitorAPI;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.repository.OZRepositoryRequestUserLoginCM;
import oz.framework.cp.message.repository.OZRepositoryResponseUserLogin;
import oz.server.monitor.Versions;

/**
 * The daemon oz.server.OZServer. Its run starts behind the licence check (TestServer); full
 * mode itself, with no licence, must refuse.
 */
public class OZServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started behind the licence, the daemon answers over TCP, restarts (501) with its resources
     * built anew and stops (500).
     */
    @Test(timeout = 120000)
    public void daemonAnswersAndStops() throws Exception {
        File home = tmp.newFolder("home");
        try (TestServer server = TestServer.startDaemon(home)) {
            Versions v = new OZFrameworkMonitorAPI("127.0.0.1", server.port, "admin", "admin", false).getVersions();
            assertEquals(OZServer.VERSION, v.OZServerVersion);
            assertEquals(2007, v.CPProtocol);

            new OZFrameworkMainServiceAPI("127.0.0.1", server.port, "admin", "admin", false).restart();
            server.awaitOutput("Restarting OZ Server", 30000);
            assertTrue(server.awaitPort(30000));
            assertTrue(new OZFrameworkMainServiceAPI("127.0.0.1", server.port, "admin", "admin", false).getHandlerCount() >= 1);

            new OZFrameworkMainServiceAPI("127.0.0.1", server.port, "admin", "admin", false).stop(false);
            assertTrue(server.output(), server.awaitExit(30000));
            assertTrue(server.output().contains("Released all resources"));
            assertFalse(server.output(), server.output().contains("Will FORCE OZ TCP Server STOP"));
            assertTrue(new File(home, "logs/server_oz.log").isFile());
        }
    }

    /** A viewer login is checked against conf/clientlist.xml: a listed serial holding O and Z is let in. */
    @Test(timeout = 120000)
    public void viewerLoginWithListedSerial() throws Exception {
        String list = "<ClientList use=\"true\"><Client><HDDSerial><Item>SERIAL-ZOO1</Item></HDDSerial></Client></ClientList>";
        try (TestServer server = TestServer.startDaemon(tmp.newFolder("home"), "clientlist.xml", list);
                Socket s = new Socket("127.0.0.1", server.port)) {
            s.setSoTimeout(20000);
            OZRepositoryRequestUserLoginCM login = new OZRepositoryRequestUserLoginCM();
            login.setType(176);
            login.getEnvironment().setUser("admin");
            login.getEnvironment().setPasswd("admin");
            login.getEnvironment().setViewerType(1); // a report viewer, whose client is checked
            Field serial = Environment.class.getDeclaredField("hddSerialNo"); // sent by the viewer; no setter
            serial.setAccessible(true);
            serial.set(login.getEnvironment(), "SERIAL-ZOO1");
            OZDataOutputStream out = new OZDataOutputStream(s.getOutputStream());
            out.writeInt(10001);
            login.write(out);
            s.shutdownOutput();
            OZDataInputStream in = new OZDataInputStream(new DataInputStream(s.getInputStream()));
            assertEquals(10001, in.readInt());
            assertEquals(OZRepositoryResponseUserLogin.class.getName(), in.readString());
        }
    }

    /** -k with no server listening on the configured port reports the failure and ends. */
    @Test(timeout = 120000)
    public void stopCommandWithoutServer() throws Exception {
        File home = tmp.newFolder("home");
        File props = TestServer.makeHome(home, TestServer.freePort());
        try (TestServer k = TestServer.launch(home, -1, OZServer.class.getName(), "-k", props.getAbsolutePath())) {
            assertTrue(k.awaitExit(60000));
            assertEquals(1, k.process.exitValue());
            assertFalse(k.output(), k.output().contains("License"));
        }
    }

    /** Full mode without a licence file, or with one that is not valid, refuses to start. */
    @Test(timeout = 120000)
    public void fullModeRefusesWithoutLicence() throws Exception {
        File home = tmp.newFolder("home");
        int port = TestServer.freePort();
        File props = TestServer.makeHome(home, port);
        String out = TestServer.run(home, 60000, OZServer.class.getName(), props.getAbsolutePath());
        assertTrue(out, out.contains("License is Fail") && out.contains("Can't find license file"));
        assertFalse(out, out.contains("OZ TCP Server is ready up"));

        File licence = new File(home, "license/ozlicense.xml");
        licence.getParentFile().mkdirs();
        Files.write(licence.toPath(), "<LICENSE><PRODUCT NAME=\"OZ-SERVER-FRAMEWORK-DAEMON\"/></LICENSE>".getBytes("UTF-8"));
        out = TestServer.run(home, 60000, OZServer.class.getName(), props.getAbsolutePath());
        assertTrue(out, out.contains("License is Fail"));
        assertFalse(out, out.contains("OZ TCP Server is ready up"));
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            throw new AssertionError("port is open");
        } catch (java.io.IOException expected) {
        }
    }

    /** -v prints the version and starts nothing. */
    @Test(timeout = 60000)
    public void versionFlag() throws Exception {
        String out = TestServer.run(tmp.getRoot(), 30000, OZServer.class.getName(), "-v");
        assertTrue(out, out.contains("Main Version                    : " + OZServer.VERSION));
        assertFalse(out, out.contains("License"));
    }
}
