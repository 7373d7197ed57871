/*
 * Builds a one-cabinet kitchen project for the reporting tests, preparing the workspace first.
 * project points the workspace property at a temporary directory when it is unset, makes sure a
 * library file exists, and sets the edge price preference. It then turns each design into a 3D
 * object and adds it both to the kitchen and to its scene. cabinet builds its design through piece
 * and hole, which add the equations and machining the pieces are made from, while param and eq
 * only wrap single factory calls.
 */
package reporting;

import dressing.config.ReportingPreferences;
import dressing.config.WorkspaceConfiguration;
import dressing.model.DesignObject3D;
import dressing.model.Kitchen;
import dressing.model.MechanicDesignCreator;
import dressing.model.ZaldaLixProject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import melrorio.object3d.KitchenElement;

import param.Accessoire;
import param.AccessoireInstance;
import param.Chant;
import param.DesignElementChantGroup;
import param.Equation;
import param.Material;
import param.MechanicDesign;
import param.MechanicDesignElment;
import param.MechanicPublicParam;
import param.ParamFactory;
import param.UsinageNode;
import param.UsinageTrou;

/**
 * A project whose kitchen holds one cabinet "Bas 600" (600 x 720 x 560, 18 mm sides and bottom in "Agglo 18" at
 * 40 the m², the bottom edged with "PVC 1" at 2 the metre), priced 1000 with 10 % off and 19 % VAT, and four
 * stand-alone feet at 2.5 each; the bottom has an 8 mm
 * hole.
 */
public class KitchenFixture {
	static final ParamFactory F = ParamFactory.eINSTANCE;

	public static ZaldaLixProject project(Path folder) throws Exception {
		return project(folder, cabinet());
	}

	/** a project whose kitchen holds a cabinet of each design */
	public static ZaldaLixProject project(Path folder, MechanicDesign... designs) throws Exception {
		// Set only when absent, so an outer setting wins and later calls in the same run reuse the
		// first temporary workspace.
		if (System.getProperty("zaldalix.workspace") == null)
			System.setProperty("zaldalix.workspace", Files.createTempDirectory("zaldalix-ws").toString());
		// the library the resource managers open first: an empty one when the workspace has none
		File libraries = new File(WorkspaceConfiguration.getKitchenLibrariesPath());
		// listFiles answers null when the folder does not exist yet, which the check below treats
		// like an empty folder.
		File[] existing = libraries.listFiles((dir, name) -> name.endsWith(".library"));
		if (existing == null || existing.length == 0) {
			libraries.mkdirs();
			// Writes a minimal library holding an empty ModelRoot named Test.
			Files.writeString(new File(libraries, "library.library").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<param:ModelRoot xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" "
					+ "xmlns:param=\"http://www.gardaria.com/zaldalix/param\" name=\"Test\"/>\n");
		}
		// The preference is written as a string property before any report is built.
		ReportingPreferences.getInstance().getProperties().setProperty("report.chant.prix", "2");

		ZaldaLixProject project = new ZaldaLixProject();
		project.setName("Cuisine Test");
		project.setClient("Client");
		project.setCreationDate(LocalDateTime.of(2026, 12, 10, 10, 0));
		project.setProjectDirectory(folder.toString());
		Kitchen kitchen = new Kitchen(project);
		project.addElement(kitchen);
		for (MechanicDesign design : designs) {
			// constructObject turns the design into a DesignObject3D; the same object goes into
			// the kitchen's element list and, wrapped in a KitchenElement, into its scene.
			DesignObject3D cabinet = MechanicDesignCreator.getInstance().constructObject(design);
			kitchen.addElement(cabinet);
			kitchen.getOrCreateNewScene().addActor(new KitchenElement(cabinet), false);
		}
		return project;
	}

	public static Equation eq(String key, String expression) {
		Equation eq = F.createEquation();
		eq.setKey(key);
		eq.setExpression(expression);
		return eq;
	}

	public static MechanicPublicParam param(String key, String value) {
		MechanicPublicParam p = F.createMechanicPublicParam();
		p.setKey(key);
		p.setName(key);
		p.setDefaultvalue(value);
		return p;
	}

	/**
	 * Each piece takes its sizes l, h, p and its position x from the arguments, with y and z at 0.
	 * Its cut length is the largest of the three sizes and its cut height is its depth p, so the
	 * left side's 18, 720 and 560 give 720 by 560.
	 */
	public static MechanicDesignElment piece(String name, String l, String h, String p, String x) {
		MechanicDesignElment e = F.createMechanicDesignElment();
		e.setName(name);
		e.setPrimaryMaterial(true);
		e.getEquation().add(eq("this.l", l));
		e.getEquation().add(eq("this.h", h));
		e.getEquation().add(eq("this.p", p));
		e.getEquation().add(eq("this.posx", x));
		e.getEquation().add(eq("this.posy", "0"));
		e.getEquation().add(eq("this.posz", "0"));
		e.getEquation().add(eq("this.pieceL", "Math.max(@this.l@, @this.h@, @this.p@)"));
		e.getEquation().add(eq("this.pieceH", "@this.p@"));
		return e;
	}

	/** a hole in the piece, at x, y, z of the piece */
	public static void hole(MechanicDesignElment piece, String name, String x, String y, String z, String diameter, String depth) {
		UsinageNode node = F.createUsinageNode();
		node.setName(name);
		UsinageTrou hole = F.createUsinageTrou();
		hole.setX(x);
		hole.setY(y);
		hole.setZ(z);
		hole.setDiameter(diameter);
		hole.setProfondeur(depth);
		// The flag is an expression string, here the literal false.
		hole.setHaveOppositeExpression("false");
		node.getUsinagetrou().add(hole);
		piece.getUsinagenode().add(node);
	}

	public static MechanicDesign cabinet() {
		Material panel = F.createMaterial();
		panel.setName("Agglo 18");
		panel.setEpaisseur(18);
		panel.setPrice(40);
		MechanicDesign design = F.createMechanicDesign();
		design.setName("Bas 600");
		design.setCode("B600");
		design.setPrice(1000);
		design.setRemise(10);
		design.setTva(19);
		design.setType(param.PieceType.CAISSON);
		design.setPrincipalmaterial(panel);
		// One panel serves as main, second and front material.
		design.setSecondmaterial(panel);
		design.setFacadeMaterial(panel);
		design.setPublicparamgroup(F.createPublicParamGroup());
		design.getPublicparamgroup().getMechanicpublicparam().add(param("global.l", "600"));
		design.getPublicparamgroup().getMechanicpublicparam().add(param("global.h", "720"));
		design.getPublicparamgroup().getMechanicpublicparam().add(param("global.p", "560"));
		design.getPublicparamgroup().getMechanicpublicparam().add(param("global.ep", "18"));
		design.setPrivateparamgroup(F.createPrivateParamGroup());
		design.setMechanicelementgroup(F.createMechanicElementGroup());
		List<MechanicDesignElment> elements = design.getMechanicelementgroup().getMechanicdesignelment();
		elements.add(piece("COTE_GAUCHE", "@global.ep@", "@Parent.h@", "@Parent.p@", "0"));
		// The right side starts at 600 - 18 = 582, so it ends flush with the width.
		elements.add(piece("COTE_DROITE", "@global.ep@", "@Parent.h@", "@Parent.p@", "@Parent.l@ - @global.ep@"));
		// The bottom sits between the sides: it starts at x 18 and is 600 - 36 = 564 long and 18
		// thick.
		MechanicDesignElment bottom = piece("BAS_CUISSON", "@Parent.l@ - 2*@global.ep@", "@global.ep@", "@Parent.p@", "@global.ep@");
		Chant pvc = F.createChant();
		pvc.setName("PVC 1");
		pvc.setEpaisseur(1);
		DesignElementChantGroup chants = F.createDesignElementChantGroup();
		// Only the left edge is set and flagged as present.
		chants.setLeftExist(true);
		chants.setLeft(pvc);
		bottom.setChants(chants);
		// a 8 mm hole 10 deep in the bottom's top face, 100 from its left and 50 from its front
		hole(bottom, "fixation", "100", "@Parent.h@", "50", "8", "10");
		elements.add(bottom);

		Accessoire foot = F.createAccessoire();
		foot.setName("Pied");
		foot.setCode("P100");
		foot.setPrix(2.5);
		foot.setTva(19);
		AccessoireInstance feet = F.createAccessoireInstance();
		feet.setAccessoire(foot);
		feet.setNombreFix(4);
		feet.setStandAlone(true);
		design.setAccessoires(F.createAccessoireInstanceGroup());
		design.getAccessoires().getAccessoires().add(feet);
		return design;
	}
}
