/*
 * Starts an embedded Jetty server that sends every request path to a single ProjectEngineServlet.
 * main takes the port from the first argument, or 8080 if there is none, prints the port actually
 * bound and blocks until the server stops.
 */
package pe;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Hosts ProjectEngineServlet in Jetty; the servlet loads the server's data root (PROJECT_ENGINE_SERVER_DATA).
 */
public class ServletLauncher {

	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ProjectEngineServlet()), "/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static int getPort(Server server) {
		// Server(port) creates a single ServerConnector, so index 0 is that connector;
		// getLocalPort gives the real port, which matters when port 0 asked for a free one.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? PEUtil.string2Int(args[0], 8080) : 8080);
		System.out.println("Servlet is running on port " + getPort(server));
		server.join();
	}
}
