package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import oz.framework.log.OZLogManager;
import oz.framework.mail.MailManager;
import oz.system2.LicenseChecker;
import oz.util.AppenderLoader;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.XmlPropertiesLoader;

/**
 * Test helper: runs the server's mains (and other mains such as the admin shell) in child JVMs
 * with the test classpath, so that their singletons and System.exit stay out of the test JVM.
 * <p>
 * {@link #startDaemon(File)} starts the daemon behind the licence check: its {@link #main} does
 * what {@link OZServer#initializeResources} does after that check (PathProperties, mail, log, XML,
 * ResourceManager loading the framework from conf/) and then runs the TCP accept loop;
 * {@link #startResources(File, String...)} sets up the same in this JVM.
 */
public final class TestServer implements AutoCloseable {
    /** The test database (MariaDB oztest). */
    public static final String MARIADB_URL = "jdbc:mariadb://127.0.0.1:3306/oztest";

    public final Process process;
    public final File out;
    public final int port;

    private TestServer(Process process, File out, int port) {
        this.process = process;
        this.out = out;
        this.port = port;
    }

    /** A free loopback port. */
    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket is closed on return, so the caller can
        // bind the number it gets.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Adds to jetty a connector on a free loopback port (known once jetty is started). */
    public static ServerConnector loopback(Server jetty) {
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        // Port 0 makes jetty bind a free port when it starts. Read it from
        // connector.getLocalPort() only after jetty.start().
        connector.setPort(0);
        jetty.addConnector(connector);
        return connector;
    }

    /**
     * Starts mainClass with args in a child JVM whose working directory and java.io.tmpdir are dir;
     * its output goes to dir/&lt;simple name&gt;-&lt;n&gt;.out. port is only recorded.
     */
    public static TestServer launch(File dir, int port, String mainClass, String... args) throws IOException {
        return launchWithInput(dir, port, "", mainClass, args);
    }

    /** As {@link #launch(File, int, String, String...)}, with input written to the child's stdin. */
    public static TestServer launchWithInput(File dir, int port, String input, String mainClass, String... args) throws IOException {
        // without the empty entry surefire leaves at the end, which would put the working directory on the classpath
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                .replaceAll("^" + File.pathSeparator + "+|" + File.pathSeparator + "+$", "");
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Caps each child's heap, so several children can run beside the test JVM.
        cmd.add("-Xmx256m");
        // Temp files the child makes land in dir next to its output, not in the shared temp
        // directory.
        cmd.add("-Djava.io.tmpdir=" + dir.getAbsolutePath());
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add(mainClass);
        for (String a : args) cmd.add(a);
        // The file is named after the simple class name, with non-word characters replaced by "_",
        // plus a unique number: "oz.server.TestServer" gives "TestServer-<n>.out". So repeated
        // launches in one dir never clash. A one-letter class name gives a two-character prefix,
        // which createTempFile rejects.
        File out = File.createTempFile(mainClass.substring(mainClass.lastIndexOf('.') + 1).replaceAll("\\W", "_") + "-", ".out", dir);
        // stderr is merged into the same file, so output() shows both streams in the order they
        // were written.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(out).redirectInput(ProcessBuilder.Redirect.PIPE).start();
        // Closing stdin after the write lets the child read end of input. With "" it sees end of
        // input at once.
        try (java.io.OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return new TestServer(p, out, port);
    }

    /** Runs mainClass to its end (at most millis) and returns its output. */
    public static String run(File dir, long millis, String mainClass, String... args) throws Exception {
        return runWithInput(dir, millis, "", mainClass, args);
    }

    /** Runs mainClass with input on its stdin to its end (at most millis); returns its output. */
    public static String runWithInput(File dir, long millis, String input, String mainClass, String... args) throws Exception {
        // -1 because run never waits on a port. The error message reads the output before close
        // kills the child.
        try (TestServer t = launchWithInput(dir, -1, input, mainClass, args)) {
            if (!t.awaitExit(millis)) throw new AssertionError(mainClass + " did not end:\n" + t.output());
            return t.output();
        }
    }

    /** Waits until the port accepts a connection. */
    public boolean awaitPort(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket()) {
                // Each attempt may take up to 500 ms more, so the wait can overrun millis by about
                // 0.7 s.
                s.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return true;
            } catch (IOException e) {
                // A dead child will never listen, so stop waiting.
                if (!process.isAlive()) return false;
                Thread.sleep(200);
            }
        }
        return false;
    }

    /** Waits until the output holds the text; false when the time runs out or the process ends first. */
    public boolean awaitOutput(String text, long millis) throws InterruptedException, IOException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (output().contains(text)) return true;
            // Check once more, since the text may have been written between the first check and
            // the exit.
            if (!process.isAlive()) return output().contains(text);
            Thread.sleep(100);
        }
        return false;
    }

    public boolean awaitExit(long millis) throws InterruptedException {
        return process.waitFor(millis, TimeUnit.MILLISECONDS);
    }

    public String output() throws IOException {
        // Reads the whole file each call, giving what the child has written so far.
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws InterruptedException {
        // Asks the child to end first and forces it only after 10 s. A child that has already
        // ended returns at once.
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Makes a server home: home/conf with the project's conf/ files, ozserver.properties pointing
     * path.oz.server.home at home and server.portnumber at port, then the given conf files (name,
     * text, name, text...) in place of those of conf/.
     */
    public static File makeHome(File home, int port, String... confFiles) throws IOException {
        File conf = new File(home, "conf");
        conf.mkdirs();
        // basedir when it is set, else the working directory.
        File src = new File(System.getProperty("basedir", "."), "conf");
        // Only plain files are copied; subfolders are skipped. A missing conf folder makes
        // listFiles return null, and this loop fails.
        for (File f : src.listFiles()) {
            if (f.isFile()) Files.copy(f.toPath(), new File(conf, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File props = new File(conf, "ozserver.properties");
        // Only these exact texts are replaced; if conf/ozserver.properties holds other values,
        // they stay as they are. Backslashes become "/" because a properties file reads "\" as an
        // escape.
        String text = new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8)
                .replace("path.oz.server.home=.", "path.oz.server.home=" + home.getAbsolutePath().replace('\\', '/'))
                .replace("server.portnumber=8002", "server.portnumber=" + port);
        try (FileOutputStream o = new FileOutputStream(props)) {
            o.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // Pairs of name and text, written after the copy so they win. An odd count runs past the
        // array. An ozserver.properties given here overwrites the home and port set above.
        for (int i = 0; i < confFiles.length; i += 2) {
            Files.write(new File(conf, confFiles[i]).toPath(), confFiles[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return props;
    }

    /** db.properties lines of a pool on the test database. */
    public static String mariadbPool(String name, int maxconns) {
        return name + ".vendor=MARIADB\n" + name + ".host=127.0.0.1\n" + name + ".port=3306\n" + name + ".database=oztest\n"
                + name + ".user=oztest\n" + name + ".password=oztest\n" + name + ".initconns=0\n" + name + ".maxconns="
                + maxconns + "\n" + name + ".timeout=5\n";
    }

    public static Connection mariadb() throws SQLException {
        return DriverManager.getConnection(MARIADB_URL, "oztest", "oztest");
    }

    /** Runs the statements on the test database. */
    public static void sql(String... statements) throws SQLException {
        try (Connection c = mariadb(); Statement s = c.createStatement()) {
            // Runs in order on one connection; the first failing statement stops the rest.
            for (String q : statements) s.execute(q);
        }
    }

    /** Starts the daemon behind the licence check with its home in home (see makeHome); waits for its port. */
    public static TestServer startDaemon(File home, String... confFiles) throws Exception {
        int port = freePort();
        File props = makeHome(home, port, confFiles);
        // The child runs TestServer.main, which reads this file and so listens on port.
        return started(launch(home, port, TestServer.class.getName(), props.getAbsolutePath()));
    }

    /**
     * Starts OZServer in a local mode (-DoBareStandAlone or -DoBareHttpServer, which check no
     * licence) on a free port with its home in dir; console is its second argument. Waits for its port.
     */
    public static TestServer startBare(File dir, String mode, String console) throws Exception {
        int port = freePort();
        return started(launch(dir, port, OZServer.class.getName(), mode, String.valueOf(port), console, dir.getAbsolutePath()));
    }

    private static TestServer started(TestServer t) throws Exception {
        // The output is read before close so that it survives for the message.
        if (!t.awaitPort(60000)) {
            String o = t.output();
            t.close();
            throw new AssertionError("server did not start:\n" + o);
        }
        return t;
    }

    /**
     * The server's resources in this JVM, as the daemon sets them up once its licence check has
     * passed, with its home in home (see makeHome). stopResources releases them.
     */
    public static ResourceManager startResources(File home, String... confFiles) throws Exception {
        // Nothing listens here; the port only fills ozserver.properties.
        return initializeBehindLicence(makeHome(home, freePort(), confFiles).getAbsolutePath());
    }

    public static void stopResources() {
        ResourceManager rm = ResourceManager.getInstance();
        // Null when no ResourceManager was made, so stopResources can run after a failed start.
        if (rm != null) rm.release();
        // Undoes what initializeBehindLicence set, so the next test starts from the same state.
        // The licence type set there is left as it is.
        System.clearProperty(PathProperties.KEY_CONFIG_FILE);
        LicenseChecker.validated = false;
        LicenseManager.daemonMode = false;
    }

    /**
     * Child JVM: args[0] is ozserver.properties. Like OZServer.main, the resources are built again
     * after each restart (501); a stop (500) ends the JVM.
     */
    public static void main(String[] args) throws Throwable {
        while (true) {
            // start() returning is taken as a restart: the resources are built again from the same
            // file.
            new TcpServer(initializeBehindLicence(args[0])).start();
        }
    }

    /** OZServer.initializeResources from its licence check on: the check passed. */
    static ResourceManager initializeBehindLicence(String config) throws Exception {
        System.setProperty(PathProperties.KEY_CONFIG_FILE, config);
        PathProperties pp = new PathProperties(null, null);
        new MailManager(pp.getOZMailManagerConfigFileName());
        new OZLogManager(pp.getLogConfigureFileName());
        // The logger is taken after OZLogManager is built from the log configuration;
        // AppenderLoader below uses it.
        OZLog l = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
        ParserFactory.setProperties(XmlPropertiesLoader.load(pp.getXMLConfigureFileName()));
        AppenderLoader.load(l, pp.getHomeDir(), pp.getSecurityPolicyConfigureFileName());
        // what the daemon's licence check leaves set when it passes
        LicenseManager.daemonMode = true;
        ResourceManager.setLicenseType(0, "");
        LicenseChecker.validated = true;
        ResourceManager rm = new ResourceManager();
        rm.initialize();
        rm.loadingFramework();
        return rm;
    }
}
