package oz.admin.shell.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.dm.convert.SDMConverter;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.OZServer;
import oz.server.TestServer;

/** The admin shell OZAShell -&lt;cmd&gt;, each run as its own process like a user runs it. */
public class OZAShellTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File work;
    private String[] conn;

    private String shell(String input, String... command) throws Exception {
        String[] args = new String[command.length + conn.length];
        System.arraycopy(command, 0, args, 0, command.length);
        System.arraycopy(conn, 0, args, command.length, conn.length);
        return TestServer.runWithInput(work, 60000, input, OZAShell.class.getName(), args);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The commands that reach a running server, then -stop, then -builtin.repair on its files. */
    @Test(timeout = 300000)
    public void commandsAgainstServer() throws Exception {
        File home = tmp.newFolder("home");
        work = tmp.newFolder("work");
        try (TestServer server = TestServer.startDaemon(home)) {
            conn = new String[] {"-ip=127.0.0.1", "-port=" + server.port, "-id=admin", "-pwd=admin"};

            assertTrue(shell("", "-version").contains("Main Version                    : " + OZServer.VERSION));
            String cp = shell("", "-cp.status");
            assertTrue(cp, cp.contains("-- mariadb ---") && cp.contains("Access denied for user 'oz'"));
            assertTrue(shell("", "-log.getcfg").contains("USE_BUILTIN_LOGGING_ENGINE=true"));
            shell("", "-log.dn", "-fn=" + new File(work, "server.log"));
            assertTrue(read(new File(work, "server.log")).contains("OZ TCP Server is ready up."));
            shell("", "-mntr.dn", "-fn=" + new File(work, "monitor.log"));
            assertTrue(read(new File(work, "monitor.log")).contains("127.0.0.1"));
            String cache = shell("y\n" + new File(work, "cache.properties") + "\n", "-cache.getcfg");
            assertTrue(cache, read(new File(work, "cache.properties")).contains("datamodule.active=false"));
            assertTrue(shell("n\n", "-databind.getcfg").contains("ConcurrentFetchSize=4096"));
            assertTrue(shell("n\n", "-repository.getcfg").contains("REPOSITORY_TYPE=BuiltIn"));
            assertTrue(shell("", "-property:java.version").contains("java.version                             = "
                    + System.getProperty("java.version")));
            assertTrue(shell("", "-threaddump").contains("\"main\""));

            // regsrv keeps the connection in ozashell.properties, which later commands use
            shell("", "-regsrv");
            conn = new String[0];
            String registered = read(new File(work, "ozashell.properties"));
            assertTrue(registered, registered.contains("port=" + server.port) && !registered.contains("pwd=admin"));
            assertTrue(shell("", "-stop").contains("Trying to stop OZ Server..."));
            assertTrue(server.output(), server.awaitExit(30000));

            // builtin.repair reads ozserver.properties in its working directory
            work = new File(home, "conf");
            conn = new String[] {"-ip=127.0.0.1", "-port=" + server.port};
            String repair = shell("y\n", "-builtin.repair");
            assertTrue(repair, repair.contains("db_file.script file is successed"));
            assertTrue(new File(home, "repository_files/db_file.script.bak").isFile());
            assertTrue(read(new File(home, "repository_files/db_file.script")).contains("oz_user"));
        }
    }

    /**
     * The commands that need no server: help (its help file ships), local.version, testsdm on a
     * data module file (made by SDMConverter from an old one), a bad command.
     */
    @Test(timeout = 120000)
    public void localCommands() throws Exception {
        work = tmp.getRoot();
        conn = new String[0];
        String help = shell("", "-help");
        assertTrue(help, help.contains("-cp.status") && help.contains("-builtin.repair"));
        assertTrue(shell("", "-local.version").contains("Main Version                    : " + OZServer.VERSION));
        assertTrue(shell("", "-nosuch").contains("Invalid cmd : nosuch"));

        File old = new File(work, "old.sdm");
        try (OZDataOutputStream o = new OZDataOutputStream(new FileOutputStream(old))) {
            o.writeUTF2("OZBINDEDDATAMODULE");
            o.writeInt(1910);
            o.writeUTF2("");
            o.writeInt(1);
            o.writeUTF2("emp"); // one UTF set, one field, no calculated field, one row
            o.writeUTF2("UTFSet");
            o.writeInt(1);
            o.writeInt(1);
            o.writeInt(Types.VARCHAR);
            o.writeUTF2("name");
            o.writeBoolean(false);
            o.writeInt(0);
            o.writeInt(1);
            o.writeInt(1);
            o.writeInt(8); // the row: null flag, then the text as an int length and UTF-8
            o.writeBoolean(false);
            o.writeUTF2("kim");
            o.writeInt(0);
        }
        TestServer.run(work, 60000, SDMConverter.class.getName(), "-c", old.getPath(), new File(work, "new.sdm").getPath());
        String sdm = shell("", "-testsdm", "-fn=" + new File(work, "new.sdm"));
        assertTrue(sdm, sdm.contains("emp 0  [Total Row Count : 1]") && sdm.contains("1\tkim"));
    }
}
