package reporting.htmlReporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dressing.config.ReportingPreferences;
import dressing.model.ZaldaLixProject;
import dressing.reporting.data.handle.ArticleReport;
import dressing.reporting.data.handle.DesignCoupe;
import dressing.reporting.data.handle.ProjectCoupe;
import dressing.ui.util.StaticUiObjects;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reporting.KitchenFixture;

class SingleDocKitchenReportTest {
	@TempDir
	Path folder;

	@Test
	void oneCabinetGivesItsArticleLinesTotalsAndMaterialCosts() throws Exception {
		ZaldaLixProject project = KitchenFixture.project(folder);
		SingleDocKitchenReport report = new SingleDocKitchenReport(project);
		report.bind();
		report.generate(false);

		ProjectCoupe coupe = report.getProjectCoupe();
		List<ArticleReport> lines = coupe.getArticles();
		assertEquals(4, lines.size());
		assertTrue(lines.get(0).isTitle());
		ArticleReport cabinet = lines.get(1);
		assertEquals("Bas 600", cabinet.getName());
		assertEquals(900, cabinet.getTotal_Net_HT(), 1e-9);
		assertEquals(171, cabinet.getMontantTva(), 1e-9);
		ArticleReport feet = lines.get(3);
		assertEquals("Pied", feet.getName());
		assertEquals(4, feet.getNumber(), 1e-9);
		assertEquals(10, feet.getTotal_Net_HT(), 1e-9);
		// 910 net + 172.9 VAT + 1 stamp duty
		assertEquals(1083.9, coupe.getNetAPayer(), 1e-9);

		// sides 720 x 560 twice and bottom 564 x 560 at 40 the m², the bottom's 564 mm edge at 2 the metre
		assertEquals(1.12224 * 40, coupe.getTotalMatrialCost(), 1e-9);
		assertEquals(0.564 * 2, coupe.getTotalChantCost(), 1e-9);

		String html = report.getHtml();
		assertTrue(html.contains("B600"), html);
		assertTrue(html.contains(StaticUiObjects.decimalMoneyFormat.format(900)));
		assertTrue(html.contains(StaticUiObjects.decimalMoneyTotalFormat.format(1083.9)));
		for (String id : new String[] { "input-center", "input-reference", "input-designation", "input-qty",
				"input-price", "input-remise", "add-btn" })
			assertTrue(html.contains("id=\"" + id + "\""), id);
		assertTrue(html.contains("<script src=\"script_api.js\">"));
	}

	@Test
	void cuttingSheetNumbersEachElement() throws Exception {
		ZaldaLixProject project = KitchenFixture.project(folder, KitchenFixture.cabinet(), KitchenFixture.cabinet());
		SingleDocKitchenReport report = new SingleDocKitchenReport(project);
		report.bind();
		report.generate(false);

		assertEquals(List.of("1", "2"), report.getProjectCoupe().getDressings().stream().map(DesignCoupe::getIndex).toList());
		assertTrue(report.getHtml().contains("<h2>2 - Bas 600"), report.getHtml());
	}

	@Test
	void costAndPiecesUntickedInThePreferencesAreLeftOut() throws Exception {
		ZaldaLixProject project = KitchenFixture.project(folder);
		Properties prefs = ReportingPreferences.getInstance().getProperties();
		prefs.setProperty("report.showcost", "false");
		prefs.setProperty("report.showPieces", "false");
		try {
			SingleDocKitchenReport report = new SingleDocKitchenReport(project);
			report.bind();
			report.generate(false);
			String html = report.getHtml();
			assertTrue(html.contains("Fiche de débit") && html.contains("PVC 1"), html);
			assertFalse(html.contains("Coût"), html);
			assertFalse(html.contains(StaticUiObjects.decimalMoneyFormat.format(0.564 * 2)), html);
			assertFalse(html.contains("<th>Pièce</th>"), html);
		} finally {
			prefs.remove("report.showcost");
			prefs.remove("report.showPieces");
		}
	}

	@Test
	void kitchenWithoutCabinetIsRefused() throws Exception {
		ZaldaLixProject project = KitchenFixture.project(folder);
		project.getCurrentKitchen().getElements().clear();
		Exception e = assertThrows(Exception.class, () -> new SingleDocKitchenReport(project).bind());
		assertTrue(e.getMessage().contains("aucun élément"));
	}
}
