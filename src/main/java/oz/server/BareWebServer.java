package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import oz.framework.log.OZLogManager;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * OZ 를 Embedded Jetty 로 실행하기 위한 Thread 오브젝트.
 */
@SuppressWarnings("deprecation")
public class BareWebServer implements Runnable {
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".BareWebServer");
	private ResourceManager resourceManager;
	private String tempPath = null;
	private Object jettyServer = null;

	public BareWebServer(String tempPath) {
		this.tempPath = tempPath;
	}

	public void run() {
		int port = -1;
		try {
			try {
				port = OZServer.BareStandAlone_port; 

			} catch (NumberFormatException e) {
				throw new Exception(
						"Server port must be specified correctly.");
			}

			Class serverClass = Class.forName("org.eclipse.jetty.server.Server");
			Class serverConnectionFactory = Class.forName("org.eclipse.jetty.server.HttpConnectionFactory");
			Object server = serverClass.newInstance();
			jettyServer = server;
			Object serverConnectionFactoryObj = serverConnectionFactory.newInstance();
			Class serverConnector = Class.forName("org.eclipse.jetty.server.ServerConnector");
			Object serverConnectorObj = serverConnector.getConstructor(serverClass).newInstance(server);
			Method setPort = serverConnector.getMethod("setPort", int.class);
			setPort.invoke(serverConnectorObj, Integer.valueOf(port + ""));
			Method setHost = serverConnector.getMethod("setHost", String.class);
			setHost.invoke(serverConnectorObj, "127.0.0.1");	
			Method addConnector = server.getClass().getMethod("addConnector", Class.forName("org.eclipse.jetty.server.Connector"));
			addConnector.invoke(server, serverConnectorObj);
			
			Class handlerList = Class.forName("org.eclipse.jetty.server.handler.HandlerList");
			Object handlers = handlerList.newInstance();
			Class servletContextHandler = Class.forName("org.eclipse.jetty.servlet.ServletContextHandler");
			Object contextHandler = servletContextHandler.newInstance();
			Method setContextPath = servletContextHandler.getMethod("setContextPath", String.class);
			setContextPath.invoke(contextHandler, "/");

			File currentDir = new File(new File(".").getCanonicalFile().getAbsolutePath() + File.separator + "viewer");
			cat.debug("tempPath=" + this.tempPath);
			File tempPath = new File(this.tempPath);
			
			Class resource = Class.forName("org.eclipse.jetty.util.resource.Resource");
			Method setBaseResource = servletContextHandler.getMethod("setBaseResource", resource);
			Object resourceCollection = Class.forName("org.eclipse.jetty.util.resource.ResourceCollection").getConstructor(String[].class).newInstance(new Object[] { new String[] { currentDir.getAbsolutePath(),  tempPath.getAbsolutePath() } });
			setBaseResource.invoke(contextHandler, resourceCollection);
			
			Class servletHolder = Class.forName("org.eclipse.jetty.servlet.ServletHolder");
			Constructor holderConstructor = servletHolder.getConstructor(String.class, Class.forName("javax.servlet.Servlet"));
			Object bareservletHolder = holderConstructor.newInstance("bareserver", new BareServlet());
			Method addServlet = servletContextHandler.getMethod("addServlet", servletHolder, String.class);
			addServlet.invoke(contextHandler, bareservletHolder, "/bareserver");
			Object defaultHolder = holderConstructor.newInstance("default", Class.forName("org.eclipse.jetty.servlet.DefaultServlet").newInstance());
			addServlet.invoke(contextHandler, defaultHolder, "/");
			Method setInitParameter = contextHandler.getClass().getMethod("setInitParameter", String.class, String.class);
			setInitParameter.invoke(contextHandler, "org.eclipse.jetty.servlet.Default.dirAllowed", "false");

			Class handler = Class.forName("org.eclipse.jetty.server.Handler");
			Method addHandler = handlerList.getMethod("addHandler", handler);
			addHandler.invoke(handlers, contextHandler);
			Method setHandler = serverClass.getMethod("setHandler", handler);
			setHandler.invoke(server, handlers);
			
			Method start = serverClass.getMethod("start");
			start.invoke(server);

			Method join = serverClass.getMethod("join");
			join.invoke(server);
			
		} catch (Exception e) {
			cat.error(e.getMessage(), e);

			if (jettyServer != null) {
				try {
					Method stop = jettyServer.getClass().getMethod("stop");
					stop.invoke(jettyServer);
					Method destroy = jettyServer.getClass().getMethod("destroy");
					destroy.invoke(jettyServer);
				} catch (Exception ee) {
				}
			}

			
			if (resourceManager != null)
				resourceManager.release();
			/*
			 * 실행중인 포트에 문제가 있을수 있으므로 다른 Port 를 찾아 실행하도록 한다. 10000 번째까지 장애가 난다면
			 * 쓰레드를 종료한다.
			 */
			for (int i = port + 1; i < 10000; i++) {
				try {
					Class serverClass = Class.forName("org.eclipse.jetty.server.Server");
					Class serverConnectionFactory = Class.forName("org.eclipse.jetty.server.HttpConnectionFactory");
					Object server = serverClass.newInstance();
					jettyServer = server;
					Object serverConnectionFactoryObj = serverConnectionFactory.newInstance();
					Class serverConnector = Class.forName("org.eclipse.jetty.server.ServerConnector");
					Object serverConnectorObj = serverConnector.getConstructor(serverClass).newInstance(server);
					Method setPort = serverConnector.getMethod("setPort", int.class);
					setPort.invoke(serverConnectorObj, Integer.valueOf(i + ""));
					Method setHost = serverConnector.getMethod("setHost", String.class);
					setHost.invoke(serverConnectorObj, "127.0.0.1");	
					Method addConnector = server.getClass().getMethod("addConnector", Class.forName("org.eclipse.jetty.server.Connector"));
					addConnector.invoke(server, serverConnectorObj);
					
					Class handlerList = Class.forName("org.eclipse.jetty.server.handler.HandlerList");
					Object handlers = handlerList.newInstance();
					Class servletContextHandler = Class.forName("org.eclipse.jetty.servlet.ServletContextHandler");
					Object contextHandler = servletContextHandler.newInstance();
					Method setContextPath = servletContextHandler.getMethod("setContextPath", String.class);
					setContextPath.invoke(contextHandler, "/");

					File currentDir = new File(new File(".").getCanonicalFile().getAbsolutePath() + File.separator + "viewer");
					File tempPath = new File(this.tempPath);
					
					Class resource = Class.forName("org.eclipse.jetty.util.resource.Resource");
					Method setBaseResource = servletContextHandler.getMethod("setBaseResource", resource);
					Object resourceCollection = Class.forName("org.eclipse.jetty.util.resource.ResourceCollection").getConstructor(String[].class).newInstance(new Object[] { new String[] { currentDir.getAbsolutePath(),  tempPath.getAbsolutePath() } });
					setBaseResource.invoke(contextHandler, resourceCollection);
					
					Class servletHolder = Class.forName("org.eclipse.jetty.servlet.ServletHolder");
					Constructor holderConstructor = servletHolder.getConstructor(String.class, Class.forName("javax.servlet.Servlet"));
					Object bareservletHolder = holderConstructor.newInstance("bareserver", new BareServlet());
					Method addServlet = servletContextHandler.getMethod("addServlet", servletHolder, String.class);
					addServlet.invoke(contextHandler, bareservletHolder, "/bareserver");
					Object defaultHolder = holderConstructor.newInstance("default", Class.forName("org.eclipse.jetty.servlet.DefaultServlet").newInstance());
					addServlet.invoke(contextHandler, defaultHolder, "/");
					Method setInitParameter = contextHandler.getClass().getMethod("setInitParameter", String.class, String.class);
					setInitParameter.invoke(contextHandler, "org.eclipse.jetty.servlet.Default.dirAllowed", "false");

					Class handler = Class.forName("org.eclipse.jetty.server.Handler");
					Method addHandler = handlerList.getMethod("addHandler", handler);
					addHandler.invoke(handlers, contextHandler);
					Method setHandler = serverClass.getMethod("setHandler", handler);
					setHandler.invoke(server, handlers);
					
					Method start = serverClass.getMethod("start");
					start.invoke(server);

					Method join = serverClass.getMethod("join");
					join.invoke(server);
					
					break;
				} catch (Exception ex) {
					if (jettyServer != null) {
						try {
							Method stop = jettyServer.getClass().getMethod("stop");
							stop.invoke(jettyServer);
							Method destroy = jettyServer.getClass().getMethod("destroy");
							destroy.invoke(jettyServer);
						} catch (Exception ee) {
						}
					}
					
					if (resourceManager != null)
						resourceManager.release();
					continue;
				}
			}
		}
	}

	/**
	 * 외부에서 셧다운 되었을경우 처리한다.
	 */
	public void stopServer() {
		OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".BareServer");
		logger.info("Stopping BareServer ..... ");
		
		if (jettyServer != null) {
			try {
				Method stop = jettyServer.getClass().getMethod("stop");
				stop.invoke(jettyServer);
				Method destroy = jettyServer.getClass().getMethod("destroy");
				destroy.invoke(jettyServer);
			} catch (Exception ex) {
				logger.warn("Fail to close socket.", ex);
			}
			logger.info("Closed socket.");
		}
		if (resourceManager != null)
			resourceManager.release();

		logger.info("Released all resources");
		logger.info("Fine.");
		logger.release();

		System.out.println("BareServer is Stoped");
		System.exit(1);
	}
}
