/*
 * Builds one HTML page for the current kitchen of a project: company and client header, the paged
 * quote with an add form, VAT bases and totals, then each element's cutting sheet and project-wide
 * summaries. bind must run first. It recomputes every element's accessories and creates the
 * ProjectCoupe that generate reads. addArticle lets DevisServlet append a quote line and rewrites
 * the exported file in place.
 */
package reporting.htmlReporting;

import dressing.model.DesignObject3D;
import dressing.model.ZaldaLixProject;
import dressing.reporting.data.handle.ArticleReport;
import dressing.reporting.data.handle.Attribute;
import dressing.reporting.data.handle.BaseTaxable;
import dressing.reporting.data.handle.DesignCoupe;
import dressing.reporting.data.handle.DressingChantGroup;
import dressing.reporting.data.handle.DressingMaterialGroup;
import dressing.reporting.data.handle.ProjectCoupe;
import dressing.reporting.data.handle.ReportPage;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

import utils.EmfUtils;

/**
 * Le rapport d'une cuisine en une seule page HTML : le devis (lignes d'articles, formulaire d'ajout, bases de TVA
 * et totaux), puis la fiche de chaque élément et les totaux par matériau, chant, accessoire et quincaillerie.
 */
public class SingleDocKitchenReport extends HtmlReport {
	/**
	 * Rows on the first quote page and on each later page, passed to the page splitter.
	 */
	public static final int FIRST_PAGE_ROWS = 25;
	public static final int ROWS_PER_PAGE = 25;

	private final ZaldaLixProject project;
	private Shell shell;
	/**
	 * Null until bind succeeds; generate refuses to run before that.
	 */
	private ProjectCoupe coupe;

	public SingleDocKitchenReport(ZaldaLixProject project) {
		this.project = project;
	}

	public void setShell(Shell shell) {
		this.shell = shell;
	}

	public Shell getShell() {
		return shell;
	}

	/** Lit la cuisine courante du projet : ses éléments, leurs pièces, leurs articles et leurs prix. */
	public void bind() throws Exception {
		// Refuses to build a report for a missing kitchen, an empty kitchen or a kitchen whose
		// scene is not loaded.
		if (project.getCurrentKitchen() == null)
			throw new Exception("Le projet n'a pas de cuisine");
		if (project.getCurrentKitchen().getElements().isEmpty())
			throw new Exception("La cuisine ne contient aucun élément");
		if (project.getCurrentKitchen().getScene() == null)
			throw new Exception("La scène de la cuisine n'est pas chargée");
		// Accessories are recomputed for each element before the ProjectCoupe is built from the
		// project.
		for (DesignObject3D element : project.getCurrentKitchen().getElements())
			updateArticles(element);
		coupe = new ProjectCoupe(false, project);
	}

	public ProjectCoupe getProjectCoupe() {
		return coupe;
	}

	/** Ajoute une ligne au devis, puis régénère et réécrit la page. */
	public synchronized void addArticle(ArticleReport article) {
		// Both this method and generate lock the report, so a servlet request and a UI generate
		// run one after the other.
		coupe.addArticle(article);
		generate(false);
		// The file is rewritten only if the page was exported before, so the open browser page can
		// be reloaded with the new line.
		if (exportPath != null)
			export(exportPath);
	}

	/**
	 * Construit la page ; avec open, l'écrit dans le dossier reporting du projet et l'ouvre dans le navigateur.
	 */
	public synchronized void generate(boolean open) {
		if (coupe == null)
			throw new IllegalStateException("bind() doit être appelé avant generate()");
		StringBuilder sb = new StringBuilder(begin("Devis " + coupe.getProjectName()));
		sb.append("<h1>").append(esc(coupe.getCompanyName())).append("</h1><p>").append(esc(coupe.getCompanyAdresse()))
				.append("</p>\n<p>Projet : <b>").append(esc(coupe.getProjectName())).append("</b><br>Client : ")
				.append(esc(coupe.getClientName())).append(" ").append(esc(coupe.getClientPhonenumbers()))
				.append("<br>Commercial : ").append(esc(coupe.getUserName())).append("<br>").append(esc(coupe.getDateString()))
				.append("</p>\n<p>Caisson : ").append(esc(coupe.getBoxMaterial())).append(" - Façade : ")
				.append(esc(coupe.getFacadeMaterial())).append(" - Dos : ").append(esc(coupe.getDosMaterial())).append("</p>\n");
		appendQuote(sb);
		sb.append("<h1>Fiche de débit</h1>\n");
		for (DesignCoupe design : coupe.getDressings())
			if (show("report.showFakeFaces") || !EmfUtils.isFausseFacade(design.getDesign()))
				appendDesign(sb, design);
		appendProjectTotals(sb);
		// A relative src, so the script is looked up in the same folder as the exported
		// report.html.
		sb.append("<script src=\"script_api.js\"></script>\n</body></html>\n");
		html = sb.toString();
		if (open) {
			// Always report.html in the project's reporting folder; export creates the folder if
			// needed.
			export(project.getProjectDirectory() + File.separator + "reporting" + File.separator + "report.html");
			open();
		}
	}

	private void appendQuote(StringBuilder sb) {
		sb.append("<h2>Devis</h2>\n");
		// Each page gets its own table, header and page-number line.
		for (ReportPage page : ProjectCoupe.generateReportPages(coupe.getArticles(), FIRST_PAGE_ROWS, ROWS_PER_PAGE)) {
			header(sb, "N°", "Référence", "Désignation", "Qté", "P.U. HT", "Remise %", "TVA %", "Total net HT");
			for (ArticleReport art : page.getArticles()) {
				// Title rows span all eight columns and carry only the name.
				if (art.isTitle()) {
					sb.append("<tr class=\"title\"><td colspan=\"8\">").append(esc(art.getName())).append("</td></tr>\n");
					continue;
				}
				String designation = esc(art.getName());
				// Both parts are escaped here, and designation is then appended as raw HTML so the
				// line break tag survives.
				if (!art.getAccessories().isEmpty())
					designation += "<br><span class=\"small\">" + esc(art.getAccessoriesDescription()) + "</span>";
				sb.append("<tr><td>").append(esc(art.getNb())).append("</td><td>").append(esc(art.getCode()))
						.append("</td><td>").append(designation).append("</td><td class=\"num\">")
						.append(measure(art.getNumber())).append("</td><td class=\"num\">").append(money(art.getPrice()))
						.append("</td><td class=\"num\">").append(measure(art.getRemise())).append("</td><td class=\"num\">")
						.append(measure(art.getTva())).append("</td><td class=\"num\">").append(money(art.getTotal_Net_HT()))
						.append("</td></tr>\n");
			}
			sb.append("</table><p class=\"small\">Page ").append(page.getNumber()).append("</p>\n");
		}
		// The form carries only input ids and a submit button, with no action or method of its
		// own.
		sb.append("<form id=\"add-form\"><table><tr><th>N°</th><th>Référence</th><th>Désignation</th><th>Qté</th>"
				+ "<th>P.U. HT</th><th>Remise %</th><th></th></tr>\n<tr>"
				+ "<td><input id=\"input-center\" size=\"3\"></td><td><input id=\"input-reference\"></td>"
				+ "<td><input id=\"input-designation\"></td><td><input id=\"input-qty\" size=\"4\"></td>"
				+ "<td><input id=\"input-price\" size=\"8\"></td><td><input id=\"input-remise\" size=\"4\"></td>"
				+ "<td><button id=\"add-btn\" type=\"submit\">Ajouter</button></td></tr></table></form>\n");

		header(sb, "Base TVA", "Total HT", "Montant TVA");
		// VAT bases are computed from real articles only; title rows are filtered out.
		for (BaseTaxable base : ProjectCoupe
				.createBaseTaxableList(coupe.getArticles().stream().filter(art -> !art.isTitle()).toList()))
			row(sb, base.getName(), money(base.getTotalHT()), money(base.getTotalTva()));
		sb.append("</table>\n<table>");
		for (Attribute total : coupe.getTotals().getAttributes())
			sb.append("<tr style=\"").append(esc(total.getStyle())).append("\"><td>").append(esc(total.getLabel()))
					.append("</td><td class=\"num\" id=\"total-").append(esc(total.getKey().toLowerCase())).append("\">")
					.append(esc(total.getValue())).append("</td></tr>\n");
		sb.append("</table><p>Arrêté le présent devis à la somme de : <b>").append(esc(coupe.getMontantEnLettre()))
				.append("</b></p>\n");
	}

	private void appendProjectTotals(StringBuilder sb) {
		sb.append("<h1>Récapitulatif</h1>\n");
		// Here costs drops only the last column, because the summary has a single cost cell.
		header(sb, costs(1, "Matériau", "Pièces", "Surface", "Coût"));
		for (DressingMaterialGroup group : coupe.getMatgroups())
			row(sb, costs(1, group.getName(), group.getPieceCount(), group.getStotalSurface(), group.getStotalCost()));
		sb.append("</table>\n");
		if (show("report.showcost"))
			sb.append("<p>Total matériaux : <b>").append(esc(coupe.getStotalMaterialCost())).append("</b></p>\n");
		header(sb, costs(1, "Chant", "Longueur", "Coût"));
		for (DressingChantGroup group : coupe.getChantgroups())
			row(sb, costs(1, group.getName(), group.getStotalLongeur(), group.getStotalCost()));
		sb.append("</table>\n");
		if (show("report.showcost"))
			sb.append("<p>Total chants : <b>").append(esc(coupe.getStotalChantCost())).append("</b></p>\n");
		// Profiles, accessories and hardware each depend on a flag of the project data, not on a
		// report.* preference.
		if (coupe.isShowProfile())
			appendProfiles(sb, coupe.getProfileGroups());
		if (coupe.isshowAccessoire())
			appendArticles(sb, coupe.getAccessoires());
		if (coupe.isShowQuicaillerie())
			appendArticles(sb, coupe.getQuincailleries());
		if (show("report.showcost"))
			sb.append("<p>Coût total : <b>").append(esc(coupe.getsTotalCost())).append("</b></p>\n");
	}
}
