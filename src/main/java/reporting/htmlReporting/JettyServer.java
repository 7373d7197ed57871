/*
 * Keeps one lazily created embedded Jetty server behind getInstance and forwards start, stop and
 * servlet registration to it; restart stops a running server, reconfigures its root folder and
 * starts it again.
 */
package reporting.htmlReporting;

import javax.servlet.http.HttpServlet;

import org.frs.webserver.internal.EmbeddedJettyServer;

public class JettyServer {

	private EmbeddedJettyServer server;
	
	
	private static JettyServer instance;

	private JettyServer(String rootFolder) {
		server = new EmbeddedJettyServer(rootFolder);
	}
	

	public void start()
	{
		server.startServer();
	}

	
	public void shutdown() {
		server.stopServer();
	}
	
	public void registerServlet(Class<? extends HttpServlet> clazz,String path)
	{
		// Registration errors are only printed, never rethrown, so callers cannot tell that a
		// registration failed.
		try {
			server.registerServlet(clazz, path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void restart(String rootFolder)
	{
		if(server.isRunning())
			shutdown();
		try {
			server.configure(rootFolder);
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static JettyServer getInstance()
	{
		if(instance == null)
		{
			instance = new JettyServer("");
		}
		return instance;
	}
}
