/*
 * Checks the cutting list, its HTML and the SVG dimension drawings produced from the kitchen that
 * KitchenFixture builds. The first test reads the report's material and edge groups, the second
 * draws one piece directly, and the third adds a door to the cabinet and writes every piece's
 * drawing to the temporary folder.
 */
package reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gardaria.zaldalix.services.IProjectService;

import dressing.handlers.reporting.DimensionsHandler;
import dressing.model.DesignObject3D;
import dressing.model.Piece2D;
import dressing.model.ZaldaLixProject;
import dressing.model.types.PieceType;
import dressing.reporting.data.handle.DesignCoupe;
import dressing.reporting.data.handle.DressingMaterialGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import melrorio.object3d.KitchenElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import param.MechanicDesign;
import param.MechanicDesignElment;

import reporting.data.handle.PieceCoupe;
import reporting.htmlReporting.ElementReport;

class ElementCuttingListTest {
	@TempDir
	Path folder;

	@Test
	void cuttingListOfACabinetListsEachPieceWithSizeMaterialAndEdges() throws Exception {
		ZaldaLixProject project = KitchenFixture.project(folder);
		// The scene holds one KitchenElement per design, here only the fixture's cabinet.
		KitchenElement element = (KitchenElement) project.getCurrentKitchen().getScene().getSceneObjects().get(0);
		ElementReport report = new ElementReport(element);
		report.generate(false);

		DesignCoupe coupe = report.getDesignCoupe();
		// All three pieces use the same panel, so there is one material group.
		assertEquals(1, coupe.getMatgroups().size());
		DressingMaterialGroup group = coupe.getMatgroups().get(0);
		assertEquals("Agglo 18", group.getName());
		List<PieceCoupe> pieces = group.getPieceCoupes();
		assertEquals(List.of("COTE_GAUCHE", "COTE_DROITE", "BAS_CUISSON"), pieces.stream().map(PieceCoupe::getName).toList());
		PieceCoupe side = pieces.get(0);
		// The side is 18 x 720 x 560; its length is the largest of the three, 720, its height is
		// the depth, 560, and its thickness is the panel's 18.
		assertEquals(720, side.getLongeur(), 1e-9);
		assertEquals(560, side.getHauteur(), 1e-9);
		assertEquals(18, side.getEpaisseur(), 1e-9);
		// Only the bottom carries an edge, so the side's edge text is empty.
		assertEquals("", side.getChants());
		PieceCoupe bottom = pieces.get(2);
		// 600 - 2 x 18 = 564, the cabinet width between the two sides.
		assertEquals(564, bottom.getLongeur(), 1e-9);
		assertTrue(bottom.getChants().contains("PVC 1"), bottom.getChants());
		assertEquals(1, coupe.getChantgroups().size());
		// The bottom's one edged side is 564 long, counted as 0.564 in the edge total.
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
		// The piece's two sizes, 564 long and 560 deep, appear as text labels.
		assertTrue(svg.contains(">564</text>"), svg);
		assertTrue(svg.contains(">560</text>"), svg);
		// the hole: its diameter and its distances to the nearest edges
		assertTrue(svg.contains(">&#8960;8</text>"), svg);
		assertTrue(svg.contains(">100</text>"), svg);
		assertTrue(svg.contains(">50</text>"), svg);
	}

	@Test
	void dimensionedDrawingOfADoorShowsItsHingeHoleOnItsBack() throws Exception {
		MechanicDesign design = KitchenFixture.cabinet();
		// a door on the cabinet's front, a 35 mm hinge hole in its back face, 100 from its left and its bottom
		MechanicDesignElment door = KitchenFixture.piece("PORTE", "@Parent.l@", "@Parent.h@", "@global.ep@", "0");
		// Moves the door from depth 0 to the cabinet's depth, onto its front.
		door.getEquation().stream().filter(e -> e.getKey().equals("this.posz")).findFirst().orElseThrow().setExpression("@Parent.p@");
		KitchenFixture.hole(door, "charniere", "100", "100", "0", "35", "12");
		design.getMechanicelementgroup().getMechanicdesignelment().add(door);
		ZaldaLixProject project = KitchenFixture.project(folder, design);
		// the cabinets find their index in the kitchen through the project service
		Field service = DesignObject3D.class.getDeclaredField("projectService");
		service.setAccessible(true);
		service.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IProjectService.class },
				(proxy, method, args) -> Optional.of(project.getCurrentKitchen())));
		try {
			// Four drawings: the three fixture pieces and the door.
			assertEquals(4, DimensionsHandler.writeDimensions(project, folder.toFile()));
		} finally {
			// The field is static, so it is put back to null even when the assertion fails,
			// leaving no proxy for later tests.
			service.set(null, null);
		}
		// The door, the fourth piece of the first element, is read from its own file.
		String svg = Files.readString(folder.resolve("E01_P004.svg"));
		assertTrue(svg.contains("<title>PORTE</title>"), svg);
		assertTrue(svg.contains(">&#8960;35</text>"), svg);
	}
}
