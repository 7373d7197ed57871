/*
 * Static helpers that build HTML text into a StringBuilder: page start, escaping, number formats,
 * table headers and rows, and one element's cutting sheet with its pieces, edge bands, profiles,
 * accessories and hardware. Subclasses fill html, then export writes it to disk and records the
 * path, and open shows that path in the desktop browser. Preferences named report.* decide which
 * sections appear, and report.showcost removes every price and cost.
 */
package reporting.htmlReporting;

import dressing.config.ReportingPreferences;
import dressing.model.AccessoiresAndQuicailleriesManger;
import dressing.model.DesignObject3D;
import dressing.reporting.data.handle.AccessoireGroupCoupe;
import dressing.reporting.data.handle.ArticleCoupe;
import dressing.reporting.data.handle.DesignCoupe;
import dressing.reporting.data.handle.DressingChantGroup;
import dressing.reporting.data.handle.DressingMaterialGroup;
import dressing.reporting.data.handle.DressingProfileMaterialGroup;
import dressing.ui.util.StaticUiObjects;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import reporting.data.handle.PieceCoupe;

/**
 * Ce qui est commun aux rapports HTML : la page, la fiche d'un élément, l'écriture et l'ouverture du fichier.
 */
abstract class HtmlReport {
	/**
	 * The last generated page; export writes this string.
	 */
	protected String html = "";
	/**
	 * Set only after a successful write, so open and later rewrites only use a file that exists.
	 */
	protected String exportPath;

	static final String STYLE = "body{font-family:sans-serif;font-size:12px;margin:20px}"
			+ "table{border-collapse:collapse;width:100%;margin-bottom:12px}"
			+ "th,td{border:1px solid #999;padding:3px 6px}th{background:#eee}"
			+ "td.num{text-align:right}tr.title td{font-weight:bold;text-align:center;background:#f5f5f5}"
			+ "h1{font-size:20px}h2{font-size:16px;margin-top:24px}h3{font-size:13px}.small{font-size:10px;color:#555}";

	/** Recalcule les accessoires et quincailleries de l'élément d'après sa conception. */
	static void updateArticles(DesignObject3D design) throws Exception {
		// Elements without a mechanic design definition keep their current accessories.
		if (design.getMechanicDesignDefinition() != null)
			AccessoiresAndQuicailleriesManger.updateAccessoiresAndQuincailleries(design, design.getMechanicDesignDefinition(), null);
	}

	/** Une partie du rapport s'affiche sauf si sa préférence report.* est décochée. */
	static boolean show(String key) {
		// A preference that is not set counts as checked, so sections show by default.
		return ReportingPreferences.getInstance().getProperty(key, true);
	}

	/** Les cellules d'une ligne sans ses n dernières (prix et coûts) quand le coût est masqué (report.showcost). */
	@SafeVarargs
	static <T> T[] costs(int n, T... cells) {
		// Example: with costs hidden, costs(2, "Chant", "Longueur", "Prix au mètre", "Coût") keeps
		// the first two cells. A header and its rows must pass the same n, or the columns no
		// longer line up.
		return show("report.showcost") ? cells : Arrays.copyOf(cells, cells.length - n);
	}

	/**
	 * Escapes the four characters that break HTML text and double-quoted attributes; null becomes
	 * an empty cell.
	 */
	static String esc(Object value) {
		if (value == null)
			return "";
		String s = value.toString();
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<' -> sb.append("&lt;");
			case '>' -> sb.append("&gt;");
			case '&' -> sb.append("&amp;");
			case '"' -> sb.append("&quot;");
			default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	static String money(double value) {
		return StaticUiObjects.decimalMoneyFormat.format(value);
	}

	static String measure(double value) {
		return StaticUiObjects.decimalPOURCENTFormat.format(value);
	}

	static void row(StringBuilder sb, Object... cells) {
		sb.append("<tr>");
		for (Object cell : cells) {
			boolean num = cell instanceof Number;
			// Double and Float cells are formatted with the measure format. Other numbers such as
			// Integer print through toString. Preformatted money strings are escaped like any
			// text.
			String text = cell instanceof Double || cell instanceof Float ? measure(((Number) cell).doubleValue()) : esc(cell);
			// The num class right-aligns any Number cell, Integer quantities included.
			sb.append(num ? "<td class=\"num\">" : "<td>").append(text).append("</td>");
		}
		sb.append("</tr>\n");
	}

	/**
	 * Opens a table and leaves it open; each caller appends the rows and then the closing tag.
	 */
	static void header(StringBuilder sb, String... titles) {
		sb.append("<table><tr>");
		for (String title : titles)
			sb.append("<th>").append(esc(title)).append("</th>");
		sb.append("</tr>\n");
	}

	/**
	 * Opens the document through the body tag; the caller must close body and html.
	 */
	static String begin(String title) {
		return "<!DOCTYPE html>\n<html lang=\"fr\"><head><meta charset=\"UTF-8\"><title>" + esc(title)
				+ "</title><style>" + STYLE + "</style></head><body>\n";
	}

	/** La fiche de débit d'un élément : pièces par matériau, chants, profilés, accessoires et quincailleries. */
	static void appendDesign(StringBuilder sb, DesignCoupe design) {
		sb.append("<h2>").append(esc(design.getIndex())).append(" - ").append(esc(design.getName()))
				.append(" (").append(measure(design.getLongeur())).append(" x ").append(measure(design.getHauteur()))
				.append(" x ").append(measure(design.getProfondeur())).append(")</h2>\n");
		// Pieces are grouped by material; the whole section is dropped when report.showPieces is
		// unchecked.
		if (show("report.showPieces"))
			for (DressingMaterialGroup group : design.getMatgroups())
				appendMaterialGroup(sb, group);
		appendChants(sb, design.getChantgroups());
		appendProfiles(sb, design.getProfileGroups());
		appendArticles(sb, design.getAccessoires());
		appendArticles(sb, design.getQuincailleries());
		if (show("report.showcost"))
			sb.append("<p>Coût de l'élément : <b>").append(money(design.getTotaldesignCost())).append("</b></p>\n");
	}

	static void appendMaterialGroup(StringBuilder sb, DressingMaterialGroup group) {
		sb.append("<h3>").append(esc(group.getName())).append("</h3>\n");
		header(sb, "Pièce", "Qté", "Longueur", "Hauteur", "Epaisseur", "Matériau", "Chants");
		for (PieceCoupe piece : group.getPieceCoupes())
			row(sb, piece.getName(), piece.getQty(), piece.getLongeur(), piece.getHauteur(), piece.getEpaisseur(),
					piece.getMaterial(), piece.getChants());
		// The surface and cost totals are objects printed through esc, so their text is shown as
		// returned, not reformatted.
		sb.append("</table><p>").append(group.getPieceCount()).append(" pièces, ").append(esc(group.getStotalSurface()));
		if (show("report.showcost"))
			sb.append(" à ").append(money(group.getPrice())).append(" : <b>").append(esc(group.getStotalCost())).append("</b>");
		sb.append("</p>\n");
	}

	static void appendChants(StringBuilder sb, List<DressingChantGroup> chants) {
		// An element with no edge bands gets no heading and no empty table.
		if (chants.isEmpty())
			return;
		sb.append("<h3>Chants</h3>\n");
		header(sb, costs(2, "Chant", "Longueur", "Prix au mètre", "Coût"));
		for (DressingChantGroup chant : chants)
			row(sb, costs(2, chant.getName(), chant.getStotalLongeur(), money(chant.getPrice()), chant.getStotalCost()));
		sb.append("</table>\n");
	}

	static void appendProfiles(StringBuilder sb, List<DressingProfileMaterialGroup> profiles) {
		if (profiles.isEmpty())
			return;
		sb.append("<h3>Profilés</h3>\n");
		header(sb, costs(2, "Profilé", "Code", "Longueurs", "Total", "Prix", "Coût"));
		for (DressingProfileMaterialGroup profile : profiles) {
			StringBuilder lengths = new StringBuilder();
			for (ArticleCoupe art : profile.getArticleCoupes())
				lengths.append(art.getQty()).append(" x ").append(measure(art.getNumber())).append("  ");
			row(sb, costs(2, profile.getName(), profile.getCode(), lengths.toString().trim(), profile.getStotalLongeur(),
					profile.getArticlePrice(), profile.getStotalCost()));
		}
		sb.append("</table>\n");
	}

	static void appendArticles(StringBuilder sb, AccessoireGroupCoupe group) {
		if (group == null || group.getArticles().isEmpty())
			return;
		sb.append("<h3>").append(esc(group.getName())).append("</h3>\n");
		header(sb, costs(2, "N°", "Article", "Code", "Quantité", "Prix", "Coût"));
		for (ArticleCoupe art : group.getArticles())
			row(sb, costs(2, art.getOrdre(), art.getName(), art.getCode(), art.getNumber() * art.getQty(), money(art.getPrice()),
					money(art.getTotalCost())));
		sb.append("</table>\n");
		if (show("report.showcost"))
			sb.append("<p>Total ").append(esc(group.getName().toLowerCase())).append(" : <b>")
					.append(money(group.getTotalPrice())).append("</b></p>\n");
	}

	public String getHtml() {
		return html;
	}

	/** Écrit la page générée dans le fichier donné (UTF-8). */
	public void export(String path) {
		File file = new File(path);
		// Creates missing parent folders. A failure there shows up as the IOException from the
		// write below.
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		try {
			Files.writeString(file.toPath(), html, StandardCharsets.UTF_8);
			exportPath = path;
		} catch (IOException e) {
			throw new IllegalStateException("Le rapport n'a pas pu être écrit dans " + path, e);
		}
	}

	/** Ouvre le fichier exporté dans le navigateur du poste. */
	protected void open() {
		// No file has been exported yet, so there is nothing to show.
		if (exportPath == null)
			return;
		File file = new File(exportPath);
		// Runs on its own thread so the caller does not wait while the browser starts.
		new Thread(() -> {
			try {
				// Without desktop browse support, the file path is printed instead.
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
					Desktop.getDesktop().browse(file.toURI());
				else
					System.out.println("Rapport : " + file.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}, "open-report").start();
	}
}
