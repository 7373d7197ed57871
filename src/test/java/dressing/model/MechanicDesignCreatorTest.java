/*
 * Builds a cabinet design with two sides and a bottom whose sizes are set by equations, and
 * constructs it through MechanicDesignCreator. The tests check piece sizes and positions after
 * construction, after a public parameter is changed and the object is updated, and after a shelf
 * sub-design is tied to the inner faces of the sides. They also expect a cyclic equation to be
 * refused, and expect a search over two designs that constrain each other through their delimiters
 * to finish. The @BeforeAll method must supply a workspace property and an application to the
 * resource manager before any design is constructed.
 */
package dressing.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static reporting.KitchenFixture.eq;
import static reporting.KitchenFixture.param;

import dressing.config.persistence.ResourceManagers;
import dressing.controller.DependenceResponsibilityCenter;
import dressing.model.types.PieceType;

import java.nio.file.Files;
import java.util.List;

import org.frs.debitage.engine.core.evalutor.GeometricEngineException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import param.Axe;
import param.Direction;
import param.DirectionDelimiterMap;
import param.Material;
import param.MechanicDesign;
import param.MechanicDesignElment;
import param.ParamFactory;

import reporting.KitchenFixture;

/**
 * A cabinet design (two sides and a bottom) built by the geometric engine.
 */
class MechanicDesignCreatorTest {

	/**
	 * The one factory that creates every model object in these tests.
	 */
	static final ParamFactory F = ParamFactory.eINSTANCE;

	@BeforeAll
	static void workspace() throws Exception {
		// A temporary workspace is set only when none was configured, so an existing setting is
		// kept.
		if (System.getProperty("zaldalix.workspace") == null) {
			System.setProperty("zaldalix.workspace", Files.createTempDirectory("zaldalix-ws").toString());
		}
		// The shared ResourceManagers singleton gets an application only if it has none, because
		// other tests may already have set one.
		if (ResourceManagers.getIntance().getApplication() == null) {
			ResourceManagers.getIntance().setApplication(F.createApplication());
		}
	}

	static MechanicDesign cabinet() {
		Material panel = F.createMaterial();
		panel.setName("Agglo 18");
		panel.setEpaisseur(18);
		MechanicDesign design = F.createMechanicDesign();
		design.setName("Bas 600");
		design.setType(param.PieceType.CAISSON);
		design.setPrincipalmaterial(panel);
		design.setSecondmaterial(panel);
		design.setFacadeMaterial(panel);
		design.setPublicparamgroup(F.createPublicParamGroup());
		design.getPublicparamgroup().getMechanicpublicparam().add(param("global.l", "600"));
		design.getPublicparamgroup().getMechanicpublicparam().add(param("global.h", "720"));
		design.getPublicparamgroup().getMechanicpublicparam().add(param("global.p", "560"));
		design.getPublicparamgroup().getMechanicpublicparam().add(param("global.ep", "0"));
		design.setPrivateparamgroup(F.createPrivateParamGroup());
		design.setMechanicelementgroup(F.createMechanicElementGroup());
		List<MechanicDesignElment> elements = design.getMechanicelementgroup().getMechanicdesignelment();
		elements.add(KitchenFixture.piece("COTE_GAUCHE", "@global.ep@", "@Parent.h@", "@Parent.p@", "0"));
		elements.add(KitchenFixture.piece("COTE_DROITE", "@global.ep@", "@Parent.h@", "@Parent.p@", "@Parent.l@ - @global.ep@"));
		elements.add(KitchenFixture.piece("BAS_CUISSON", "@Parent.l@ - 2*@global.ep@", "@global.ep@", "@Parent.p@", "@global.ep@"));
		return design;
	}

	/**
	 * Returns the first piece of the given type; orElseThrow fails the test when no such piece was
	 * built.
	 */
	static Piece2D piece(DesignObject3D space, PieceType type) {
		return space.getListPieces().stream().filter(p -> p.getPiecetype() == type).findFirst().orElseThrow();
	}

	@Test
	void designBuildsCabinetWhosePiecesFollowTheEquations() throws Exception {
		DesignObject3D space = MechanicDesignCreator.getInstance().constructObject(cabinet());

		// The design's CAISSON type produces a Space3DFree as the root object.
		assertInstanceOf(Space3DFree.class, space);
		assertEquals(600, space.getLongeurext(), 1e-9);
		assertEquals(720, space.getHauteurext(), 1e-9);
		assertEquals(3, space.getListPieces().size());
		Piece2D right = piece(space, PieceType.COTE_DROITE);
		assertEquals(18, right.getLongeurext(), 1e-9);
		assertEquals(720, right.getHauteurext(), 1e-9);
		// 600 − 18: the right side's inner face lines up with the left side's thickness.
		assertEquals(582, right.getXpos(), 1e-9);
		assertEquals(18, right.getEpaisseur(), 1e-9);
		Piece2D bottom = piece(space, PieceType.BAS_CUISSON);
		assertEquals(564, bottom.getLongeurext(), 1e-9);
		assertEquals(18, bottom.getXpos(), 1e-9);
	}

	@Test
	void changingPublicParameterAndRebuildingMovesThePieces() throws Exception {
		MechanicDesign design = cabinet();
		DesignObject3D space = MechanicDesignCreator.getInstance().constructObject(design);

		// The design's default value is changed in place and update(true) rebuilds from it, giving
		// 800 − 18 = 782 for the right side and 800 − 36 = 764 for the bottom.
		design.getPublicParam("global.l").setDefaultvalue("800");
		space.update(true);

		assertEquals(800, space.getLongeurext(), 1e-9);
		assertEquals(3, space.getListPieces().size());
		assertEquals(782, piece(space, PieceType.COTE_DROITE).getXpos(), 1e-9);
		assertEquals(764, piece(space, PieceType.BAS_CUISSON).getLongeurext(), 1e-9);
	}

	@Test
	void subDesignReferencedToTheSidesIsRebuiltBetweenThem() throws Exception {
		MechanicDesign design = cabinet();
		MechanicDesign shelf = F.createMechanicDesign();
		shelf.setName("Etagere");
		shelf.setType(param.PieceType.PIECE2D);
		shelf.setPublicparamgroup(F.createPublicParamGroup());
		shelf.getPublicparamgroup().getMechanicpublicparam().add(param("global.ep", "18"));
		shelf.setPrivateparamgroup(F.createPrivateParamGroup());
		shelf.setMechanicelementgroup(F.createMechanicElementGroup());
		// The board spans the whole parent width, and its y position is half the parent height.
		MechanicDesignElment board = KitchenFixture.piece("ETAGERE_FIXE", "@Parent.l@", "@global.ep@", "@Parent.p@", "0");
		board.getEquation().add(eq("this.posy", "@Parent.h@ / 2"));
		shelf.getMechanicelementgroup().getMechanicdesignelment().add(board);
		design.getMechanicdesign().add(shelf);
		DesignObject3D space = MechanicDesignCreator.getInstance().constructObject(design);
		// Before any references are set, the shelf's parent is the whole cabinet, so the board is
		// 600 wide.
		assertEquals(600, piece(space, PieceType.ETAGERE_FIXE).getLongeurext(), 1e-9);
		// the shelf has no material of its own: it takes the cabinet's
		assertEquals("Agglo 18", piece(space, PieceType.ETAGERE_FIXE).getMaterial().getName());

		DependenceResponsibilityCenter controller = ((Space3D) space).getDependenceController();
		DirectionDelimiterMap references = F.createDirectionDelimiterMap();
		// Among the delimiters that the cabinet design creates, those on the X axis at 18 and 582
		// are the inner faces of the left and right sides. They become the shelf's XMINUS and
		// XPLUS limits. The positions are compared exactly, so they depend on the equations giving
		// exactly 18 and 582.
		for (param.Delimeter d : controller.getChainModel().getDelimiterCreators().get(design)) {
			if (d.getAxis() == Axe.X && d.getPosition() == 18) {
				references.put(Direction.XMINUS, d);
			} else if (d.getAxis() == Axe.X && d.getPosition() == 582) {
				references.put(Direction.XPLUS, d);
			}
		}
		// After this call the shelf's parent space lies between the two sides. Raising h to 800
		// and updating gives a board 582 − 18 = 564 wide at x = 18 and y = 800 / 2 = 400.
		controller.addORUpdateTargetDependent(shelf, references);
		design.getPublicParam("global.h").setDefaultvalue("800");
		space.update(true);

		Piece2D board3d = piece(space, PieceType.ETAGERE_FIXE);
		assertEquals(564, board3d.getLongeurext(), 1e-9);
		assertEquals(18, board3d.getXpos(), 1e-9);
		assertEquals(400, board3d.getYpos(), 1e-9);
	}

	@Test
	void cyclicDesignEquationIsRefused() {
		MechanicDesign design = cabinet();
		// The first element's height is made to depend on its own pieceL, and constructObject is
		// expected to reject the design with GeometricEngineException.
		design.getMechanicelementgroup().getMechanicdesignelment().get(0).getEquation()
				.add(eq("this.h", "@this.pieceL@ + 1"));

		assertThrows(GeometricEngineException.class, () -> MechanicDesignCreator.getInstance().constructObject(design));
	}

	@Test
	void designsWhoseDelimitersConstrainEachOtherAreSearchedOnce() {
		// Design a creates byA, which constrains b, and design b creates byB, which constrains a,
		// so following constraints from a leads to b and back to a.
		MechanicDesign a = F.createMechanicDesign(), b = F.createMechanicDesign();
		param.Delimeter byA = F.createDelimeter(), byB = F.createDelimeter();
		param.ChainOfResponsabilityController chain = F.createChainOfResponsabilityController();
		chain.setDelimiterCreators(F.createDelimiterCreatorsMap());
		chain.setDelimiterContraints(F.createDelimiterConstraintsMap());
		chain.getDelimiterCreators().put(a, org.eclipse.emf.common.util.ECollections.asEList(byA));
		chain.getDelimiterCreators().put(b, org.eclipse.emf.common.util.ECollections.asEList(byB));
		for (Object[] constraint : new Object[][] { { byA, b }, { byB, a } }) {
			param.DelimiterConstraintsEntry entry = F.createDelimiterConstraintsEntry();
			entry.setDelimiter((param.Delimeter) constraint[0]);
			entry.getDelimieterContraints().add((MechanicDesign) constraint[1]);
			chain.getDelimiterContraints().getEntries().add(entry);
		}
		// The controller gets no owning object, only the chain model, which is all
		// isDelimiterOfDesendent reads in this test.
		DependenceResponsibilityCenter center = new DependenceResponsibilityCenter(null);
		center.setChainModel(chain);

		// The searched delimiter is new and belongs to neither design, so the answer is false. The
		// visited set lets the search return instead of going around the a–b loop again.
		assertEquals(false, center.isDelimiterOfDesendent(a, F.createDelimeter(), new java.util.HashSet<>()));
	}
}
