package reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dressing.handlers.reporting.DimensionsHandler;
import dressing.model.Piece2D;
import dressing.model.ZaldaLixProject;
import dressing.model.types.PieceType;
import dressing.reporting.data.handle.DesignCoupe;
import dressing.reporting.data.handle.DressingMaterialGroup;

import java.nio.file.Path;
import java.util.List;

import melrorio.object3d.KitchenElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reporting.data.handle.PieceCoupe;
import reporting.htmlReporting.ElementReport;

class ElementCuttingListTest {
	@TempDir
	Path folder;

	@Test
	void cuttingListOfACabinetListsEachPieceWithSizeMaterialAndEdges() throws Exception {
		ZaldaLixProject project = KitchenFixture.project(folder);
		KitchenElement element = (KitchenElement) project.getCurrentKitchen().getScene().getSceneObjects().get(0);
		ElementReport report = new ElementReport(element);
		report.generate(false);

		DesignCoupe coupe = report.getDesignCoupe();
		assertEquals(1, coupe.getMatgroups().size());
		DressingMaterialGroup group = coupe.getMatgroups().get(0);
		assertEquals("Agglo 18", group.getName());
		List<PieceCoupe> pieces = group.getPieceCoupes();
		assertEquals(List.of("COTE_GAUCHE", "COTE_DROITE", "BAS_CUISSON"), pieces.stream().map(PieceCoupe::getName).toList());
		PieceCoupe side = pieces.get(0);
		assertEquals(720, side.getLongeur(), 1e-9);
		assertEquals(560, side.getHauteur(), 1e-9);
		assertEquals(18, side.getEpaisseur(), 1e-9);
		assertEquals("", side.getChants());
		PieceCoupe bottom = pieces.get(2);
		assertEquals(564, bottom.getLongeur(), 1e-9);
		assertTrue(bottom.getChants().contains("PVC 1"), bottom.getChants());
		assertEquals(1, coupe.getChantgroups().size());
		assertEquals(0.564, coupe.getChantgroups().get(0).getTotalLongeur(), 1e-9);

		String html = report.getHtml();
		for (String text : new String[] { "COTE_GAUCHE", "BAS_CUISSON", "Agglo 18", "PVC 1", "<td class=\"num\">720</td>" })
			assertTrue(html.contains(text), text);
	}

	@Test
	void dimensionedDrawingOfAPieceCarriesItsSizeAndItsHole() throws Exception {
		ZaldaLixProject project = KitchenFixture.project(folder);
		Piece2D bottom = project.getCurrentKitchen().getElements().get(0).getListPieces().stream()
				.filter(p -> p.getPiecetype() == PieceType.BAS_CUISSON).findFirst().orElseThrow();
		String svg = DimensionsHandler.toSvg(bottom, bottom.getPrimaryPrespective());
		assertTrue(svg.contains(">564</text>"), svg);
		assertTrue(svg.contains(">560</text>"), svg);
		// the hole: its diameter and its distances to the nearest edges
		assertTrue(svg.contains(">&#8960;8</text>"), svg);
		assertTrue(svg.contains(">100</text>"), svg);
		assertTrue(svg.contains(">50</text>"), svg);
	}
}
