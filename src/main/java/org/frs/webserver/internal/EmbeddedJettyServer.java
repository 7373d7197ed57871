/*
 * Runs a Jetty server on the loopback address that serves the files of a root folder at / and the
 * registered servlets at their paths. startServer builds the server when none exists, while
 * stopServer and configure discard it, so the next start rebuilds it with the current folder and
 * every registered servlet. Every public method is synchronized on the instance, so starts, stops
 * and registrations never interleave.
 */
package org.frs.webserver.internal;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serveur HTTP local (Jetty) : sert les fichiers d'un dossier et les servlets enregistrées.
 */
public class EmbeddedJettyServer {
	public static final int DEFAULT_PORT = 8080;

	private final int port;
	private String rootFolder;
	private Server server;
	private ServletContextHandler context;
	/**
	 * Path to servlet class in registration order, which each build follows; registering another
	 * class at a path replaces the earlier one.
	 */
	private final Map<String, Class<? extends HttpServlet>> servlets = new LinkedHashMap<>();

	public EmbeddedJettyServer(String rootFolder) {
		this(rootFolder, DEFAULT_PORT);
	}

	/** @param port 0 pour un port libre */
	public EmbeddedJettyServer(String rootFolder, int port) {
		this.rootFolder = rootFolder;
		this.port = port;
	}

	/** Change le dossier servi ; pris en compte au prochain démarrage. */
	public synchronized void configure(String rootFolder) throws Exception {
		if (isRunning())
			stopServer();
		this.rootFolder = rootFolder;
		// Also drops a server that was built but not started, so the next start rebuilds it with
		// the new folder.
		server = null;
	}

	private void build() {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Listens on loopback only: other machines cannot connect.
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);

		context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		// A null or empty folder serves the working directory.
		String root = rootFolder == null || rootFolder.isEmpty() ? "." : rootFolder;
		context.setResourceBase(new File(root).getAbsolutePath());
		ServletHolder files = new ServletHolder("files", DefaultServlet.class);
		// No directory listings and no caching, so changed files are served fresh on each request.
		files.setInitParameter("dirAllowed", "false");
		files.setInitParameter("maxCacheSize", "0");
		files.setInitParameter("useFileMappedBuffer", "false");
		files.setInitParameter("cacheControl", "no-cache");
		// Files are mapped at /; servlets mapped to more specific paths take precedence under
		// servlet mapping rules.
		context.addServlet(files, "/");
		for (Map.Entry<String, Class<? extends HttpServlet>> entry : servlets.entrySet())
			context.addServlet(entry.getValue(), entry.getKey());
		server.setHandler(context);
	}

	public synchronized void startServer() {
		if (isRunning())
			return;
		try {
			if (server == null)
				build();
			server.start();
		} catch (Exception e) {
			// Turns a startup failure, such as a port already in use, into an unchecked exception
			// that names the port.
			throw new IllegalStateException("Le serveur local n'a pas démarré sur le port " + port, e);
		}
	}

	public synchronized void stopServer() {
		if (server == null)
			return;
		try {
			server.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even when stop failed, so the next start builds a fresh server.
		server = null;
	}

	/** Enregistre la servlet au chemin donné, tout de suite si le serveur tourne, et à chaque redémarrage. */
	public synchronized void registerServlet(Class<? extends HttpServlet> clazz, String path) throws Exception {
		// Registering the same class at the same path again does nothing, so no second holder is
		// added to a live context.
		if (clazz.equals(servlets.get(path)))
			return;
		servlets.put(path, clazz);
		// When a server exists, running or only built, the servlet is added to its context now;
		// otherwise the map alone carries it into the next build.
		if (context != null && server != null)
			context.addServlet(clazz, path);
	}

	public synchronized boolean isRunning() {
		return server != null && server.isRunning();
	}

	/** Le port d'écoute, celui choisi par le système quand le port demandé est 0. */
	public synchronized int getPort() {
		if (server != null && server.getConnectors().length > 0)
			return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		return port;
	}
}
