package oz.server;

/**
 * A server that runs on its own, outside a servlet container: the TCP daemon (TcpServer). Server
 * scripts tell it from the servlet (OZServlet) through ResourceManager.getService().
 */
public interface StandaloneServer extends ServerControl {
}
