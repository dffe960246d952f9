package oz.framework.repositoryex.adapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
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
	public static final String MARIADB_POOL = TestServer.mariadbPool("repodb", 5);

	/** repository.properties lines: the repository's files and temp folder in the server's home. */
	public static final String PATHS = "REPOSITORY_FILE_PATH=%OZ_HOME%/repository_files/\nREPOSITORY_TEMP_DIRECTORY=%OZ_HOME%/temp/\n";

	private RepositoryServer() {
	}

	/** Starts a daemon with its home in home; repository and pools as given (null pools: none). */
	public static TestServer start(File home, String repositoryProperties, String dbProperties) throws Exception {
		return TestServer.startDaemon(home, "repository.properties", repositoryProperties, "db.properties",
				dbProperties == null ? "" : dbProperties);
	}

	/**
	 * UTF-8 bytes, the same charset text() decodes with, so a string sent and read back compares
	 * equal.
	 */
	public static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the stream to its end and closes it even when reading throws; each stream can be read
	 * only once.
	 */
	public static String text(InputStream in) throws IOException {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** Drops the RDB repository's tables (their names, oz_*, are fixed by TableSchemas). */
	public static void dropRepositoryTables() throws SQLException {
		// Names are collected before any DROP because running a new statement on s closes its open
		// ResultSet.
		try (Connection c = TestServer.mariadb(); Statement s = c.createStatement()) {
			List<String> tables = new ArrayList<>();
			// In the Java literal "oz\\_%" the SQL gets oz\_%, so the underscore is literal:
			// oz_item matches, a table like ozitem does not.
			try (ResultSet rs = s.executeQuery("SELECT table_name FROM information_schema.tables"
					+ " WHERE table_schema = 'oztest' AND table_name LIKE 'oz\\_%'")) {
				while (rs.next()) tables.add(rs.getString(1));
			}
			for (String t : tables) s.executeUpdate("DROP TABLE " + t);
		}
	}
}
