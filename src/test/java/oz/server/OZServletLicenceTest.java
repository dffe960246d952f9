package oz.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oz.framework.log.OZLogManager;

/** OZServlet started by the container as web.xml declares it: with no licence, init refuses. */
public class OZServletLicenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initRefusesWithoutLicence() throws Exception {
		File home = tmp.newFolder("home");
		TestServer.makeHome(home, TestServer.freePort());
		Server jetty = new Server();
		ServerConnector connector = TestServer.loopback(jetty);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(OZServlet.class, "/server/*");
		holder.setInitParameter(OZServlet.OZSERVER_HOME, home.getAbsolutePath());
		// Init order 1 makes Jetty run init inside start(), so the licence refusal surfaces from
		// jetty.start as a ServletException.
		holder.setInitOrder(1);
		jetty.setHandler(context);
		try {
			jetty.start();
			fail("the servlet started without a licence");
		} catch (ServletException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Can't find license file."));
			assertFalse(holder.isAvailable());
		} finally {
			// Stopped even after the failed start, so the connector's port is released.
			jetty.stop();
			OZLogManager.setBuiltinLoggin(false); // the servlet's log setup turned the JVM-wide builtin engine on
		}
	}
}
