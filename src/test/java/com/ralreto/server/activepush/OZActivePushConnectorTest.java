package com.ralreto.server.activepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.io.OZDataOutputStream;
import oz.server.TestServer;
import oz.util.OZAttributeList;

/**
 * The active-push servlet in Jetty, registered by class as a container does with a
 * SingleThreadModel servlet: a client loads a worker (code 16), opens the push loop (code 21) and
 * reads what the worker pushes, then the error that ends the loop.
 */
public class OZActivePushConnectorTest {

	/** Pushes the text of its "message" setting once, then ends the service. */
	public static class OnceWorker extends OZActivePushWorker {
		private int calls;

		@Override
		public boolean newDataAvailable() throws Exception {
			if (++calls > 1) throw new OZActivePushException("service ended");
			return true;
		}

		@Override
		public String doOneTimeService(OZActivePushConnector connector, HttpSession session) {
			return "pushed:" + getServiceParam().get("message");
		}
	}

	/** Pushes the text of its "message" setting once, then has nothing new. */
	public static class QuietWorker extends OZActivePushWorker {
		private boolean sent;

		@Override
		public boolean newDataAvailable() {
			return !sent;
		}

		@Override
		public String doOneTimeService(OZActivePushConnector connector, HttpSession session) {
			sent = true;
			return "pushed:" + getServiceParam().get("message");
		}
	}

	static volatile boolean plainClassInitialised;

	/** A class that is not a worker. */
	public static class PlainClass {
		static {
			plainClassInitialised = true;
		}
	}

	private Server jetty;
	private String url;

	@Before
	public void start() throws Exception {
		jetty = new Server();
		ServerConnector connector = TestServer.loopback(jetty);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(OZActivePushConnector.class, "/activepush");
		jetty.setHandler(context);
		jetty.start();
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/activepush";
		OZActivePushConnector.connectorsByAddress.clear();
	}

	@After
	public void stop() throws Exception {
		jetty.stop();
		OZActivePushConnector.connectorsByAddress.clear();
	}

	private HttpURLConnection send(byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		c.getOutputStream().close();
		return c;
	}

	@Test
	public void loadsWorkerAndPushesItsData() throws Exception {
		ByteArrayOutputStream load = new ByteArrayOutputStream();
		OZDataOutputStream out = new OZDataOutputStream(load);
		out.write(16);
		OZAttributeList service = new OZAttributeList();
		service.put("ozapc_class_name", OnceWorker.class.getName());
		service.put("ozapc_service_key", "stock");
		service.put("message", "hello");
		service.write(out);
		out.flush();
		assertEquals(200, send(load.toByteArray()).getResponseCode());

		HttpURLConnection push = send(new byte[] { 21 });
		assertEquals(200, push.getResponseCode());
		try (OZDataInputStream in = new OZDataInputStream(push.getInputStream())) {
			assertEquals(0x20, in.readByte());
			assertEquals("stock", in.readString());
			assertEquals("pushed:hello", in.readString());
			assertEquals(0x30, in.readByte());
			assertTrue(in.readString().contains("service ended"));
			try {
				in.readByte();
				throw new AssertionError("the push loop did not end");
			} catch (EOFException expected) {
			}
		}
	}

	private byte[] load(String workerClass, String key, String message) throws IOException {
		ByteArrayOutputStream load = new ByteArrayOutputStream();
		OZDataOutputStream out = new OZDataOutputStream(load);
		out.write(16);
		OZAttributeList service = new OZAttributeList();
		service.put("ozapc_class_name", workerClass);
		service.put("ozapc_service_key", key);
		service.put("message", message);
		service.write(out);
		out.flush();
		return load.toByteArray();
	}

	/** A client that runs the push loop again still gets the services it loads afterwards. */
	@Test
	public void servicesLoadedAfterRunningAgainArePushed() throws Exception {
		assertEquals(200, send(load(QuietWorker.class.getName(), "stock", "hello")).getResponseCode());
		HttpURLConnection first = send(new byte[] { 21 });
		try (OZDataInputStream in = new OZDataInputStream(first.getInputStream())) {
			assertEquals(0x20, in.readByte());
			assertEquals("stock", in.readString());
			assertEquals("pushed:hello", in.readString());
		}
		HttpURLConnection again = send(new byte[] { 21 });
		try (OZDataInputStream in = new OZDataInputStream(again.getInputStream())) {
			assertEquals(0x20, in.readByte());
			assertEquals("stock", in.readString());
			assertEquals("pushed:hello", in.readString());
			Thread.sleep(2000); // the first loop ends meanwhile
			assertEquals(200, send(load(OnceWorker.class.getName(), "news", "more")).getResponseCode());
			assertEquals(0x20, in.readByte());
			assertEquals("news", in.readString());
			assertEquals("pushed:more", in.readString());
			assertEquals(0x30, in.readByte());
		}
	}

	/** Reads the error that ends the push loop, and the end of the stream. */
	private static void assertEndsWithError(HttpURLConnection push, String error) throws IOException {
		try (OZDataInputStream in = new OZDataInputStream(push.getInputStream())) {
			assertEquals(0x30, in.readByte());
			String text = in.readString();
			assertTrue(text, text.contains(error));
			try {
				in.readByte();
				throw new AssertionError("the push loop did not end");
			} catch (EOFException expected) {
			}
		}
	}

	/**
	 * A loaded class name that is misspelt, or names a class that is no worker, ends the push loop
	 * with the error; a class that is no worker is not even initialised.
	 */
	@Test
	public void classThatIsNoWorkerEndsTheLoopWithTheError() throws Exception {
		assertEquals(200, send(load(OnceWorker.class.getName() + "s", "stock", "hello")).getResponseCode());
		assertEndsWithError(send(new byte[] { 21 }), "ClassNotFoundException");
		assertEquals(200, send(load(PlainClass.class.getName(), "stock", "hello")).getResponseCode());
		assertEndsWithError(send(new byte[] { 21 }), "ClassCastException");
		assertFalse(plainClassInitialised);
	}
}
