package oz.framework.cp.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.LicenseManager;
import oz.server.MessageHandler;
import oz.server.ResourceManager;
import oz.server.TestServer;

/**
 * Test helper for the data module and DAC requests: the server's resources in this JVM
 * (TestServer.startResources) with the pool "dm" on the test database (MariaDB oztest), a
 * local-file repository holding dm/dm_items.odi and dm/dm_trans.odi, the licence's e-form option
 * and DmUserCode as user-defined logger; requests go through the server's MessageHandler.
 */
final class DataServer {

	/**
	 * Static helpers only. No instances.
	 */
	private DataServer() {
	}

	static ResourceManager start(File home) throws Exception {
		File repo = new File(home, "repo/dm");
		repo.mkdirs();
		// Files.copy without REPLACE_EXISTING fails on an existing file, so home must be a fresh
		// folder per start.
		for (String odi : new String[] { "dm_items.odi", "dm_trans.odi" })
			try (InputStream in = DataServer.class.getResourceAsStream(odi)) {
				Files.copy(in, new File(repo, odi).toPath());
			}
		// Backslash is an escape character in properties files, so the path is written with
		// forward slashes.
		String path = home.getAbsolutePath().replace('\\', '/');
		// This is a static flag and stays set for the whole JVM until stop() clears it.
		LicenseManager.useEForm = true;
		return TestServer.startResources(home, "db.properties", TestServer.mariadbPool("dm", 3),
				"repository.properties", "REPOSITORY_TYPE=NONE\nREPOSITORY_FILE_PATH=" + path + "/repo/\nREPOSITORY_TEMP_DIRECTORY="
						+ path + "/temp/\n",
				"ozudl.properties", "OZ_USER_DEFINED_LOG.Active=true\nOZ_USER_DEFINED_LOG.Class=" + DmUserCode.class.getName() + "\n");
	}

	static void stop() {
		TestServer.stopResources();
		LicenseManager.useEForm = false;
	}

	/** Sends the client's message through the server's MessageHandler and reads the response. */
	static OZCPResponseAbstract call(ResourceManager rm, OZCPRequestAbstract req) throws Exception {
		// Every call runs as "guest", whatever user the request carried.
		req.getEnvironment().setUser("guest");
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		OZDataOutputStream out = new OZDataOutputStream(new DataOutputStream(wire));
		req.write(out);
		out.flush();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// The reply starts with the same 10001 type, then the response class name, then its body.
		new MessageHandler(rm).handleStandardRequest(10001, new DataInputStream(new ByteArrayInputStream(wire.toByteArray())),
				new DataOutputStream(answer), "127.0.0.1", null, null, null, false, false, null);
		OZDataInputStream in = new OZDataInputStream(new DataInputStream(new ByteArrayInputStream(answer.toByteArray())));
		if (in.readInt() != 10001)
			throw new AssertionError("not a 10001 response");
		// The response class is created from the name on the wire and needs a public no-argument
		// constructor.
		OZCPResponseAbstract res = (OZCPResponseAbstract) Class.forName(in.readString()).getDeclaredConstructor().newInstance();
		res.read(in);
		return res;
	}
}
