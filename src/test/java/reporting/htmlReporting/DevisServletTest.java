/*
 * Starts an embedded web server that serves the exported kitchen report and the DevisServlet, then
 * posts articles to it as JSON over HTTP. A well-formed article shows up in the page served
 * afterwards, while a bad quantity gets a 400 naming the field and the page stays without it. The
 * servlet reads its report from a static setter, which stop clears after each test along with
 * stopping the server.
 */
package reporting.htmlReporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dressing.ui.util.StaticUiObjects;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.frs.webserver.internal.EmbeddedJettyServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reporting.KitchenFixture;

class DevisServletTest {
	@TempDir
	Path folder;
	EmbeddedJettyServer server;

	@AfterEach
	void stop() {
		if (server != null)
			server.stopServer();
		DevisServlet.setReport(null);
	}

	@Test
	void postedArticleAppearsInTheRegeneratedPage() throws Exception {
		SingleDocKitchenReport report = new SingleDocKitchenReport(KitchenFixture.project(folder));
		// bind, generate and export run before the server starts, so the page exists when it is
		// first requested.
		report.bind();
		report.generate(false);
		report.export(folder.resolve("report.html").toString());

		server = new EmbeddedJettyServer("", 0);
		server.configure(folder.toString());
		server.startServer();
		server.registerServlet(DevisServlet.class, "/api/article");
		DevisServlet.setReport(report);

		String[] answer = post("{\"center\":\"\",\"reference\":\"PT01\",\"designation\":\"Plan de travail\","
				+ "\"quantity\":\"2\",\"price\":\"150,5\",\"remise\":\"\"}");
		assertEquals("200", answer[0], answer[1]);
		assertTrue(answer[1].contains("\"status\":\"ok\""), answer[1]);

		String page = get("/report.html");
		assertTrue(page.contains("Plan de travail"));
		assertTrue(page.contains("PT01"));
		// 1083.9 + 301 net + 19 % VAT
		assertTrue(page.contains(StaticUiObjects.decimalMoneyTotalFormat.format(1083.9 + 301 * 1.19)));
	}

	@Test
	void articleWithAWrongQuantityIsRefusedAndThePageKept() throws Exception {
		SingleDocKitchenReport report = new SingleDocKitchenReport(KitchenFixture.project(folder));
		report.bind();
		report.generate(false);
		report.export(folder.resolve("report.html").toString());
		// Here the folder is given to the constructor and the servlet is registered before start,
		// unlike in the first test.
		server = new EmbeddedJettyServer(folder.toString(), 0);
		server.registerServlet(DevisServlet.class, "/api/article");
		server.startServer();
		DevisServlet.setReport(report);

		String[] answer = post("{\"designation\":\"Plinthe\",\"quantity\":\"deux\",\"price\":\"10\"}");
		assertEquals("400", answer[0]);
		assertTrue(answer[1].contains("quantity"), answer[1]);
		assertFalse(get("/report.html").contains("Plinthe"));
	}

	String[] post(String json) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/api/article").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		// HttpURLConnection throws on getInputStream for error statuses, so those bodies are read
		// from the error stream.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String[] { String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
		}
	}

	String get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		// Any status but 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
