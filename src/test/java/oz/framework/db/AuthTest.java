package oz.framework.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.server.OrderedProperties;

/**
 * oz.framework.db.Auth as its users run it (ozencrypted: alias, key, value, file), read back by
 * the connection pool loader that the server builds its pools with.
 */
public class AuthTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static OrderedProperties load(File f) throws Exception {
		OrderedProperties op = new OrderedProperties();
		try (InputStream in = new FileInputStream(f)) {
			op.load(in);
		}
		return op;
	}

	/** The encrypted password written into db.properties opens the pool's connection to MariaDB. */
	@Test
	public void encryptedPasswordInDbPropertiesOpensPoolConnection() throws Exception {
		File dbconfig = tmp.newFile("dbconfig.xml");
		Files.write(dbconfig.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DBCONFIG>\n"
				+ "<VENDOR NAME=\"MARIADB\"><DRIVER SUPPORTFUNCTION=\"true\"><JAVA>org.mariadb.jdbc.Driver</JAVA></DRIVER>"
				+ "<URL><JAVA>jdbc:mariadb://{host}:{port}/{database}</JAVA></URL>"
				+ "<PARAMETER_FLAG><JAVA>?</JAVA></PARAMETER_FLAG>"
				+ "<ITEMS><ITEM KEY=\"host\"/><ITEM KEY=\"port\"/><ITEM KEY=\"database\"/></ITEMS></VENDOR>\n"
				+ "</DBCONFIG>\n").getBytes(StandardCharsets.UTF_8));
		File db = tmp.newFile("db.properties");
		Files.write(db.toPath(), ("authdb.vendor=MARIADB\nauthdb.host=127.0.0.1\nauthdb.port=3306\n"
				+ "authdb.database=oztest\nauthdb.user=oztest\nauthdb.password=oztest\nauthdb.maxconns=1\n")
				.getBytes(StandardCharsets.UTF_8));

		// The arguments are alias, key, value and file. The file is rewritten in place.
		Auth.main(new String[] {"authdb", "password", "oztest", db.getPath()});

		String text = new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8);
		// The plain password line is gone, and the line that Auth.enc produces for the same
		// arguments is there instead.
		assertFalse(text, text.contains("authdb.password=oztest"));
		assertTrue(text, text.contains(Auth.enc("authdb", "password", "oztest")));
		// The value is not written in clear under the new key.
		assertFalse(text.contains("_encrypted=oztest"));

		// The pool loader decrypts the value back to the plain password, so the pool can log in.
		HashMap vendors = new VendorUtil().loadXML(dbconfig.getPath());
		ConnectionPoolInfo info = ConnectionPoolLoader.loadConnectionPoolInfo("MARIADB", "authdb", load(db),
				(Vendor) vendors.get("MARIADB"));
		assertEquals("oztest", info.getItems().get("password"));
		// maxconns is 1, so the single connection is released before the pool is closed. The
		// finally block closes it even when the query fails.
		ConnectionPool pool = ConnectionPool.create(info);
		try {
			OZConnection c = pool.getConnection();
			ResultSet rs = c.getConnection().createStatement().executeQuery("SELECT CURRENT_USER()");
			assertTrue(rs.next());
			// CURRENT_USER() returns user@host, so only the user part is compared.
			assertTrue(rs.getString(1), rs.getString(1).startsWith("oztest@"));
			pool.releaseConnection(c);
		} finally {
			pool.closeAllConnections();
		}
	}

	/**
	 * A plain key wins over its encrypted form; a value encrypted for another alias is refused; the
	 * one-argument form decodes a file of encoded lines (as the server's client list is written).
	 */
	@Test
	public void encryptedKeyRulesAndFileDecoding() throws Exception {
		OrderedProperties op = new OrderedProperties();
		op.put("a.password", "plain");
		// Auth.enc gives a whole property line. Only the part after the first '=' is stored as the
		// value.
		op.put("a.password_encrypted", Auth.enc("a", "password", "secret").split("=", 2)[1]);
		op.put("b.password_encrypted", Auth.enc("other", "password", "secret").split("=", 2)[1]);
		op.put("c.user_encrypted", Auth.enc("c", "user", "scott").split("=", 2)[1]);
		// The plain key wins even though an encrypted one is present.
		assertEquals("plain", ConnectionPoolLoader.getProperty("a", op, "password", ""));
		// This value was encrypted for alias "other", so alias "b" refuses it and the default is
		// returned.
		assertEquals("fallback", ConnectionPoolLoader.getProperty("b", op, "password", "fallback"));
		// Decryption also works for keys other than password.
		assertEquals("scott", ConnectionPoolLoader.getProperty("c", op, "user", ""));

		File missing = tmp.newFile("db2.properties");
		Files.write(missing.toPath(), "x.user=u\n".getBytes(StandardCharsets.UTF_8));
		// Alias x has no password line, so the file is left byte for byte unchanged.
		Auth.main(new String[] {"x", "password", "p", missing.getPath()});
		assertEquals("x.user=u\n", new String(Files.readAllBytes(missing.toPath()), StandardCharsets.UTF_8));

		File encoded = tmp.newFile("ClientList.info");
		Files.write(encoded.toPath(), (Auth.encode("Time:2026-01-01\tOS Name:Linux") + "\n" + Auth.encode("second line")
				+ "\n").getBytes(StandardCharsets.UTF_8));
		// With one argument, each line is decoded into ClientList.txt in the same folder. Line
		// breaks are written with the platform separator.
		Auth.main(new String[] {encoded.getPath()});
		assertEquals("Time:2026-01-01\tOS Name:Linux\nsecond line\n".replace("\n", System.lineSeparator()),
				new String(Files.readAllBytes(new File(tmp.getRoot(), "ClientList.txt").toPath()), StandardCharsets.UTF_8));
	}
}
