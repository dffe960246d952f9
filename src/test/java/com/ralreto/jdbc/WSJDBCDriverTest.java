package com.ralreto.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JNDI data source driver, registered with DriverManager by loading it, connecting through a
 * data source that a naming context named by java.naming.factory.initial hands out.
 */
public class WSJDBCDriverTest {

	/** The naming context's bindings. */
	static final Map<String, Object> BINDINGS = new HashMap<String, Object>();

	/** A naming context that looks names up in BINDINGS. */
	public static class MapContextFactory implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) {
			// The proxy answers only lookup and close; any other Context call throws, which shows
			// what the driver calls.
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] {Context.class},
					(proxy, method, args) -> {
						// An unbound name throws NameNotFoundException, as a naming context does.
						if (method.getName().equals("lookup") && args[0] instanceof String) {
							Object o = BINDINGS.get(args[0]);
							if (o == null)
								throw new NameNotFoundException((String) args[0]);
							return o;
						}
						if (method.getName().equals("close"))
							return null;
						throw new UnsupportedOperationException(method.getName());
					});
		}
	}

	private static Connection admin;

	@BeforeClass
	public static void setUp() throws Exception {
		JDBCDataSource ds = new JDBCDataSource();
		ds.setUrl("jdbc:hsqldb:mem:jdbc_ws");
		admin = ds.getConnection("SA", "");
		// A second user, so CURRENT_USER can show that the driver logs in as the URL's user, not
		// SA.
		admin.createStatement().execute("CREATE USER JDBC_OZ PASSWORD 'ozpw' ADMIN");
		BINDINGS.put("jdbc/ozds", ds);

		// The factory is set only around the class load that registers the driver; the finally
		// block restores the previous value for later tests.
		String old = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MapContextFactory.class.getName());
		try {
			// Class.forName runs the driver's static initializer if the class is not loaded yet.
			Class.forName("com.ralreto.jdbc.WSJDBCDriver");
		} finally {
			if (old == null)
				System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			else
				System.setProperty(Context.INITIAL_CONTEXT_FACTORY, old);
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		BINDINGS.clear();
		// SHUTDOWN drops the in-memory database, so a later run starts empty.
		admin.createStatement().execute("SHUTDOWN");
		admin.close();
	}

	@Test
	public void connectsThroughJndiDataSource() throws Exception {
		// URL layout: prefix, JNDI name, user and password, separated by colons.
		try (Connection c = DriverManager.getConnection("forcs:websphere:jdbc/ozds:JDBC_OZ:ozpw")) {
			Statement st = c.createStatement();
			st.execute("CREATE TABLE jdbc_ws_t (id INT, name VARCHAR(10))");
			st.execute("INSERT INTO jdbc_ws_t VALUES (1, 'oz')");
			ResultSet rs = st.executeQuery("SELECT name, CURRENT_USER FROM jdbc_ws_t WHERE id = 1");
			assertTrue(rs.next());
			assertEquals("oz", rs.getString(1));
			assertEquals("JDBC_OZ", rs.getString(2));
			// The table is dropped so the test can run again on the same database.
			st.execute("DROP TABLE jdbc_ws_t");
		}
	}

	/** Foreign URLs are left to other drivers; a URL without a password or with an unbound name fails. */
	@Test
	public void refusesForeignAndIncompleteUrls() throws Exception {
		// Any URL with this prefix finds the driver; the name x need not be bound.
		WSJDBCDriver driver = (WSJDBCDriver) DriverManager.getDriver("forcs:websphere:x");
		assertFalse(driver.acceptsURL("jdbc:hsqldb:mem:jdbc_ws"));
		assertFalse(driver.acceptsURL("forcs:weblogic:jdbc/ozds"));
		// connect returns null for a URL it does not take, so DriverManager can try other drivers.
		assertEquals(null, driver.connect("jdbc:hsqldb:mem:jdbc_ws", null));
		assertFails("forcs:websphere:jdbc/ozds:JDBC_OZ", "There is no password");
		assertFails("forcs:websphere:jdbc/none:JDBC_OZ:ozpw", "Can't lookup DataSource has name 'jdbc/none'");
		// Only the failure is checked here, not its text.
		assertFails("forcs:websphere:jdbc/ozds:JDBC_OZ:wrong", null);
	}

	private static void assertFails(String url, String message) {
		try {
			// fail throws an AssertionError, which is not an SQLException, so it escapes the
			// catch.
			DriverManager.getConnection(url).close();
			fail(url);
		} catch (SQLException e) {
			// A null message accepts any SQLException.
			if (message != null)
				assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
