package oz.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.client.OZFrameworkMonitorAPI;

/**
 * The daemon's local modes, OZServer -DoBareStandAlone and -DoBareHttpServer, run by their
 * main() as written (they check no licence).
 */
public class OZServerBareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Local TCP mode: the protocol answers on the port; "true" sends the console to Console.txt. */
    @Test(timeout = 120000)
    public void bareTcpMode() throws Exception {
        File dir = tmp.newFolder("bare");
        // "true" is the value the class comment ties to Console.txt.
        try (TestServer server = TestServer.startBare(dir, "-DoBareStandAlone", "true")) {
            OZFrameworkMonitorAPI api = new OZFrameworkMonitorAPI("127.0.0.1", server.port, "admin", "admin", false);
            assertEquals(OZServer.VERSION, api.getVersions().OZServerVersion);

            // The oz folder must hold exactly one log folder, and Console.txt is read from it.
            File[] logDirs = new File(dir, "oz").listFiles();
            assertEquals(1, logDirs.length);
            String console = new String(Files.readAllBytes(new File(logDirs[0], "Console.txt").toPath()), StandardCharsets.UTF_8);
            assertTrue(console, console.contains("OZ TCP Server is ready up."));
        }
    }

    /** Local HTTP mode: Jetty with BareServlet reflects data, uploads, items and the protocol. */
    @Test(timeout = 120000)
    public void bareHttpMode() throws Exception {
        File dir = tmp.newFolder("barehttp");
        new File(dir, "viewer").mkdirs(); // the install's viewer folder, served beside the temp path
        try (TestServer server = TestServer.startBare(dir, "-DoBareHttpServer", "x")) {
            String base = "http://127.0.0.1:" + server.port + "/bareserver";

            String data = Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8));
            // OZReflect takes Base64 in the data field and answers with the decoded text, "hello".
            assertEquals("200 hello", post(base + "?OZReflect", "application/x-www-form-urlencoded",
                    "data=" + java.net.URLEncoder.encode(data, "UTF-8") + "&filename=a.txt"));

            String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nhello2\r\n--XyZ--\r\n";
            // OZReflect2 answers an upload with its Base64: "hello2" gives "aGVsbG8y".
            assertEquals("200 " + Base64.getEncoder().encodeToString("hello2".getBytes(StandardCharsets.UTF_8)),
                    post(base + "?OZReflect2", "multipart/form-data; boundary=XyZ", multipart));
            // The same body, now with the boundary quoted and a charset added; both header forms
            // must yield the boundary XyZ.
            assertEquals("200 " + Base64.getEncoder().encodeToString("hello2".getBytes(StandardCharsets.UTF_8)),
                    post(base + "?OZReflect2", "multipart/form-data; boundary=\"XyZ\"; charset=UTF-8", multipart));

            // item=/sample/a.odi is looked up under repository_oztmp in the run's folder.
            File item = new File(dir, "repository_oztmp/sample/a.odi");
            item.getParentFile().mkdirs();
            Files.write(item.toPath(), "odi".getBytes(StandardCharsets.UTF_8));
            assertEquals("200 odi", get(base + "?type=access_repository_item&oz_id=admin&oz_pass=admin&item=/sample/a.odi"));

            // The binary protocol is reached through the same servlet URL as the HTTP requests.
            assertEquals(OZServer.VERSION, new OZFrameworkMonitorAPI(base, "admin", "admin", false)
                    .getVersions().OZServerVersion);
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        // A status of 400 or more is read from the error stream, which may be null; the body is
        // then empty.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    private static String post(String url, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }
}
