/*
 * Builds small model objects through ParamFactory for the param tests: single public parameters, a
 * three-element position type, and a cabinet design that wires parameters, equations, a child
 * piece and a delimiter map together. Every call returns new instances, so tests may change what
 * they get without affecting one another.
 */
package param;

/** Small designs built through ParamFactory for the param tests. */
final class TestDesigns {

	private static final ParamFactory F = ParamFactory.eINSTANCE;

	private TestDesigns() {
	}

	/**
	 * The key also serves as the display name; a null value leaves the default unset, as the typed
	 * parameter uses.
	 */
	static MechanicPublicParam publicParam(String key, String value) {
		MechanicPublicParam p = F.createMechanicPublicParam();
		p.setKey(key);
		p.setName(key);
		p.setDefaultvalue(value);
		return p;
	}

	static TypeDef positionType() {
		TypeDef type = F.createTypeDef();
		type.setKey("POSITION_TYPE");
		// Element keys are upper case and names their lower-case form; the tests look elements up
		// by key.
		for (String key : new String[] { "MONO", "DROITE", "GAUCHE" }) {
			TypeDefElement e = F.createTypeDefElement();
			e.setKey(key);
			e.setName(key.toLowerCase());
			type.getTypedefelement().add(e);
		}
		return type;
	}

	/** A cabinet with one side panel, public and private parameters, equations and a delimiter map. */
	static MechanicDesign caisson() {
		MechanicDesign design = F.createMechanicDesign();
		design.setName("Bas 600");
		design.setType(PieceType.CAISSON);
		design.setPublicparamgroup(F.createPublicParamGroup());
		design.getPublicparamgroup().getMechanicpublicparam().add(publicParam("global.l", "600"));
		design.getPublicparamgroup().getMechanicpublicparam().add(publicParam("global.p", "560"));
		MechanicPublicParam position = publicParam("POSITION_TYPE", null);
		position.setTypedef(positionType());
		// MONO, picked from the type just attached, is the starting selection that the tests
		// change or read back.
		position.setTypedefelement(position.getTypedef().getElement("MONO"));
		design.getPublicparamgroup().getMechanicpublicparam().add(position);
		design.setPrivateparamgroup(F.createPrivateParamGroup());
		MechanicPrivateParam half = F.createMechanicPrivateParam();
		half.setKey("half");
		half.setValue("@global.l@/2");
		design.getPrivateparamgroup().getMechanicprivateparam().add(half);

		design.setMechanicelementgroup(F.createMechanicElementGroup());
		MechanicDesignElment side = F.createMechanicDesignElment();
		side.setName("COTE_GAUCHE");
		Equation eq = F.createEquation();
		eq.setKey("this.l");
		eq.setExpression("@Parent.epaisseurprincipale@");
		// The conditional equation adds an alternative expression, 18, guarded by a port-type
		// test, beside the default expression.
		CondtionalEquation cond = F.createCondtionalEquation();
		cond.setWhenexpression("PORT_TYPE=='FRANCAISE'");
		cond.setExpression("18");
		eq.getCondtionalequation().add(cond);
		side.getEquation().add(eq);
		design.getMechanicelementgroup().getMechanicdesignelment().add(side);

		MechanicDesign piece = F.createMechanicDesign();
		piece.setName("COTE_GAUCHE");
		piece.setType(PieceType.PIECE2D);
		design.getMechanicdesign().add(piece);

		design.setResultDelimeters(F.createOuterDelimeterGroup());
		Delimeter left = F.createDelimeter();
		left.setAxis(Axe.X);
		left.setPosition(0);
		design.getResultDelimeters().getDelimeters().add(left);
		// The piece is mapped to its XMINUS delimiter, the left one at X 0, which
		// ParamPersistenceTest follows after reloading.
		ChainOfResponsabilityController chain = F.createChainOfResponsabilityController();
		chain.setDesignsReferences(F.createDesignsReferencesMap());
		DirectionDelimiterMap refs = F.createDirectionDelimiterMap();
		refs.put(Direction.XMINUS, left);
		chain.getDesignsReferences().put(piece, refs);
		design.setChainOfResponsabilityController(chain);
		return design;
	}
}
