/*
 * Takes a JSON quote line posted by the served page, checks and converts it into an ArticleReport,
 * and hands it to the report currently set through setReport. The report appends it and rebuilds
 * its page. Every reply is a JSON object with a status word and a message, with HTTP 503 when no
 * report is set, 400 for bad input and 200 with the article name on success.
 */
package reporting.htmlReporting;

import dressing.config.ReportingPreferences;
import dressing.reporting.data.handle.ArticleReport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * POST /api/article : ajoute au devis du rapport servi la ligne envoyée par le formulaire de la page (center,
 * reference, designation, quantity, price, remise), régénère la page et répond en JSON.
 */
public class DevisServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all servlet instances and request threads; stays null until setReport is called,
	 * and requests are refused until then.
	 */
	private static SingleDocKitchenReport report;

	public static void setReport(SingleDocKitchenReport report) {
		DevisServlet.report = report;
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		// Read once into a local, so a setReport during the request cannot switch reports between
		// the null check and addArticle.
		SingleDocKitchenReport current = report;
		if (current == null) {
			answer(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "error", "aucun rapport ouvert");
			return;
		}
		ArticleReport article;
		try {
			// The whole body is read and decoded as UTF-8, whatever charset the request declares.
			String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			Object parsed = new JSONParser().parse(body);
			// Valid JSON that is not an object, such as an array or a number, is rejected with 400
			// like a parse error.
			if (!(parsed instanceof JSONObject))
				throw new IllegalArgumentException("un objet JSON est attendu");
			article = toArticle((JSONObject) parsed, current);
		} catch (ParseException | IllegalArgumentException e) {
			answer(resp, HttpServletResponse.SC_BAD_REQUEST, "error", e.getMessage() != null ? e.getMessage() : "requête invalide");
			return;
		}
		// addArticle is synchronized on the report, so concurrent posts are appended and rendered
		// one at a time.
		current.addArticle(article);
		answer(resp, HttpServletResponse.SC_OK, "ok", article.getName());
	}

	private static ArticleReport toArticle(JSONObject data, SingleDocKitchenReport report) {
		String designation = text(data, "designation");
		if (designation.isEmpty())
			throw new IllegalArgumentException("la désignation est obligatoire");
		// An absent or blank quantity defaults to 1; zero or negative values are refused.
		double quantity = number(data, "quantity", 1d);
		if (quantity <= 0)
			throw new IllegalArgumentException("la quantité doit être positive");
		double price = number(data, "price", 0d);
		double remise = number(data, "remise", 0d);
		// The VAT rate comes from the reporting preferences, with 19 when the preference is unset.
		double tva = ReportingPreferences.getInstance().getProperty("report.tva", 19d);
		ArticleReport article = new ArticleReport(designation, text(data, "reference"), quantity, price, remise, tva,
				null, false);
		String nb = text(data, "center");
		if (nb.isEmpty())
			nb = String.valueOf(report.getProjectCoupe().getArticles().stream().filter(a -> !a.isTitle()).count() + 1);
		article.setNb(nb);
		return article;
	}

	private static String text(JSONObject data, String key) {
		Object value = data.get(key);
		return value == null ? "" : value.toString().trim();
	}

	private static double number(JSONObject data, String key, double defaultValue) {
		// Accepts a decimal comma and spaces as thousands separators: "1 234,5" becomes "1234.5".
		String value = text(data, key).replace(',', '.').replace(" ", "");
		if (value.isEmpty())
			return defaultValue;
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			// Turned into IllegalArgumentException so that doPost answers 400 with the field name.
			throw new IllegalArgumentException(key + " n'est pas un nombre : " + value);
		}
	}

	/**
	 * JSONObject is a raw Map, so put needs the unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	private static void answer(HttpServletResponse resp, int status, String state, String message) throws IOException {
		JSONObject json = new JSONObject();
		json.put("status", state);
		json.put("message", message);
		resp.setStatus(status);
		resp.getWriter().write(json.toJSONString());
	}
}
