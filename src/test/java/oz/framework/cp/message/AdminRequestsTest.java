package oz.framework.cp.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkCacheAPI;
import oz.framework.cp.client.OZFrameworkConnectionPoolAPI;
import oz.framework.cp.client.OZFrameworkLogAPI;
import oz.framework.cp.client.OZFrameworkMailAPI;
import oz.framework.cp.client.OZFrameworkMainServiceAPI;
import oz.framework.cp.client.OZFrameworkMonitorAPI;
import oz.framework.db.ConnectionPoolInfo;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.receiver.LogReceiver;
import oz.framework.cp.receiver.MessageBuffer;
import oz.framework.db.ConnectionPoolStatus;
import oz.server.TestServer;
import oz.server.monitor.MemoryStatus;
import oz.util.SortProperties;

/**
 * Administration over the protocol, through the client APIs, against a daemon started
 * behind the licence check.
 */
public class AdminRequestsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static TestServer server;
    private static File home;
    private static final String IP = "127.0.0.1";

    @BeforeClass
    public static void start() throws Exception {
        home = tmp.newFolder("home");
        server = TestServer.startDaemon(home);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) server.close();
    }

    /** 400-405: a pool on the test MariaDB is added, connects, is saved to db.properties and removed. */
    @Test(timeout = 60000)
    public void connectionPools() throws Exception {
        OZFrameworkConnectionPoolAPI api = new OZFrameworkConnectionPoolAPI(IP, server.port, "admin", "admin", true);
        assertEquals("MARIADB", api.getPoolInfo("mariadb").getVendor());

        ConnectionPoolInfo info = new ConnectionPoolInfo();
        info.setAlias("adm_pool");
        info.setVendor("MARIADB");
        HashMap<String, String> items = new HashMap<>();
        items.put("host", "127.0.0.1");
        items.put("port", "3306");
        items.put("database", "oztest");
        items.put("user", "oztest");
        items.put("password", "oztest");
        info.setItems(items);
        info.setInitConns(1);
        info.setMaxConns(2);
        info.setTimeout(5);
        api.addPool(info);

        ConnectionPoolInfo[] pools = api.getPoolInfoList();
        ConnectionPoolStatus[] status = api.getPoolStatusList();
        int i = indexOf(pools, "adm_pool");
        assertEquals(status[i].getErrorMessage(), ConnectionPoolStatus.OK, status[i].getStatus());
        // the shipped pools point at a user that does not exist here
        assertEquals(ConnectionPoolStatus.CONNECTION_ERROR, status[indexOf(pools, "mariadb")].getStatus());

        api.save();
        String saved = new String(Files.readAllBytes(new File(home, "conf/db.properties").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("adm_pool.database=oztest"));

        api.removePool("adm_pool");
        assertEquals(-1, indexOf(api.getPoolInfoList(), "adm_pool"));
    }

    /** 406-410, 1300-1302: configuration, files, download and priority of the server log. */
    @Test(timeout = 60000)
    public void logs() throws Exception {
        OZFrameworkLogAPI api = new OZFrameworkLogAPI(IP, server.port, "admin", "admin", false);
        assertTrue(api.getConfigure().contains("BUILTIN_LOGGING_FILE.LOCATION=%OZ_HOME%/logs/server_oz.log"));
        assertArrayEquals(new String[] {"server_oz.log"}, api.getLogFileList());
        byte[] gz = api.getLogFile("server_oz.log"); // sent gzipped
        String file = new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(file.contains("OZ TCP Server is ready up."));
        assertTrue(new String(api.downloadLog(), StandardCharsets.UTF_8).contains("OZ TCP Server is ready up."));

        api.setPriority("DEBUG");
        api.getConfigure();
        assertTrue(new String(api.downloadLog(), StandardCharsets.UTF_8).contains("DEBUG"));
        api.setPriority("INFO");
    }

    /** 411-434: versions, memory, handlers, system properties, thread dump, monitor log. */
    @Test(timeout = 60000)
    public void serverInfoAndMonitor() throws Exception {
        OZFrameworkMainServiceAPI main = new OZFrameworkMainServiceAPI(IP, server.port, "admin", "admin", false);
        assertTrue(main.getHandlerCount() >= 1);
        assertEquals(System.getProperty("java.version"), main.getSystemProperty().get("java.version"));
        assertTrue(main.getThreadDump().contains("Handler"));
        main.garbageCollect();

        OZFrameworkMonitorAPI monitor = new OZFrameworkMonitorAPI(IP, server.port, "admin", "admin", false);
        MemoryStatus mem = monitor.getMemoryInfo();
        assertTrue(mem.getTotalMemory() > 0 && mem.getFreeMememoy() <= mem.getTotalMemory());
        assertTrue(new String(monitor.downloadMonitorLog(), StandardCharsets.UTF_8).length() > 0);
    }

    /** 424: the request goes to the class that serves it; its receiver ends with the channel. */
    @Test(timeout = 60000)
    public void realTimeLogAgent() throws Exception {
        OZFrameworkMonitorAPI monitor = new OZFrameworkMonitorAPI(IP, server.port, "admin", "admin", false);
        LogReceiver agent = monitor.getRealTimeLog();
        assertTrue(agent.isAlive());
        monitor.release();
        agent.join(10000);
        assertFalse(agent.isAlive());
    }

    /** The log text that a receiver takes in is read from its buffer once, in the order it came. */
    @Test(timeout = 60000)
    public void realTimeLogIsReadFromItsBuffer() throws Exception {
        MessageBuffer buffer = new MessageBuffer();
        new LogReceiver(buffer, new OZDataInputStream(new ByteArrayInputStream("first line\nsecond".getBytes())), null).run();
        assertEquals("first line\nsecond", buffer.takeMessages());
        assertEquals("", buffer.takeMessages());
    }

    /** 420-421, 1100 (cache) and 1601 (mail properties). */
    @Test(timeout = 60000)
    public void cacheAndProperties() throws Exception {
        OZFrameworkCacheAPI cache = new OZFrameworkCacheAPI(IP, server.port, "admin", "admin", false);
        SortProperties cfg = cache.getCacheConfiguration();
        assertEquals("false", cfg.getProperty("datamodule.active"));
        cfg.setProperty("datamodule.active", "true");
        cache.setCacheConfiguration(cfg);
        assertEquals("true", cache.getCacheConfiguration().getProperty("datamodule.active"));
        cache.deleteCachedData("no-such-key");

        OZFrameworkMailAPI mail = new OZFrameworkMailAPI(IP, server.port, "admin", "admin", false);
        assertEquals(Arrays.asList("default"), Arrays.asList(mail.getMailAliasNames()));
        assertEquals("localhost", mail.getAliasConfig("default").getProperty("SMTPServer"));
    }

    /** 1518 saves a security-policy setting and 1517 reads it back. */
    @Test(timeout = 60000)
    public void securityPolicy() throws Exception {
        SortProperties policy = policy(1517, null);
        assertEquals("2", policy.getProperty("browser.secure.level"));
        policy.setProperty("browser.secure.level", "3");
        policy(1518, policy);
        assertEquals("3", policy(1517, null).getProperty("browser.secure.level"));
    }

    /** 1522 saves the USL settings, version 3.0 category entries among them, to the file. */
    @Test(timeout = 60000)
    public void uslCategorySaved() throws Exception {
        Properties usl = new Properties();
        usl.setProperty("category.[/sample/]_SERVER", "MyUSLServer");
        OZFrameworkMailAPI api = new OZFrameworkMailAPI(IP, server.port, "admin", "admin", false);
        FrameworkRequestProperties request = new FrameworkRequestProperties();
        Field field = FrameworkRequestProperties.class.getDeclaredField("properties"); // no setter
        field.setAccessible(true);
        field.set(request, usl);
        api.connect();
        try {
            api.setUserInMessage(request);
            request.setType(1522);
            api.sendMessage(request);
            api.receiveMessage();
        } finally {
            api.release();
        }
        String saved = new String(Files.readAllBytes(new File(home, "conf/uslmngr.properties").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("category.[/sample/]_SERVER=MyUSLServer"));
    }

    private static SortProperties policy(int type, SortProperties properties) throws Exception {
        OZFrameworkMailAPI api = new OZFrameworkMailAPI(IP, server.port, "admin", "admin", false);
        FrameworkRequestProperties request = new FrameworkRequestProperties();
        Field field = FrameworkRequestProperties.class.getDeclaredField("sortProperties"); // no setter
        field.setAccessible(true);
        field.set(request, properties);
        api.connect();
        try {
            api.setUserInMessage(request);
            request.setType(type);
            api.sendMessage(request);
            return ((FrameworkResponseProperties) api.receiveMessage()).getSortProperties();
        } finally {
            api.release();
        }
    }

    /** A wrong password and a type a request class does not serve are answered with errors. */
    @Test(timeout = 60000)
    public void refusals() throws Exception {
        try {
            new OZFrameworkMainServiceAPI(IP, server.port, "admin", "wrong", false).getHandlerCount();
            fail("wrong password accepted");
        } catch (OZCPException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Password"));
        }
        OZFrameworkLogAPI api = new OZFrameworkLogAPI(IP, server.port, "admin", "admin", false);
        FrameworkRequestLogCM request = new FrameworkRequestLogCM();
        api.connect();
        try {
            api.setUserInMessage(request);
            request.setType(499);
            api.sendMessage(request);
            api.receiveMessage();
            fail("type 499 served");
        } catch (OZCPException e) {
            assertEquals(10903000, e.getErrorCode());
        } finally {
            api.release();
        }
        assertFalse(server.output().contains("Runtime error"));
    }

    private static int indexOf(ConnectionPoolInfo[] pools, String alias) {
        for (int i = 0; i < pools.length; i++) if (alias.equals(pools[i].getAlias())) return i;
        return -1;
    }
}
