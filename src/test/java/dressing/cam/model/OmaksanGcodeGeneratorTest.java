/*
 * Sets up shared CAM preferences with two face heads: a drilling head with an 8 mm tool, and a
 * milling head with a 5 mm tool that is preferred for grooves. It then builds a one-piece design
 * with a hole and a groove through MechanicDesignCreator. One test compares
 * OmaksanGcodeGenerator's whole face program line by line. The other checks how
 * Util.getMaterialDependentDimention removes an edge band when the grain swaps the piece's length
 * and width. The setup writes to global singletons that both tests read.
 */
package dressing.cam.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dressing.config.persistence.ResourceManagers;
import dressing.model.DesignObject3D;
import dressing.model.MechanicDesignCreator;
import dressing.model.Piece2D;
import dressing.model.Rainure;
import dressing.model.Trou;
import dressing.model.types.PieceType;

import java.nio.file.Files;
import java.util.Map;

import com.badlogic.gdx.math.Vector3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import param.Chant;
import param.DesignElementChantGroup;
import param.Equation;
import param.Material;
import param.MechanicDesign;
import param.MechanicDesignElment;
import param.MechanicPublicParam;
import param.ParamFactory;
import param.Preference;
import param.Tool;
import param.UsinageNode;
import param.UsinageTrou;
import param.cam.CamFactory;
import param.cam.MachineEngine;
import param.cam.MachineHead;
import param.cam.MachineSides;

/**
 * A bottom panel drilled and grooved by its design's machining node, turned into Omaksan G-code.
 */
class OmaksanGcodeGeneratorTest {

	/**
	 * The shared factory that creates every param model object built below.
	 */
	static final ParamFactory F = ParamFactory.eINSTANCE;

	@BeforeAll
	static void machine() throws Exception {
		// A temporary workspace is set only when none is configured, so a run that already has one
		// keeps it.
		if (System.getProperty("zaldalix.workspace") == null) {
			System.setProperty("zaldalix.workspace", Files.createTempDirectory("zaldalix-ws").toString());
		}
		// An application is installed only if ResourceManagers has none, so one set by earlier
		// tests is kept.
		if (ResourceManagers.getIntance().getApplication() == null) {
			ResourceManagers.getIntance().setApplication(F.createApplication());
		}
		// Head 1 drills with the 8 mm tool at feed 100. Head 2 is marked freize, carries the 5 mm
		// tool at feed 50 and is the preferred groove head. This is why the expected program uses
		// O2 T5 F50 for the groove and O1 T8 F100 for the hole.
		MachineEngine engine = CamFactory.eINSTANCE.createMachineEngine();
		engine.getHeads().add(head("1", false, tool("8", 8, 100)));
		MachineHead freize = head("2", true, tool("5", 5, 50));
		engine.getHeads().add(freize);
		engine.setRainurePreferredHead(freize);
		Preference preference = F.createPreference();
		preference.setConfig(CamFactory.eINSTANCE.createCamConfiguration());
		preference.getConfig().setEngine(engine);
		// This replaces the shared preference, so tests that run later in the same JVM see this
		// machine.
		ResourceManagers.getIntance().setPreference(preference);
	}

	/**
	 * Only code, cutter diameter and feed are set; the expected program prints the code after T
	 * and the feed after F.
	 */
	static Tool tool(String code, double diameter, int feed) {
		Tool tool = F.createTool();
		tool.setCode(code);
		tool.setCutterDiameter(diameter);
		tool.setFeed(feed);
		return tool;
	}

	/**
	 * Each head works on the FACE side, so both operations are expected in the "face" program.
	 */
	static MachineHead head(String code, boolean freize, Tool tool) {
		MachineHead head = CamFactory.eINSTANCE.createMachineHead();
		head.setCode(code);
		head.setSides(MachineSides.FACE);
		head.setFreize(freize);
		head.getTools().add(tool);
		return head;
	}

	static Equation eq(String key, String expression) {
		Equation eq = F.createEquation();
		eq.setKey(key);
		eq.setExpression(expression);
		return eq;
	}

	/** A 564 x 18 x 560 bottom with a 8 mm hole 10 deep from its top face and a 5 x 8 groove along its back. */
	static MechanicDesign drilledBottom() {
		// The 18 mm thickness gives the D18.000 in the expected header and the top face at Z18.
		Material panel = F.createMaterial();
		panel.setEpaisseur(18);
		MechanicDesign design = F.createMechanicDesign();
		design.setName("Bas");
		design.setType(param.PieceType.CAISSON);
		design.setPrincipalmaterial(panel);
		design.setPublicparamgroup(F.createPublicParamGroup());
		// The public parameters make the design 564 long, 18 high and 560 deep.
		for (String[] kv : new String[][] { { "global.l", "564" }, { "global.h", "18" }, { "global.p", "560" } }) {
			MechanicPublicParam p = F.createMechanicPublicParam();
			p.setKey(kv[0]);
			p.setDefaultvalue(kv[1]);
			design.getPublicparamgroup().getMechanicpublicparam().add(p);
		}
		design.setPrivateparamgroup(F.createPrivateParamGroup());
		design.setMechanicelementgroup(F.createMechanicElementGroup());
		MechanicDesignElment bottom = F.createMechanicDesignElment();
		bottom.setName("BAS_CUISSON");
		// The piece takes its parent's size at the origin; pieceL follows its length and pieceH
		// its depth, matching L564 and W560 in the header.
		String[][] dims = { { "this.l", "@Parent.l@" }, { "this.h", "@Parent.h@" }, { "this.p", "@Parent.p@" },
				{ "this.posx", "0" }, { "this.posy", "0" }, { "this.posz", "0" }, { "this.pieceL", "@this.l@" },
				{ "this.pieceH", "@this.p@" } };
		for (String[] d : dims) {
			bottom.getEquation().add(eq(d[0], d[1]));
		}
		UsinageNode node = F.createUsinageNode();
		node.setName("fixation");
		// The hole is 8 wide and 10 deep at x 100, z 50, on y at the parent's height. The expected
		// program drills it at X100 Y510 (560 - 50) from Z18 down to Z8 (18 - 10).
		UsinageTrou trou = F.createUsinageTrou();
		trou.setX("100");
		trou.setY("@Parent.h@");
		trou.setZ("50");
		trou.setDiameter("8");
		trou.setProfondeur("10");
		trou.setHaveOppositeExpression("false");
		node.getUsinagetrou().add(trou);
		param.Rainure rainure = F.createRainure();
		// The groove runs the full 564 length, 8 high and 5 deep, with posy 18 - 8 = 10 and posz
		// 540. The expected cut runs X0 to X564 at Z10, that is 8 below the top face.
		String[][] groove = { { "this.l", "@Parent.l@" }, { "this.h", "8" }, { "this.p", "5" }, { "this.posx", "0" },
				{ "this.posy", "@Parent.h@ - 8" }, { "this.posz", "540" } };
		for (String[] g : groove) {
			rainure.getEquation().add(eq(g[0], g[1]));
		}
		node.getUsinageRainure().add(rainure);
		bottom.getUsinagenode().add(node);
		design.getMechanicelementgroup().getMechanicdesignelment().add(bottom);
		return design;
	}

	@Test
	void holeAndGrooveOfAPieceGiveTheirBlocksOnItsFace() throws Exception {
		DesignObject3D cabinet = MechanicDesignCreator.getInstance().constructObject(drilledBottom());
		Piece2D piece = cabinet.getListPieces().get(0);
		assertEquals(PieceType.BAS_CUISSON, piece.getPiecetype());
		Trou trou = piece.getTrous().get(0);
		assertEquals(Direction.YMINUS, trou.getDirection());
		assertEquals(8, trou.getDiameter(), 1e-9);
		Rainure rainure = piece.getPiecesRainures().get(0);
		assertEquals(564, rainure.getLongeurext(), 1e-9);

		// Programs come back keyed by side. If "face" is missing, the map's text becomes the
		// failure message.
		Map<String, String> gcode = OmaksanGcodeGenerator.getInstance().generateCode(piece);
		String face = gcode.get("face");
		assertNotNull(face, gcode.toString());
		// Expected lines end with the platform's line separator, so the text is built with it
		// rather than a fixed newline.
		String n = System.getProperty("line.separator");
		// header, the groove along the back (5 mm cutter, 8 deep), then the hole 10 deep from the top face
		assertEquals("L564.000 W560.000 D18.000" + n
				+ "O2 T5" + n + "F50" + n + "G0 X0.000 Y17.500 Z18.000" + n + "G1 X564.000 Y17.500 Z10.000" + n
				+ "O1 T8" + n + "F100" + n + "G0 X100.000 Y510.000 Z18.000" + n + "G1 X100.000 Y510.000 Z8.000" + n,
				face);
	}

	@Test
	void grainSwapKeepsEachEdgeBandOffItsOwnSide() throws Exception {
		Piece2D piece = MechanicDesignCreator.getInstance().constructObject(drilledBottom()).getListPieces().get(0);
		Chant band = F.createChant();
		band.setEpaisseur(2);
		DesignElementChantGroup chants = F.createDesignElementChantGroup();
		chants.setLeftExist(true);
		chants.setLeft(band);
		// Only the left band is present, and it is 2 mm thick.
		piece.getMechanicDesignElementDefinition().setChants(chants);

		// 564 x 560 turned by the grain: the left band comes off the 564 side, which is now the second dimension
		Vector3 dim = Util.getMaterialDependentDimention(piece, false, true, true);
		// With the grain swap, x is the 560 side and y is 564 less the 2 mm band, which gives 562.
		assertEquals(560, dim.x, 1e-3);
		assertEquals(562, dim.y, 1e-3);
	}
}
