/*
 * Builds the tree of design objects from a MechanicDesign by evaluating its equations.
 * constructObject makes a new object or reuses an existing one, evaluates it either as a one-piece
 * design or as a space whose element pieces come from buildDesignElements, and attaches it to its
 * parent. It then registers the object's faces as delimiters with the dependence controller and
 * recurses into the sub-designs, handing obstacles to the obstacle manager once all other
 * sub-designs are built. When the parent is the controller's root and the chain model holds
 * references for the design, evaluation runs in a constraint space whose position is then added to
 * the result. A top-level space gets its own controller, and the chain model maps it needs are
 * created when missing.
 */
package dressing.model;

import dressing.controller.DependenceResponsibilityCenter;
import dressing.model.types.PieceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.emf.common.util.EList;

import param.Axe;
import param.ChainOfResponsabilityController;
import param.DirectionDelimiterMap;
import param.Material;
import param.MaterialTypeInstance;
import param.MechanicDesign;
import param.MechanicDesignElment;
import param.MechanicPrivateParam;
import param.MechanicPublicParam;
import param.ParamFactory;
import param.impl.DelimeterImpl;

/**
 * Construit l'arbre des objets de design (espaces, pieces) d'un MechanicDesign en evaluant ses equations : d'abord
 * l'espace, puis ses pieces, puis ses sous-designs places dans l'espace que bornent leurs delimiteurs, puis les
 * obstacles et les usinages.
 */
public class MechanicDesignCreator {

	/**
	 * Build modes, passed down unchanged to buildSpace, to sub-designs and to the obstacle
	 * manager; none of the methods here branch on the value.
	 */
	public static final int create = 1;
	public static final int update = 2;
	public static final int open = 3;

	/**
	 * Named values for the boolean arguments of constructObject, so call sites read as intent
	 * rather than bare true.
	 */
	public static final boolean createUsinage = true;
	public static final boolean isDirectParent = true;
	public static final boolean isCreatedFromParentChilds = true;

	/**
	 * Lazily created shared instance; getInstance is synchronized so two threads cannot each
	 * create one.
	 */
	private static MechanicDesignCreator instance;

	public static synchronized MechanicDesignCreator getInstance() {
		if (instance == null) {
			instance = new MechanicDesignCreator();
		}
		return instance;
	}

	/**
	 * Builds a top-level object in create mode.
	 */
	public DesignObject3D constructObject(MechanicDesign design) throws Exception {
		return constructObject(design, create);
	}

	/**
	 * Top-level build: no parent and nothing to reuse, with machining created and the object
	 * treated as a direct child.
	 */
	public DesignObject3D constructObject(MechanicDesign design, int mode) throws Exception {
		return constructObject(null, null, design, mode, createUsinage, isDirectParent, false);
	}

	/**
	 * Construit le design dans le parent donne (ajoute a ses enfants si directParent).
	 */
	public DesignObject3D constructObject(MechanicDesign design, DesignObject3D parent, boolean directParent,
			boolean usinage) throws Exception {
		// The arguments are reordered here: the parent comes first in the full overload.
		return constructObject(parent, null, design, create, usinage, directParent, false);
	}

	/**
	 * Construit (ou reconstruit dans existing) l'objet du design sous parent.
	 */
	public synchronized DesignObject3D constructObject(DesignObject3D parent, DesignObject3D existing,
			MechanicDesign design, int mode, boolean usinage, boolean directParent, boolean fromParentChilds)
			throws Exception {
		// Without a design nothing can be evaluated, so this fails with a DesignException instead
		// of building an empty object.
		if (design == null) {
			throw new DesignException("Design absent");
		}
		// A reused object keeps its ID, because a new random UUID is only assigned when none is
		// set.
		DesignObject3D object = existing != null ? existing : newObject(design, parent);
		object.setMechanicDesignDefinition(design);
		object.setName(design.getName());
		if (object.getID() == null) {
			object.setID(UUID.randomUUID());
		}
		// Null for a top-level build, or when the parent's root module is not a Space3D.
		DependenceResponsibilityCenter controller = getController(parent);
		DesignObject3D equationParent = parent;
		DesignObject3D constraintSpace = null;
		// A constraint space is used only for direct children of the controller's root whose
		// design has references in the chain model. The equations are then evaluated against that
		// space instead of the parent.
		if (parent != null && controller != null && controller.getChainModel() != null) {
			DirectionDelimiterMap references = controller.getChainModel().getDesignsReferences().get(design);
			if (references != null && parent == controller.getRoot()) {
				constraintSpace = controller.createConstraintSpace(references, parent, true);
				if (constraintSpace != null) {
					equationParent = constraintSpace;
				}
			}
		}
		// A new object is parented to the evaluation parent only during evaluation, so its
		// equations can read the parent's values. The link is cleared again after evaluation,
		// until the object is attached below.
		if (existing == null) {
			object.setParentdesign(equationParent);
		}
		boolean exist;
		if (design.getType() == param.PieceType.PIECE2D) {
			exist = buildPieceDesign((Piece2D) object, design, equationParent);
		} else {
			exist = buildSpace((Space3D) object, design, equationParent, mode);
		}
		// Positions evaluated in the constraint space are relative to it, so its offset is added.
		// For example, a space at x 300 and an object evaluated at x 18 give x 318 in the parent.
		if (constraintSpace != null) {
			object.setXpos(object.getXpos() + constraintSpace.getXpos());
			object.setYpos(object.getYpos() + constraintSpace.getYpos());
			object.setZpos(object.getZpos() + constraintSpace.getZpos());
		}
		if (existing == null) {
			object.setParentdesign(null);
		}
		// An object whose EXIST is not true comes back detached, with no delimiters and no
		// sub-designs.
		if (!exist) {
			return object;
		}
		// An existing object that is already a child, or that is not added directly, still gets
		// its parent link back, because it was never cleared for it.
		if (parent != null && directParent && !parent.getChilds().contains(object)) {
			parent.addElement(object);
		} else if (parent != null && existing != null) {
			object.setParentdesign(parent);
		}
		DependenceResponsibilityCenter ownController = object instanceof Space3D
				? ((Space3D) object).getDependenceController()
				: null;
		// A space that is the root of its own controller registers its faces in its own frame, at
		// origin 0. Any other direct child of the controller's root registers in the root's frame.
		if (ownController != null && ownController.getRoot() == object) {
			registerDelimiters(ownController, object, object);
		} else if (controller != null && parent == controller.getRoot()) {
			registerDelimiters(controller, object, parent);
		}
		// Sub-designs are built after the delimiters are registered, so the faces of this object
		// and of its pieces are already known when each child is constructed.
		if (object instanceof Space3D) {
			buildSubDesigns(object, design, mode);
		}
		// Machining is created only for a top-level free space, once the whole tree below it
		// exists.
		if (usinage && parent == null && object instanceof Space3DFree) {
			MechanicDesignUsinageManager.createUsinage((Space3DFree) object, false);
		}
		return object;
	}

	/**
	 * Piece designs give a Piece2D. Top-level, caisson and obstacle designs give a Space3DFree,
	 * and any other nested design gives a plain Space3D.
	 */
	private DesignObject3D newObject(MechanicDesign design, DesignObject3D parent) {
		if (design.getType() == param.PieceType.PIECE2D) {
			return new Piece2D();
		}
		if (parent == null || design.getType() == param.PieceType.CAISSON
				|| design.getType() == param.PieceType.OBSTACLE) {
			return new Space3DFree();
		}
		return new Space3D();
	}

	private DependenceResponsibilityCenter getController(DesignObject3D parent) {
		if (parent == null) {
			return null;
		}
		DesignObject3D module = parent.getRootModule();
		if (module instanceof Space3D) {
			return ((Space3D) module).getDependenceController();
		}
		return null;
	}

	/**
	 * Un design d'une seule piece : la piece est l'objet du design.
	 */
	private boolean buildPieceDesign(Piece2D piece, MechanicDesign design, DesignObject3D parent) throws Exception {
		// Only the first element of the group is used. A missing or empty group is an error,
		// because the piece has nothing to be evaluated from.
		EList<MechanicDesignElment> elements = design.getMechanicelementgroup() != null
				? design.getMechanicelementgroup().getMechanicdesignelment()
				: null;
		if (elements == null || elements.isEmpty()) {
			throw new DesignException("Le design " + design.getName() + " n'a pas de piece");
		}
		MechanicDesignElment element = elements.get(0);
		setupPiece(piece, design, element, parent);
		piece.setName(design.getName());
		piece.constructGenericDebitage(privateParams(design), publicParams(design), element, parent);
		// A piece is solid unless its SOLID_EXPRESSION evaluates to exactly Boolean.FALSE, so a
		// missing value counts as solid. EXIST, on the other hand, must be exactly Boolean.TRUE.
		piece.setSolid(!Boolean.FALSE.equals(piece.get("SOLID_EXPRESSION")));
		return Boolean.TRUE.equals(piece.get("EXIST"));
	}

	private boolean buildSpace(Space3D space, MechanicDesign design, DesignObject3D parent, int mode)
			throws Exception {
		// The back and facade materials default to the principal one. If the design has no
		// principal material and the parent is a space, all three are taken from the parent,
		// replacing any back or facade material set on the design.
		Material principal = design.getPrincipalmaterial();
		Material second = design.getSecondmaterial() != null ? design.getSecondmaterial() : principal;
		Material facade = design.getFacadeMaterial() != null ? design.getFacadeMaterial() : principal;
		if (principal == null && parent instanceof Space3D) {
			principal = ((Space3D) parent).getBasematerial();
			second = ((Space3D) parent).getBackmaterial();
			facade = ((Space3D) parent).getFacadeMaterial();
		}
		if (principal == null) {
			throw new DesignException("Le design " + design.getName() + " n'a pas de materiau principal");
		}
		space.setBasematerial(principal);
		space.setBackmaterial(second);
		space.setFacadeMaterial(facade);
		// The thickness parameters are updated before evaluation, so the equations read the
		// thickness of the chosen materials.
		syncThicknessParams(design, principal, second, facade);

		space.constructGenericDebitage(privateParams(design), publicParams(design), design, parent);
		// The space is dropped before any controller or pieces are created for it.
		if (!Boolean.TRUE.equals(space.get("EXIST"))) {
			return false;
		}
		// Only a top-level space owns a controller. The chain model's four maps are created here
		// when missing, so the controller and later registrations find them present.
		if (parent == null) {
			space.setDependenceController(new DependenceResponsibilityCenter(null));
			ChainOfResponsabilityController chain = design.getChainOfResponsabilityController();
			if (chain == null) {
				chain = ParamFactory.eINSTANCE.createChainOfResponsabilityController();
				design.setChainOfResponsabilityController(chain);
			}
			if (chain.getAxisDelimiters() == null) {
				chain.setAxisDelimiters(ParamFactory.eINSTANCE.createAxisDelimitersMap());
			}
			if (chain.getDelimiterCreators() == null) {
				chain.setDelimiterCreators(ParamFactory.eINSTANCE.createDelimiterCreatorsMap());
			}
			if (chain.getDelimiterContraints() == null) {
				chain.setDelimiterContraints(ParamFactory.eINSTANCE.createDelimiterConstraintsMap());
			}
			if (chain.getDesignsReferences() == null) {
				chain.setDesignsReferences(ParamFactory.eINSTANCE.createDesignsReferencesMap());
			}
			space.getDependenceController().setRoot(space);
		}
		// The element pieces are evaluated against the space itself, and those whose EXIST is not
		// true are left out.
		for (Piece2D piece : buildDesignElements(space, design, privateParams(design), publicParams(design), mode,
				false)) {
			space.addElement(piece);
		}
		return true;
	}

	/**
	 * Les sous-designs : espaces et pieces d'abord, dans l'ordre du design, puis les obstacles qui retaillent les
	 * pieces qu'ils traversent.
	 */
	private void buildSubDesigns(DesignObject3D space, MechanicDesign design, int mode) throws Exception {
		List<MechanicDesign> obstacles = new ArrayList<>();
		// Iterates over a copy, so the loop is unaffected if the design's list changes while
		// sub-objects are being constructed.
		for (MechanicDesign sub : new ArrayList<>(design.getMechanicdesign())) {
			if (sub.getType() == param.PieceType.OBSTACLE) {
				obstacles.add(sub);
			} else {
				// Sub-designs are added directly to the space, without their own machining, and
				// are marked as created from the parent's children.
				constructObject(space, null, sub, mode, false, isDirectParent, isCreatedFromParentChilds);
			}
		}
		if (!obstacles.isEmpty()) {
			MechanicDesignObstaclesManager.updateObstacles(space, obstacles, mode);
		}
	}

	/**
	 * Les pieces des elements du design qui existent, evaluees dans l'espace.
	 */
	public static List<Piece2D> buildDesignElements(DesignObject3D space, MechanicDesign design,
			List<MechanicPrivateParam> privateparams, List<MechanicPublicParam> publicparams, int mode,
			boolean usinage) throws Exception {
		List<Piece2D> pieces = new ArrayList<>();
		// A design without an element group yields an empty list.
		if (design.getMechanicelementgroup() == null) {
			return pieces;
		}
		for (MechanicDesignElment element : design.getMechanicelementgroup().getMechanicdesignelment()) {
			Piece2D piece = new Piece2D();
			piece.setID(UUID.randomUUID());
			piece.setName(element.getName());
			piece.setMechanicDesignDefinition(design);
			// Goes through the shared instance because setupPiece is an instance method.
			getInstance().setupPiece(piece, design, element, space);
			piece.constructGenericDebitage(privateparams, publicparams, element, space);
			if (!Boolean.TRUE.equals(piece.get("EXIST"))) {
				continue;
			}
			piece.setSolid(!Boolean.FALSE.equals(piece.get("SOLID_EXPRESSION")));
			pieces.add(piece);
		}
		return pieces;
	}

	private void setupPiece(Piece2D piece, MechanicDesign design, MechanicDesignElment element,
			DesignObject3D space) {
		// The enclosing space supplies materials only when the design has no principal material of
		// its own.
		Space3D inherited = design.getPrincipalmaterial() == null && space instanceof Space3D ? (Space3D) space
				: null;
		piece.setMechanicDesignElementDefinition(element);
		piece.setMechanicDesignDefinition(design);
		piece.setPiecetype(pieceType(design, element));
		Material material = element.getMaterial();
		MaterialTypeInstance materialType = element.getMaterialType();
		// A back or facade element keeps its own material only when that material is set and
		// marked free; otherwise the design's second or facade material is used. Any other element
		// falls back to the principal material when it has none, or when it is primary and not
		// free.
		if (element.isBackMaterial()) {
			material = material == null || !element.isFreeMaterial() ? design.getSecondmaterial() : material;
			materialType = materialType == null ? design.getSecondMaterialType() : materialType;
		} else if (element.isFaceMaterial()) {
			material = material == null || !element.isFreeMaterial() ? design.getFacadeMaterial() : material;
			materialType = materialType == null ? design.getFacadeMaterialType() : materialType;
		} else if (material == null || element.isPrimaryMaterial() && !element.isFreeMaterial()) {
			material = design.getPrincipalmaterial();
		}
		if (materialType == null) {
			materialType = design.getPrincipalMaterialType();
		}
		// Still no material: it is taken from the enclosing space for the element's role, or else
		// from the design's principal material, which may itself be null.
		if (material == null) {
			material = inherited == null ? design.getPrincipalmaterial()
					: element.isBackMaterial() ? inherited.getBackmaterial()
							: element.isFaceMaterial() ? inherited.getFacadeMaterial() : inherited.getBasematerial();
		}
		piece.setMaterial(material);
		piece.setMaterialType(materialType);
		piece.setVitreMaterialType(element.getVitreMaterialType());
	}

	/**
	 * Type de la piece : l'element type (PieceType) de l'element ou du design, sinon son nom, sinon GENERIC.
	 */
	private static PieceType pieceType(MechanicDesign design, MechanicDesignElment element) {
		// The candidates are tried in order: the element's type key, then the design's Piece_Type
		// parameter key, then the element name. The first one that trims to a PieceType constant
		// wins; null and unknown candidates are skipped, and GENERIC is used when none match.
		List<String> candidates = new ArrayList<>();
		if (element.getTypedefelement() != null) {
			candidates.add(element.getTypedefelement().getKey());
		}
		MechanicPublicParam param = design.getPublicparamgroup() != null
				? design.getPublicparamgroup().getParam("Piece_Type")
				: null;
		if (param != null && param.getTypedefelement() != null) {
			candidates.add(param.getTypedefelement().getKey());
		}
		candidates.add(element.getName());
		for (String candidate : candidates) {
			if (candidate == null) {
				continue;
			}
			try {
				return PieceType.valueOf(candidate.trim());
			} catch (IllegalArgumentException e) {
				// essaie le suivant
			}
		}
		return PieceType.GENERIC;
	}

	/**
	 * Les epaisseurs globales (global.ep, global.epback, global.epface) suivent les materiaux.
	 */
	private void syncThicknessParams(MechanicDesign design, Material principal, Material second, Material facade) {
		// A design without public parameters has nothing to update.
		if (design.getPublicparamgroup() == null) {
			return;
		}
		setParam(design, "global.ep", principal);
		setParam(design, "global.epback", second);
		setParam(design, "global.epface", facade);
	}

	private void setParam(MechanicDesign design, String key, Material material) {
		MechanicPublicParam param = design.getPublicparamgroup().getParam(key);
		// A missing parameter or a null material leaves the default value unchanged.
		if (param != null && material != null) {
			param.setDefaultvalue(String.valueOf(material.getEpaisseur()));
		}
	}

	/**
	 * Pose les delimiteurs de l'objet dans le repere de la racine : les deux faces d'une piece selon son epaisseur,
	 * ou les six faces d'un espace. Les delimiteurs deja poses par le design sont repris pour que les references qui
	 * les citent restent valables.
	 */
	private void registerDelimiters(DependenceResponsibilityCenter controller, DesignObject3D object,
			DesignObject3D root) throws Exception {
		if (controller.getChainModel() == null || object.getMechanicDesignDefinition() == null) {
			return;
		}
		// Positions are taken relative to the root. For example, an object at absolute x 618 under
		// a root at 600 gets x 18; if its length is 18, a vertical piece gets X faces at 18 and
		// 36.
		double x = object == root ? 0 : object.getXPosABS() - root.getXPosABS();
		double y = object == root ? 0 : object.getYPosABS() - root.getYPosABS();
		double z = object == root ? 0 : object.getZPosABS() - root.getZPosABS();
		Intervale xi = new Intervale(x, true, x + object.getLongeurext(), true);
		Intervale yi = new Intervale(y, true, y + object.getHauteurext(), true);
		Intervale zi = new Intervale(z, true, z + object.getProfondeurext(), true);
		List<Object[]> faces = new ArrayList<>();
		// A piece bounds only its thickness axis, which is chosen by orientation: X for vertical,
		// Y for horizontal, and Z otherwise. A space bounds all six sides.
		if (object instanceof Piece2D) {
			switch (object.getPieceOrientation()) {
			case VERTICAL:
				faces.add(new Object[] { Axe.X, x });
				faces.add(new Object[] { Axe.X, x + object.getLongeurext() });
				break;
			case HORIZONTAL:
				faces.add(new Object[] { Axe.Y, y });
				faces.add(new Object[] { Axe.Y, y + object.getHauteurext() });
				break;
			default:
				faces.add(new Object[] { Axe.Z, z });
				faces.add(new Object[] { Axe.Z, z + object.getProfondeurext() });
			}
		} else {
			faces.add(new Object[] { Axe.X, x });
			faces.add(new Object[] { Axe.X, x + object.getLongeurext() });
			faces.add(new Object[] { Axe.Y, y });
			faces.add(new Object[] { Axe.Y, y + object.getHauteurext() });
			faces.add(new Object[] { Axe.Z, z });
			faces.add(new Object[] { Axe.Z, z + object.getProfondeurext() });
			// For the root, each child piece also adds its two faces. Each face carries the
			// piece's own extent as a third entry.
			if (object == root) {
				// les pieces de la racine bornent aussi ses sous-designs
				for (DesignObject3D child : object.getChilds()) {
					if (child instanceof Piece2D) {
						addPieceFaces(faces, (Piece2D) child, root);
					}
				}
			}
		}
		List<param.Delimeter> previous = controller.getChainModel().getDelimiterCreators()
				.get(object.getMechanicDesignDefinition());
		// The previous delimiter definitions are reused only when their count matches and each
		// axis matches in the same order. Otherwise they are removed from their per-axis lists and
		// new definitions are created.
		boolean reuse = previous != null && previous.size() == faces.size();
		for (int i = 0; reuse && i < faces.size(); i++) {
			reuse = previous.get(i).getAxis() == faces.get(i)[0];
		}
		if (previous != null && !reuse) {
			for (param.Delimeter old : previous) {
				List<param.Delimeter> axis = controller.getChainModel().getAxisDelimiters().get(old.getAxis());
				if (axis != null) {
					axis.remove(old);
				}
			}
		}
		List<Delimeter> delimeters = new ArrayList<>();
		for (int i = 0; i < faces.size(); i++) {
			Axe axe = (Axe) faces.get(i)[0];
			double position = (Double) faces.get(i)[1];
			// Reused definitions are updated in place, so references that point at them stay
			// valid.
			DelimeterImpl def = reuse ? (DelimeterImpl) previous.get(i)
					: (DelimeterImpl) ParamFactory.eINSTANCE.createDelimeter();
			def.setAxis(axe);
			def.setPosition(position);
			// Faces that carry their own extent use it; the others use the object's extent. On the
			// face's own axis, the extent is reduced to the single point at its position.
			Intervale[] extent = faces.get(i).length > 2 ? (Intervale[]) faces.get(i)[2]
					: new Intervale[] { xi, yi, zi };
			delimeters.add(new Delimeter(def, axe == Axe.X ? point(position) : extent[0],
					axe == Axe.Y ? point(position) : extent[1], axe == Axe.Z ? point(position) : extent[2]));
		}
		controller.registerOrUpdateTargetReference(object, delimeters, false);
	}

	/**
	 * Mirrors the piece branch of registerDelimiters, but each face also carries the piece's own
	 * extent.
	 */
	private void addPieceFaces(List<Object[]> faces, Piece2D piece, DesignObject3D root) {
		double x = piece.getXPosABS() - root.getXPosABS();
		double y = piece.getYPosABS() - root.getYPosABS();
		double z = piece.getZPosABS() - root.getZPosABS();
		Intervale[] extent = new Intervale[] { new Intervale(x, true, x + piece.getLongeurext(), true),
				new Intervale(y, true, y + piece.getHauteurext(), true),
				new Intervale(z, true, z + piece.getProfondeurext(), true) };
		switch (piece.getPieceOrientation()) {
		case VERTICAL:
			faces.add(new Object[] { Axe.X, x, extent });
			faces.add(new Object[] { Axe.X, x + piece.getLongeurext(), extent });
			break;
		case HORIZONTAL:
			faces.add(new Object[] { Axe.Y, y, extent });
			faces.add(new Object[] { Axe.Y, y + piece.getHauteurext(), extent });
			break;
		default:
			faces.add(new Object[] { Axe.Z, z, extent });
			faces.add(new Object[] { Axe.Z, z + piece.getProfondeurext(), extent });
		}
	}

	/**
	 * A closed interval that covers only the position itself.
	 */
	private static Intervale point(double position) {
		return new Intervale(position, true, position, true);
	}

	/**
	 * Returns a new empty list when the design has no parameter group.
	 */
	private static List<MechanicPrivateParam> privateParams(MechanicDesign design) {
		return design.getPrivateparamgroup() != null ? design.getPrivateparamgroup().getMechanicprivateparam()
				: new ArrayList<>();
	}

	private static List<MechanicPublicParam> publicParams(MechanicDesign design) {
		return design.getPublicparamgroup() != null ? design.getPublicparamgroup().getMechanicpublicparam()
				: new ArrayList<>();
	}
}
