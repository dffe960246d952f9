package oz.framework.repositoryex.adapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oz.server.TestServer;

/**
 * Test helper: a server daemon (oz.server.TestServer, a child JVM behind the licence check) whose
 * home has the project's conf/ with the given repository.properties and db.properties, so the
 * repository adapter is built by OZRepositoryAdapterFactory as the server builds it.
 */
public final class RepositoryServer {

	/** db.properties with the pool "repodb" on the test MariaDB. */
	public static final String MARIADB_POOL = "repodb.vendor=MARIADB\nrepodb.host=127.0.0.1\nrepodb.port=3306\n"
			+ "repodb.database=oztest\nrepodb.user=oztest\nrepodb.password=oztest\n"
			+ "repodb.initconns=0\nrepodb.maxconns=5\nrepodb.timeout=5\n";

	public static final String MARIADB_URL = "jdbc:mariadb://127.0.0.1:3306/oztest";

	private RepositoryServer() {
	}

	/** Starts a daemon with its home in home; repository and pools as given (null pools: none). */
	public static TestServer start(File home, String repositoryProperties, String dbProperties) throws Exception {
		int port = TestServer.freePort();
		File props = TestServer.makeHome(home, port);
		write(new File(home, "conf/repository.properties"), repositoryProperties);
		write(new File(home, "conf/db.properties"), dbProperties == null ? "" : dbProperties);
		TestServer t = TestServer.launch(home, port, TestServer.class.getName(), props.getAbsolutePath());
		if (!t.awaitPort(60000)) {
			String o = t.output();
			t.close();
			throw new AssertionError("server did not start:\n" + o);
		}
		return t;
	}

	public static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String text(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public static Connection mariadb() throws SQLException {
		return DriverManager.getConnection(MARIADB_URL, "oztest", "oztest");
	}

	/** Drops the RDB repository's tables (their names, oz_*, are fixed by TableSchemas). */
	public static void dropRepositoryTables() throws SQLException {
		try (Connection c = mariadb(); Statement s = c.createStatement()) {
			List<String> tables = new ArrayList<>();
			try (ResultSet rs = s.executeQuery("SELECT table_name FROM information_schema.tables"
					+ " WHERE table_schema = 'oztest' AND table_name LIKE 'oz\\_%'")) {
				while (rs.next()) tables.add(rs.getString(1));
			}
			for (String t : tables) s.executeUpdate("DROP TABLE " + t);
		}
	}
}
